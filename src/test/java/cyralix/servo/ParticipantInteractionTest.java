/*
 * Tests the dialog opened by tapping a participant row on an offer. Each test posts a lamp offer,
 * lets chosen accounts bid 35 on it, signs in the device account and opens the offer with its bids
 * shown. It then taps one row and picks an option, reading the outcome from toasts, started
 * intents, stored participants and send records. Which options a row offers depends on whether the
 * viewer is the creator and whose row it is; paying in the app also depends on the payee's bank
 * token.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import cyralix.host.StartApp;
import cyralix.ridesofferia.R;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import cyralix.sliding_drawer.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the offer creator (or a participant) taps a participant row and acts in the interact dialog. */
@RunWith(RobolectricTestRunner.class)
public class ParticipantInteractionTest {

    /**
     * One nanoTime tag per test instance keeps every email, reg id and offer name distinct across
     * tests.
     */
    private final String tag = Long.toString(System.nanoTime());
    /**
     * main, offer and screen are filled by open and read by tapRowOf and the tests, so open must
     * run first.
     */
    private MainActivity main;
    private Offer offer;
    private OfferDetailsActivity screen;

    @After
    public void deleteStoredOffers() {
        AppDriver.deleteStoredOffers();
    }

    /**
     * Every person gets the same phone number with SMS enabled, which lets the SMS test check the
     * address; a null bankToken leaves the person without a bank account.
     */
    private UserProfile person(String who, String bankToken) throws Exception {
        return AppDriver.account(new UserProfile().setName(who + "." + tag + "@example.com").setCreatorName(who)
                .setPhone("5405550177").setSendSms(true).setRegId("reg-" + who + tag).setPlaidBankAccountToken(bankToken));
    }

    /** Posts an offer of this creator; the others bid on it (selected or not); the signed-in user opens it. */
    private void open(UserProfile creator, int category, Object... bidsAndSelections) throws Exception {
        // Every offer here is priced 40 and named with the tag, so openOffer can find it by name.
        offer = AppDriver.storeOffer(new Offer().setName("Lamp " + tag).setCategory(category).setAmount(40f)
                .setCreator(creator.getKey().getId()));
        // Arguments come in pairs, a person followed by a Boolean selection flag; an odd count
        // fails on the missing flag. Every bid is 35.
        for (int i = 0; i < bidsAndSelections.length; i += 2) {
            AppDriver.bid((UserProfile) bidsAndSelections[i], offer, 35f, (Boolean) bidsAndSelections[i + 1]);
        }
        main = AppDriver.start();
        AppDriver.signIn(main);
        screen = AppDriver.openOffer(main, "Lamp " + tag);
        // Shows the bids so the participant rows can be tapped.
        screen.findViewById(R.id.showHideBidsButton).performClick();
    }

    private static UserProfile me() throws Exception {
        // This is the account signIn uses, so passing me() as the creator makes the viewer the
        // offer's creator.
        return AppDriver.account(new UserProfile().setName(StartApp.DEVICE_ACCOUNT));
    }

