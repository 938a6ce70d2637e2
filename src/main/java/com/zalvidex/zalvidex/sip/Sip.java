/*
 * Wraps the native pjsua SIP stack as a phone that handles one call at a time. initalize creates,
 * configures and starts the stack and opens one UDP or TCP transport, and must run first. register
 * then adds an account built from stored preferences. When pjsua reports registration,
 * on_reg_state stores accountId, which makecall needs; on_incoming_call stores callid, which
 * answercall uses. Native callbacks reach PjsuaCallback, which hands each event to a background
 * task that updates these volatile fields and broadcasts a SipEvent intent, while hangupMonitor
 * guards the duringHangup flag that hangup sets before it destroys the stack.
 */
package com.zalvidex.zalvidex.sip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.zalvidex.zalvidex.utils.AsyncHelper;
import com.zalvidex.zalvidex.utils.Prefs;

import java.io.Serializable;
import java.util.ArrayList;

import org.pjsip.android.AndroidSoundManager;
import org.pjsip.pjsua.Callback;
import org.pjsip.pjsua.SWIGTYPE_p_p_pjmedia_port;
import org.pjsip.pjsua.SWIGTYPE_p_pjmedia_session;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_rx_data;
import org.pjsip.pjsua.pj_turn_tp_type;
import org.pjsip.pjsua.pjsip_cred_data_type;
import org.pjsip.pjsua.pjsip_cred_info;
import org.pjsip.pjsua.pjsip_event;
import org.pjsip.pjsua.pjsip_transport_type_e;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsuaConstants;
import org.pjsip.pjsua.pjsua_acc_config;
import org.pjsip.pjsua.pjsua_call_info;
import org.pjsip.pjsua.pjsua_call_media_status;
import org.pjsip.pjsua.pjsua_config;
import org.pjsip.pjsua.pjsua_logging_config;
import org.pjsip.pjsua.pjsua_media_config;
import org.pjsip.pjsua.pjsua_transport_config;

public class Sip {

	static {
		// The library loads in a static initializer, so the pjsua bindings are linked before any
		// instance exists.
		System.loadLibrary("pjsipjni");
	}

	/**
	 * Action of every intent sent by notifyUI; the extra "sipevent" carries the SipEvent.
	 */
	public static final String ACTION_NOTIFY = "com.zalvidex.zalvidex.sip.inform.ui";

	private static final String TAG = "Sip";
	/**
	 * Stays null until initalize runs; register and makecall read the server, transport and number
	 * from it.
	 */
	private CallData calldata;
	/**
	 * Codec ids as reported by pjsua, filled once by initCodecs and matched by
	 * setCodecsPriorities.
	 */
	public ArrayList<String> codecs;
	private Object hangupMonitor = new Object(); // variable used as lock
	/**
	 * Once set, this class never clears it, so any makecall or answercall task that starts after a
	 * hangup returns early.
	 */
	private volatile boolean duringHangup = false;
	private Context context;
	/**
	 * Remembered so that on_call_media_state applies the mute again when media becomes active.
	 */
	private volatile boolean mute = false;
	/**
	 * Stays -1 until on_reg_state stores the account id, and makecall passes it as it is.
	 */
	private volatile int accountId = -1;
	/**
	 * Id of the latest incoming call, set by on_incoming_call and answered by answercall.
	 */
	private volatile int callid = -1;
	private volatile boolean answered = false; // the user has answered; an incoming call is then accepted

	/**
	 * Settings for one session. The defaults are UDP on local port 6000, calling number 1000, no
	 * STUN or TURN; codec must be set before initalize.
	 */
	public static class CallData implements Serializable {
		private static final long serialVersionUID = 1L;
		public String sipserver;
		public String stunserver = null;
		public String turnserver = null;
		public String transport = "UDP";
		public String codec;
		public boolean useIce;
		public long port = 6000;
		public String remotePhonenumber = "1000";

		@Override
		public String toString() {
			return "CallData [sipserver=" + sipserver + ", stunserver="
					+ stunserver + ", turnserver=" + turnserver
					+ ", transport=" + transport + ", useIce=" + useIce
					+ ", port=" + port + ", remotePhonenumber="
					+ remotePhonenumber + ", codec=" + codec + "]";
		}

	}

	public enum SipEvent {
		REGISTERED, CALL_ANSWERED, CALL_INCOMING, DISCONNECTED
	};

