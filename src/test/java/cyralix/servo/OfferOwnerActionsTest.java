/*
 * Tests what the owner of an offer can do from its details screen. The owner can delete it, be
 * refused deletion, have it marked sold or unlisted instead, or renew it. Each test signs in
 * through AppDriver, stores an offer whose creator is the signed-in account and opens it from the
 * main screen. It then clicks deleteOfferButton or renewButton and answers any AlertDialog that
 * follows. Background work is awaited with settleUntil on a condition over the stored offer, the
 * screen or the main list. The results are read from toasts, alerts and AppDriver.storedOffer, and
 * one test uses the backend's failure hook to make a DELETE fail.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cyralix.ridesofferia.R;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import cyralix.sliding_drawer.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfferOwnerActionsTest {

    /**
     * Removes stored offers after each test so names and counts don't carry over.
     */
    @After
    public void deleteStoredOffers() {
        AppDriver.deleteStoredOffers();
    }

    /** Signs in, stores an offer of the signed-in account and opens it from the main screen. */
    private static OfferDetailsActivity openOwnOffer(MainActivity main, UserProfile me, Offer offer) throws Exception {
        // The helper sets the creator on the given offer before storing it. The two visibility
        // checks then confirm the screen saw an owner: delete is shown and add-participant is
        // hidden.
        OfferDetailsActivity screen = AppDriver.openOffer(main,
                AppDriver.storeOffer(offer.setCreator(me.getKey().getId())).getName());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deleteOfferButton).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.addParticipantButton).getVisibility());
        return screen;
    }

    @Test
    public void ownerDeletesTheOfferAndTheMainScreenNoLongerListsIt() throws Exception {
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        String name = "Old desk lamp " + System.nanoTime();
        OfferDetailsActivity screen = openOwnOffer(main, me,
                new Offer().setName(name).setCategory(416).setAmount(15f).setDescription("Brass lamp, works."));
        // The id comes from OfferDetailsActivity's static currentOffer, the offer the screen
        // opened.
        Long offerId = OfferDetailsActivity.currentOffer.getKey().getId();
        // The name is listed before the delete, so its absence later shows it was removed.
        assertTrue(AppDriver.offerNames(main).contains(name));

        screen.findViewById(R.id.deleteOfferButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button confirms the delete.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete finishes in the background, so the test waits until the main list drops the
        // name.
        AppDriver.settleUntil(() -> !AppDriver.offerNames(main).contains(name));

        assertEquals("Offer deleted!", ShadowToast.getTextOfLatestToast());
        // A successful delete finishes the details screen, and storedOffer then returns null.
        assertTrue(screen.isFinishing());
        assertNull(AppDriver.storedOffer(offerId));
        assertFalse(AppDriver.offerNames(main).contains(name));
    }

    @Test
    public void aFailedDeleteIsToldAndTheOfferStays() throws Exception {
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        OfferDetailsActivity screen = openOwnOffer(main, me, new Offer().setName("Bird feeder " + System.nanoTime())
                .setCategory(416).setAmount(5f).setDescription("Cedar bird feeder."));
        Long offerId = OfferDetailsActivity.currentOffer.getKey().getId();
        // Makes one DELETE on this offer's endpoint path fail.
        AppDriver.backend("POST", "/_test/failures", "1 DELETE /_ah/api/offerendpoint/v1/offer/" + offerId);

        screen.findViewById(R.id.deleteOfferButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Either outcome ends the wait, so a screen that finished by mistake is caught by the
        // checks below rather than by a wait.
        AppDriver.settleUntil(() -> screen.isFinishing()
                || "Failed to delete.  Please try again later.".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("Failed to delete.  Please try again later.", ShadowToast.getTextOfLatestToast());
        // After the failure the screen stays open and the offer stays stored.
        assertFalse(screen.isFinishing());
        assertNotNull(AppDriver.storedOffer(offerId));
    }

    @Test
    public void aGroupWithMembersIsNotDeleted() throws Exception {
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        Offer club = AppDriver.storeOffer(new Offer().setName("Book club " + System.nanoTime()).setCategory(600)
                .setAmount(0f).setDescription("Monthly meetings.").setCreator(me.getKey().getId()));
        // One member joins, so the list holds two rows: the creator and the member.
        AppDriver.bid(AppDriver.account(new UserProfile().setName("mo.member@example.com")), club, 0f, false);
        OfferDetailsActivity screen = AppDriver.openOffer(main, club.getName());
        // Waits for both rows, so the delete sees the member.
        AppDriver.settleUntil(() -> ((ListView) screen.findViewById(R.id.ParticipantsList)).getCount() == 2);

        // The delete is refused at once with an alert, without a confirm dialog, and the group
        // stays.
        screen.findViewById(R.id.deleteOfferButton).performClick();

        assertEquals("Events cannot be deleted if there are any participants.", AppDriver.latestAlertMessage());
        assertNotNull(AppDriver.storedOffer(club.getKey().getId()));
    }

    @Test
    public void anOfferWithBidsOrPhotosIsNotDeletedButMarked() throws Exception {
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        UserProfile bidder = AppDriver.account(new UserProfile().setName("bea.bidder@example.com").setCreatorName("Bea Bidder"));

        Offer withBid = AppDriver.storeOffer(new Offer().setName("Camping tent " + System.nanoTime())
                .setCategory(423).setAmount(60f).setDescription("Four person tent.").setCreator(me.getKey().getId()));
        // A 55 bid on a 60 offer gives it a bid.
        AppDriver.bid(bidder, withBid, 55f, false);
        OfferDetailsActivity bidScreen = AppDriver.openOffer(main, withBid.getName());
        AppDriver.settleUntil(() -> ((ListView) bidScreen.findViewById(R.id.ParticipantsList)).getCount() == 2);
        // The refusal alert offers a neutral button. Clicking it marks the offer sold, shown by
        // isSold TRUE and the SOLD status label.
        bidScreen.findViewById(R.id.deleteOfferButton).performClick();
        assertTrue(AppDriver.latestAlertMessage().startsWith("Offers cannot be deleted once there are any bids"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppDriver.settleUntil(() -> Boolean.TRUE.equals(AppDriver.storedOffer(withBid.getKey().getId()).getIsSold()));
        assertEquals(Boolean.TRUE, AppDriver.storedOffer(withBid.getKey().getId()).getIsSold());
        assertTrue(((TextView) bidScreen.findViewById(R.id.StatusLabel)).getText().toString().contains("!!! SOLD !!!"));

        Offer withPhoto = AppDriver.storeOffer(new Offer().setName("Kayak paddle " + System.nanoTime())
                .setCategory(423).setAmount(20f).setDescription("Carbon paddle.").setCreator(me.getKey().getId()));
        // This offer has a photo but no bids. It gets past the confirm dialog, then it is marked
        // isUnlisted and the user is asked to remove the photos.
        AppDriver.addPhoto(withPhoto, AppDriver.photoFile("22aa22.png", 40, 30));
        OfferDetailsActivity photoScreen = AppDriver.openOffer(main, withPhoto.getName());
        TextView photos = photoScreen.findViewById(R.id.RecommendationListLabel);
        AppDriver.settleUntil(() -> photos.getText().toString().equals("1 image(s):"));
        photoScreen.findViewById(R.id.deleteOfferButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the stored offer carries isUnlisted at all, then checks that it is TRUE.
        AppDriver.settleUntil(() -> AppDriver.storedOffer(withPhoto.getKey().getId()).get("isUnlisted") != null);
        assertEquals("Please remove the photo(s) first.", AppDriver.latestAlertMessage());
        Offer kept = AppDriver.storedOffer(withPhoto.getKey().getId());
        assertNotNull(kept);
        assertEquals(Boolean.TRUE, kept.get("isUnlisted"));
    }

    @Test
    public void ownerRenewsAnOldOffer() throws Exception {
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        Offer offer = AppDriver.storeOffer(new Offer().setName("Snow shovel " + System.nanoTime())
                .setCategory(416).setAmount(10f).setDescription("Sturdy shovel.").setCreator(me.getKey().getId()));
        // ten days old, so the owner finds it by its name among the newer offers
        AppDriver.offerClient().update(offer.setDate(ServoUtils.currentTimestamp() - 10000000L)).execute();
        // commit writes the filter before openOffer reads the main list, so the old offer is
        // listed.
        main.getSharedPreferences("UserAccount", Context.MODE_PRIVATE).edit()
                .putString("description_filter", offer.getName()).commit();
        OfferDetailsActivity screen = AppDriver.openOffer(main, offer.getName());
        View renew = screen.findViewById(R.id.renewButton);
        // The renew button is shown for this older offer of the owner.
        assertEquals(View.VISIBLE, renew.getVisibility());
        // The timestamp is taken just before the click, so a renewed date must be at or after it.
        long before = ServoUtils.currentTimestamp();

        renew.performClick();
        AppDriver.settleUntil(() -> AppDriver.storedOffer(offer.getKey().getId()).getDate() >= before);

        assertEquals("This offer has been renewed.", ShadowToast.getTextOfLatestToast());
        // The button is disabled once used.
        assertFalse(renew.isEnabled());
        assertTrue(AppDriver.storedOffer(offer.getKey().getId()).getDate() >= before);
    }
}
