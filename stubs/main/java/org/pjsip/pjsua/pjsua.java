/*
 * Stand-in for the pjsip Java binding, whose SIP and audio stack is a native library of the device:
 * only what sip/Sip.java and sip/UserAgentCallback.java call. It keeps the accounts and calls in
 * memory and plays the SIP network's part: a registration is confirmed, a called party answers, and
 * placeIncomingCall (the host's part) has a caller ring the next account that registers;
 * declineNextCall has the next called party decline.
 */
package org.pjsip.pjsua;

import org.pjsip.android.AndroidSoundManager;

import java.util.HashMap;
import java.util.Map;

public class pjsua implements pjsuaConstants {
    private static final String[] CODECS = { "PCMU/8000", "PCMA/8000", "speex/16000", "GSM/8000" };
    private static final Map<String, Short> codecPriorities = new HashMap<String, Short>();
    private static final Map<Integer, pjsua_call_info> calls = new HashMap<Integer, pjsua_call_info>();
    private static Callback callback;
    private static int nextId = 0;
    private static pjsua_call_info incomingCall;
    private static boolean declineNext;

    /** The host's part: the next account that registers gets a call from this SIP URI; the
     * caller's view of that call is returned. */
    public static synchronized pjsua_call_info placeIncomingCall(String remoteUri) {
        incomingCall = new pjsua_call_info();
        incomingCall.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        incomingCall.remote_info = new pj_str(remoteUri);
        return incomingCall;
    }

    /** The host's part: the next called party declines the call. */
    public static synchronized void declineNextCall() {
        declineNext = true;
    }

    public static synchronized int create() {
        calls.clear();
        return PJ_SUCCESS;
    }

    /**
     * Each *_default call here leaves the config untouched, while pjsua's fills the structure with
     * the library's default values.
     */
    public static void config_default(pjsua_config cfg) {}

    public static void media_config_default(pjsua_media_config cfg) {}

    public static void logging_config_default(pjsua_logging_config cfg) {}

    public static void transport_config_default(pjsua_transport_config cfg) {}

    public static void acc_config_default(pjsua_acc_config cfg) {}

    public static synchronized void setCallbackObject(Callback cb) {
        callback = cb;
    }

    public static pj_str pj_str_copy(String s) {
        return new pj_str(s);
    }

    public static int csipsimple_init(pjsua_config cfg, pjsua_logging_config logCfg, pjsua_media_config mediaCfg) {
        return PJ_SUCCESS;
    }

    public static int start() {
        return PJ_SUCCESS;
    }

    public static synchronized int csipsimple_destroy() {
        calls.clear();
        callback = null;
        return PJ_SUCCESS;
    }

    /**
     * A fixed list of four codecs, not those the library was built with.
     */
    public static int codecs_get_nbr() {
        return CODECS.length;
    }

    public static pj_str codecs_get_id(int i) {
        return new pj_str(CODECS[i]);
    }

    public static synchronized int codec_set_priority(pj_str codec, short priority) {
        codecPriorities.put(codec.getPtr(), priority);
        return PJ_SUCCESS;
    }

    /**
     * Type and port are ignored and no socket is opened; the id comes from the counter that also
     * numbers accounts and calls.
     */
    public static synchronized int transport_create(pjsip_transport_type_e type, pjsua_transport_config cfg, int[] transportId) {
        transportId[0] = nextId++;
        return PJ_SUCCESS;
    }

    /**
     * Only sip: or sips: with one user@host part passes; pjsua's own URI parser also accepts a SIP
     * URI without a user part.
     */
    public static int verify_sip_url(String url) {
        return url.matches("sips?:[^@\\s]+@[^@\\s]+") ? PJ_SUCCESS : PJSIP_EINVALIDURI;
    }

    /** The registrar accepts the account; a placed incoming call then rings it. */
    public static int acc_add(pjsua_acc_config cfg, int isDefault, int[] accId) {
        Callback cb;
        pjsua_call_info caller;
        int callId = -1;
        synchronized (pjsua.class) {
            cb = callback;
            accId[0] = nextId++;
            caller = incomingCall;
            incomingCall = null;
            if (caller != null) {
                callId = nextId++;
                calls.put(callId, caller);
            }
        }
        cb.on_reg_state(accId[0]);
        if (caller != null) {
            cb.on_incoming_call(accId[0], callId, new SWIGTYPE_p_pjsip_rx_data());
        }
        return PJ_SUCCESS;
    }

