/*
 * Static helpers for the Android client that size list views, load profile and web images into
 * ImageViews, persist a UserProfile to SharedPreferences and read it back, send account, offer and
 * participation records to backend endpoints on AsyncTasks, and format the app's numeric
 * yyyyMMddHHmmss timestamps and geocoded addresses. Image and account loading share maps on
 * MyApplication (bitmapCache, urlBitmapCache, accountCache) in which a key that is present with a
 * null value marks a request in flight, so a repeat call for that key starts no second request.
 * Every network task builds its client the same way (Android HTTP transport, Jackson JSON,
 * ApiTransport.create(), ApiInitializer.configure, then the application name), and request errors
 * are logged rather than reported to the caller. initAppInfo fills MyApplication.appName and
 * appVersionCode, which the network tasks and getClientId read, so it needs to run before them for
 * those values to be set.
 */
package cyralix.servo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.development.ADMManifest;
import com.google.firebase.iid.FirebaseInstanceId;

import cyralix.ridesofferia.R;
import cyralix.servo.accountendpoint.AccountApi;
import cyralix.servo.participant.EntityKey;
import cyralix.servo.participant.UserProfile;
import cyralix.servo.emailendpoint.model.EmailMessage;
import cyralix.servo.location.model.GeoLocation;
import cyralix.servo.offer.OfferClient;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participation.ParticipationMapEndpoint;
import cyralix.servo.participation.model.ParticipationMap;
import cyralix.servo.ticket.TicketEndpoint;
import cyralix.servo.deliverer.Ticket;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServoUtils {

    /**
     * Holds the currentTimeMillisPrecise value of the last measurement made by setListViewHeight.
     * It is one static for all list views, so a measurement of one list suppresses a measurement
     * of any other list within the next 100 units.
     */
    static long lastMeasureTime;

    /**
     * Pairs of display name and selling category code, listed in the order fillCategories shows
     * them. The codes run from 401 to 425 but are not in numeric order: 425 comes after 412.
     */
    static CategoryItem[] SELLING_CATEGORIES = {new CategoryItem("Personal Items", 401),
            new CategoryItem("Bicycles, Motorcycles & Accessories", 402),
            new CategoryItem("Handmades & Artworks", 403), new CategoryItem("Clothes", 404),
            new CategoryItem("Shoes & Footwear", 405), new CategoryItem("Books & Magazines", 406),
            new CategoryItem("Cars, Trucks & Accessories", 407), new CategoryItem("Health & Cosmetics", 408),
            new CategoryItem("Electronics & Accessories", 409), new CategoryItem("Video & Photography", 410),
            new CategoryItem("Luxury, Jewelry & Watches", 411), new CategoryItem("Pet Related", 412),
            new CategoryItem("Music Related", 425), new CategoryItem("Tools, Instruments & Supplies", 413),
            new CategoryItem("Toys, Games & Accessories", 414), new CategoryItem("Decoration & Furniture", 415),
            new CategoryItem("Home & Garden Appliances", 416),
            new CategoryItem("Tickets, Gift Cards & Coupons", 417), new CategoryItem("Antiques", 418),
            new CategoryItem("Baby Related", 419), new CategoryItem("Rentals & Roommates", 420),
            new CategoryItem("Free Items", 421), new CategoryItem("Foods, Beverages & Utensils", 422),
            new CategoryItem("Sporting Goods & Equipment", 423), new CategoryItem("Garage & Yard Sales", 424)};

    /**
     * Pairs of display name and service code in the 200s. fillCategories offers each entry twice:
     * once with its own code for providing the service, and once with the code minus 100 for
     * seeking it.
     */
    static CategoryItem[] SERVICE_CATEGORIES = {new CategoryItem("Labor & Moving", 201),
            new CategoryItem("Plumbing, Handyman & Installation", 207), new CategoryItem("Mechanic & Repairs", 217),
            new CategoryItem("Cleaning, Laundry & Car Wash", 204), new CategoryItem("Computer & Electronics", 216),
            new CategoryItem("Nursing & Babysitting", 205), new CategoryItem("Pet Related", 206),
            new CategoryItem("Delivery & Transportation", 209),
            new CategoryItem("Home Improvement & Gardening", 210),
            new CategoryItem("Painting & Construction", 211), new CategoryItem("Professional", 208),
            new CategoryItem("Teaching, Tutoring & Counseling", 202),
            new CategoryItem("Musics & Entertainment", 203),
            new CategoryItem("Massage, Hair, Beauty & Spa", 212), new CategoryItem("Food & Catering", 213),
            new CategoryItem("Sewing, Tailoring & Similar", 214),
            new CategoryItem("Appraisal, Inspection & Extermination", 215)};

    /**
     * Sets the list's height to the sum of the measured heights of all its rows plus one divider
     * per row. It returns early with the layout unchanged when the list or its adapter is null,
     * when the list is GONE, or when a measurement ran less than 100 units ago.
     */
    public static void setListViewHeight(ListView listView) {
        if(listView == null) return;
        ListAdapter adapter = listView.getAdapter();
        if(adapter == null) return;
        if(listView.getVisibility() == View.GONE) return;

        //We just set it.
        if(currentTimeMillisPrecise() < (lastMeasureTime + 100)) return;
        lastMeasureTime = currentTimeMillisPrecise();

        // Rows are measured with the list's current width under an UNSPECIFIED mode, so the row
        // widths are not held to that width and each row reports its natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        int cumulativeHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // The previous row's view is passed back as convertView, so an adapter that reuses
            // views can measure every row with a single view object.
            view = adapter.getView(i, view, listView);
            if (i == 0) {
                // Layout params are set only once, on the first view the adapter returns. They
                // give the row the measured width and WRAP_CONTENT height.
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            cumulativeHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: three rows measured at 50 px each with a divider height of 2 give 150 + 2 × 3 =
        // 156 px.
        params.height = cumulativeHeight +
                (listView.getDividerHeight() * (adapter.getCount() - 0));
        // Assigning the params back with setLayoutParams requests a new layout, and the list then
        // takes the new height.
        listView.setLayoutParams(params);
    }

    /**
     * Chooses an image source for the profile. A positive image ticket is fetched through
     * TicketEndpoint as base64 bytes and cached in bitmapCache under the negated ticket id.
     * Otherwise a non-empty image URL goes through ImageLoader and urlBitmapCache. With neither
     * source, the view keeps the person placeholder.
     */
    public static void loadProfileImage(final UserProfile profile, ImageView imageView) {
        // A one-element array lets the anonymous task assign the bitmap, because a captured local
        // must be effectively final.
        final Bitmap imageMap[] = {null};
        final ImageView _imageView = imageView;
        final UserProfile _profile = profile;

        // The placeholder is set before any lookup. The view shows it while a fetch runs, and it
        // stays on it when no source applies.
        _imageView.setImageResource(R.drawable.person);

        final AsyncTask<Long, Void, Ticket> getTicket = new AsyncTask<Long, Void, Ticket>() {
            @Override
            protected Ticket doInBackground(Long... gets) {

                // The background step reads the ticket id from the single execute argument. Any
                // exception from the request is printed and turns into a null ticket.
                Long ticketId = gets[0];

                TicketEndpoint.Builder ticketBuilder = new TicketEndpoint.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.jackson2.JacksonFactory(), ApiTransport.create());
                ApiInitializer.configure(ticketBuilder);
                ticketBuilder.setApplicationName(MyApplication.appName);
                TicketEndpoint ticketAdd = ticketBuilder.build();
                Log.i("Rou", "Getting profile ticket Async: ");

                Ticket ticket = null;
                try {
                    ticket = ticketAdd.get(ticketId).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return ticket;
            }

            @Override
            protected void onPostExecute(Ticket ticket) {
                Log.i("Rou", "Received a profile imageTicket response: ");
                if (ticket != null) {

                    // The image field carries the picture as base64 text. It is decoded to bytes
                    // and then to a Bitmap, and decodeByteArray yields null when the bytes are not
                    // a supported image.
                    final String blobKeyString = ticket.getImage();
                    byte[] imageByteArray = Base64.decode(blobKeyString, Base64.DEFAULT);

                    imageMap[0] = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);

                    if (imageMap[0] != null) {
                        // A density of 0 is Bitmap.DENSITY_NONE, so the bitmap is drawn at its
                        // pixel size with no density scaling.
                        imageMap[0].setDensity(0);
                        _imageView.setImageBitmap(imageMap[0]);

                        // The key is the ticket id negated; ticket 42 is stored as -42. This
                        // replaces the null in-flight marker that was put before the fetch
                        // started.
                        MyApplication.bitmapCache.put(profile.getImageTicket() * -1, imageMap[0]);
                    }
                }
            }
        };

        // The ticket must be non-null and above 0. A ticket of 0, which is what loadAccount gives
        // when none is stored, falls through to the URL path.
        if (profile.getImageTicket() != null && profile.getImageTicket() > 0)
        {
            // The negated id is added to profileTicketIds on every call with a ticket, whether or
            // not the bitmap is already cached.
            MyApplication.profileTicketIds.add(profile.getImageTicket() * -1);
            if (!MyApplication.bitmapCache.containsKey(profile.getImageTicket() * -1)) {
                Log.i("Rou", "Profile image ticket: " + _profile.getCreatorName());
                // Putting null before execute marks the ticket as in flight. A second call for the
                // same ticket then takes the else branch and, seeing null, leaves the placeholder.
                MyApplication.bitmapCache.put(profile.getImageTicket() * -1, null);
                getTicket.execute(profile.getImageTicket());
            } else {
                Log.i("Rou", "Profile ticket exists: " + _profile.getCreatorName());
                // A null value means the fetch is still running, so the placeholder set above is
                // kept.
                if(MyApplication.bitmapCache.get(profile.getImageTicket() * -1) == null) return;
                _imageView.setImageBitmap(MyApplication.bitmapCache.get(profile.getImageTicket() * -1));
            }
        }
        else if(profile.getImageUrl() != null && !profile.getImageUrl().isEmpty())
        {
            String imageUrl = profile.getImageUrl();

            // A missing key and a null value both start an ImageLoader. The loader checks the
            // cache again in the background and returns early when the URL is already there.
            if (!MyApplication.urlBitmapCache.containsKey(imageUrl) ||
                    MyApplication.urlBitmapCache.get(imageUrl) == null)
                new ImageLoader(_imageView, R.drawable.person).execute(imageUrl);
            else
                _imageView.setImageBitmap(MyApplication.urlBitmapCache.get(imageUrl));
        }
    }

    /**
     * Looks up the account by name, then hands it to loadProfileImage. accountCache works as a
     * per-name cache, with null meaning "request in flight".
     */
    public static void loadAccountImage(final String name, ImageView imageView) {
        final ImageView _imageView = imageView;
        _imageView.setImageResource(R.drawable.person); //Default image.
        // Fetches the account by name in the background. Any exception is printed and yields null.
        final AsyncTask<String, Void, UserProfile> retrieveAccount = new AsyncTask<String, Void, UserProfile>() {
            @Override
            protected UserProfile doInBackground(String... gets) {

                AccountApi.AccountApiBuilder loadAccount = new AccountApi.AccountApiBuilder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.jackson2.JacksonFactory(), ApiTransport.create());
                ApiInitializer.configure(loadAccount);
                loadAccount.setApplicationName(MyApplication.appName);
                AccountApi getAccount = loadAccount.build();
                Log.i("Rou", "Getting account Async: ");

                UserProfile account = null;
                try {
                    account = getAccount.getAccountByName(name).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return account;
            }

            @Override
            protected void onPostExecute(UserProfile account) {
                if (account != null) {
                    Log.i("Rou", "Received an Account response for profile: " + account.getCreatorName());
                    // The image is loaded from the returned account, and only then is the account
                    // stored in the cache. The cache key is account.getName(), not the name
                    // argument.
                    ServoUtils.loadProfileImage(account, _imageView);
                    MyApplication.accountCache.put(account.getName(), account);
                } else {
                    // On a null response the null marker under the requested name is left in
                    // place, so later calls for that name take the duplicate branch.
                    Log.e("Rou", "Received a null getAccountByName response.");
                }
            }
        };

        // There are three cases: an unseen name gets a null marker and a fetch, a cached account
        // loads its image straight away, and a name with a null marker is ignored as already in
        // flight.
        if (!MyApplication.accountCache.containsKey(name)) {
            MyApplication.accountCache.put(name, null);
            retrieveAccount.execute(name);
        } else if(MyApplication.accountCache.get(name) != null){
            ServoUtils.loadProfileImage(MyApplication.accountCache.get(name), _imageView);
        }
        else {
            //Duplicate call ignored.
            Log.i("Rou", "Duplicate getAccountByName ignored.");
        }
    }

    /**
     * Shows a read-only rating bar whose filled stars are yellow and whose other layers are gray.
     * It casts the progress drawable to LayerDrawable and reads layers 0 to 2, so it needs a
     * progress drawable with at least three layers, as the standard star drawable has for
     * background, secondary progress and progress.
     */
    public static void showRating(RatingBar ratingBar, float rating) {
        ratingBar.setVisibility(View.VISIBLE);
        ratingBar.setEnabled(false);
        ratingBar.setRating(rating);
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        // Layer 2 gets both a yellow tint and a yellow SRC_ATOP colour filter.
        Drawable drawable = stars.getDrawable(2);
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, Color.YELLOW);
        stars.getDrawable(2).setColorFilter(Color.YELLOW,
                PorterDuff.Mode.SRC_ATOP);

        drawable = stars.getDrawable(1);
        // The second tint mode and tint replace the first pair, so layer 1 ends up tinted gray
        // with SRC_ATOP.
        androidx.core.graphics.drawable.DrawableCompat.setTintMode(drawable, PorterDuff.Mode.DST_ATOP);
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, Color.YELLOW);
        androidx.core.graphics.drawable.DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_ATOP);
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, Color.GRAY);

        // The loop runs once, for index 0, and tints the background layer gray.
        for (int i : new int[]{0}) {
            drawable = stars.getDrawable(0);
            androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, Color.GRAY);
        }
    }

    /**
     * Fills MyApplication with the package name, app label, country code of the current locale and
     * the ADM app key from resources, then the version code from the package manager.
     */
    public static void initAppInfo(Context context) {
        MyApplication.packageName = context.getPackageName();
        MyApplication.appName = getAppName(context);
        MyApplication.countryCode = context.getResources().getConfiguration().locale.getCountry();
        MyApplication.amazonAppKey = context.getString(R.string.amazon_app_key);

        try {
            // Flags 0 requests only the basic package info, which is all that versionCode needs.
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(MyApplication.packageName, 0);
            // If the lookup fails, appVersionCode keeps its earlier value.
            MyApplication.appVersionCode = pkgInfo.versionCode;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the message's subject and sender with fixed values, then sends it on the calling
     * thread. Any exception is logged and not rethrown.
     */
    public static void sendNotificationEmail(EmailMessage message) {
        try {
            EmailSender sender = new EmailSender("mailer.user", MyApplication.appName, "MAIL_PASSWORD_PLACEHOLDER");
            message.setSubject("Offeria Notification");
            message.setSender(MyApplication.appName);
            sender.sendEmail(message);
        } catch (Exception e) {
            Log.e("SendMail", e.getMessage(), e);
        }
    }

    /**
     * Runs OfferUpdater in the background. The server's reply is only logged, so callers get no
     * result.
     */
    public static void updateOffer(Offer offer) {
        new OfferUpdater().execute(offer);
    }

    /**
     * Writes each profile field under a fixed preference key and replaces nulls with 0, "" or
     * false. loadAccount reads the same keys. The defaults do not always match: a null send_sms is
     * saved as true, while loadAccount uses false when the key is absent. A null contact distance
     * is saved as 0, while the 2500 default in loadAccount applies only when the key was never
     * written.
     */
    public static void saveAccount(SharedPreferences preferences, UserProfile profile) {
        SharedPreferences.Editor editor = preferences
                .edit();
        // The account number is 0 when the profile has no key or the key has no id.
        editor.putLong("account_number", profile.getKey() != null &&
                profile.getKey().getId() != null ? profile.getKey().getId() : 0L);
        editor.putLong("channel_number", nullToZeroLong(profile.getChannel()));
        editor.putString("email_account", nullToEmpty(profile.getName()));
        editor.putString("user_name", nullToEmpty(profile.getCreatorName()));
        editor.putString("phone_number", nullToEmpty(profile.getPhone()));
        editor.putString("about_me", nullToEmpty(profile.getAboutMe()));
        editor.putBoolean("send_sms", profile.getSendSms() != null ? profile.getSendSms() : true);
        editor.putInt("contact_distance", nullToZero(profile.getContactDistance()));

        editor.putString("shipping_address", nullToEmpty(profile.getShippingAddress()));
        editor.putString("billing_address", nullToEmpty(profile.getBillingAddress()));
        editor.putString("billing_name", nullToEmpty(profile.getBillingName()));
        editor.putString("image_url", nullToEmpty(profile.getImageUrl()));
        editor.putString("subscribed_channels", nullToEmpty(profile.getSubscribedChannels()));
        editor.putString("subscribed_people", nullToEmpty(profile.getSubscribedPeople()));
        editor.putString("my_wishlist", nullToEmpty(profile.getWishlist()));
        editor.putLong("image_ticket", nullToZeroLong(profile.getImageTicket()));
        editor.putString("reg_id", nullToEmpty(profile.getRegId())); //This may actually be empty.
        editor.putString("blocked_people", nullToEmpty(profile.getBlockedPeople()));
        editor.putBoolean("remove_ads", profile.getRemoveAds() != null ? profile.getRemoveAds() : false);
        // Coordinates are stored as floats because SharedPreferences has no double type. About
        // seven significant digits survive, so 37.7749295 reads back as roughly 37.77493.
        editor.putFloat("account_latitude", profile.getLatitude() != null ? profile.getLatitude().floatValue() : 0);
        editor.putFloat("account_longitude", profile.getLongitude() != null ? profile.getLongitude().floatValue() : 0);

        editor.putString("routing_number", nullToEmpty(profile.getRoutingNumber()));
        editor.putString("bank_account", nullToEmpty(profile.getBankAccount()));
        editor.putString("plaid_bank_account_token", nullToEmpty(profile.getPlaidBankAccountToken()));
        editor.putString("plaid_bank_name", nullToEmpty(profile.getPlaidInstitutionName()));

        // commit writes synchronously on the calling thread. Its boolean result is not checked.
        editor.commit();

        // Ad removal turns ads off for the process. A false value never turns them back on
        // here.
        if(profile.getRemoveAds() != null && profile.getRemoveAds()) MyApplication.adsEnabled = false;
    }

    /**
     * Detects the ADM library at runtime by loading its class by name. When the class is absent it
     * logs the error and returns false.
     */
    static boolean isAdmAvailable() {
        boolean returner;
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            returner = true;
        } catch (ClassNotFoundException e) {
            Log.e("Rou", "ADM not set up: " + e.toString());
            returner = false;
        }

        return returner;
    }

    /**
     * Same runtime check as isAdmAvailable, but for the job-based handler class.
     */
    static boolean isAdmLatestAvailable() {
        boolean returner;
        try {
            Class.forName("com.amazon.device.messaging.ADMMessageHandlerJobBase");
            returner = true;
        } catch (ClassNotFoundException e) {
            Log.e("Rou", "ADMLatest not set up: " + e.toString());
            returner = false;
        }

        return returner;
    }

    /**
     * Returns the Firebase token when it is non-empty. Otherwise, if either ADM class is present,
     * it asks ADM for a registration id and returns it prefixed with "AmazonRegId:". When ADM
     * gives no id, the Firebase value (null or empty) is returned unchanged.
     */
    public static String getPushToken(Context context) {
        String returner;
        returner = FirebaseInstanceId.getInstance().getToken();
        Log.d("Rou", "Firebase token: " + returner);
        if ((returner == null || returner.isEmpty()) &&
                (isAdmAvailable() || isAdmLatestAvailable())) {
            try {
                // An exception from the manifest check or from the ADM calls is caught below, and
                // the Firebase value is kept.
                ADMManifest.checkManifestAuthoredProperly(context);
                ADM adm = new ADM(context);
                if (adm.getRegistrationId() == null) {
                    adm.startRegister();
                }
                // The id is read again after startRegister. If it is still null or empty, no
                // prefixed value is produced.
                String registrationId = adm.getRegistrationId();
                if (registrationId != null && !registrationId.isEmpty())
                    returner = "AmazonRegId:" + registrationId;
                Log.d("Rou", "ADM token: " + returner);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Rou", "ADM failed: " + e.toString());
            }
        }
        return returner;
    }

    /**
     * Does nothing unless the account has a non-empty name. Otherwise it fills a missing platform
     * and pin, sets the country by reverse geocoding, attaches the push token and uploads the
     * account in the background. The geocoder lookup blocks the calling thread.
     */
    public static void prepareAccount(UserProfile account, Context context)
    {
        if(account != null && account.getName() != null && !account.getName().isEmpty())
        {
            // Example: with appName "Shop" and version code 12, an empty platform becomes
            // "Android-Shop-12".
            if(isNullOrEmpty(account.getPlatform())) account.setPlatform(getClientId());
            if(isNullOrEmpty(account.getPin())) account.setPin("VeRiFiEd");
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = null;
            try {
                // A null latitude or longitude throws inside the try. The Throwable catch handles
                // it, and the country becomes "N/A".
                addresses = geocoder.getFromLocation(
                        account.getLatitude().floatValue(),
                        account.getLongitude().floatValue(),
                        // Get just a single address
                        1);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            account.setCountry(addresses != null && addresses.size() > 0 ? addresses.get(0).getCountryName() : "N/A");
            String regId = ServoUtils.getPushToken(context);
            // An existing regId is replaced only by a non-empty token.
            if(!isNullOrEmpty(regId)) account.setRegId(regId);
            new AccountUploader().execute(account);
        }
    }

    /**
     * A missing date is filled with the current local yyyyMMddHHmmss stamp before the insert runs
     * in the background.
     */
    public static void addParticipation(ParticipationMap participation) {
        if (participation.getDate() == null) participation.setDate(currentTimestamp());
        new ParticipationAdder().execute(participation);
    }

    /**
     * Clears both lists and refills them in parallel, so the label at index i goes with the code
     * at index i. Mode 0 gives selling categories, 1 providing services and 2 seeking services.
     * Mode 3 or 4 adds nothing but the optional header. Mode 5 gives all three groups, 6 adds
     * malls (500) and 7 or more adds groups (600). Example: mode 5 without the header gives 25 +
     * 17 + 17 = 59 entries, and mode 7 with the header gives 62.
     */
    public static void fillCategories (ArrayList<String> categories, ArrayList<Integer> catCodes, int mode, boolean addFirst)
    {
        categories.clear();
        catCodes.clear();

        if(addFirst) {
            categories.add("Please select a category");
            // The header uses code -10, which no category uses.
            catCodes.add(-10);
        }

        if (mode == 0 || mode >= 5) {
            for (int i = 0; i < SELLING_CATEGORIES.length; i++) {
                categories.add(SELLING_CATEGORIES[i].name);
                catCodes.add(SELLING_CATEGORIES[i].id); //Sell Goods
            }
        }
        if (mode == 1 || mode >= 5) {
            for (int i = 0; i < SERVICE_CATEGORIES.length; i++) {
                categories.add("Providing " + SERVICE_CATEGORIES[i].name + " Services");
                catCodes.add(SERVICE_CATEGORIES[i].id); //Sell Service
            }
        }
        if (mode == 2 || mode >= 5) {
            for (int i = 0; i < SERVICE_CATEGORIES.length; i++) {
                categories.add("Seeking " + SERVICE_CATEGORIES[i].name + " Services");
                // Example: Mechanic & Repairs is 217 when providing and 117 when seeking.
                catCodes.add(SERVICE_CATEGORIES[i].id - 100); //Buy Service
            }
        }
        if (mode >= 6) {
            categories.add("Mall (Stores)"); //Stores
            catCodes.add(500); //Malls
        }
        if (mode >= 7) {
            categories.add("Groups & Events");
            catCodes.add(600); //Group Related
        }

        // Logs the two sizes, which match because every branch adds to both lists together.
        Log.i("Rou", "" + catCodes.size() + " == " + categories.size());
    }

    /**
     * Returns true when the lowercased text contains any listed term as a plain substring. Null or
     * empty text returns false.
     */
    public static boolean isInappropriate(String sentence)
    {
        boolean returner = false;

        if(isNullOrEmpty(sentence)) return false;
        // The text is padded with a space on each side. This lets the terms that start with a
        // space match a word at the very start, and lets " ass " match a word at either end.
        String lowercaseSentence = " " + sentence.toLowerCase() + " ";

            //Search the text for any of the offensive words, or symbols
        if(   lowercaseSentence.contains("horny")  || lowercaseSentence.contains("horney")
                || lowercaseSentence.contains("escort") || lowercaseSentence.contains("whore")
                || lowercaseSentence.contains("prostitute") || lowercaseSentence.contains("prostitution")
                || lowercaseSentence.contains("bomb")
                || lowercaseSentence.contains("fuck") || lowercaseSentence.contains(" cock")
                || lowercaseSentence.contains("boner") || lowercaseSentence.contains("handjob")
                || lowercaseSentence.contains("blowjob") || lowercaseSentence.contains("cumshot")
                || lowercaseSentence.contains("masturbate") || lowercaseSentence.contains("masturbation")
                || lowercaseSentence.contains("mistress") || lowercaseSentence.contains("pussy")
                || lowercaseSentence.contains(" ass ") || lowercaseSentence.contains(" tits")
                || lowercaseSentence.contains("boobs") || lowercaseSentence.contains("ejaculate")
                || lowercaseSentence.contains("ejaculation") || lowercaseSentence.contains("nude")
                || lowercaseSentence.contains("nudity") || lowercaseSentence.contains("naked")
                || lowercaseSentence.contains("porn") || lowercaseSentence.contains("dildo")
                || lowercaseSentence.contains("cunninglus") || lowercaseSentence.contains("cunnilingus")
                || lowercaseSentence.contains("orgasm")
        )
            returner = true;
        return returner;
    }

    // Haversine distance in miles
    static double distanceMiles(GeoLocation loc1, GeoLocation loc2)
    {
        double distance = 0;
        double earthRadiusMiles = 3958.77191892328575;
        double lat1 = Math.toRadians(loc1.getLatitude());
        double lng1 = Math.toRadians(loc1.getLongitude());
        double lat2 = Math.toRadians(loc2.getLatitude());
        double lng2 = Math.toRadians(loc2.getLongitude());
        double dlat = lat1 - lat2;
        double dlng = lng1 - lng2;
        // Inputs are in degrees and are converted to radians above. Two points one degree of
        // latitude apart on the same meridian give 2 × 3958.77 × asin(sin(0.5°)) ≈ 69.09 miles,
        // and identical points give 0.
        distance = 2 * earthRadiusMiles * Math.asin(Math.sqrt(sinSquaredHalf(dlat)
                + Math.cos(lat1) * Math.cos(lat2) * sinSquaredHalf(dlng)));
        return distance;
    }

    /**
     * Builds a UserProfile from the keys written by saveAccount. Missing string keys become ""
     * rather than null, missing numbers become 0, send_sms and remove_ads default to false, and
     * contact distance defaults to 2500.
     */
    public static UserProfile loadAccount(SharedPreferences preferences)
    {
        UserProfile profile = new UserProfile();
        profile.setName(preferences.getString("email_account", ""));
        profile.setPhone(preferences.getString("phone_number", ""));
        profile.setAboutMe(preferences.getString("about_me", ""));
        profile.setCreatorName(preferences.getString("user_name", ""));
        profile.setSendSms(preferences.getBoolean("send_sms", false));

        profile.setShippingAddress(preferences.getString("shipping_address", ""));
        profile.setBillingAddress(preferences.getString("billing_address", ""));
        profile.setBillingName(preferences.getString("billing_name", ""));
        profile.setImageUrl(preferences.getString("image_url", ""));
        // A missing image ticket reads as 0, which loadProfileImage treats as no ticket and so
        // falls back to the image URL.
        profile.setImageTicket(preferences.getLong("image_ticket", 0));
        profile.setChannel(preferences.getLong("channel_number", 0));
        profile.setSubscribedChannels(preferences.getString("subscribed_channels", ""));
        profile.setSubscribedPeople(preferences.getString("subscribed_people", ""));
        profile.setWishlist(preferences.getString("my_wishlist", ""));
        profile.setRegId(preferences.getString("reg_id", ""));
        profile.setBlockedPeople(preferences.getString("blocked_people", ""));
        profile.setRemoveAds(preferences.getBoolean("remove_ads", false));
        profile.setLatitude(preferences.getFloat("account_latitude", 0));
        profile.setLongitude(preferences.getFloat("account_longitude", 0));
        profile.setRoutingNumber(preferences.getString("routing_number", ""));
        profile.setBankAccount(preferences.getString("bank_account", ""));
        profile.setPlaidBankAccountToken(preferences.getString("plaid_bank_account_token", ""));
        profile.setPlaidInstitutionName(preferences.getString("plaid_bank_name", ""));

        profile.setContactDistance(preferences.getInt("contact_distance", 2500));

        // This mirrors saveAccount: a stored ad removal turns ads off.
        if(profile.getRemoveAds() != null && profile.getRemoveAds()) MyApplication.adsEnabled = false;
        // A key is always attached, even when no account number was saved, in which case its id is
        // 0.
        EntityKey key = new EntityKey();
        key.setId(preferences.getLong("account_number", 0));
        profile.setKey(key);

        return profile;
    }

    /**
     * A labelRes of 0 means the label is held as a literal in nonLocalizedLabel instead of a
     * string resource.
     */
    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Inserts the account through AccountApi in the background. Any exception is printed, and
     * "Updated Account" is logged afterwards either way.
     */
    private static class AccountUploader extends AsyncTask<UserProfile, Void, Void> {
        @Override
        protected Void doInBackground(UserProfile... accounts) {

            UserProfile profile = accounts[0];

            AccountApi.AccountApiBuilder accountBuilder = new AccountApi.AccountApiBuilder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.jackson2.JacksonFactory(), ApiTransport.create());
            ApiInitializer.configure(accountBuilder);
            accountBuilder.setApplicationName(MyApplication.appName);
            AccountApi accountAdd = accountBuilder.build();
            Log.i("Rou", "Adding an account Async: ");

            try {
                accountAdd.insertAccount(profile).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("Rou", "Updated Account: ");

            return null;
        }
    }

    /**
     * Sends the offer's update and returns the server's copy, or null after an IOException.
     * onPostExecute only logs the result.
     */
    private static class OfferUpdater extends AsyncTask<Offer, Void, Offer> {
        @Override
        protected Offer doInBackground(Offer... offers) {
            Offer event = offers[0];

            OfferClient.Builder eventBuilder = new OfferClient.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.jackson2.JacksonFactory(), ApiTransport.create());
            ApiInitializer.configure(eventBuilder);
            eventBuilder.setApplicationName(MyApplication.appName);
            OfferClient eventAdd = eventBuilder.build();

            try {
                event = eventAdd.update(event).execute();
            } catch (IOException e) {
                e.printStackTrace();
                event = null;
            }

            return event;
        }

        @Override
        protected void onPostExecute(Offer offer) {
            Log.i("Rou", "Updated Offer: " + offer);
        }
    }

    /**
     * Inserts the participation in the background and logs an IOException. After the task,
     * onPostExecute stamps MyApplication.startTime whether or not the insert succeeded.
     */
    private static class ParticipationAdder extends AsyncTask<ParticipationMap, Void, Void> {
        @Override
        protected Void doInBackground(ParticipationMap... gets) {

            ParticipationMap participationAdd = gets[0];

            ParticipationMapEndpoint.Builder ticketBuilder = new ParticipationMapEndpoint.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.jackson2.JacksonFactory(), ApiTransport.create());
            ApiInitializer.configure(ticketBuilder);
            ticketBuilder.setApplicationName(MyApplication.appName);
            ParticipationMapEndpoint ticketAdd = ticketBuilder.build();
            Log.i("Rou", "Adding a participation Async: " + participationAdd);

            try {
                ticketAdd.insert(participationAdd).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            MyApplication.startTime = currentTimeMillisPrecise();
        }


    }

    /**
     * Turns a yyyyMMddHHmmss stamp into elapsed text. It gives "Time N/A" for a non-positive
     * stamp, "Over a month ago." when a month or year has passed, and otherwise an optional day
     * count followed by zero-padded HH:MM:SS. Example: 1 day, 2 h, 5 min and 9 s gives "1 day(s)
     * and 02:05:09 ago."
     */
    public static String timeAgo(long refTime, boolean localUseUTC)
    {
        if(refTime <= 0) return "Time N/A";

        org.joda.time.DateTime start = parseTimestamp(refTime);
        org.joda.time.DateTime end = null;
        if(localUseUTC)
        {
            // With localUseUTC the end is the actual current UTC instant. Otherwise the local
            // clock's digits are stamped and then read as UTC, so both ends carry the same zone
            // offset.
            end = new org.joda.time.DateTime(org.joda.time.DateTimeZone.UTC);
        }
        else{
            end = parseTimestamp(ServoUtils.currentTimestamp());
        }
        Log.i("Rou", end.toString());

        org.joda.time.Period period = null;
        try {
            // yearMonthDayTime has no weeks field, so 10 days stays as 10 days rather than 1 week
            // and 3 days.
            period = new org.joda.time.Period(start, end, org.joda.time.PeriodType.yearMonthDayTime());
        } catch(Exception e){
            Log.e("Rou", "The interval end is before the start!");
            e.printStackTrace();
        }

        Log.i("Rou", "year " + period.getYears() + " month " + period.getMonths() + " day " + period.getDays());

        String returner = "";
        if(period.getYears() > 0 || period.getMonths() > 0) return "Over a month ago.";

        if(period.getDays() > 0) returner += period.getDays() + " day(s) and ";

        //First make sure not negative
        int second = Math.abs(period.getSeconds());
        // Days are not passed through abs; only the hour, minute and second fields are.
        int min = Math.abs(period.getMinutes());
        int hour = Math.abs(period.getHours());

        returner += hour < 10? "0" : "";
        returner += hour + ":";
        returner += min < 10? "0" : "";
        returner += min + ":";
        returner += second < 10? "0" : "";
        returner += second + " ago.";

        return  returner;
    }

    /**
     * Splits the decimal digits of a yyyyMMddHHmmss stamp into fields and builds a UTC DateTime.
     * Example: trailing digits 153045 give 15:30:45. Out-of-range digits, such as month 13, make
     * Joda-Time throw.
     */
    private static org.joda.time.DateTime parseTimestamp(long timestamp)
    {
        //Format yyyyMMddHHmmss
        long seconds = timestamp % 100;
        long minutes = (timestamp / 100) % 100;
        long hours = (timestamp / 10000) % 100;
        long datePart = timestamp / 1000000;
        long year = datePart / 10000;
        long monthDate = datePart % 10000;
        long month = monthDate / 100;
        long date = monthDate % 100;

        Log.i("Rou", "year " + year + " month " + month + " day " + date + " " + hours + ":" + minutes + ":" + seconds);
        return new org.joda.time.DateTime((int) year, (int) month, (int) date, (int) hours, (int) minutes, (int) seconds, org.joda.time.DateTimeZone.UTC);
    }

    /**
     * Returns the yyyyMMddHHmmss stamp times 1000 plus the current millisecond, not epoch
     * milliseconds. A stamp ending in 153045 at 250 ms gives a value ending in 153045250, and
     * values still rise over time.
     */
    public static long currentTimeMillisPrecise()
    {
        Calendar cal = Calendar.getInstance();
        return currentTimestamp() * 1000 + cal.get(Calendar.MILLISECOND);
    }

    /**
     * Packs the local date and time into one decimal long laid out as yyyyMMddHHmmss. Example:
     * 15:30:45 on day 7 of month 3 contributes 45 + 3000 + 150000 + 7000000 + 300000000 below the
     * year digits. The L suffix is needed because 10000000000 is beyond int range.
     */
    public static long currentTimestamp()
    {
        Calendar cal = Calendar.getInstance();
        long yearInt = cal.get(Calendar.YEAR);
        long monInt = cal.get(Calendar.MONTH) + 1; //Again, index from 0
        long dateInt = cal.get(Calendar.DAY_OF_MONTH);

        long hours = cal.get(Calendar.HOUR_OF_DAY);
        long minutes = cal.get(Calendar.MINUTE);
        long seconds = cal.get(Calendar.SECOND);

        long dateStamp = seconds +
                minutes * 100 +
                hours * 10000 +
                dateInt * 1000000 +
                monInt * 100000000 +
                yearInt * 10000000000L;
        return dateStamp;
    }

    /**
     * Reverse-geocodes a point and returns a short tail of its address: the last 2 comma-separated
     * parts, or the last 3 when the text contains "United States" or "USA". It returns "N/A" when
     * nothing is found. The lookup blocks the calling thread.
     */
    public static String getAddressLine(Context context, double latitude, double longitude)
    {
        String returner = "";
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(
                    latitude,
                    longitude,
                    // In this sample, get just a single address
                    1);
        }

        // Handle case where no address was found
        catch (Throwable e){
            e.printStackTrace();
        }

        if (addresses != null && addresses.size() > 0) {
            // Get the first address
            Address address = addresses.get(0);

            String addressString = "";
            // Non-empty lines are joined with ", ". The separator is skipped after the last index,
            // but if the last line is empty a trailing ", " can remain, which the end of the
            // method strips.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                String addressElement = address.getAddressLine(i);
                if(!isNullOrEmpty(addressElement)){
                    addressString += addressElement;
                    if(i < address.getMaxAddressLineIndex()) addressString += ", ";
                }
            }
            String[] addressTokens = addressString.split(",");
            int NUM_TOKENS = 2;
            if(addressString.contains("United States") || addressString.contains("USA"))
                NUM_TOKENS = 3;
            // Example: with four tokens t0 to t3 outside the US, i ≥ 2 keeps " t2, t3". Tokens
            // keep the leading space left by splitting on ",", which trim removes below.
            for(int i = 0; i < addressTokens.length; i++)
            {
                if(i >= addressTokens.length - NUM_TOKENS) {
                    returner += addressTokens[i];
                    if(i < addressTokens.length - 1) returner += ",";
                }
            }
        }

        // An empty result becomes "N/A". The text is then trimmed, and at most one trailing comma
        // is cut.
        if(isNullOrEmpty(returner)) returner = "N/A";
        returner = returner.trim();
        if(returner.charAt(returner.length() -1 ) == ',')
            returner = returner.substring(0, returner.length() - 1);

        return returner;
    }

    /**
     * Joins every line of the first geocoded address with newlines, without filtering. It returns
     * "N/A" when no address is found or the result is empty, and it blocks the calling thread like
     * getAddressLine.
     */
    public static String getFullAddress(Context context, double latitude, double longitude)
    {
        String returner = "";
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(
                    latitude,
                    longitude,
                    // In this sample, get just a single address
                    1);
        }

        // Handle case where no address was found
        catch (Throwable e){
            e.printStackTrace();
        }

        if (addresses != null && addresses.size() > 0) {
            // Get the first address
            Address address = addresses.get(0);

            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                returner += address.getAddressLine(i);
                if(i < address.getMaxAddressLineIndex()) returner += "\n";
            }
        }

        if(isNullOrEmpty(returner)) returner = "N/A";

        return returner;
    }

    /**
     * Formats a stamp as M/D, optionally adding /YYYY and " - HH:MM:SS". Month and day are not
     * zero-padded, and the time is. Example: month 5, day 26 and time digits 150048 give "5/26 -
     * 15:00:48".
     */
    public static String formatTimestamp(long timestamp, boolean includeYear, boolean includeTime)
    {
        //Format 20150526150048
        long seconds = timestamp % 100;
        long minutes = (timestamp % 10000 - seconds) / 100;
        long hours = (timestamp % 1000000 - seconds - minutes * 100) / 10000;
        // Values above 99999999 are full stamps, so the six time digits are dropped and the date
        // fields below read yyyyMMdd. A value of eight digits or fewer is taken as a date already.
        if(timestamp > 99999999) timestamp = timestamp / 1000000; //Exclude time
        long year = timestamp / 10000;
        long monthDate = timestamp % 10000;
        long month = monthDate / 100 - 1;
        long date = monthDate % 100;

        String returner = (month + 1) + "/" + date;
        if(includeYear)
            returner += "/" + year;

        if(includeTime)
            returner += " - " + ((hours < 10) ? "0" : "") + hours + ":" +
                ((minutes < 10) ? "0" : "") + minutes + ":" +
                ((seconds < 10) ? "0" : "") + seconds;
        return returner;
    }

    /**
     * Used by saveAccount so that missing numbers are stored as 0.
     */
    public static Long nullToZeroLong(Long intValue) {
        if (intValue == null) return 0L;
        else return intValue;
    }

    public static Integer nullToZero(Integer intValue) {
        if (intValue == null) return 0;
        else return intValue;
    }

    public static String nullToEmpty(String inString) {
        if (inString == null) return "";
        else return inString;
    }

    /**
     * A location counts as valid only if the absolute latitude plus the absolute longitude exceeds
     * 0.001. A fix at or next to (0, 0) is rejected; for example, (0.0005, 0.0004) sums to 0.0009
     * and returns false.
     */
    public static boolean isLocationValid(Location location)
    {
        return location != null && (Math.abs(location.getLatitude()) + Math.abs(location.getLongitude())) > 0.001;
    }

    public static boolean isValidEmail(String email) {
        if(email == null || email.isEmpty() ||
                email.contains("'") || email.contains("\""))
            return false;
        String EMAIL_REGEX = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern pattern = Pattern.compile(EMAIL_REGEX);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.isEmpty();
    }

    /**
     * Built from appName and appVersionCode, so it reflects whatever initAppInfo has set by the
     * time it is called.
     */
    public static String getClientId()
    {
        return "Android-" + MyApplication.appName + "-" + MyApplication.appVersionCode;
    }

    /**
     * Deletes the participation by id in the background. The result is not reported to the caller.
     */
    public static void removeParticipation(final Long participationId) {
        new ParticipationRemover().execute(participationId);
    }
    /**
     * Reads the device's local calendar, giving a value from 1 to 31.
     */
    public static int getDayOfMonth()
    {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Sends a delete for the participation id and logs an IOException.
     */
    private static class ParticipationRemover extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... gets) {

            Long participationId = gets[0];

            ParticipationMapEndpoint.Builder ticketBuilder = new ParticipationMapEndpoint.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.jackson2.JacksonFactory(), ApiTransport.create());
            ApiInitializer.configure(ticketBuilder);
            ticketBuilder.setApplicationName(MyApplication.appName);
            ParticipationMapEndpoint ticketAdd = ticketBuilder.build();
            Log.i("Rou", "Removing participation ID Async: " + participationId);

            try {
                ticketAdd.delete(participationId).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Returns sin²(a/2), the haversine term used by distanceMiles for both the latitude and the
     * longitude differences.
     */
    static double sinSquaredHalf(double a) {return Math.sin(a / 2) * Math.sin(a / 2);}

    /**
     * An immutable name and code pair used by the category tables.
     */
    static class CategoryItem {
        final String name;
        final int id;

        CategoryItem(String name, int id) {
            this.name = name;
            this.id = id;
        }
    }

    /**
     * Builds a profile-picture URL for the given user id with fixed size parameters and AUTH_TOKEN
     * appended as access_token. The id is inserted without URL escaping.
     */
    public static String facebookPictureUrl(String userId)
    {
        String AUTH_TOKEN = "APP_ID_PLACEHOLDER|APP_SECRET_PLACEHOLDER";
        String urlString = "https://graph.facebook.com/" + userId + "/picture?type=large&width=250&access_token=" + AUTH_TOKEN;
        return urlString;
    }

    /**
     * Downloads a bitmap for a URL, shares it through urlBitmapCache, and shows it in the given
     * view or falls back to the placeholder resource. The field url holds the original URL as the
     * cache key, and that can differ from the address actually fetched.
     */
    public static class ImageLoader extends AsyncTask<String, Void, Bitmap> {

        String url;
        ImageView imageView;
        int placeHolderId;

        public ImageLoader(ImageView imageView, int placeHolderId) {
            Logger.getLogger(cyralix.sliding_drawer.MainActivity.class.getName());
            this.imageView = imageView;
            this.placeHolderId = placeHolderId;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            url = params[0];
            // A cached bitmap that is not recycled is returned at once. A null in-flight marker
            // also returns at once, as null, so a second loader for the same URL does not download
            // it again. A recycled bitmap falls through to a fresh download.
            if(MyApplication.urlBitmapCache.containsKey(url)) {
                Bitmap returner = MyApplication.urlBitmapCache.get(url);
                if(returner == null || !returner.isRecycled()) return returner;
            }

            Bitmap bmp = null;
            try {
                // The null marker is stored before the download so that concurrent loaders for
                // this URL return early.
                MyApplication.urlBitmapCache.put(url, null); //First time downloading it.
            } catch(Exception e) {
                e.printStackTrace();
            }
            String urlLocal = url;
            // A URL with an asid parameter is replaced by a picture URL built from that value. The
            // value is read up to the next "&" or the end; "...?asid=123&x=1" gives "123".
            if(url.contains("asid=")) {
                int userIdStart = url.indexOf("asid=") + 5;
                int userIdEnd = url.indexOf("&", userIdStart);
                if (userIdEnd < 0) userIdEnd = url.length();
                String userId = url.substring(userIdStart, userIdEnd);
                Log.i("Rou", "Facebook image userId: " + userId);
                urlLocal = facebookPictureUrl(userId);
            }

            // The marker text is removed only from the address being fetched. url keeps it, so
            // onPostExecute can still recognise marked images.
            urlLocal = urlLocal.replace("EBAYPICTURE", "");
            Log.d("Rou", "Downloading image url: " + urlLocal);

            try {
                InputStream in = new URL(urlLocal).openStream();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
                // decodeStream returns null for data it cannot decode, and setDensity then throws.
                // The catch logs this and bmp stays null.
                bmp.setDensity(0);
            } catch (Exception e) {
                Log.w("Rou", "Downloading image failed: " + e.getMessage());
            }
            // A failed download drops its in-flight marker, so a later request downloads again.
            if (bmp == null) MyApplication.urlBitmapCache.remove(url);

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            Log.d("Rou", "Received image 0");
            // There are three outcomes. If the cache already holds a bitmap for this URL, that one
            // is shown. A new bitmap is shown and cached, and marked URLs are also scaled and
            // resized in the list. With no bitmap, the cached one or the placeholder is shown.
            if(bmp != null && !bmp.isRecycled()) {
                Log.d("Rou", "Received image 2");
                if (MyApplication.urlBitmapCache.containsKey(url) && MyApplication.urlBitmapCache.get(url) != null) {
                    if(imageView != null) imageView.setImageBitmap(MyApplication.urlBitmapCache.get(url));
                    // For marked URLs the photo list height is recomputed. setListViewHeight may
                    // skip this if another measurement ran within the last 100 units.
                    if(url != null && url.contains("EBAYPICTURE"))
                        ServoUtils.setListViewHeight(MyApplication.photoList);
                } else {
                    Log.d("Rou", "Received image 3: brand new!");
                    if (imageView != null) imageView.setImageBitmap(bmp);
                    MyApplication.urlBitmapCache.put(url, bmp); //Put the original bitmap nonetheless
                    if (MyApplication.pageLayout != null && url != null && !url.isEmpty() && url.contains("EBAYPICTURE")) {
                        double scaleH = 1;
                        if (MyApplication.pageLayout.getWidth() != 0) {
                            // Marked images are scaled to the page layout's width, keeping the
                            // aspect ratio. A 1080 px bitmap in a 540 px layout gets scale 0.5.
                            scaleH = (double) MyApplication.pageLayout.getWidth() * 1.0 / (double) bmp.getWidth();
                            if (scaleH < 0.01) scaleH = 1; //Keep the original size when the layout is not measured yet
                        }
                        // The scaled width and height are truncated to ints, so 1079 × 0.5 gives
                        // 539 px.
                        Bitmap newImage = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * scaleH),
                                (int) (bmp.getHeight() * scaleH), true);
                        newImage.setDensity(0);
                        if (imageView != null) imageView.setImageBitmap(newImage);
                        ServoUtils.setListViewHeight(MyApplication.photoList);
                        MyApplication.urlBitmapCache.put(url, newImage); //Replace the original with the scaled one
                    }
                }
            } else {
                // A failed or duplicate load lands here. The view gets a bitmap another loader
                // cached for this URL if one exists, and otherwise the placeholder.
                Log.d("Rou", "Received image 1");
                if (imageView != null) {
                    if (MyApplication.urlBitmapCache.containsKey(url) && MyApplication.urlBitmapCache.get(url) != null)
                        imageView.setImageBitmap(MyApplication.urlBitmapCache.get(url));
                    else
                        imageView.setImageResource(placeHolderId);
                }
            }
        }
    }
}
