/*
 * Checks the secondary screens one by one: the call log, the chat history list, the About menu
 * with unregistering, the error screen, a contact-lookup test screen, and a promo push message
 * from arrival to its link. Each test seeds data through DB or the harness, opens the screen with
 * Robolectric, and reads list rows built straight from the adapter. Clearing and unregistering go
 * through a confirmation alert, which confirm() accepts before the result is checked.
 */
package com.zalvidex.zalvidex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvidex.zalvidex.AppHarness;
import com.zalvidex.zalvidex.R;
import com.zalvidex.zalvidex.model.DB;
import com.zalvidex.zalvidex.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppHarness {

    /**
     * Builds the row from the adapter with no recycled view, so a row can be read whether or not
     * the list has been laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Presses the positive button of the newest dialog, then idles the main looper so the
     * confirmed action has run before the caller asserts.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callLogShowsNamesIconsAndDatesOpensTheContactAndClearsAfterConfirm() {
        // The contact is stored with a dashed local number while the log entry uses the 972 form.
        // The name showing in the row therefore shows that the two numbers are matched.
        addContact("Ann Cohen", "050-111-2233");
        new DB(app).calllogAddLog("missed", "972501112233");
        CallLogActivity log = Robolectric.setupActivity(CallLogActivity.class);
        ListView list = log.getListView();
        View row = row(list, 0);
        assertEquals("Ann Cohen", ((TextView) row.findViewById(R.id.txtContactName)).getText().toString());
        // Robolectric records which resource a drawable was created from, so the event icon is
        // checked by resource id.
        assertEquals(android.R.drawable.sym_call_missed,
                shadowOf(((ImageView) row.findViewById(R.id.imgEvent)).getDrawable()).getCreatedFromResId());
        assertTrue(((TextView) row.findViewById(R.id.txtTime)).getText().length() > 0);

        list.performItemClick(row, 0, 0);
        Intent contact = shadowOf(log).getNextStartedActivity();
        // Tapping the row opens the contact with its number in the voypinum extra.
        assertEquals("972501112233", contact.getStringExtra("voypinum"));

        shadowOf(log).clickMenuItem(R.id.mnuClearLog);
        confirm();
        assertEquals(0, log.getListView().getAdapter().getCount());
    }

    @Test
    public void chatHistoryHasOneRowPerConversationWithStickersAndDeletesAllAfterConfirm() {
        DB db = new DB(app);
        // Three messages in two conversations; the first two share one remote number. The third
        // has the latest time, 3000, so its conversation is expected in row 0.
        db.chatAddMessage("972529998877", "972529998877", "yo", 1000);
        db.chatAddMessage("me", "972529998877", "hi", 2000);
        db.chatAddMessage("me", "972501112233", "hello **angry**", 3000);
        ChatHistoryActivity history = Robolectric.setupActivity(ChatHistoryActivity.class);
        ListView list = history.getListView();
        assertEquals(2, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("972501112233", ((TextView) row.findViewById(R.id.txtContactName)).getText().toString());
        Spanned message = (Spanned) ((TextView) row.findViewById(R.id.txtMessage)).getText();
        // The **angry** marker becomes a single @ character carrying one ImageSpan, so "hello
        // **angry**" reads "hello @".
        assertEquals("hello @", message.toString());
        assertEquals(1, message.getSpans(0, message.length(), ImageSpan.class).length);

        list.performItemClick(row, 0, 0);
        assertEquals("972501112233", shadowOf(history).getNextStartedActivity().getStringExtra("remotevoypi"));

        shadowOf(history).clickMenuItem(R.id.mnuClearThread);
        confirm();
        assertEquals(0, history.getListView().getAdapter().getCount());
    }

    @Test
    public void moreOpensLinksWithTheMailSubjectAndUnregisterWipesEverything() {
        user("972501112233", true);
        new DB(app).chatAddMessage("me", "972529998877", "hi", 1000);
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        ListView list = about.getListView();
        // Three entries: row 2 starts a support email whose subject carries the registered phone
        // number and version 1.4, and row 0 opens the web site.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(row(list, 2), 2, 2);
        assertEquals("mailto:support@mail.example?subject=support for android phone 972501112233, version 1.4",
                shadowOf(about).getNextStartedActivity().getData().toString());
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals("http://www.zalvidex.example/", shadowOf(about).getNextStartedActivity().getDataString());

        shadowOf(about).clickMenuItem(R.id.mnuUnregister);
        confirm();
        // Unregistering finishes the screen, clears the registration flags and the chat rows. The
        // server drops the user only later, so that last check polls.
        assertTrue(about.isFinishing());
        assertFalse(Prefs.get(app).getBoolean("isregistered", true));
        assertFalse(Prefs.get(app).getBoolean("saw.welcome", true));
        assertEquals(0, new DB(app).chatGetHighlight().getCount());
        waitFor(() -> server.user("972501112233") == null);
    }

    @Test
    public void errorScreenShowsItsMessageAndCloses() {
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class,
                new Intent(app, ErrorActivity.class).putExtra("msg", "server is down")).setup().get();
        // The text passed in the msg extra is shown unchanged.
        assertEquals("server is down", text(error, R.id.txtMessage));
        error.findViewById(R.id.btnClose).performClick();
        assertTrue(error.isFinishing());
    }

    @Test
    public void activityTestSaysWhetherTheFixedNumberIsAContact() {
        // The screen looks up one number built into it. With no contacts it toasts "no contact",
        // and after a contact with that number is added it toasts that contact's name.
        Robolectric.setupActivity(ActivityTest.class);
        assertEquals("no contact", ShadowToast.getTextOfLatestToast());
        addContact("Test Person", "+1 555 555 0100");
        Robolectric.setupActivity(ActivityTest.class);
        assertTrue(ShadowToast.showedToast("yes contact: Test Person"));
    }

    @Test
    public void promoPushIsStoredShownByTheNextScreenAndItsYesOpensTheLink() {
        // Simulates an incoming push for the app's package category, with collapse_key promo and
        // the promo's title, texts, button labels and link.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.zalvidex.zalvidex")
                .putExtra("collapse_key", "promo").putExtra("title", "New stickers").putExtra("more", "Tap to see")
                .putExtra("text", "Twelve new stickers").putExtra("yes", "Show").putExtra("no", "Later")
                .putExtra("url", "http://www.zalvidex.example/stickers"));
        // The test polls until the new-message preference is set before it opens any screen.
        waitFor(() -> Prefs.get(app).getBoolean(Prefs.KEY_VOYPIMSG_NEW, false));

        // Opening the chat history while the flag is set must post the promo notification and
        // clear the flag.
        Robolectric.setupActivity(ChatHistoryActivity.class);
        assertEquals("New stickers", shadowOf(shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(2)).getContentTitle());
        assertFalse(Prefs.get(app).getBoolean(Prefs.KEY_VOYPIMSG_NEW, true));

        ZalvidexMsgActivity msg = Robolectric.setupActivity(ZalvidexMsgActivity.class);
        assertEquals("Twelve new stickers", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Accepting the promo alert opens its url, removes the notification and finishes the
        // screen.
        confirm();
        assertEquals("http://www.zalvidex.example/stickers", shadowOf(msg).getNextStartedActivity().getDataString());
        assertNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(2));
        assertTrue(msg.isFinishing());
    }
}
