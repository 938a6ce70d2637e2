/*
 * Tests the contact screens for a device registered as 972501112233, with two numbers for Ann and
 * one for Bob in the address book. One DB contact links Ann's mobile number to the app.
 * ZalvidexListActivity lists only linked contacts, ContactListActivity shows one row per name with
 * a marker for users, and SingleContactInfoActivity shows one contact's numbers with call, chat
 * and invite actions. Lists reload on the sync-done broadcast, and each filter is checked by
 * waiting for the row count.
 */
package com.zalvidex.zalvidex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvidex.zalvidex.AppHarness;
import com.zalvidex.zalvidex.R;
import com.zalvidex.zalvidex.model.ContactInfo;
import com.zalvidex.zalvidex.model.DB;
import com.zalvidex.zalvidex.services.SyncContacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest extends AppHarness {

    @Before
    public void contacts() {
        user("972501112233", true);
        addContact("Ann Cohen", "+972 52-999-8877");
        addContact("Ann Cohen", "03-555-1234");
        addContact("Bob Levi", "054-123-4567");
        // The full number is "972529998877", the short form "9998877" and the version "1"; Ann's
        // "+972 52-999-8877" is the matching address-book number.
        new DB(app).contactAdd("972529998877", "9998877", "Bro", "1");
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view each time, with no convertView to reuse.
        return list.getAdapter().getView(position, null, list);
    }

    private static void filter(ListView list, EditText search, String text, int rows) {
        search.setText(text);
        // Filtering finishes asynchronously, so the row count is polled rather than read right
        // after setText.
        waitFor(() -> list.getAdapter().getCount() == rows);
    }

    /** Each bind of the row shows the letter header, whatever was bound before. */
    private static void assertHeader(ListView list, int position) {
        assertEquals(View.VISIBLE, row(list, position).findViewById(R.id.txtIndex).getVisibility());
        assertEquals(View.VISIBLE, row(list, position).findViewById(R.id.txtIndex).getVisibility());
    }

    @Test
    public void zalvidexListShowsOnlyUsersFiltersOpensAndSyncsAgain() {
        ZalvidexListActivity users = Robolectric.setupActivity(ZalvidexListActivity.class);
        ListView list = users.getListView();
        // Only Ann has a DB contact, so Bob is not listed.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ann Cohen", ((TextView) row(list, 0).findViewById(R.id.contact_name)).getText().toString());
        assertHeader(list, 0);
        EditText search = users.findViewById(R.id.search_box);
        filter(list, search, "bob", 0);
        // "ANN" still matches Ann Cohen, so the filter ignores case.
        filter(list, search, "ANN", 1);

        list.performItemClick(list, 0, 0);
        Intent open = shadowOf(users).getNextStartedActivity();
        // The info screen is opened with the contact id as a string.
        assertEquals("1", open.getStringExtra("contactid"));

        filter(list, search, "", 1);
        // A second DB contact, with an empty name, is added directly; the broadcast is what makes
        // the list reload to two rows.
        new DB(app).contactAdd("972541234567", "1234567", "", "1");
        app.sendBroadcast(new Intent("com.myphone.contacts.sync.done"));
        waitFor(() -> list.getAdapter().getCount() == 2);

        shadowOf(users).clickMenuItem(R.id.mnuSync);
        // The sync menu empties the stored contacts at once, starts SyncContacts and asks the
        // server to delete the uploaded contacts but keep the user (all=0).
        assertEquals(0, new DB(app).contactGetContacts().getCount());
        assertEquals(SyncContacts.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        waitFor(() -> server.log.stream().anyMatch(l -> l.startsWith("deluser.php") && l.contains("all=0")));
    }

    @Test
    public void contactListHasOneRowPerNameMarksUsersAndFilters() {
        ContactListActivity contacts = Robolectric.setupActivity(ContactListActivity.class);
        ListView list = contacts.getListView();
        // Ann's two phone rows become one row, which shows her first number.
        assertEquals(2, list.getAdapter().getCount());
        View ann = row(list, 0);
        assertEquals("Ann Cohen", ((TextView) ann.findViewById(R.id.contact_name)).getText().toString());
        assertEquals("+972 52-999-8877", ((TextView) ann.findViewById(R.id.phone_number)).getText().toString());
        assertEquals(View.VISIBLE, ann.findViewById(R.id.txtHasZalvidex).getVisibility());
        // Bob has no DB contact, so his marker is INVISIBLE rather than shown.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.txtHasZalvidex).getVisibility());
        assertHeader(list, 1);

        list.performItemClick(row(list, 1), 1, 1);
        // Bob's row opens the info screen with contactid "2".
        assertEquals("2", shadowOf(contacts).getNextStartedActivity().getStringExtra("contactid"));
        // "lev" matches only Bob Levi.
        filter(list, contacts.findViewById(R.id.search_box), "lev", 1);

        addContact("Dana Levin", "053-000-1111");
        app.sendBroadcast(new Intent("com.myphone.contacts.sync.done"));
        // After the broadcast reloads the list, Dana Levin also matches "lev".
        waitFor(() -> contacts.getListView().getAdapter().getCount() == 2);

        // another contact of the same name keeps its own row; a contact without a name gets one too
        addContact("Dana Levin", "053-000-3333", 9L);
        addContact(null, "053-000-2222", 8L);
        // With the filter cleared there are five rows: Ann, Bob, two Dana Levin rows and the
        // contact without a name.
        filter(list, contacts.findViewById(R.id.search_box), "", 5);
    }

    private void addContact(String name, String number, long contactId) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        // Setting CONTACT_ID explicitly lets a row with a repeated name belong to a separate
        // contact.
        values.put(Phone.CONTACT_ID, contactId);
        app.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    @Test
    public void contactInfoPutsZalvidexFirstAndOffersCallChatAndInvite() {
        ActivityController<SingleContactInfoActivity> screen = Robolectric.buildActivity(SingleContactInfoActivity.class,
                new Intent(app, SingleContactInfoActivity.class).putExtra("contactid", "1")).setup();
        SingleContactInfoActivity ann = screen.get();
        ListView numbers = ann.findViewById(R.id.contactList);
        // These rows are the app's entry plus Ann's two phone numbers.
        assertEquals(3, numbers.getAdapter().getCount());
        assertEquals("Zalvidex", ((TextView) row(numbers, 0).findViewById(R.id.contactEntryDesc)).getText().toString());
        // Invite is hidden because Ann already uses the app.
        assertEquals(View.GONE, ann.findViewById(R.id.btnInvite).getVisibility());
        row(numbers, 0).findViewById(R.id.imgSms).performClick();
        Intent chat = shadowOf(ann).getNextStartedActivity();
        assertEquals(ChatMainActivity.class.getName(), chat.getComponent().getClassName());
        // The chat receives a ContactInfo whose number is the DB contact's full number.
        assertEquals("972529998877", ((ContactInfo) chat.getSerializableExtra("contactinfo")).number);

        // the screen reused for a contact who is not on Zalvidex
        SingleContactInfoActivity bob = screen.newIntent(new Intent(app, SingleContactInfoActivity.class).putExtra("lookup", "lookup-2")).get();
        assertEquals(View.VISIBLE, bob.findViewById(R.id.btnInvite).getVisibility());
        numbers = bob.findViewById(R.id.contactList);
        assertEquals(1, numbers.getAdapter().getCount());
        row(numbers, 0).findViewById(R.id.imgPhone).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Calling a number that has no app entry shows this alert, with a neutral button.
        assertEquals(bob.getString(R.string.alert_novoypi), shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

        // The latch holds back the server's reply, so the assertion after the click shows that the
        // click returned before the invite request finished.
        server.hold = new CountDownLatch(1);
        bob.findViewById(R.id.btnInvite).performClick();
        assertNull(shadowOf(bob).peekNextStartedActivity()); // the screen does not wait for the server
        server.hold.countDown();
        waitFor(() -> shadowOf(bob).peekNextStartedActivity() != null);
        assertTrue(server.log.stream().anyMatch(l -> l.startsWith("invstat.php") && l.contains("phone=054-123-4567")));
        // Once the invite status has reached the server, an SMS intent addressed to Bob's number
        // is started.
        assertEquals("smsto:054-123-4567", shadowOf(bob).getNextStartedActivity().getDataString());

        SingleContactInfoActivity stranger = Robolectric.buildActivity(SingleContactInfoActivity.class,
                new Intent(app, SingleContactInfoActivity.class).putExtra("voypinum", "972530000000")).setup().get();
        assertEquals("972530000000", text(stranger, R.id.txtContactName));
        assertEquals(1, ((ListView) stranger.findViewById(R.id.contactList)).getAdapter().getCount());
    }
}
