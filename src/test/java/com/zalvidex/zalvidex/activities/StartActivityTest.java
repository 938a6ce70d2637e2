/*
 * Checks where the launcher routes. On a fresh install it sends the user to the welcome page,
 * whose last button leads back to the launcher, and a launch that is not registered goes on to
 * registration. A registered user reaches the main screen and also starts push registration. The
 * second test removes the active network and expects a warning toast, with routing still going
 * ahead.
 */
package com.zalvidex.zalvidex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.zalvidex.zalvidex.AppHarness;
import com.zalvidex.zalvidex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends AppHarness {

    @Test
    public void firstRunGoesToWelcomeThenRegistrationThenMain() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        Intent welcomeIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());
        assertTrue(start.isFinishing());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        // The button that continues is taken to be the last child of the welcome layout's root
        // view.
        ViewGroup page = (ViewGroup) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
        page.getChildAt(page.getChildCount() - 1).performClick();
        Intent again = shadowOf(welcome).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), again.getComponent().getClassName());

        assertEquals(".activities.RegistrationActivity", next(Robolectric.buildActivity(StartActivity.class, again).setup().get()));

        user("972501112233", true);
        // The stored push registration id is removed, and commit writes at once, so this launch
        // must also start the REGISTER service.
        app.getSharedPreferences("zalvidex", 0).edit().remove("deviceRegistrationID").commit();
        assertEquals(".activities.MainActivity", next(Robolectric.setupActivity(StartActivity.class)));
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void warnsWithoutANetworkAndStillRoutes() {
        // A null active network is how Robolectric reports no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        assertEquals(start.getString(R.string.nowificonnection), ShadowToast.getTextOfLatestToast());
        assertEquals(".activities.WelcomeActivity", next(start));
    }
}
