package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.json.jackson2.JacksonFactory;

import cyralix.host.BackendProcess;
import cyralix.host.StartApp;
import cyralix.ridesofferia.R;
import cyralix.servo.accountendpoint.AccountApi;
import cyralix.servo.deliverer.Ticket;
import cyralix.servo.offer.OfferClient;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import cyralix.servo.participation.ParticipationMapEndpoint;
import cyralix.servo.participation.model.ParticipationMap;
import cyralix.servo.ticket.TicketEndpoint;
import cyralix.sliding_drawer.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app as a user would, from its start: menus, taps, the screens they open; and reads or
 * prepares the backend's data through the app's own endpoint clients (its raw records where the app
 * has no client for them).
 */
public final class AppDriver {

    /** The ids of the offers that storeOffer stored and deleteStoredOffers has not deleted yet. */
    private static final List<Long> storedOffers = new ArrayList<Long>();

    private AppDriver() {
    }

    /** Starts the app (the host's part, then the launcher activity) and returns the main screen. */
    public static MainActivity start() throws Exception {
        return (MainActivity) StartApp.launch();
    }

    /** Builds the activity that the app asks to start next, as the system would, and lets it load. */
    public static <T extends Activity> T next(Class<T> type) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // startActivity only records the intent; peek waits for it without taking it, so
        // getNextStartedActivity below takes that one.
        settleUntil(() -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        // setup runs create, start and resume, as the system would for a started screen.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        StartApp.settle();
        return activity;
    }

