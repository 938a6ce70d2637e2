/*
 * Stand-in for the device's native pjsip library: Sip's static initializer loads it from the
 * device, which the Robolectric host has not got; the pjsip stand-in in stubs/main needs none.
 */
package com.zalvidex.stubs;

import com.zalvidex.zalvidex.sip.Sip;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Sip.class)
public class ShadowSip {
    @Implementation
    protected static void __staticInitializer__() {}
}
