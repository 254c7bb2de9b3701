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

    /** Taps a view as a finger would (down and up at its centre) and lets its animations and tasks finish. */
    public static void tap(android.view.View view) throws Exception {
        long time = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, action,
                    view.getWidth() / 2f, view.getHeight() / 2f, 0));
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        StartApp.settle();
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

    /** The "items" of a backend list (e.g. "/send?to_reg_id=..."); empty when it has none. */
    public static org.json.JSONArray backendItems(String path) throws Exception {
        org.json.JSONArray items = new org.json.JSONObject(backend("GET", path, null)).optJSONArray("items");
        return items == null ? new org.json.JSONArray() : items;
    }

    /** The message of the alert dialog shown last, or null when none was shown. */
    public static CharSequence latestAlertMessage() {
        android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getMessage();
    }

    /** The account's entry (its participation merged in) among the offer's participants, or null. */
    public static org.json.JSONObject participant(long offerId, long accountId) throws Exception {
        org.json.JSONArray participants = backendItems("/_ah/api/accountendpoint/v1/account?offerId=" + offerId);
        for (int i = 0; i < participants.length(); i++) {
            if (participants.getJSONObject(i).getJSONObject("key").getLong("id") == accountId) {
                return participants.getJSONObject(i);
            }
        }
        return null;
    }
}
