/*
 * Exercises the app's content provider through a ContentResolver, on the message table and the
 * profile table of conversations, after AppDriver starts the main screen. Each test builds a
 * partner address made unique by the nanosecond clock in base 36, so rows left by other tests
 * never match its selection. conversation() builds the values an insert carries, and profile()
 * reads one conversation row back as ContentValues, or null when none exists. Inserting for a
 * partner that already has a row updates that row rather than adding one.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import cyralix.sliding_drawer.MainActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    @Test
    public void messagesAndConversationsAreInsertedQueriedUpdatedAndDeleted() throws Exception {
        MainActivity main = AppDriver.start();
        ContentResolver resolver = main.getApplicationContext().getContentResolver();
        // Base 36 keeps the unique part short. The partner address is the key that both tables are
        // selected by below.
        String partner = "partner." + Long.toString(System.nanoTime(), 36) + "@example.com";

        ContentValues message = new ContentValues();
        message.put("msg", "See you at 8");
        message.put("img", "");
        message.put("email", "rider@example.com");
        message.put("email2", partner);
        Uri messageUri = resolver.insert(DataProvider.getMessagesUri(), message);
        // For a new partner, insert returns a row URI, which is used later to update that one row
        // directly.
        Uri profileUri = resolver.insert(DataProvider.getProfileUri(), conversation(partner, "Pat", 0));

        message.put("msg", "See you at 9");
        // An update through a row URI with no selection touches only that row, so exactly 1 is
        // reported.
        assertEquals(1, resolver.update(messageUri, message, null, null));
        try (Cursor row = resolver.query(DataProvider.getMessagesUri(), null, "email2 = ?", new String[]{partner}, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("See you at 9", row.getString(row.getColumnIndexOrThrow("msg")));
            // The test never puts an at column, so its value must come from the provider or the
            // table on insert.
            assertNotNull(row.getString(row.getColumnIndexOrThrow("at")));
        }
        ContentValues rename = new ContentValues();
        rename.put("name", "Pat Smith");
        assertEquals(1, resolver.update(profileUri, rename, null, null));
        assertEquals("Pat Smith", profile(resolver, partner).getAsString("name"));

        assertEquals(1, resolver.delete(messageUri, null, null));
        // The conversation is removed by a selection on the table URI rather than by its row URI,
        // so both forms of delete are covered.
        assertEquals(1, resolver.delete(DataProvider.getProfileUri(), "email = ?", new String[]{partner}));
        // Querying the deleted message's own URI must now give an empty cursor.
        try (Cursor rows = resolver.query(messageUri, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        assertNull(profile(resolver, partner));
    }

    @Test
    public void providerAnswersItsOwnUrisFromTheAppsStart() throws Exception {
        // A fresh process: nothing has asked DataProvider for its URIs yet.
        Field matcher = DataProvider.class.getDeclaredField("uriMatcher");
        matcher.setAccessible(true);
        matcher.set(null, null);
        MainActivity main = AppDriver.start();

        // The authority is written out as package name plus .provider, so that getMessagesUri and
        // getProfileUri are not called before the query.
        try (Cursor rows = main.getContentResolver().query(
                Uri.parse("content://" + main.getPackageName() + ".provider/profile"), null, null, null, null)) {
            assertNotNull(rows);
        }
    }

    @Test
    public void knownPartnerIsUpdatedInPlaceCountingUnreadAndAllMessages() throws Exception {
        MainActivity main = AppDriver.start();
        ContentResolver resolver = main.getContentResolver();
        String partner = "known." + Long.toString(System.nanoTime(), 36) + "@example.com";

        assertNotNull(resolver.insert(DataProvider.getProfileUri(), conversation(partner, "Pat", 0)));
        ContentValues received = conversation(partner, "Pat Smith", 1);
        received.put("offer_id", 42L);
        // Notifications are counted relative to those earlier inserts already caused, so only the
        // two updates are measured.
        int notified = shadowOf(resolver).getNotifiedUris().size();
        // For a known email the insert updates in place and returns the table URI itself, not a
        // new row URI. Repeating it tests that the update is applied twice.
        assertEquals(DataProvider.getProfileUri(), resolver.insert(DataProvider.getProfileUri(), received));
        assertEquals(DataProvider.getProfileUri(), resolver.insert(DataProvider.getProfileUri(), received));
        // the conversation lists watching the table hear of both updates
        assertEquals(notified + 2, shadowOf(resolver).getNotifiedUris().size());

        ContentValues row = profile(resolver, partner);
        assertEquals("Pat Smith", row.getAsString("name"));
        assertEquals(42L, (long) row.getAsLong("offer_id"));
        // Traced: the first insert left is_unread 0 and count 1. Each of the two received inserts
        // adds 1 to both, giving 2 and 3, while name and offer_id take the newest values, 42
        // replacing 7.
        assertEquals(2, (int) row.getAsInteger("is_unread"));
        assertEquals(3, (int) row.getAsInteger("count"));

        // Sending a reply marks the conversation read.
        resolver.insert(DataProvider.getProfileUri(), conversation(partner, "Pat Smith", 0));
        row = profile(resolver, partner);
        // An insert with is_unread 0 sets the unread count back to 0, yet it still counts as a
        // message, raising count from 3 to 4.
        assertEquals(0, (int) row.getAsInteger("is_unread"));
        assertEquals(4, (int) row.getAsInteger("count"));
    }

    @Test
    public void receiptsOnlyStampTheirTimeAndAreNotCountedAsMessages() throws Exception {
        MainActivity main = AppDriver.start();
        ContentResolver resolver = main.getContentResolver();
        String partner = "receipts." + Long.toString(System.nanoTime(), 36) + "@example.com";
        resolver.insert(DataProvider.getProfileUri(), conversation(partner, "Pat", 1));

        ContentValues read = new ContentValues();
        read.put("email", partner);
        read.put("read_receipt_timestamp", 20260101120000L);
        // Values holding only email and one receipt timestamp change just that column of the
        // existing row.
        resolver.insert(DataProvider.getProfileUri(), read);
        ContentValues delivered = new ContentValues();
        delivered.put("email", partner);
        delivered.put("received_receipt_timestamp", 20260101110000L);
        resolver.insert(DataProvider.getProfileUri(), delivered);

        ContentValues row = profile(resolver, partner);
        assertEquals(20260101120000L, (long) row.getAsLong("read_receipt_timestamp"));
        assertEquals(20260101110000L, (long) row.getAsLong("received_receipt_timestamp"));
        // Name, is_unread and count stay as the first insert left them, 1 unread of 1 message, so
        // the receipts counted as no messages.
        assertEquals("Pat", row.getAsString("name"));
        assertEquals(1, (int) row.getAsInteger("is_unread"));
        assertEquals(1, (int) row.getAsInteger("count"));
    }

    /** A conversation entry as MessageSender (is_unread 0) or a received message (1) writes it. */
    private static ContentValues conversation(String email, String name, int isUnread) {
        ContentValues values = new ContentValues();
        values.put("email", email);
        values.put("my_email", "rider@example.com");
        values.put("name", name);
        values.put("reg_id", "reg-" + email);
        // Every entry carries offer_id 7 and a last_timestamp of the moment it was built. A later
        // insert can override either one.
        values.put("offer_id", 7L);
        values.put("last_timestamp", ServoUtils.currentTimestamp());
        values.put("is_unread", isUnread);
        return values;
    }

    /**
     * Returns null when no row matches. Otherwise it asserts that the email is unique among
     * conversations and copies the first row's columns into new ContentValues.
     */
    private static ContentValues profile(ContentResolver resolver, String email) {
        try (Cursor cursor = resolver.query(DataProvider.getProfileUri(), null, "email = ?", new String[]{email}, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            assertEquals(1, cursor.getCount());
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            return row;
        }
    }
}