	public enum PhoneState {
		UNINITIALISED, INITIALISED, REGISTERED, IN_CALL
	}

	public Sip(Context context) {
		this.context = context;
	}

	/**
	 * Each failing pjsua step logs and returns, leaving the stack partly set up; the caller gets
	 * no status.
	 */
	public void initalize(CallData calldata) {
		this.calldata = calldata;
		Log.d(TAG, "initialize start: " + calldata);

		AndroidSoundManager.setContext(context);

		AndroidSoundManager.speakerOn = false;

		int status;
		status = pjsua.create();
		if (status != pjsuaConstants.PJ_SUCCESS) {
			Log.e(TAG, "Error in pjsua_create()" + status);
			return;
		}
		Log.d(TAG, "after create");

		pjsua_config cfg = new pjsua_config();
		pjsua_logging_config log_cfg = new pjsua_logging_config();

		pjsua.config_default(cfg);
		// The wrapper callback struct sends native events to the Java object set on the next line,
		// so every event lands in PjsuaCallback.
		cfg.setCb(pjsuaConstants.WRAPPER_CALLBACK_STRUCT);
		pjsua.setCallbackObject(new PjsuaCallback());
		// One call at most, which fits the single callid field.
		cfg.setMax_calls(1);

		// STUN is set only for a non-empty host; null or "" skips it.
		if (calldata.stunserver != null && !"".equals(calldata.stunserver)) {
			cfg.setStun_host(pjsua.pj_str_copy(calldata.stunserver));
		}

		pjsua_media_config mediaConfig = new pjsua_media_config();
		pjsua.media_config_default(mediaConfig);
		mediaConfig.setNo_vad(pjsuaConstants.PJ_FALSE);
		mediaConfig.setChannel_count(1);

		// codec is given as "name/clockrate"
		long clockrate = Long.parseLong(calldata.codec.split("/")[1]);
		// The clock rate is the part after "/": "speex/16000" gives 16000. A codec with no "/"
		// throws ArrayIndexOutOfBoundsException, and a non-numeric rate throws
		// NumberFormatException.
		Log.d(TAG, "extracted clockrate from codec: " + clockrate);
		mediaConfig.setClock_rate(clockrate);
		mediaConfig.setSnd_auto_close_time(1);
		mediaConfig.setEc_tail_len(200);
		mediaConfig.setEc_options(2);

		mediaConfig.setQuality(4);
		mediaConfig.setAudio_frame_ptime(20);
		mediaConfig.setHas_ioqueue(0);

		/* ICE */
		if (calldata.useIce) {
			// TURN is looked at only inside the ICE branch, so a TURN server with useIce false has
			// no effect.
			mediaConfig.setEnable_ice(pjsuaConstants.PJ_TRUE);

			/* TURN */
			if (calldata.turnserver != null
					&& !"".equals(calldata.turnserver)) {
				mediaConfig.setEnable_turn(pjsuaConstants.PJ_TRUE);

				mediaConfig.setTurn_server(pjsua
						.pj_str_copy(calldata.turnserver));
				mediaConfig.setTurn_conn_type(pj_turn_tp_type.PJ_TURN_TP_UDP);
			}
		}

		pjsua.logging_config_default(log_cfg);
		log_cfg.setConsole_level(0);

		// The stack must already exist from create() and must be started afterwards; codecs and
		// transports are set up after start.
		status = pjsua.csipsimple_init(cfg, log_cfg, null);
		if (status != pjsuaConstants.PJ_SUCCESS) {
			Log.e(TAG, "Error in pjsua_init()" + status);
			return;
		}

		status = pjsua.start();
		if (status != pjsuaConstants.PJ_SUCCESS) {
			Log.e(TAG, "Error starting pjsua" + status);
			return;
		}
		Log.d(TAG, "start ok");

		initCodecs();

		setCodecsPriorities(); // set priority of the codec chosen in calldata

		// transport
		if ("UDP".equalsIgnoreCase(calldata.transport)) {
			// Any transport other than "UDP" in any case, including null, gets a TCP transport.
			pjsua_transport_config transportCfg = new pjsua_transport_config();
			int transportid[] = new int[1];

			pjsua.transport_config_default(transportCfg);
			// Binds the local port, 6000 by default; if creation fails, the method logs and
			// returns.
			transportCfg.setPort(calldata.port);
			status = pjsua.transport_create(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transportCfg,
					transportid);
			if (status != pjsuaConstants.PJ_SUCCESS) {
				Log.e(TAG, "Error creating transport " + status);
				return;
			}
			Log.d(TAG, "transport done");
		} else { // tcp
			pjsua_transport_config transportCfg = new pjsua_transport_config();
			int transportid[] = new int[1];

			pjsua.transport_config_default(transportCfg);
			transportCfg.setPort(calldata.port);
			status = pjsua.transport_create(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, transportCfg,
					transportid);
			if (status != pjsuaConstants.PJ_SUCCESS) {
				Log.e(TAG, "Error creating transport " + status);
				return;
			}
			Log.d(TAG, "transport done");
		}

		Log.d(TAG, "init done");


	}

