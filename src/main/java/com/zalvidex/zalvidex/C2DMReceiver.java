/*
 * Receives C2DM push broadcasts, both the answers to registration requests and the incoming
 * messages. onReceive sends each broadcast to handleRegistration or to handleMessage according to
 * its action. Both registering and unregistering reach the app server through registerWithServer.
 * That method sends the new token with the one stored before it, and it stores the new token under
 * "deviceRegistrationID" only when the server replies "ok". Incoming messages are dispatched on
 * their collapse_key: "call" opens PreInCallActivity, "promo" fills preferences, "missed" logs and
 * broadcasts a missed call, and "chat" posts a notification. registerWithC2DM and
 * unregisterWithC2DM start requests whose answers come back later as REGISTRATION broadcasts.
 */
package com.zalvidex.zalvidex;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalvidex.zalvidex.activities.IncallActivity;
import com.zalvidex.zalvidex.activities.PreInCallActivity;
import com.zalvidex.zalvidex.model.ChatMessage;
import com.zalvidex.zalvidex.model.ContactInfo;
import com.zalvidex.zalvidex.model.DB;
import com.zalvidex.zalvidex.sip.Sip;
import com.zalvidex.zalvidex.utils.AsyncHelper;
import com.zalvidex.zalvidex.utils.ContactHelper;
import com.zalvidex.zalvidex.utils.IFutureCallback;
import com.zalvidex.zalvidex.utils.NotificationHelper;
import com.zalvidex.zalvidex.utils.PhoneUtils;
import com.zalvidex.zalvidex.utils.Prefs;
import com.zalvidex.zalvidex.utils.ServerApi;

import java.util.Date;
import java.util.Set;

public class C2DMReceiver extends BroadcastReceiver
{
	private static final String TAG = "C2DMReceiver";
	
	public static final String SENDER_ID = "push-sender@app.example";

	@Override
	  public void onReceive(Context context, Intent intent)
	  {
	    // Only the two C2DM actions are handled, and a broadcast with any other action does
	    // nothing.
	    if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
	    {
	      handleRegistration(context, intent);
	    }
	    else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
	    {
	      handleMessage(context, intent);
	    }
	  }

	  private void handleRegistration(Context context, Intent intent)
	  {
	    String registration = intent.getStringExtra("registration_id");
	    String error = intent.getStringExtra("error");
	    String unregistered = intent.getStringExtra("unregistered");
	    
	    // The error extra is checked first, so a reply carrying an error is never treated as a
	    // registration; "unregistered" is checked before "registration_id".
	    if (error != null)
	    	onError(context, error);
	    else if (unregistered != null)
	    	onUnregistered(context);
	    else if (registration != null)
	    	onRegistered(context, registration);
	  }

	  /**
	   * Called when the device has been registered.
	   * 
	   * @param context application's context.
	   * @param deviceRegistrationID the registration id of the device
	   */
	  public void onRegistered(Context context, String deviceRegistrationID)
	  {
	    // need to tell the server about our regid
		Log.i(TAG, "registration in");  
		  
		// The id is saved locally only after the server confirms it, inside the callback in
		// registerWithServer.
		registerWithServer(context, deviceRegistrationID);
	  }

	  /**
	   * Called when the device has been unregistered.
	   * 
	   * @param context application's context.
	   */
	  public void onUnregistered(Context context)
	  {
		Log.d(TAG, "unregister in");
		
		SharedPreferences prefs = Prefs.get(context);
		// This is the last id the server confirmed, or null if none was ever stored.
		String deviceregistrationid = prefs.getString("deviceRegistrationID", null);
		
	    unregisterWithServer(context, deviceregistrationid);
	  }

	  /**
	   * Called when a registration error has occurred.
	   * 
	   * @param context application's context.
	   * @param errorId error id returned by the C2DM service.
	   */
	  public void onError(Context context, String errorId)
	  {
	    Log.e(TAG, "failed, errorid: " + errorId);
	  }

