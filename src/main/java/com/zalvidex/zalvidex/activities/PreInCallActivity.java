/*
 * Runs ahead of IncallActivity: on each resume it wakes and brightens the screen, turns off the
 * keyguard if input is restricted, and forwards its own launching intent to IncallActivity. The
 * wake lock and keyguard lock are taken in lockScreen on resume and given back in unlockScreen on
 * pause, so the two must stay paired.
 */
package com.zalvidex.zalvidex.activities;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

public class PreInCallActivity extends Activity {
	private static final String TAG = "PreInCallActivity"; 
	private PowerManager.WakeLock eventLock;
	private KeyguardManager keyguardManager;
	private android.app.KeyguardManager.KeyguardLock keyguardLock;
	private boolean manageKeyguard = false;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Keeps the screen on while this window is visible, apart from the wake lock taken on
		// resume.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);			
	
		Log.i(TAG,"oncreate");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG,"onresume");
		
		lockScreen();
		
		// The launching intent is reused with only its target class changed, so every extra passes
		// through; this runs on every resume, so returning here starts IncallActivity again.
		Intent i = getIntent();
		i.setClass(PreInCallActivity.this, IncallActivity.class);
		startActivity(i);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unlockScreen();
	}
	
	private void lockScreen() {
		if(keyguardManager == null) keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		
		if(keyguardManager.inKeyguardRestrictedInputMode()) {
			Log.d(TAG,"keygrourd restriction mode");
			// Recorded so that unlockScreen re-enables only a keyguard that this activity
			// disabled.
			manageKeyguard = true;
			keyguardLock = keyguardManager.newKeyguardLock(TAG);
			keyguardLock.disableKeyguard();
			Log.d(TAG,"keygourd disable keyguard");
		}
		
		PowerManager manager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		eventLock = manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
		// Not reference counted, so a single release frees the lock however many times acquire
		// ran.
		eventLock.setReferenceCounted(false);
		Log.d("debugtrace",TAG + " on resume before lock acquire");
		eventLock.acquire();
		Log.d("debugtrace",TAG + " on resume before lock acquired");
        Log.d(TAG, "lock acquire");
	}
	
	private void unlockScreen() {
		if (eventLock != null && eventLock.isHeld()) {
			Log.d("debugtrace",TAG + " on pause before lock release");
	    	eventLock.release();
			Log.d("debugtrace",TAG + " on pause after lock release");
	        Log.d(TAG, "lock released");
	    }
		if (manageKeyguard) {
			keyguardLock.reenableKeyguard();
		}
	}

}
