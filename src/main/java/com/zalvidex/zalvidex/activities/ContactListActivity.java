/*
 * Shows the device's visible phone contacts as a searchable, fast-scrolling list and marks those
 * whose numbers the local DB reports as having Zalvidex. onCreate wires the search box to the
 * adapter's filter, registers a receiver for a sync-done broadcast and builds the list.
 * getContactsWithCriteria queries one row per phone number, getMatrixCursor folds those rows into
 * one row per contact, and populateContactList wraps the result in an adapter whose filter
 * provider reruns getMatrixCursor. The shared cursorContacts field always holds the most recently
 * built cursor. Tapping a row opens SingleContactInfoActivity with that contact's name, lookup key
 * and contact id.
 */
package com.zalvidex.zalvidex.activities;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import com.zalvidex.zalvidex.utils.ContactHelper;
import com.zalvidex.zalvidex.utils.CursorHelper;
import com.zalvidex.zalvidex.utils.NotificationHelper;

import java.util.LinkedList;

public class ContactListActivity extends ListActivity {
	public static final String TAG = "ContactListActivity";
	private ListView lstContactList;
	private ContactCursorAdapter adapter;
	/**
	 * Replaced on every rebuild, both by populateContactList and by the filter provider's
	 * runQuery.
	 */
	private MatrixCursor cursorContacts;
	private EditText filterText = null;
	/**
	 * Only onTextChanged acts: each edit passes the whole current text to the adapter's filter,
	 * which ends in the filter provider's runQuery.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
	    public void afterTextChanged(Editable s) {
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count,
	            int after) {
	    }

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,
	            int count) {
	    	adapter.getFilter().filter(s);
	    	adapter.notifyDataSetChanged();
	    }

	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list);

		// The search box must be bound before populateContactList, which reads its text as the
		// first filter constraint.
		filterText = (EditText) findViewById(R.id.search_box);
		filterText.addTextChangedListener(filterTextWatcher);

		lstContactList = getListView();
		lstContactList.setFastScrollEnabled(true);	
		lstContactList.setTextFilterEnabled(true);
	    lstContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view,
	                int selectionIndex, long id) {
	        	Log.d(TAG, "click to open contact on index: " + selectionIndex);
				Intent intent = new Intent(getApplicationContext(),
						SingleContactInfoActivity.class);
				// The click position is used as the cursor row. The adapter cursor's previous
				// position is restored afterwards so later binding is not thrown off by the move.
				Cursor cursorContacts = adapter.getCursor();
				int lastPosition = cursorContacts.getPosition();
				cursorContacts.moveToPosition(selectionIndex);
				intent.putExtra("name", CursorHelper.getString(cursorContacts, Phone.DISPLAY_NAME));
				intent.putExtra("lookup", CursorHelper.getString(cursorContacts, Phone.LOOKUP_KEY));
				intent.putExtra("contactid", CursorHelper.getString(cursorContacts,Phone.CONTACT_ID));
				cursorContacts.moveToPosition(lastPosition);
				startActivity(intent);
	        }
	    });
	    // The receiver is registered before the adapter exists. Broadcasts reach it on the main
	    // thread, so onReceive can only run after onCreate has returned and populateContactList
	    // has set the adapter.
	    startContactServerSync();
	    populateContactList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		NotificationHelper.checkZalvidexMsg(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the single registration made in onCreate through startContactServerSync.
		unregisterReceiver(syncDoneReceiver);
	    filterText.removeTextChangedListener(filterTextWatcher);
	}

	/**
	 * One contact with all of its phone numbers, built in getMatrixCursor. voypinumber holds the
	 * first number the DB reports as having Zalvidex.
	 */
	private class ContactRecord
	{
		String name;
		String id;
		String rawcontactid;
		String photoId;
		String lookupkey;
		boolean hasZalvidex = false;
		LinkedList<String> phones = new LinkedList<String>();
		String voypinumber = null;
	}
	
