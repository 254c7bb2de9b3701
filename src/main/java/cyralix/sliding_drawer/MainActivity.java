/*
 * Lists nearby offers. Once location permission is granted or refused, refreshOffers picks a
 * search point. SearchTask then queries the offer service in the background with most of the
 * filters saved in the "UserAccount" preferences. onPostExecute applies the remaining filters
 * locally before filling the list. Tapping a row hands the matching Offer to OfferDetailsActivity
 * through a static field, so the offers list and the adapter's names are kept in step and a row
 * position indexes the Offer behind it. Static helpers for location checks, photo decoding and
 * resetting filters are used by other screens as well.
 */
package cyralix.sliding_drawer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.jackson2.JacksonFactory;

import cyralix.ridesofferia.R;
import cyralix.servo.ApiInitializer;
import cyralix.servo.ApiTransport;
import cyralix.servo.CrossfadeActivity;
import cyralix.servo.FilterActivity;
import cyralix.servo.LocationProvider;
import cyralix.servo.MyApplication;
import cyralix.servo.OfferDetailsActivity;
import cyralix.servo.ScreenSlideActivity;
import cyralix.servo.ServoUtils;
import cyralix.servo.SplashActivity;
import cyralix.servo.location.model.GeoLocation;
import cyralix.servo.offer.OfferClient;
import cyralix.servo.offer2.Offer;
import cyralix.servo.offer2.OfferList;
import cyralix.servo.participant.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the offers near the user that match the filters saved by FilterActivity.
 * Every other screen returns here.
 */
public class MainActivity extends AppCompatActivity {

    /** The live main screen; screens finish it before they start a fresh one. */
    public static Activity currentActivity;
    public static long lastPromptTime;
    /** The other person picked on the offer screen, whose offers "only_another_persons_activity" shows. */
    public static UserProfile selectedAccount;

