/*
 * Drives IncallActivity through outgoing, incoming, declined, missed and retried calls using the
 * pjsua test classes. It checks the call state text, the call log in DB, the requests the server
 * logged and the notifications. Outgoing calls start from the contact info screen, incoming ones
 * from push broadcasts that lead through PreInCallActivity. Every call screen built here is kept
 * so it can be paused after the test.
 */
package com.zalvidex.zalvidex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.zalvidex.zalvidex.AppHarness;
import com.zalvidex.zalvidex.R;
import com.zalvidex.zalvidex.model.DB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsip_inv_state;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_call_info;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallsTest extends AppHarness {
    /**
     * Holds the controller of each call screen built, so leaveCalls can pause each one and then
     * run its pause work on the main looper.
     */
    private final List<ActivityController<IncallActivity>> calls = new ArrayList<ActivityController<IncallActivity>>();

    @After
    public void leaveCalls() {
        for (ActivityController<IncallActivity> call : calls) {
            call.pause();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IncallActivity call(Intent intent) {
        ActivityController<IncallActivity> call = Robolectric.buildActivity(IncallActivity.class, intent);
        calls.add(call);
        return call.setup().get();
    }

    private static boolean onCall(IncallActivity call) {
        // Once the call is connected, the state line shows an mm:ss timer such as "00:07".
        return text(call, R.id.txtCallState).matches("\\d\\d:\\d\\d");
    }

    private String lastLogEvent() {
        Cursor log = new DB(app).calllogGetLog();
        // Reads the evnt column of the first row the log cursor returns, or gives null when the
        // log is empty.
        return log.moveToFirst() ? log.getString(log.getColumnIndex("evnt")) : null;
    }

    private Intent freeCallToAnn() {
        // Both parties are registered on the server, and the DB contact links Ann's number to
        // contactid "1" so her info screen lists the app's entry first. Clicking that row's phone
        // icon starts the call screen, and the intent it started is returned.
        user("972501112233", true);
        user("972529998877", false);
        addContact("Ann Cohen", "052-999-8877");
        new DB(app).contactAdd("972529998877", "9998877", "Bro", "1");
        SingleContactInfoActivity info = Robolectric.buildActivity(SingleContactInfoActivity.class,
                new Intent(app, SingleContactInfoActivity.class).putExtra("contactid", "1")).setup().get();
        ListView numbers = info.findViewById(R.id.contactList);
        numbers.getAdapter().getView(0, null, numbers).findViewById(R.id.imgPhone).performClick();
        return shadowOf(info).getNextStartedActivity();
    }

    private void push(String key, String callerId, long sentSeconds) {
        // "t" is the send time in seconds since the epoch, which the app uses to tell fresh call
        // pushes from stale ones.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.zalvidex.zalvidex")
                .putExtra("collapse_key", key).putExtra("callerid", callerId).putExtra("name", "Ann")
                .putExtra("t", String.valueOf(sentSeconds)).putExtra("port", "5060").putExtra("sips", "sip.zalvidex.example")
                .putExtra("stun", "").putExtra("trn", "UDP").putExtra("ice", "ICEOFF").putExtra("codec", "PCMU/8000"));
        // Idling delivers the broadcast and runs the work it posts before the test looks for a
        // started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void outgoingCallRegistersCallsAndHangsUp() throws InterruptedException {
        // someone else calls as the account registers: the call rings, it is not taken
        pjsua_call_info other = pjsua.placeIncomingCall("sip:972541234567@sip.zalvidex.example");
        IncallActivity call = call(freeCallToAnn());
        assertEquals("Ann Cohen", text(call, R.id.txtContactName));
        waitFor(() -> onCall(call));
        // The other caller's call is still ringing: the outgoing call neither answered nor
        // rejected it.
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_INCOMING, other.getState());
        assertTrue(server.log.stream().anyMatch(l -> l.startsWith("notify.php") && l.contains("callnum=972529998877")));
        assertEquals("outgoing", lastLogEvent());

        AudioManager audio = app.getSystemService(AudioManager.class);
        call.findViewById(R.id.tglMute).performClick();
        assertTrue(audio.isMicrophoneMute());
        call.findViewById(R.id.tglSpeaker).performClick();
        waitFor(() -> audio.isSpeakerphoneOn());

        call.findViewById(R.id.btnHangup).performClick();
        // The disconnected state is shown as soon as the button is clicked, before the screen
        // finishes.
        assertEquals(call.getString(R.string.call_status_disconnected), text(call, R.id.txtCallState));
        waitFor(call::isFinishing);
        // A call that got connected is not reported to the server as missed.
        assertFalse(server.log.stream().anyMatch(l -> l.startsWith("missed.php")));
        // Waiting past a second and idling again checks that nothing posted later overwrites the
        // disconnected state.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(call.getString(R.string.call_status_disconnected), text(call, R.id.txtCallState));
    }

    @Test
    public void hangingUpWhileStillCallingReportsAMissedCall() throws InterruptedException {
        IncallActivity call = call(freeCallToAnn());
        String calling = call.getString(R.string.call_status_calling);
        // Runs main-thread tasks one at a time so the hang-up happens while the screen still says
        // calling, rather than after the call connects; it fails after ten seconds.
        for (long end = System.currentTimeMillis() + 10000; !text(call, R.id.txtCallState).equals(calling); ) {
            assertTrue(System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        call.findViewById(R.id.btnHangup).performClick();
        // Hanging up before the other side answered is reported to the server as a missed call.
        waitFor(() -> server.log.stream().anyMatch(l -> l.startsWith("missed.php") && l.contains("callnum=972529998877")));
    }

    private static boolean waitingToCallAgain() {
        // The retry runs on a thread named "waitforcall", so while that thread exists the screen
        // is waiting to call again.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("waitforcall"));
    }

    @Test
    public void hangingUpWhileWaitingToCallAgainStaysHungUp() throws InterruptedException {
        // The next call is declined, which makes the screen wait and try again.
        pjsua.declineNextCall();
        IncallActivity call = call(freeCallToAnn());
        waitFor(CallsTest::waitingToCallAgain);
        call.findViewById(R.id.btnHangup).performClick();
        // Waits for the retry thread to end, so a retry that still went ahead would show up in the
        // state checked below.
        while (waitingToCallAgain()) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(call.getString(R.string.call_status_disconnected), text(call, R.id.txtCallState));
    }

    @Test
    public void incomingCallPushIsAnsweredOverSip() {
        user("972501112233", true);
        addContact("Ann Cohen", "052-999-8877");
        // A push with the current time is fresh, so it starts PreInCallActivity, which then starts
        // an "incoming" call intent.
        push("call", "972529998877", System.currentTimeMillis() / 1000);
        Intent pre = shadowOf(app).getNextStartedActivity();
        assertEquals(PreInCallActivity.class.getName(), pre.getComponent().getClassName());
        PreInCallActivity preInCall = Robolectric.buildActivity(PreInCallActivity.class, pre).setup().get();
        Intent incoming = shadowOf(preInCall).getNextStartedActivity();
        assertEquals("incoming", incoming.getStringExtra("event"));

        // The SIP call is placed before the call screen is built, so there is a call to answer.
        pjsua_call_info ann = pjsua.placeIncomingCall("sip:972529998877@sip.zalvidex.example");
        IncallActivity call = call(incoming);
        assertEquals("Ann Cohen", text(call, R.id.txtContactName));
        assertEquals(View.VISIBLE, call.findViewById(R.id.btnAnswer).getVisibility());
        call.findViewById(R.id.btnAnswer).performClick();
        assertEquals("incoming", lastLogEvent());
        waitFor(() -> onCall(call));
        waitFor(() -> ann.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        assertEquals(View.VISIBLE, call.findViewById(R.id.btnHangup).getVisibility());
    }

    @Test
    public void declinedStaleAndBusyCallPushes() {
        user("972501112233", true);
        // A push sent 120 seconds ago is ignored and starts no screen.
        push("call", "972529998877", System.currentTimeMillis() / 1000 - 120);
        assertNull(shadowOf(app).getNextStartedActivity());

        push("call", "972529998877", System.currentTimeMillis() / 1000);
        IncallActivity call = call(shadowOf(app).getNextStartedActivity().setClass(app, IncallActivity.class));
        // A second caller while a call screen is open gets no screen; the call is logged as missed
        // and notified with the caller's number.
        push("call", "972541234567", System.currentTimeMillis() / 1000);
        assertNull(shadowOf(app).getNextStartedActivity());
        waitFor(() -> "missed".equals(lastLogEvent()));
        assertNotified("972541234567");

        call.findViewById(R.id.btnDecline).performClick();
        // Declining still logs the call as incoming.
        assertEquals("incoming", lastLogEvent());
        waitFor(call::isFinishing);
    }

    @Test
    public void missedCallPushIsLoggedNotifiedAndClosesTheCallWithThatNumber() {
        user("972501112233", true);
        push("call", "972529998877", System.currentTimeMillis() / 1000);
        IncallActivity call = call(shadowOf(app).getNextStartedActivity().setClass(app, IncallActivity.class));
        // A missed push for the number of the open call closes that call screen.
        push("missed", "972529998877", 0);
        waitFor(() -> "missed".equals(lastLogEvent()));
        assertNotified("972529998877");
        assertEquals(call.getString(R.string.call_status_disconnected), text(call, R.id.txtCallState));
        waitFor(call::isFinishing);
    }

    private void assertNotified(String from) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(nm).getNotification(1) != null);
        // Notification id 1 is read, and its text must equal the given number.
        assertEquals(from, shadowOf(shadowOf(nm).getNotification(1)).getContentText());
    }
}
