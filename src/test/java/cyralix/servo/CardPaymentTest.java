/*
 * Checks card payment to a seller whose account holds a bank token. The pay dialog opened from the
 * offer screen adds a fee to the price and refuses an incomplete card. Through PaymentCallback it
 * reports a declined card, a failed order or a completed charge. The last test takes the
 * PayClickListener off the pay button and calls PaymentCallback.onSuccess with a built Token,
 * while the backend's /_test/payment_approval switch decides whether the charge goes through.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import cyralix.host.StartApp;
import cyralix.ridesofferia.R;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import cyralix.sliding_drawer.MainActivity;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 10: paying by card a seller who linked a bank account. Stripe's server can't be had: the
 * token request ends where it would answer, and the payment runs from the token callback on.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    /**
     * Set by openPayDialog and used afterwards to find the seller's emails and push records, so
     * each test must open the dialog before reading this field.
     */
    private String unique;

    @After
    public void deleteStoredOffers() {
        AppDriver.deleteStoredOffers();
    }

    /** Opens the pay dialog of a new offer at $50.00 whose seller has a bank token. */
    private Dialog openPayDialog(String prefix) throws Exception {
        unique = prefix + System.nanoTime();
        UserProfile seller = AppDriver.account(new UserProfile().setName(unique + "@example.com").setRegId("reg-" + unique)
                .setPlaidBankAccountToken("btok_" + unique));
        Offer camera = AppDriver.storeOffer(new Offer().setName("Camera " + unique).setCategory(409).setAmount(50f)
                .setPriceIsFirm(true).setCreator(seller.getKey().getId()));
        MainActivity main = AppDriver.start();
        AppDriver.signIn(main);
        OfferDetailsActivity offer = AppDriver.openOffer(main, camera.getName());
        AppDriver.tap(offer.findViewById(R.id.rect2));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills every card field the widget takes plus the billing name, and returns the widget so its
     * Card can go into a Token.
     */
    private static CardInputWidget fillCard(Dialog dialog, String name) {
        CardInputWidget card = dialog.findViewById(R.id.card_input_widget);
        card.setCardNumber("4242424242424242");
        card.setExpiryDate(12, 2030);
        card.setCvcCode("123");
        ((EditText) dialog.findViewById(R.id.billingNameEdit)).setText(name);
        return card;
    }

    @Test
    public void payAddsTheFeeAndAsksStripeForACardToken() throws Exception {
        Dialog dialog = openPayDialog("card");
        // A firm $50.00 offer shows 53.00 in the amount field, so 3.00 is added on top of the
        // price.
        assertEquals("53.00", ((EditText) dialog.findViewById(R.id.totalAmount)).getText().toString());
        fillCard(dialog, "Rider Card");
        // Kept so the test can tell that a new toast appeared, whatever the error text turns out
        // to be.
        String before = ShadowToast.getTextOfLatestToast();

        dialog.findViewById(R.id.update).performClick();
        // The click shows a ProgressDialog while the token request runs.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Allows up to 30 settle rounds, stopping as soon as the progress dialog is dismissed.
        for (int i = 0; i < 30 && progress.isShowing(); i++) {
            StartApp.settle();
        }

        // Stripe's server can't be had: its error comes back through PaymentCallback.onError.
        assertFalse(progress.isShowing());
        assertNotEquals(before, ShadowToast.getTextOfLatestToast());
        // The pay dialog stays open and the seller gets no email, since no payment ran.
        assertTrue(dialog.isShowing());
        assertNull(AppDriver.lastEmailTo(unique + "@example.com"));
    }

    @Test
    public void payNeedsAValidCard() throws Exception {
        Dialog dialog = openPayDialog("cardno");
        ((EditText) dialog.findViewById(R.id.billingNameEdit)).setText("Rider Card");
        dialog.findViewById(R.id.update).performClick();
        // With no card data and only the name set, the click stops at this toast.
        assertEquals("Invalid card data!", ShadowToast.getTextOfLatestToast());
        // No progress dialog followed, so the pay dialog is still the latest.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void paymentIsDeclinedFailsOrIsChargedAsTheBackendAnswers() throws Exception {
        Dialog dialog = openPayDialog("cardpay");
        CardInputWidget card = fillCard(dialog, "Rider Card");
        // The listener on the pay button holds offerDetails, the activity the progress dialog is
        // shown on.
        PayClickListener payListener = (PayClickListener) shadowOf((View) dialog.findViewById(R.id.update)).getOnClickListener();
        ProgressDialog progress = ProgressDialog.show(payListener.offerDetails, "", "Processing");

        // With the backend declining, a token with an id gets the declined toast and the progress
        // dialog is hidden. The same progress dialog is reused for all three calls.
        new PaymentCallback(payListener, "Rider Card", 53f, progress).onSuccess(new Token("tok_" + unique, false, new Date(), false, card.getCard()));
        StartApp.settle();
        assertEquals("Sorry, your credit card payment has been declined or the provided information was incorrect.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());

        // The backend refuses a payment that carries no card token: the order fails.
        new PaymentCallback(payListener, "Rider Card", 53f, progress).onSuccess(new Token("", false, new Date(), false, card.getCard()));
        StartApp.settle();
        assertEquals("Sorry, your order has failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(AppDriver.lastEmailTo(unique + "@example.com"));

        // Switches the backend to approve. The finally block puts it back to decline, so later
        // tests see the declining answer the first call got.
        AppDriver.backend("POST", "/_test/payment_approval", "approve");
        try {
            new PaymentCallback(payListener, "Rider Card", 53f, progress).onSuccess(new Token("tok_" + unique, false, new Date(), false, card.getCard()));
            StartApp.settle();
        } finally {
            AppDriver.backend("POST", "/_test/payment_approval", "decline");
        }
        assertEquals("Your order has been placed and charged to your card!", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // The seller's email gives $50.00, the offer's price, while the buyer's gives $53.00, the
        // price plus the fee.
        assertTrue(AppDriver.lastEmailTo(unique + "@example.com").getString("body").contains("with the amount: $50.00"));
        assertTrue(AppDriver.lastEmailTo("rider@example.com").getString("body")
                .contains("you successfully paid $53.00 for the offer: Camera " + unique));
        assertNotNull(AppDriver.lastEmailTo("payments@vendor.example"));
        // Exactly one push record reaches the seller's id.
        assertEquals(1, AppDriver.records("/send", "to_reg_id", "reg-" + unique, 1).size());
    }
}
