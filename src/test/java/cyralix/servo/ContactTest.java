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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: contacting an offer's creator from the offer screen (message, SMS, call). */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    private final String tag = Long.toString(System.nanoTime());
    private UserProfile seller;
    private OfferDetailsActivity screen;

    /** A seller (with a phone that takes SMS when one is given, and a push id) and her offer, opened by the signed-in user. */
    private void openSellersOffer(String phone, boolean signIn) throws Exception {
        seller = AppDriver.account("seller." + tag + "@example.com", "Sue Seller", phone, "reg-" + tag);
        AppDriver.postOffer(seller, "Bike " + tag, 409, 80f);
        MainActivity main = AppDriver.start();
        if (signIn) {
            AppDriver.signIn(main);
        }
        screen = AppDriver.openOffer(main, "Bike " + tag);
    }

    private Dialog contact() throws Exception {
        AppDriver.tap(screen.findViewById(R.id.rect1));
        return ShadowDialog.getLatestDialog();
    }

    private void send(Dialog messageDialog, String text) throws Exception {
        ((EditText) messageDialog.findViewById(R.id.description)).setText(text);
        messageDialog.findViewById(R.id.update).performClick();
        StartApp.settle();
    }

    @Test
    public void instantMessageToTheCreatorReachesTheMessagingServerAndHerMailbox() throws Exception {
        openSellersOffer("5405550199", true);
        Button viaMessage = contact().findViewById(R.id.button1);
        assertEquals("Via Instant Message", viaMessage.getText().toString());
        viaMessage.performClick();
        send(ShadowDialog.getLatestDialog(), "Is the bike still there? " + tag);

        assertEquals("Message sent!", ShadowToast.getTextOfLatestToast());
        JSONArray sent = AppDriver.records("/send?to_reg_id=reg-" + tag);
        assertEquals(1, sent.length());
        assertEquals("Is the bike still there? " + tag, sent.getJSONObject(0).getString("msg"));
        assertEquals(StartApp.DEVICE_ACCOUNT, sent.getJSONObject(0).getString("from_email"));
        JSONObject mail = lastEmailTo(seller.getName());
        assertTrue(mail.getString("body").contains("Is the bike still there? " + tag));
        assertEquals(StartApp.DEVICE_ACCOUNT, mail.getString("replyToEmail"));
    }

    @Test
    public void smsAndCallOpenTheDeviceAppsWithTheCreatorsNumber() throws Exception {
        openSellersOffer("5405550199", true);
        contact().findViewById(R.id.button2).performClick();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("5405550199", sms.getStringExtra("address"));
        assertEquals("Hi, regarding your offer on Rides Offeria: Bike " + tag + " ", sms.getStringExtra("sms_body"));

        contact().findViewById(R.id.button3).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:5405550199"), call.getData());
    }

    @Test
    public void messageDialogRefusesEmptyAndRepeatedMessages() throws Exception {
        openSellersOffer(null, true);
        // Without a phone for SMS the message dialog opens at once.
        Dialog messageDialog = contact();
        send(messageDialog, "   ");
        assertEquals("Message too short!", ShadowToast.getTextOfLatestToast());
        assertTrue(messageDialog.isShowing());

        String same = "Would you take sixty dollars for it " + tag;
        send(messageDialog, same);
        send(contact(), same);
        send(contact(), same);
        assertEquals("Sorry!  You cannot send the same message multiple times.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, AppDriver.records("/send?to_reg_id=reg-" + tag).length());
    }

    @Test
    public void contactAsksToSignInFirst() throws Exception {
        openSellersOffer("5405550199", false);
        contact();
        assertEquals("Please sign in to contact other Offeria members.  Would you like to sign in now?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void groupCreatorMessagesEveryMemberAtOnce() throws Exception {
        UserProfile me = AppDriver.account(StartApp.DEVICE_ACCOUNT, null, null, null);
        UserProfile ann = AppDriver.account("ann." + tag + "@example.com", "Ann", null, "reg-ann" + tag);
        UserProfile ben = AppDriver.account("ben." + tag + "@example.com", "Ben", null, "reg-ben" + tag);
        Offer group = AppDriver.postOffer(me, "Run club " + tag, 600, 0f);
        AppDriver.bid(ann, group, 0f, false);
        AppDriver.bid(ben, group, 0f, false);
        MainActivity main = AppDriver.start();
        AppDriver.signIn(main);
        screen = AppDriver.openOffer(main, "Run club " + tag);
        ListView members = screen.findViewById(R.id.ParticipantsList);
        members.performItemClick(members.getAdapter().getView(1, null, members), 1, 1);
        StartApp.settle();

        Dialog messageDialog = ShadowDialog.getLatestDialog();
        ((CheckBox) messageDialog.findViewById(R.id.isBurstMessageCheckBox)).setChecked(true);
        send(messageDialog, "Meet at the park gate " + tag);
        assertEquals(1, AppDriver.records("/send?to_reg_id=reg-ann" + tag).length());
        assertEquals(1, AppDriver.records("/send?to_reg_id=reg-ben" + tag).length());
    }

    private static JSONObject lastEmailTo(String recipient) throws Exception {
        JSONArray emails = AppDriver.records("/emails");
        for (int i = emails.length() - 1; i >= 0; i--) {
            if (recipient.equals(emails.getJSONObject(i).optString("recipients"))) {
                return emails.getJSONObject(i);
            }
        }
        throw new AssertionError("no e-mail to " + recipient);
    }
}
