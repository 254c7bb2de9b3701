/*
 * Checks the ride-request dialog opened from a category-209 offer. A filled-in request must reach
 * the driver, and incomplete ones are refused one field at a time. Each test stores a driver
 * account and an offer under a nanoTime-unique name, signs in as the device user and taps rect2 on
 * the offer screen to open the dialog. Success is judged outside the screens: the participant
 * record, the last email to the driver, and the push messages addressed to the driver's
 * registration id.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

/** Job 8: requesting a ride or pick-up from a driver's offer (category 209). */
@RunWith(RobolectricTestRunner.class)
public class RideRequestTest {

    /**
     * Offers a test stored are deleted afterwards so they cannot match another test's lookups.
     */
    @After
    public void deleteStoredOffers() {
        AppDriver.deleteStoredOffers();
    }

    @Test
    public void rideRequestReachesTheDriverByEmailAndMessage() throws Exception {
        // One suffix keeps the driver's email, registration id and offer name unique together.
        String unique = "ride" + System.nanoTime();
        // The registration id is what the push message is addressed to. The second test gives the
        // driver none.
        UserProfile driver = AppDriver.account(new UserProfile().setName(unique + "@example.com").setRegId("reg-" + unique));
        Offer ride = AppDriver.storeOffer(new Offer().setName("Ride " + unique).setCategory(209).setAmount(20f)
                .setCreator(driver.getKey().getId()));
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        OfferDetailsActivity offer = AppDriver.openOffer(main, ride.getName());

        AppDriver.tap(offer.findViewById(R.id.rect2));
        // The request dialog is taken as the latest dialog shown after the tap.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pickupAddressEditText)).setText("12 Main Street, Frederick");
        ((EditText) dialog.findViewById(R.id.description)).setText("Union Station, Washington");
        ((EditText) dialog.findViewById(R.id.billTotalAmount)).setText("25");
        dialog.findViewById(R.id.update).performClick();
        // Settling lets the request's queued work finish before anything is checked.
        StartApp.settle();

        assertTrue(AppDriver.latestAlertMessage().startsWith("Your request has been sent to the driver."));
        // The fee typed into the dialog (25), not the offer's amount of 20, is recorded as the
        // requester's dollar value.
        assertEquals(25.0, AppDriver.participant(ride, me).getDollarValue(), 0.001);
        String email = AppDriver.lastEmailTo(unique + "@example.com").getString("body");
        // The fee is written with two decimals, so "25" appears as "$25.00".
        assertTrue(email.contains("has requested a pick-up for $25.00"));
        // The destination is read from the description field and is followed by a blank line and
        // then the pick-up address.
        assertTrue(email.contains("Union Station, Washington\n\nPick up location: 12 Main Street, Frederick"));
        List<JSONObject> messages = AppDriver.records("/send", "to_reg_id", "reg-" + unique, 1);
        assertEquals(1, messages.size());
        // The pickup_uri is a geo URI that starts with the device's coordinates, not the typed
        // street address.
        assertTrue(messages.get(0).getString("pickup_uri").startsWith(
                "geo:" + StartApp.DEVICE_LATITUDE + "," + StartApp.DEVICE_LONGITUDE));
    }

    @Test
    public void rideRequestNeedsPickupDestinationAndAFeeOfAtLeastOneDollar() throws Exception {
        String unique = "rideno" + System.nanoTime();
        UserProfile driver = AppDriver.account(new UserProfile().setName(unique + "@example.com"));
        Offer ride = AppDriver.storeOffer(new Offer().setName("Ride " + unique).setCategory(209).setAmount(20f)
                .setCreator(driver.getKey().getId()));
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        OfferDetailsActivity offer = AppDriver.openOffer(main, ride.getName());
        AppDriver.tap(offer.findViewById(R.id.rect2));
        Dialog dialog = ShadowDialog.getLatestDialog();

        // The pick-up address is filled from the location; here no address is known for it.
        dialog.findViewById(R.id.update).performClick();
        // With nothing typed, the pick-up address is the first field rejected.
        assertEquals("Pickup address is invalid!", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.pickupAddressEditText)).setText("12 Main Street");
        ((EditText) dialog.findViewById(R.id.description)).setText("Mall");
        dialog.findViewById(R.id.update).performClick();
        // A destination of "Mall" is refused, while "The mall" later passes this check.
        assertEquals("Destination is invalid!", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.description)).setText("The mall");
        ((EditText) dialog.findViewById(R.id.billTotalAmount)).setText("0.50");
        dialog.findViewById(R.id.update).performClick();
        // A fee of 0.50 is below the $1.00 minimum.
        assertEquals("Offer amount must be greater or equal to $1.00.", ShadowToast.getTextOfLatestToast());
        StartApp.settle();

        // Each refusal only shows a toast, so even after pending work runs the dialog is still
        // open and nothing was recorded or emailed.
        assertTrue(dialog.isShowing());
        assertNull(AppDriver.participant(ride, me));
        assertNull(AppDriver.lastEmailTo(unique + "@example.com"));
    }
}
