/*
 * Exercises the contact button of an offer screen. It covers a chooser with instant message, SMS
 * and call, the message dialog and its checks, the sign-in prompt, and a group creator messaging
 * every member. openSellersOffer builds the seller and offer and fills the seller and screen
 * fields, which contact and the tests then use, so it must run first. Results are read from push
 * records under the seller's id, emails to her name, toasts, and the intents Robolectric records
 * as started.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import cyralix.host.StartApp;
import cyralix.ridesofferia.R;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import cyralix.sliding_drawer.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: contacting an offer's creator from the offer screen (message, SMS, call). */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own tag for account
     * names, push ids and offer names.
     */
    private final String tag = Long.toString(System.nanoTime());
    private UserProfile seller;
    private OfferDetailsActivity screen;

    @After
    public void deleteStoredOffers() {
        AppDriver.deleteStoredOffers();
    }

    /** A seller (with a phone that takes SMS when one is given, and a push id) and her offer, opened by the signed-in user. */
    private void openSellersOffer(String phone, boolean signIn) throws Exception {
        // The SMS flag is true only when a phone is passed.
        seller = AppDriver.account(new UserProfile().setName("seller." + tag + "@example.com").setCreatorName("Sue Seller")
                .setPhone(phone).setSendSms(phone != null).setRegId("reg-" + tag));
        AppDriver.storeOffer(new Offer().setName("Bike " + tag).setCategory(409).setAmount(80f)
                .setCreator(seller.getKey().getId()));
        MainActivity main = AppDriver.start();
        if (signIn) {
            AppDriver.signIn(main);
        }
        // Opens the offer by its name, which carries the tag, so an offer stored by another test
        // is not picked.
        screen = AppDriver.openOffer(main, "Bike " + tag);
    }

    private Dialog contact() throws Exception {
        // rect1 is the contact area of the offer screen, and whatever chooser or alert it opens is
        // the latest dialog.
        AppDriver.tap(screen.findViewById(R.id.rect1));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Types the text into the description field and taps update to send it.
     */
    private void send(Dialog messageDialog, String text) throws Exception {
        ((EditText) messageDialog.findViewById(R.id.description)).setText(text);
        messageDialog.findViewById(R.id.update).performClick();
        StartApp.settle();
    }

    @Test
    public void instantMessageToTheCreatorReachesTheMessagingServerAndHerMailbox() throws Exception {
        openSellersOffer("5405550199", true);
        // button1 of the chooser is the instant message option, and its label is checked before
        // the click.
        Button viaMessage = contact().findViewById(R.id.button1);
        assertEquals("Via Instant Message", viaMessage.getText().toString());
        viaMessage.performClick();
        send(ShadowDialog.getLatestDialog(), "Is the bike still there? " + tag);

        assertEquals("Message sent!", ShadowToast.getTextOfLatestToast());
        List<JSONObject> sent = AppDriver.records("/send", "to_reg_id", "reg-" + tag, 1);
        assertEquals(1, sent.size());
        assertEquals("Is the bike still there? " + tag, sent.get(0).getString("msg"));
        // The sender is the device's account, both in the push record and as the email's reply-to
        // address.
        assertEquals(StartApp.DEVICE_ACCOUNT, sent.get(0).getString("from_email"));
        JSONObject mail = AppDriver.lastEmailTo(seller.getName());
        assertTrue(mail.getString("body").contains("Is the bike still there? " + tag));
        assertEquals(StartApp.DEVICE_ACCOUNT, mail.getString("replyToEmail"));
    }

    @Test
    public void smsAndCallOpenTheDeviceAppsWithTheCreatorsNumber() throws Exception {
        openSellersOffer("5405550199", true);
        // button2 starts the SMS app. The intent carries the seller's number as address and a body
        // that names the offer and ends in a space.
        contact().findViewById(R.id.button2).performClick();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("5405550199", sms.getStringExtra("address"));
        assertEquals("Hi, regarding your offer on Rides Offeria: Bike " + tag + " ", sms.getStringExtra("sms_body"));

        // button3 starts the dialer with a tel: URI of the same number. Each started intent is
        // taken from Robolectric's queue in order.
        contact().findViewById(R.id.button3).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:5405550199"), call.getData());
    }

    @Test
    public void messageDialogRefusesEmptyAndRepeatedMessages() throws Exception {
        openSellersOffer(null, true);
        // Without a phone for SMS the message dialog opens at once.
        Dialog messageDialog = AppDriver.messageCreator(screen, "   ");
        // Three spaces count as too short, and the dialog stays open.
        assertEquals("Message too short!", ShadowToast.getTextOfLatestToast());
        assertTrue(messageDialog.isShowing());

        String same = "Would you take sixty dollars for it " + tag;
        send(messageDialog, same);
        // Sends the same text twice more: only two of the three identical messages reach /send,
        // and the latest toast is the refusal.
        AppDriver.messageCreator(screen, same);
        AppDriver.messageCreator(screen, same);
        assertEquals("Sorry!  You cannot send the same message multiple times.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, AppDriver.records("/send", "to_reg_id", "reg-" + tag, 2).size());
    }

    @Test
    public void contactAsksToSignInFirst() throws Exception {
        openSellersOffer("5405550199", false);
        contact();
        assertEquals("Please sign in to contact other Offeria members.  Would you like to sign in now?",
                AppDriver.latestAlertMessage());
    }

    @Test
    public void groupCreatorMessagesEveryMemberAtOnce() throws Exception {
        // The device account is stored as a user, so the signed-in user is the group's creator.
        UserProfile me = AppDriver.account(new UserProfile().setName(StartApp.DEVICE_ACCOUNT));
        UserProfile ann = AppDriver.account(new UserProfile().setName("ann." + tag + "@example.com").setCreatorName("Ann")
                .setRegId("reg-ann" + tag));
        UserProfile ben = AppDriver.account(new UserProfile().setName("ben." + tag + "@example.com").setCreatorName("Ben")
                .setRegId("reg-ben" + tag));
        // Creates a category 600 offer at $0, which Ann and Ben join with bids of 0 that are not
        // accepted.
        Offer group = AppDriver.storeOffer(new Offer().setName("Run club " + tag).setCategory(600).setAmount(0f)
                .setCreator(me.getKey().getId()));
        AppDriver.bid(ann, group, 0f, false);
        AppDriver.bid(ben, group, 0f, false);
        MainActivity main = AppDriver.start();
        AppDriver.signIn(main);
        screen = AppDriver.openOffer(main, "Run club " + tag);
        ListView members = screen.findViewById(R.id.ParticipantsList);
        // getView builds the row at position 1 to pass as the clicked view, and the click opens
        // the message dialog.
        members.performItemClick(members.getAdapter().getView(1, null, members), 1, 1);
        StartApp.settle();

        Dialog messageDialog = ShadowDialog.getLatestDialog();
        ((CheckBox) messageDialog.findViewById(R.id.isBurstMessageCheckBox)).setChecked(true);
        send(messageDialog, "Meet at the park gate " + tag);
        assertEquals(1, AppDriver.records("/send", "to_reg_id", "reg-ann" + tag, 1).size());
        assertEquals(1, AppDriver.records("/send", "to_reg_id", "reg-ben" + tag, 1).size());
    }
}
