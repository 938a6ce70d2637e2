/*
 * Base class for the Robolectric tests. Before each test it starts a ServerStub, registers
 * ContactsProviderStub for the contacts authority and gives every media source a fixed duration;
 * after each test it stops the server. Helpers add address-book rows, register users on the server
 * (optionally as this device) and wait for background work by idling the main looper.
 */
package com.zalvidex.zalvidex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.TextView;

import com.zalvidex.stubs.ContactsProviderStub;
import com.zalvidex.stubs.ServerStub;
import com.zalvidex.zalvidex.utils.Prefs;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

/** The host's part for the tests: the server and contacts stand-ins, and the device's media player. */
public abstract class AppHarness {
    protected Application app;
    protected ServerStub server;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ServerStub.start();
        // Registering under "com.android.contacts" makes the app's queries on Phone.CONTENT_URI
        // reach ContactsProviderStub.
        Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
        // Every media source reports a 200 ms duration and no preparation delay, whatever its
        // source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @After
    public void stopHost() {
        server.stop();
    }

    protected void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        app.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    /** A user known to the server; with me, this phone is registered as that user. */
    protected ServerStub.User user(String number, boolean me) {
        ServerStub.User user = new ServerStub.User();
        user.number = number;
        user.code = "1234";
        user.token = "token-" + number;
        // Users are keyed by the last seven digits, so "972501112233" is stored as "1112233".
        server.users.put(number.substring(number.length() - 7), user);
        if (me) {
            // These prefs record that the welcome was seen and that the device is registered as
            // this user, with the user's code and token. commit writes them synchronously before
            // the test goes on.
            Prefs.get(app).edit().putBoolean("saw.welcome", true).putBoolean("isregistered", true)
                    .putString("prephone", number).putString("pre", "+972").putString("regcode", "1234")
                    .putString("randomtoken", user.token).putString("deviceRegistrationID", "push-id").commit();
        }
        return user;
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs work that background threads posted to the main thread, and only
            // then is the condition checked; it is retried every 20 ms and fails after 10 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns; an implicit intent has no
        // component, so its action is returned instead.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName();
    }
}
