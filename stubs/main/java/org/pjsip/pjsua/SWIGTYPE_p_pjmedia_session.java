/*
 * Stand-in for the pjsip Java binding, whose SIP and audio stack is a native library of the device:
 * only what sip/Sip.java and sip/UserAgentCallback.java call.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_pjmedia_session {
}
