/*
 * Defines the key names and the single private preferences file that holds app settings,
 * registration data, sync state and a pending in-app message. Callers reach the file through get.
 * They can also remove keys or store string values in bulk; both bulk methods write with commit,
 * which saves synchronously before returning.
 */
package com.zalvidex.zalvidex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Prefs.java TODO: THIS SHOULD BE SECURITY SENSETIVE STORAGE (WITH ENCRYPTION)
 * Purpose: Preferences storage helper class
 */
public class Prefs {
    public static final String PREF_NAME = "zalvidex";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_CODE = "regcode";
    public static final String KEY_RANDOMTOKEN = "randomtoken";
    public static final String KEY_PRE = "pre";
    public static final String KEY_VERSION = "app_version";
    public static final String KEY_PREPHONE= "prephone";
    public static final String KEY_ENTERPHONE= "enterphone";
    public static final String KEY_C2DM_DEVICE_ID= "deviceRegistrationID";
    public static final String KEY_SYNC_COUNTER = "sync.counter";
    public static final String KEY_SYNC_TYPE = "sync.type";
    public static final String SYNC_TYPES_NO = "no";
    public static final String SYNC_TYPES_INCREMENTAL = "inc";
    public static final String SYNC_TYPES_FULL = "full";
    public static final String KEY_SAW_WELCOME = "saw.welcome";
    public static final String KEY_IS_REGISTERED = "isregistered";

    /**
     * NotificationHelper.checkZalvidexMsg tests this flag before posting the message and clears it
     * afterwards. The title and more keys supply the message's text.
     */
    public static final String KEY_VOYPIMSG_NEW = "voypimsg_new";
    public static final String KEY_VOYPIMSG_TITLE = "voypimsg_title";
    public static final String KEY_VOYPIMSG_URL = "voypimsg_url";
    public static final String KEY_VOYPIMSG_MORE = "voypimsg_more";
    public static final String KEY_VOYPIMSG_TEXT = "voypimsg_text";
    public static final String KEY_VOYPIMSG_YES = "voypimsg_yes";
    public static final String KEY_VOYPIMSG_NO = "voypimsg_no";

    public static SharedPreferences get(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void remove(Context ctx, String[] keys) {
        SharedPreferences prefs = get(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        // Removing a key that is not present has no effect.
        for(String k : keys) {
            editor.remove(k);
        }
        editor.commit();
    }

    /**
     * Pairs keys and vals by index. Unequal lengths throw before anything is written, so no
     * partial update happens.
     */
    public static void add(Context ctx, String[] keys, String[] vals) {
        if(keys.length != vals.length) {
            throw new RuntimeException("Prefs.add keys.length != values.length");
        }
        SharedPreferences prefs = get(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        for(int i = 0;i < keys.length;i++){
            // Every value is stored as a string, so readers must use getString for these keys.
            editor.putString(keys[i], vals[i]);
        }
        editor.commit();
    }
}
