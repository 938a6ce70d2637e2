/*
 * Stand-in for the pjsip Java binding, whose SIP and audio stack is a native library of the device:
 * only what sip/Sip.java and sip/UserAgentCallback.java call.
 */
package org.pjsip.pjsua;

public class pjsip_cred_info {
    pj_str realm, scheme, username, data;
    int data_type;

    public void setRealm(pj_str v) { realm = v; }
    public void setScheme(pj_str v) { scheme = v; }
    public void setUsername(pj_str v) { username = v; }
    public void setData_type(int v) { data_type = v; }
    public void setData(pj_str v) { data = v; }
}
