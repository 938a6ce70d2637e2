package com.zalvidex.zalvidex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvidex.zalvidex.R;

/**
 * Shows the message given under the "msg" extra; Close finishes it.
 */
public class ErrorActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error);
		((TextView) findViewById(R.id.txtMessage)).setText(getIntent().getStringExtra("msg"));
	}

	public void clickHandler(View v) {
		finish();
	}
}
