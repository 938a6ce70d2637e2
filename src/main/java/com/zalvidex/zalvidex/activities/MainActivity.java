/*
 * Hosts five tabs, each backed by its own activity, and opens the tab named by the launching
 * intent's "tab" extra, or the contacts tab if there is none. On creation it records whether the
 * installed version changed, then asks a settings endpoint which contact sync mode to use and
 * starts the SyncContacts service to match. The "sync.type" preference is written first by
 * updateVersion and then by the settings callback, so their order matters. On resume the chat
 * message receiver and the service connection are handed to BackgroundFetcher, and on pause they
 * are taken back, so the two calls must stay paired.
 */
package com.zalvidex.zalvidex.activities;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;

import com.zalvidex.zalvidex.R;
import com.zalvidex.zalvidex.model.ChatMessage;
import com.zalvidex.zalvidex.model.DB;
import com.zalvidex.zalvidex.services.BackgroundFetcher;
import com.zalvidex.zalvidex.services.SyncContacts;
import com.zalvidex.zalvidex.utils.IFutureCallback;
import com.zalvidex.zalvidex.utils.NotificationHelper;
import com.zalvidex.zalvidex.utils.PhoneUtils;
import com.zalvidex.zalvidex.utils.Prefs;
import com.zalvidex.zalvidex.utils.ServerApi;

import java.util.List;

public class MainActivity extends TabActivity {

    private static final String TAG = "MainActivity";
    private ServiceConnection serviceConnection;

