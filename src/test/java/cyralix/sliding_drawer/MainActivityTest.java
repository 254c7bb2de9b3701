/*
 * Checks the main screen's offer list: launch shows a stored offer, a tapped offer opens, and
 * refreshOffers picks up both additions and removals. The second test also relies on
 * OfferDetailsActivity's static currentOffer and mainActivity fields, as openOffer leaves them.
 */
package cyralix.sliding_drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cyralix.host.StartApp;
import cyralix.servo.AppDriver;
import cyralix.servo.MyApplication;
import cyralix.servo.OfferDetailsActivity;
import cyralix.servo.offer2.Offer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void deleteStoredOffers() {
        AppDriver.deleteStoredOffers();
    }

    @Test
    public void launchListsTheOffersNearTheDevice() throws Exception {
        String name = "Launch test offer " + System.nanoTime();
        // The offer is stored before launch, which the test expects to be enough for the first
        // list to include it.
        AppDriver.storeOffer(new Offer().setName(name).setCategory(209).setAmount(5f).setDescription("A ride downtown."));

        Activity activity = StartApp.launch();

        assertTrue(activity instanceof MainActivity);
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals("Rides Offeria", MyApplication.appName);
        assertTrue(AppDriver.offerNames((MainActivity) activity).contains(name));
    }

    @Test
    public void aTappedOfferOpensAndRefreshOffersReloadsTheList() throws Exception {
        MainActivity main = AppDriver.start();
        String name = "Main screen test offer " + System.nanoTime();
        Long id = AppDriver.storeOffer(new Offer().setName(name).setCategory(421).setAmount(1f)
                .setDescription("A box of books.")).getKey().getId();
        // An offer stored after start is expected in the list only after refreshOffers, and
        // settleUntil waits until it shows.
        main.refreshOffers();
        AppDriver.settleUntil(() -> AppDriver.offerNames(main).contains(name));

        AppDriver.openOffer(main, name);
        assertEquals(id, OfferDetailsActivity.currentOffer.getKey().getId());
        assertSame(main, OfferDetailsActivity.mainActivity);

        // After the deletion through the offer client, the list drops the offer only once it is
        // refreshed through the static main-screen reference.
        AppDriver.offerClient().delete(id).execute();
        OfferDetailsActivity.mainActivity.refreshOffers();
        AppDriver.settleUntil(() -> !AppDriver.offerNames(main).contains(name));
        assertFalse(AppDriver.offerNames(main).contains(name));
    }
}
