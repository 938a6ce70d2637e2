/*
 * Shows one contact's phone numbers with call and SMS actions, reading the contact from the intent
 * extras in populateContact, which runs on creation and again for each new intent. populateContact
 * resets mainPhone and the invite button, then hands off to drawByZalvidex, getContactByContactId
 * or getContactByLookup. These read the address book, set mainPhone to the first number listed,
 * and put an entry for each number the local DB knows at the front of the list.
 * ContactNumberAdapter tags each row's icons with its entry, and clickHandler reads that tag to
 * call, chat, text or invite. While resumed, a broadcast receiver turns incoming chat messages
 * into notifications.
 */
package com.zalvidex.zalvidex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvidex.zalvidex.R;
import com.zalvidex.zalvidex.model.ChatMessage;
import com.zalvidex.zalvidex.model.ContactInfo;
import com.zalvidex.zalvidex.model.DB;
import com.zalvidex.zalvidex.services.BackgroundFetcher;
import com.zalvidex.zalvidex.utils.AsyncHelper;
import com.zalvidex.zalvidex.utils.ContactHelper;
import com.zalvidex.zalvidex.utils.NotificationHelper;
import com.zalvidex.zalvidex.utils.Prefs;
import com.zalvidex.zalvidex.utils.ServerApi;

import java.util.LinkedList;
import java.util.List;

/**
 * Shows one contact's phone numbers as list entries. Entries for numbers known to the local Zalvidex
 * DB go first. The invite button is hidden once any entry is known to Zalvidex.
 */
public class SingleContactInfoActivity extends Activity {

