/*
 * Drives the main screen under Robolectric: it opens on the tab named in the intent extra, steps
 * through all five tabs to check their order, and checks the stored app version. It then checks
 * which kind of contact sync starts. The two launches run in order and share the harness's fake
 * server, database and preferences. The first launch must leave sync.type at full with no contacts
 * kept. The second launch comes after the server has been given this user's chunk and a contact
 * has been re-added, and it must run an inc sync that keeps that contact.
 */
package com.zalvidex.zalvidex.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalvidex.zalvidex.AppHarness;
import com.zalvidex.zalvidex.model.DB;
import com.zalvidex.zalvidex.services.SyncContacts;
import com.zalvidex.zalvidex.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

    /**
     * Polls until the next recorded service start is the contact sync. Each getNextStartedService
     * call takes one recorded intent off Robolectric's list, so starts of other services are
     * passed over while waiting.
     */
    private void waitForSync() {
        waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            return started != null && started.getComponent().getClassName().equals(SyncContacts.class.getName());
        });
    }

    @Test
    public void showsFiveTabsKeepsTheVersionAndSyncsAsTheServerSays() {
        user("972501112233", true);
        new DB(app).contactAdd("972529998877", "9998877", "Ann", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("tab", "chatlog")).setup().get();
        assertEquals("chatlog", main.getTabHost().getCurrentTabTag());
        String tabs = "";
        // setCurrentTab is needed to read each tab's tag. The space added after every tag is why
        // the expected string below ends in a space.
        for (int i = 0; i < 5; i++) {
            main.getTabHost().setCurrentTab(i);
            tabs += main.getTabHost().getCurrentTabTag() + " ";
        }
        assertEquals("zalvidex callog contacts chatlog more ", tabs);
        assertEquals("1.4", Prefs.get(app).getString("app_version", null));

        // a new version: the server holds no contacts of this user, so the sync starts over
        waitForSync();
        assertEquals("full", Prefs.get(app).getString("sync.type", null));
        assertEquals(0, new DB(app).contactGetContacts().getCount());

        // same version, the server has the contacts: only what changed is synced
        server.user("972501112233").chunks.add("[[\"972529998877\",\"Ann\"]]");
        new DB(app).contactAdd("972529998877", "9998877", "Ann", "1");
        // Started without the tab extra, so the tab that shows is the default one, expected to be
        // contacts.
        main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("contacts", main.getTabHost().getCurrentTabTag());
        waitForSync();
        assertEquals("inc", Prefs.get(app).getString("sync.type", null));
        assertEquals(1, new DB(app).contactGetContacts().getCount());
        assertEquals(1, server.user("972501112233").chunks.size());
    }
}
