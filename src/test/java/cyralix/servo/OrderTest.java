/*
 * Places orders through the offer screen's order control and checks the accepted path plus two
 * refusals. A successful order marks the buyer's participant record as selected and paid, emails
 * both the seller and the buyer, and pushes one message to the seller's registration id. A price
 * under one dollar, including no price at all, is refused with a toast before any dialog opens or
 * any record is made. Each test uses a nanoTime-based tag so its accounts, offers and records can
 * be found without collisions.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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

/** Job 9: placing an order when the seller has linked no bank account (buyingAgreement). */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    @After
    public void deleteStoredOffers() {
        AppDriver.deleteStoredOffers();
    }

    @Test
    public void orderIsRecordedAsPaidAndBothSidesAreTold() throws Exception {
        String unique = "order" + System.nanoTime();
        // The reg id gives the seller a push target, which is matched later against records sent
        // to /send.
        UserProfile seller = AppDriver.account(new UserProfile().setName(unique + "@example.com").setRegId("reg-" + unique));
        Offer tutoring = AppDriver.storeOffer(new Offer().setName("Tutoring " + unique).setCategory(202).setAmount(40f)
                .setPriceIsFirm(true).setCreator(seller.getKey().getId()));
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        OfferDetailsActivity offer = AppDriver.openOffer(main, tutoring.getName());

        // Tapping rect2 opens the order dialog, with the total prefilled from the offer's 40
        // price.
        AppDriver.tap(offer.findViewById(R.id.rect2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("40.00", ((EditText) dialog.findViewById(R.id.totalAmount)).getText().toString());
        ((EditText) dialog.findViewById(R.id.notesEdit)).setText("Evenings please");
        ((EditText) dialog.findViewById(R.id.shippingAddressEditText)).setText("12 Main Street");
        dialog.findViewById(R.id.update).performClick();
        // Settling lets the order save and the notifications finish before anything is checked.
        StartApp.settle();

        assertEquals("Your order has been forwarded to the seller.", ShadowToast.getTextOfLatestToast());
        UserProfile order = AppDriver.participant(tutoring, me);
        assertEquals(true, order.getSelected());
        // The full 40.00 is recorded as paid even though the seller has no bank token.
        assertEquals(40.0, order.getPaidAmount(), 0.001);
        String toSeller = AppDriver.lastEmailTo(unique + "@example.com").getString("body");
        assertTrue(toSeller.contains("placed an order on your offer: Tutoring " + unique));
        // The seller's email must carry the notes and the address with this exact spacing and
        // blank line between them.
        assertTrue(toSeller.contains("Special notes: Evenings please \n\nShipping address: 12 Main Street"));
        // The rider address belongs to the signed-in buyer, who receives a confirmation copy.
        assertTrue(AppDriver.lastEmailTo("rider@example.com").getString("body")
                .contains("You placed an order on the offer: Tutoring " + unique));
        List<JSONObject> messages = AppDriver.records("/send", "to_reg_id", "reg-" + unique, 1);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).getString("msg").contains("with the amount: $40.00"));
    }

    @Test
    public void aStoreItemWithNoPriceIsRefusedThoughItsSellerTakesCards() throws Exception {
        String unique = "noprice" + System.nanoTime();
        UserProfile seller = AppDriver.account(new UserProfile().setName(unique + "@example.com")
                .setPlaidBankAccountToken("btok-" + unique));
        // No amount is set, so the price is absent; the seller's bank token does not lift the
        // one-dollar floor.
        Offer mug = AppDriver.storeOffer(new Offer().setName("Mug " + unique).setCategory(409).setParentChannel(2L)
                .setCreator(seller.getKey().getId()));
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);

        AppDriver.tap(AppDriver.openOffer(main, mug.getName()).findViewById(R.id.rect2));

        assertEquals("Price cannot be less than $1.00", ShadowToast.getTextOfLatestToast());
        // A null participant shows that no order record was created.
        assertNull(AppDriver.participant(mug, me));
    }

    @Test
    public void orderUnderOneDollarIsRefused() throws Exception {
        String unique = "cheap" + System.nanoTime();
        UserProfile seller = AppDriver.account(new UserProfile().setName(unique + "@example.com"));
        Offer advice = AppDriver.storeOffer(new Offer().setName("Advice " + unique).setCategory(202).setAmount(0.5f)
                .setPriceIsFirm(true).setCreator(seller.getKey().getId()));
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        OfferDetailsActivity offer = AppDriver.openOffer(main, advice.getName());
        // The latest dialog before the tap is kept to prove that the refused tap opens no new
        // dialog.
        Dialog before = ShadowDialog.getLatestDialog();

        AppDriver.tap(offer.findViewById(R.id.rect2));
        assertEquals("Price cannot be less than $1.00", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(AppDriver.participant(advice, me));
    }
}
