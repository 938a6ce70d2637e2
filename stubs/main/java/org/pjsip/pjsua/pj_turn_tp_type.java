/*
 * Stand-in for the pjsip Java binding, whose SIP and audio stack is a native library of the device:
 * only what sip/Sip.java and sip/UserAgentCallback.java call.
 */
package org.pjsip.pjsua;

public enum pj_turn_tp_type {
    PJ_TURN_TP_UDP, PJ_TURN_TP_TCP
}
