/*
 * Shows the welcome layout; on a click it records in shared preferences that the welcome was seen,
 * then opens StartActivity and closes itself.
 */
package com.zalvidex.zalvidex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.zalvidex.zalvidex.R;
import com.zalvidex.zalvidex.utils.Prefs;

public class WelcomeActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.welcome);	
	}
	
	public void clickHandler(View v) {
		SharedPreferences prefs = Prefs.get(this); 
		SharedPreferences.Editor edit = prefs.edit();
		
		edit.putBoolean("saw.welcome",true);
		// commit() writes the flag synchronously, so it is saved before the next activity starts.
		edit.commit();
		
		Intent intent = new Intent(getApplicationContext(),StartActivity.class);
		startActivity(intent);
		// Finishing removes the welcome screen from the back stack, so Back does not return here.
		finish();
	}
}
