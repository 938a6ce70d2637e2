/*
 * Sends the launch on to the next screen based on stored flags, then finishes itself so it does
 * not stay in the back stack. The order is: the welcome screen until it has been seen, then
 * registration until the user is registered, then the main screen. Before the main screen, it
 * registers with C2DM if no device registration id is stored. An unreachable server only shows a
 * notice and does not change the routing.
 */
package com.zalvidex.zalvidex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zalvidex.zalvidex.C2DMReceiver;
import com.zalvidex.zalvidex.utils.NotificationHelper;
import com.zalvidex.zalvidex.utils.Prefs;
import com.zalvidex.zalvidex.utils.ServerApi;

public class StartActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(ServerApi.isServerReachable(this) == false) {
			NotificationHelper.showNetworkNotAvailable(this);
		}
		Intent nextAction;
		if(isSawWelcome()) {
			if(isRegisteredWithZalvidex()) {
				if(!isRegisteredWithC2DM()) {
					C2DMReceiver.registerWithC2DM(this);
				}
				nextAction = new Intent(this, MainActivity.class);
			} else {
				nextAction = new Intent(this, RegistrationActivity.class);
			}
		} else {
			nextAction = new Intent(this, WelcomeActivity.class);
		}
		startActivity(nextAction);
		finish();
	}
	
	private boolean isRegisteredWithZalvidex() {
		return Prefs.get(this).getBoolean("isregistered", false);
	}

	private boolean isRegisteredWithC2DM() {
		// The device counts as registered when any non-null deviceRegistrationID string is stored.
		SharedPreferences sp = Prefs.get(this);
		try {
			return sp.getString("deviceRegistrationID", null) != null;
		} catch (Exception e) {
			// stored value is not a string, reset it
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("deviceRegistrationID", null);
			edit.commit();
			return false;
		}
	}

	private boolean isSawWelcome() {
		return Prefs.get(this).getBoolean("saw.welcome", false);
	}
}
