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

    /** Stores an account on the backend through the app's account client (the stored one when the name exists). */
    public static UserProfile account(String email, String creatorName, String phone, String regId) throws Exception {
        return account(new UserProfile().setName(email).setCreatorName(creatorName).setPhone(phone)
                .setSendSms(phone != null ? Boolean.TRUE : null).setRegId(regId));
    }

    /** Stores this profile (placed at the device's location) on the backend through the app's account client. */
    public static UserProfile account(UserProfile profile) throws Exception {
        cyralix.host.BackendProcess.ensureRunning(
                RuntimeEnvironment.getApplication().getString(R.string.backend_root_url));
        profile.setLatitude((float) StartApp.DEVICE_LATITUDE).setLongitude((float) StartApp.DEVICE_LONGITUDE);
        return accountClient().insertAccount(profile).execute();
    }

    private static cyralix.servo.accountendpoint.AccountApi accountClient() {
        cyralix.servo.accountendpoint.AccountApi.AccountRequestBuilder builder =
                new cyralix.servo.accountendpoint.AccountApi.AccountRequestBuilder(
                        com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                        new com.google.api.client.json.jackson2.JacksonFactory(), ApiTransport.create());
        ApiInitializer.configure(builder);
        return builder.build();
    }

    /** The offer's participants as the backend lists them (creator first), through the app's account client. */
    public static java.util.List<UserProfile> participants(cyralix.servo.offer2.Offer offer) throws Exception {
        return accountClient().listAccounts().set("offerId", offer.getKey().getId()).execute().getItems();
    }

    /** Posts an offer of this creator at the device's location through the app's offer client. */
    public static cyralix.servo.offer2.Offer postOffer(UserProfile creator, String name, int category, float amount)
            throws Exception {
        return offerClient().insert(new cyralix.servo.offer2.Offer().setName(name).setCategory(category)
                .setAmount(amount).setDescription("A test offer with a description long enough.")
                .setCreator(creator.getKey().getId()).setLatitude((float) StartApp.DEVICE_LATITUDE)
                .setLongitude((float) StartApp.DEVICE_LONGITUDE)).execute();
    }

    /** The offer as the backend stores it now, found by its id through the app's offer client. */
    public static cyralix.servo.offer2.Offer storedOffer(cyralix.servo.offer2.Offer offer) throws Exception {
        return offerClient().search(0, 0, 0.0, 0.0, 0L, "", 0).setSharedOfferId(offer.getKey().getId())
                .execute().getItems().get(0);
    }

    /** Records a bid (participation) of this account on the offer through the app's participation client. */
    public static void bid(UserProfile bidder, cyralix.servo.offer2.Offer offer, float amount, boolean selected)
            throws Exception {
        cyralix.servo.participation.ParticipationMapEndpoint.Builder builder =
                new cyralix.servo.participation.ParticipationMapEndpoint.Builder(
                        com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                        new com.google.api.client.json.jackson2.JacksonFactory(), ApiTransport.create());
        ApiInitializer.configure(builder);
        cyralix.servo.participation.model.ParticipationMap participation =
                new cyralix.servo.participation.model.ParticipationMap();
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

    /** What the backend stand-in recorded at this path (/send, /emails): its items. */
    public static org.json.JSONArray records(String path) throws Exception {
        String root = RuntimeEnvironment.getApplication().getString(R.string.messaging_server_url);
        try (java.util.Scanner answer = new java.util.Scanner(new java.net.URL(root + path).openStream(), "UTF-8")) {
            return new org.json.JSONObject(answer.useDelimiter("\\A").next()).getJSONArray("items");
        }
    }

    private static cyralix.servo.ticket.TicketEndpoint ticketClient() {
        cyralix.servo.ticket.TicketEndpoint.Builder builder = new cyralix.servo.ticket.TicketEndpoint.Builder(
                com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.jackson2.JacksonFactory(), ApiTransport.create());
        ApiInitializer.configure(builder);
        return builder.build();
    }

    /** The offer's photos (tickets) as the backend stores them, through the app's ticket client. */
    public static java.util.List<cyralix.servo.deliverer.Ticket> photos(cyralix.servo.offer2.Offer offer)
            throws Exception {
        java.util.List<cyralix.servo.deliverer.Ticket> items =
                ticketClient().listIds(offer.getKey().getId()).execute().getItems();
        return items == null ? new java.util.ArrayList<cyralix.servo.deliverer.Ticket>() : items;
    }

    /** Stores a photo (a ticket with this PNG file's image) for the offer through the app's ticket client. */
    public static void addPhoto(cyralix.servo.offer2.Offer offer, java.io.File png) throws Exception {
        String image = android.util.Base64.encodeToString(java.nio.file.Files.readAllBytes(png.toPath()),
                android.util.Base64.DEFAULT);
        ticketClient().create(offer.getKey().getId(), new cyralix.servo.deliverer.Ticket()
                .setCreator(offer.getCreator()).setDate(ServoUtils.currentTimestamp()).setImage(image)).execute();
    }

    /** A PNG photo of this size in the device's pictures folder, as a camera or gallery app leaves one. */
    public static java.io.File photoFile(String name, int width, int height) throws Exception {
        java.io.File file = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), name);
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Opens the owner's details dialog ("Edit offer details and photos"). */
    public static android.app.Dialog editDetails(OfferDetailsActivity screen) {
        screen.findViewById(R.id.addBillButton).performClick();
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** With storage allowed, taps "Pick a photo" in the details dialog and answers as the gallery app would. */
    public static void pickFromGallery(OfferDetailsActivity screen, android.app.Dialog details,
                                       android.net.Uri photo) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details.findViewById(R.id.addExistingPhoto).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick =
                shadowOf(screen).getNextStartedActivityForResult();
        org.junit.Assert.assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        org.junit.Assert.assertEquals("image/*", pick.intent.getType());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        StartApp.settle();
    }

    /** The account the backend holds under this e-mail now, through the app's account client. */
    public static UserProfile storedAccount(String email) {
        try {
            return accountClient().getAccountByName(email).execute();
        } catch (java.io.IOException e) {
            throw new AssertionError("cannot read the account " + email, e);
        }
    }

    /** The offer as the backend holds it now, or null once it is gone. */
    public static cyralix.servo.offer2.Offer storedOfferById(Long offerId) {
        try {
            java.util.List<cyralix.servo.offer2.Offer> found = offerClient().search(0, 0, 0.0, 0.0, 0L, "", 0)
                    .setSharedOfferId(offerId).execute().getItems();
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (java.io.IOException e) {
            throw new AssertionError("cannot read the offer " + offerId, e);
        }
    }

    private static final java.util.List<Long> storedOffers = new java.util.ArrayList<Long>();

    /** Stores the offer through the app's offer client, at the device's location unless it names one. */
    public static cyralix.servo.offer2.Offer storeOffer(cyralix.servo.offer2.Offer offer) throws Exception {
        if (offer.getLatitude() == null) {
            offer.setLatitude((float) StartApp.DEVICE_LATITUDE).setLongitude((float) StartApp.DEVICE_LONGITUDE);
        }
        cyralix.servo.offer2.Offer stored = offerClient().insert(offer).execute();
        storedOffers.add(stored.getKey().getId());
        return stored;
    }

    /** Deletes the offers that storeOffer stored, so that they do not crowd the main list of later tests. */
    public static void deleteStoredOffers() {
        for (Long id : storedOffers) {
            try {
                offerClient().delete(id).execute();
            } catch (java.io.IOException alreadyGone) {
                // the test deleted it itself
            }
        }
        storedOffers.clear();
    }

    /** Stores the offer, lets the main screen search again and opens the offer from its list. */
    public static OfferDetailsActivity storeAndOpenOffer(MainActivity main, cyralix.servo.offer2.Offer offer)
            throws Exception {
        cyralix.servo.offer2.Offer stored = storeOffer(offer);
        main.refreshOffers();
        StartApp.settle();
        return openOffer(main, stored.getName());
    }

    /** A picture that the backend serves at its own address (a PNG in one colour per name). */
    public static String pictureUrl(String name) {
        return RuntimeEnvironment.getApplication().getString(R.string.messaging_server_url) + "/oauth2/picture/stub."
                + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                        (name + "@example.com").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
