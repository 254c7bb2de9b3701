/*
 * Drives the filters screen that opens from the main screen's menu. Each test fills its fields,
 * presses Search, Clear or Help, and checks the saved preferences, alerts, started screens and the
 * offers the next main screen lists. Offers made by insert() carry a keyword unique to each test
 * instance, so a description filter on it leaves out anything else stored. After each test, the
 * static pasted offer id is reset and stored offers are deleted, so neither reaches the next test.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cyralix.ridesofferia.R;
import cyralix.servo.offer2.Offer;
import cyralix.sliding_drawer.MainActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    /** A keyword only this test's offers hold. */
    private final String word = "filtertest" + System.nanoTime();

    @After
    public void forgetThePastedOfferAndDeleteStoredOffers() {
        // searchedOfferId is static. A pasted id left by one test would otherwise narrow the next
        // test's search.
        MyApplication.searchedOfferId = 0;
        AppDriver.deleteStoredOffers();
    }

    @Test
    public void searchListsOnTheMainScreenWhatTheNewFiltersSelect() throws Exception {
        MainActivity main = AppDriver.start();
        // Only the early ride is expected in the results. The cheap ride costs 10, under the
        // amount 20 typed. The late ride lacks dawn in its description. The sofa, the only offer
        // of category 415, is left out as well.
        insert(" early ride", 209, 40f, "Leaves at dawn.");
        insert(" cheap ride", 209, 10f, "Leaves at dawn.");
        insert(" late ride", 209, 40f, "Leaves at dusk.");
        insert(" old sofa", 415, 40f, "Picked up at dawn.");
        FilterActivity filters = openFilters(main);

        type(filters, R.id.editDays, "10");
        type(filters, R.id.editZipcode, "21701");
        type(filters, R.id.editDescription, word);
        type(filters, R.id.editNotes, "dawn");
        type(filters, R.id.editAmount, "20");
        filters.findViewById(R.id.subscribeToTopic).performClick();
        // The subscribe box is ticked before Search, which must save subscribed_to_topic. Search
        // then finishes both this screen and the old main screen, and starts a new main screen
        // that runs the search.
        AppDriver.clickButton(filters.getWindow(), "Search");

        assertTrue(prefs().getBoolean("subscribed_to_topic", false));
        assertTrue(filters.isFinishing());
        assertTrue(main.isFinishing());
        assertEquals(Arrays.asList(word + " early ride"), searched(AppDriver.next(MainActivity.class)));
    }

    @Test
    public void searchRefusesLongKeywordsARadiusOutsideOneTo250AndZipCodesNotOfFiveDigits() throws Exception {
        FilterActivity filters = openFilters(AppDriver.start());
        // Each row holds radius, zip code, keyword and the expected alert. The first keyword is 35
        // characters, over the 30 allowed. The last zip code has four digits. The two radius rows
        // sit just outside 1 to 250.
        String[][] refused = {
                {"50", "", "a keyword that is over thirty chars", "Keywords cannot be longer than 30 characters."},
                {"0", "", "", "Distance radius should be at least 1 mile."},
                {"251", "", "", "Distance radius should be smaller than or equal to 250 miles."},
                {"50", "2170", "", "Invalid default zip code.  Zip code must be 5 digits."}};
        // The same screen is reused for every row, since a refused search leaves it open.
        for (String[] values : refused) {
            type(filters, R.id.editDays, values[0]);
            type(filters, R.id.editZipcode, values[1]);
            type(filters, R.id.editDescription, values[2]);
            AppDriver.clickButton(filters.getWindow(), "Search");

            assertEquals(values[3], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(filters.isFinishing());
            // number_of_miles stays absent from the preferences, so a refused search has not saved
            // the radius.
            assertFalse(prefs().contains("number_of_miles"));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    @Test
    @Config(shadows = ServoUtilsTest.GeocoderAnswering.class)
    public void withoutALocationFixTheSearchIsAroundTheDefaultZipCode() throws Exception {
        // The lakeside offer is stored at Chicago's coordinates. The local ride is stored without
        // any.
        MainActivity main = AppDriver.start();
        AppDriver.storeOffer(new Offer().setName(word + " lakeside ride").setCategory(209).setAmount(5f)
                .setLatitude(41.88f).setLongitude(-87.63f));
        insert(" local ride", 209, 5f, "Leaves at dawn.");
        Address chicago = new Address(Locale.US);
        chicago.setPostalCode("60602");
        chicago.setLatitude(41.88);
        chicago.setLongitude(-87.63);
        // The geocoder shadow answers any lookup with this one address, whose postal code is the
        // zip typed below.
        ServoUtilsTest.GeocoderAnswering.addresses = Arrays.asList(chicago);
        // The device has no location fix.
        ReflectionHelpers.setStaticField(LocationProvider.class, "instance", null);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        FilterActivity filters = openFilters(main);

        type(filters, R.id.editZipcode, "60602");
        type(filters, R.id.editDescription, word);
        AppDriver.clickButton(filters.getWindow(), "Search");

        // Only the offer at the geocoded coordinates is found.
        assertEquals(Arrays.asList(word + " lakeside ride"), searched(AppDriver.next(MainActivity.class)));
    }

    @Test
    public void aPastedOfferiaIdSearchesThatOffer() throws Exception {
        MainActivity main = AppDriver.start();
        Long id = insert(" shared lamp", 415, 5f, "A desk lamp.");
        FilterActivity filters = openFilters(main);

        // The id sits inside free text and is found by its (OfferiaID:n) marker. The result is
        // that single offer, even though the text matches no keyword.
        type(filters, R.id.editDescription, "Have a look at this offer. (OfferiaID:" + id + ")");
        AppDriver.clickButton(filters.getWindow(), "Search");

        assertEquals(Arrays.asList(word + " shared lamp"), searched(AppDriver.next(MainActivity.class)));
    }

    @Test
    public void theScreenShowsTheSavedFiltersClearResetsThemAndHelpExplainsOfferiaIds() throws Exception {
        MainActivity main = AppDriver.start();
        // commit writes the preferences at once, so the screen reads them when it opens.
        prefs().edit().putInt("number_of_miles", 12).putString("description_filter", word)
                .putBoolean("only_with_photos", true).commit();
        FilterActivity filters = openFilters(main);
        assertEquals("12", text(filters, R.id.editDays));
        assertEquals(word, text(filters, R.id.editDescription));
        assertTrue(((CheckBox) filters.findViewById(R.id.onlyWithPhotos)).isChecked());

        AppDriver.clickButton(filters.getWindow(), "Clear");

        // Clear restores a radius of 50, an empty keyword and photos off. The change shows both in
        // the fields and in the saved preferences.
        assertEquals("50", text(filters, R.id.editDays));
        assertEquals("", text(filters, R.id.editDescription));
        assertFalse(((CheckBox) filters.findViewById(R.id.onlyWithPhotos)).isChecked());
        assertEquals(50, prefs().getInt("number_of_miles", 0));
        assertEquals("", prefs().getString("description_filter", null));
        assertFalse(prefs().getBoolean("only_with_photos", true));

        AppDriver.clickButton(filters.getWindow(), "Help");
        // The Help alert explains the marker that the pasted-id search relies on.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("'OfferiaID:'"));
    }

    private Long insert(String name, int category, float amount, String description) throws Exception {
        return AppDriver.storeOffer(new Offer().setName(word + name).setCategory(category).setAmount(amount)
                .setDescription(description)).getKey().getId();
    }

    private static FilterActivity openFilters(MainActivity main) throws Exception {
        // The menu item starts FilterActivity, and AppDriver.next returns the screen just started.
        AppDriver.clickMenu(main, R.id.menu_filters);
        return AppDriver.next(FilterActivity.class);
    }

    private static SharedPreferences prefs() {
        // UserAccount is the preferences file the filters are saved to and read from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserAccount", Context.MODE_PRIVATE);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** The offers the main screen lists once its search has answered. */
    private static List<String> searched(MainActivity main) throws Exception {
        TextView status = main.findViewById(android.R.id.empty);
        // The status view leaving its searching text marks that the search has answered, so the
        // list read next is final.
        AppDriver.settleUntil(() -> !status.getText().toString().equals(main.getString(R.string.searching_offers)));
        return AppDriver.offerNames(main);
    }
}
