/*
 * Looks up one fixed phone number in the device contacts through the PhoneLookup filter URI when
 * the activity is created. It then shows toasts saying whether a matching contact exists and, if
 * so, its display name.
 */
package com.zalvidex.zalvidex.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.Toast;

public class ActivityTest extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, "ActivityTest remove", Toast.LENGTH_SHORT).show();
		
		
		ContentResolver cr = getContentResolver();
	    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+15555550100"));
	    Cursor  c = cr.query(uri, new String[]{ContactsContract.PhoneLookup._ID,ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		
		
		// moveToNext moves from before the first row to the first row, so isAfterLast is true
		// exactly when the lookup returned no rows.
		c.moveToNext();
		
		
	    if(c.isAfterLast()){
	    	Toast.makeText(this, "no contact", Toast.LENGTH_SHORT).show();
	    }
	    else{
	    	String disname = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
	    	Toast.makeText(this, "yes contact: "+disname, Toast.LENGTH_SHORT).show();
	    	Toast.makeText(this, "done", Toast.LENGTH_SHORT).show();
	    }
	    c.close();
	}	
}
