/*
 * Shows a dialog that cannot be cancelled, with its title, message, button labels and link all
 * read from shared preferences. The positive button opens the stored URL in a viewing activity.
 * Both buttons cancel notification 2 and finish the activity. onResume asks for dialog 0, and
 * onCreateDialog builds it.
 */
package com.zalvidex.zalvidex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.zalvidex.zalvidex.utils.Prefs;

/**
 * This activity represents the blocking dialog used to display 
 * Zalvidex-related information
 */
public class ZalvidexMsgActivity extends Activity {

	protected String _url;
	private static final String TAG = "ZalvidexMsgActivity";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

    @Override
    protected void onResume() {
        super.onResume();

		// A managed dialog is built by onCreateDialog only the first time and reused after that,
		// so later resumes show the same text.
		showDialog(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	SharedPreferences prefs = Prefs.get(this); 
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(prefs.getString("voypimsg_title", null));
	    builder.setMessage(prefs.getString("voypimsg_text", null));

	    // Kept in a field so the positive button's listener can read it when clicked.
	    _url = prefs.getString("voypimsg_url", null);
	    
	    // Back cannot dismiss the dialog, so the user must pick one of the two buttons.
	    builder.setCancelable(false);
	
	    builder.setPositiveButton(prefs.getString("voypimsg_yes", null), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	                 Intent value = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
	                 startActivity(value);
	                 NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	                 // Removes the notification with id 2, as the negative button does.
	                 nm.cancel(2);
	                 finish();
	           }

	    });
	    builder.setNegativeButton(prefs.getString("voypimsg_no",null), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	                // Cancel the notification
	                NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	                nm.cancel(2);	        	   
	        	   finish();
	           }
	    });
	    return( builder.create() );
    }
}
