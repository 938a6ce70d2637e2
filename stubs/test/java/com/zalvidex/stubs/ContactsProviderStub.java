/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which is the
 * device's: an in-memory table of phone rows answering the queries the app makes, and an insert
 * of a phone row for the host's part. Contacts have no photos.
 */
package com.zalvidex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class ContactsProviderStub extends ContentProvider {
    private static final String[] CONTACT_COLUMNS = { "_id", "display_name", "lookup", "has_phone_number" };
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table phones (_id integer primary key autoincrement, contact_id integer, raw_contact_id integer,"
                + " lookup text, display_name text, data1 text, is_primary integer default 0, in_visible_group integer default 1)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        switch (path.get(0)) {
        case "data":
            return db.query("phones", projection, selection, args, null, null, order);
        case "phone_lookup":
            MatrixCursor found = new MatrixCursor(new String[] { "_id", "display_name", "lookup", "number" });
            Cursor c = db.query("phones", null, null, null, null, null, "_id");
            while (c.moveToNext()) {
                if (last7(c.getString(c.getColumnIndex("data1"))).equals(last7(path.get(1)))) {
                    found.addRow(new Object[] { c.getLong(c.getColumnIndex("contact_id")), c.getString(c.getColumnIndex("display_name")),
                            c.getString(c.getColumnIndex("lookup")), c.getString(c.getColumnIndex("data1")) });
                }
            }
            c.close();
            return found;
        case "contacts":
            if (path.size() == 2) {
                return contact("contact_id", path.get(1));
            }
            if (path.size() == 3 && path.get(1).equals("lookup")) {
                return contact("lookup", path.get(2));
            }
        }
        // Any other path gives null here, where the contacts provider throws
        // IllegalArgumentException for a URI it does not know.
        return null;
    }

    private Cursor contact(String column, String value) {
        return db.rawQuery("select contact_id as _id, display_name, lookup, 1 as has_phone_number from phones where "
                + column + " = ? limit 1", new String[] { value });
    }

    private static String last7(String number) {
        String digits = number.replaceAll("\\D", "");
        return digits.length() > 7 ? digits.substring(digits.length() - 7) : digits;
    }

    /** A phone row: display_name and data1, and contact_id when the host gives it; else a new name
     * is a new contact. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Long contactId = values.getAsLong("contact_id");
        if (contactId == null) {
            Cursor c = db.rawQuery("select contact_id from phones where display_name = ?", new String[] { values.getAsString("display_name") });
            contactId = c.moveToNext() ? c.getLong(0) : db.compileStatement("select ifnull(max(contact_id), 0) + 1 from phones").simpleQueryForLong();
            c.close();
        }
        values.put("contact_id", contactId);
        values.put("raw_contact_id", contactId);
        values.put("lookup", "lookup-" + contactId);
        return ContentUris.withAppendedId(uri, db.insert("phones", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The URI is ignored: every update and delete goes to the one phone table, whichever table
        // or row the URI names.
        return db.update("phones", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("phones", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, where the contacts provider names a MIME type for each URI it
        // knows.
        return null;
    }
}
