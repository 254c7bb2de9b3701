/*
 * Tests the owner's edit dialog on the offer details screen. Each test fills the dialog's fields,
 * clicks update and reads the stored offer back from the backend. editMyOffer sets the state the
 * tests share: it stores an offer owned by the device account with some photos, signs in, and
 * opens the offer and its edit dialog. It keeps offer, screen and details in fields that enter and
 * saveRefused then use. The tests cover a saved edit with a new photo, the limits on price, title,
 * description and password, banned words, a kept category, and the five-photo cap.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.Uri;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

/** Job 15: the owner edits the offer in its details dialog and uploads its photos as tickets. */
@RunWith(RobolectricTestRunner.class)
public class OfferEditTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own tag in the name that
     * openOffer looks up.
     */
    private final String tag = Long.toString(System.nanoTime());
    private Offer offer;
    private OfferDetailsActivity screen;
    private Dialog details;

    @After
    public void deleteStoredOffers() {
        AppDriver.deleteStoredOffers();
    }

    /** Stores a desk of the signed-in user with this many photos, and opens its details dialog. */
    private void editMyOffer(int category, int photos) throws Exception {
        // The creator is the StartApp.DEVICE_ACCOUNT account, the one signIn uses, so the
        // signed-in user owns the offer. The description is over 20 characters, so it passes the
        // description check when only other fields change.
        offer = AppDriver.storeOffer(new Offer().setName("Desk " + tag).setCategory(category).setAmount(50f)
                .setDescription("A test offer with a description long enough.")
                .setCreator(AppDriver.account(new UserProfile().setName(StartApp.DEVICE_ACCOUNT)).getKey().getId()));
        // Photos are added before start, so the screen counts them when it opens.
        for (int i = 0; i < photos; i++) {
            AppDriver.addPhoto(offer, AppDriver.photoFile("desk" + i + ".png", 30, 20));
        }
        MainActivity main = AppDriver.start();
        AppDriver.signIn(main);
        screen = AppDriver.openOffer(main, "Desk " + tag);
        details = AppDriver.editDetails(screen);
    }

    private void enter(int field, String text) {
        ((EditText) details.findViewById(field)).setText(text);
    }

    /**
     * Clicks update, settles, and returns the alert text. The dialog stays with its values, so the
     * next field can be tried at once.
     */
    private String saveRefused() throws Exception {
        details.findViewById(R.id.update).performClick();
        StartApp.settle();
        return AppDriver.latestAlertMessage();
    }

    @Test
    public void ownerEditsTheOfferAndUploadsItsPhotoAsATicket() throws Exception {
        editMyOffer(409, 0);
        assertEquals("Desk " + tag, ((EditText) details.findViewById(R.id.titleEdit)).getText().toString());
        enter(R.id.titleEdit, "Oak desk " + tag);
        enter(R.id.description, "Solid oak desk with two drawers, a few scratches.");
        enter(R.id.billTotalAmount, "45");
        // Picks a 60 by 40 image through the gallery flow. On save it is uploaded as the offer's
        // single photo.
        AppDriver.pickFromGallery(screen, details, Uri.fromFile(AppDriver.photoFile("desk.png", 60, 40)));
        details.findViewById(R.id.update).performClick();
        StartApp.settle();

        Offer stored = AppDriver.storedOffer(offer.getKey().getId());
        assertEquals("Oak desk " + tag, stored.getName());
        assertEquals("Solid oak desk with two drawers, a few scratches.", stored.getDescription());
        // The entered 45 is stored as exactly 45f, so the comparison uses zero tolerance.
        assertEquals(45f, stored.getAmount(), 0f);
        assertEquals(1, AppDriver.photos(offer).size());
        // The screen's title and image count change after the save without reopening it.
        assertTrue(((TextView) screen.findViewById(R.id.PlacesNameLabel)).getText().toString().endsWith("Oak desk " + tag));
        assertEquals("1 image(s):", ((TextView) screen.findViewById(R.id.RecommendationListLabel)).getText().toString());
    }

    @Test
    public void detailsAreSavedOnlyWithinTheirLimits() throws Exception {
        editMyOffer(409, 0);
        // 100000 is refused with the price message.
        enter(R.id.billTotalAmount, "100000");
        assertEquals("Target price cannot be negative or larger than $100,000.  Please try again.", saveRefused());
        enter(R.id.billTotalAmount, "99");
        // Each check makes the earlier fields valid first, so only one field is wrong at a time.
        // For the title, 2 and 51 characters are refused, and "Desk for sale" (13) passes.
        enter(R.id.titleEdit, "ab");
        assertEquals("Title must be between 3 and 50 characters.  Please try again.", saveRefused());
        enter(R.id.titleEdit, "x".repeat(51));
        assertEquals("Title must be between 3 and 50 characters.  Please try again.", saveRefused());
        enter(R.id.titleEdit, "Desk for sale");
        // "Nice desk." has 10 characters, under the 20 minimum.
        enter(R.id.description, "Nice desk.");
        assertEquals("Description must be at least 20 characters and no more than 2000.  Please try again.", saveRefused());
        // This 40-character description passes the length check but holds a banned word. That
        // refusal comes as a toast, not an alert.
        enter(R.id.description, "Selling naked oak desk, unfinished wood.");
        details.findViewById(R.id.update).performClick();
        StartApp.settle();
        assertEquals("Sorry, your offer contains banned words!", ShadowToast.getTextOfLatestToast());

        // None of the refused saves changed the stored offer: the name and the amount of 50
        // remain.
        Offer stored = AppDriver.storedOffer(offer.getKey().getId());
        assertEquals("Desk " + tag, stored.getName());
        assertEquals(50f, stored.getAmount(), 0f);
    }

    @Test
    public void anOfferOfACategoryMissingFromTheListKeepsItsCategory() throws Exception {
        // Saving a new title with category 200 leaves 200 stored.
        editMyOffer(200, 0);
        enter(R.id.titleEdit, "Handy help " + tag);
        details.findViewById(R.id.update).performClick();
        StartApp.settle();

        Offer stored = AppDriver.storedOffer(offer.getKey().getId());
        assertEquals("Handy help " + tag, stored.getName());
        assertEquals(200, (int) stored.getCategory());
    }

    @Test
    public void eventPasswordIsEmptyOrSixToThirtyCharacters() throws Exception {
        editMyOffer(600, 0);
        // Five characters are refused; six are accepted and stored as entered.
        enter(R.id.passwordEdit, "12345");
        assertEquals("Password must be at least 6 characters and no more than 30.  Please try again.", saveRefused());
        enter(R.id.passwordEdit, "123456");
        details.findViewById(R.id.update).performClick();
        StartApp.settle();
        assertEquals("123456", AppDriver.storedOffer(offer.getKey().getId()).getPassword());
    }

    @Test
    public void aSixthPhotoIsRefused() throws Exception {
        // Five photos already exist, so adding one more and saving is refused with a toast, and
        // the count stays at 5.
        editMyOffer(409, 5);
        AppDriver.pickFromGallery(screen, details, Uri.fromFile(AppDriver.photoFile("desk.png", 60, 40)));
        details.findViewById(R.id.update).performClick();
        StartApp.settle();

        assertEquals("There are too many images.  Maximum is 5 photos per offer.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, AppDriver.photos(offer).size());
    }
}
