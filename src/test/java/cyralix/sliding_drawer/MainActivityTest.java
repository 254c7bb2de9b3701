package cyralix.sliding_drawer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import cyralix.host.StartApp;
import cyralix.ridesofferia.R;
import cyralix.servo.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchListsTheOffersNearTheDevice() throws Exception {
        Activity activity = StartApp.launch();

        assertTrue(activity instanceof MainActivity);
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertTrue("Rides Offeria".equals(MyApplication.currentQuery));
        ListView offers = activity.findViewById(R.id.offersList);
        boolean rideListed = false;
        for (int i = 0; i < offers.getCount(); i++) {
            rideListed |= "Ride to the airport".equals(offers.getItemAtPosition(i));
        }
        assertTrue(rideListed);
    }
}
