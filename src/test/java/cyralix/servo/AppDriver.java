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

    // ---- the backend's records, written and read through the app's own endpoint clients ----

    private static <B extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder> B
            configured(B builder) {
        ApiInitializer.configure(builder);
        builder.setApplicationName(MyApplication.currentQuery);
        return builder;
    }

    public static cyralix.servo.accountendpoint.AccountApi accounts() {
        return configured(new cyralix.servo.accountendpoint.AccountApi.AccountRequestBuilder(
                com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.jackson2.JacksonFactory(), null)).build();
    }

    /** Registers (or updates, by e-mail) an account at the device's location and returns it as stored. */
    public static UserProfile storeAccount(String email, String creatorName) throws Exception {
        return accounts().insertAccount(new UserProfile().setName(email).setCreatorName(creatorName)
                .setLatitude((float) StartApp.DEVICE_LATITUDE).setLongitude((float) StartApp.DEVICE_LONGITUDE))
                .execute();
    }

    public static cyralix.servo.offer.OfferClient offers() {
        return configured(new cyralix.servo.offer.OfferClient.Builder(
                com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.jackson2.JacksonFactory(), null)).build();
    }

    /** Stores the offer at the device's location unless it names one; returns it as stored. */
    public static cyralix.servo.offer2.Offer storeOffer(cyralix.servo.offer2.Offer offer) throws Exception {
        if (offer.getLatitude() == null) {
            offer.setLatitude((float) StartApp.DEVICE_LATITUDE).setLongitude((float) StartApp.DEVICE_LONGITUDE);
        }
        return offers().insert(offer).execute();
    }

    /** The offer as the backend holds it now, or null once it is gone. */
    public static cyralix.servo.offer2.Offer storedOffer(Long offerId) throws Exception {
        cyralix.servo.offer.OfferClient.SearchRequest search = offers().search(0, 0, 0.0, 0.0, 0L, "", 0);
        search.setSharedOfferId(offerId);
        java.util.List<cyralix.servo.offer2.Offer> found = search.execute().getItems();
        return found == null || found.isEmpty() ? null : found.get(0);
    }

    /** Stores the offer, lets the main screen search again and opens the offer from its list. */
    public static OfferDetailsActivity storeAndOpenOffer(MainActivity main, cyralix.servo.offer2.Offer offer)
            throws Exception {
        cyralix.servo.offer2.Offer stored = storeOffer(offer);
        main.refreshOffers();
        StartApp.settle();
        return openOffer(main, stored.getName());
    }

    /** Records a bid of this account on the offer. */
    public static void storeBid(UserProfile bidder, cyralix.servo.offer2.Offer offer, float amount, boolean selected)
            throws Exception {
        configured(new cyralix.servo.participation.ParticipationMapEndpoint.Builder(
                com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.jackson2.JacksonFactory(), null)).build()
                .insert(new cyralix.servo.participation.model.ParticipationMap().setAccount(bidder.getKey().getId())
                        .setCreator(bidder.getKey().getId()).setOffer(offer.getKey().getId()).setTicket(0L)
                        .setDollarValue(amount).setPaidAmount(0f).setSendSms(false).setSelected(selected)
                        .setDate(ServoUtils.currentTimestamp()))
                .execute();
    }

    /** Stores a photo (a small PNG) of the offer as a ticket, as the offer editor uploads it. */
    public static void storePhoto(cyralix.servo.offer2.Offer offer, int rgb) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        configured(new cyralix.servo.ticket.TicketEndpoint.Builder(
                com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.jackson2.JacksonFactory(), null)).build()
                .create(offer.getKey().getId(), new cyralix.servo.deliverer.Ticket()
                        .setImage(java.util.Base64.getEncoder().encodeToString(png.toByteArray())))
                .execute();
    }

    /** A picture that the backend serves at its own address (a PNG in one colour per name). */
    public static String pictureUrl(String name) {
        return RuntimeEnvironment.getApplication().getString(R.string.messaging_server_url) + "/oauth2/picture/stub."
                + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                        (name + "@example.com").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The text the backend answers at this path (e.g. "/emails"). */
    public static String backendText(String path) throws Exception {
        java.net.URL url = new java.net.URL(
                RuntimeEnvironment.getApplication().getString(R.string.messaging_server_url) + path);
        try (java.util.Scanner scanner = new java.util.Scanner(url.openStream(), "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /**
     * Lets time pass for the app (its main looper's clock runs with the wait, so its timers fire as on a phone)
     * until the condition holds, or 20 seconds passed (the test's asserts then tell).
     */
    public static void settleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }
}
