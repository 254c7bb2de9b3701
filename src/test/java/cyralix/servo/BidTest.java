/*
 * Drives the offer screen through Robolectric to place bids. Each test stores a seller and an
 * offer, starts the app, opens the offer and taps its bid area. It then fills the amount in the
 * latest dialog and checks toasts, alerts, the stored participant and the push record sent to the
 * creator. Names carry a System.nanoTime suffix, so the offers, accounts and /send records a test
 * looks up belong to that run only.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6: placing a bid on an offer, with the checks of addBidClicked and of the bid dialog. */
@RunWith(RobolectricTestRunner.class)
public class BidTest {

    /**
     * Runs after each test, pass or fail, so offers stored here do not show up in the lists that
     * later tests search by name.
     */
    @After
    public void deleteStoredOffers() {
        AppDriver.deleteStoredOffers();
    }

    @Test
    public void bidIsStoredAndTheCreatorIsMessaged() throws Exception {
        // The suffix also keys the seller's push id, which is how the /send record is found at the
        // end of the test.
        String unique = "bid" + System.nanoTime();
        UserProfile seller = AppDriver.account(new UserProfile().setName(unique + "@example.com").setRegId("reg-" + unique));
        Offer bike = AppDriver.storeOffer(new Offer().setName("Bike " + unique).setCategory(409).setAmount(80f)
                .setCreator(seller.getKey().getId()));
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        OfferDetailsActivity offer = AppDriver.openOffer(main, bike.getName());

        // rect2 is the bid button of the offer screen, and the dialog it opens is the latest one
        // Robolectric has shown.
        AppDriver.tap(offer.findViewById(R.id.rect2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.totalAmount)).setText("75");
        dialog.findViewById(R.id.update).performClick();
        StartApp.settle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your bid has been placed!"));
        // The bid is stored as a participant of the offer for the signed-in user, at $75.00 and
        // not yet selected.
        UserProfile bid = AppDriver.participant(bike, me);
        assertEquals(75.0, bid.getDollarValue(), 0.001);
        assertEquals(false, bid.getSelected());
        // Looks up push records sent to the seller's id. Exactly one is expected, and its text
        // gives the amount with two decimals, so 75 becomes $75.00.
        List<JSONObject> messages = AppDriver.records("/send", "to_reg_id", "reg-" + unique, 1);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).getString("msg").contains("with the bid amount: $75.00"));
    }

    @Test
    public void bidOnAnOfferOfAnOlderCategoryIsPlaced() throws Exception {
        String unique = "bidold" + System.nanoTime();
        UserProfile seller = AppDriver.account(new UserProfile().setName(unique + "@example.com"));
        // Same flow as the test above with category 200 instead of 409, checking only that the 25
        // dollar bid is stored.
        Offer help = AppDriver.storeOffer(new Offer().setName("Yard help " + unique).setCategory(200).setAmount(20f)
                .setCreator(seller.getKey().getId()));
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        AppDriver.tap(AppDriver.openOffer(main, help.getName()).findViewById(R.id.rect2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.totalAmount)).setText("25");
        dialog.findViewById(R.id.update).performClick();
        StartApp.settle();

        assertEquals(25.0, AppDriver.participant(help, me).getDollarValue(), 0.001);
    }

    @Test
    public void bidDialogRefusesAmountsUnderOneDollarTooLargeOrUnderAFirmPrice() throws Exception {
        String unique = "bidfirm" + System.nanoTime();
        UserProfile seller = AppDriver.account(new UserProfile().setName(unique + "@example.com"));
        Offer lamp = AppDriver.storeOffer(new Offer().setName("Lamp " + unique).setCategory(409).setAmount(80f)
                .setPriceIsFirm(true).setCreator(seller.getKey().getId()));
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        OfferDetailsActivity offer = AppDriver.openOffer(main, lamp.getName());
        AppDriver.tap(offer.findViewById(R.id.rect2));
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Each pair is an entered amount and the toast it must produce: 0.50 is under the $1.00
        // floor, 100000 is too large, and 60 is under the firm price of 80 set on the offer.
        String[][] refusals = {{"0.50", "Bid amount must be greater or equal to $1.00!"},
                {"100000", "Bid amount too large!"}, {"60", "The price is firm!  Please raise your bid."}};
        for (String[] refusal : refusals) {
            ((EditText) dialog.findViewById(R.id.totalAmount)).setText(refusal[0]);
            dialog.findViewById(R.id.update).performClick();
            StartApp.settle();
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
            // A refused amount leaves the dialog open, so the next amount is typed into the same
            // field.
            assertTrue(dialog.isShowing());
        }
        // After the three refusals, no participant exists for this user.
        assertNull(AppDriver.participant(lamp, me));
    }

    @Test
    public void noBidWithoutAccountOnASoldOrUnavailableOfferOrOnceAccepted() throws Exception {
        String unique = "bidno" + System.nanoTime();
        Long seller = AppDriver.account(new UserProfile().setName(unique + "@example.com")).getKey().getId();
        // names[0] is the plain desk, and names[i + 1] lines up with alerts[i] below.
        String[] names = {"Desk ", "Sold desk ", "Away desk ", "Taken desk "};
        AppDriver.storeOffer(new Offer().setName("Desk " + unique).setCategory(409).setAmount(30f).setCreator(seller));
        AppDriver.storeOffer(new Offer().setName("Sold desk " + unique).setCategory(409).setAmount(30f).setIsSold(true)
                .setCreator(seller));
        AppDriver.storeOffer(new Offer().setName("Away desk " + unique).setCategory(409).setAmount(30f)
                .setIsUnavailable(true).setCreator(seller));
        Offer taken = AppDriver.storeOffer(new Offer().setName("Taken desk " + unique).setCategory(409).setAmount(30f)
                .setCreator(seller));
        MainActivity main = AppDriver.start();

        // Tapped before sign-in, the bid button only raises the sign-in prompt.
        AppDriver.tap(AppDriver.openOffer(main, names[0] + unique).findViewById(R.id.rect2));
        assertEquals("Please sign in to place a bid or buy an item.  Would you like to sign in now?",
                AppDriver.latestAlertMessage());

        UserProfile me = AppDriver.signIn(main);
        // Stores an accepted $30 bid by this user on the taken desk, the bid that the third alert
        // then reports.
        AppDriver.bid(me, taken, 30f, true);
        String[] alerts = {"This item is marked as sold!  You cannot place a bid on it or buy it anymore.",
                "This person is currently unavailable!  So you cannot place a bid.",
                "You cannot change your bid once it is accepted."};
        // i = 0 opens the sold desk, i = 1 the unavailable one and i = 2 the taken one, and each
        // tap must yield the matching alert.
        for (int i = 0; i < alerts.length; i++) {
            AppDriver.tap(AppDriver.openOffer(main, names[i + 1] + unique).findViewById(R.id.rect2));
            assertEquals(alerts[i], AppDriver.latestAlertMessage());
        }
        // Tapping the taken desk left the accepted $30 bid unchanged.
        assertEquals(30.0, AppDriver.participant(taken, me).getDollarValue(), 0.001);
    }
}
