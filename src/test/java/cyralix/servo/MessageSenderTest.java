/*
 * Tests MessageSender, which posts a chat message to the backend's /send endpoint and keeps it in
 * the app's DataProvider. One test sends through the offer screen with AppDriver.messageCreator.
 * The others call sendRawMessage or sendMessageFull directly after start. Each test checks both
 * sides: the JSON posted to /send, looked up by to_reg_id, and the message and conversation rows
 * queried through the ContentResolver by the peer's email. Together they show that a picture is
 * posted in numbered parts but stored once whole, that a read receipt is posted but not stored,
 * and that a post the server refused goes out again.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;

import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import cyralix.sliding_drawer.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageSenderTest {

    /**
     * Removes the offers this test stored so later tests don't find them by name.
     */
    @After
    public void deleteStoredOffers() {
        AppDriver.deleteStoredOffers();
    }

    @Test
    public void messageToAnOfferCreatorIsPostedAndKeptWithItsConversation() throws Exception {
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        // A base-36 nanoTime tag keeps emails and regIds unique, so the queries by to_reg_id and
        // email2 match only this test's rows.
        String tag = Long.toString(System.nanoTime(), 36);
        String peerEmail = "lamp." + tag + "@example.com";
        // The peer owns the offer, so messageCreator addresses them. Their regId becomes
        // to_reg_id, and their email becomes to_email.
        UserProfile peer = AppDriver.account(new UserProfile().setName(peerEmail).setCreatorName("Lamp Owner")
                .setRegId("reg-" + tag).setSendSms(false));
        Offer offer = AppDriver.storeOffer(new Offer().setName("Desk lamp " + tag).setCategory(415).setAmount(15f)
                .setCreator(peer.getKey().getId()));
        OfferDetailsActivity details = AppDriver.openOffer(main, offer.getName());

        // The text holds +, =, & and %, and the checks below show it reaches the backend and the
        // database unchanged.
        AppDriver.messageCreator(details, "Still available? 2+2=4, pickup & 100% cash tonight");

        List<JSONObject> posted = AppDriver.records("/send", "to_reg_id", "reg-" + tag, 1);
        assertEquals(1, posted.size());
        JSONObject message = posted.get(0);
        assertEquals("Still available? 2+2=4, pickup & 100% cash tonight", message.getString("msg"));
        assertEquals(me.getRegId(), message.getString("from_reg_id"));
        assertEquals("rider@example.com", message.getString("from_email"));
        assertEquals(peerEmail, message.getString("to_email"));
        // The offer id is posted as the decimal string of its key id.
        assertEquals(String.valueOf(offer.getKey().getId()), message.getString("message_offer_id"));

        ContentResolver resolver = main.getContentResolver();
        // In the messages table, email2 holds the other party's address and email the sender's, as
        // the checks on this row show.
        try (Cursor row = resolver.query(DataProvider.getMessagesUri(), null, "email2 = ?",
                new String[]{peerEmail}, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("Still available? 2+2=4, pickup & 100% cash tonight", row.getString(row.getColumnIndexOrThrow("msg")));
            assertEquals("rider@example.com", row.getString(row.getColumnIndexOrThrow("email")));
        }
        // The profile row is the conversation with the peer. It keeps the peer's creator name,
        // regId and offer id, and is_unread is 0 for a conversation the user's own message began.
        try (Cursor conversation = resolver.query(DataProvider.getProfileUri(), null, "email = ?",
                new String[]{peerEmail}, null)) {
            assertEquals(1, conversation.getCount());
            conversation.moveToFirst();
            assertEquals("Lamp Owner", conversation.getString(conversation.getColumnIndexOrThrow("name")));
            assertEquals("reg-" + tag, conversation.getString(conversation.getColumnIndexOrThrow("reg_id")));
            assertEquals((long) offer.getKey().getId(), conversation.getLong(conversation.getColumnIndexOrThrow("offer_id")));
            assertEquals(0, conversation.getInt(conversation.getColumnIndexOrThrow("is_unread")));
        }
    }

    @Test
    public void pictureSentInChunksIsPostedPartByPartAndKeptOnceWhole() throws Exception {
        MainActivity main = AppDriver.start();
        // The address also serves as the push token (see send), so records are fetched with
        // to_reg_id equal to it.
        String to = "photo." + Long.toString(System.nanoTime(), 36) + "@example.com";
        // A transfer that stopped half way is dropped when the next picture starts at part 0.
        send("1/2:U1RBTEU=", to);
        // Each part is written as index/last index, a colon, then the payload, so 0/2, 1/2 and 2/2
        // make up one picture.
        send("0/2:UElD", to);
        send("1/2:VFVS", to);
        send("2/2:RQ==", to);

        // Every part is posted as sent, including the abandoned one, so four records are expected.
        List<JSONObject> posted = AppDriver.records("/send", "to_reg_id", to, 4);
        assertEquals(4, posted.size());
        // Record 1 is the first part of the second picture, posted unjoined.
        assertEquals("0/2:UElD", posted.get(1).getString("img"));
        try (Cursor rows = main.getContentResolver().query(DataProvider.getMessagesUri(), null, "email2 = ?",
                new String[]{to}, null)) {
            // One row is stored. The lone 1/2 part made none, and the second picture's payloads
            // were joined in order: UElD + VFVS + RQ== gives UElDVFVSRQ==.
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("UElDVFVSRQ==", rows.getString(rows.getColumnIndexOrThrow("img")));
        }
    }

    @Test
    public void readReceiptIsPostedButNotKeptAsAMessage() throws Exception {
        MainActivity main = AppDriver.start();
        String to = "receipt." + Long.toString(System.nanoTime(), 36) + "@example.com";
        // An empty message and image, with a receipt string as the last argument, make this a read
        // receipt.
        MessageSender.sendMessageFull("", "", "reg-me", to, "Rider", "Pat", "rider@example.com", to, 7L, "",
                "20260101120000");

        List<JSONObject> posted = AppDriver.records("/send", "to_reg_id", to, 1);
        // The receipt string is posted under read_receipt.
        assertEquals("20260101120000", posted.get(0).getString("read_receipt"));
        try (Cursor rows = main.getContentResolver().query(DataProvider.getMessagesUri(), null, "email2 = ?",
                new String[]{to}, null)) {
            // No message row is kept for a receipt.
            assertEquals(0, rows.getCount());
        }
        try (Cursor conversations = main.getContentResolver().query(DataProvider.getProfileUri(), null,
                "email = ?", new String[]{to}, null)) {
            // No conversation row is made for it either.
            assertEquals(0, conversations.getCount());
        }
    }

    @Test
    public void aMessageThatTheServerRefusedOnceIsPostedOnTheNextTry() throws Exception {
        AppDriver.start();
        String to = "retry." + Long.toString(System.nanoTime(), 36) + "@example.com";
        // Asks the test backend to refuse one POST to /send.
        AppDriver.backend("POST", "/_test/failures", "1 POST /send");

        // The send is called only once, yet one record reaches the backend. The refused attempt
        // stored nothing, so that record comes from a later try.
        MessageSender.sendRawMessage("Is it still for sale?", "", "reg-me", to, "Rider", "Pat", "rider@example.com", to, 7L);

        List<JSONObject> posted = AppDriver.records("/send", "to_reg_id", to, 1);
        assertEquals(1, posted.size());
        assertEquals("Is it still for sale?", posted.get(0).getString("msg"));
    }

    /** One part of a picture, with the recipient's address as their push token too. */
    private static void send(String part, String to) {
        // Every part carries the same caption, sender, peer and offer id 7; only the part string
        // changes.
        MessageSender.sendRawMessage("Photo of the dent", part, "reg-me", to, "Rider", "Pat",
                "rider@example.com", to, 7L);
    }
}
