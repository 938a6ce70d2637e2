/*
 * Loads contacts from stubs/contacts.txt and launches the start activity with the launcher's
 * action and category. It then builds each activity the current one starts, until no activity is
 * started or the next intent names no component. The text of every visible TextView on the last
 * screen is printed depth-first.
 */
package com.zalvidex.zalvidex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvidex.zalvidex.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app as the launcher would, with the server and contacts stand-ins, follows each
 * activity it starts and prints the screen it lands on. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/contacts.txt"))) {
            // Each line holds a name and a number separated by a comma.
            String[] contact = line.split(",");
            addContact(contact[0], contact[1]);
        }
        Activity screen = null;
        Intent intent = new Intent(app, StartActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // An intent without a component cannot be built as an activity class, so the walk stops
        // before it.
        while (intent != null && intent.getComponent() != null) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = shadowOf(screen).getNextStartedActivity();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning here also skips every child of a view that is not visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
