/*
 * Stand-in for the pjsip Java binding, whose SIP and audio stack is a native library of the device:
 * only what sip/Sip.java and sip/UserAgentCallback.java call.
 */
package org.pjsip.pjsua;

/** The application's side of pjsua's events; each method is called when its event happens. */
public class Callback {
    public void on_call_media_state(int call_id) {}
    public void on_incoming_call(int acc_id, int call_id, SWIGTYPE_p_pjsip_rx_data rdata) {}
    public void on_call_state(int call_id, pjsip_event e) {}
    public void on_reg_state(int acc_id) {}
    public void on_stream_created(int call_id, SWIGTYPE_p_pjmedia_session sess, long stream_idx, SWIGTYPE_p_p_pjmedia_port p_port) {}
    public void on_stream_destroyed(int call_id, SWIGTYPE_p_pjmedia_session sess, long stream_idx) {}
}