	/*
	 * registers with the stored phone number and registration code
	 */
	public void register() {
		// The id written here is not kept; accountId is filled later by on_reg_state.
		int[] acc_id = new int[1];

		SharedPreferences prefs = Prefs.get(context);

		pjsua_acc_config cfg = new pjsua_acc_config();
		pjsua.acc_config_default(cfg);
		// Builds the identity as sip:<prephone>@<sipserver>, e.g. prephone "4711" and server
		// "host" give "sip:4711@host"; a missing prephone becomes the text "null".
		cfg.setId(pjsua.pj_str_copy("sip:" + Prefs.get(context).getString("prephone", null) + "@"
				+ calldata.sipserver));
		String regUri = "sip:" + calldata.sipserver;
		// Only "TCP" in any case adds the parameter. Other non-UDP values still got a TCP
		// transport in initalize but register without ";transport=tcp".
		if ("TCP".equalsIgnoreCase(calldata.transport)) {
			regUri += ";transport=tcp";
		}

		cfg.setReg_uri(pjsua.pj_str_copy(regUri));
		cfg.setCred_count(1);

		pjsip_cred_info cred_info = cfg.getCred_info();
		// Realm "*" lets this one credential answer a challenge from any realm, with the
		// registration code as its plain password.
		cred_info.setRealm(pjsua.pj_str_copy("*"));
		cred_info.setScheme(pjsua.pj_str_copy("Digest"));
		cred_info.setUsername(pjsua.pj_str_copy(prefs.getString("prephone", null)));
		cred_info.setData_type(pjsip_cred_data_type.PJSIP_CRED_DATA_PLAIN_PASSWD.swigValue());

		// A missing regcode falls back to the literal "missing-code".
		String code = prefs.getString("regcode", "missing-code");
		Log.d(TAG, "prefs_key_code loaded");
		cred_info.setData(pjsua.pj_str_copy(code));

		// PJ_TRUE makes this the default account; the result only arrives through on_reg_state.
		int status = pjsua.acc_add(cfg, pjsuaConstants.PJ_TRUE, acc_id);

		if (status != pjsuaConstants.PJ_SUCCESS) {
			Log.e(TAG, "Error adding account" + status);
		} else {
			Log.d(TAG, "register request done - wait for event");
		}
	}

	public void makecall() {
		
		// Returns at once; failures appear only in the log.
		AsyncHelper.runInBackground(TAG, new Runnable() {

			@Override
			public void run() {
				try {
					// Checked once under the lock, so a hangup that starts after this check does
					// not stop the call attempt.
					synchronized (hangupMonitor) {
						if (duringHangup) {
							Log.w(TAG, "try to make call while hangup started - exit");
							return;
						}
					}

					Log.d(TAG, "accountid: " + accountId);

					// With the defaults this is "sip:1000@<sipserver>".
					String destUri = "sip:" + calldata.remotePhonenumber + "@"
							+ calldata.sipserver;

					int status = pjsua.verify_sip_url(destUri);
					if (status != pjsuaConstants.PJ_SUCCESS) {
						Log.e(TAG, "Invalid URL in argv " + status);
						return;
					}

					int[] call_id = new int[1];

					// accountId is still -1 if on_reg_state has not yet run.
					status = pjsua.call_make_call(accountId, pjsua.pj_str_copy(destUri), 0L,
							null, null, call_id);

					if (status != pjsuaConstants.PJ_SUCCESS) {
						Log.e(TAG, "Error making call " + status);
						return;
					}
					Log.d(TAG, "done makecall");
				} catch (Exception ex) {
					Log.e(TAG, "Exception while starting call", ex);
				}

			}
		});

	}

