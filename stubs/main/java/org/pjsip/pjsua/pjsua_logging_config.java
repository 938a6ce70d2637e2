/*
 * Stand-in for the pjsip Java binding, whose SIP and audio stack is a native library of the device:
 * only what sip/Sip.java and sip/UserAgentCallback.java call.
 */
package org.pjsip.pjsua;

public class pjsua_logging_config {
    long console_level;

    public void setConsole_level(long v) { console_level = v; }
}
