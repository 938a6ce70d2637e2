/*
 * Reads the address book into JSON chunks and compares them in order with the chunks stored from
 * the last sync. It uploads from the first chunk that differs, then downloads the user's contacts
 * who are registered and saves them under a new sync version. onStartCommand runs both steps on a
 * background thread, one sync at a time. However a sync ends, it closes the database, clears the
 * indicator and broadcasts ACTION_SYNC_DONE. A stored chunk only advances once the server accepts
 * it, so a failed upload resumes from that chunk next time.
 */
package com.zalvidex.zalvidex.services;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.zalvidex.zalvidex.model.DB;
import com.zalvidex.zalvidex.utils.AsyncHelper;
import com.zalvidex.zalvidex.utils.CursorHelper;
import com.zalvidex.zalvidex.utils.NotificationHelper;
import com.zalvidex.zalvidex.utils.PhoneUtils;
import com.zalvidex.zalvidex.utils.Prefs;
import com.zalvidex.zalvidex.utils.ServerApi;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the phone's contacts to the server in chunks, only from the first chunk that changed,
 * then stores the contacts who use Zalvidex and broadcasts ACTION_SYNC_DONE.
 */
public class SyncContacts extends Service {
	private static final String TAG = "SyncContacts";
	public static final String ACTION_SYNC_DONE = "com.myphone.contacts.sync.done";
	/**
	 * Number of contacts per uploaded chunk; 45 phone rows give chunks of 20, 20 and 5.
	 */
	private static final int CHUNK_SIZE = 20;
	private static final String SERVER = "https://reg.registration.example/myphone_v1/";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		AsyncHelper.runInBackground(TAG, new Runnable() {
			public void run() {
				// Locking on the class makes a second start wait for the running sync rather than
				// upload the same chunks at the same time.
				synchronized (SyncContacts.class) {
					NotificationHelper.setSyncIndicator(SyncContacts.this, true);
					DB db = new DB(SyncContacts.this);
					// The finally block runs even when a request or the database throws, so the
					// indicator is switched off and ACTION_SYNC_DONE is sent in every case.
					// stopSelf(startId) leaves the service running if a newer start arrived in the
					// meantime.
					try {
						String prePhone = Prefs.get(SyncContacts.this).getString(Prefs.KEY_PREPHONE, null);
						uploadChunks(db, prePhone);
						storeZalvidexContacts(db, prePhone);
					} finally {
						db.close();
						NotificationHelper.setSyncIndicator(SyncContacts.this, false);
						sendBroadcast(new Intent(ACTION_SYNC_DONE));
						stopSelf(startId);
					}
				}
			}
		});
		// The system does not restart the service if it is killed; the next start compares all
		// chunks again anyway.
		return START_NOT_STICKY;
	}

	private List<String> readChunks() {
		List<String> chunks = new ArrayList<String>();
		// Sorting by Phone._ID keeps the rows in a stable order, so an unchanged address book
		// gives the same chunk strings as the stored ones.
		Cursor c = getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.NUMBER, Phone.DISPLAY_NAME }, null, null, Phone._ID);
		try {
			JSONArray chunk = new JSONArray();
			while (c.moveToNext()) {
				JSONArray entry = new JSONArray();
				entry.put(PhoneUtils.normalizePhone(CursorHelper.getString(c, Phone.NUMBER), null));
				entry.put(CursorHelper.getString(c, Phone.DISPLAY_NAME));
				chunk.put(entry);
				if (chunk.length() == CHUNK_SIZE) {
					chunks.add(chunk.toString());
					chunk = new JSONArray();
				}
			}
			if (chunk.length() > 0) {
				chunks.add(chunk.toString());
			}
		} finally {
			c.close();
		}
		return chunks;
	}

	private void uploadChunks(DB db, String prePhone) {
		List<String> chunks = readChunks();
		Cursor stored = db.getContactsChunks();
		int index = 0;
		long removeFrom = -1;
		try {
			while (stored.moveToNext()) {
				// Either a stored chunk past the end of the new list or a stored chunk whose text
				// differs marks where the stored copy stops being valid. Until then, index counts
				// the chunks that still match.
				if (index >= chunks.size() || !chunks.get(index).equals(CursorHelper.getString(stored, DB.ContactsChunksColumn.CHUNK))) {
					removeFrom = stored.getLong(stored.getColumnIndex(DB.ContactsChunksColumn._ID));
					break;
				}
				index++;
			}
		} finally {
			stored.close();
		}
		// For example, with three stored chunks where the second differs, removeFrom is the second
		// row's id. The stored rows are dropped from there, and the loop below sends chunks 1 and
		// 2 again.
		if (removeFrom >= 0) {
			db.contactChunksRemoveFrom(removeFrom);
		}
		String url = SERVER + "uploadcontacts.php?dbname=" + ServerApi.encodeURIComponent(prePhone)
				+ "&count=" + chunks.size() + "&version=" + ServerApi.encodeURIComponent("1.4");
		// Every new chunk already matches; if stored rows were dropped, the list only shrank, so
		// the server is told the new count without any chunk.
		if (index == chunks.size()) {
			if (removeFrom >= 0) {
				Log.d(TAG, "contacts only got fewer: " + ServerApi.fetchString(url));
			}
			return;
		}
		for (; index < chunks.size(); index++) {
			String result = ServerApi.fetchString(url + "&index=" + index + "&chunk=" + ServerApi.encodeURIComponent(chunks.get(index)));
			// Stops at the first chunk the server does not answer "ok" to; that chunk is not
			// stored, so the next sync starts from it.
			if (!"ok".equals(result)) {
				Log.e(TAG, "chunk " + index + " not taken: " + result);
				return;
			}
			db.contactChunkAdd(chunks.get(index));
		}
	}

	private void storeZalvidexContacts(DB db, String prePhone) {
		List<String> users = ServerApi.fetchArray(SERVER + "getcontacts.php?dbname=" + ServerApi.encodeURIComponent(prePhone)
				+ "&version=" + ServerApi.encodeURIComponent("1.4"));
		// A failed request leaves the saved contacts and the counter as they were.
		if (users == null) {
			return;
		}
		// The counter is kept as a string pref; "4" gives version "5", and each contact added
		// below is tagged with it.
		String version = "" + (Integer.parseInt(Prefs.get(this).getString(Prefs.KEY_SYNC_COUNTER, "0")) + 1);
		for (String user : users) {
			// The limit of -1 keeps a trailing empty field, so "972529998877@#" yields an empty
			// name as fields[1].
			String[] fields = user.split("@#", -1);
			db.contactAdd(fields[0], PhoneUtils.getShortPhoneNumber(fields[0]), fields[1], version);
		}
		Prefs.add(this, new String[] { Prefs.KEY_SYNC_COUNTER }, new String[] { version });
		db.contactsDeleteOld(version);
	}
}
