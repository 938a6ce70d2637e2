/*
 * Logs the call, media and registration events from pjsua with their id and does nothing else.
 */
package com.zalvidex.zalvidex.sip;

import android.util.Log;

import org.pjsip.pjsua.Callback;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_rx_data;
import org.pjsip.pjsua.pjsip_event;

public class UserAgentCallback extends Callback {

	private static final String TAG = "Sip";

	@Override
	public void on_call_media_state(int call_id) {

		Log.i(TAG, "on call media : " + call_id);

	}

	@Override
	public void on_incoming_call(int acc_id, int call_id, SWIGTYPE_p_pjsip_rx_data rdata) {

		Log.i(TAG, "on incoming call: " + call_id);

	}

	@Override
	public void on_call_state(int call_id, pjsip_event e) {
		Log.i(TAG, "on call state: " + call_id);
		
	}

	@Override
	public void on_reg_state(int acc_id) {
		Log.i(TAG, "on reg state: " + acc_id);
		
	}

}