    /** Taps the participant's row in the offer screen's list; returns the dialog it opened. */
    private Dialog tapRowOf(UserProfile person) throws Exception {
        ListView list = screen.findViewById(R.id.ParticipantsList);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows follow the screen's participants list by index, so the matching row is found
            // there by key id.
            if (screen.participants.get(i).getKey().getId().equals(person.getKey().getId())) {
                // getView builds the row view that performItemClick hands to the list's click
                // listener.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                StartApp.settle();
                return ShadowDialog.getLatestDialog();
            }
        }
        // Failing with the person's name makes a missing bid show who was expected.
        throw new AssertionError("no row for " + person.getName());
    }

    private static void choose(Dialog interact, int option) throws Exception {
        // The radio button picks the action, update runs it, and settle lets the resulting work
        // finish.
        interact.findViewById(option).performClick();
        interact.findViewById(R.id.update).performClick();
        StartApp.settle();
    }

    @Test
    public void creatorSelectsTheBidder() throws Exception {
        UserProfile bidder = person("bidder", null);
        open(me(), 409, bidder, false);
        choose(tapRowOf(bidder), R.id.radio0);

        assertEquals("Bidder selected!  You may need to refresh the participants list.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.participant(offer, bidder).getSelected());
        // Both the stored participant and the screen's own copy must now be selected.
        assertTrue(screen.findParticipantById(bidder.getKey().getId()).getSelected());
    }

    @Test
    public void creatorRatesTheSelectedBidderWithAReviewOfSixTo120Characters() throws Exception {
        UserProfile bidder = person("bidder", null);
        open(me(), 409, bidder, true);
        Dialog interact = tapRowOf(bidder);
        RatingBar stars = interact.findViewById(R.id.ratingBar1);
        EditText review = interact.findViewById(R.id.notes);

        // The first attempt has no rating set, which is checked before the review.
        choose(interact, R.id.radio2);
        assertEquals("Please select a rating first!", ShadowToast.getTextOfLatestToast());
        stars.setRating(4);
        // " great " is seven characters but only five once trimmed, below the minimum of six, so
        // the review length is counted on trimmed text.
        review.setText(" great ");
        choose(interact, R.id.radio2);
        assertEquals("Review too short!", ShadowToast.getTextOfLatestToast());
        review.setText("x".repeat(121));
        choose(interact, R.id.radio2);
        // 121 characters is one over the limit, and the toast reports the current length.
        assertEquals("Review can be 120 characters maximum.\nCurrently 121", ShadowToast.getTextOfLatestToast());
        review.setText("Paid on time, friendly.");
        choose(interact, R.id.radio2);

        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
        UserProfile rated = AppDriver.participant(offer, bidder);
        assertEquals(4f, rated.getRating(), 0f);
        assertEquals("Review left by Rider: Paid on time, friendly.", rated.getReview());
        assertEquals(1, rated.getNumRatings().intValue());
        // After a first rating of 4, the count is 1 and the cumulative total is 4; the review is
        // prefixed with the reviewer's name.
        assertEquals(4f, rated.getCumRatings(), 0f);
        // The reviewer's own participant record is stamped with the review date.
        assertNotNull(AppDriver.participant(offer, me()).getDateLeftReview());
    }

    @Test
    public void creatorChargesTheSelectedBidderThroughThePayApp() throws Exception {
        UserProfile bidder = person("bidder", null);
        open(me(), 409, bidder, true);
        ResolveInfo payApp = new ResolveInfo();
        payApp.activityInfo = new ActivityInfo();
        payApp.activityInfo.packageName = "com.example.payapp";
        payApp.activityInfo.name = "PayActivity";
        // Registering an activity for the pay URI lets the package manager resolve it, so the
        // screen can start it for a result.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("venmosdk://paycharge")), payApp);
        choose(tapRowOf(bidder), R.id.radio3);

        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // 103 is the request code under which the pay result comes back.
        assertEquals(103, started.requestCode);
        Intent pay = started.intent;
        Uri request = pay.getData();
        assertEquals("charge", request.getQueryParameter("txn"));
        assertEquals(bidder.getName(), request.getQueryParameter("recipients"));
        // The charged amount is the bidder's 35 bid, not the 40 price.
        assertEquals("35.00", request.getQueryParameter("amount"));
        assertEquals("Hi bidder, below is the amount of the Rides Offeria offer: Lamp " + tag, request.getQueryParameter("note"));
        // The pay app answers with a signed request that is not signed with the app's secret.
        shadowOf(screen).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("signedrequest", "c2ln.e30"));
        // The screen stays open after that unverified result.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void payThroughTheAppNeedsThePayeesBankAccount() throws Exception {
        UserProfile withBank = person("banked", "bank-token");
        UserProfile withoutBank = person("unbanked", null);
        // Both bidders are selected, but only one has a bank token.
        open(me(), 107, withBank, true, withoutBank, true);

        Dialog interact = tapRowOf(withoutBank);
        RadioButton payInApp = interact.findViewById(R.id.radio4);
        // For the payee without a bank token the option is disabled, and its label says why.
        assertFalse(payInApp.isEnabled());
        assertEquals("Pay via Offeria unavailable (service provider bank account not set up)", payInApp.getText().toString());
        // Cancel closes this dialog before the next row is tapped.
        interact.findViewById(R.id.cancel).performClick();

        choose(tapRowOf(withBank), R.id.radio4);
        Dialog card = ShadowDialog.getLatestDialog();
        // The card total is 37.10 rather than the 35.00 bid, so it is computed from more than the
        // bid alone.
        assertEquals("37.10", ((TextView) card.findViewById(R.id.totalAmount)).getText().toString());
    }

    @Test
    public void contactFromTheInteractDialogBySmsOrMessage() throws Exception {
        UserProfile bidder = person("bidder", null);
        open(me(), 409, bidder, false);
        choose(tapRowOf(bidder), R.id.radio1);
        // The contact choice opens an alert; its negative button leads to SMS and, further down,
        // its neutral button to an in-app message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartApp.settle();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("5405550177", sms.getStringExtra("address"));
        // The SMS body carries the offer name followed by a trailing space.
        assertEquals("Regarding Your Rides Offeria Bid/Offer: Lamp " + tag + " ", sms.getStringExtra("sms_body"));

        choose(tapRowOf(bidder), R.id.radio1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        StartApp.settle();
        Dialog message = ShadowDialog.getLatestDialog();
        ((EditText) message.findViewById(R.id.description)).setText("Can you pick it up today? " + tag);
        message.findViewById(R.id.update).performClick();
        StartApp.settle();
        // The in-app message is found by the bidder's reg id and must carry the typed text
        // unchanged.
        assertEquals("Can you pick it up today? " + tag,
                AppDriver.records("/send", "to_reg_id", "reg-bidder" + tag, 1).get(0).getString("msg"));
    }

    @Test
    public void creatorViewsTheBiddersProfileAndOtherOffers() throws Exception {
        UserProfile bidder = person("bidder", null);
        // The kayak belongs to the bidder while the lamp belongs to the viewer, so the bidder's
        // listing shows exactly one offer.
        AppDriver.storeOffer(new Offer().setName("Kayak " + tag).setCategory(409).setAmount(300f)
                .setCreator(bidder.getKey().getId()));
        open(me(), 409, bidder, false);
        choose(tapRowOf(bidder), R.id.radioViewProfile);

        MainActivity theirOffers = AppDriver.next(MainActivity.class);
        ListView list = theirOffers.findViewById(R.id.offersList);
        assertEquals(1, list.getCount());
        assertEquals("Kayak " + tag, list.getItemAtPosition(0));
    }

    @Test
    public void participantRowsOpenOnlyWhatTheViewerMayDo() throws Exception {
        UserProfile seller = person("seller", null);
        UserProfile other = person("other", null);
        // The seller creates the offer while the viewer and another person bid unselected, so the
        // viewer is a participant, not the creator.
        open(seller, 409, me(), false, other, false);

        // Tapping one's own row only shows a toast.
        tapRowOf(me());
        assertEquals("You cannot contact yourself!", ShadowToast.getTextOfLatestToast());
        tapRowOf(other);
        assertEquals("Only the offer creator can contact participants and choose the winning bidder.",
                AppDriver.latestAlertMessage());
        // The creator's row opens a contact choice even for a viewer who is not the creator.
        Dialog contact = tapRowOf(seller);
        assertTrue(contact instanceof AlertDialog);
        assertEquals("How would you like to contact seller?", shadowOf((AlertDialog) contact).getMessage().toString());
    }
}
