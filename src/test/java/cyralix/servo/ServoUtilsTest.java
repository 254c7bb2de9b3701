/*
 * Exercises the static helpers of ServoUtils against fixed inputs: category lists, word filtering,
 * packed timestamps, distances, email checks, account storage, reverse geocoding and the push
 * token. Timestamps are longs whose decimal digits spell local time as yyyyMMddHHmmss, so the
 * time-dependent tests compare against LocalDateTime.now() in that same form. Geocoding is
 * answered by the GeocoderAnswering shadow, whose static address list is set before each call.
 * Only the push-token test starts the app.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;

import com.amazon.device.messaging.ADM;

import cyralix.servo.location.model.GeoLocation;
import cyralix.servo.participant.EntityKey;
import cyralix.servo.participant.UserProfile;
import cyralix.sliding_drawer.MainActivity;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class ServoUtilsTest {

    /**
     * As an example of the packed form, 26 May 2015 at 15:00:48 packs to 20150526150048.
     */
    private static final DateTimeFormatter PACKED = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    @Test
    public void categoryListsPairEachNameWithItsCode() {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> codes = new ArrayList<>();
        // Group 7 with the prompt row gives 62 names: the prompt plus blocks of 25, 17, 17 and 2.
        // The two lists run in parallel, so a name's index finds its code.
        ServoUtils.fillCategories(names, codes, 7, true);
        assertEquals(1 + 25 + 17 + 17 + 2, names.size());
        assertEquals(names.size(), codes.size());
        assertEquals(-10, (int) codes.get(names.indexOf("Please select a category")));
        assertEquals(409, (int) codes.get(names.indexOf("Electronics & Accessories")));
        assertEquals(209, (int) codes.get(names.indexOf("Providing Delivery & Transportation Services")));
        assertEquals(109, (int) codes.get(names.indexOf("Seeking Delivery & Transportation Services")));
        assertEquals(500, (int) codes.get(names.indexOf("Mall (Stores)")));
        assertEquals(600, (int) codes.get(names.indexOf("Groups & Events")));

        // The same lists are passed in again and end up with 17 entries, so fillCategories empties
        // them before filling. Without the prompt, group 2 begins with code 101.
        ServoUtils.fillCategories(names, codes, 2, false);
        assertEquals(17, names.size());
        assertEquals("Seeking Labor & Moving Services", names.get(0));
        assertEquals(101, (int) codes.get(0));

        // Group 6 contains code 500 but not 600, which group 7 has.
        ServoUtils.fillCategories(names, codes, 6, false);
        assertTrue(codes.contains(500));
        assertFalse(codes.contains(600));
    }

    @Test
    public void bannedWordsAreFoundInAnyCaseButNotInsideHarmlessWords() {
        // Matching ignores case, so "NUDE" is caught.
        assertTrue(ServoUtils.isInappropriate("NUDE portrait for sale"));
        assertTrue(ServoUtils.isInappropriate("ass"));
        // "ass" matches on its own, but not inside "Classic", "bass" or "glass".
        assertFalse(ServoUtils.isInappropriate("Classic bass guitar with a glass case"));
        // Empty and null text both count as appropriate rather than failing.
        assertFalse(ServoUtils.isInappropriate(""));
        assertFalse(ServoUtils.isInappropriate(null));
    }

    @Test
    public void timestampsPackLocalTimeAndFormatBackToDates() {
        // Reading the clock before and after the call keeps the check valid even when a second
        // ticks over during it.
        long before = Long.parseLong(LocalDateTime.now().format(PACKED));
        long stamp = ServoUtils.currentTimestamp();
        long after = Long.parseLong(LocalDateTime.now().format(PACKED));
        assertTrue(stamp + " not between " + before + " and " + after, before <= stamp && stamp <= after);

        // The first flag adds the year and the second adds the time. Month and day lose their
        // leading zero while time fields keep it: 20160109090507 gives "1/9/2016 - 09:05:07".
        assertEquals("5/26/2015 - 15:00:48", ServoUtils.formatTimestamp(20150526150048L, true, true));
        assertEquals("1/9/2016 - 09:05:07", ServoUtils.formatTimestamp(20160109090507L, true, true));
        assertEquals("12/3", ServoUtils.formatTimestamp(20151203235959L, false, false));
        // An 8-digit, date-only stamp is accepted when no time is asked for.
        assertEquals("5/26/2015", ServoUtils.formatTimestamp(20150526L, true, false));
    }

    @Test
    public void timeAgoCountsDaysAndTimeSinceAStamp() {
        LocalDateTime now = LocalDateTime.now();
        // The stamp is taken 1 day, 2 hours, 3 minutes and 4 seconds before now.
        long stamp = Long.parseLong(now.minusDays(1).minusHours(2).minusMinutes(3).minusSeconds(4).format(PACKED));
        String ago = ServoUtils.timeAgo(stamp, false);
        // The clock may pass a second or two between the stamp and the call.
        assertTrue(ago, ago.matches("1 day\\(s\\) and 02:03:0[4-6] ago\\."));
        assertEquals("Over a month ago.", ServoUtils.timeAgo(Long.parseLong(now.minusDays(40).format(PACKED)), false));
        // A zero stamp is reported as unavailable, not as a huge age.
        assertEquals("Time N/A", ServoUtils.timeAgo(0, false));
    }

    @Test
    public void distanceIsGreatCircleMiles() {
        // One degree of latitude is about 69.09 miles. At latitude 60, a degree of longitude is
        // 69.09 × cos 60° ≈ 34.55, as a great-circle formula gives.
        assertEquals(69.09, ServoUtils.distanceMiles(at(0, 0), at(1, 0)), 0.01);
        assertEquals(34.55, ServoUtils.distanceMiles(at(60, 10), at(60, 11)), 0.01);
        // New York to Los Angeles must come out within one mile of 2445.6.
        assertEquals(2445.6, ServoUtils.distanceMiles(at(40.7128f, -74.0060f), at(34.0522f, -118.2437f)), 1);
    }

    @Test
    public void emailCheckAcceptsAddressesAndRejectsQuotesAndHostsWithoutDomain() {
        // Accepted forms include a plus tag, a multi-part domain and a bracketed IPv4 host.
        for (String email : Arrays.asList("rider@example.com", "first.last+tag@mail.example.co.uk", "ops@[10.0.0.1]")) {
            assertTrue(email, ServoUtils.isValidEmail(email));
        }
        // Rejected forms: null, empty, an apostrophe, a quoted local part, a host without a dot,
        // no @, a double @ and a space.
        for (String email : Arrays.asList(null, "", "o'brien@example.com", "\"rider\"@example.com", "rider@example",
                "rider.example.com", "two@@example.com", "sp ace@example.com")) {
            assertFalse(email, ServoUtils.isValidEmail(email));
        }
    }

    @Test
    public void savedAccountLoadsBackWithEveryField() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("UserAccount", Context.MODE_PRIVATE);
        // With nothing saved, the contact distance defaults to 2500 and the key id is 0, so a key
        // object exists even for an empty account.
        UserProfile empty = ServoUtils.loadAccount(preferences);
        assertEquals(2500, (int) empty.getContactDistance());
        assertEquals(0L, (long) empty.getKey().getId());

        // Every setter is used, so a field lost in the save and load fails the check to the extent
        // that UserProfile.equals compares it.
        UserProfile account = new UserProfile().setKey(new EntityKey().setId(1234L)).setChannel(77L)
                .setName("rider@example.com").setCreatorName("Rider").setPhone("5405550199").setAboutMe("Weekend driver")
                .setSendSms(false).setContactDistance(40).setShippingAddress("1 Main St").setBillingAddress("2 Oak Ave")
                .setBillingName("R. Ider").setImageUrl("http://localhost/p.png").setSubscribedChannels(",5")
                .setSubscribedPeople(",9").setWishlist(",5629499534213121").setImageTicket(31L).setRegId("AmazonRegId:x")
                .setBlockedPeople(",8").setRemoveAds(false).setLatitude(39.25f).setLongitude(-77.5f)
                .setRoutingNumber("011000015").setBankAccount("000123456789").setPlaidBankAccountToken("btok_1")
                .setPlaidInstitutionName("First Bank");
        ServoUtils.saveAccount(preferences, account);
        assertEquals(account, ServoUtils.loadAccount(preferences));
    }

    @Test
    @Config(shadows = ServoUtilsTest.GeocoderAnswering.class)
    public void addressLineKeepsTheLastPartsOfTheFirstAddress() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the first result is used. For three lines, the address line joins lines two and
        // three with ", ", while the full address joins all lines with newlines.
        GeocoderAnswering.addresses = Arrays.asList(address("1 Main St", "Springfield, IL 62701", "USA"),
                address("Elsewhere"));
        assertEquals("Springfield, IL 62701, USA", ServoUtils.getAddressLine(context, 39.2, -77.4));
        assertEquals("1 Main St\nSpringfield, IL 62701\nUSA", ServoUtils.getFullAddress(context, 39.2, -77.4));

        // A single line is split at its commas and its first part dropped: "10 Downing St, London
        // SW1A 2AA, UK" gives "London SW1A 2AA, UK".
        GeocoderAnswering.addresses = Collections.singletonList(address("10 Downing St, London SW1A 2AA, UK"));
        assertEquals("London SW1A 2AA, UK", ServoUtils.getAddressLine(context, 51.5, -0.1));

        GeocoderAnswering.addresses = Collections.emptyList();
        // With no geocoder results, both helpers return "N/A".
        assertEquals("N/A", ServoUtils.getAddressLine(context, 0, 0));
        assertEquals("N/A", ServoUtils.getFullAddress(context, 0, 0));
    }

    @Test
    public void pushTokenFallsBackToTheAmazonRegistrationWithoutAFirebaseToken() throws Exception {
        MainActivity main = AppDriver.start();
        // With no Firebase token available, the token falls back to "AmazonRegId:" followed by the
        // ADM registration id.
        String token = ServoUtils.getPushToken(main);
        assertEquals("AmazonRegId:" + new ADM(main).getRegistrationId(), token);
    }

    /**
     * Builds a location with only its coordinates set, which is all distanceMiles is given here.
     */
    private static GeoLocation at(float latitude, float longitude) {
        return new GeoLocation().setLatitude(latitude).setLongitude(longitude);
    }

    /**
     * Lines are stored at indexes 0 upward, so getAddressLine(0) is the first argument.
     */
    private static Address address(String... lines) {
        Address address = new Address(Locale.US);
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        return address;
    }

    /** The device's geocoding service, answering with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class GeocoderAnswering {
        /**
         * Static, so every Geocoder the code creates reads the same list. Each test sets it before
         * the calls that read it.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates and maxResults are ignored, so the same list comes back for any
            // location.
            return addresses;
        }

        /** The given addresses of this postal code. */
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // Keeps only the addresses whose postal code equals the name exactly and skips the
            // rest.
            List<Address> found = new ArrayList<Address>();
            for (Address address : addresses) {
                if (locationName.equals(address.getPostalCode())) {
                    found.add(address);
                }
            }
            return found;
        }
    }
}
