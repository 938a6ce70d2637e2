/*
 * Stand-in for the pjsip Java binding, whose SIP and audio stack is a native library of the device:
 * only what sip/Sip.java and sip/UserAgentCallback.java call.
 */
package org.pjsip.pjsua;

public class pjsua_config {
    int cb;
    long max_calls;
    pj_str stun_host;

    public void setCb(int v) { cb = v; }
    public void setMax_calls(long v) { max_calls = v; }
    public void setStun_host(pj_str v) { stun_host = v; }
}