	public void hangup() {
		Log.d(TAG, "hangup + destory request");
		
		AsyncHelper.runInBackground(TAG, new Runnable() {

			@Override
			public void run() {
				// The flag is set before the stack is torn down, so makecall and answercall tasks
				// that check later exit instead of calling into a destroyed stack.
				synchronized (hangupMonitor) {
					duringHangup = true;
				}

				pjsua.call_hangup_all();
				pjsua.csipsimple_destroy();

			}
		});

	}

	public void answercall() {
		Log.d(TAG, "answer call");

		AsyncHelper.runInBackground(TAG, new Runnable() {

			@Override
			public void run() {
				synchronized (hangupMonitor) {
					if (duringHangup) {
						Log.w(TAG, "try to answer call while hangup started - exit");
						return;
					}
				}
				// Set before call_answer so that an on_incoming_call task that runs later answers
				// with 200 instead of 180.
				answered = true;

				// callid is -1 if no incoming call has been seen.
				int status = pjsua.call_answer(callid, 200L, null, null);

				Log.d(TAG, "incoming call status: " + status);
			}
		});

	}

	private void initCodecs() {
		// Runs only while codecs is null, so the list is read from pjsua once per instance.
		if (codecs == null) {
			int nbrCodecs = pjsua.codecs_get_nbr();
			Log.d(TAG, "Codec nbr : " + nbrCodecs);
			codecs = new ArrayList<String>();
			for (int i = 0; i < nbrCodecs; i++) {
				String codecId = pjsua.codecs_get_id(i).getPtr();
				codecs.add(codecId);
				Log.d(TAG, "Added codec " + codecId);
			}
		}
	}

	private void setCodecsPriorities() {
		if (codecs != null) {

			for (String codecinfo : codecs) {
				// Matching ignores case; if no id matches, no priority changes. 255 is the top of
				// pjsua's 0–255 priority range.
				if (this.calldata.codec.equalsIgnoreCase(codecinfo)) {
					Log.d(TAG, "set codec " + calldata.codec + " priority to 255");
					pjsua.codec_set_priority(pjsua.pj_str_copy(codecinfo), (short) 255);
				}
			}

		}
	}

	class PjsuaCallback extends Callback {

		/**
		 * Acquired when a media stream is created and released when it is destroyed.
		 */
		private PowerManager.WakeLock eventLock;

		public PjsuaCallback() {
			PowerManager pwrMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			eventLock = pwrMgr.newWakeLock(
					PowerManager.FULL_WAKE_LOCK, TAG);
			// Not reference counted, so one release undoes any number of acquires; with two
			// streams, the second destroy finds it already released.
			eventLock.setReferenceCounted(false);
		}

		private void lockCpu() {
			if (eventLock != null) {
				eventLock.acquire();
				Log.d(TAG, "lock acquire");
			}
		}

		private void unlockCpu() {
			if (eventLock != null && eventLock.isHeld()) {
				eventLock.release();
				Log.d(TAG, "lock released");
			}
		}

