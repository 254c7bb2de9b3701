package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cyralix.host.StartApp;
import cyralix.ridesofferia.R;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import cyralix.sliding_drawer.MainActivity;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailSenderTest {

    @Test
    public void creatorWithoutPushTokenIsMailedTheMessageThroughTheEmailEndpoint() throws Exception {
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        String tag = Long.toString(System.nanoTime(), 36);
        String sellerEmail = "bike." + tag + "@example.com";
        Offer offer = AppDriver.postOfferAs(new UserProfile().setName(sellerEmail).setCreatorName("Bike Seller")
                .setSendSms(false), "Road bike " + tag);
        main.refreshOffers();
        StartApp.settle();
        OfferDetailsActivity details = AppDriver.openOffer(main, "Road bike " + tag);

        AppDriver.messageCreator(details, "Could you hold it until Friday?");

        JSONObject mail = null;
        JSONArray mails = AppDriver.records(new URL(new URL(main.getString(R.string.backend_root_url)), "/emails").toString());
        for (int i = 0; i < mails.length(); i++) {
            if (sellerEmail.equals(mails.getJSONObject(i).getString("recipients"))) {
                assertEquals("one e-mail per message", null, mail);
                mail = mails.getJSONObject(i);
            }
        }
        assertNotNull("no e-mail reached the endpoint", mail);
        assertEquals("Offeria Notification", mail.getString("subject"));
        assertEquals("rider@example.com", mail.getString("replyToEmail"));
        assertEquals(String.valueOf(me.getKey().getId()), mail.getString("creator"));
        String body = mail.getString("body");
        assertTrue(body, body.contains("<strong>Could you hold it until Friday?</strong>"));
        assertTrue(body, body.contains("(OfferiaID:" + offer.getKey().getId() + ")"));
        // Without a push token there is no instant message, only the e-mail.
        JSONArray posted = AppDriver.records(MyApplication.getServerUrl() + "/send");
        for (int i = 0; i < posted.length(); i++) {
            assertTrue(!sellerEmail.equals(posted.getJSONObject(i).optString("to_email")));
        }
    }
}
