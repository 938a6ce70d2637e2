/*
 * Stores chat messages, call-log events, contacts and contact chunks in one SQLite database
 * through SQLiteOpenHelper. The helper creates the four tables on first open, and drops and
 * recreates all of them on any version change. Each public method opens a handle lazily with
 * openReadonly or openWriteable, keeps it in a field for reuse, and runs one query or statement.
 * Methods that return a Cursor leave it open, so the caller must close it. close() releases both
 * cached handles.
 */
package com.zalvidex.zalvidex.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalvidex.zalvidex.utils.PhoneUtils;

public class DB extends SQLiteOpenHelper {
	private static final String TAG = "DB";
    private static final String DATABASE_NAME = "myphone1";
    private static final int DATABASE_VERSION = 4;
    /**
     * Nanosecond stamp logged at creation and close, so log lines from different helper instances
     * can be told apart.
     */
    private long instanceId=System.nanoTime();
	private Context context;
    
	
    /**
     * Opens the app's standard database file at the current schema version.
     */
    public DB(Context context) {
		this(context,DATABASE_NAME, null, DATABASE_VERSION);
	}
    
    /**
     *	@param 	context - context that instantiate this DB
     *   @param 	name - name of DB, Use null to create in-memory db
     * @param factory - CursorFactory passed on to SQLiteOpenHelper, may be null
     * @param version - the DB version. if changed - onUpgrade() will be called
     */
    public DB(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
			// SQLiteOpenHelper defers opening the file until getReadableDatabase or
			// getWritableDatabase is first called, so construction is cheap.
			super(context, name, factory, version);
			this.context=context;
			Log.d(TAG, "db instance created: "+instanceId);
		}
	private static final String TABLE_CHATMESSAGES = "chatmessages";
	/**
	 * Column names for the chat table; withnumber keys each conversation thread, and src is the
	 * sender.
	 */
	public static class ChatColumn {
    	public static final String WITHNUMBER = "withnumber";
		public static final String SRC = "src";
		public static final String _ID = "_id";
		public static final String MESSAGE = "message";
		public static final String TIME = "time";	
    }

	private static final String TABLE_CALLLOG = "calllogs";
	public static class CallLogColumn {
    	public static final String WITHNUMBER = "withnumber";
		/**
		 * The stored column name is "evnt", not "event", so use this constant rather than a
		 * literal.
		 */
		public static final String EVENT = "evnt";
		public static final String _ID = "_id";
		public static final String TIME = "time";	
	}
    /**
     * Values meant for the call log's event column; the column itself accepts any non-null text.
     */
    public static class CallLogEvents {
    	public static final String MISSED="missed";
    	public static final String INCOMING="incoming";
    	public static final String OUTGOING="outgoing";
    }

	private static final String TABLE_CONTACTS = "contacts";
	public static class ContactsColumn {
		public static final String NUMBER = "number";
		public static final String MY_NAME_ON_REMOTE = "nameonremote";
		/**
		 * Contact lookups match on this column, not on the full number, so rows must store the
		 * same short form that PhoneUtils.getShortPhoneNumber produces.
		 */
		public static final String SHORT_NUMBER = "shortnumber";
		public static final String _ID = "_id";
		/**
		 * Marks which sync pass wrote the row; contactsDeleteOld uses it to drop rows that a newer
		 * pass did not rewrite.
		 */
		public static final String SYNC_VERSION = "syncversion";
	}

	private static final String TABLE_CONTACTS_CHUNKS = "contacts_chunks";
	public static class ContactsChunksColumn {
	    public static final String CHUNK = "chunk";
		public static final String _ID = "_id";
	}
	private static final String SQL_CREATE_CALLOG="create "
    		+"table "+TABLE_CALLLOG+" ("
    		+CallLogColumn._ID +" integer primary key autoincrement, "
    		+CallLogColumn.WITHNUMBER +" text not null, "
    		+CallLogColumn.EVENT +" text not null, "
    		+CallLogColumn.TIME +" integer not null"
    		+");";