		@Override
		public void on_call_media_state(final int call_id) {
			Log.d(TAG, "call media state changed");
			
			AsyncHelper.runInBackground(TAG, new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "on call media state");
					pjsua_call_info info = new pjsua_call_info();
					pjsua.call_get_info(call_id, info);

					// Other media states are ignored, so nothing is connected and no event is
					// sent.
					if (info.getMedia_status() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
						// When media is active, connect call to sound device.
						pjsua.conf_connect(info.getConf_slot(), 0);
						pjsua.conf_connect(0, info.getConf_slot());

						// An echo tail of 0 turns off the echo canceller that initalize set up
						// with a 200 ms tail.
						pjsua.set_ec(0, 0);

						float miclevel = SipSettings.getSndMicLevel();
						float speakerlevel = SipSettings.getSndSpeakerLevel();

						Log.d(TAG, "mic leve:" + miclevel + ", speakerlevel: "
								+ speakerlevel + " - doesn't relate to mute!");

						// On slot 0, the code uses the tx level as the speaker gain and the rx
						// level as the microphone gain, which is why mute zeroes rx.
						pjsua.conf_adjust_tx_level(0, speakerlevel);

						// reset mute state when call state has been changed
						if (mute) {
							pjsua.conf_adjust_rx_level(0, 0.0f);
						} else {
							pjsua.conf_adjust_rx_level(0, miclevel);
						}

						// on_call_state also sends CALL_ANSWERED on CONFIRMED, so the UI can get
						// it twice for one call.
						notifyUI(SipEvent.CALL_ANSWERED);

					}
				}
			});
			
		}

		@Override
		public void on_incoming_call(final int acc_id, final int call_id,
				final SWIGTYPE_p_pjsip_rx_data rdata) {
			Log.d(TAG, "on incoming call");


			AsyncHelper.runInBackground(TAG, new Runnable() {
				
				@Override
				public void run() {
					Log.d(TAG, "on incoming call - thread");
					
					pjsua_call_info info = new pjsua_call_info();
					pjsua.call_get_info(call_id, info);

					Log.d(TAG, "call from: " + info.getRemote_info().getSlen() + ", "
							+ info.getRemote_info().getPtr());
					// Stored so that answercall can answer this call later.
					callid = call_id;

					// the call rings until the user has answered it (answercall)
					int status = pjsua.call_answer(call_id, answered ? 200 : 180, null, null);

					// answered is never reset, so once any call has been answered, later incoming
					// calls get 200 straight away.
					Log.d(TAG, "incoming call status: " + status);

					notifyUI(SipEvent.CALL_INCOMING);
				}
			});
		}

		@Override
		public void on_call_state(final int call_id, final pjsip_event e) {

			Log.d(TAG, "on call state");

			AsyncHelper.runInBackground(TAG, new Runnable() {
				
				@Override
				public void run() {
					Log.d(TAG, "on call state in thread");
					
					pjsua_call_info info = new pjsua_call_info();
					pjsua.call_get_info(call_id, info);

					// NULL and DISCONNECTED both map to DISCONNECTED; EARLY and other states are
					// only logged.
					switch (info.getState()) {
					case PJSIP_INV_STATE_NULL:
					case PJSIP_INV_STATE_DISCONNECTED:
						Log.d(TAG, "---------------- disconnected");
						notifyUI(SipEvent.DISCONNECTED);
						break;
					case PJSIP_INV_STATE_EARLY:
						Log.d(TAG, "---------------- early");
						break;
					case PJSIP_INV_STATE_CONFIRMED:
						Log.d(TAG, "---------------- confirmed");
						notifyUI(SipEvent.CALL_ANSWERED);
						break;
					default:
						Log.d(TAG, "---------------- default: " + info.getState());
						break;
					}
				}
			});
		}

		@Override
		public void on_reg_state(final int acc_id) {
			Log.d(TAG, "register state");
			AsyncHelper.runInBackground(TAG, new Runnable() {
				
				@Override
				public void run() {
					// The account id and REGISTERED are sent on every registration state change,
					// without checking whether the registration succeeded.
					accountId = acc_id;

					notifyUI(SipEvent.REGISTERED);
				}
			});
			
		}

		@Override
		public void on_stream_created(int call_id, SWIGTYPE_p_pjmedia_session sess,
				long stream_idx, SWIGTYPE_p_p_pjmedia_port p_port) {

			// A full wake lock keeps the device awake while media flows.
			lockCpu();

			Log.d(TAG, "Stream created");
		}

		@Override
		public void on_stream_destroyed(int callId, SWIGTYPE_p_pjmedia_session sess, long streamIdx) {
			Log.d(TAG, "Stream destroyed");
			unlockCpu();
		}

	}

	/**
	 * SipEvent travels as a Serializable extra, since enums are Serializable.
	 */
	private void notifyUI(SipEvent e) {
		Intent i = new Intent(ACTION_NOTIFY);
		i.putExtra("sipevent", e);
		context.sendBroadcast(i);
	}

	/**
	 * Zeroes the microphone level on slot 0 or restores the device level from SipSettings. The
	 * flag is stored so a later media change applies it again.
	 */
	public void toggleMute(boolean ismute) {
		Log.d(TAG, "set mute: " + ismute);

		this.mute = ismute;

		if (ismute) {
			pjsua.conf_adjust_rx_level(0, 0.0f);
		} else {
			pjsua.conf_adjust_rx_level(0, SipSettings.getSndMicLevel());
		}
	}

	public void toggleSpeaker(boolean on) {
		Log.d(TAG, "set speaker: " + on);

		// The sound device is closed before the flags change and reopened as device 0 afterwards,
		// so the new speaker setting is read when it opens.
		pjsua.set_no_snd_dev();

		AndroidSoundManager.speakerOn = on;
		AndroidSoundManager.isSetAudioMode = false;
		pjsua.set_snd_dev(0, 0);
	}

}
