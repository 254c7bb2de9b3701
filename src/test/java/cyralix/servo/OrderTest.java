package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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

/** Job 9: placing an order when the seller has linked no bank account (buyingAgreement). */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    @Test
    public void orderIsRecordedAsPaidAndBothSidesAreTold() throws Exception {
        String unique = "order" + System.nanoTime();
        long seller = AppDriver.createAccount(unique, "{}");
        long offerId = AppDriver.createOffer(seller,
                "{\"name\":\"Tutoring " + unique + "\",\"category\":202,\"amount\":40.0,\"priceIsFirm\":true}");
        MainActivity main = AppDriver.start();
        long me = AppDriver.signIn(main).getKey().getId();
        OfferDetailsActivity offer = AppDriver.openOffer(main, "Tutoring " + unique);

        AppDriver.tap(offer.findViewById(R.id.rect2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("40.00", ((EditText) dialog.findViewById(R.id.totalAmount)).getText().toString());
        ((EditText) dialog.findViewById(R.id.notesEdit)).setText("Evenings please");
        ((EditText) dialog.findViewById(R.id.shippingAddressEditText)).setText("12 Main Street");
        dialog.findViewById(R.id.update).performClick();
        StartApp.settle();

        assertEquals("Your order has been forwarded to the seller.", ShadowToast.getTextOfLatestToast());
        JSONObject order = AppDriver.participant(offerId, me);
        assertEquals(true, order.getBoolean("selected"));
        assertEquals(40.0, order.getDouble("paidAmount"), 0.001);
        String toSeller = RideRequestTest.findEmailTo(unique + "@example.com");
        assertTrue(toSeller.contains("placed an order on your offer: Tutoring " + unique));
        assertTrue(toSeller.contains("Special notes: Evenings please \n\nShipping address: 12 Main Street"));
        assertTrue(RideRequestTest.findEmailTo("rider@example.com").contains("You placed an order on the offer: Tutoring " + unique));
        List<JSONObject> messages = AppDriver.records(MyApplication.getServerUrl() + "/send", "to_reg_id", "reg-" + unique, 1);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).getString("msg").contains("with the amount: $40.00"));
    }

    @Test
    public void orderUnderOneDollarIsRefused() throws Exception {
        String unique = "cheap" + System.nanoTime();
        long seller = AppDriver.createAccount(unique, "{}");
        long offerId = AppDriver.createOffer(seller,
                "{\"name\":\"Advice " + unique + "\",\"category\":202,\"amount\":0.5,\"priceIsFirm\":true}");
        MainActivity main = AppDriver.start();
        long me = AppDriver.signIn(main).getKey().getId();
        OfferDetailsActivity offer = AppDriver.openOffer(main, "Advice " + unique);
        Dialog before = ShadowDialog.getLatestDialog();

        AppDriver.tap(offer.findViewById(R.id.rect2));
        assertEquals("Price cannot be less than $1.00", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(AppDriver.participant(offerId, me));
    }
}