	/**
	 * Folds phone rows into contacts. For example, rows (Ann, 5, n1), (Ann, 5, n2), (Bob, 7, n3)
	 * become two records, Ann with [n1, n2] and Bob with [n3], which become cursor rows with _id 1
	 * and 2.
	 */
	private MatrixCursor getMatrixCursor(CharSequence constraint)
	{
		LinkedList<ContactRecord> contacts = new LinkedList<ContactListActivity.ContactRecord>();
		Cursor cc = getContactsWithCriteria(constraint);
		Log.d(TAG, "number of contacts: " + cc.getCount());
		String lastId = "";
		ContactRecord cr = null;
		// One DB handle serves the whole loop and is closed with the query cursor in the finally
		// block, even if reading a row throws.
		DB db = new DB(this);
		try
		{
			while (cc.moveToNext())
			{		
				String name = cc.getString(cc.getColumnIndex(Phone.DISPLAY_NAME));
				String id = cc.getString(cc.getColumnIndex(Phone.CONTACT_ID));
				String rawcontactid = cc.getString(cc.getColumnIndex(Phone.RAW_CONTACT_ID));
				String lookupkey = cc.getString(cc.getColumnIndex(Phone.LOOKUP_KEY));
				String number = cc.getString(cc.getColumnIndex(Phone.DATA1));
				// Rows of the same contact as the previous row are folded into one record. This
				// relies on the query sorting by name and then contact so those rows are adjacent.
				// The null check makes the first row always open a record.
				if (TextUtils.equals(lastId, id) && cr != null)
				{
					cr.phones.add(number);
				}
				else
				{
					cr = new ContactRecord();
					cr.name = name;
					cr.id = id;
					cr.rawcontactid = rawcontactid;
					cr.lookupkey = lookupkey;
					cr.phones.add(number);
					contacts.add(cr);
				}
				// Once a number matches, later numbers of that contact are not checked, so
				// voypinumber keeps the first matching number in query order.
				if (cr.hasZalvidex == false) // check only if not already identified
				{

					cr.hasZalvidex = db.contactHasZalvidex(number); 
					if (cr.hasZalvidex)
						cr.voypinumber = number;
				}
					lastId = id;
			}
		}
		finally
		{
			cc.close();
			db.close();
		}
		
		int index = 0;
		// the is_primary column carries the "has Zalvidex" flag
		cursorContacts = new MatrixCursor(new String[]{"_id", Phone.DISPLAY_NAME, Phone.RAW_CONTACT_ID, Phone.CONTACT_ID, Phone.LOOKUP_KEY, Phone.DATA1, Phone.IS_PRIMARY});
		// index is incremented before use, so _id runs 1, 2, 3 and is not the contact id. DATA1
		// gets the Zalvidex number if one was found, else the contact's first phone number.
		for (ContactRecord rec : contacts)
		{
			index ++;
			if (rec.hasZalvidex)//TODO check if primary or hide?
				cursorContacts.addRow(new String[]{""+index, rec.name, rec.rawcontactid, rec.id, rec.lookupkey, rec.voypinumber, ""+1});
			else
				cursorContacts.addRow(new String[]{""+index, rec.name, rec.rawcontactid, rec.id, rec.lookupkey, rec.phones.get(0), ""+0});
		}
		Log.d(TAG, "number of contacts matrix: " + cursorContacts.getCount());
		// The cursor is both returned and kept in cursorContacts.
		return cursorContacts;

		
	}
	
