/*
 * Gathers phone-side helpers for device identity, number formatting, audio feedback, toasts, error
 * display, port and date conversion, hex dumps and the app version. The three sound helpers share
 * one pattern: resolve a URI, get a Ringtone for it, set the audio stream and start playback. The
 * ringtone and ringback helpers return the Ringtone so the caller can stop it later, or null if
 * none could be loaded. Number shortening here feeds the contact lookups in ContactHelper.
 */
package com.zalvidex.zalvidex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.zalvidex.zalvidex.activities.ErrorActivity;

import java.text.SimpleDateFormat;

/**
 * PhoneUtils.java
 * Purpose: Phone utils package
 */
public class PhoneUtils {
    public final static  String ACTION_INTENT_MISSED_CALL = "com.zalvidex.intent.missed_call";
    
    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }
    
    /**
     * Strips every run of non-digits. For example, "+1 (555) 123-4567" becomes "15551234567".
     */
    public static String normalizePhone(String phone, String code) {
        if(phone == null) {
            return null;
        }
        String phoneNorm = phone.replaceAll("\\D+", "");
        return phoneNorm;
    }
    
    //used as filter only. not as a number identity representation
    public static String getShortPhoneNumber(String phone) {

        // Inputs longer than seven characters keep only their last seven, so "15551234567" gives
        // "1234567". Shorter inputs and null come back unchanged.
        if( phone == null )
            return null;
        else if (phone.length() > 7)
            return phone.substring(phone.length() - 7);
        else
            return phone;

    }
    
    /**
     * Opens ErrorActivity and passes the resolved string in the "msg" extra.
     */
    public static void showServerConnectionFailureMessage(Context context, int resId) {
        Intent i = new Intent(context, ErrorActivity.class);
        String msg = context.getResources().getString(resId);
        i.putExtra("msg", msg);
        context.startActivity(i);
    }
    
    public static void playNotificationSound(Context context) {
        Uri ringtoneURI =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if(ringtoneURI != null) {
            Ringtone r = RingtoneManager.getRingtone(context, ringtoneURI);
            if(r != null) {
                r.setStreamType(AudioManager.STREAM_NOTIFICATION);
                r.play();
            }
        }
    }
    
    /**
     * Plays the default ringtone on the ring stream and returns it so the caller can stop it.
     * Returns null if no default ringtone URI or Ringtone is available.
     */
    public static Ringtone playRingtoneSound(Context context) {
        Ringtone r = null;
        Uri ringtoneURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if(ringtoneURI != null) {
            r = RingtoneManager.getRingtone(context, ringtoneURI);
            if(r != null) {
                r.setStreamType(AudioManager.STREAM_RING);
                r.play();
            }
        }
        return r;
    }
    
    public static Ringtone playRingbackSound(Context context) {
        Ringtone r = null;
        // Builds a URI to the app's own raw ringback resource. It is played on the voice call
        // stream.
        Uri ringtoneURI = Uri.parse("android.resource://" + context.getPackageName() + "/raw/ringback");
        if(ringtoneURI != null) {
            r = RingtoneManager.getRingtone(context, ringtoneURI);
            if(r != null) {
                r.setStreamType(AudioManager.STREAM_VOICE_CALL);
                r.play();
            }
        }
        return r;
    }

    public static void shortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void shortToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static long normalizePort(long port) {
        long GOOD_PORT = 6000;
        long PRIVELLIGED_PORTS_END = 1024;
        // Ports below 1024 become 6000. For example, 80 gives 6000, while 5060 stays 5060.
        return port < PRIVELLIGED_PORTS_END ? GOOD_PORT : port;
    }
    
    public static long parseServerDateToLong(String dateGMT) {
    	// Надежное преобразование строки нами принятого формата к типу long
    	try {
			// Appending ", GMT" lets the z pattern read the zone, so the text is parsed as GMT. A
			// new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. A
			// parse failure is rethrown unchecked.
			SimpleDateFormat serverDateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss, z");
			return serverDateFmt.parse(dateGMT + ", GMT").getTime();
    	} 
    	catch(Exception ex) {
    		throw new RuntimeException(ex);
    	}
    }    

    public static String byteToHex(byte b) {
        // Returns hex String representation of byte b
        char hexDigit[] = {
           '0', '1', '2', '3', '4', '5', '6', '7',
           '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
        // The shifted byte is sign-extended, so masking with 0x0f keeps only the high nibble. For
        // example, (byte)0xA5 is -91, and -91 >> 4 & 0x0f is 10 ('a'), while -91 & 0x0f is 5,
        // giving "a5".
        char[] array = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };
        return new String(array);
     }

    

    public static String charToHex(char c) {
        // Returns hex String representation of char c
        byte hi = (byte) (c >>> 8);
        byte lo = (byte) (c & 0xff);
        // Gives four hex digits with the high byte first. For example, 'A' (0x0041) gives "0041".
        return byteToHex(hi) + byteToHex(lo);
     }

    /*
     * for debug
     */
    public static void printBytes( byte[] array, String name ) {
        for ( int k = 0; k < array.length; k++ )
          {
          System.out.println( name + "[" + k + "] = " + "0x" +
                      PhoneUtils.byteToHex( array[k] ) );
          }

     }

    public static String getVersionName(Activity ctx)
    {
        // Returns an empty string if the package info lookup throws.
        String res = "";
        try {
            res = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        }
        catch(Exception ignored){}

        return res;
    }


}