	private static final String SQL_CREATE_CONTACTS = "create "
			+ "table " + TABLE_CONTACTS + " ("
			+ ContactsColumn._ID + " integer primary key autoincrement, "
			+ ContactsColumn.NUMBER + " text not null, "
			+ ContactsColumn.SHORT_NUMBER + " text not null, "
			+ ContactsColumn.SYNC_VERSION + " text not null, "
			+ ContactsColumn.MY_NAME_ON_REMOTE + " text not null "
			+ ");";

	private static final String SQL_CREATE_CONTACTS_CHUNKS = "create "
			+ "table " + TABLE_CONTACTS_CHUNKS + " ("
			+ ContactsChunksColumn._ID + " integer primary key autoincrement, "
			+ ContactsChunksColumn.CHUNK + " text not null"
			+ ");";

    private static final String SQL_CREATE_CHATMESSAGES="create "
    		+"table "
    		+TABLE_CHATMESSAGES+" ("
    		+ChatColumn._ID +" integer primary key autoincrement, "
    		+ChatColumn.WITHNUMBER +" text not null, "
    		+ChatColumn.SRC +" text not null, "
    		+ChatColumn.TIME +" integer not null, "
    		+ChatColumn.MESSAGE +" text not null "
    		+");";

	private static final String SQL_DROP_CHATMESSAGE="drop table if exists "+TABLE_CHATMESSAGES+";";
	private static final String SQL_DROP_CALLOG="drop table if exists "+TABLE_CALLLOG+";";
	private static final String SQL_DROP_CONTACTS = "drop table if exists " + TABLE_CONTACTS + ";";
	private static final String SQL_DROP_CONTACTS_CHUNKS = "drop table if exists " + TABLE_CONTACTS_CHUNKS + ";";
    /**
     * Cached handles, reopened on demand when null or closed; see openReadonly and openWriteable.
     */
    private SQLiteDatabase dbread;
	private SQLiteDatabase dbwrite;
    
	/** called only while creating DB */
    @Override
    public void onCreate(SQLiteDatabase db) { 
    	// Every column is declared not null, so an insert with a null value fails and returns -1
    	// from the insert methods.
    	Log.i(TAG, "Create DB");
    	db.execSQL(SQL_CREATE_CHATMESSAGES);
    	db.execSQL(SQL_CREATE_CALLOG);
		db.execSQL(SQL_CREATE_CONTACTS);
		db.execSQL(SQL_CREATE_CONTACTS_CHUNKS);
    }