    /** The called party answers at once, or declines when declineNextCall asked it to. */
    public static int call_make_call(int accId, pj_str destUri, long options, Object userData, Object msgData, int[] callId) {
        if (verify_sip_url(destUri.getPtr()) != PJ_SUCCESS) {
            return PJSIP_EINVALIDURI;
        }
        Callback cb;
        boolean decline;
        synchronized (pjsua.class) {
            callId[0] = newCall(pjsip_inv_state.PJSIP_INV_STATE_CALLING, destUri.getPtr());
            decline = declineNext;
            declineNext = false;
            if (decline) {
                calls.get(callId[0]).state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
            }
            cb = callback;
        }
        if (decline) {
            cb.on_call_state(callId[0], new pjsip_event());
        } else {
            connect(callId[0]);
        }
        return PJ_SUCCESS;
    }

    /** A provisional code (below 200, e.g. 180 ringing) leaves the call ringing; 200 connects it. */
    public static int call_answer(int callId, long code, Object reason, Object msgData) {
        synchronized (pjsua.class) {
            pjsua_call_info call = calls.get(callId);
            if (call == null || call.state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
                return PJSIP_ENOTFOUND;
            }
        }
        // Nothing is sent for a provisional code, and any code from 200 up connects the call here,
        // rejections included, where pjsua ends the call on a final code of 300 or more.
        if (code < 200) {
            return PJ_SUCCESS;
        }
        connect(callId);
        return PJ_SUCCESS;
    }

    public static void call_hangup_all() {
        Callback cb;
        Map<Integer, pjsua_call_info> live = new HashMap<Integer, pjsua_call_info>();
        synchronized (pjsua.class) {
            cb = callback;
            for (Map.Entry<Integer, pjsua_call_info> e : calls.entrySet()) {
                if (e.getValue().state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    e.getValue().state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
                    e.getValue().media_status = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
                    live.put(e.getKey(), e.getValue());
                }
            }
        }
        for (int id : live.keySet()) {
            cb.on_call_state(id, new pjsip_event());
        }
    }

    public static synchronized int call_get_info(int callId, pjsua_call_info info) {
        pjsua_call_info call = calls.get(callId);
        if (call == null) {
            return PJSIP_ENOTFOUND;
        }
        info.state = call.state;
        info.media_status = call.media_status;
        info.remote_info = call.remote_info;
        info.conf_slot = call.conf_slot;
        return PJ_SUCCESS;
    }

    /**
     * The audio bridge, echo canceller and transmit levels are left alone: these calls only report
     * success.
     */
    public static int conf_connect(int source, int sink) {
        return PJ_SUCCESS;
    }

    public static int set_ec(long tailMs, long options) {
        return PJ_SUCCESS;
    }

    public static int conf_adjust_tx_level(int slot, float level) {
        return PJ_SUCCESS;
    }

    /** Slot 0 is the sound device: its receive level is the microphone's. */
    public static int conf_adjust_rx_level(int slot, float level) {
        if (slot == 0) {
            AndroidSoundManager.setMicrophoneLevel(level);
        }
        return PJ_SUCCESS;
    }

    public static int set_no_snd_dev() {
        return PJ_SUCCESS;
    }

    public static int set_snd_dev(int captureDev, int playbackDev) {
        AndroidSoundManager.open();
        return PJ_SUCCESS;
    }

    private static int newCall(pjsip_inv_state state, String remoteUri) {
        pjsua_call_info call = new pjsua_call_info();
        call.state = state;
        call.remote_info = new pj_str(remoteUri);
        int id = nextId++;
        calls.put(id, call);
        return id;
    }

    private static void connect(int callId) {
        Callback cb;
        synchronized (pjsua.class) {
            pjsua_call_info call = calls.get(callId);
            call.state = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
            call.media_status = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
            call.conf_slot = callId + 1;
            cb = callback;
        }
        cb.on_call_state(callId, new pjsip_event());
        cb.on_call_media_state(callId);
    }
}
