package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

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

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.jackson2.JacksonFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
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

    /** The offer as the backend stores it now, found by its id through the app's offer client. */
    public static Offer storedOffer(Offer offer) throws Exception {
        OfferClient.Builder builder = new OfferClient.Builder(
                AndroidHttp.newCompatibleTransport(), new JacksonFactory(), ApiTransport.create());
        ApiInitializer.configure(builder);
        return builder.build().search(0, 0, 0.0, 0.0, 0L, "", 0).setSharedOfferId(offer.getKey().getId())
                .execute().getItems().get(0);
    }

    private static TicketEndpoint tickets() {
        TicketEndpoint.Builder builder = new TicketEndpoint.Builder(
                AndroidHttp.newCompatibleTransport(), new JacksonFactory(), ApiTransport.create());
        ApiInitializer.configure(builder);
        return builder.build();
    }

    /** The offer's photos (tickets) as the backend stores them, through the app's ticket client. */
    public static List<Ticket> photos(Offer offer) throws Exception {
        List<Ticket> items = tickets().listIds(offer.getKey().getId()).execute().getItems();
        return items == null ? new ArrayList<Ticket>() : items;
    }

    /** Stores a photo (a ticket with this PNG file's image) for the offer through the app's ticket client. */
    public static void addPhoto(Offer offer, File png) throws Exception {
        Ticket ticket = new Ticket().setCreator(offer.getCreator()).setDate(ServoUtils.currentTimestamp())
                .setImage(Base64.encodeToString(Files.readAllBytes(png.toPath()), Base64.DEFAULT));
        tickets().create(offer.getKey().getId(), ticket).execute();
    }

    /** A PNG photo of this size in the device's pictures folder, as a camera or gallery app leaves one. */
    public static File photoFile(String name, int width, int height) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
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
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        StartApp.settle();
    }
}
