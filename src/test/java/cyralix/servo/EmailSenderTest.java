/*
 * Checks what happens when a user messages the creator of an offer and that creator has no push
 * token. The test signs in, registers a seller account, stores an offer created by that seller,
 * opens it from the main screen and sends a message. AppDriver.records then reads what the /emails
 * endpoint received for the seller's address, and checks that nothing reached /send. The @After
 * hook deletes the stored offers so later tests do not list them.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class EmailSenderTest {

    @After
    public void deleteStoredOffers() {
        AppDriver.deleteStoredOffers();
    }

    @Test
    public void creatorWithoutPushTokenIsMailedTheMessageThroughTheEmailEndpoint() throws Exception {
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        String tag = Long.toString(System.nanoTime(), 36);
        String sellerEmail = "bike." + tag + "@example.com";
        // The seller's name is its unique e-mail address, which is what the mail's recipients
        // field is matched against. sendSms(false) is part of the account.
        UserProfile seller = AppDriver.account(new UserProfile().setName(sellerEmail).setCreatorName("Bike Seller")
                .setSendSms(false));
        Offer offer = AppDriver.storeOffer(new Offer().setName("Road bike " + tag).setCategory(415).setAmount(15f)
                .setCreator(seller.getKey().getId()));
        OfferDetailsActivity details = AppDriver.openOffer(main, offer.getName());

        AppDriver.messageCreator(details, "Could you hold it until Friday?");

        // Looks up the /emails records whose recipients field holds the seller's address. Exactly
        // one mail is expected for the one message sent.
        List<JSONObject> mails = AppDriver.records("/emails", "recipients", sellerEmail, 1);
        assertEquals(1, mails.size());
        JSONObject mail = mails.get(0);
        assertEquals("Offeria Notification", mail.getString("subject"));
        assertEquals("rider@example.com", mail.getString("replyToEmail"));
        // The creator field of the mail holds the sender's key id, not the seller's.
        assertEquals(String.valueOf(me.getKey().getId()), mail.getString("creator"));
        String body = mail.getString("body");
        assertTrue(body, body.contains("<strong>Could you hold it until Friday?</strong>"));
        // The body quotes the message in bold and holds the (OfferiaID:n) marker of the offer.
        // This is the same form that the filters screen accepts to search a single offer.
        assertTrue(body, body.contains("(OfferiaID:" + offer.getKey().getId() + ")"));
        // Without a push token there is no instant message, only the e-mail.
        assertEquals(0, AppDriver.records("/send", "to_email", sellerEmail, 0).size());
    }
}