	  /**
	   * Called when a cloud message has been received. 
	   * 
	   * @param context application's context.
	   * @param intent intent containing the message
	   */
	  public void handleMessage(Context context, Intent intent)
	  {
	    String key = intent.getStringExtra("collapse_key");
	    
	    Log.d(TAG, "message is in key: " + key);
	    
	    // Every extra is logged; getSerializableExtra lets non-string values print too.
	    Set<String> keys = intent.getExtras().keySet();
	    for(String k : keys)
	    {
	    	Log.d(TAG, k + ": " + intent.getSerializableExtra(k));
	    }
	    
	    //
	    // Process the message according to the message key
	    //
	    if ("call".equals(key))
	    {
	    	ContactInfo ci = ContactHelper.getContactInfoByZalvidexNum(context.getContentResolver(), intent.getStringExtra("callerid"), true);
	    	
	    	// While a call is active the new call is not shown; it is recorded as missed instead.
	    	if (IncallActivity.GLOBAL_IN_CALL)
	    	{
	    		// send missed call notification 
	    		reportMissedCall(context, ci.number);
	    	}
	    	else
	    	{
				try
				{
		    		// check that the call notification is recent
		    		String t = intent.getStringExtra("t");
		    		
		    		// When "t" is absent the age check is skipped and the call goes ahead. For
		    		// example, t = "100" gives 100,000 ms; if the clock reads 190,000 ms, the
		    		// difference of 90,000 is more than 60,000 and the call is dropped. Because
		    		// Math.abs is used, a send time more than a minute in the future is also
		    		// dropped.
		    		if (t != null)
		    		{
		    			Date cur = new Date();
			    		long msCurTime = cur.getTime();

			    		Log.d("calltime", "cur datetime:" +cur.toString());
			    		Log.d("calltime", "cur time in ms:" + String.valueOf(msCurTime));
			    		
			    		//The 't' parameter is the time the push notification was sent, as unix timestamp (in seconds)
			    		long msTime = 1000 * Long.parseLong(t) ; // convert from seconds to milliseconds
			    		Log.d("calltime", "sent time in ms:" + String.valueOf(msTime));
			    		Date d = new Date(msTime);
			    		Log.d("calltime", "sent datetime:" + d.toString());
			    		
			    		long msDiffTime = Math.abs(msTime - msCurTime);
			    		
			    		//if the msDiff bigger than 1 minute, then ignore
			    		long msInterval =  1 * 60 * 1000; //number of minutes to milliseconds
			    		
			    		if (msDiffTime > msInterval)
			    		{
			    			return;
			    		}
		    		} 					
				}
				catch(Exception e)
				{
					// A "t" that is not a number lands here, and the call then goes ahead as if no
					// time were given.
					Log.e(TAG, "Failed to check for call date: ", e);
				}
					    		
	    		///////////////////////////////////////////////////////////////////////////////////////////
	    		// check the ci, if local, then use it
    			if (!ci.isLocalyExist)
    			{
    				// The name sent by the server is used only when the caller was not found among
    				// the local contacts.
    				ci.name = intent.getStringExtra("name");
    			}
	    		
	    		///////////////////////////////////////////////////////////////////////////////////////////
    			// create the call data and start PreInCallActivity
	    		Sip.CallData calldata = new Sip.CallData();
    			// The port arrives as a decimal string and is passed through
    			// PhoneUtils.normalizePort.
    			calldata.port = PhoneUtils.normalizePort(Long.parseLong(intent.getStringExtra("port")));
    			calldata.stunserver = intent.getStringExtra("stun");
				calldata.sipserver = intent.getStringExtra("sips");
				calldata.transport = intent.getStringExtra("trn");
				// ICE is on only for the exact value "ICEON"; any other value, or none, turns it
				// off.
				calldata.useIce =  "ICEON".equals(intent.getStringExtra("ice"));
				calldata.codec = intent.getStringExtra("codec");
    			calldata.remotePhonenumber = ci.number;

    			Intent newIntent = new Intent(context, PreInCallActivity.class);
				
		    	// NEW_TASK is needed because a receiver's context is not an activity. NO_HISTORY
		    	// and EXCLUDE_FROM_RECENTS keep the screen out of the back stack and out of
		    	// recents.
		    	newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				// putExtra takes these objects, so ContactInfo and CallData must be Serializable
				// or Parcelable.
				newIntent.putExtra("contactinfo", ci);
				newIntent.putExtra("calldata", calldata);
				newIntent.putExtra("event", "incoming");

				context.startActivity(newIntent);	    			
	    	}
	    }
	    else if ("promo".equals(key))
	    {
	    	SharedPreferences.Editor editor = Prefs.get(context).edit();
	    	
	    	// Each promo overwrites the fields of the one before it, and the flag marks that a new
	    	// set is stored.
	    	editor.putBoolean("voypimsg_new", true);
	    	editor.putString("voypimsg_title", intent.getStringExtra("title"));
	    	editor.putString("voypimsg_more", intent.getStringExtra("more"));
	    	editor.putString("voypimsg_text", intent.getStringExtra("text"));
	    	editor.putString("voypimsg_yes", intent.getStringExtra("yes"));
	    	editor.putString("voypimsg_no", intent.getStringExtra("no"));
	    	editor.putString("voypimsg_url", intent.getStringExtra("url"));
	    	
	    	// commit writes to storage synchronously before the receiver returns.
	    	editor.commit();
	    }
	    else if ("missed".equals(key))
	    {
	    	String number = intent.getStringExtra("callerid");
	    	
	    	// The log entry and the notification are written in the background, so the broadcast
	    	// below may reach listeners before the call-log row exists.
	    	reportMissedCall(context, number);
	    	
	    	broadcastMissedCall(context, number);
	    }
	    else if ("chat".equals(key))
	    {
			ChatMessage cm = new ChatMessage();
			
			cm.message = intent.getStringExtra("msg");
			cm.src = intent.getStringExtra("callerid");
			// The sender's number serves both as the message source and as the conversation
			// partner.
			cm.withnumber = intent.getStringExtra("callerid");
			
			NotificationHelper.notifyChat(context, cm);
	    }
	    else
	    {
	    	// A missing or unknown key is only logged.
	    	Log.e(TAG, "unknown message in: " + key);
	    }
	}
	  
