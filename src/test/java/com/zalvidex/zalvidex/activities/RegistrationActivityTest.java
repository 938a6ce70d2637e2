/*
 * Exercises phone registration against the harness's server. A new number registers at once, and a
 * known number goes through the SMS-code view. Declining contacts access rolls the registration
 * back, and a too-short number or an unrecognised server reply is handled. Every test starts from
 * open(), which returns only once the country-code field reads +972. register() types a number and
 * taps the button, and waitForDialog() blocks until the expected alert is showing. press() answers
 * that alert and drains the main looper so the button's effects are in place before the next
 * assertion.
 */
package com.zalvidex.zalvidex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.sun.net.httpserver.HttpServer;
import com.zalvidex.zalvidex.AppHarness;
import com.zalvidex.zalvidex.R;
import com.zalvidex.zalvidex.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest extends AppHarness {

    private RegistrationActivity open() {
        RegistrationActivity registration = Robolectric.setupActivity(RegistrationActivity.class);
        waitFor(() -> text(registration, R.id.txtCounteryCode).equals("+972"));
        return registration;
    }

    private static void register(RegistrationActivity registration, String phone) {
        ((EditText) registration.findViewById(R.id.edtPhoneNumber)).setText(phone);
        registration.findViewById(R.id.btnRegister).performClick();
    }

    /**
     * A message of 0 means the literal invalid-number text; any other value is a string resource
     * id resolved through the dialog's own context. The null check comes first because an alert
     * can be showing with no message set.
     */
    private static void waitForDialog(int message) {
        waitFor(() -> {
            Dialog dialog = ShadowAlertDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage() != null
                    && shadowOf((AlertDialog) dialog).getMessage().toString().equals(message == 0 ? "Illegal phone number"
                            : dialog.getContext().getString(message));
        });
    }

    /**
     * Idling the main looper runs whatever the click posted, so its effects are visible to the
     * caller's next assertion.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newNumberIsRegisteredAndGoesOnToStart() {
        RegistrationActivity registration = open();
        // The dashes are dropped and the leading 0 becomes the 972 prefix: 050-111-2233 is stored
        // as 972501112233, as the prephone check shows.
        register(registration, "050-111-2233");
        waitForDialog(R.string.accesscontactapproval);
        assertTrue(Prefs.get(app).getBoolean("isregistered", false));
        assertEquals("972501112233", Prefs.get(app).getString("prephone", null));
        // The saved regcode must equal the code the fake server issued for that number.
        assertEquals(server.user("972501112233").code, Prefs.get(app).getString("regcode", null));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(".activities.StartActivity", next(registration));
        assertTrue(registration.isFinishing());
    }

    @Test
    public void knownNumberAsksForTheSmsCodeUntilItIsRight() {
        // The number is already known to the server, so registration switches to the code-entry
        // view, child 1, instead of finishing.
        user("972501112233", false);
        RegistrationActivity registration = open();
        register(registration, "0501112233");
        ViewSwitcher switcher = registration.findViewById(R.id.viewSwitcher);
        waitFor(() -> switcher.getDisplayedChild() == 1);
        assertEquals("A code was sent to 972501112233", text(registration, R.id.txtCodeSentTo));

        registration.findViewById(R.id.btnSendAgainSms).performClick();
        // The resend request can only be seen in the server log, so the test polls until a
        // resendcode.php line with media=sms appears.
        waitFor(() -> server.log.stream().anyMatch(l -> l.startsWith("resendcode.php") && l.contains("media=sms")));
        registration.findViewById(R.id.btnSendAgainEmail).performClick();
        assertTrue(shadowOf(registration).getNextStartedActivity().getDataString().startsWith("mailto:support@mail.example?subject=no code"));

        ((EditText) registration.findViewById(R.id.edtSMSCode)).setText("9999");
        registration.findViewById(R.id.btnDoneSMS).performClick();
        waitForDialog(R.string.badsmscode);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Prefs.get(app).getBoolean("isregistered", false));

        ((EditText) registration.findViewById(R.id.edtSMSCode)).setText("1234");
        registration.findViewById(R.id.btnDoneSMS).performClick();
        waitForDialog(R.string.accesscontactapproval);
        assertTrue(Prefs.get(app).getBoolean("isregistered", false));

        // Cancel returns to the phone-entry view, child 0.
        registration.findViewById(R.id.btnCancelSMS).performClick();
        assertEquals(0, switcher.getDisplayedChild());
    }

    @Test
    public void declinedContactsAccessUndoesTheRegistration() {
        RegistrationActivity registration = open();
        register(registration, "0501112233");
        waitForDialog(R.string.accesscontactapproval);
        // Both reads default to true. The assertions therefore pass only if the keys are present
        // and set to false, not just removed.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(Prefs.get(app).getBoolean("isregistered", true));
        assertFalse(Prefs.get(app).getBoolean("saw.welcome", true));
        assertTrue(registration.isFinishing());
    }

    @Test
    public void shortNumberIsRefusedAndAnUnknownAnswerShowsTheErrorScreen() throws Exception {
        RegistrationActivity registration = open();
        // Five digits is too short, so the locally built "Illegal phone number" alert is expected
        // and nothing is stored.
        register(registration, "12345");
        waitForDialog(0);
        assertFalse(Prefs.get(app).getBoolean("isregistered", false));

        // A throwaway HTTP server on a free loopback port (port 0) answers every path with a reply
        // the app does not recognise. The system property then points the app at that server.
        HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        odd.createContext("/", exchange -> {
            byte[] body = "later\n\n972501112233".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        odd.start();
        System.setProperty("zalvidex.server", "http://127.0.0.1:" + odd.getAddress().getPort());
        try {
            register(registration, "0501112233");
            waitFor(() -> ".activities.ErrorActivity".equals(next(registration)));
        } finally {
            odd.stop(0);
        }
    }
}