    /**
     * Shared provider; whether it holds a geolocation decides if a search can run around the
     * device.
     */
    private final LocationProvider locationProvider = LocationProvider.getInstance();
    /**
     * The offers shown, in the same order as offersAdapter's names; onItemClick indexes it by row
     * position, so both are cleared and filled together.
     */
    private final List<Offer> offers = new ArrayList<Offer>();
    private ArrayAdapter<String> offersAdapter;
    /**
     * Holds the saved filters and the account number; read on the main thread and by SearchTask in
     * the background.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set first so static helpers such as resetFilters can reach this screen through it.
        currentActivity = this;
        OfferDetailsActivity.mainActivity = this;
        prefs = getSharedPreferences("UserAccount", Context.MODE_PRIVATE);

        offersAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView offersList = (ListView) findViewById(R.id.offersList);
        offersList.setAdapter(offersAdapter);
        // The empty view carries the status text that onPostExecute sets: no offers, or a failed
        // search.
        offersList.setEmptyView(findViewById(android.R.id.empty));
        offersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position equals the index in offers because both lists are filled in the
                // same loop.
                OfferDetailsActivity.currentOffer = offers.get(position);
                startActivity(new Intent(MainActivity.this, OfferDetailsActivity.class));
            }
        });

        // With permission already granted, location updates start and a search runs at once;
        // otherwise the search waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationProvider.startLocationUpdates(this);
            refreshOffers();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 221);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array counts as refused, and so does any request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationProvider.startLocationUpdates(this);
        }
        // Runs even when refused, so a saved default zip code can still drive the search, or else
        // the user is told a location is needed.
        refreshOffers();
    }

    /** Searches the offers again with the saved filters and the current location, or without one the default zip code's place. */
    public void refreshOffers() {
        // Order matters: the saved zip code is used only while no location is known, and
        // SearchTask then gets null and geocodes it in the background. With neither,
        // ensureLocation shows its warning and no search starts.
        if (!hasValidLocation(this, locationProvider) && !prefs.getString("default_zipcode", "").isEmpty()) {
            new SearchTask().execute((GeoLocation) null);
        } else if (ensureLocation(this, locationProvider, false)) {
            new SearchTask().execute(locationProvider.getGeoLocation());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // The title follows the saved account; signInOrOutFromMenu calls invalidateOptionsMenu so
        // this runs again after a sign-out.
        menu.findItem(R.id.menu_sign_in).setTitle(isSignedIn() ? R.string.sign_out : R.string.sign_in);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_filters) {
            startActivity(new Intent(this, FilterActivity.class));
        } else if (id == R.id.menu_sign_in) {
            signInOrOutFromMenu();
        } else if (id == R.id.menu_about) {
            startActivity(new Intent(this, CrossfadeActivity.class));
        } else if (id == R.id.menu_policies) {
            startActivity(new Intent(this, ScreenSlideActivity.class));
        } else {
            // Unhandled items go to the superclass; every handled one returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private boolean isSignedIn() {
        // An account number of 0, the default when none is saved, means signed out.
        return prefs.getLong("account_number", 0) != 0;
    }

    /** Signs out when an account is saved (the saved account is cleared), else starts the sign-in. */
    public void signInOrOutFromMenu() {
        if (isSignedIn()) {
            ServoUtils.saveAccount(prefs, new UserProfile());
            // Rebuilds the menu so onCreateOptionsMenu relabels the item from the account just
            // saved.
            invalidateOptionsMenu();
        } else {
            startActivity(new Intent(this, SplashActivity.class));
        }
    }

    public static void centerTitle(TextView title) {
        // Accepts null so callers can pass a view lookup that may find nothing.
        if (title != null) {
            title.setGravity(Gravity.CENTER);
        }
    }

    public static boolean hasValidLocation(Activity activity, LocationProvider provider) {
        return provider.getGeoLocation() != null;
    }

    /** True when the location is known; otherwise tells the user it is needed and returns false. */
    public static boolean ensureLocation(Activity activity, LocationProvider provider, boolean groupOrEvent) {
        if (hasValidLocation(activity, provider)) {
            return true;
        }
        // The dialog only informs; its OK button does nothing, so callers must stop on false.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(groupOrEvent ? R.string.location_needed_group : R.string.location_needed)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return false;
    }

    /** Decodes a picked photo, scaled down so that its longer side is at most 1024 pixels; null on failure. */
    public static Bitmap decodeImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the dimensions into outWidth and outHeight; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits. A 3000x2000 photo gives 3000/1=3000
        // and 3000/2=1500, both over 1024, then 3000/4=750, so inSampleSize is 4 and the bitmap is
        // about 750x500.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1024) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Clears the saved search filters, so the next search uses the defaults. */
    public static void resetFilters() {
        // Needs a created main screen: currentActivity is set only in onCreate, and while it is
        // null this line throws.
        SharedPreferences.Editor editor = currentActivity.getSharedPreferences("UserAccount", Context.MODE_PRIVATE).edit();
        for (String key : new String[]{"number_of_miles", "default_zipcode", "description_filter", "notes_filter",
                "amount_filter", "compare_filter", "only_my_activity", "only_another_persons_activity",
                "subscribed_to_topic", "only_with_photos", "category_filter", "condition_filter", "parent_channel_id"}) {
            editor.remove(key);
        }
        // commit writes synchronously, so a search started right after sees the defaults.
        editor.commit();
        // Also drops the shared offer id, so SearchTask no longer adds it to the request.
        MyApplication.searchedOfferId = 0;
    }

    /** True when the offer passes the filters that the search request does not carry. */
    private boolean matchesFilters(Offer offer, long accountId) {
        // With "only my activity", the offer's creator must equal the account number the search
        // ran with.
        if (prefs.getBoolean("only_my_activity", false) && !Long.valueOf(accountId).equals(offer.getCreator())) {
            return false;
        }
        // Ignored while no other person is selected.
        if (prefs.getBoolean("only_another_persons_activity", false) && selectedAccount != null
                && !selectedAccount.getKey().getId().equals(offer.getCreator())) {
            return false;
        }
        // Case-insensitive substring test on the description; an offer without a description fails
        // whenever a notes filter is set.
        String notes = prefs.getString("notes_filter", "").toLowerCase();
        if (!notes.isEmpty() && (offer.getDescription() == null || !offer.getDescription().toLowerCase().contains(notes))) {
            return false;
        }
        String amount = prefs.getString("amount_filter", "");
        if (!amount.isEmpty()) {
            float limit;
            try {
                limit = Float.parseFloat(amount);
            } catch (NumberFormatException e) {
                // An amount filter that is not a number lets every offer pass.
                return true;
            }
            // A missing amount counts as 0. Example: filter "10" with compare "<" keeps an offer
            // at 7.5 or one with no amount, and drops one at 10.
            float price = offer.getAmount() != null ? offer.getAmount() : 0f;
            // The first character of compare_filter picks the test; anything other than '>' or '<'
            // means equality.
            switch (prefs.getString("compare_filter", ">").charAt(0)) {
                case '>':
                    return price > limit;
                case '<':
                    return price < limit;
                default:
                    return price == limit;
            }
        }
        return true;
    }

    private class SearchTask extends AsyncTask<GeoLocation, Void, List<Offer>> {

        private long accountId;

        @Override
        protected List<Offer> doInBackground(GeoLocation... locations) {
            // Read here and kept for onPostExecute, so the local filters use the same account as
            // the request.
            accountId = prefs.getLong("account_number", 0);
            try {
                // A null location means searching around the default zip code, using the first
                // geocoder match. No match makes get(0) throw, which ends in the failure branch
                // below.
                if (locations[0] == null) {
                    Address place = new Geocoder(MainActivity.this).getFromLocationName(prefs.getString("default_zipcode", ""), 1).get(0);
                    locations[0] = new GeoLocation().setLatitude((float) place.getLatitude()).setLongitude((float) place.getLongitude());
                }
                OfferClient.Builder builder = new OfferClient.Builder(AndroidHttp.newCompatibleTransport(),
                        new JacksonFactory(), ApiTransport.create());
                ApiInitializer.configure(builder);
                builder.setApplicationName(MyApplication.appName);
                // The radius defaults to the filter screen's maximum, and the category to 0 when
                // none is saved.
                OfferClient.SearchRequest search = builder.build().search(0,
                        prefs.getInt("number_of_miles", FilterActivity.getMaxRadius()),
                        locations[0].getLatitude().doubleValue(), locations[0].getLongitude().doubleValue(),
                        accountId, prefs.getString("description_filter", ""), prefs.getInt("category_filter", 0));
                search.setAppVersion(MyApplication.appVersionCode);
                search.setPlatform(ServoUtils.getClientId());
                search.setCondition(prefs.getInt("condition_filter", 0));
                search.setOnlyWithPhotos(prefs.getBoolean("only_with_photos", false));
                search.setParentChannelId(prefs.getLong("parent_channel_id", 0));
                search.set("subscribedToTopic", prefs.getBoolean("subscribed_to_topic", false));
                // Only a nonzero id asks the search for that one shared offer.
                if (MyApplication.searchedOfferId != 0) {
                    search.setSharedOfferId(MyApplication.searchedOfferId);
                }
                OfferList found = search.execute();
                // An answer without items becomes an empty list, which keeps null for failures
                // only.
                return found.getItems() != null ? found.getItems() : new ArrayList<Offer>();
            } catch (Exception e) {
                e.printStackTrace();
                // null tells onPostExecute the search failed, as distinct from finding nothing.
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Offer> result) {
            // Both lists are cleared together, also on failure, so no row is left pointing at a
            // stale offer.
            offers.clear();
            offersAdapter.clear();
            if (result == null) {
                ((TextView) findViewById(android.R.id.empty)).setText(R.string.offers_failed);
                return;
            }
            for (Offer offer : result) {
                // The local filters run here on the main thread, after the service has applied its
                // own.
                if (matchesFilters(offer, accountId)) {
                    offers.add(offer);
                    offersAdapter.add(offer.getName());
                }
            }
            ((TextView) findViewById(android.R.id.empty)).setText(R.string.no_offers);
        }
    }
}
