/*
 * Shows one list row per conversation from db.chatGetHighlight(). Each row has the contact name
 * (or the raw number when no contact matches), the contact photo, the formatted message text and
 * the date and time. Tapping a row opens ChatMainActivity for that number. Between onResume and
 * onPause a broadcast receiver is registered through BackgroundFetcher. Each incoming message
 * batch triggers a notification, a requery of the shared cursor and a sound. A menu item clears
 * all conversations after a confirmation.
 */
package com.zalvidex.zalvidex.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zalvidex.zalvidex.R;
import com.zalvidex.zalvidex.model.ChatMessage;
import com.zalvidex.zalvidex.model.DB;
import com.zalvidex.zalvidex.services.BackgroundFetcher;
import com.zalvidex.zalvidex.utils.ContactHelper;
import com.zalvidex.zalvidex.utils.NotificationHelper;
import com.zalvidex.zalvidex.utils.PhoneUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class ChatHistoryActivity extends ListActivity {

	private static final String TAG = ChatHistoryActivity.class.getSimpleName();

	private DB db;
	private ListView list;
	private Cursor cursor;
	private SimpleCursorAdapter adapter;
	private ServiceConnection serviceConnection;

	/**
	 * Static and reassigned in each onCreate from the device's date and time settings; the list
	 * binder reads them for every row.
	 */
	private static DateFormat DATE_FORMAT,TIME_FORMAT; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//set the date/date format to be used in the list view
		DATE_FORMAT = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
		TIME_FORMAT = android.text.format.DateFormat.getTimeFormat(getApplicationContext());

		setContentView(R.layout.chat_history);

		list = this.getListView();

		db = new DB(this);

		// Only logs connect and disconnect; it is handed to BackgroundFetcher together with the
		// receiver when fetching starts and stops.
		serviceConnection = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, name + " disconnected");
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d(TAG, name + " connected");
			}
		};

		// Needs list and db assigned above, since it reads both.
		populateList();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "message in from receiver");
			// Stops this ordered broadcast from reaching lower-priority receivers once this screen
			// has handled it.
			abortBroadcast();
			final List<ChatMessage> messages = (List<ChatMessage>) intent.getExtras().get("messages");
			// Receivers run on the main thread, but posting keeps the notification and the list
			// refresh on the UI thread explicitly.
			ChatHistoryActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					NotificationHelper.notifyChat(ChatHistoryActivity.this.getApplicationContext(), 
							messages);
					refreshView();
				}
			});
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is active only while the activity is in the foreground; onPause undoes this
		// with the same receiver and connection.
		BackgroundFetcher.startBackgroundFetching(this, messageReceiver, serviceConnection, BackgroundFetcher.PriorityReceiver.NORMAL);
		NotificationHelper.checkZalvidexMsg(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BackgroundFetcher.stopBackgroundFetching(this, messageReceiver, serviceConnection);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chat_history_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret=false;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.mnuClearThread: {
			// onCreateDialog ignores the id and always builds the clear-all dialog.
			showDialog(0);
			ret = true;
			break;
		}

		}
		if (!ret)
			ret = super.onOptionsItemSelected(item);
		return ret;
	}

	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete_all);
		builder.setMessage(R.string.wrnClearConversations);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.wrnYes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				db.chatClearAll();
				// Rebuilds the cursor and adapter so the emptied table is shown.
				populateList();
			}
		});
		builder.setNegativeButton(R.string.wrnNo,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		return builder.create();
	}

	private void populateList() {

		// Each call replaces the cursor and adapter; startManagingCursor ties the new cursor's
		// lifecycle to the activity.
		cursor = db.chatGetHighlight();


		startManagingCursor(cursor);

		// "withnumber" is listed twice so the same column feeds both the name view and the photo
		// view.
		String[] from = new String[] { "withnumber", "withnumber", "message" ,"time"};
		adapter = new SimpleCursorAdapter(this,
				R.layout.chat_history_list_item, cursor, from, new int[] {
						R.id.txtContactName, R.id.imgContactImage, R.id.txtMessage ,R.id.txtTime});

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {

				boolean ret=false;
				if (view.getId() == R.id.txtContactName) {
					ret=true;
					String zalvidexNum= cursor.getString(
							columnIndex);

					String ctname=ContactHelper.getDisplayNameByZalvidexNumber(getContentResolver(), 
							cursor.getString(
									columnIndex));
					// Falls back to the raw number when no contact matches; the number is also
					// stored as a tag so the click handler can read it back.
					if(ctname==null)ctname=zalvidexNum;
					TextView tv = (TextView)view; 
					tv.setText(ctname);
					tv.setTag(R.id.tag_contact_info, zalvidexNum);
				
				} 
				else if( view.getId() == R.id.imgContactImage){
					ret=true;
					String contactId = ContactHelper.getContactIdByZalvidexNumber(getContentResolver(), 
							cursor.getString(
									columnIndex));
					// The contact id is resolved from the number first, then used to load the
					// photo into the ImageView.
					ContactHelper.setContactPhoto(getContentResolver(), contactId, (ImageView)view);
					
				}
				else if (view.getId() == R.id.txtTime) {
					ret=true;
					TextView tv = (TextView)view;
					Date date = new Date(cursor.getLong(cursor
							.getColumnIndex("time")));
					String sdate = DATE_FORMAT.format(date);
					String stime = TIME_FORMAT.format(date);
					// Shows the medium date and the time separated by a comma, both in the
					// device's formats.
					tv.setText(sdate+", "+stime);
				}
				else if(view.getId() == R.id.txtMessage){					
					ret=true;
					TextView tv = (TextView)view;  

					String txt=cursor.getString(cursor
							.getColumnIndex("message"));

					// The message text goes through ChatMainActivity.GetFormattedText so the row
					// shows the same formatting as the chat screen.
					SpannableStringBuilder builder = 
							ChatMainActivity.GetFormattedText(txt,getResources());

					tv.setText(builder);
				}
				// true tells the adapter the view was bound here; false leaves binding to
				// SimpleCursorAdapter's default.
				return ret;
			}
		});
		list.setAdapter(adapter);
		//on list item click 
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Takes the number from the tag set during binding, not from the cursor position.
				String zalvidexNum = (String)view.findViewById(R.id.txtContactName).getTag(R.id.tag_contact_info);

				Intent i = new Intent(getApplicationContext(),
						ChatMainActivity.class);
				i.putExtra("remotevoypi", zalvidexNum);
				startActivity(i);
			}
		});
	}

	private void refreshView() {
		// requery reloads the existing cursor's query and notifyDataSetChanged redraws the rows;
		// the sound plays on every refresh, and refreshes come only from the message receiver.
		cursor.requery();
		adapter.notifyDataSetChanged();
		PhoneUtils.playNotificationSound(getApplicationContext());
	}
}
