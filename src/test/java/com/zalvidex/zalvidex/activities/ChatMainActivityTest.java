/*
 * Tests ChatMainActivity for a registered device: sending text with a sticker, the call and
 * clear-thread menu items, and a message the server refuses. It also checks that messages fetched
 * by BackgroundFetcher appear in the open chat, or as a notification for any other sender.
 */
package com.zalvidex.zalvidex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvidex.zalvidex.AppHarness;
import com.zalvidex.zalvidex.R;
import com.zalvidex.zalvidex.services.BackgroundFetcher;
import com.zalvidex.zalvidex.utils.ServerApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatMainActivityTest extends AppHarness {

    private ChatMainActivity chatWith(String number) {
        // The "remotevoypi" extra gives the number the chat is with.
        return Robolectric.buildActivity(ChatMainActivity.class,
                new Intent(app, ChatMainActivity.class).putExtra("remotevoypi", number)).setup().get();
    }

    private static int messages(ChatMainActivity chat) {
        return ((ListView) chat.findViewById(R.id.lstChatMessages)).getAdapter().getCount();
    }

    @Test
    public void sendsTextWithAStickerAsItsTagAndClearsTheThread() {
        user("972501112233", true);
        user("972529998877", false);
        addContact("Ann Cohen", "052-999-8877");
        ChatMainActivity chat = chatWith("972529998877");
        assertEquals("Ann Cohen", text(chat, R.id.txtRemoteName));

        EditText input = chat.findViewById(R.id.edtMsg);
        input.setText("hi ");
        // The sticker button inserts "@" with an ImageSpan whose source is the sticker name; when
        // the message is sent, it goes out as "**angry**".
        chat.findViewById(R.id.btnIcon1).performClick();
        Editable typed = input.getText();
        assertEquals("hi @", typed.toString());
        assertEquals("angry", typed.getSpans(0, typed.length(), ImageSpan.class)[0].getSource());

        chat.findViewById(R.id.btnSend).performClick();
        // The input is only cleared after the server accepts the message, so this wait covers the
        // request.
        waitFor(() -> input.getText().length() == 0);
        assertTrue(server.log.stream().anyMatch(l -> l.startsWith("sendmessage.php") && l.contains("msg=hi **angry**")));
        assertEquals(1, messages(chat));

        shadowOf(chat).clickMenuItem(R.id.mnuCall);
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals("outgoing", call.getStringExtra("event"));

        shadowOf(chat).clickMenuItem(R.id.mnuClearThread);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, messages(chat));
    }

    @Test
    public void aMessageTheServerRefusesIsNotKept() {
        user("972501112233", true);
        // 972530000000 is not a user on the server, so the send is refused.
        ChatMainActivity chat = chatWith("972530000000");
        ((EditText) chat.findViewById(R.id.edtMsg)).setText("anyone?");
        chat.findViewById(R.id.btnSend).performClick();
        waitFor(() -> chat.getString(R.string.failedToPostToServer).equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the typed text stays in the input and no message is added to the thread.
        assertEquals("anyone?", text(chat, R.id.edtMsg));
        assertEquals(0, messages(chat));
    }

    @Test
    public void fetchedMessagesShowInTheOpenChatAndOthersBecomeANotification() {
        user("972501112233", true);
        user("972529998877", false);
        user("972541234567", false);
        ChatMainActivity chat = chatWith("972529998877");
        // One message from each of the two other users is posted to the server before the fetcher
        // starts.
        ServerApi.fetchString("http://msg.chatapp.example/myphone_v1/sendmessage.php?dbname=972529998877&phone=972501112233&msg=hey");
        ServerApi.fetchString("http://msg.chatapp.example/myphone_v1/sendmessage.php?dbname=972541234567&phone=972501112233&msg=yo");

        BackgroundFetcher fetcher = Robolectric.buildService(BackgroundFetcher.class).create().get();
        // Binding starts the fetcher's work; onUnbind is in finally so it runs even when an
        // assertion fails.
        fetcher.onBind(new Intent());
        try {
            waitFor(() -> messages(chat) == 1);
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            waitFor(() -> shadowOf(nm).getNotification(1) != null);
            // The sender has no address-book entry, so the notification shows the number.
            assertEquals("972541234567: yo", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
        } finally {
            fetcher.onUnbind(new Intent());
        }
    }
}
