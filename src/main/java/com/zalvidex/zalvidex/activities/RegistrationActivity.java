/*
 * Runs phone-number registration. On creation it fills a country spinner from a resource array of
 * pipe-separated entries, then asks the server for the caller's country and selects the matching
 * entry. Pressing register sends the prefix, the number, a stored random token and device details
 * to the server. Depending on the reply, the device is treated as registered or a ViewSwitcher
 * moves to a code-entry view, where the user submits the received code or asks for it again by
 * call, SMS or email. Server callbacks post codes to uiHandler, which changes views, shows
 * dialogs, and either restarts StartActivity or clears the stored registration state and finishes.
 */
package com.zalvidex.zalvidex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.zalvidex.zalvidex.R;
import com.zalvidex.zalvidex.utils.IFutureCallback;
import com.zalvidex.zalvidex.utils.PhoneUtils;
import com.zalvidex.zalvidex.utils.Prefs;
import com.zalvidex.zalvidex.utils.ServerApi;

import java.security.SecureRandom;
import java.util.List;

public class RegistrationActivity extends Activity 
{
	private final static String TAG = "RegistrationActivity";
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog; they overlap numerically
	 * with the MSG_ codes but live in a separate space.
	 */
	private static final int DIALOG_WORKING = 1;
	private static final int DIALOG_BAD_SMS = 2;
	private static final int DIALOG_ACCESS_CONTACTS = 3;
	private static final int DIALOG_BAD_NUMBER = 4;
	/**
	 * Handler message codes; the server callbacks send these to uiHandler so that view and dialog
	 * changes run on the thread that owns the handler.
	 */
	private static final int MSG_CHANGE_COUNTRY_CODE = 1;
	private static final int MSG_CHANGE_VIEW_SMS = 2;
	private static final int MSG_DIALOG_BAD_SMS = 3;
	private static final int MSG_REGISTRATION_SUCC = 4;
	private static final int MSG_REGISTRATION_CANCEL = 5;
	private static final int MSG_RELOAD_MAIN_ACTIVITY = 6;
	private static final int MSG_REGISTRATION_FAILED = 7;

	/**
	 * Raw entries from R.array.countrycode, split on '|' with the dialing code in the second
	 * field; displayCoutryCodeArr holds the same entries with '|' turned into a space, so one
	 * spinner position indexes both arrays.
	 */
	private String[] coutryCodeArr;
	private String[] displayCoutryCodeArr;
	/**
	 * Set from the phone field on register, then replaced by the number the server returns; the
	 * resend, email and code-approval requests all read it.
	 */
	private String _prePhone = null;
	/**
	 * First comma-separated field of the server's country reply; stays null until fetchCountryCode
	 * succeeds, and is sent as the country parameter on register.
	 */
	private String countryName = null;
	private Button btnRegister;
	private Spinner spnCounteryCode;
	private TextView txtCounteryCode;
	private EditText edtPhoneNumber;
	private EditText edtSMSCode;

