/*
 * Polls the chat server in a background thread while at least one client is bound to the service.
 * Each poll stores the fetched messages through DB and sends them as an ordered broadcast limited
 * to this app's package. Clients call startBackgroundFetching, which registers their receiver
 * before binding so that no broadcast is missed. They later call stopBackgroundFetching with the
 * same receiver and connection. Binding starts the thread, and unbinding interrupts it.
 */
package com.zalvidex.zalvidex.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.zalvidex.zalvidex.model.ChatMessage;
import com.zalvidex.zalvidex.model.DB;
import com.zalvidex.zalvidex.utils.PhoneUtils;
import com.zalvidex.zalvidex.utils.Prefs;
import com.zalvidex.zalvidex.utils.ServerApi;

import java.util.LinkedList;
import java.util.List;

public class BackgroundFetcher extends Service {
	private static final String TAG = "BackgroundFetcher";
	private volatile boolean keepCheckingServer=true;
	/**
	 * Pause between polls, in milliseconds: nine seconds.
	 */
	private volatile int sleepLength=9*1000;
	private Thread fetchThread;
	public static String ACTION_REFRESH_VIEW = "com.myphone.backgroundfetcher.refreshview";
	/**
	 * Priority values for startBackgroundFetching; in an ordered broadcast, a receiver with a
	 * higher value gets the intent first.
	 */
	public static class PriorityReceiver {
		public static final int FIRST = 1000;
		public static final int NORMAL = 500;
		public static final int LAST = 1;
	}

	private SharedPreferences sp;
	private DB db;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG,"service started");
		sp = Prefs.get(this);
		db = new DB(this);
	}
	
	@Override
	public void onDestroy() {
		db.close();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG,"service bind");
		// The returned binder is null, so binding serves only to start and keep alive the polling
		// thread.
		startFetchThread();
		return null;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG,"service unbind");
		stopFetchThread();
		// Returning false means a later bind calls onBind again rather than onRebind.
		return false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.d(TAG,"service start");
		return 0;
	}

	private synchronized void stopFetchThread() {
		Log.d(TAG,"stop fetch thread");
		// Interruption ends the loop either at its interrupted() check or by waking Thread.sleep
		// with InterruptedException.
		fetchThread.interrupt();
	}

	private synchronized void startFetchThread() {
		// Only the first call on a service instance creates the thread; later calls only log,
		// since the field is never cleared.
		if(fetchThread==null) {
			fetchThread = new Thread(new Runnable() {
				public void run() {
					Log.d(TAG,"start fetch thread");
					try {
							
						// The saved phone number selects the server-side mailbox to poll.
						String zalvidexNum = sp.getString("prephone", null);
						String surl = 
								"https://msg.chatservice.example/myphone_v1/getmsg.php?dbname="
								+ ServerApi.encodeURIComponent(zalvidexNum) 
								+ "&version=" 
								+ ServerApi.encodeURIComponent("1.4");
						// Thread.interrupted() also clears the flag, so an interrupt is handled
						// exactly once here.
						while(!Thread.interrupted()) {
							
							List<String> results = ServerApi.fetchArray(surl);
							// A null result counts as a failed poll: it waits, then tries again
							// without touching the database.
							if(results==null) {
								Log.e(TAG, "null results - check server protocol");
								if(keepCheckingServer) {
									Thread.sleep(sleepLength);
								}
								continue;
							}
							
							LinkedList<ChatMessage> messages = new LinkedList<ChatMessage>();
							if(results.size()>0) {
								for(String s:results) {
									// Each server line is split on "@#". Element 0 is used as both
									// sender and thread number, element 2 as the text, and element
									// 3 as the time. A line with fewer than four parts throws and
									// ends the thread through the Throwable catch.
									String[] elements = s.split("@#");
									ChatMessage cm = new ChatMessage();
									cm.message = elements[2];
									cm.src=elements[0];
									cm.withnumber=elements[0];
									cm.time = PhoneUtils.parseServerDateToLong(elements[3]);
									messages.add(cm);
									// Each message is saved as soon as it is parsed, so those
									// already parsed are stored even if a later line fails.
									db.chatAddMessage(cm.src, cm.withnumber, cm.message, cm.time);
								}
								// Sent only when the poll returned messages, so receivers never
								// see an empty batch.
								requestRefreshView(messages);
							}
							
							if(keepCheckingServer) {
								Thread.sleep(sleepLength);
							}
						}					
					} 
					catch (InterruptedException e) {
						Log.i(TAG, "fetch thread died");						
					}
					catch (Throwable e) {
						Log.e(TAG, "fetch thread died",e);
					}
				}
			},"BackgroundFetcher Thread");
			fetchThread.start();
		}
		else {
			Log.e(TAG,"fetch thread already exist!!! will not create a new one");
		}
	}
	
	protected void requestRefreshView(LinkedList<ChatMessage> messages) {

		Log.d(TAG,"send refresh broadcast");
		Intent intent = new Intent(ACTION_REFRESH_VIEW);
		intent.setPackage(getPackageName());
		// Both LinkedList and ChatMessage are Serializable, so the whole batch travels as one
		// extra.
		intent.putExtra("messages", messages);
		// Ordered delivery follows each receiver's IntentFilter priority, so a high-priority
		// receiver can act first or abort the broadcast.
		sendOrderedBroadcast(intent, null);
	}
	
	public static void startBackgroundFetching
			(Context context, 
			BroadcastReceiver messageReceiver, 
			ServiceConnection serviceConnection,
			int priority) {
		
		IntentFilter messageReceiverIntentFilter = new IntentFilter();
		messageReceiverIntentFilter.addAction(ACTION_REFRESH_VIEW);
		messageReceiverIntentFilter.setPriority(priority);
		context.registerReceiver(messageReceiver, messageReceiverIntentFilter);

		//now register service		
		Log.d(TAG,"binding to service");
		Intent service = new Intent(context, BackgroundFetcher.class);
		// BIND_AUTO_CREATE creates the service if needed, which runs onCreate and then onBind.
		context.bindService(service, serviceConnection, BIND_AUTO_CREATE);
	}
	
	public static void stopBackgroundFetching(
			Context context,
			BroadcastReceiver messageReceiver,
			ServiceConnection serviceConnection) {
		Log.d(TAG,"unbinding from service");
		// Must receive the same connection and receiver objects that were passed to
		// startBackgroundFetching.
		context.unbindService(serviceConnection);
		context.unregisterReceiver(messageReceiver);
	}
	
}
