/*
 * Covers the offer screen's tools other than sharing: the calculator dialog, the wishlist toggle,
 * showing and refreshing bids, and opening the creator's other offers. Each test builds its own
 * accounts and offers through AppDriver, opens the offer screen by name and operates it with
 * clicks. It then waits with settleUntil for background work to land before asserting on views,
 * toasts, saved preferences and the stored account. Offers are deleted after each test.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cyralix.host.StartApp;
import cyralix.ridesofferia.R;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import cyralix.sliding_drawer.MainActivity;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfferToolsTest {

    @After
    public void deleteStoredOffers() {
        // Clears stored offers after every test so they cannot leak into the next one's lists.
        AppDriver.deleteStoredOffers();
    }

    @Test
    public void calculatorEvaluatesTheTypedExpression() throws Exception {
        MainActivity main = AppDriver.start();
        UserProfile teacher = AppDriver.account(new UserProfile().setName("pia.piano@example.com").setCreatorName("Pia Piano"));
        OfferDetailsActivity screen = AppDriver.openOffer(main, AppDriver.storeOffer(new Offer().setName("Piano lessons "
                + System.nanoTime()).setCategory(202).setAmount(40f).setPriceUnit(2).setDescription("Any level.")
                .setCreator(teacher.getKey().getId())).getName());

        AppDriver.clickMenu(screen, R.id.menuShowCalculator);
        Dialog calculator = ShadowDialog.getLatestDialog();
        ((EditText) calculator.findViewById(R.id.calculatorEditText)).setText("(12.5 + 7) * 2 - 1/4");
        // The expression evaluates as (12.5 + 7) * 2 - 1/4 = 19.5 * 2 - 0.25 = 38.75, so the
        // expected result shows brackets and operator precedence are honoured and the result is
        // printed with two decimals.
        AppDriver.clickButton(calculator.getWindow(), "=");
        assertEquals("38.75", ((TextView) calculator.findViewById(R.id.textView7)).getText().toString());

        // what cannot be read counts as nothing
        ((EditText) calculator.findViewById(R.id.calculatorEditText)).setText("12 +* 3");
        AppDriver.clickButton(calculator.getWindow(), "=");
        assertEquals("0.00", ((TextView) calculator.findViewById(R.id.textView7)).getText().toString());
        // Cancel must close the dialog, not merely clear it.
        calculator.findViewById(R.id.cancel).performClick();
        assertFalse(calculator.isShowing());
    }

    @Test
    public void wishlistTogglesTheOfferInTheSavedAccount() throws Exception {
        MainActivity main = AppDriver.start();
        Offer offer = AppDriver.storeOffer(new Offer().setName("Rocking chair " + System.nanoTime()).setCategory(415)
                .setAmount(45f).setDescription("Maple rocking chair.")
                .setCreator(AppDriver.account(new UserProfile().setName("ria.rocker@example.com")
                        .setCreatorName("Ria Rocker")).getKey().getId()));
        // the wishlist already holds a longer id that begins with this offer's digits
        String kept = "," + offer.getKey().getId() + "7", entry = "," + offer.getKey().getId();
        // Storing the device account with this wishlist before signIn makes the signed-in user
        // start with it. For an id of 42, kept is ",427" and entry is ",42"; adding gives
        // ",427,42", and removing must drop only the exact ",42", leaving ",427" rather than
        // cutting the prefix out of the longer id.
        AppDriver.account(new UserProfile().setName(StartApp.DEVICE_ACCOUNT).setWishlist(kept));
        AppDriver.signIn(main);
        OfferDetailsActivity screen = AppDriver.openOffer(main, offer.getName());
        TextView status = screen.findViewById(R.id.StatusLabel);
        // The status label reflects membership, so it starts without the wishlist mark.
        assertFalse(status.getText().toString().contains("In My Wishlist"));

        AppDriver.clickMenu(screen, R.id.menuWishlist);
        // The stored account is updated asynchronously; settleUntil runs pending work until the
        // stored wishlist equals the joined string.
        AppDriver.settleUntil(() -> (kept + entry).equals(AppDriver.storedAccount(StartApp.DEVICE_ACCOUNT).getWishlist()));

        assertEquals("Offer added to your wishlist.", ShadowToast.getTextOfLatestToast());
        // The new value must agree in three places: the local preferences copy, the status label
        // and the stored account under the signed-in name.
        UserProfile saved = ServoUtils.loadAccount(screen.getSharedPreferences("UserAccount", Context.MODE_PRIVATE));
        assertEquals(kept + entry, saved.getWishlist());
        assertTrue(status.getText().toString().contains("In My Wishlist"));
        assertEquals(kept + entry, AppDriver.storedAccount(saved.getName()).getWishlist());

        AppDriver.clickMenu(screen, R.id.menuWishlist);
        // A second click toggles the offer back out.
        AppDriver.settleUntil(() -> kept.equals(AppDriver.storedAccount(StartApp.DEVICE_ACCOUNT).getWishlist()));

        assertEquals("Offer removed from your wishlist.", ShadowToast.getTextOfLatestToast());
        saved = ServoUtils.loadAccount(screen.getSharedPreferences("UserAccount", Context.MODE_PRIVATE));
        assertEquals(kept, saved.getWishlist());
        assertEquals(kept, AppDriver.storedAccount(saved.getName()).getWishlist());
    }

    @Test
    public void bidsShowAndHideAndRefreshListsANewBid() throws Exception {
        MainActivity main = AppDriver.start();
        Offer offer = AppDriver.storeOffer(new Offer().setName("Road bike " + System.nanoTime()).setCategory(402)
                .setAmount(300f).setDescription("Steel frame road bike.")
                .setCreator(AppDriver.account(new UserProfile().setName("bo.biker@example.com")
                        .setCreatorName("Bo Biker")).getKey().getId()));
        OfferDetailsActivity screen = AppDriver.openOffer(main, offer.getName());
        Button showHide = screen.findViewById(R.id.showHideBidsButton);
        View bids = screen.findViewById(R.id.elel1);
        ListView participants = screen.findViewById(R.id.ParticipantsList);
        // Waits for the participants list to load; it holds one row before anyone has bid, and the
        // bids panel starts hidden.
        AppDriver.settleUntil(() -> participants.getCount() == 1);
        assertEquals(View.GONE, bids.getVisibility());
        assertEquals(1, participants.getCount());

        showHide.performClick();
        assertEquals(View.VISIBLE, bids.getVisibility());
        assertEquals("Hide Bids", showHide.getText().toString());

        UserProfile bidder = AppDriver.account(new UserProfile().setName("pat.pedal@example.com").setCreatorName("Pat Pedal"));
        // The bid is stored directly rather than through the screen, so it appears only after
        // button1 refreshes the list.
        AppDriver.bid(bidder, offer, 250f, false);
        screen.findViewById(R.id.button1).performClick();
        AppDriver.settleUntil(() -> participants.getCount() == 2);
        assertEquals(2, participants.getCount());

        showHide.performClick();
        // Hiding is asserted only after a second of the main looper's posted work has run, where
        // the click's delayed effects land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, bids.getVisibility());
        assertEquals("Show Bids", showHide.getText().toString());
    }

    @Test
    public void theCreatorsOtherOffersOpenInTheMainScreen() throws Exception {
        MainActivity main = AppDriver.start();
        // A nanoTime-based email makes this creator fresh, so their listing can hold only offers
        // made in this test.
        UserProfile maker = AppDriver.account(new UserProfile().setName("max" + System.nanoTime() + "@example.com")
                .setCreatorName("Max Maker"));
        Offer other = AppDriver.storeOffer(new Offer().setName("Clay mugs " + System.nanoTime()).setCategory(403)
                .setAmount(12f).setDescription("Hand thrown mugs.").setCreator(maker.getKey().getId()));
        // This offer belongs to someone else and is visible in the main list beforehand; it must
        // not appear among the creator's offers.
        Offer notTheirs = AppDriver.storeOffer(new Offer().setName("Garden hose " + System.nanoTime()).setCategory(416)
                .setAmount(8f).setDescription("Fifty feet.")
                .setCreator(AppDriver.account(new UserProfile().setName("hoyt.hose@example.com")
                        .setCreatorName("Hoyt Hose")).getKey().getId()));
        OfferDetailsActivity screen = AppDriver.openOffer(main, AppDriver.storeOffer(new Offer().setName("Oil painting "
                + System.nanoTime()).setCategory(403).setAmount(90f).setDescription("Landscape in oil.")
                .setCreator(maker.getKey().getId())).getName());
        String shown = OfferDetailsActivity.currentOffer.getName();
        assertTrue(AppDriver.offerNames(main).contains(notTheirs.getName()));

        // Tapping the creator area starts a new main screen listing that creator's offers and
        // finishes the old one.
        screen.findViewById(R.id.creatorLinearLayout).performClick();
        MainActivity others = AppDriver.next(MainActivity.class);
        AppDriver.settleUntil(() -> AppDriver.offerNames(others).size() == 2);

        // Exactly the maker's two offers, the painting on screen and the mugs, are compared as
        // sets because their order is not asserted.
        assertEquals(Set.of(shown, other.getName()), new HashSet<>(AppDriver.offerNames(others)));
        assertTrue(main.isFinishing());
    }
}