    /**
     * Receives batches of chat messages while this activity is resumed; the list arrives under the
     * "messages" extra and is shown as a chat notification.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "message in from receiver");

            // Consume the broadcast so no other receiver handles it
            abortBroadcast();
            final List<ChatMessage> messages = (List<ChatMessage>) intent.getExtras().get("messages");
            // The notification is built with the application context rather than the receiver's
            // context.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NotificationHelper.notifyChat(getApplicationContext(), messages);
                }
            });
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        Resources res = getResources(); // Resource object to get Drawables        

        // Create the tabs
        TabHost tabHost = getTabHost(); // The activity TabHost
        TabHost.TabSpec spec; // Reusable TabSpec for each tab
        Intent intent; // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, ZalvidexListActivity.class);
        spec = tabHost.newTabSpec("zalvidex")
                .setIndicator(res.getString(R.string.zalvidex),
                              res.getDrawable(R.drawable.ic_tab_zalvidex))
                .setContent(intent);
        tabHost.addTab(spec);

        // Create an Intent to launch an Activity for the tab
        intent = new Intent().setClass(this, CallLogActivity.class);
        spec = tabHost.newTabSpec("callog")
                .setIndicator(res.getString(R.string.call_log),
                              res.getDrawable(R.drawable.ic_tab_history))
                .setContent(intent);
        tabHost.addTab(spec);

        // Create an Intent to launch an Activity for the tab
        intent = new Intent().setClass(this, ContactListActivity.class);
        spec = tabHost.newTabSpec("contacts")
                .setIndicator(res.getString(R.string.contacts),
                              res.getDrawable(R.drawable.ic_tab_contact))
                .setContent(intent);
        tabHost.addTab(spec);
        
        // Create an Intent to launch an Activity for the tab
        intent = new Intent().setClass(this, ChatHistoryActivity.class);
        spec = tabHost.newTabSpec("chatlog")
                .setIndicator(res.getString(R.string.chat),
                              res.getDrawable(R.drawable.ic_tab_chat))
                .setContent(intent);
        tabHost.addTab(spec);
        
        // Create an Intent to launch an Activity for the tab
        intent = new Intent().setClass(this, AboutActivity.class);
        spec = tabHost.newTabSpec("more")
                .setIndicator(res.getString(R.string.about),
                              res.getDrawable(R.drawable.ic_tab_more))
                .setContent(intent);
        tabHost.addTab(spec);

        // The extra must match one of the tag strings given to newTabSpec above (zalvidex, callog,
        // contacts, chatlog, more).
        String tabToOpen = getIntent().getStringExtra("tab");
		if(tabToOpen != null) {
    		tabHost.setCurrentTabByTag(tabToOpen);
		} else {
        tabHost.setCurrentTabByTag("contacts");
		}
        
        // Only logs connection changes; the same object is passed to both start and stop in
        // onResume and onPause, so it must exist before the first onResume, which always follows
        // onCreate.
        serviceConnection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, name + " disconnected");
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, name + " connected");
            }
        };
        
        // Runs before the settings request so "sync.type" already holds full when the stored
        // version differs from the installed one, and inc otherwise.
        updateVersion();
        SharedPreferences prefs = Prefs.get(this);
        // The query carries the stored prephone and pre preferences plus a fixed version string;
        // an absent preference reaches encodeURIComponent as null.
        String sUrl = "https://reg.service.example/myphone_v1/getsetting.php?prephone=" +
        ServerApi.encodeURIComponent(prefs.getString("prephone", null)) +
        "&prf=" + ServerApi.encodeURIComponent(prefs.getString("pre", null)) +
        "&version=" + ServerApi.encodeURIComponent("1.4");
        ServerApi.fetchArrayAsync(sUrl, 0, new IFutureCallback<List<String>>(){

			@Override
			public void futureCallbackError(int requestCode, int reason,
					Object data) {
				// When the settings request fails, a contact sync is still started and "sync.type"
				// keeps the value updateVersion wrote.
				Intent serviceIntent = new Intent(getApplicationContext(), SyncContacts.class);
				startService(serviceIntent);
				
			}

			@Override
			public void futureCallbackSucess(int requestcode, List<String> result) {
				SharedPreferences prefs = Prefs.get(getApplicationContext());
				String serverSync = "inc";
				try {
					// The first element of the reply is the server's sync mode; an empty or null
					// result throws here, is caught, and leaves the default inc.
					serverSync = result.get(0);
				}catch(Exception ex) {
					Log.d(TAG,"Get settings failed:"+ex.getMessage());
				}
				// A local full, set by updateVersion after a version change, wins over the server;
				// otherwise the server's value decides. Example: stored full with server inc gives
				// full, stored inc with server full gives full, and stored inc with any other
				// server string gives that string.
				String sync = prefs.getString("sync.type", "");
				if(!sync.equals("full")) {
					sync = serverSync;
				}

				// The server's value is stored, not the effective one, so a local full is used by
				// this run only.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("sync.type", serverSync);
				edit.commit();

				// A full sync first removes the user on the server and clears the local contact
				// chunks and contacts, so the sync service starts from empty tables.
				if(sync.equals("full")) {
					ServerApi.delUser(prefs
							.getString("prephone", null), 
							false);
					DB db = new DB(getApplicationContext());
					db.contactChunksRemoveAll();
					db.contactsClearAll();
				}
				
				// Any mode other than full or inc starts no sync at all.
				if(sync.equals("full") || sync.equals("inc")) {
					Intent serviceIntent = new Intent(getApplicationContext(), SyncContacts.class);
					startService(serviceIntent);
				}
				
			}
        });
    }

    /**
     * Stores the new version name only when it differs from the saved one; commit writes
     * synchronously, so the value is in place before the settings request is sent.
     */
    protected void updateVersion() {
		SharedPreferences prefs = Prefs.get(this);
		String curVersion = prefs.getString("app_version", "");
		String newVersion = PhoneUtils.getVersionName(this);
		SharedPreferences.Editor edit = prefs.edit();
		if(!curVersion.equals(newVersion)) {
			edit.putString("app_version", newVersion);
			edit.putString("sync.type", "full");
		} else { 
			edit.putString("sync.type", "inc");
		}
		edit.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this is started on every resume and stopped on every pause, chat broadcasts
        // reach messageReceiver only while this activity is in front.
        BackgroundFetcher.startBackgroundFetching(this, messageReceiver, serviceConnection, BackgroundFetcher.PriorityReceiver.LAST);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BackgroundFetcher.stopBackgroundFetching(this, messageReceiver, serviceConnection);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return super.onOptionsItemSelected(item);
    }

}
