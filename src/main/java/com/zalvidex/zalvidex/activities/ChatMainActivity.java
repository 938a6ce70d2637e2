/*
 * Shows one chat thread with a single contact: it loads stored messages into a list through a
 * cursor adapter, sends typed text to a server over HTTP, and plays short sounds for stickers. A
 * sticker is put into the input box as an "@" character carrying an ImageSpan whose source is a
 * tag name. Before sending, each span is rewritten as that tag wrapped in "**" markers. For
 * display, GetFormattedText turns the markers back into icons, and PlayMessage queues the tags
 * that have sounds and plays them one after another through chained completion listeners. While
 * the screen is resumed, a background fetcher delivers new messages as an ordered broadcast; this
 * contact's messages are consumed here and the rest go on to notifications.
 */
package com.zalvidex.zalvidex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvidex.zalvidex.R;
import com.zalvidex.zalvidex.model.ChatMessage;
import com.zalvidex.zalvidex.model.ContactInfo;
import com.zalvidex.zalvidex.model.DB;
import com.zalvidex.zalvidex.services.BackgroundFetcher;
import com.zalvidex.zalvidex.utils.ContactHelper;
import com.zalvidex.zalvidex.utils.IFutureCallback;
import com.zalvidex.zalvidex.utils.NotificationHelper;
import com.zalvidex.zalvidex.utils.Prefs;
import com.zalvidex.zalvidex.utils.ServerApi;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ChatMainActivity extends Activity {
	private static final String TAG = "ChatMainActivity";
	public static final String EXTRA_CONTACT_INFO = "contactinfo";
	public static final String EXTRA_REMOTE_PHONE = "remotevoypi";
	
	/**
	 * Tag names used in the sent text; index i here matches index i in _smsIcons and _smsIconBtns,
	 * so all three arrays must keep the same order.
	 */
	private static String[] _smsIconTags = {"angry",
		"hello",
		"fart",
		"sexy_hi",
		"cheering",
		"cocorico",
		"happy",
		"tears",
		"smile",
		"embarrassed",
		"love",
		"wink"
	};
	/**
	 * Markers placed around a tag name in sent text, e.g. tag "hello" becomes "**hello**"; parsing
	 * matches whole "**tag**" literals, not separate left and right markers.
	 */
	private static final String SMS_AUDIO_SEP_LEFT = "**";
	private static final String SMS_AUDIO_SEP_RIGHT = "**";
	private static int[] _smsIcons = { R.drawable.snd_angry,
		R.drawable.snd_hello,
		R.drawable.snd_fart,
		R.drawable.snd_sexy_hi,
		R.drawable.snd_cheering,
		R.drawable.snd_rooster,
		R.drawable.snd_happy,
		R.drawable.snd_tears,
		R.drawable.snd_smile,
		R.drawable.snd_embarrassed,
		R.drawable.snd_love,
		R.drawable.snd_wink		
	};
	
	/**
	 * Sounds exist only for the first six tags; callers check the index against this length, so
	 * tags seven to twelve show an icon but stay silent.
	 */
	private static int[] _smsAudios = { R.raw.snd_angry,
		R.raw.snd_hello,
		R.raw.snd_fart,
		R.raw.snd_sexy_hi,
		R.raw.snd_cheering,
		R.raw.snd_rooster
	};	

	/**
	 * Button ids in the same order as the tags, so a clicked button's position selects its tag and
	 * icon.
	 */
	private static int[] _smsIconBtns = { R.id.btnIcon1,
		R.id.btnIcon2,
		R.id.btnIcon3,
		R.id.btnIcon4,
		R.id.btnIcon5,
		R.id.btnIcon6,
		R.id.btnIcon7,
		R.id.btnIcon8,
		R.id.btnIcon9,
		R.id.btnIcon10,
		R.id.btnIcon11,
		R.id.btnIcon12
	};

	
	private DB db;
	private TextView txtRemoteName,
		txtSending;
	private EditText edtMsg;
	private ListView lstChatMessages;
	private Button btnSend;
	private Cursor cursorMessages;
	private SharedPreferences sp;
	private ContactInfo remoteContact;
	private ServiceConnection serviceConnection;
	/**
	 * Static formats, reassigned on each onCreate from the device's locale settings and read by
	 * the list binder.
	 */
	private static DateFormat DATE_FORMAT,
							  TIME_FORMAT;
	
	/**
	 * mp is the single send and receive sound, created in onCreate and released in onDestroy;
	 * mp_audio_sms is rebuilt for each sticker sound and released before it is replaced.
	 */
	private MediaPlayer mp = null;	
	private MediaPlayer mp_audio_sms = null;
	
	SpannableStringBuilder ssb = new SpannableStringBuilder("");
	/**
	 * Playback queue for PlayMessage: mp_times is the queue length, mp_times_current the position
	 * being played, and the array holds tag indexes, doubled in size when more than 100 are
	 * queued.
	 */
	int mp_times = 0;
	int mp_times_current = 0;
	int[] mp_times_array = new int[100];
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set before populateChatMessages because the binder formats the time column with these.
		DATE_FORMAT = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
		TIME_FORMAT = android.text.format.DateFormat.getTimeFormat(getApplicationContext());

		mp = MediaPlayer.create(getApplicationContext(), R.raw.smschat);
		mp.setLooping(false);
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);	
		
		setContentView(R.layout.chat_main);
		sp = Prefs.get(this);
		db = new DB(this);
		
		edtMsg = (EditText)findViewById(R.id.edtMsg);
		txtRemoteName = (TextView)findViewById(R.id.txtRemoteName);
		lstChatMessages = (ListView)findViewById(R.id.lstChatMessages);
		btnSend = (Button)findViewById(R.id.btnSend);
		txtSending = (TextView)findViewById(R.id.txtSending);
		
		// Nothing later in this activity re-checks reachability, so the button stays disabled for
		// this instance unless a send completes.
		if (!ServerApi.isServerReachable(this)){
			NotificationHelper.showNetworkNotAvailable(this);
			btnSend.setEnabled(false);
		}
		Intent intent = getIntent();
		// The contact arrives either as a ContactInfo extra or as a number string that is looked
		// up; with neither, onCreate returns before the list and the service connection are set
		// up.
		this.remoteContact = (ContactInfo)intent.getExtras().get(EXTRA_CONTACT_INFO);
		if (this.remoteContact == null){
			String remoteZalvidexNum = intent.getStringExtra(EXTRA_REMOTE_PHONE);
			if (null == remoteZalvidexNum){
				Log.e(TAG,"missing intent parameters");
				return;
			}
			this.remoteContact = ContactHelper.getContactInfoByZalvidexNum(getContentResolver(), remoteZalvidexNum, true);
			Log.d(TAG, "remote contact loaded as: "+this.remoteContact);
		}
		txtRemoteName.setText(remoteContact.name);
		populateChatMessages();
		// Both callbacks only log; the same instance is passed on start and stop so the fetcher
		// can bind and unbind it.
		serviceConnection = new ServiceConnection(){
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, name+" disconnected");
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d(TAG, name+" connected");
			}
		};
		
		// Force portrait orientation to avoid device orientation change
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// FIRST priority gives this receiver the ordered broadcast ahead of others, which lets it
		// abort the broadcast in messageReceiver.
		BackgroundFetcher.startBackgroundFetching(this, messageReceiver, serviceConnection, BackgroundFetcher.PriorityReceiver.FIRST);
		NotificationHelper.checkZalvidexMsg(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Unregistering here means incoming messages are consumed by this screen only while it is
		// in the foreground.
		BackgroundFetcher.stopBackgroundFetching(this, messageReceiver, serviceConnection);
		if (mp_audio_sms != null) {
			mp_audio_sms.release();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		db.close();
		mp.release();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chat_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean out;
		if (item.getItemId() == R.id.mnuClearThread){
			// Id 0 requests the clear-thread confirmation; onCreateDialog ignores the id and
			// always builds that dialog.
			showDialog(0);
			out = true;
		}
		else if (item.getItemId() == R.id.mnuCall)
		{
			// Opens the call screen for an outgoing call; the flags keep it out of the back stack
			// and the recents list.
			Intent intIncall = new Intent(this, IncallActivity.class);
			intIncall.putExtra("event", "outgoing");
			intIncall.putExtra("contactinfo", remoteContact);
			intIncall.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intIncall.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intIncall);
			out = true;
		}
		else
			out = super.onOptionsItemSelected(item);
		return out;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.mnuClearThread);
		builder.setMessage(R.string.wrnClearConversation);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.wrnYes, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Deletes every stored message for this number, then requeries the shared cursor
				// so the list empties.
				db.chatClearThread(remoteContact.number);
				refreshView();
				Toast.makeText(getBaseContext(), R.string.conversationCleared, Toast.LENGTH_LONG).show();
			}
		});
		builder.setNegativeButton(R.string.wrnNo, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){ /* unused */ }
		});
		return builder.create();
	}
	
	private void populateChatMessages()
	{
		// The cursor is managed by the activity; refreshView later requeries this same cursor
		// instead of building a new adapter.
		cursorMessages = db.chatGetMessages(this.remoteContact.number);
		startManagingCursor(cursorMessages);
		MessagesAdapter adapter = new MessagesAdapter(this,
									R.layout.chat_message_entry,
									cursorMessages,
									new String[]{ "message", "src", "time"},
									new int[]{R.id.txtMessage, R.id.cntMessageEntry, R.id.txtTime});
		// Returning true for the three handled columns skips the adapter's default text binding;
		// any other column falls back to it.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{
				boolean out = false;
				
				// The view bound to "src" is the bubble container: "me" aligns right with the
				// own-bubble background, and any other value aligns left.
				if (columnIndex == cursor.getColumnIndex("src")) {
					String src = cursor.getString(columnIndex);
					LayoutParams lp = (LayoutParams)view.getLayoutParams();
					if ("me".equals(src)){
						lp.gravity = Gravity.RIGHT;
						view.setBackgroundResource(R.drawable.chat_isay);
					}
					else{
						lp.gravity = Gravity.LEFT;
						view.setBackgroundResource(R.drawable.chat_yousay);
					}
					view.setLayoutParams(lp);
					out = true;
				}
				else if (columnIndex == cursor.getColumnIndex("time"))
				{
					// Time is stored as epoch milliseconds and shown as the locale's medium date
					// followed by its time.
					Date date = new Date(cursor.getLong(cursor.getColumnIndex("time")));
					String sdate = DATE_FORMAT.format(date);
					String stime = TIME_FORMAT.format(date);
					((TextView)view).setText(sdate + " " + stime);
					out = true;
				}
				else if (columnIndex == cursor.getColumnIndex("message"))
				{
					String txt = cursor.getString(cursor.getColumnIndex("message"));
					// Stored text with "**tag**" markers is shown with icons, while the raw text
					// is kept in the view tag so a tap can replay its sounds.
					SpannableStringBuilder ssb = GetFormattedText(txt, getResources());
					((TextView)view).setText(ssb);
					view.setTag(txt);
					out = true;
				}
				return out;
			}
		});
		lstChatMessages.setAdapter(adapter);
		// A tap reads the raw text from the row's tag and plays its sticker sounds; if the text
		// view is missing the string stays empty and nothing plays.
		lstChatMessages.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parentView, View childView, int position, long id){
				TextView txtView;
				String txt = "";
				
				txtView = (TextView)childView.findViewById(R.id.txtMessage);
				
				if (null != txtView){
					txt = (String)txtView.getTag();
				}	
				PlayMessage(txt);
				
			}
			
		});
		
	}
	
	public void clickHandler(View v)
	{
		
		switch(v.getId()){
		
		case R.id.btnSend:
			{
				postMessageToServer();
				// The send sound plays at once, before the server replies and whatever the
				// outcome, even when an empty input makes the send return early.
				mp.start();
				break;
			}
		case R.id.btnIcon1:case R.id.btnIcon2:case R.id.btnIcon3:
		case R.id.btnIcon4:case R.id.btnIcon5:case R.id.btnIcon6:
		case R.id.btnIcon7:case R.id.btnIcon8:case R.id.btnIcon9:
		case R.id.btnIcon10:case R.id.btnIcon11:case R.id.btnIcon12:
		{
			// msgLen ends up as the length after one "@" is appended, e.g. "hi" gives 3, so the
			// span covers [2,3).
			String msg = edtMsg.getText() + "";
			int msgLen = msg.length();
			int stickerLen = 1;
			String src = "";
			
			msgLen += stickerLen;
			SpannableStringBuilder spannedMsg = new SpannableStringBuilder(
					edtMsg.getText());
			int stickerId = -1;
			
			Bitmap smiley = null;
			for (int i=0; i < _smsIconBtns.length; i++)
			{
				if (v.getId() == _smsIconBtns[i]){
					// The "@" placeholder carries the icon; the span source is the tag name so
					// postMessageToServer can turn it back into "**tag**".
					spannedMsg.append("@");
					stickerId = _smsIcons[i];
					src = _smsIconTags[i];
					smiley = BitmapFactory.decodeResource(getResources(),
							stickerId);					
					break;
				}
			}
				
			Drawable d = new BitmapDrawable(getResources(),smiley);
            d.setBounds(0, 0, smiley.getWidth(), smiley.getHeight());
			ImageSpan imgSpan = new ImageSpan(d, src);
			spannedMsg.setSpan(imgSpan, msgLen - stickerLen, msgLen,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
			edtMsg.setText(spannedMsg, TextView.BufferType.SPANNABLE);
			// Moves the cursor to just after the inserted sticker.
			edtMsg.setSelection(msgLen);
			
			// Releases the previous preview sound first so only one preview plays at a time.
			if (mp_audio_sms != null) {
				mp_audio_sms.release();
			}
			for (int i=0; i < _smsIconBtns.length; i++)
			{
				if (v.getId() == _smsIconBtns[i]){
					// Only buttons within the sound array's length play a preview; the loop still
					// stops at the matched button.
					if (i < _smsAudios.length) {
						mp_audio_sms = MediaPlayer.create(getApplicationContext(), 
																	_smsAudios[i]);
						if (mp_audio_sms != null) {
							mp_audio_sms.setLooping(false);
							mp_audio_sms.setAudioStreamType(AudioManager.STREAM_MUSIC);
							mp_audio_sms.start();
						}
					}
					break;
				}
			}
				
			break;
		}
		}
	}

	/**
	 * Scans left to right, testing every "**tag**" literal at each position; a match appends one
	 * "@" with the icon span and skips the whole marker, otherwise one character is copied. E.g.
	 * "a**wink**" becomes "a@" with the wink icon on index 1, and unknown markers like "**foo**"
	 * stay as plain text.
	 */
	public static SpannableStringBuilder GetFormattedText(String text, final Resources res)
	{
		int len = 0;
		String temp = "";
		SpannableStringBuilder formatted = new SpannableStringBuilder("");
		
		for (int i=0; i < text.length(); i+=len)
		{
			temp = text.substring(i);
			Bitmap smiley = null;
			len = 1;
			
			for (int j=0; j < _smsIconTags.length; j++)
			{
				String tagName = SMS_AUDIO_SEP_LEFT + _smsIconTags[j] + SMS_AUDIO_SEP_RIGHT;
				if (temp.startsWith(tagName)){
					smiley = BitmapFactory.decodeResource(res,
							_smsIcons[j]);
					len = tagName.length();
					break;
				}
			}
			
			if (smiley == null){
				formatted.append(text.subSequence(i, i+len));
			}
			else{
				formatted.append("@");
				formatted.setSpan(new ImageSpan(smiley),
						formatted.length() - 1, formatted.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
		}	
		
		return formatted;
	}	
	
	/**
	 * Runs the same tag test as GetFormattedText but advances one character per step and records
	 * only tags that have sounds. E.g. "**hello**hi**love****fart**" queues indexes 1 and 2,
	 * skipping love (index 10); the first sound starts here and the completion listener plays the
	 * rest.
	 */
	private void PlayMessage(String text) {
		int msgLen = 0;
		String temp = "";
		
		mp_times = 0;
		mp_times_current = 0;
		
		for (int i=0; i < text.length(); i+=msgLen)
		{
			temp = text.substring(i);
			msgLen = 1;
			
			for (int j=0; j < _smsIconTags.length; j++)
			{
				String tagName = SMS_AUDIO_SEP_LEFT + _smsIconTags[j] + SMS_AUDIO_SEP_RIGHT;
				if (temp.startsWith(tagName)){
					if (j < _smsAudios.length) {
						if (mp_times >= mp_times_array.length) {
							mp_times_array = Arrays.copyOf(mp_times_array, mp_times_array.length * 2);
						}
						mp_times_array[mp_times] = j;
						mp_times++;
					}
					break;
				}
			}
			
		}	
		if (mp_audio_sms != null) {
			mp_audio_sms.release();
		}	

		
		if (mp_times > 0) {
			mp_audio_sms = MediaPlayer.create(getApplicationContext(), 
												_smsAudios[mp_times_array[mp_times_current]]);	
			if (mp_audio_sms != null) {
				mp_audio_sms.setLooping(false);
				mp_audio_sms.setAudioStreamType(AudioManager.STREAM_MUSIC);
				addSMSAudioCompletion();
				mp_audio_sms.start();
			}
		}
		
	}
	
	/**
	 * Each completion moves the queue forward, builds a player for the next entry and attaches a
	 * fresh listener to it, so the chain runs until mp_times_current reaches mp_times.
	 */
	private void addSMSAudioCompletion() {
		
		mp_audio_sms.setOnCompletionListener(new OnCompletionListener() {
	        public void onCompletion(MediaPlayer mp) {
	        	
	        	mp_times_current++;
	        	
	        	if (mp_times_current < mp_times) {
	        		if (mp_audio_sms != null) {
	        			mp_audio_sms.release();
	        		}	
	        		
	        		if (mp_audio_sms != null) {
	        			mp_audio_sms = MediaPlayer.create(getApplicationContext(), 
	        					_smsAudios[mp_times_array[mp_times_current]]);
	        			
	        			addSMSAudioCompletion();
	        			mp_audio_sms.setLooping(false);
	        			mp_audio_sms.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        			mp_audio_sms.start();	
	        		}	
	        	}	        	
	        }
	    });
				
	}		
	
	/**
	 * Holds the outgoing text in its sent form between the request and storeInDB, which saves it
	 * only after the server accepts it.
	 */
	private String _sentMsg = "";
	private void postMessageToServer(){
		String msg = edtMsg.getText()+"";
		if ("".equals(msg))
			return;
		
		SpannableStringBuilder spannedMsg = new SpannableStringBuilder(
				edtMsg.getText());	
		String parsedMsg = "";
		int msgIndex = 0;
		// Each span's "@" is replaced by the text before it plus "**source**", and scanning
		// resumes at the span end, e.g. "hi@" with source "wink" becomes "hi**wink**".
		ImageSpan[] spans = spannedMsg.getSpans(0, spannedMsg.length(), ImageSpan.class);		
		
		if (spans.length >0){
			for (int i = 0; i < spans.length; i++)
			{
				ImageSpan span = spans[i];
				String image_src = span.getSource();
				int spanStart = spannedMsg.getSpanStart(span);				
				String msgSub;
				msgSub = msg.substring(msgIndex, spanStart);
				parsedMsg += msgSub;
								
				msgSub = SMS_AUDIO_SEP_LEFT + image_src + SMS_AUDIO_SEP_RIGHT;
				parsedMsg += msgSub;
				
				msgIndex = spannedMsg.getSpanEnd(span);							
			}
			String msgSub = msg.substring(msgIndex);
			parsedMsg += msgSub;	
			_sentMsg = parsedMsg;
		}
		else {
			_sentMsg = msg;
		}	
		
		// Every parameter is URL-encoded; dbname and prf come from stored preferences and time1 is
		// sent empty.
		String surl = "https://msg.chatapp.example/myphone_v1/sendmessage.php?dbname="
				+ServerApi.encodeURIComponent(sp.getString("prephone", null))
				+"&phone="+ServerApi.encodeURIComponent(remoteContact.number)
				+"&msg="+ServerApi.encodeURIComponent(_sentMsg)
				+"&version="+ServerApi.encodeURIComponent("1.4")
				+"&name="+ServerApi.encodeURIComponent(remoteContact.myNameOnRmote)
				+"&prf="+ServerApi.encodeURIComponent(sp.getString("pre", null))
				+"&time1=";
		
		// Disables the button while the request is in flight, so a second send cannot start until
		// a callback resets it.
		changeUISending(true);
		
		ServerApi.fetchStringAsync(surl,
									1,
									new IFutureCallback<String>() {
			public void futureCallbackSucess(int requestcode, final String result){
				runOnUiThread(new Runnable(){
					public void run(){
						// Only an exact "ok" body counts as success; any other body shows the
						// failure toast and leaves the input text in place for another try.
						if ("ok".equals(result)){
							storeInDB();
							cleanInput();
							refreshView();
						}
						else {
							notifyFailed();
						}
						changeUISending(false);
					};
				});
			}
			public void futureCallbackError(int requestCode, int reason, Object data){
				Log.e(TAG,"failed to send to server");
				runOnUiThread(new Runnable(){
					public void run(){
						notifyFailed();
						changeUISending(false);
					};
				});
			}
		});
	}
	
	private void changeUISending(boolean sending){
		if (sending){
			txtSending.setVisibility(View.VISIBLE);
			btnSend.setEnabled(false);
		}
		else {
			txtSending.setVisibility(View.GONE);
			btnSend.setEnabled(true);
		}
	}
	
	private void storeInDB() {
		long res = db.chatAddMessage( "me",
				remoteContact.number,
				_sentMsg + "",
				System.currentTimeMillis());
		Log.d(TAG, "store in db: "+ res);
	}
	
	private void refreshView(){
		cursorMessages.requery();
	}
	
	private void cleanInput() {
		edtMsg.setText("");
		edtMsg.requestFocus();
	}	
	
	/**
	 * Posts the toast to the UI thread; the callers shown already run there, so it is simply
	 * queued.
	 */
	private void notifyFailed() {
		runOnUiThread(new Runnable(){
			public void run(){
				Toast.makeText(getApplicationContext(), R.string.failedToPostToServer, Toast.LENGTH_LONG).show();
			};
		});
	}
	
	/**
	 * Adds nothing to SimpleCursorAdapter; all per-column work is done by the view binder set in
	 * populateChatMessages.
	 */
	private class MessagesAdapter extends SimpleCursorAdapter {
		public MessagesAdapter(Context context, int layout, Cursor c, String[] from, int[] to){
			super(context, layout, c,from, to);
		}
	}
	
	// receives messages fetched in the background
	private BroadcastReceiver messageReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i(TAG, "message in from receiver");
			// Aborting stops lower-priority receivers from getting this broadcast; messages for
			// other contacts are passed to the notification helper below instead.
			abortBroadcast();
			final List<ChatMessage> messages = (List<ChatMessage>)intent.getExtras().get("messages");
			final int numberOfNewMsgs = messages.size();
			// Walks backwards so removing index i does not shift entries still to be visited, e.g.
			// with three messages, removing index 2 and then 0 leaves index 1 intact.
			for(int i=numberOfNewMsgs-1;i>=0;--i){
				ChatMessage message = messages.get(i);
				if (message.withnumber.equals(remoteContact.number)){
					// remove this message from the broadcast
					Log.d(TAG,"my message");
					messages.remove(i);
				}
			}
			runOnUiThread(new Runnable(){
				public void run(){
					// A shrunken list means at least one message belonged to this thread, so the
					// list is refreshed and the sound plays once.
					if (numberOfNewMsgs > messages.size()){
						refreshView();
						mp.start();
					}
					// notify about messages from other contacts
					if (messages.size() > 0){
						NotificationHelper.notifyChat(getApplicationContext(), messages);
					}
				}
			});
		};
	};
}