	/** called when DB version change */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every version change, up or down, discards all stored chats, call logs and contacts,
		// because the tables are dropped and rebuilt empty.
		Log.i(TAG, "Update DB, "+oldVersion+", "+newVersion);
		db.execSQL(SQL_DROP_CHATMESSAGE);
		db.execSQL(SQL_DROP_CALLOG);
		db.execSQL(SQL_DROP_CONTACTS);
		db.execSQL(SQL_DROP_CONTACTS_CHUNKS);
		onCreate(db);
	}

	/**
	 * Returns the new row id, or -1 if the insert fails, for example when any argument is null.
	 */
	public long contactAdd(String number,String shortnumber,String mynameonremote, String syncversion) {
		openWriteable();
		SQLiteDatabase db = dbwrite;
		ContentValues cv=new ContentValues();
		cv.put(ContactsColumn.NUMBER, number);
		cv.put(ContactsColumn.SHORT_NUMBER, shortnumber);
		cv.put(ContactsColumn.MY_NAME_ON_REMOTE, mynameonremote);
		cv.put(ContactsColumn.SYNC_VERSION, syncversion);
		long insert = db.insert(TABLE_CONTACTS, null, cv);
		return insert;
	}

	/**
	 * Chunks get increasing autoincrement ids, so getContactsChunks returns them in insertion
	 * order.
	 */
	public long contactChunkAdd(String chunkJSON) {
		openWriteable();
		SQLiteDatabase db = dbwrite;
		ContentValues cv=new ContentValues();
		cv.put(ContactsChunksColumn.CHUNK, chunkJSON);
		long insert = db.insert(TABLE_CONTACTS_CHUNKS, null, cv);
		return insert;
	}

	/**
	 * Deletes every chunk whose id is at least from. For example, from=5 removes ids 5, 6 and 7
	 * and keeps 1 to 4; the result is the deleted count.
	 */
	public long contactChunksRemoveFrom(long from) {
		openWriteable();
		SQLiteDatabase db = dbwrite;
		String where = ContactsChunksColumn._ID+">=?";
		String[] whereArgs = new String[1];
		whereArgs[0]=String.valueOf(from);
		int affected = db.delete(
				TABLE_CONTACTS_CHUNKS,
				where,
				whereArgs);
		return affected;
	}

	public long contactChunksRemoveAll() {
		openWriteable();
		int affected = dbwrite.delete(
				TABLE_CONTACTS_CHUNKS,
				null,
				null);
		return affected;
	}

	/**
	 * Ordered by _id, which is insertion order; the caller must close the cursor.
	 */
	public Cursor getContactsChunks() {
		openReadonly();
		SQLiteDatabase db = dbread;
		Cursor query = db.query(
				TABLE_CONTACTS_CHUNKS,
				null,
				null,
				null,
				null,
				null, 
				ContactsChunksColumn._ID
				);
		return query;
	}

	/**
	 * Keeps only rows written by the given sync pass. For example, with rows tagged "3" and "4"
	 * and latestSyncVersion "4", the "3" rows are removed.
	 */
	public long contactsDeleteOld(String latestSyncVersion) {
		openWriteable();
		SQLiteDatabase db = dbwrite;
		String where = ContactsColumn.SYNC_VERSION+"!=?";
		String[] whereArgs = new String[1];
		whereArgs[0]=latestSyncVersion;
		int affected = db.delete(
				TABLE_CONTACTS,
				where, 
				whereArgs);
		return affected;
	}

	/**
	 * The number is normalized and shortened the same way contactAdd's shortnumber is expected to
	 * be, so differently formatted numbers can still match.
	 */
	public boolean contactHasZalvidex(String number) {
		String normalized = PhoneUtils.normalizePhone(number,null);
		openReadonly();
		SQLiteDatabase db = dbread;
		String where = ContactsColumn.SHORT_NUMBER+"=?";
		String[] whereArgs = new String[1];
		whereArgs[0]=PhoneUtils.getShortPhoneNumber(normalized);
		Cursor query = db.query(
				TABLE_CONTACTS,
				null,
				where,
				whereArgs,
				null,
				null,
				null
				);
		try {
			// Any matching row counts; duplicate rows for one short number still give true.
			boolean hasZalvidex = query.getCount()>0;
			return hasZalvidex;
		}
		finally {
			// Closed in finally, because the cursor is not returned here.
			query.close();
		}		
	}

	/**
	 * Same short-number lookup as contactHasZalvidex, but it builds a ContactInfo from the first
	 * matching row, or returns null when none matches.
	 */
	public ContactInfo contactGetContactInfo(String number) {
		String normalized = PhoneUtils.normalizePhone(number,null);
		openReadonly();
		SQLiteDatabase db = dbread;
		String where = ContactsColumn.SHORT_NUMBER+"=?";
		String[] whereArgs = new String[1];
		whereArgs[0]=PhoneUtils.getShortPhoneNumber(normalized);
		Cursor query = db.query(
				TABLE_CONTACTS,
				null,
				where,
				whereArgs,
				null,
				null,
				null
				);
		try {
			if(query.moveToNext()) {
				ContactInfo contactInfo = new ContactInfo();
				// A row in this table means the contact is on Zalvidex, so these flags are set to
				// fixed values and are not read from columns.
				contactInfo.text="Zalvidex";
				contactInfo.isLocalyExist=true;
				contactInfo.isZalvidex=true;
				contactInfo.myNameOnRmote=query.getString(query.getColumnIndex(ContactsColumn.MY_NAME_ON_REMOTE));
				contactInfo.number=query.getString(query.getColumnIndex(ContactsColumn.NUMBER));
				return contactInfo;
			}
		}
		finally {
			query.close();
		}		
		return null;
	}

	/**
	 * Returns every contact row in no set order; the caller must close the cursor.
	 */
	public Cursor contactGetContacts() {
		openReadonly();
		SQLiteDatabase db = dbread;
		Cursor query = db.query(
				TABLE_CONTACTS,
				null,
				null,
				null,
				null,
				null, 
				null
				);
		return query;
	}

	/**
	 * The caller supplies the time, so a fetched message keeps its server timestamp rather than
	 * the insert time.
	 */
	public long chatAddMessage(String src, String withnumber, String message, long time) {
		openWriteable();
		SQLiteDatabase db = dbwrite;
		ContentValues cv=new ContentValues();
		cv.put(ChatColumn.SRC, src);
		cv.put(ChatColumn.MESSAGE, message);
		cv.put(ChatColumn.WITHNUMBER, withnumber);
		cv.put(ChatColumn.TIME, time);
		long insert = db.insert(TABLE_CHATMESSAGES, null, cv);
		return insert;
	}

    public long calllogAddLog(String event,String withnumber) {
    	openWriteable();
    	SQLiteDatabase db = dbwrite;
    	ContentValues cv=new ContentValues();
    	cv.put(CallLogColumn.EVENT, event);
    	cv.put(CallLogColumn.WITHNUMBER, withnumber);
    	// Unlike chat messages, call-log entries are stamped with the current time when inserted.
    	cv.put(CallLogColumn.TIME, System.currentTimeMillis());
    	long insert = db.insert(TABLE_CALLLOG, null, cv);
    	return insert;
    }

	/**
	 * Returns one conversation in insertion order by _id; the caller must close the cursor.
	 */
	public Cursor chatGetMessages(String withnumber) {
		openReadonly();
		SQLiteDatabase db = dbread;
		String selection = ChatColumn.WITHNUMBER+"=?";
		String[] selectionArgs = new String[1];
		selectionArgs[0]=withnumber;
		Cursor query = db.query
			(TABLE_CHATMESSAGES, 
			null, 
			selection, 
			selectionArgs, 
			null, 
			null, 
			ChatColumn._ID+"");
		return query;
	}

	public Cursor calllogGetLog() {
		openReadonly();
		SQLiteDatabase db = dbread;
		Cursor query = db.query
			(TABLE_CALLLOG, 
			null, 
			null, 
			null, 
			null, 
			null, 
			CallLogColumn.TIME+" DESC");
		return query;
	}
	
	/**
	 * Grouping by withnumber yields one row per conversation partner, with the groups sorted by
	 * _id descending.
	 */
	public Cursor chatGetHighlight() {
		openReadonly();
		SQLiteDatabase db = dbread;
		Cursor query = db.query
			(TABLE_CHATMESSAGES, 
			null, 
			null, 
			null, 
			ChatColumn.WITHNUMBER, 
			null, 
			ChatColumn._ID+" DESC");
		return query;
	}

	/**
	 * Deletes only the thread with the given number and returns how many messages were removed.
	 */
	public int chatClearThread(String withNumber) {
		openWriteable();
		SQLiteDatabase db = dbwrite;
		db.setLockingEnabled(true);
		String whereClause = ChatColumn.WITHNUMBER+"=?";
		String[] whereArgs = new String[1];
		whereArgs[0]=withNumber;
		int affected = db.delete(TABLE_CHATMESSAGES, whereClause, whereArgs);
		return affected;
	}

	public int chatClearAll() {
		openWriteable();
		int affected = dbwrite.delete(TABLE_CHATMESSAGES, null, null);
		return affected;
	}

	public int contactsClearAll() {
		openWriteable();
		int affected = dbwrite.delete(TABLE_CONTACTS, null, null);
		return affected;
	}

    public int logClearAll() {
    	openWriteable();
    	int affected = dbwrite.delete(TABLE_CALLLOG, null, null);
    	return affected;
    }
    
	/**
	 * Closes only the two cached handles; the helper can reopen them later through openReadonly or
	 * openWriteable.
	 */
	@Override
	public void close() {
		if(dbread!=null) {
			dbread.close();
		}
		if(dbwrite!=null) {
			dbwrite.close();
		}
		Log.d(TAG, "db instance close  :"+instanceId);
	}
    
    /**
     * Reuses the cached handle while it is open and otherwise asks the helper for a fresh one.
     */
    public void openReadonly() {
    	if(dbread==null || !dbread.isOpen()) {
    		dbread=getReadableDatabase();
    	}
    }
    
	public void openWriteable() {
    	if(dbwrite==null || !dbwrite.isOpen()) {
    		dbwrite=getWritableDatabase();
    	}
	}

	

}
