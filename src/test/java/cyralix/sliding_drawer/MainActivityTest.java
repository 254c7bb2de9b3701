package cyralix.sliding_drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import cyralix.host.BackendProcess;
import cyralix.host.StartApp;
import cyralix.ridesofferia.R;
import cyralix.servo.AppDriver;
import cyralix.servo.MyApplication;
import cyralix.servo.OfferDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchListsTheOffersNearTheDevice() throws Exception {
        BackendProcess.ensureRunning(RuntimeEnvironment.getApplication().getString(R.string.backend_root_url));
        String name = "Launch test offer " + System.nanoTime();
        Long id = AppDriver.insertOffer(name, 209, 5f, "A ride downtown.").getKey().getId();

        Activity activity = StartApp.launch();

        assertTrue(activity instanceof MainActivity);
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals("Rides Offeria", MyApplication.currentQuery);
        assertTrue(listed(activity, name));
        AppDriver.offerClient().delete(id).execute();
    }

    @Test
    public void aTappedOfferOpensAndRefreshOffersReloadsTheList() throws Exception {
        MainActivity main = AppDriver.start();
        String name = "Main screen test offer " + System.nanoTime();
        Long id = AppDriver.insertOffer(name, 421, 1f, "A box of books.").getKey().getId();
        main.refreshOffers();
        AppDriver.settleUntil(() -> listed(main, name));

        AppDriver.openOffer(main, name);
        assertEquals(id, OfferDetailsActivity.currentOffer.getKey().getId());
        assertSame(main, OfferDetailsActivity.mainActivity);

        AppDriver.offerClient().delete(id).execute();
        OfferDetailsActivity.mainActivity.refreshOffers();
        AppDriver.settleUntil(() -> !listed(main, name));
        assertFalse(listed(main, name));
    }

    private static boolean listed(Activity activity, String name) {
        ListView offers = activity.findViewById(R.id.offersList);
        for (int i = 0; i < offers.getCount(); i++) {
            if (name.equals(offers.getItemAtPosition(i))) {
                return true;
            }
        }
        return false;
    }
}
