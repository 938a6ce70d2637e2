/*
 * Stand-in for the pjsip Java binding, whose SIP and audio stack is a native library of the device:
 * only what sip/Sip.java and sip/UserAgentCallback.java call.
 */
package org.pjsip.pjsua;

public class pjsua_call_info {
    volatile pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    pjsua_call_media_status media_status = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
    pj_str remote_info = new pj_str("");
    int conf_slot = -1;

    public pjsip_inv_state getState() { return state; }
    public pjsua_call_media_status getMedia_status() { return media_status; }
    public pj_str getRemote_info() { return remote_info; }
    public int getConf_slot() { return conf_slot; }
}
