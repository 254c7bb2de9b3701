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

    /** Taps the middle of a view as a finger would, and lets its press feedback play out. */
    public static void tap(android.view.View view) {
        long now = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /**
     * Another member, registered on the backend as their own device would register them, posts an
     * offer where this device is (through the app's own clients); the main screen reloads until it
     * lists it. Returns the stored offer.
     */
    public static cyralix.servo.offer2.Offer postOfferAs(MainActivity main, UserProfile member, String offerName)
            throws Exception {
        cyralix.servo.accountendpoint.AccountApi.AccountRequestBuilder accounts =
                new cyralix.servo.accountendpoint.AccountApi.AccountRequestBuilder(
                        com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                        new com.google.api.client.json.jackson2.JacksonFactory(), ApiTransport.create());
        ApiInitializer.configure(accounts);
        accounts.setApplicationName(MyApplication.currentQuery);
        UserProfile stored = accounts.build().insertAccount(member).execute();
        cyralix.servo.offer2.Offer offer = offerClient().insert(new cyralix.servo.offer2.Offer().setName(offerName)
                .setDescription("Posted by " + member.getCreatorName()).setCategory(415).setAmount(15f)
                .setCreator(stored.getKey().getId()).setLatitude((float) StartApp.DEVICE_LATITUDE)
                .setLongitude((float) StartApp.DEVICE_LONGITUDE)).execute();
        main.refreshOffers();
        ListView offers = main.findViewById(R.id.offersList);
        settleUntil(() -> java.util.stream.IntStream.range(0, offers.getCount())
                .anyMatch(i -> offerName.equals(offers.getItemAtPosition(i))));
        return offer;
    }

    /** On the offer screen, taps the contact button and sends the offer's creator this message. */
    public static void messageCreator(OfferDetailsActivity details, String text) {
        tap(details.findViewById(R.id.rect1));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.description)).setText(text);
        dialog.findViewById(R.id.update).performClick();
    }

    /**
     * The items of a stand-in server's record list (<messaging server>/send, /emails) whose field has
     * this value, once there are as many as expected (the app sends them in the background).
     */
    public static java.util.List<org.json.JSONObject> records(String url, String field, String value, int expected)
            throws Exception {
        settleUntil(() -> recordsNow(url, field, value).size() >= expected);
        return recordsNow(url, field, value);
    }

    private static java.util.List<org.json.JSONObject> recordsNow(String url, String field, String value) {
        java.util.List<org.json.JSONObject> found = new java.util.ArrayList<org.json.JSONObject>();
        try (java.util.Scanner scanner = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            org.json.JSONArray items = new org.json.JSONObject(scanner.useDelimiter("\\A").next()).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (value.equals(items.getJSONObject(i).optString(field))) {
                    found.add(items.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            throw new AssertionError("cannot read " + url, e);
        }
        return found;
    }

    /** Calls the backend (path under its root, e.g. "/send"); returns the answer's body. */
    public static String backend(String method, String path, String body) throws Exception {
        String root = RuntimeEnvironment.getApplication().getString(R.string.messaging_server_url);
        cyralix.host.BackendProcess.ensureRunning(root);
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(root + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        try (java.util.Scanner answer = new java.util.Scanner(connection.getInputStream(), "UTF-8")) {
            return answer.useDelimiter("\\A").hasNext() ? answer.next() : "";
        }
    }

    /** Stores the account "unique@example.com" (push id "reg-unique") with more JSON fields; returns its id. */
    public static long createAccount(String unique, String json) throws Exception {
        org.json.JSONObject account = new org.json.JSONObject(json).put("name", unique + "@example.com")
                .put("creatorName", "Member " + unique).put("regId", "reg-" + unique);
        return new org.json.JSONObject(backend("POST", "/_ah/api/accountendpoint/v1/account", account.toString()))
                .getJSONObject("key").getLong("id");
    }

    /** Stores an offer of this creator at the device's location from its JSON fields; returns its id. */
    public static long createOffer(long creator, String json) throws Exception {
        org.json.JSONObject offer = new org.json.JSONObject(json).put("creator", String.valueOf(creator))
                .put("latitude", StartApp.DEVICE_LATITUDE).put("longitude", StartApp.DEVICE_LONGITUDE);
        return new org.json.JSONObject(backend("POST", "/_ah/api/offerendpoint/v1/offer", offer.toString()))
                .getJSONObject("key").getLong("id");
    }

    /** The message of the alert dialog shown last, or null when none was shown. */
    public static CharSequence latestAlertMessage() {
        android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getMessage();
    }

    /** The account's entry (its participation merged in) among the offer's participants, or null. */
    public static org.json.JSONObject participant(long offerId, long accountId) throws Exception {
        org.json.JSONArray participants = new org.json.JSONObject(backend("GET",
                "/_ah/api/accountendpoint/v1/account?offerId=" + offerId, null)).getJSONArray("items");
        for (int i = 0; i < participants.length(); i++) {
            if (participants.getJSONObject(i).getJSONObject("key").getLong("id") == accountId) {
                return participants.getJSONObject(i);
            }
        }
        return null;
    }
}
