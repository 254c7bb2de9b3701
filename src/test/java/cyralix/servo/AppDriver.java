package cyralix.servo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import cyralix.host.StartApp;
import cyralix.ridesofferia.R;
import cyralix.servo.participant.UserProfile;
import cyralix.sliding_drawer.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Drives the app as a user would, from its start: menus, list taps and the screens they open. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Starts the app (the host's part, then the launcher activity) and returns the main screen. */
    public static MainActivity start() throws Exception {
        return (MainActivity) StartApp.launch();
    }

    /** Builds the activity that the app asks to start next, as the system would, and lets it load. */
    public static <T extends Activity> T next(Class<T> type) throws Exception {
        final org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        settleUntil(() -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        StartApp.settle();
        return activity;
    }

    public static void clickMenu(Activity activity, int itemId) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        StartApp.settle();
    }

    /** Signs in from the main screen's menu with the device's Google account; returns the saved account. */
    public static UserProfile signIn(MainActivity main) throws Exception {
        clickMenu(main, R.id.menu_sign_in);
        next(SplashActivity.class);
        next(HomeActivity.class);
        return ServoUtils.loadAccount(main.getSharedPreferences("UserAccount", Context.MODE_PRIVATE));
    }

    /** Taps the offer with this name in the main screen's list and returns the offer screen. */
    public static OfferDetailsActivity openOffer(MainActivity main, String name) throws Exception {
        ListView offers = main.findViewById(R.id.offersList);
        for (int i = 0; i < offers.getCount(); i++) {
            if (name.equals(offers.getItemAtPosition(i))) {
                offers.performItemClick(offers.getChildAt(i), i, i);
                return next(OfferDetailsActivity.class);
            }
        }
        throw new AssertionError("no offer named " + name);
    }

    /** The app's offer client, pointed at the backend as the app points it. */
    public static cyralix.servo.offer.OfferClient offerClient() {
        cyralix.servo.offer.OfferClient.Builder builder = new cyralix.servo.offer.OfferClient.Builder(
                com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.jackson2.JacksonFactory(), ApiTransport.create());
        ApiInitializer.configure(builder);
        builder.setApplicationName(MyApplication.currentQuery);
        return builder.build();
    }

    /** Stores an offer at the device's location on the backend (after start()) and returns it as stored. */
    public static cyralix.servo.offer2.Offer insertOffer(String name, int category, float amount, String description)
            throws Exception {
        return offerClient().insert(new cyralix.servo.offer2.Offer().setName(name).setCategory(category)
                .setAmount(amount).setDescription(description).setLatitude((float) StartApp.DEVICE_LATITUDE)
                .setLongitude((float) StartApp.DEVICE_LONGITUDE)).execute();
    }

    /** Runs the main looper until the condition holds (background work has answered), for at most 30 seconds. */
    public static void settleUntil(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }
}
