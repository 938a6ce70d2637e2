package com.zalvidex.zalvidex.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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
import com.zalvidex.zalvidex.model.DB;
import com.zalvidex.zalvidex.utils.ContactHelper;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows the stored call log, with numbers shown as contact names where known. A tap opens that
 * number's contact info.
 */
public class CallLogActivity extends ListActivity {

	private static final String TAG = CallLogActivity.class.getSimpleName();

	private DB db;
	private ListView list;
	private Cursor cursor;
	private SimpleCursorAdapter adapter;
	/**
	 * These formats follow the device's locale and 12/24-hour setting. They are set in onCreate
	 * before populateList, because the binder reads them.
	 */
	private static DateFormat DATE_FORMAT,TIME_FORMAT; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//set the date/date format to be used in the list view
		DATE_FORMAT = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
		TIME_FORMAT = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
		
		setContentView(R.layout.calllog_list);
		
		list = this.getListView();
		
		//init
		db = new DB(this);
		populateList();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.call_log_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret=false;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.mnuClearLog: {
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
		builder.setTitle(R.string.mnuClearLog);
		builder.setMessage(R.string.wrnClearLog);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.wrnYes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DB db = new DB(getApplicationContext());
						db.logClearAll();
						// Rebuilds the cursor and adapter so the cleared log shows at once.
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
		//get cursor from db
		cursor = db.calllogGetLog();
		Log.d(TAG, "cursor length: " + cursor.getCount());
		//help to pass the cursor along, can use just the cursor...
		startManagingCursor(cursor);
		//setup columns to be presented in the list
		String[] from = new String[] { "withnumber", "withnumber", "evnt" ,"time"};
		//setup were the columns bind to (txt/image...)
		adapter = new SimpleCursorAdapter(this,
				R.layout.calllog_list_item, cursor, from, new int[] {
						R.id.cntContact, R.id.txtContactName, R.id.imgEvent ,R.id.txtTime});
		//help to prepare values before are passed to be bind to a col. (text view for example)
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				boolean ret=false;
				
				//on cursor row a call log cnt 
				if (view.getId() == R.id.cntContact){
					ret=true;
					// Nothing is shown here; the number is kept as a tag for the click handler.
					view.setTag(cursor.getString(columnIndex));
				}
				
				//on cursor row a call log number -> display as name if exist
				else if (view.getId() == R.id.txtContactName) {
					ret=true;
					String zalvidexNum = cursor.getString(cursor
							.getColumnIndex("withnumber"));
					String ctname=ContactHelper.getDisplayNameByZalvidexNumber(getContentResolver(), zalvidexNum);
					// Numbers not found in contacts are shown as they are.
					if(ctname==null)ctname=zalvidexNum;
					TextView tv = (TextView)view; 
					tv.setText(ctname);
					tv.setTag(R.id.tag_contact_info, zalvidexNum);
				} 
				
				//paste the image of the event type  
				else if (view.getId() == R.id.imgEvent) {
					ret=true;
					ImageView iv = (ImageView)view;
					String event = cursor.getString(cursor
							.getColumnIndex("evnt"));
					if ("incoming".equals(event))
						iv.setImageResource(android.R.drawable.sym_call_incoming);
					else if ("missed".equals(event)){
						iv.setImageResource(android.R.drawable.sym_call_missed);
					}
					else if ("outgoing".equals(event)){
						iv.setImageResource(android.R.drawable.sym_call_outgoing);
					}
					
				}
				
				else if (view.getId() == R.id.txtTime) {
					ret=true;
					TextView tv = (TextView)view;
					// The time column holds epoch milliseconds.
					Date date = new Date(cursor.getLong(cursor
								.getColumnIndex("time")));
					String sdate = DATE_FORMAT.format(date);
					String stime = TIME_FORMAT.format(date);
					tv.setText(sdate + " " + stime);
				}
				// True marks the view as bound here; false leaves it to the adapter's default
				// binding.
				return ret;
			}
		});

		list.setAdapter(adapter);
		//on list item click 
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				//get the linked number
				String withnumber="" + view.getTag();

				//go to view this number info
				Intent i = new Intent(getApplicationContext(),
						SingleContactInfoActivity.class);
				i.putExtra("voypinum", withnumber);
				startActivity(i);
			}
		});
	}
}