    /** Selects this item of the activity's options menu and lets the app answer. */
    public static void clickMenu(Activity activity, int itemId) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        StartApp.settle();
    }

    /** Runs the main looper until the condition holds (background work has answered), for at most 30 seconds. */
    public static void settleUntil(BooleanSupplier condition) throws Exception {
        // 300 rounds of 100 ms, about 30 seconds; sleep gives background threads time, and idle
        // runs what they posted. Runs out without failing, so callers check the result themselves.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the middle of a view as a finger would, and lets its press feedback play out. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // The middle of the view in its own coordinates, which dispatchTouchEvent expects.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up 50 ms after down: a tap, not a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The press feedback and the click are posted; one second of looper time covers them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Clicks the button in this window (a screen's or a dialog's) whose label starts with this text; lets the app answer. */
    public static void clickButton(Window window, String label) throws Exception {
        // Children are appended to the list being walked, so the walk is breadth-first and the
        // shallowest matching button wins.
        List<View> views = new ArrayList<View>(Arrays.asList(window.getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // A match on the start of the label, e.g. "OK" also matches "OK, send".
            if (view instanceof Button && ((Button) view).getText().toString().startsWith(label)) {
                view.performClick();
                StartApp.settle();
                return;
            }
            if (view instanceof ViewGroup) {
                for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                    views.add(((ViewGroup) view).getChildAt(child));
                }
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Signs in from the main screen's menu with the device's Google account; returns the saved account. */
    public static UserProfile signIn(MainActivity main) throws Exception {
        clickMenu(main, R.id.menu_sign_in);
        // Each screen has to be built in order: the splash screen signs in, then starts
        // HomeActivity.
        next(SplashActivity.class);
        next(HomeActivity.class);
        // The account is read from the preferences the app saved, not from the backend.
        return ServoUtils.loadAccount(main.getSharedPreferences("UserAccount", Context.MODE_PRIVATE));
    }

    /** The names of the offers that the main screen lists now. */
    public static List<String> offerNames(MainActivity main) {
        ListView offers = main.findViewById(R.id.offersList);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < offers.getCount(); i++) {
            names.add((String) offers.getItemAtPosition(i));
        }
        return names;
    }

    /**
     * Taps the offer with this name in the main screen's list and returns the offer screen; an offer
     * that is not listed yet (stored since the last search) is searched for again first.
     */
    public static OfferDetailsActivity openOffer(MainActivity main, String name) throws Exception {
        if (!offerNames(main).contains(name)) {
            main.refreshOffers();
            // An offer stored since the last search appears only after a new one; if it never
            // does, the check below fails.
            settleUntil(() -> offerNames(main).contains(name));
        }
        int position = offerNames(main).indexOf(name);
        if (position < 0) {
            throw new AssertionError("no offer named " + name);
        }
        ListView offers = main.findViewById(R.id.offersList);
        // getChildAt takes the index among visible rows, equal to position only while the list is
        // not scrolled.
        offers.performItemClick(offers.getChildAt(position), position, position);
        return next(OfferDetailsActivity.class);
    }

    /** On the offer screen, taps the contact button and sends the offer's creator this message; returns its dialog. */
    public static Dialog messageCreator(OfferDetailsActivity screen, String text) throws Exception {
        tap(screen.findViewById(R.id.rect1));
        // The latest dialog is the one the tap opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.description)).setText(text);
        dialog.findViewById(R.id.update).performClick();
        StartApp.settle();
        return dialog;
    }

    /** The message of the alert dialog shown last, or null when none was shown. */
    public static String latestAlertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    /** Opens the owner's details dialog ("Edit offer details and photos"). */
    public static Dialog editDetails(OfferDetailsActivity screen) {
        screen.findViewById(R.id.addBillButton).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** With storage allowed, taps "Pick a photo" in the details dialog and answers as the gallery app would. */
    public static void pickFromGallery(OfferDetailsActivity screen, Dialog details, Uri photo) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details.findViewById(R.id.addExistingPhoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Answers the pick with the photo's URI in the result's data, as a gallery app's answer
        // carries it.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        StartApp.settle();
    }

    /** A PNG photo of this size in the device's pictures folder, as a camera or gallery app leaves one. */
    public static File photoFile(String name, int width, int height) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        // The pictures folder may not exist yet in a fresh environment.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap; quality 100 is ignored for PNG, which is lossless.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A picture that the backend serves at its own address (a PNG in one colour per name). */
    public static String pictureUrl(String name) {
        // Unpadded URL-safe base64 of the name plus "@example.com", so any name fits in a path;
        // e.g. "a" gives "YUBleGFtcGxlLmNvbQ".
        return backendRoot() + "/oauth2/picture/stub." + java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString((name + "@example.com").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stores this profile as an account on the backend, at the device's location unless it names one
     * (merged into the stored account when the name exists); returns the account as stored.
     */
    public static UserProfile account(UserProfile profile) throws Exception {
        // Only the latitude is checked: a profile that sets it is sent as it is.
        if (profile.getLatitude() == null) {
            profile.setLatitude((float) StartApp.DEVICE_LATITUDE).setLongitude((float) StartApp.DEVICE_LONGITUDE);
        }
        return accountClient().insertAccount(profile).execute();
    }

    /** The account the backend holds under this e-mail now. */
    public static UserProfile storedAccount(String email) {
        try {
            return accountClient().getAccountByName(email).execute();
        } catch (IOException e) {
            throw new AssertionError("cannot read the account " + email, e);
        }
    }

    /**
     * Stores the offer on the backend, at the device's location unless it names one, and returns it
     * as stored; deleteStoredOffers deletes it again.
     */
    public static Offer storeOffer(Offer offer) throws Exception {
        if (offer.getLatitude() == null) {
            offer.setLatitude((float) StartApp.DEVICE_LATITUDE).setLongitude((float) StartApp.DEVICE_LONGITUDE);
        }
        Offer stored = offerClient().insert(offer).execute();
        // Recorded before returning, so deleteStoredOffers deletes it even when the test then
        // fails.
        storedOffers.add(stored.getKey().getId());
        return stored;
    }

    /** Deletes the offers that storeOffer stored (run after each test), so they crowd no later test's main list. */
    public static void deleteStoredOffers() {
        for (Long id : storedOffers) {
            try {
                offerClient().delete(id).execute();
            } catch (IOException alreadyGone) {
                // the test deleted it itself
            }
        }
        storedOffers.clear();
    }

    /** The offer as the backend holds it now, or null once it is gone. */
    public static Offer storedOffer(Long offerId) {
        try {
            // With every other argument zero or empty, the shared offer id selects the offer; only
            // the first item found is taken.
            List<Offer> found = offerClient().search(0, 0, 0.0, 0.0, 0L, "", 0).setSharedOfferId(offerId)
                    .execute().getItems();
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (IOException e) {
            throw new AssertionError("cannot read the offer " + offerId, e);
        }
    }

    /** Records a bid (participation) of this account on the offer. */
    public static void bid(UserProfile bidder, Offer offer, float amount, boolean selected) throws Exception {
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
        client(new ParticipationMapEndpoint.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(),
                ApiTransport.create())).build().insert(participation).execute();
    }

    /** The account's entry (its participation merged in) among the offer's participants, or null. */
    public static UserProfile participant(Offer offer, UserProfile account) throws Exception {
        List<UserProfile> participants = accountClient().listAccounts().set("offerId", offer.getKey().getId())
                .execute().getItems();
        // A null items list is treated as no participants.
        for (UserProfile participant : participants == null ? new ArrayList<UserProfile>() : participants) {
            if (participant.getKey().getId().equals(account.getKey().getId())) {
                return participant;
            }
        }
        return null;
    }

    /** Stores a photo (a ticket with this PNG file's image) for the offer. */
    public static void addPhoto(Offer offer, File png) throws Exception {
        // Base64.DEFAULT breaks lines every 76 characters, and the image is stored with those
        // breaks.
        String image = Base64.encodeToString(Files.readAllBytes(png.toPath()), Base64.DEFAULT);
        ticketClient().create(offer.getKey().getId(), new Ticket().setCreator(offer.getCreator())
                .setDate(ServoUtils.currentTimestamp()).setImage(image)).execute();
    }

    /** The offer's photos (tickets) as the backend stores them. */
    public static List<Ticket> photos(Offer offer) throws Exception {
        List<Ticket> items = ticketClient().listIds(offer.getKey().getId()).execute().getItems();
        // A null items list becomes an empty list.
        return items == null ? new ArrayList<Ticket>() : items;
    }

    /** The app's offer client, pointed at the backend as the app points it. */
    public static OfferClient offerClient() {
        return client(new OfferClient.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(),
                ApiTransport.create())).build();
    }

    private static AccountApi accountClient() {
        return client(new AccountApi.AccountApiBuilder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(),
                ApiTransport.create())).build();
    }

    private static TicketEndpoint ticketClient() {
        return client(new TicketEndpoint.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(),
                ApiTransport.create())).build();
    }

    /** Points an endpoint client's builder at the backend (started if need be), as the app does. */
    private static <B extends AbstractGoogleJsonClient.Builder> B client(B builder) {
        // Called only so that the backend is running before the client is used.
        backendRoot();
        ApiInitializer.configure(builder);
        builder.setApplicationName(MyApplication.appName);
        return builder;
    }

    /**
     * The records of the backend stand-in at this path (/send, /emails) whose field has this value,
     * once there are as many as expected (the app sends them in the background).
     */
    public static List<JSONObject> records(String path, String field, String value, int expected) throws Exception {
        // With expected 0 this does not wait and returns what is there now.
        settleUntil(() -> recordsNow(path, field, value).size() >= expected);
        // Read again after waiting, since records may have grown past the count.
        return recordsNow(path, field, value);
    }

    private static List<JSONObject> recordsNow(String path, String field, String value) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        try {
            JSONArray items = new JSONObject(backend("GET", path, null)).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                // optString gives "" for a missing field, so records without it never match a
                // non-empty value.
                if (value.equals(items.getJSONObject(i).optString(field))) {
                    found.add(items.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            throw new AssertionError("cannot read " + path, e);
        }
        return found;
    }

    /** The last e-mail that the backend recorded for this recipient, or null when there is none. */
    public static JSONObject lastEmailTo(String recipient) throws Exception {
        List<JSONObject> emails = records("/emails", "recipients", recipient, 0);
        // expected 0, so there is no wait; the last record in the list is returned.
        return emails.isEmpty() ? null : emails.get(emails.size() - 1);
    }

    /** Calls the backend stand-in (path under its root, e.g. "/_test/payment_approval"); returns the answer's body. */
    public static String backend(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backendRoot() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body is written before getInputStream, which sends the request and waits for the
            // answer.
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner answer = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes the whole body one token; an empty body gives "".
            return answer.useDelimiter("\\A").hasNext() ? answer.next() : "";
        }
    }

    /** The backend stand-in's root address (the messaging server setting); it is started if nothing answers there. */
    private static String backendRoot() {
        String root = RuntimeEnvironment.getApplication().getString(R.string.messaging_server_url);
        try {
            // Runs on every call; it starts the process only when nothing answers at root.
            BackendProcess.ensureRunning(root);
        } catch (IOException | InterruptedException e) {
            throw new AssertionError("the backend stand-in does not start", e);
        }
        return root;
    }
}
