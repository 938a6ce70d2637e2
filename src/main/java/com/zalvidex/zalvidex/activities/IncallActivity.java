/*
 * Runs the screen for one phone call, either incoming or outgoing, and moves it through a small
 * state machine held in the volatile state field. onCreate reads the contact and the launching
 * event from the intent. An incoming call rings until Answer, then doAnswer starts Sip. An
 * outgoing call starts in onResume: sendOutgoingCall asks the server for connection settings, and
 * doInitalizedOutgoing plays ringback and starts Sip. Sip events come back as broadcasts to
 * sipServiceReceiver, which dials, answers, retries or hangs up; onPause always ends the call and
 * releases the wake lock taken in onResume.
 */
package com.zalvidex.zalvidex.activities;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalvidex.zalvidex.R;
import com.zalvidex.zalvidex.model.ChatMessage;
import com.zalvidex.zalvidex.model.ContactInfo;
import com.zalvidex.zalvidex.model.DB;
import com.zalvidex.zalvidex.services.BackgroundFetcher;
import com.zalvidex.zalvidex.sip.Sip;
import com.zalvidex.zalvidex.utils.AsyncHelper;
import com.zalvidex.zalvidex.utils.ContactHelper;
import com.zalvidex.zalvidex.utils.IFutureCallback;
import com.zalvidex.zalvidex.utils.NotificationHelper;
import com.zalvidex.zalvidex.utils.PhoneUtils;
import com.zalvidex.zalvidex.utils.Prefs;
import com.zalvidex.zalvidex.utils.ServerApi;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class IncallActivity extends Activity {
    private static final String TAG = "IncallActivity";

    /**
     * Milliseconds the waitforcall thread sleeps after a disconnect in CALLING before it sets
     * REGISTERED and dials again.
     */
    private static final int DELAY_BETWEEN_CALL = 3000;

    /**
     * Set true in onCreate and onNewIntent and cleared in onPause, so other code can read whether
     * this call screen is active.
     */
    public static boolean GLOBAL_IN_CALL = false;

    private ToggleButton tglMute;
    private ToggleButton tglSpeaker;

    private ImageView imgContactImage;
    private TextView txtContactName;
    private TextView txtContactNumber;
    private TextView txtCallState;

    private ContactInfo contactInfo;
    private Sip sip;
    private Ringtone ringtone;
    private MediaPlayer mp;

    private String event;
    private PowerManager.WakeLock eventLock;
    private ServiceConnection chatMessageServiceConnection;
    private DB db;
    private KeyguardManager keyguardManager;
    private KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Read and written from the UI thread, the broadcast receivers and the worker threads;
     * volatile so the sleeping retry thread sees a HANGUP set on the UI thread.
     */
    private volatile State state = State.UNINITALIZE;
    /**
     * True only when the launching event is "incoming"; it decides whether onResume dials and what
     * the Answer and Decline buttons do.
     */
    private volatile boolean isIncoming = false;
    /**
     * Set only when lockScreen disabled the keyguard, so unlockScreen re-enables only a keyguard
     * it disabled itself.
     */
    private boolean manageKeyguard = false;
    private Timer timer = null;
    /**
     * Wall-clock start of the connected call in ms, from which the timer task derives the elapsed
     * time.
     */
    private long callStartTime = 0;
    /**
     * Connection settings handed to Sip.initalize; outgoing calls fill it from the server reply,
     * while incoming calls replace it with the intent extra.
     */
    Sip.CallData calldata = new Sip.CallData();

    /**
     * Turns Sip broadcasts into state changes; the meaning of REGISTERED and DISCONNECTED depends
     * on the state at the moment they arrive.
     */
    private BroadcastReceiver sipServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "message in from receiver");
            Sip.SipEvent event = (Sip.SipEvent) intent.getSerializableExtra("sipevent");
            switch (event) {
            case REGISTERED:
                Log.d(TAG, "----------- registered");
                // INCOMINGCALL is set by doAnswer before initSip, so a registration that completes
                // after the user answered accepts the call instead of dialing.
                if (state == State.INCOMINGCALL) {
                    state = State.DURING_CALL;
                    changeCallStatus(R.string.call_status_oncall);
                    sip.answercall();
                    return;
                } else {
                    state = State.REGISTERED;
                    registered();
                }
                break;
            case CALL_ANSWERED:
                Log.d(TAG, "------------- call answered");
                state = State.DURING_CALL;
                changeCallStatus(R.string.call_status_oncall);
                // Stops the looping ringback started in doInitalizedOutgoing once the other side
                // picks up.
                if (mp != null)
                    mp.stop();
                break;
            case CALL_INCOMING:
                Log.d(TAG, "------------ call incoming");
                // it rings; Sip accepts it once the user has answered
                break;
            case DISCONNECTED:
                Log.d(TAG, "------------- disconnected, "+ state);
                // A disconnect while CALLING is treated as the callee not yet reachable: after
                // DELAY_BETWEEN_CALL ms the call is placed again through registered(), and this
                // repeats until the state leaves CALLING; in any other state the call ends.
                if (state == State.CALLING) {
                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                Thread.sleep(DELAY_BETWEEN_CALL);
                            } catch (Exception e) {
                                Log.e(TAG, "error in wait for next call", e);
                            }
                            // doHangup sets HANGUP, so a hangup during the sleep stops the redial
                            // here.
                            if (state != State.CALLING) {
                                return; // hung up while waiting
                            }
                            state = State.REGISTERED;
                            registered();
                        }
                    }, "waitforcall");
                    t.start();
                } else {
                    // doHangup changes views and the MediaPlayer, so it is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            doHangup();
                        }
                    });
                    
                }
                break;
            default:
                // NOP
            }
        }
    };

    /**
     * Ends this call only when the missed-call number equals the contact's number; missed calls
     * for other numbers are ignored.
     */
    private BroadcastReceiver missedcallReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "missed call message in");

            String number = intent.getExtras().getString("number");
            if (number.equals(contactInfo.number)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doHangup();
                    }
                });
            }
        }
    };
    /**
     * Takes chat messages while the call screen is active; abortBroadcast keeps an ordered
     * broadcast from reaching later receivers, and the messages are shown as a chat notification.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "message in from receiver");

            this.abortBroadcast();

            @SuppressWarnings("unchecked")
            final List<ChatMessage> messages = (List<ChatMessage>) intent.getExtras().get("messages");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    NotificationHelper.notifyChat(getApplicationContext(), messages);                    
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("devlog", "InCallActivity on create");

        // requestWindowFeature has to come before setContentView, otherwise Android throws when
        // the feature is requested.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.incall);
        imgContactImage = (ImageView) findViewById(R.id.imgContactImage);
        txtContactName = (TextView) findViewById(R.id.txtContactName);
        txtContactNumber = (TextView) findViewById(R.id.txtContactNumber);
        txtCallState = (TextView) findViewById(R.id.txtCallState);
        tglMute = (ToggleButton) findViewById(R.id.tglMute);
        tglSpeaker = (ToggleButton) findViewById(R.id.tglSpeaker);

        GLOBAL_IN_CALL = true;

        Intent i = getIntent();
        contactInfo = (ContactInfo) i.getSerializableExtra("contactinfo");
        event = i.getStringExtra("event");
        // Both extras are required to pick a flow; throwing here ends the activity's start.
        if (contactInfo == null || event == null) {
            throw new RuntimeException("missing contact info or event");
        }

        txtContactName.setText(contactInfo.name);
        txtContactNumber.setText(contactInfo.number);
        changeCallStatus(R.string.call_status_nothing);
        ContactHelper.setContactPhoto(getContentResolver(), contactInfo.raw_id, imgContactImage);

        // Incoming: the ringtone plays until Answer, Decline, hangup or pause, and the call
        // settings come with the intent rather than from the server.
        if ("incoming".equals(event)) {
            isIncoming = true;
            Log.i(TAG, "incoming call handling");
            findViewById(R.id.btnAnswer).setVisibility(View.VISIBLE);
            changeCallStatus(R.string.call_status_incoming);
            ringtone = PhoneUtils.playRingtoneSound(getApplicationContext());
            calldata = (Sip.CallData) i.getSerializableExtra("calldata");
        } else {
            // Outgoing: logged and switched to the in-call controls at once; the dialing itself
            // starts in onResume.
            addToCallLog(event, contactInfo.number);
            changeToInCallView();
        }

        // Only logs; it is passed to BackgroundFetcher both when fetching starts and when it
        // stops.
        chatMessageServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, name + " disconnected");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, name + " connected");
            }
        };

        Log.d(TAG, "------- activity created");
        Log.d("devlog", "InCallActivity activity created");
    }

    /**
     * Opens the database for a single entry and closes it right away, so no connection is held by
     * the activity.
     */
    private void addToCallLog(String event, String number) {
        db = new DB(this);
        db.calllogAddLog(event, number);
        db.close();
    }

    /**
     * Disables the keyguard if the device is locked and takes a full wake lock that turns the
     * screen on. The lock is not reference counted, so the single release in unlockScreen frees
     * it, and each onResume creates and acquires a fresh one.
     */
    private void lockScreen() {
         if (keyguardManager == null)
             keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
         if (keyguardManager.inKeyguardRestrictedInputMode()) {
             Log.d(TAG, "keygrourd restriction mode");
             manageKeyguard = true;
             keyguardLock = keyguardManager.newKeyguardLock("ShowSMSActivity");
             keyguardLock.disableKeyguard();
             Log.d(TAG, "keygourd disable keyguard");
         }
 
         PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
         eventLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                 | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
         eventLock.setReferenceCounted(false);
 
         Log.d("devlog", "InCallActivity on resume before lock acquire");
         eventLock.acquire();
         Log.d("devlog", "InCallActivity on resume after lock acquired");
         Log.d(TAG, "lock acquire");
     }
 
     /**
      * Paired with lockScreen from onPause; the release is skipped when no lock was acquired or it
      * is no longer held.
      */
     private void unlockScreen() {
         if (eventLock != null && eventLock.isHeld()) {
             Log.d("devlog", "InCallActivity on pause before lock release");
             eventLock.release();
             Log.d("devlog", "InCallActivity on pause after lock release");
             Log.d(TAG, "lock released");
         }
         if (manageKeyguard) {
             keyguardLock.reenableKeyguard();
         }
     }
 
     @Override
     protected void onNewIntent(Intent intent) {
         super.onNewIntent(intent);
         Log.d(TAG, "+++++++ on new intent");
         GLOBAL_IN_CALL = true;
     }
 
     @Override
     protected void onResume() {
         super.onResume();
         Log.d("devlog", "InCallActivity on activity resume");
 
         Log.d(TAG, "on resume");
         lockScreen();
         registerBroadcastReceiver();
 
         // Dialing starts after the receivers above are registered, so the broadcasts it causes
         // reach sipServiceReceiver; state leaves UNINITALIZE when the server reply arrives.
         if (!isIncoming && state == State.UNINITALIZE) {
             sendOutgoingCall();
         }
         
        Log.d("devlog", "InCallActivity activity resumed");
     }
 
     /**
      * Leaving the screen ends the call: unless the state is already HANGUP, doHangup runs, which
      * also finishes the activity through closeOnDelay.
      */
     @Override
     protected void onPause() {
         super.onPause();
 
         Log.d(TAG, "on pause");
         unregisterBroadcastReceiver();
 
         if (ringtone != null) {
             ringtone.stop();
         }
         if (mp != null) {
             mp.stop();
         }
         
         if (state != State.HANGUP) {
             Log.e(TAG, "hangup on pause");
             doHangup();
         }
 
         GLOBAL_IN_CALL = false;
         unlockScreen();
     }
 
     /**
      * Mirrors registerBroadcastReceiver from onResume, keeping each register and unregister in
      * the same pause and resume pair.
      */
     private void unregisterBroadcastReceiver() {
         unregisterReceiver(sipServiceReceiver);
         unregisterReceiver(missedcallReceiver);
         BackgroundFetcher.stopBackgroundFetching(this, messageReceiver, chatMessageServiceConnection);
     }
 
     private void registerBroadcastReceiver() {
         IntentFilter sipMessageReceiverIntentFilter = new IntentFilter();
         sipMessageReceiverIntentFilter.addAction("com.zalvidex.zalvidex.sip.inform.ui");
         registerReceiver(sipServiceReceiver, sipMessageReceiverIntentFilter);
         
         IntentFilter missedReceiverIntentFilter = new IntentFilter();
         missedReceiverIntentFilter.addAction("com.zalvidex.intent.missed_call");
         registerReceiver(missedcallReceiver, missedReceiverIntentFilter);
         
         BackgroundFetcher.startBackgroundFetching(this, messageReceiver, chatMessageServiceConnection, BackgroundFetcher.PriorityReceiver.LAST);
     }
 
     /**
      * Sip is null until initSip runs, so mute and speaker presses before that change only the
      * button state; the mute setting is applied again when the call connects.
      */
     public void clickHandler(View v) {
 
         switch (v.getId()) {
 
         case R.id.tglMute:
             if (sip != null)
                 sip.toggleMute(tglMute.isChecked());
             break;
         case R.id.tglSpeaker:
             if (sip != null)
                 sip.toggleSpeaker(tglSpeaker.isChecked());
             break;
         case R.id.btnDecline:
             // Declining an incoming call needs no Sip hangup, because initSip has not run yet;
             // the call is logged and the screen closes.
             if (isIncoming) {
                 addToCallLog("incoming", contactInfo.number);
                 closeOnDelay();
             }
             else
                 doHangup();
             break;
         case R.id.btnAnswer:
             if (isIncoming) {
                 addToCallLog("incoming", contactInfo.number);
                 doAnswer();}
             else  {
                 sendOutgoingCall();
             }
             break;
         case R.id.btnHangup:
             doHangup();
             break;
         }
     }
 
     /**
      * finish() is handed to AsyncHelper.runInBackground instead of being called directly; this
      * method itself adds no delay.
      */
     public void closeOnDelay() {
         Log.d(TAG, "close on delay");
         AsyncHelper.runInBackground(TAG, new Runnable() {
             @Override
             public void run() {
                 finish();
             }
         });
     }
 
     /**
      * Setting INCOMINGCALL before initSip is what makes the later REGISTERED broadcast answer the
      * call instead of dialing.
      */
     private void doAnswer() {
         Log.d(TAG, "doanswer");
         if (ringtone != null) {
             ringtone.stop();
         }
         
         if (mp != null) {
             mp.stop();
         }
         changeToInCallView();
         state = State.INCOMINGCALL;
         initSip();
     }
 
     /**
      * Asks the server to notify the callee and to return the call settings; each query value is
      * URI-encoded separately, and any failure ends the call through doHangup.
      */
     private void sendOutgoingCall() {
         Log.d(TAG, "sendoutgoingcall");
         changeCallStatus(R.string.call_status_connecting);
         SharedPreferences prefs = Prefs.get(this);
         String sUrl = "https://call.phoneapp.example/myphone_v1/notify.php" 
                 + "?callerid="+ServerApi.encodeURIComponent(prefs.getString("prephone", null))
                 + "&callnum="+ServerApi.encodeURIComponent(contactInfo.number)
                 + "&prf="+ServerApi.encodeURIComponent(prefs.getString("pre", null))
                 + "&name="+ServerApi.encodeURIComponent(contactInfo.myNameOnRmote)
                 + "&version="+ServerApi.encodeURIComponent("1.4");
         ServerApi.fetchArrayAsync(sUrl, 0, new  IFutureCallback<List<String>>() {
 
             @Override
             public void futureCallbackError(int requestCode, int reason, Object data) {
                 Log.e(TAG, "failed notify", ((Throwable)data));
                 runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         doHangup();
                     }
                 });
             }
 
             @Override
             public void futureCallbackSucess(int requestcode, List<String> result) {
                 try {
                     // The reply is read by position: SIP server, STUN, TURN, transport, ICE flag,
                     // port and codec; a short list or a non-numeric port throws and falls into
                     // the error path.
                     calldata.sipserver = result.get(0);
                     calldata.stunserver = result.get(1);
                     calldata.turnserver = result.get(2);
                     calldata.transport = result.get(3).toUpperCase();
                     // ICE is on only for the exact string "ICEON"; the transport is uppercased
                     // before use.
                     calldata.useIce = result.get(4).equals("ICEON");
                     calldata.port = PhoneUtils.normalizePort(Long.parseLong(result.get(5)));
                     calldata.remotePhonenumber = contactInfo.number;
                     calldata.codec = result.get(6);
                     
                 } catch (Exception e) {
                     Log.e(TAG, "failed to collect notify response data", e);
                     futureCallbackError(requestcode, ServerApi.ERROR_REQUEST_FAILED, e);
                     return;
                 }
                 
                 // The callback is not assumed to run on the UI thread, and doInitalizedOutgoing
                 // changes views and starts the MediaPlayer.
                 runOnUiThread(new Runnable() {
                     
                     @Override
                     public void run() {
                         doInitalizedOutgoing();
                     }
                 });
             }
 
         });
         
         
     }
 
     /**
      * A new Sip is made on each call; initalize and register run on a worker thread, and their
      * outcome comes back only as a REGISTERED broadcast.
      */
     private void initSip() {
         changeCallStatus(R.string.call_status_registering);
 
         Log.d(TAG, "init sip with calldata: " + calldata);
          this.sip = new Sip(this);
 
         Thread t = new Thread(new Runnable() {
             @Override
             public void run() {
                 if (IncallActivity.this.sip != null) {
                     Log.d(TAG, "init sip in thread");
                     IncallActivity.this.sip.initalize(calldata);
                     IncallActivity.this.sip.register();
                 } else
                     Log.e(TAG, "init sip, sip in null");
             }
         }, "doanswer");
         t.start();
     }
     
     /**
      * Ringback loops until CALL_ANSWERED or doHangup stops it, and Answer is disabled so the
      * server request is not sent a second time.
      */
     private void doInitalizedOutgoing() {
         state = State.INITALIZED;
         mp = MediaPlayer.create(getApplicationContext(), R.raw.ringback);
         mp.setLooping(true);
         mp.start();
         findViewById(R.id.btnAnswer).setEnabled(false);
         initSip();
     }
     
     /**
      * Only outgoing calls dial here; CALLING marks that a DISCONNECTED should redial and that a
      * hangup should report a missed call.
      */
     private void registered() {
         if ("outgoing".equals(event)) {
             Log.d(TAG, "---------- trying to call again");
             changeCallStatus(R.string.call_status_calling);
             state = State.CALLING;
             sip.makecall();
         }
     }
 
     /**
      * Can run more than once: the MediaPlayer is released and nulled so later calls skip it.
      * HANGUP is set at the end, so the missed report sees the earlier state and onPause does not
      * hang up again.
      */
     private void doHangup() {
         changeCallStatus(R.string.call_status_disconnected);
         Log.i(TAG, "hangup");
         if (sip != null)
             sip.hangup();
         if (ringtone != null) {
             ringtone.stop();
         }
         
         if (mp != null) {
             mp.stop();
             mp.release();
             mp = null;
         }
         // an outgoing call that was still ringing is reported to the server as missed
         
         SharedPreferences prefs = Prefs.get(this);
         // Only a call still in CALLING, placed but never answered, is reported as missed; the
         // result is only logged.
         if (state == State.CALLING) {
             Log.i(TAG, "state calling send missed");
             String sUrl = "https://call.phoneapp.example/myphone_v1/missed.php" + "?callerid="
                     + ServerApi.encodeURIComponent(prefs.getString("prephone", null)) 
                     + "&callnum=" 
                     + ServerApi.encodeURIComponent(contactInfo.number) + "&prf="
                     + ServerApi.encodeURIComponent(prefs.getString("pre", null))
                     + "&version="+ServerApi.encodeURIComponent("1.4") ;
             
             ServerApi.fetchStringAsync(sUrl, 0, new IFutureCallback<String>() {
                 
                 @Override
                 public void futureCallbackSucess(int requestcode, String result) {
                     Log.i(TAG, "missed ok");
                     
                 }
                 
                 @Override
                 public void futureCallbackError(int requestCode, int reason, Object data) {
                     Log.e(TAG, "missed error", ((Throwable)data));
                 }
             });
         }
         
         state = State.HANGUP;
         closeOnDelay();
     }
 
     /*
      * UI helpers
      */
     private void changeCallStatus(final int resStatus) {
         // Posts to the UI thread so receivers and worker threads can call it. The on-call status
         // applies the mute button to the current Sip, shows the call controls and starts the
         // timer; the disconnected status stops the timer.
         runOnUiThread(new Runnable() {
             
             @Override
             public void run() { 
                 IncallActivity.this.txtCallState.setText(resStatus);
 
                 switch (resStatus) {
                 case R.string.call_status_oncall:
                     if (IncallActivity.this.sip != null) {
                         IncallActivity.this.sip.toggleMute(tglMute.isChecked());
                     }
                     changeToInCallView();
                     startTimerCallTimer();
                     break;
                 case R.string.call_status_disconnected:
                     stopTimerCallTimer();
                     break;
                 }
             }
         });
     }
 
     /**
      * Replaces any running timer and ticks every 1000 ms from the start, overwriting the status
      * text with elapsed minutes and seconds; 125000 ms gives 2 and 5, shown as "02:05", and
      * minutes are not capped, so 3725000 ms shows "62:05".
      */
     private void startTimerCallTimer() {
         stopTimerCallTimer();
         callStartTime = System.currentTimeMillis();
         timer = new Timer("phoneapp call counter");
         timer.scheduleAtFixedRate(new TimerTask() {
             
             @Override
             public void run() {
                 long calllength = System.currentTimeMillis() - callStartTime;
                 final int seconds = (int) ((calllength / 1000) % 60);
                 final int minutes = (int) (calllength / 1000 / 60);
                 final String callLengthString = String.format("%02d:%02d", minutes, seconds);
                 runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         IncallActivity.this.txtCallState.setText(callLengthString);
                     }
                 });
                 
             }
         }, 0, 1000);
     }
 
     /**
      * Cancelling and nulling the timer lets startTimerCallTimer and a repeated disconnect call
      * this safely more than once.
      */
     private void stopTimerCallTimer() {
         if (timer != null) {
             timer.cancel();
             timer = null;
         }
     }
 
     /**
      * Hides the incoming Answer and Decline buttons and shows hangup and the call controls; it is
      * reached for outgoing calls at creation and for incoming ones on answer.
      */
     public void changeToInCallView() {
         findViewById(R.id.btnsIncoming).setVisibility(View.GONE);
         findViewById(R.id.btnHangup).setVisibility(View.VISIBLE);
         findViewById(R.id.callControlButtons).setVisibility(View.VISIBLE);
         findViewById(R.id.cntInCall).setBackgroundResource(R.drawable.chat_bg);
     }
 
     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
         // Back is blocked only on its first press during an active call; in other states default
         // handling applies, and leaving the screen hangs up through onPause.
         if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
             if (state == State.DURING_CALL) {
                 PhoneUtils.shortToast(this, "Back is disabled during call");
                 return true;
             }
         }
         return super.onKeyDown(keyCode, event);
     }
 
     /**
      * Outgoing calls move UNINITALIZE, INITALIZED, REGISTERED, CALLING, DURING_CALL and HANGUP,
      * with CALLING repeating on redial; incoming calls move UNINITALIZE, INCOMINGCALL,
      * DURING_CALL and HANGUP.
      */
     enum State {
         UNINITALIZE,
         INITALIZED,
         REGISTERED,
         CALLING,
         DURING_CALL,
         HANGUP,
         INCOMINGCALL;
     }
 }
