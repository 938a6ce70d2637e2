/*
 * Checks the push receiver. A registration id is saved in prefs and sent to the server for the
 * registered user, and an unregistration sets both to "". A chat push becomes a notification that
 * names the sender from the address book.
 */
package com.zalvidex.zalvidex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.zalvidex.zalvidex.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest extends AppHarness {

    private void push(String action, String key, String value) {
        // The category of the app's package is added so the broadcast matches the receiver.
        app.sendBroadcast(new Intent(action).addCategory("com.zalvidex.zalvidex").putExtra(key, value));
    }

    @Test
    public void registrationIdGoesToTheServerAndUnregisteringSendsAnEmptyToken() {
        user("972501112233", true);
        // Removing the id that user() set means the first wait can only succeed on the newly
        // pushed one.
        Prefs.get(app).edit().remove("deviceRegistrationID").commit();
        push("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-42");
        waitFor(() -> "reg-42".equals(Prefs.get(app).getString("deviceRegistrationID", null)));
        assertEquals("reg-42", server.user("972501112233").pushToken);

        push("com.google.android.c2dm.intent.REGISTRATION", "unregistered", "com.zalvidex.zalvidex");
        waitFor(() -> "".equals(Prefs.get(app).getString("deviceRegistrationID", null)));
        assertEquals("", server.user("972501112233").pushToken);
    }

    @Test
    public void chatPushBecomesANotification() {
        addContact("Ann Cohen", "+972 52 999 8877");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.zalvidex.zalvidex")
                .putExtra("collapse_key", "chat").putExtra("callerid", "972529998877").putExtra("msg", "hello"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(nm).getNotification(1) != null);
        // The caller id "972529998877" matches the contact's formatted number, so the notification
        // shows the name rather than the number.
        assertEquals("Ann Cohen: hello", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
    }
}