	private static final String TAG = "SingleContactInfoActivity";
	private ListView lstContactList;
	private TextView tvContactName;
	private Button btnInvite;
	/**
	 * The first phone number read for the shown contact, and the number inviteBySMS texts. It
	 * stays null for a bare Zalvidex entry or a contact without numbers.
	 */
	private String mainPhone = null;
	/**
	 * Passed to both BackgroundFetcher calls, so the same object is used to start and to stop
	 * fetching. Its callbacks only log.
	 */
	private ServiceConnection serviceConnection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_contact_info);
		
		lstContactList = (ListView) findViewById(R.id.contactList);
		tvContactName = (TextView) findViewById(R.id.txtContactName);
		btnInvite = (Button) findViewById(R.id.btnInvite);

		// The views must be bound before this call, because populateContact writes to the name,
		// invite button, photo and list.
		populateContact(getIntent());

		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				Log.d(TAG, className +" connected");
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				Log.d(TAG, className +" disconnected");
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Started here and stopped in onPause, so this receiver gets messages only while the
		// screen is in front.
		BackgroundFetcher.startBackgroundFetching(this, messageReceiver, serviceConnection, BackgroundFetcher.PriorityReceiver.LAST);
		NotificationHelper.checkZalvidexMsg(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		BackgroundFetcher.stopBackgroundFetching(this, messageReceiver, serviceConnection);
	}

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "message in from receiver");
			// Ends the ordered broadcast here, so receivers later in the order do not also handle
			// these messages.
			abortBroadcast();
			// show notification
			@SuppressWarnings("unchecked")
			final List<ChatMessage> messages = (List<ChatMessage>) intent.getExtras().get("messages");
			runOnUiThread(new Runnable() {
				@Override
				public void run(){
					NotificationHelper.notifyChat(getApplicationContext(), messages);
				}
			});
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The same instance can be reused for another contact, which is why populateContact resets
		// all per-contact state first.
		populateContact(intent);
	}

	private void populateContact(Intent intent) {
		// the main phone and the invite button belong to the contact being shown
		mainPhone = null;
		btnInvite.setVisibility(View.VISIBLE);
		// A voypinum extra takes over: name and lookup are then replaced by the address-book
		// values found for that number, and either may come back null.
		String zalvidexNumber = intent.getStringExtra("voypinum");
		String name = intent.getStringExtra("name");
		String lookup = intent.getStringExtra("lookup");
		String contactid = intent.getStringExtra("contactid");
		if(zalvidexNumber == null) {
			Log.d(TAG, "don't have zalvidex number will use name,lookup :"+name+", "+lookup+", "+contactid);
		} else {
			Log.d(TAG, "have zalvidex number: "+zalvidexNumber);
			name = ContactHelper.getDisplayNameByZalvidexNumber(this.getContentResolver(), zalvidexNumber);
			lookup = ContactHelper.getContactLookupByZalvidexNumber(this.getContentResolver(), zalvidexNumber);
		}
		Log.d(TAG, "load contact name: "+name+", lookup: "+lookup+", contactid: "+contactid);
		// Falls back to the raw Zalvidex number when the contact is not in the address book. It stays
		// null when neither is given.
		if(name == null) {
			name = zalvidexNumber;
		}
		tvContactName.setText(name);

		// Only a Zalvidex number with no address-book match is drawn as a bare Zalvidex entry.
		if((lookup == null) && (zalvidexNumber != null)) {
			Log.d(TAG, "will use zalvidex info as failed to find contact info");
			drawByZalvidex(zalvidexNumber);
		} else {
			// contactid takes precedence over lookup, even when the lookup came from the Zalvidex
			// number.
			if(contactid != null) {
				getContactByContactId(contactid);
			} else {
				getContactByLookup(lookup);				
			}
		}
	}

	/**
	 * A single Zalvidex entry for a number not in the address book. No invite is offered because the
	 * number is already on Zalvidex.
	 */
	private void drawByZalvidex(String zalvidexNum) {
		Log.d(TAG, "draw by zalvidex");
		LinkedList<ContactInfo> values = new LinkedList<ContactInfo>();

		ContactInfo ci = new ContactInfo();
		ci.isZalvidex = true;
		ci.isLocalyExist = false;
		ci.name = zalvidexNum;
		ci.number = zalvidexNum;
		ci.text = getResources().getString(R.string.zalvidex);
		values.add(ci);

		btnInvite.setVisibility(View.GONE);
		ContactHelper.setContactPhoto(getContentResolver(), null, (ImageView) findViewById(R.id.imgContactImage));

		ContactNumberAdapter adapter = new ContactNumberAdapter(this, R.layout.single_contact_list_item, values);
		lstContactList.setAdapter(adapter);
	}

	private void getContactByContactId(String contactid) {
		Log.d(TAG, "draw by contactid");
		ContentResolver cr = getContentResolver();
		// The id is appended to the Contacts content URI, so the query addresses that single
		// contact row.
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactid);
		String[] projection = {
				ContactsContract.Contacts.HAS_PHONE_NUMBER,
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME
		};
		Cursor c=null;
		String c_ID;
		String c_DisplayName;
		try {
			c = cr.query(uri, projection, null, null, null);
			// Only the first row is read. With no row, the method logs and returns before any
			// photo or list update, so the previous rows stay on screen and mainPhone stays null.
			if(c.moveToNext()) {
				c_ID = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
				c_DisplayName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			} else {
				Log.e(TAG, "no information for contact: "+contactid);
				return;
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}

		// set image
		ContactHelper.setContactPhoto(getContentResolver(), c_ID, (ImageView) findViewById(R.id.imgContactImage));

		LinkedList<ContactInfo> values = new LinkedList<ContactInfo>();
		LinkedList<String> phones = new LinkedList<String>();
		// Fetches every number whose CONTACT_ID equals the contact's _ID, primary first. For
		// numbers A and B with B marked primary, the cursor yields B then A, so B becomes
		// mainPhone.
		Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?", new String[] { c_ID }, ContactsContract.CommonDataKinds.Phone.IS_PRIMARY+" DESC");
		try { 
			String text = getResources().getString(R.string.gsm);
			while(pCur.moveToNext()) {
				ContactInfo ci = new ContactInfo();
				ci.text = text;
				ci.name = c_DisplayName;
				ci.number = pCur.getString(0);
				ci.isZalvidex = false;
				values.add(ci);
				if(mainPhone == null) {
					mainPhone = pCur.getString(0);
				}
				// Collected for the DB pass below, which runs after this cursor is closed.
				phones.add(pCur.getString(0));
			}
		} finally {
			if(pCur!=null) {
				pCur.close();
			}
		}

		// A DB hit adds a separate Zalvidex entry next to the plain GSM entry for the same number;
		// it does not replace it.
		DB db = new DB(this.getApplicationContext());
		try {
			// addFirst reverses the order of matches. For numbers A and B both in the DB, the list
			// becomes Zalvidex B, Zalvidex A, GSM A, GSM B.
			for(String phone : phones) {
				ContactInfo ci = db.contactGetContactInfo(phone);
				if(ci != null) {
					// The DB entry's name is overwritten with the address-book display name.
					ci.name = c_DisplayName;
					values.addFirst(ci);
					// Any single number on Zalvidex hides the invite for the whole contact.
					btnInvite.setVisibility(View.GONE);
				}
			}
		} finally {
			db.close();
		}

		// The list is set even when it is empty, so a contact with no numbers clears the rows left
		// from a previous contact.
		ContactNumberAdapter adapter = new ContactNumberAdapter(this, R.layout.single_contact_list_item, values);
		lstContactList.setAdapter(adapter);
	}

	private void getContactByLookup(String lookup) {
		Log.d(TAG, "draw by lookup");
		ContentResolver cr = getContentResolver();
		// Follows the same steps as getContactByContactId, except that the contact row is found
		// through the lookup URI built from the lookup key.
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup);
		String[] projection = {
				ContactsContract.Contacts.HAS_PHONE_NUMBER,
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME
		};
		Cursor c=null;
		String c_ID;
		String c_DisplayName;
		try {
			c = cr.query(uri, projection, null, null, null);
			// As above, an empty result logs and returns before the photo or list is touched.
			if(c.moveToNext()) {
				c_ID = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
				c_DisplayName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			} else {
				Log.e(TAG, "no information for contact: "+lookup);
				return;
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}

		// set image
		ContactHelper.setContactPhoto(getContentResolver(), c_ID, (ImageView) findViewById(R.id.imgContactImage));

		LinkedList<ContactInfo> values = new LinkedList<ContactInfo>();
		LinkedList<String> phones = new LinkedList<String>();
		Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?", new String[] { c_ID }, ContactsContract.CommonDataKinds.Phone.IS_PRIMARY+" DESC");
		try { 
			String text = getResources().getString(R.string.gsm);
			while(pCur.moveToNext()) {
				ContactInfo ci = new ContactInfo();
				ci.text = text;
				ci.name = c_DisplayName;
				ci.number = pCur.getString(0);
				ci.isZalvidex = false;
				values.add(ci);
				if(mainPhone == null) {
					mainPhone = pCur.getString(0);
				}
				phones.add(pCur.getString(0));
			}
		} finally {
			if(pCur!=null) {
				pCur.close();
			}
		}

		DB db = new DB(this.getApplicationContext());
		try {
			// Matches go to the front in reverse order, and any match hides the invite button, as
			// in getContactByContactId.
			for(String phone : phones) {
				ContactInfo ci = db.contactGetContactInfo(phone);
				if(ci != null) {
					ci.name = c_DisplayName;
					values.addFirst(ci);
					btnInvite.setVisibility(View.GONE);
				}
			}
		} finally {
			db.close();
		}

		ContactNumberAdapter adapter = new ContactNumberAdapter(this, R.layout.single_contact_list_item, values);
		lstContactList.setAdapter(adapter);
	}

	/**
	 * Dispatches on the clicked view's id. ci comes from the tag set in
	 * ContactNumberAdapter.getView; for the invite button it is not set, and that branch does not
	 * read it.
	 */
	public void clickHandler(View v) {
		ContactInfo ci = (ContactInfo) v.getTag(R.id.tag_contact_info);
		Intent intent = null;
		switch(v.getId()) {
		case R.id.btnInvite:
			inviteBySMS();
			break;
		case R.id.imgPhone:
			if(ci.isZalvidex){
				callZalvidex(ci);
			} else {
				// The invite button's visibility doubles as the flag for whether any of this
				// contact's numbers is on Zalvidex.
				if(btnInvite.getVisibility() != View.GONE){
					showDialogNoZalvidex(ci);
				} else {
					showDialogHasZalvidex(ci);
				}
			}
			break;
		case R.id.imgSms:
			// Zalvidex entries open the in-app chat, while plain numbers go to the system SMS
			// composer.
			if(ci.isZalvidex) {
				intent = new Intent(getApplicationContext(), ChatMainActivity.class);
				intent.putExtra("contactinfo", ci);
			} else {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+ci.number));
			}
			break;
		default:
			Toast.makeText(this, R.string.not_implemented_yet, Toast.LENGTH_SHORT).show();
		}
		// Only the SMS branch builds an intent here; the other branches start their own activity
		// or dialog.
		if(intent!=null)
			startActivity(intent);
	}

	/**
	 * Reports the invite to the server, off the UI thread, before opening the SMS composer. The
	 * server reply is only logged, and the composer opens whatever it returns.
	 */
	private void inviteBySMS(){
		// The stored prephone and mainPhone are URL-encoded into the report request.
		String prePhone = Prefs.get(getApplicationContext()).getString("prephone", null);

		//tell the server that we have invite for this number
		final String surl = "https://msg.service.example/myphone_v1/invstat.php?dbname="+ServerApi.encodeURIComponent(prePhone)+"&phone="+ServerApi.encodeURIComponent(mainPhone)+"&version="+ServerApi.encodeURIComponent("1.4");

		final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+mainPhone));
		intent.putExtra("sms_body", getResources().getString(R.string.inviteMsg));
		AsyncHelper.runInBackground(TAG, new Runnable() {
			public void run() {
				String serverResult = ServerApi.fetchString(surl);
				Log.d(TAG, "serverresult: "+serverResult);
				runOnUiThread(new Runnable() {
					public void run() {
						startActivity(intent);
					}
				});
			}
		});
	}

	private void callGSM(ContactInfo ci) {
		// ACTION_CALL dials the number directly rather than only opening the dialer.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ci.number));
		startActivity(intent);
	}

	private void callZalvidex(ContactInfo ci) {
		Intent intent = new Intent(this, IncallActivity.class);        
		intent.putExtra("event", "outgoing");
		intent.putExtra("contactinfo", ci);
		// The in-call screen is kept out of both the back stack and the recents list.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	/**
	 * Offered for a plain number when none of this contact's numbers is on Zalvidex: invite, an
	 * ordinary call, or cancel.
	 */
	private void showDialogNoZalvidex(final ContactInfo ci) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// setCancelable(false) means Back does not close the dialog; only its buttons do.
		builder.setMessage(R.string.alert_novoypi)
		.setCancelable(false)
		.setPositiveButton(R.string.invite_short, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				inviteBySMS();
			}
		})
		.setNeutralButton(R.string.call, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				callGSM(ci);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Offered for a plain number when another of the contact's numbers is on Zalvidex, so only an
	 * ordinary call or cancel is given.
	 */
	private void showDialogHasZalvidex(final ContactInfo ci) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.alert_hasvoypi)
		.setCancelable(false)
		.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				callGSM(ci);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public class ContactNumberAdapter extends ArrayAdapter<ContactInfo> {

		List<ContactInfo> values;

		public ContactNumberAdapter(Context context, int textViewResourceId, List<ContactInfo> objects) {
			super(context, textViewResourceId, objects);
			values = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Entries are read from the list given to the constructor, by row position.
			ContactInfo ci = values.get(position);
			View v;
			// a fresh view is always inflated, convertView is not reused
			LayoutInflater inflater = getLayoutInflater();
			v = inflater.inflate(R.layout.single_contact_list_item, null);

			TextView tv = (TextView) v.findViewById(R.id.contactEntryDesc);
			tv.setText(ci.text);
			tv = (TextView) v.findViewById(R.id.contactEntryNum);
			tv.setText(ci.number);
			ImageView buttonImg = (ImageView) v.findViewById(R.id.imgPhone);
			// Only Zalvidex entries swap in the free-call and free-SMS icons. Other entries keep the
			// layout's default icons.
			if(ci.isZalvidex) {
				buttonImg.setImageResource(R.drawable.freecall);
			}
			// The tag lets clickHandler find this row's entry from the tapped icon.
			buttonImg.setTag(R.id.tag_contact_info, ci);
			buttonImg = (ImageView) v.findViewById(R.id.imgSms);
			if(ci.isZalvidex) {
				buttonImg.setImageResource(R.drawable.freesms);
			}
			buttonImg.setTag(R.id.tag_contact_info, ci);
			return v;
		}
	}
}
