/*
 * Lists the entries of a string-array resource and, on a tap, opens the value at the same position
 * in a second, parallel array through an ACTION_VIEW intent. For mailto values it first appends a
 * subject built from the stored "prephone" preference and the app version. The options menu has
 * one handled item. That item shows a non-cancelable confirmation dialog; on Yes the dialog asks
 * the server to delete the user, resets the registration preferences, wipes several local database
 * tables and closes the screen.
 */
package com.zalvidex.zalvidex.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.zalvidex.zalvidex.R;
import com.zalvidex.zalvidex.model.DB;
import com.zalvidex.zalvidex.utils.PhoneUtils;
import com.zalvidex.zalvidex.utils.Prefs;
import com.zalvidex.zalvidex.utils.ServerApi;

public class AboutActivity extends ListActivity {

	private static final String TAG = AboutActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// populate
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.more_values, android.R.layout.simple_list_item_1);
		getListView().setAdapter(adapter);

		// attach listener
		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The tapped position is used as an index into the values array; the row
						// id is passed along but openUrl never reads it.
						openUrl(position, id);
					}
				});
	}

	public void openUrl(int position, long id) {
		String[] strings = getResources()
		.getStringArray(R.array.more_values_value);
		// more_values_value must have at least as many items as more_values, in the same order, or
		// a tap opens the wrong value or goes out of bounds.
		String value = strings[position];
		
		// tweak the mail message, dedicate the mail subject to the users
		if(value.startsWith("mailto")){
			SharedPreferences pref = Prefs.get(this);
			String version = PhoneUtils.getVersionName(this);
			// A value "mailto:x" becomes "mailto:x?subject=support for android phone <prephone>,
			// version <version>"; with no stored phone, string concatenation puts the text "null"
			// there.
			value +="?subject=support for android phone "+ pref.getString("prephone", null)+", version "+version ;
		}
		
		Intent i = new Intent(Intent.ACTION_VIEW, Uri
				.parse(value));
		startActivity(i);
	}


	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.about_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.mnuUnregister: {
			// onCreateDialog ignores the id, so this always builds the unregister dialog.
			showDialog(0);
			ret = true;
			break;
		}
		}

		// Items not handled above fall through to the default menu handling.
		if (!ret)
			ret = super.onOptionsItemSelected(item);
		return ret;
	}

	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.mnuUnregister);
		builder.setMessage(R.string.wrnUnregister_title);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.wrnYes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						 SharedPreferences pref = Prefs.get(getApplicationContext());
						
						// The server deletion runs before any local state is cleared.
						ServerApi.delUser(pref.getString("prephone", null), true);
						
						PhoneUtils.shortToast(getApplicationContext(), R.string.unregistered);
						
						SharedPreferences.Editor editor=pref.edit();
						editor.putBoolean("isregistered", false);
						editor.putString("deviceRegistrationID",null);
						editor.putBoolean("saw.welcome", false);
						// commit writes the preference changes synchronously before the database
						// wipe starts.
						editor.commit();
						
						DB db= new DB(getApplicationContext());
						db.contactChunksRemoveAll();
						db.chatClearAll();
						db.logClearAll();
						db.contactsClearAll();
						AboutActivity.this.finish();
					}
				});
		builder.setNegativeButton(R.string.wrnNo,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		return builder.create();
	}
}
