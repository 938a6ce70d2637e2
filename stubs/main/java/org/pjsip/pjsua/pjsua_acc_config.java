/*
 * Stand-in for the pjsip Java binding, whose SIP and audio stack is a native library of the device:
 * only what sip/Sip.java and sip/UserAgentCallback.java call.
 */
package org.pjsip.pjsua;

public class pjsua_acc_config {
    pj_str id, reg_uri;
    long cred_count;
    final pjsip_cred_info cred_info = new pjsip_cred_info();

    public void setId(pj_str v) { id = v; }
    public void setReg_uri(pj_str v) { reg_uri = v; }
    public void setCred_count(long v) { cred_count = v; }
    public pjsip_cred_info getCred_info() { return cred_info; }
}