	private synchronized void broadcastMissedCall(Context context, String number)
	{
		Log.d(TAG, "send missing broadcast");
		// The broadcast is sent with a null permission, so any receiver registered for this action
		// gets it.
		Intent intent = new Intent("com.zalvidex.intent.missed_call");
		intent.putExtra("number", number);
		context.sendBroadcast(intent, null);		
	}

	private synchronized void reportMissedCall(final Context context, final String number)
	{
	    // The database write and the notification run off the receiver's thread through
	    // AsyncHelper.
	    AsyncHelper.runInBackground(TAG, new Runnable()
		{
			@Override
			public void run() 
			{
				DB db = null;
				
				try
				{
					Log.d(TAG, "report missing");
					
					db = new DB(context);
					db.calllogAddLog("missed", number);
					db.close();
					
					NotificationHelper.notifyMissedCall(context, number);
				}
				catch(Exception ex)
				{
					Log.e(TAG, "failed to report missed call", ex);
				}
				finally
				{
					// The database is also closed here when calllogAddLog throws before the close
					// call in the try block.
					if (db != null)
						db.close();
				}
			}
		});		
	}
	
	public static void registerWithServer(final Context context, final String deviceRegistrationID)
	{
		Log.d(TAG, "send register with zalvidex server");
		
		SharedPreferences prefs = Prefs.get(context);
		
		String username = prefs.getString("prephone", null);
		// The old token comes from the stored id, else from "randomtoken", else it is "0000"; it
		// is sent as oldtoken so the server can match the earlier record.
		String oldtoken = prefs.getString("deviceRegistrationID", prefs.getString("randomtoken","0000"));
		
		// Every value is URL-encoded, and the version sent is fixed at "1.4".
		String surl = "https://reg.app.example/myphone_v1/updatetoken.php?" +
				"username=" + ServerApi.encodeURIComponent(username) + "&" +
				"token=" + ServerApi.encodeURIComponent(deviceRegistrationID) + "&" + 
				"oldtoken=" + ServerApi.encodeURIComponent(oldtoken) + "&" +
				"version=" + ServerApi.encodeURIComponent("1.4");

	    ServerApi.fetchStringAsync(surl, 1, 
				new IFutureCallback<String>()
				{
					@Override
					public void futureCallbackSucess(int requestcode, String result)
					{
						// Only the exact reply "ok" counts. Any other reply leaves the stored id
						// unchanged, so the next attempt sends the same old token again.
						if ("ok".equals(result))
						{
							Log.i(TAG, "updated server complete successfully");
	    				    SharedPreferences.Editor editor = Prefs.get(context).edit();
	    				    editor.putString("deviceRegistrationID", deviceRegistrationID);
	    				    editor.commit();
						}
						else
						{
							Log.i(TAG, "failed to update server - although ok");
						}
					}
					
					@Override
					public void futureCallbackError(int requestCode, int reason, Object data) 
					{
						Log.i(TAG, "failed ot update server", (Throwable)data);
					}
				});

	}
	
	public static void unregisterWithServer(final Context context, final String deviceRegistrationID)
	{		
		Log.d(TAG, "unregister with server - you will get register ok if success");
								
		// Unregistering sends an empty token through the normal registration call; on "ok", the
		// stored id becomes "".
		C2DMReceiver.registerWithServer(context, "");
	}

	public static void registerWithC2DM(final Context context)
	{
		Log.d(TAG, "register with c2dm");
		
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// The PendingIntent identifies this app to the C2DM service.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", SENDER_ID);
		
		// The answer arrives later as a REGISTRATION broadcast and is handled by onReceive.
		context.startService(registrationIntent);
	}
	
	public static void unregisterWithC2DM(final Context context)
	{
		Log.d(TAG, "unregister with c2dm");
		
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		// The reply to unregistration also arrives as a REGISTRATION broadcast, carrying the
		// "unregistered" extra.
		context.startService(unregIntent);
	}
}