	/**
	 * Set by the spinner listener, where position 0 counts as no country chosen.
	 */
	private boolean countryCodeOk = false;
	private boolean phoneNumberOk = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration);
		coutryCodeArr = getResources().getStringArray(R.array.countrycode);

		// For example, an entry "Name|+12 3" is shown as "Name +12 3".
		displayCoutryCodeArr = convertToDisplay(coutryCodeArr);

		btnRegister = (Button) findViewById(R.id.btnRegister);
		spnCounteryCode = (Spinner) findViewById(R.id.spnCounteryCode);
		txtCounteryCode = (TextView) findViewById(R.id.txtCounteryCode);
		edtPhoneNumber = (EditText) findViewById(R.id.edtPhoneNumber);
		edtSMSCode = (EditText) findViewById(R.id.edtSMSCode);

		SharedPreferences sp = Prefs.get(getApplicationContext());
		// Restores the number that registerOnServer saved last time; empty on first run.
		edtPhoneNumber.setText(sp.getString("enterphone", ""));

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item,
				displayCoutryCodeArr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spnCounteryCode
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Position 0 carries no dialing code; clearing the label makes
						// registerOnServer return early because its prefix is empty.
						if (position == 0) {
							txtCounteryCode.setText("");
							countryCodeOk = false;
							enableDisableButtonRegister();

						} else {
							countryCodeOk = true;
							enableDisableButtonRegister();
							// For "Name|+12 3" the second field "+12 3" becomes the label "+123"
							// once whitespace is removed.
							String[] strVals = coutryCodeArr[position]
									.split("\\|");
							/* dialing code without the spacess */
							txtCounteryCode.setText(strVals[1].replaceAll(
									"\\s", ""));
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						txtCounteryCode.setText("");
						countryCodeOk = false;
						enableDisableButtonRegister();
					}
				});

		spnCounteryCode.setAdapter(adapter);
		// Runs after the adapter is attached, so the index sent with MSG_CHANGE_COUNTRY_CODE
		// refers to a populated spinner.
		fetchCountryCode();

	}

	private void enableDisableButtonRegister() {
		// Enables the button whatever the two flags hold; registerOnServer does its own emptiness
		// check.
		btnRegister.setEnabled(true);
	}

	private String[] convertToDisplay(String[] strings) {
		String[] ret = new String[strings.length];

		for (int i = 0; i < strings.length; i++) {
			// Replaces every '|', not just the first, so each field boundary becomes one space.
			ret[i] = strings[i].replace('|', ' ');
		}
		return ret;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_WORKING:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Working ...");
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;

		case DIALOG_BAD_SMS:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.badsmscode).setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			dialog = builder.create();
			break;

		// Shown after a successful registration: OK restarts StartActivity, Cancel undoes the
		// stored registration through MSG_REGISTRATION_CANCEL.
		case DIALOG_ACCESS_CONTACTS:
			AlertDialog.Builder contacts_builder = new AlertDialog.Builder(
					this);
			contacts_builder
					.setMessage(R.string.accesscontactapproval)
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									uiHandler
											.sendEmptyMessage(MSG_RELOAD_MAIN_ACTIVITY);
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									uiHandler
											.sendEmptyMessage(MSG_REGISTRATION_CANCEL);
									dialog.dismiss();
								}
							});
			dialog = contacts_builder.create();
			break;
			
		// Shown when the registration reply is "error".
		case DIALOG_BAD_NUMBER:
			AlertDialog.Builder bad_number_builder = new AlertDialog.Builder(
					this);
			bad_number_builder
					.setTitle("Error")
					.setMessage("Illegal phone number")
					.setCancelable(false)
                  	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
						}
					});
			dialog = bad_number_builder.create();
			break;	

		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	public void clickHandler(View v) {
		// Routes clicks from the buttons of both switcher views by view id; unknown ids are
		// ignored.
		switch (v.getId()) {
		case R.id.btnRegister:
			registerOnServer();
			break;

		case R.id.btnSendAgainCall:
			sendAgainCall();
			break;

		case R.id.btnSendAgainSms:
			sendAgainSms();
			break;

		case R.id.btnSendAgainEmail:
			sendAgainEmail();
			break;

		case R.id.btnCancelSMS:
			// Goes back to the registration view without touching stored preferences.
			changeViewTORegistration();
			break;

		case R.id.btnDoneSMS:
			sendSMSApprovalToServer();
			break;

		default:
			break;
		}
	}

	private void sendAgainEmail() {
		String version = PhoneUtils.getVersionName(this);
		
		String emailZalvidex = "support@mail.example?";
		// The subject is appended as a query on the mailto URI and carries _prePhone and the app
		// version name from PhoneUtils.
		String msgSubject = "subject=no code for android phone "+ _prePhone + ", version " + version;
		String emailToSend = "mailto:"+ emailZalvidex + msgSubject;

		// Hands the mailto URI to whichever activity handles ACTION_VIEW for it.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(emailToSend));
		startActivity(i);
	}

	private void sendAgainCall() 
	{
		// Asks the server to repeat the code by phone call for _prePhone, which registerOnServer
		// must have set first.
		String urlString = "https://reg.registration.example/myphone_v1/resendcode.php?media=call&phone="
				+ ServerApi.encodeURIComponent(_prePhone) + "&version=" + ServerApi.encodeURIComponent("1.4");

		ServerApi.fetchStringAsync(
				urlString, 
				1, 
				new IFutureCallback<String>() {

					@Override
					public void futureCallbackSucess(int requestcode, String result) {
						// Toasts go through runOnUiThread so they show on the UI thread whatever
						// thread delivers the callback; the reply text itself is not checked.
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								PhoneUtils.shortToast(getApplicationContext(), R.string.sent);																
							}
						});						
					}

					@Override
					public void futureCallbackError(int requestCode, int reason, Object data) 
					{
						runOnUiThread(new Runnable() {							
							@Override
							public void run() 
							{
								PhoneUtils.shortToast(getApplicationContext(), R.string.failed);																
							}
						});
					}
				}
				);
	}

	private void sendAgainSms() {
		// Same request as sendAgainCall with media=sms; only a toast reports the outcome.
		String urlString = "https://reg.registration.example/myphone_v1/resendcode.php?media=sms&phone="
				+ ServerApi.encodeURIComponent(_prePhone) + "&version=" + ServerApi.encodeURIComponent("1.4");

		ServerApi.fetchStringAsync(
				urlString, 
				1, 
				new IFutureCallback<String>() {

					@Override
					public void futureCallbackSucess(int requestcode, String result) {
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								PhoneUtils.shortToast(getApplicationContext(), R.string.sent);																
							}
						});						
					}

					@Override
					public void futureCallbackError(int requestCode, int reason, Object data) 
					{
						runOnUiThread(new Runnable() {							
							@Override
							public void run() 
							{
								PhoneUtils.shortToast(getApplicationContext(), R.string.failed);																
							}
						});
					}
				}
				);
	}

	private void fetchCountryCode() {
		// The working dialog stays up until either callback below dismisses it.
		showDialog(DIALOG_WORKING);

		String urlString = "http://reg.registration.example/myphone_v1/getcountry.php";
		
		ServerApi.fetchArrayAsync(urlString, 0, new IFutureCallback<List<String>>() 
		{
			
			@Override
			public void futureCallbackSucess(int requestcode,  List<String> result) 
			{
				// Only the first element is read; it is a comma-separated line whose first field
				// is the country name.
				String listString = result.get(0);
				Log.d(TAG, "server country code: " + listString);
				
		        String[] temp;
		        /* delimiter */
		        String delimiter = "\\,";
		        /* given string will be split by the argument delimiter provided. */
		        temp = listString.split(delimiter);
		        countryName = temp[0];
		        
				// For a reply "Name,+12 3" the commas become spaces, giving "Name +12 3", which
				// must equal a display entry exactly; if none matches, the spinner keeps its
				// current selection.
				listString = listString.replace(',', ' ');
				int i = 0;
				for (i = 0; i < displayCoutryCodeArr.length; i++) {
					if (listString.equals(displayCoutryCodeArr[i])) {
						// Selection is posted through uiHandler so the spinner changes on the UI
						// thread.
						Message msg = new Message();
						msg.what = MSG_CHANGE_COUNTRY_CODE;
						/* passing the index to arg1 */
						msg.arg1 = i;
						uiHandler.sendMessage(msg);
						break;
					}
				}
				dismissDialogSafely(DIALOG_WORKING);
			}
			@Override
			public void futureCallbackError(int requestCode, int reason, Object data) {
				Log.e(TAG, "failed getcountry", (Throwable)data);
				dismissDialogSafely(DIALOG_WORKING);
			}
		});		
	}

	public void dismissDialogSafely(int id)
	{
		/* just in case - dismiss and orient */
		try
		{
			// dismissDialog throws if this activity instance never showed the dialog, as after a
			// recreation, so the exception is logged and swallowed.
			dismissDialog(id);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "failed to dismiss dialog - orientation changed?", ex);
		}
	}

	private void sendSMSApprovalToServer() {
		// Captured as final so the success callback stores the exact code that was sent.
		final String code = edtSMSCode.getText().toString();	
		String randomToken = getRandomToken();

		showDialog(DIALOG_WORKING);
		String sUrl = "https://reg.registration.example/myphone_v1/registrateexist.php?phone=" + ServerApi.encodeURIComponent(_prePhone) + 
				"&code=" + ServerApi.encodeURIComponent(code) + "&token=" + ServerApi.encodeURIComponent(randomToken) + "&device=" + ServerApi.encodeURIComponent(getDevice()) + "&dev=" + ServerApi.encodeURIComponent(getDev()) 
				+ "&version=" + ServerApi.encodeURIComponent("1.4");

		ServerApi.fetchStringAsync(
				sUrl, 
				1, 
				new IFutureCallback<String>() {
					@Override
					public void futureCallbackSucess(int requestcode, String result) {
						dismissDialogSafely(DIALOG_WORKING);
						Log.d(TAG, "registraion: "+ result);

						// "ok" stores the code and the registered flag, "bad" shows the bad-code
						// dialog, and any other text shows a failure message without changing
						// state.
						if (result.equals("ok")) {
							Log.i(TAG, "register sms ok");
							SharedPreferences.Editor spEditor = Prefs.get(getApplicationContext()).edit();
							spEditor.putString("regcode", code);
							spEditor.putBoolean("isregistered", true);
							// Committed before the success message is posted, so the flag is
							// stored before the contact dialog can restart StartActivity.
							spEditor.commit();
							uiHandler.sendEmptyMessage(MSG_REGISTRATION_SUCC);
						} else if (result.equals("bad")) {
							Log.i(TAG, "register sms bad");
							uiHandler.sendEmptyMessage(MSG_DIALOG_BAD_SMS);
						} else {
							PhoneUtils.showServerConnectionFailureMessage(RegistrationActivity.this, R.string.unknownserveranswer);
							Log.e(TAG, "unknown answer from server: " + result);
						}					
					}

					@Override
					public void futureCallbackError(int requestCode, int reason, Object data) {
						Log.e(TAG, "failed smsapproval", (Throwable)data);
						dismissDialogSafely(DIALOG_WORKING);
						runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								PhoneUtils.shortToast(getApplicationContext(), R.string.failed);
							}
						});
					}
				}
				);
	}

	private String getDev() {
		// Device name and OS release joined by one space.
		return Build.DEVICE + " " + Build.VERSION.RELEASE;
	}

	private String getDevice() 
	{
		return "android";
	}

	private void registerOnServer() {
		final String pre = txtCounteryCode.getText().toString();
		_prePhone = edtPhoneNumber.getText().toString();

		// Returns silently when no country is chosen or the number is blank, without showing the
		// working dialog.
		if (pre.length() == 0 || _prePhone.length()==0) {
			return;
		}

		// Saved before the request so the field is restored on the next launch even if the request
		// fails.
		SharedPreferences.Editor editor = Prefs.get(getApplicationContext()).edit();
		editor.putString("enterphone", edtPhoneNumber.getText().toString());
		editor.commit();

		showDialog(DIALOG_WORKING);

		String randomToken = getRandomToken();
		String sUrl = "https://reg.registration.example/myphone_v1/registrate.php?prf=" + ServerApi.encodeURIComponent(pre) + "&phone=" + ServerApi.encodeURIComponent(_prePhone) + "&token=" + ServerApi.encodeURIComponent(randomToken) + "&country=" + ServerApi.encodeURIComponent(countryName)
				+ "&media=sms&device=" + ServerApi.encodeURIComponent(getDevice()) + "&dev=" + ServerApi.encodeURIComponent(getDev()) + "&version=" + ServerApi.encodeURIComponent("1.4");

		// The reply list is read as status, code and phone number in its first three elements.
		ServerApi.fetchArrayAsync(sUrl, 0, new IFutureCallback<List<String>>() {
			@Override
			public void futureCallbackSucess(int requestcode, List<String> result) {
				dismissDialogSafely(DIALOG_WORKING);
				String retval = result.get(0);
				String code =  result.get(1);
				// The server's number replaces the typed one for later requests and for the
				// code-entry label.
				_prePhone  = result.get(2);
				SharedPreferences.Editor spEditor = Prefs.get(getApplicationContext()).edit();
				// The prefix is stored for every reply, including "error".
				spEditor.putString("pre", pre);
				
				int emptymessagecode = -1;
				// "error" shows the bad-number dialog and skips storing prephone; "noneed" stores
				// the code and registered flag and counts as success; "exist" opens the code-entry
				// view; "register" counts as success without storing the code or flag; anything
				// else shows a failure message and posts nothing, since the code stays -1.
				if (retval.equals("error")) 
				{
					emptymessagecode = MSG_REGISTRATION_FAILED;
				} else
				{
					spEditor.putString("prephone", _prePhone);
					if (retval.equals("noneed")) {
						spEditor.putString("regcode", code);
						spEditor.putBoolean("isregistered", true);
						Log.i(TAG, "register register");
						emptymessagecode = MSG_REGISTRATION_SUCC;
					} else if (retval.equals("exist")) {
						Log.i(TAG, "register exist");
						emptymessagecode = MSG_CHANGE_VIEW_SMS;
					} 
					else if (retval.equals("register")) {
						Log.i(TAG, "register register");
						emptymessagecode = MSG_REGISTRATION_SUCC;
					} 
					else {
						PhoneUtils.showServerConnectionFailureMessage(RegistrationActivity.this, R.string.unknownserveranswer);
						Log.e(TAG, "unknown answer from server: " + retval);
					}					
				}
				// One commit covers every branch and runs before the message is posted.
				spEditor.commit();
				if (emptymessagecode >= 0) {
					uiHandler.sendEmptyMessage(emptymessagecode);
				}

			}

			@Override
			public void futureCallbackError(int requestCode, int reason, Object data) {
				Log.e(TAG, "failed registerOnServer", (Throwable)data);
				dismissDialogSafely(DIALOG_WORKING);
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						PhoneUtils.shortToast(getApplicationContext(), R.string.failed);
					}
				});
			}
		});
	}

	/**
	 * Returns the stored token, creating and saving one only when none exists; the cancel path
	 * writes null for the key, so the next call makes a new token.
	 */
	private String getRandomToken() {
		SharedPreferences sp = Prefs.get(getApplicationContext());

		String ret = sp.getString("randomtoken", null);
		if (ret==null){
			// Masking with Long.MAX_VALUE clears the sign bit so the decimal string is never
			// negative; for example -1 becomes 9223372036854775807.
			long value = new SecureRandom().nextLong() & Long.MAX_VALUE;
			ret = value + "";
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("randomtoken", ret);
			editor.commit();
		}
		return ret;
	}

	private void changeViewTOSMS() {
		ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.viewSwitcher);
		// showNext assumes the registration view is current; the label then shows the send-again
		// title followed by _prePhone.
		vs.showNext();
		TextView txt = (TextView) findViewById(R.id.txtCodeSentTo);

		Resources res = this.getResources();
		String str = res.getString(R.string.send_again_title);
		txt.setText(str + " " + _prePhone);
	}

	private void changeViewTORegistration() {
		ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.viewSwitcher);
		// Returns to the registration view.
		vs.showPrevious();
	}

	/**
	 * Created while the activity is constructed, so it uses the main thread's looper and runs
	 * every case below on the UI thread.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHANGE_COUNTRY_CODE:
				spnCounteryCode.setSelection(msg.arg1);
				break;
			case MSG_CHANGE_VIEW_SMS:
				changeViewTOSMS();
				break;
			case MSG_DIALOG_BAD_SMS:
				showDialog(DIALOG_BAD_SMS);
				break;
			case MSG_REGISTRATION_SUCC:
				// Success always continues to the contact-access dialog, whose buttons choose
				// between restart and cancel.
				Toast.makeText(getBaseContext(), R.string.registrationsuccess,
						Toast.LENGTH_LONG).show();
				showDialog(DIALOG_ACCESS_CONTACTS);
				break;
			case MSG_REGISTRATION_CANCEL:
				Toast.makeText(getBaseContext(), R.string.registrationcancel,
						Toast.LENGTH_LONG).show();

				SharedPreferences.Editor editor = Prefs.get(getApplicationContext())
						.edit();
				// Cancel clears the registered flag, token, device registration id and welcome
				// flag, then finishes.
				editor.putBoolean("isregistered", false);
				editor.putString("randomtoken", null);
				editor.putBoolean("isregistered", false);
				editor.putString("deviceRegistrationID", null);
				editor.putBoolean("saw.welcome", false);
				
				
				editor.commit();
				finish();
			
				
				break;
			case MSG_RELOAD_MAIN_ACTIVITY:
				// Restarts StartActivity and finishes so this activity leaves the back stack.
				Intent mainActivityIntent = new Intent(getApplicationContext(),
						StartActivity.class);
				startActivity(mainActivityIntent);
				finish();
				break;
				
			case MSG_REGISTRATION_FAILED:
				// Falls through into default, which only breaks.
				showDialog(DIALOG_BAD_NUMBER);
			default:
				break;
			}
		}
	};
}
