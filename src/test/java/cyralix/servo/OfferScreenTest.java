/*
 * Tests how the offer details screen shows an offer and reacts to the viewer. Data is stored
 * through AppDriver, the main activity opens the offer by name, and settleUntil waits for lists
 * and images that load in the background before views are read. Private state of the screen and
 * the map (amazonMap, circles, infoWindowMarker) is reached with ReflectionHelpers. The tests
 * cover the detail text and links, the order of participants, the photos and the place circle, the
 * ad unless the account removed ads, a ride driver's marker, a creator picture fetched again after
 * a failed download, and following the creator, saved both in preferences and at the backend.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.model.LatLng;

import cyralix.host.StartApp;
import cyralix.ridesofferia.R;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import cyralix.sliding_drawer.MainActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OfferScreenTest {

    @After
    public void deleteStoredOffers() {
        AppDriver.deleteStoredOffers();
    }

    /**
     * Reads the shown text of the TextView with this id.
     */
    private static String text(OfferDetailsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void anOfferShowsItsDetailsParticipantsCreatorFirstPhotosAndCircle() throws Exception {
        MainActivity main = AppDriver.start();
        UserProfile owner = AppDriver.account(new UserProfile().setName("rosa.renter@example.com").setCreatorName("Rosa Renter"));
        // Price unit 6 appears as "/ month", and isSold appears as the SOLD status. The
        // description holds a phone number, an email, a web address and an OfferiaID token, and
        // these become four links.
        Offer offer = AppDriver.storeOffer(new Offer().setName("Garden studio " + System.nanoTime())
                .setCategory(420).setAmount(900f).setPriceUnit(6).setIsSold(true).setCreator(owner.getKey().getId())
                .setDescription("Call (540) 555-0199, mail rosa@example.com or see www.example.com and OfferiaID:1234567890123456"));
        UserProfile low = AppDriver.account(new UserProfile().setName("lou.low@example.com").setCreatorName("Lou Low"));
        UserProfile high = AppDriver.account(new UserProfile().setName("hal.high@example.com").setCreatorName("Hal High"));
        UserProfile chosen = AppDriver.account(new UserProfile().setName("cy.chosen@example.com").setCreatorName("Cy Chosen"));
        // The bids are low 700, chosen 650 (flagged chosen) and high 880. The expected order
        // (creator, chosen, high, low) puts the chosen bid first although it is lowest, then sorts
        // by amount from 880 down to 700.
        AppDriver.bid(low, offer, 700f, false);
        AppDriver.bid(chosen, offer, 650f, true);
        AppDriver.bid(high, offer, 880f, false);
        AppDriver.addPhoto(offer, AppDriver.photoFile("3366cc.png", 40, 30));
        AppDriver.addPhoto(offer, AppDriver.photoFile("cc6633.png", 40, 30));

        OfferDetailsActivity screen = AppDriver.openOffer(main, offer.getName());
        ListView participants = screen.findViewById(R.id.ParticipantsList);
        // Waits for four rows (the creator plus three bidders) and for both images.
        AppDriver.settleUntil(() -> participants.getCount() == 4
                && text(screen, R.id.RecommendationListLabel).equals("2 image(s):"));

        assertTrue(text(screen, R.id.PlacesNameLabel).endsWith(offer.getName()));
        assertEquals("!!! SOLD !!!", text(screen, R.id.StatusLabel));
        assertTrue(text(screen, R.id.descriptionLabel2), text(screen, R.id.descriptionLabel2).contains("Price: $900.00 / month"));
        List<String> links = new ArrayList<>();
        // The range 0 to 1000 covers the whole description, and the URLs are compared in the order
        // returned.
        for (URLSpan link : ((Spanned) ((TextView) screen.findViewById(R.id.descriptionLabel1)).getText())
                .getSpans(0, 1000, URLSpan.class)) {
            links.add(link.getURL());
        }
        // The tel: link keeps only the phone's digits, and the OfferiaID token becomes an
        // offer-page link with its 16-digit id.
        assertEquals(List.of("tel:5405550199", "mailto:rosa@example.com", "http://www.example.com",
                "https://offers.example/offeria.html?id=1234567890123456"), links);
        // the creator first, then the chosen bidder, then the bids from the highest down
        List<String> names = new ArrayList<>();
        for (int i = 0; i < participants.getCount(); i++) {
            // Each row is a map whose offerTitle begins with the name followed by markup from '<';
            // the split keeps the name.
            names.add(((Map<?, ?>) participants.getItemAtPosition(i)).get("offerTitle").toString().split("<")[0]);
        }
        assertEquals(List.of(owner.getName(), chosen.getName(), high.getName(), low.getName()), names);
        assertEquals("2 image(s):", text(screen, R.id.RecommendationListLabel));
        assertEquals(2, ((ListView) screen.findViewById(R.id.RecommendationsList)).getCount());
        // the map circles the offer's place
        AmazonMap map = ReflectionHelpers.getField(screen, "amazonMap");
        // There is exactly one circle, and its centre's latitude matches StartApp.DEVICE_LATITUDE
        // within 1e-4.
        List<?> circles = ReflectionHelpers.getField(map, "circles");
        assertEquals(1, circles.size());
        LatLng center = ReflectionHelpers.getField(circles.get(0), "center");
        assertEquals(StartApp.DEVICE_LATITUDE, center.latitude, 1e-4);
        // nobody is signed in: no owner buttons
        assertEquals(View.GONE, screen.findViewById(R.id.deleteOfferButton).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.addBillButton).getVisibility());
    }

    @Test
    public void anOfferScreenShowsAnAdUnlessTheSignedInAccountRemovedAds() throws Exception {
        MainActivity main = AppDriver.start();
        // This offer has no creator set.
        Offer offer = AppDriver.storeOffer(new Offer().setName("Desk lamp " + System.nanoTime()).setCategory(415).setAmount(5f));
        AppDriver.openOffer(main, offer.getName());
        // One AdLayout log line counts as one ad shown.
        assertEquals(1, ShadowLog.getLogsForTag("AdLayout").size());

        // signed in with an account that removed ads
        String email = "adfree" + System.nanoTime() + "@example.com";
        // The account has removeAds set. It is added to the AccountManager as a com.google account
        // so the sign-in chooser lists it.
        AppDriver.account(new UserProfile().setName(email).setRemoveAds(true));
        shadowOf(AccountManager.get(main)).addAccount(new Account(email, "com.google"));
        // The sign-in menu leads to SplashActivity. Its chooser dialog lists the accounts, and
        // picking this email signs in and moves on to HomeActivity.
        AppDriver.clickMenu(main, R.id.menu_sign_in);
        AppDriver.next(SplashActivity.class);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        try {
            shadowOf(chooser).clickOnItem(Arrays.asList(shadowOf(chooser).getItems()).indexOf(email));
            AppDriver.next(HomeActivity.class);
            AppDriver.openOffer(main, offer.getName());
            // The count is still 1, so reopening the offer while signed in to this account logged
            // no new ad.
            assertEquals(1, ShadowLog.getLogsForTag("AdLayout").size());
        } finally {
            // as a new process would start
            MyApplication.adsEnabled = true;
        }
    }

    @Test
    public void aRideShowsTheDriversMarkerWhichATapMovesToTheDriver() throws Exception {
        MainActivity main = AppDriver.start();
        // The driver's account stores a position of 39.21, -77.42, and category 209 makes the
        // offer a ride.
        UserProfile driver = AppDriver.account(new UserProfile().setName("dee" + System.nanoTime() + "@example.com")
                .setLatitude(39.21f).setLongitude(-77.42f));
        OfferDetailsActivity screen = AppDriver.openOffer(main, AppDriver.storeOffer(new Offer().setName("Ride downtown "
                + System.nanoTime()).setCategory(209).setAmount(12f).setDescription("Two seats, leaving at eight.")
                .setCreator(driver.getKey().getId())).getName());
        // Only the creator's row is expected, since the ride has no bids.
        AppDriver.settleUntil(() -> ((ListView) screen.findViewById(R.id.ParticipantsList)).getCount() == 1);

        // The info window is the last child of the map fragment's view, and its second child holds
        // the prompt.
        ViewGroup mapView = (ViewGroup) screen.getFragmentManager().findFragmentById(R.id.mapAmazon).getView();
        View infoWindow = mapView.getChildAt(mapView.getChildCount() - 1);
        String window = ((TextView) ((ViewGroup) infoWindow).getChildAt(1)).getText().toString();
        assertEquals("Click here to refresh the position of this driver", window);
        List<?> circles = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "amazonMap"), "circles");
        // The ride draws no circle, unlike the offer in the first test.
        assertEquals(0, circles.size());

        // Clicking the info window asks for the driver's position, and settle lets it arrive.
        infoWindow.performClick();
        StartApp.settle();

        // the driver stands at 39.21, -77.42
        Object marker = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "amazonMap"), "infoWindowMarker");
        assertNotNull(marker);
        LatLng position = ReflectionHelpers.getField(marker, "position");
        assertEquals(39.21, position.latitude, 1e-4);
        assertEquals(-77.42, position.longitude, 1e-4);
    }

    @Test
    public void aCreatorsPictureThatFailedToComeIsFetchedAgainNextTime() throws Exception {
        MainActivity main = AppDriver.start();
        String name = "cleo" + System.nanoTime();
        // pictureUrl gives the backend's address for this name's picture, and its path is what the
        // failure hook matches.
        String picture = AppDriver.pictureUrl(name);
        UserProfile maker = AppDriver.account(new UserProfile().setName(name + "@example.com").setCreatorName("Cleo")
                .setImageUrl(picture));
        Offer offer = AppDriver.storeOffer(new Offer().setName("Bookshelf " + name).setCategory(415).setAmount(30f)
                .setDescription("Pine bookshelf.").setCreator(maker.getKey().getId()));
        // One GET of that path fails. The first open then logs "Downloading image failed" under
        // the Rou tag.
        AppDriver.backend("POST", "/_test/failures", "1 GET " + new URL(picture).getPath());
        AppDriver.openOffer(main, offer.getName());
        AppDriver.settleUntil(() -> ShadowLog.getLogsForTag("Rou").stream()
                .anyMatch(log -> log.msg.startsWith("Downloading image failed")));

        // Opening again fetches the picture anew. The image view then shows the cached bitmap, so
        // the failure was not kept as final.
        ImageView creator = AppDriver.openOffer(main, offer.getName()).findViewById(R.id.creatorImage);
        AppDriver.settleUntil(() -> MyApplication.urlBitmapCache.get(picture) != null);

        assertNotNull(MyApplication.urlBitmapCache.get(picture));
        assertEquals(MyApplication.urlBitmapCache.get(picture), ((BitmapDrawable) creator.getDrawable()).getBitmap());
    }

    @Test
    public void followingTheCreatorIsSavedAndSentAndUnfollowingUndoesIt() throws Exception {
        MainActivity main = AppDriver.start();
        UserProfile teacher = AppDriver.account(new UserProfile().setName("gil" + System.nanoTime() + "@example.com")
                .setCreatorName("Gil Guitar"));
        Offer offer = AppDriver.storeOffer(new Offer().setName("Guitar lessons " + System.nanoTime()).setCategory(203)
                .setAmount(30f).setDescription("Beginners welcome.").setCreator(teacher.getKey().getId()));
        // A follow is stored in subscribedPeople as "," plus the creator's id, and an unfollow as
        // ",-" plus the id.
        String creator = "," + teacher.getKey().getId();
        OfferDetailsActivity screen = AppDriver.openOffer(main, offer.getName());
        ToggleButton follow = screen.findViewById(R.id.toggleButton);
        // While signed out, the toggle shows a sign-in prompt and stays at Follow.
        follow.performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Please sign in to follow this person."));
        assertEquals("Follow", follow.getText().toString());

        AppDriver.signIn(main);
        // The screen is reopened after sign-in so it reads the signed-in account.
        screen = AppDriver.openOffer(main, offer.getName());
        follow = screen.findViewById(R.id.toggleButton);
        assertEquals("Follow", follow.getText().toString());

        follow.performClick();
        // Waits until the backend's copy of the device account holds the follow entry.
        AppDriver.settleUntil(() -> AppDriver.storedAccount(StartApp.DEVICE_ACCOUNT)
                .getSubscribedPeople().contains(creator));

        assertEquals("Unfollow", follow.getText().toString());
        assertTrue(ShadowToast.showedToast("You're following this person now."));
        // loadAccount reads the copy saved in the UserAccount preferences, so the local copy is
        // checked as well as the backend's.
        UserProfile saved = ServoUtils.loadAccount(screen.getSharedPreferences("UserAccount", Context.MODE_PRIVATE));
        assertTrue(saved.getSubscribedPeople().contains(creator));
        assertTrue(AppDriver.storedAccount(saved.getName()).getSubscribedPeople().contains(creator));

        // A second click unfollows. The wait is for the ",-" entry at the backend.
        follow.performClick();
        AppDriver.settleUntil(() -> AppDriver.storedAccount(StartApp.DEVICE_ACCOUNT)
                .getSubscribedPeople().contains(",-" + creator.substring(1)));

        assertEquals("Follow", follow.getText().toString());
        assertTrue(ShadowToast.showedToast("You've unfollowed this person."));
        saved = ServoUtils.loadAccount(screen.getSharedPreferences("UserAccount", Context.MODE_PRIVATE));
        // The local copy no longer holds the follow entry.
        assertFalse(saved.getSubscribedPeople().contains(creator));
        // the backend is told of the unfollow
        assertTrue(AppDriver.storedAccount(saved.getName()).getSubscribedPeople().contains(",-" + creator.substring(1)));
    }
}
