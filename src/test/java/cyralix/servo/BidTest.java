package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import cyralix.host.StartApp;
import cyralix.ridesofferia.R;
import cyralix.sliding_drawer.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6: placing a bid on an offer, with the checks of addBidClicked and of the bid dialog. */
@RunWith(RobolectricTestRunner.class)
public class BidTest {

    @Test
    public void bidIsStoredAndTheCreatorIsMessaged() throws Exception {
        String unique = "bid" + System.nanoTime();
        long seller = AppDriver.createAccount(unique, "{}");
        long offerId = AppDriver.createOffer(seller, "{\"name\":\"Bike " + unique + "\",\"category\":409,\"amount\":80.0}");
        MainActivity main = AppDriver.start();
        long me = AppDriver.signIn(main).getKey().getId();
        OfferDetailsActivity offer = AppDriver.openOffer(main, "Bike " + unique);

        AppDriver.tap(offer.findViewById(R.id.rect2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.totalAmount)).setText("75");
        dialog.findViewById(R.id.update).performClick();
        StartApp.settle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your bid has been placed!"));
        JSONObject bid = AppDriver.participant(offerId, me);
        assertEquals(75.0, bid.getDouble("dollarValue"), 0.001);
        assertEquals(false, bid.getBoolean("selected"));
        List<JSONObject> messages = AppDriver.records(MyApplication.getServerUrl() + "/send", "to_reg_id", "reg-" + unique, 1);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).getString("msg").contains("with the bid amount: $75.00"));
    }

    @Test
    public void bidDialogRefusesAmountsUnderOneDollarTooLargeOrUnderAFirmPrice() throws Exception {
        String unique = "bidfirm" + System.nanoTime();
        long seller = AppDriver.createAccount(unique, "{}");
        long offerId = AppDriver.createOffer(seller,
                "{\"name\":\"Lamp " + unique + "\",\"category\":409,\"amount\":80.0,\"priceIsFirm\":true}");
        MainActivity main = AppDriver.start();
        long me = AppDriver.signIn(main).getKey().getId();
        OfferDetailsActivity offer = AppDriver.openOffer(main, "Lamp " + unique);
        AppDriver.tap(offer.findViewById(R.id.rect2));
        Dialog dialog = ShadowDialog.getLatestDialog();

        String[][] refusals = {{"0.50", "Bid amount must be greater or equal to $1.00!"},
                {"100000", "Bid amount too large!"}, {"60", "The price is firm!  Please raise your bid."}};
        for (String[] refusal : refusals) {
            ((EditText) dialog.findViewById(R.id.totalAmount)).setText(refusal[0]);
            dialog.findViewById(R.id.update).performClick();
            StartApp.settle();
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        assertNull(AppDriver.participant(offerId, me));
    }

    @Test
    public void noBidWithoutAccountOnASoldOrUnavailableOfferOrOnceAccepted() throws Exception {
        String unique = "bidno" + System.nanoTime();
        long seller = AppDriver.createAccount(unique, "{}");
        String[] names = {"Desk ", "Sold desk ", "Away desk ", "Taken desk "};
        AppDriver.createOffer(seller, "{\"name\":\"Desk " + unique + "\",\"category\":409,\"amount\":30.0}");
        AppDriver.createOffer(seller, "{\"name\":\"Sold desk " + unique + "\",\"category\":409,\"amount\":30.0,\"isSold\":true}");
        AppDriver.createOffer(seller, "{\"name\":\"Away desk " + unique + "\",\"category\":409,\"amount\":30.0,\"isUnavailable\":true}");
        long taken = AppDriver.createOffer(seller, "{\"name\":\"Taken desk " + unique + "\",\"category\":409,\"amount\":30.0}");
        MainActivity main = AppDriver.start();

        AppDriver.tap(AppDriver.openOffer(main, names[0] + unique).findViewById(R.id.rect2));
        assertEquals("Please sign in to place a bid or buy an item.  Would you like to sign in now?",
                AppDriver.latestAlertMessage());

        long me = AppDriver.signIn(main).getKey().getId();
        AppDriver.backend("POST", "/_ah/api/participationmapendpoint/v1/participationmap",
                "{\"offer\":\"" + taken + "\",\"account\":\"" + me + "\",\"dollarValue\":30.0,\"selected\":true}");
        String[] alerts = {"This item is marked as sold!  You cannot place a bid on it or buy it anymore.",
                "This person is currently unavailable!  So you cannot place a bid.",
                "You cannot change your bid once it is accepted."};
        for (int i = 0; i < alerts.length; i++) {
            AppDriver.tap(AppDriver.openOffer(main, names[i + 1] + unique).findViewById(R.id.rect2));
            assertEquals(alerts[i], AppDriver.latestAlertMessage());
        }
        assertEquals(30.0, AppDriver.participant(taken, me).getDouble("dollarValue"), 0.001);
    }
}
