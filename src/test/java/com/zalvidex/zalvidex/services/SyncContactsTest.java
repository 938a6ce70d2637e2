/*
 * Runs the contact sync service against the harness's server. It checks that the phone's contacts
 * are uploaded in chunks, that only changed chunks are sent again, and which contacts are kept as
 * app users. A receiver for the sync-done broadcast counts finished runs in done. sync() clears
 * the server log, starts the service and waits for that count to rise, so each run is complete
 * before its uploads are counted.
 */
package com.zalvidex.zalvidex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.zalvidex.zalvidex.AppHarness;
import com.zalvidex.zalvidex.model.DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SyncContactsTest extends AppHarness {
    /**
     * Atomic so that the receiver's increment is seen by the waitFor polling loop.
     */
    private final AtomicInteger done = new AtomicInteger();

    private void sync() {
        int before = done.get();
        server.log.clear();
        Robolectric.buildService(SyncContacts.class).create().startCommand(0, 1);
        waitFor(() -> done.get() > before);
    }

    private long uploads() {
        return server.log.stream().filter(l -> l.startsWith("uploadcontacts.php")).count();
    }

    @Test
    public void sendsOnlyChangedChunksAndStoresTheContactsWhoUseZalvidex() {
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                done.incrementAndGet();
            }
        }, new IntentFilter("com.myphone.contacts.sync.done"));
        user("972501112233", true);
        user("972529998877", false).chunks.add("[[\"972501112233\",\"Bro\"]]");
        user("972541234567", false);
        addContact("Ann Cohen", "+972 52-999-8877");
        addContact("Bob Levi", "+972 54-123-4567");
        // 2 plus 23 gives 25 contacts, and the first sync makes two uploads, so they are split
        // into two chunks.
        for (int i = 0; i < 23; i++) {
            addContact("Friend " + i, "+972 3-555-00" + (10 + i));
        }

        sync();
        assertEquals(2, uploads());
        assertEquals(2, server.user("972501112233").chunks.size());
        DB db = new DB(app);
        // The value comes from the other user's chunk on the server, which lists this phone as
        // Bro. A user with no chunk gets an empty string.
        assertEquals("Bro", db.contactGetContactInfo("972529998877").myNameOnRmote);
        assertEquals("", db.contactGetContactInfo("972541234567").myNameOnRmote);
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0x7d9));

        ContentValues renamed = new ContentValues();
        renamed.put(Phone.DISPLAY_NAME, "Friend Renamed");
        // The renamed contact sits in the second chunk, so only that chunk, index=1, is uploaded
        // again.
        app.getContentResolver().update(Phone.CONTENT_URI, renamed, Phone.DISPLAY_NAME + " = ?", new String[] { "Friend 22" });
        // With this entry gone from the server's users, the next sync keeps one app contact and
        // forgets the other.
        server.users.remove("1234567");
        sync();
        assertEquals(1, uploads());
        assertTrue(server.log.get(0).contains("index=1"));
        assertTrue(server.user("972501112233").chunks.get(1).contains("Friend Renamed"));
        assertEquals(1, db.contactGetContacts().getCount());
        assertNull(db.contactGetContactInfo("972541234567"));

        // Deleting rows with ids above 20 leaves one chunk, so one upload is made and the server
        // ends with one chunk.
        app.getContentResolver().delete(Phone.CONTENT_URI, Phone._ID + " > ?", new String[] { "20" });
        sync();
        assertEquals(1, uploads());
        assertEquals(1, server.user("972501112233").chunks.size());

        // Nothing changed since the last run, so no chunk is uploaded.
        sync();
        assertEquals(0, uploads());
    }
}
