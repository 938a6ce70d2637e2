/*
 * Stand-in for the pjsip Java binding, whose SIP and audio stack is a native library of the device:
 * only what sip/Sip.java and sip/UserAgentCallback.java call.
 */
package org.pjsip.pjsua;

public class pj_str {
    private final String ptr;

    pj_str(String ptr) {
        this.ptr = ptr;
    }

    public String getPtr() {
        return ptr;
    }

    public int getSlen() {
        return ptr.length();
    }
}
