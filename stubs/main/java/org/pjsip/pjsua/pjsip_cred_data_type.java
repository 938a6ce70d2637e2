/*
 * Stand-in for the pjsip Java binding, whose SIP and audio stack is a native library of the device:
 * only what sip/Sip.java and sip/UserAgentCallback.java call.
 */
package org.pjsip.pjsua;

public enum pjsip_cred_data_type {
    PJSIP_CRED_DATA_PLAIN_PASSWD, PJSIP_CRED_DATA_DIGEST;

    public int swigValue() {
        return ordinal();
    }
}
