package com.zalvidex.zalvidex.activities;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zalvidex.zalvidex.R;
import com.zalvidex.zalvidex.model.DB;
import com.zalvidex.zalvidex.services.SyncContacts;
import com.zalvidex.zalvidex.utils.ContactHelper;
import com.zalvidex.zalvidex.utils.CursorHelper;
import com.zalvidex.zalvidex.utils.NotificationHelper;
import com.zalvidex.zalvidex.utils.Prefs;
import com.zalvidex.zalvidex.utils.ServerApi;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * Shows device contacts whose numbers appear in the local DB's "number" or "shortnumber" columns,
 * filtered by the search box. The filter reruns on every keystroke and after each sync broadcast.
 */
public class ZalvidexListActivity extends ListActivity {

	private ListView lstContactList;
	private EditText filterText = null;
	private volatile Cursor cursorContacts;
	private ContactCursorAdapter adapter;
	public static final String TAG = "ContactListActivity";

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list);

		filterText = (EditText) findViewById(R.id.search_box);
		filterText.addTextChangedListener(filterTextWatcher);

		lstContactList = getListView();
        // setup contact index
		lstContactList.setFastScrollEnabled(true);
        
        
        // setup callbacks to show selected contact
		lstContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int selectionIndex, long id) {
				Log.d(TAG, "click to open contact on index: " + selectionIndex);

				// inflates a detailed view with contact information
				Intent i = new Intent(getApplicationContext(),
                        SingleContactInfoActivity.class);
                // the adapter's cursor is the one the list shows
				Cursor cursorContacts = adapter.getCursor();
                // get the current page position of the cursor
				int savePos = cursorContacts.getPosition();
                // move the cursor to the desired contact the user clicked on
				cursorContacts.moveToPosition(selectionIndex);
                // get name
				i.putExtra("name", CursorHelper.getString(cursorContacts, ContactsContract.Contacts.DISPLAY_NAME));
                // get the lookup (see android's documentation for more info)
                i.putExtra("lookup", CursorHelper.getString(cursorContacts, ContactsContract.Contacts.LOOKUP_KEY));
                // get the contact id
                i.putExtra("contactid", CursorHelper.getString(cursorContacts, "contact_id"));
                // move the cursor back to it's original page
                cursorContacts.moveToPosition(savePos);
                // Start the detailed view activity
				startActivity(i);
			}
		});

		startContactServerSyncListener();
		populateContactList();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

    /*
     * Display Zalvidex message, if is available
     */
	@Override
	protected void onResume() {
		super.onResume();

        NotificationHelper.checkZalvidexMsg(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver in onCreate. Unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(syncDoneReceiver);
        // remove the manged listener for the edittext
		filterText.removeTextChangedListener(filterTextWatcher);
	}

	// Filter contacts
	private void populateContactList() {
		// get filtered contacts
		cursorContacts = getContactsWithCriteria(filterText.getText().toString());

		// LOOKUP_KEY is mapped to cntContactEntry only so that ContactViewBinder gets called for
		// that view.
		String[] fields = new String[] { ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.Contacts.LOOKUP_KEY };
		// set adapter
		adapter = new ContactCursorAdapter(this, R.layout.contact_list_item,
				cursorContacts, fields, new int[] { R.id.contact_name, R.id.cntContactEntry });
		// set what to filter on
		adapter.setStringConversionColumn( cursorContacts.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		// set custom view for the custom adatper
		adapter.setViewBinder(new ContactViewBinder());

		setListAdapter(adapter);
	}

	private Cursor getContactsWithCriteria(CharSequence constraint) {

		// Each call runs one PhoneLookup query per row of the local contacts table.
		LinkedList<String[]> data = getContactsWithCriteriaByColumn( constraint, "number");
		data.addAll(getContactsWithCriteriaByColumn( constraint, "shortnumber"));
		Collections.sort(data,new Comparator<String[]>(){
		    public int compare(String[] object1, String[] object2) {
				// compare by display name
		        return object1[3].compareToIgnoreCase(object2[3]);
		    }
		});
		// "_id" is required by CursorAdapter. Both "_id" and "contact_id" hold Contacts._ID from
		// the lookup.
		MatrixCursor mc = new MatrixCursor(new String[]{"_id","contact_id","lookup","display_name"});
		String prevContactId = "";
		// skip consecutive rows of the same contact
		for(String[] i: data){
			// A row is dropped only when its contact_id equals the row just before it. For
			// example, after sorting ["7","7",..,"Ann"] found by number and again by shortnumber,
			// the second copy is skipped.
			if(!prevContactId.equals(i[1])){
				prevContactId = i[1];
				mc.newRow().add(i[0]).add(i[1]).add(i[2]).add(i[3]);
			}
		}
		return mc;
	}
	/**
	 * numFieldIdent names the local DB column whose value is looked up. A null or empty constraint
	 * keeps every match; otherwise the name must contain it, ignoring case.
	 */
	private LinkedList<String[]> getContactsWithCriteriaByColumn( CharSequence constraint, String numFieldIdent ) {
		String sConstraints = null;
		if (constraint != null) {
			sConstraints = constraint.toString().toLowerCase();
		}
        // represents the result of the query
		LinkedList<String[]> data = new LinkedList<String[]>();

		DB db = new DB(this.getApplicationContext());
        // contacts stored in the local database
		Cursor zalvidexContacts = db.contactGetContacts();
		try {
			while (zalvidexContacts.moveToNext()) {
				String contactShortNumber = zalvidexContacts.getString(zalvidexContacts.getColumnIndex(numFieldIdent));
                // get the device's contact into this set
				ContentResolver cr = getContentResolver();
                // lookup the android api for more info
				Uri uri = Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(contactShortNumber));
                // query device contacts
				Cursor cCon =cr.query(uri, null, null, null, null);
				try {
					while (cCon.moveToNext()) {
                        // contact display name
						String displayName = CursorHelper.getString(cCon, "display_name");
                        // filter by name
						if(sConstraints==null || sConstraints.length()<=0 ||  displayName.toLowerCase().indexOf(sConstraints)>=0)
							data.add(
								new String[] {
									CursorHelper.getString(cCon, ContactsContract.Contacts._ID),
									CursorHelper.getString(cCon, ContactsContract.Contacts._ID),
									CursorHelper.getString(cCon, "lookup"),
									displayName	
						});
					}
				} finally {
					// Closed per stored number, so lookup cursors never pile up across the loop.
					cCon.close();
				}
			}

            // return the contact list
			return data;

		} finally {
			if (zalvidexContacts != null)
				zalvidexContacts.close();
			if (db != null)
				db.close();
		}
	}


	/**
	 * Created on the UI thread, so messages run there. runQuery sends message 1 from the filter
	 * thread with the cursor it replaces, which is closed here.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					Cursor old = (Cursor) msg.obj;
					if (old != null) {
						stopManagingCursor(old);
						old.close();
					}
					break;
			}
		}
	};



	// FILTER
	private TextWatcher filterTextWatcher = new TextWatcher() {
		
		// Filter query
		public void afterTextChanged(Editable s) {}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			// Filtering runs runQuery off the UI thread and swaps the cursor when results arrive.
			adapter.getFilter().filter(s);
			adapter.notifyDataSetChanged();
		}

	};

    // triggered when the the app has asynchronously
    // finished syncing data with server
	public BroadcastReceiver syncDoneReceiver = new BroadcastReceiver(){
		// Reruns the current filter so rows reflect contacts the sync just stored in the DB.
		public void onReceive( Context context, Intent intent ) {
			Log.d(TAG, "notified done syncing");

            // get current filter text
			String sFilterText = filterText.getText().toString();
            // trigger filter, contact list should be updated with server results
			adapter.getFilter().filter(sFilterText);
            // refresh adapter after filter changes to show changes
			adapter.notifyDataSetChanged();
		}
	};

	
	
	public class ContactCursorAdapter extends SimpleCursorAdapter
			implements SectionIndexer, FilterQueryProvider {

		AlphabetIndexer alphaIndexer;

		@SuppressWarnings("deprecation")
		public ContactCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			
			// Uses the field's column index, so cursorContacts must already be the cursor passed
			// as c. Each character of the string is one fast-scroll section, in order.
			alphaIndexer = new AlphabetIndexer(c, cursorContacts.getColumnIndex(ContactsContract.Data.DISPLAY_NAME),
					" 1234567890"+"ABCDEFGHIJKLMNOPQRSTUVWXYZ\u2021\u00b7\u201a\u201e\u2030\u00c2\u00ca\u00c1\u00cb\u00c8\u00ce\u00cf\u00d3\uf8ff\u00d2\u00da\u00d9\u02c6\u02dc\u00af\u02d8\u02d9");
			
			// Makes filter() call runQuery below instead of requerying the original cursor.
			setFilterQueryProvider(this);
		}

		public int getPositionForSection(int section) {
			Log.d(TAG, "pos for sec: " + section);
			return alphaIndexer.getPositionForSection(section);
		}
		
		public int getSectionForPosition(int position) {
			Log.d(TAG, "section for pos: " + position);

			return alphaIndexer.getSectionForPosition(position);
		}
		
		public Object[] getSections() {
			Object[] sections = alphaIndexer.getSections();
			Log.d(TAG, "sections: " + sections);
			return sections;
		}
		
		public Cursor runQuery(CharSequence constraint) {

			handler.obtainMessage(1, cursorContacts).sendToTarget();

			cursorContacts = getContactsWithCriteria(constraint);

			return cursorContacts;
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			// The indexer must follow the new cursor, or sections map to positions in the old
			// rows.
			alphaIndexer.setCursor(cursor);
		}
	}

	/**
	 * Custom view binder for the cursor adapter. Allows binding two columns to
	 * one view
	 */
	private class ContactViewBinder implements SimpleCursorAdapter.ViewBinder {
		/**
		 * The index letter of the contact in the row above; "!" above the first row
		 */
		private String lastIndex = "!";

		/** The callback used by the cursor adapter to bind each value. */
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

			// If the view is cntContactEntry which represents the view for a
			// single contact
			if (view.getId() == R.id.cntContactEntry) {

				View vHasVopiy = view.findViewById(R.id.txtHasZalvidex);
				vHasVopiy.setVisibility(View.VISIBLE);
				String _ID = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Data._ID));
				ImageView imgView = (ImageView) view
						.findViewById(R.id.imgContactImage);
				// A photo failure is only logged, so the row still binds.
				try {
					ContactHelper
							.setContactPhoto(getContentResolver(), _ID, imgView);
				} catch (Exception e) {
					Log.e(TAG, "failed to set photo", e);
				}
				String indexString = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				// Null or empty names get an empty header letter.
				if (indexString != null && indexString.length() > 0)
					indexString = indexString.substring(0, 1).toUpperCase();
				else
					indexString = "";
				TextView txtIndex = (TextView) view.findViewById(R.id.txtIndex);
				lastIndex = "!";
				if (cursor.moveToPrevious()) {
					String previous = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
					lastIndex = previous != null && previous.length() > 0 ? previous.substring(0, 1).toUpperCase() : "";
				}
				cursor.moveToNext();
				if (!indexString.equals(lastIndex)) {
					txtIndex.setVisibility(View.VISIBLE);
					txtIndex.setText(indexString);
					lastIndex = indexString;
				} else {
					txtIndex.setVisibility(View.GONE);
				}

				// return true, to to notify the adapter that the data has been
				// bound
				return true;
			}

			// return false to notify the adapter that this data doesnt need any
			// binding
			return false;
		}
	}

	/**
	 * Listens for the broadcast sent when contact syncing is done;
	 * the receiver is unregistered in onDestroy
	 */
	private void startContactServerSyncListener() {
        // used as a notification
		IntentFilter filter = new IntentFilter();
		// Must match the action that the sync side broadcasts, or the list never refreshes after a
		// sync.
		filter.addAction("com.myphone.contacts.sync.done");
		registerReceiver(syncDoneReceiver, filter);
	}

	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinf = getMenuInflater();
		menuinf.inflate(R.menu.contacts_menu, menu);
		return (super.onCreateOptionsMenu(menu));
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		// Refresh button clicked
		if (item.getItemId() == R.id.mnuSync) {
            // clear cached data
			DB db = new DB(this);
			db.contactsClearAll();
			db.contactChunksRemoveAll();
            // send del request to server, remove cached data
			ServerApi.delUser(Prefs.get(getApplicationContext()).getString(
					"prephone", null), false);
            // start the sync data services
			Intent intent = new Intent(this, SyncContacts.class);
			this.startService(intent);
		} else {
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}
}
