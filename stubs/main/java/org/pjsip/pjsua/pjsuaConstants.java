/*
 * Stand-in for the pjsip Java binding, whose SIP and audio stack is a native library of the device:
 * only what sip/Sip.java and sip/UserAgentCallback.java call.
 */
package org.pjsip.pjsua;

public interface pjsuaConstants {
    int PJ_SUCCESS = 0;
    int PJ_TRUE = 1;
    int PJ_FALSE = 0;
    int WRAPPER_CALLBACK_STRUCT = 1;
    int PJSIP_EINVALIDURI = 171039;
    int PJSIP_ENOTFOUND = 70006;
}