	/**
	 * Builds a fresh adapter each time it is called, so the sync receiver can also use it to
	 * rebuild the list with the current search text.
	 */
	private void populateContactList() {
		Log.d(TAG, "populate contact list");
		cursorContacts = getMatrixCursor(filterText.getText().toString());
		
		// RAW_CONTACT_ID is mapped to cntContactEntry so the view binder is called for that view.
		// The binder returns true there, so the id itself is never shown as text.
		String[] fields = new String[] {
				Phone.DISPLAY_NAME, Phone.DATA1, Phone.RAW_CONTACT_ID};

		adapter = new ContactCursorAdapter(this, R.layout.contact_list_item, cursorContacts, fields, 
				new int[]{R.id.contact_name, R.id.phone_number, R.id.cntContactEntry});
		// Converting a row to a string yields its display name.
		adapter.setStringConversionColumn(cursorContacts.getColumnIndexOrThrow(Phone.DISPLAY_NAME));
		adapter.setViewBinder(new ContactViewBinder());
		
	    adapter.setFilterQueryProvider(new FilterQueryProvider() {
	        @Override
	        public Cursor runQuery(CharSequence constraint) {
	        	Log.d(TAG, "filter to: " + constraint);
	          // runQuery runs off the UI thread. The adapter hands the new cursor to the indexer
	          // when it takes it, so fast scroll and clicks follow the rows shown.
	          cursorContacts = getMatrixCursor(constraint);
	          // Views may only be touched on the UI thread, so the notify is posted there.
	          runOnUiThread(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
	          return cursorContacts;
	        }
	      });
		
	    setListAdapter(adapter);
	}

	/**
	 * Returns one row per phone number. A null or empty constraint selects all visible contacts.
	 * "an" becomes the argument "%an%", matching names that contain it. Because it is passed as a
	 * bound argument, it is not spliced into the SQL, though % and _ typed by the user still act
	 * as wildcards. The caller must close the cursor.
	 */
	private Cursor getContactsWithCriteria(CharSequence constraint) {
		// Limits results to contacts in visible groups.
		String SELECTION = Phone.IN_VISIBLE_GROUP + " = '1'"; 
		String[] SELECTION_ARGS = null;
		// The name and contact sort is what lets getMatrixCursor group rows by contact.
		String SORT_ORDER = Phone.DISPLAY_NAME
				+ " COLLATE LOCALIZED ASC, " + Phone.CONTACT_ID;

		if (constraint != null && constraint.length() > 0) {
			SELECTION += " and " + Phone.DISPLAY_NAME + " LIKE ?";
			SELECTION_ARGS = new String[] { "%" + constraint + "%" };
		}
		// A null projection returns every column.
		Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, null, SELECTION, SELECTION_ARGS, SORT_ORDER);
		return cursor;
	}
	
	
    /**
     * Binds the composite row view: the Zalvidex marker, the photo and the letter header.
     */
    private class ContactViewBinder implements SimpleCursorAdapter.ViewBinder {
    	/**
    	 * The header letter of the row above the bound one; the sentinel stands above the first
    	 * row, so it gets a header unless its name begins with the same character.
    	 */
    	private String lastIndex = "|";
    	public ContactViewBinder()
    	{
    		lastIndex = "|";
    	}
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Only cntContactEntry is handled. For other views it returns false, so
			// SimpleCursorAdapter binds them as plain text.
			switch(view.getId())
			{
			case R.id.cntContactEntry:
					Cursor currData = null;
					try
					{
						View vHasVopiy = view.findViewById(R.id.txtHasZalvidex);
						
						// "1" in is_primary marks a contact with Zalvidex, as set in getMatrixCursor.
						boolean hasZalvidex = "1".equals(cursor.getString(cursor.getColumnIndex(Phone.IS_PRIMARY)));
						if (hasZalvidex)
							vHasVopiy.setVisibility(View.VISIBLE);
						else
							vHasVopiy.setVisibility(View.INVISIBLE);
						//TODO remove hasZalvidex
						
					}
					finally
					{
						if (currData != null)
						{
							currData.close();
						}
					}
					
					// A failed photo lookup is logged and the row is still bound.
					ImageView im = (ImageView) view.findViewById(R.id.imgContactImage);
					
					try
					{
						String cid = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
						ContactHelper.setContactPhoto(getContentResolver(), cid, im);
					}
					catch(Exception e)
					{
						Log.e(TAG, "failed to set photo", e);
					}
					// The header letter is the uppercased first character of the name, or "" when
					// the name is null.
					String indexString = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
					if (indexString != null) indexString = indexString.substring(0,1).toUpperCase();
					else indexString = "";
					TextView txtIndex = (TextView) view.findViewById(R.id.txtIndex);
					// The sentinel is reset on every bind, so a header depends only on the row
					// above, not on the order in which rows are bound. For Alice, Andy, Bob: Alice
					// has no row above, and "|" differs from "A", so a header shows. Andy's row
					// above starts with A, so none shows. Bob's B differs from A, so a header
					// shows.
					lastIndex = "|";
					if (cursor.moveToPrevious()) {
						String previous = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
						lastIndex = previous != null ? previous.substring(0,1).toUpperCase() : "";
					}
					// This returns the cursor to the bound row. On row 0, moveToPrevious goes to
					// -1 and returns false, and this brings it back to 0.
					cursor.moveToNext();
					if (!indexString.equals(lastIndex))
					{
						txtIndex.setVisibility(View.VISIBLE);
						txtIndex.setText(indexString);
						lastIndex = indexString;
					}
					else
					{
						txtIndex.setVisibility(View.GONE);
					}
					return true;
			default:
				break;
			}
			return false;
		}
    	
    }

	/**
	 * Supplies fast-scroll sections from an AlphabetIndexer over the display name column, using
	 * the literal section alphabet given in the constructor.
	 */
	public class ContactCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
		AlphabetIndexer alphaIndexer;
		public ContactCursorAdapter(Context context, int layout, Cursor c,String[] from, int[] to) {
			super(context, layout, c, from, to);
			alphaIndexer = new AlphabetIndexer(c,cursorContacts.getColumnIndex(Phone.DISPLAY_NAME),  " 1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ\u2021\u00b7\u201a\u201e\u2030\u00c2\u00ca\u00c1\u00cb\u00c8\u00ce\u00cf\u00d3\uf8ff\u00d2\u00da\u00d9\u02c6\u02dc\u00af\u02d8\u02d9");
		}
	    public Object[] getSections() {
	    	Object[] sections = alphaIndexer.getSections();
	    	Log.d(TAG, "sections: " + sections);
	        return sections;
	    }	    	    
	    @Override
	    public int getPositionForSection(int sectionIndex) {
	      Log.d(TAG, "pos for sec: " + sectionIndex);
	      return alphaIndexer.getPositionForSection(sectionIndex);
	    }

	    @Override
	    public int getSectionForPosition(int position) {
	      Log.d(TAG, "section for pos: " + position);
	      return alphaIndexer.getSectionForPosition(position);
	    }

	    @Override
	    public void changeCursor(Cursor cursor) {
	      // super.changeCursor closes the previous cursor, so the cursor a filter result replaces
	      // is closed here.
	      super.changeCursor(cursor);
	      alphaIndexer.setCursor(cursor);
	    }
	}
	
	/**
	 * Only registers the receiver for the sync-done action; it starts no sync itself.
	 */
	private void startContactServerSync() {
		IntentFilter syncDoneFilter = new IntentFilter();
		syncDoneFilter.addAction("com.myphone.contacts.sync.done");
		this.registerReceiver(syncDoneReceiver, syncDoneFilter);
		
	}
	
	/**
	 * Each sync-done broadcast rebuilds the whole list through populateContactList, keeping the
	 * current search text.
	 */
	public BroadcastReceiver syncDoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "notified done syncing");
			adapter.notifyDataSetChanged();
			populateContactList();
		}
	};

	public void clickHandler(View v) {
		
	}

}
