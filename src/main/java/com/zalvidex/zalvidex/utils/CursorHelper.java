package com.zalvidex.zalvidex.utils;

import android.database.Cursor;

public class CursorHelper {

    /**
     * The string in that column of the current row, null when the cursor has no such column.
     */
    public static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }
}
