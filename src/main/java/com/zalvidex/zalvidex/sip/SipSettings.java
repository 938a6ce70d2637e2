/*
 * Picks audio settings for particular devices: microphone and speaker gains of 1.0 unless the
 * device is a GT-I9000 below Gingerbread or the product is htc_supersonic, and an Android audio
 * mode. Each check compares the Build fields with getApiLevel, which reads the SDK level once and
 * caches it.
 */
package com.zalvidex.zalvidex.sip;

import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;

	public class SipSettings {
		
		private static final String TAG = "SipSettings";
		private static int currentApi = 0;
	
		public static float getSndMicLevel() {
			float value = 1.0f;
			
			// For example, a GT-I9000 on API 8 gets 0.4, but on API 9 or later it gets 1.0.
			if ((Build.DEVICE.toUpperCase().startsWith("GT-I9000") && !isCompatible(Build.VERSION_CODES.GINGERBREAD))) {
				Log.d(TAG, "galaxy settings");
				value = 0.4f;
			} else if (Build.PRODUCT.equalsIgnoreCase("htc_supersonic")) {
				Log.d(TAG, "evo 4");
				value = 0.5f;
			}
		
	
			return value;
		}
		
		public static float getSndSpeakerLevel() {
			float value = 1.0f;
			
			if ((Build.DEVICE.toUpperCase().startsWith("GT-I9000") && !isCompatible(Build.VERSION_CODES.GINGERBREAD))) {
				Log.d(TAG, "galaxy settings");
				value = 0.2f;
			} else if (Build.PRODUCT.equalsIgnoreCase("htc_supersonic")) {
				Log.d(TAG, "evo 4");
				value = 1.5f;
			}
	
			return value;
		}
	
		public static int getAudioMode() {
			int mode = AudioManager.MODE_IN_CALL;
			
			// Gingerbread or later always gets MODE_NORMAL; older devices keep MODE_IN_CALL unless
			// they match one of the two named devices.
			if (isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
				mode = AudioManager.MODE_NORMAL;
			} else if (Build.DEVICE.toUpperCase().startsWith("GT-I9000")) {
				mode = AudioManager.MODE_NORMAL;
			} else if (Build.PRODUCT.equalsIgnoreCase("htc_supersonic")) {
				mode = AudioManager.MODE_NORMAL;
			}
	
			return mode;
		}
	
		public static int getApiLevel() {
	
			// The cache only works after a positive read; a failed lookup stores 0 and is retried
			// on the next call.
			if (currentApi > 0) {
				return currentApi;
			}
	
			// SDK "3" is mapped directly; other versions read SDK_INT by reflection, so code built
			// for old platforms still runs.
			if (Build.VERSION.SDK.equalsIgnoreCase("3")) {
				// Cupcake style
				currentApi = Build.VERSION_CODES.CUPCAKE;
			} else {
				// Donut and further should have sdk_int
				try {
					Field f = Build.VERSION.class.getDeclaredField("SDK_INT");
					currentApi = (Integer) f.get(null);
				} catch (Exception e) {
					currentApi = 0;
				}
			}
	
			return currentApi;
		}
		
		public static boolean isCompatible(int apiLevel) {
			return (getApiLevel() >= apiLevel);
		}
	}
