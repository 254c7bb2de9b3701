package cyralix.servo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cyralix.host.BackendProcess;
import cyralix.host.StartApp;
import cyralix.ridesofferia.R;
import cyralix.servo.accountendpoint.AccountApi;
import cyralix.servo.offer.OfferClient;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import cyralix.servo.participation.ParticipationMapEndpoint;
import cyralix.servo.participation.model.ParticipationMap;
import cyralix.sliding_drawer.MainActivity;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.jackson2.JacksonFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Drives the app as a user would, from its start: menus, list taps and the screens they open. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Starts the app (the host's part, then the launcher activity) and returns the main screen. */
    public static MainActivity start() throws Exception {
        return (MainActivity) StartApp.launch();
    }

    /** Builds the activity that the app asked to start last, as the system would, and lets it load. */
    public static <T extends Activity> T next(Class<T> type) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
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

    /** Stores an account on the backend through the app's account client (the stored one when the name exists). */
    public static UserProfile account(String email, String creatorName, String phone, String regId) throws Exception {
        return account(new UserProfile().setName(email).setCreatorName(creatorName).setPhone(phone)
                .setSendSms(phone != null ? Boolean.TRUE : null).setRegId(regId));
    }

    /** Stores this profile (placed at the device's location) on the backend through the app's account client. */
    public static UserProfile account(UserProfile profile) throws Exception {
        BackendProcess.ensureRunning(RuntimeEnvironment.getApplication().getString(R.string.backend_root_url));
        AccountApi.AccountRequestBuilder builder = new AccountApi.AccountRequestBuilder(
                AndroidHttp.newCompatibleTransport(), new JacksonFactory(), ApiTransport.create());
        ApiInitializer.configure(builder);
        profile.setLatitude((float) StartApp.DEVICE_LATITUDE).setLongitude((float) StartApp.DEVICE_LONGITUDE);
        return builder.build().insertAccount(profile).execute();
    }

    /** The offer's participants as the backend lists them (creator first), through the app's account client. */
    public static List<UserProfile> participants(Offer offer) throws Exception {
        AccountApi.AccountRequestBuilder builder = new AccountApi.AccountRequestBuilder(
                AndroidHttp.newCompatibleTransport(), new JacksonFactory(), ApiTransport.create());
        ApiInitializer.configure(builder);
        return builder.build().listAccounts().set("offerId", offer.getKey().getId()).execute().getItems();
    }

    /** Posts an offer of this creator at the device's location through the app's offer client. */
    public static Offer postOffer(UserProfile creator, String name, int category, float amount) throws Exception {
        OfferClient.Builder builder = new OfferClient.Builder(
                AndroidHttp.newCompatibleTransport(), new JacksonFactory(), ApiTransport.create());
        ApiInitializer.configure(builder);
        Offer offer = new Offer().setName(name).setCategory(category).setAmount(amount)
                .setDescription("A test offer with a description long enough.").setCreator(creator.getKey().getId())
                .setLatitude((float) StartApp.DEVICE_LATITUDE).setLongitude((float) StartApp.DEVICE_LONGITUDE);
        return builder.build().insert(offer).execute();
    }

    /** Records a bid (participation) of this account on the offer through the app's participation client. */
    public static void bid(UserProfile bidder, Offer offer, float amount, boolean selected) throws Exception {
        ParticipationMapEndpoint.Builder builder = new ParticipationMapEndpoint.Builder(
                AndroidHttp.newCompatibleTransport(), new JacksonFactory(), ApiTransport.create());
        ApiInitializer.configure(builder);
        ParticipationMap participation = new ParticipationMap();
        participation.setCreator(bidder.getKey().getId());
        participation.setAccount(bidder.getKey().getId());
        participation.setOffer(offer.getKey().getId());
        participation.setTicket(0L);
        participation.setDollarValue(amount);
        participation.setPaidAmount(0f);
        participation.setSendSms(true);
        participation.setSelected(selected);
        participation.setDate(ServoUtils.currentTimestamp());
        builder.build().insert(participation).execute();
    }

    /** Taps a view with a finger (down and up at its corner), as RippleView buttons need, and lets it answer. */
    public static void tap(View view) throws Exception {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        StartApp.settle();
    }

    /** What the backend stand-in recorded at this path (/send, /emails): its items. */
    public static JSONArray records(String path) throws Exception {
        URL url = new URL(new URL(RuntimeEnvironment.getApplication().getString(R.string.backend_root_url)), path);
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items");
        }
    }
}
