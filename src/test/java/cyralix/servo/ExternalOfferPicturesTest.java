/*
 * Covers how an offer's details screen shows pictures of offers from other sites. The cases are
 * stored picture addresses, an eBay lookup, a larger LinkSynergy picture, a tilt-driven animation
 * of five photos, and the ad view. openSiteOffer stores an offer with a unique name, opens it and
 * waits until the recommendation label has settled. cached() and shown() let the tests compare the
 * loaded bitmap with the one a view draws, by identity. The sensor test feeds accelerometer and
 * magnetic events through Robolectric's SensorManager shadow, and the sensors must be added before
 * the app starts.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cyralix.ridesofferia.R;
import cyralix.servo.offer2.Offer;
import cyralix.sliding_drawer.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ExternalOfferPicturesTest {

    @After
    public void deleteStoredOffers() {
        AppDriver.deleteStoredOffers();
    }

    /** Stores an offer of another site (its address) and opens it from the main screen. */
    private static OfferDetailsActivity openSiteOffer(MainActivity main, Offer offer) throws Exception {
        // The nanosecond suffix keeps the name unique so openOffer finds this offer alone.
        // Category, amount and description are set here, so callers supply only what is
        // site-specific.
        OfferDetailsActivity screen = AppDriver.openOffer(main, AppDriver.storeOffer(offer.setName(offer.getName() + " "
                + System.nanoTime()).setCategory(450).setAmount(20f).setDescription("An offer of another site.")).getName());
        // Waiting until the label is neither the retrieving text nor empty means the screen has
        // settled on a picture count or on having none.
        AppDriver.settleUntil(() -> !label(screen).equals(screen.getString(R.string.retrievingRecommendations))
                && !label(screen).isEmpty());
        return screen;
    }

    private static String label(OfferDetailsActivity screen) {
        return ((TextView) screen.findViewById(R.id.RecommendationListLabel)).getText().toString();
    }

    /** The picture of this address that the app has loaded, if any. */
    private static Bitmap cached(String url) {
        // The key is the address between a fixed prefix and a trailing space. Any other form of
        // the address would miss.
        return MyApplication.urlBitmapCache.get("EBAYPICTURE" + url + " ");
    }

    private static Bitmap shown(ImageView view) {
        // Gives null when the view draws no bitmap drawable, including when it draws nothing.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void theStoredPicturesOfAWalmartOfferShow() throws Exception {
        MainActivity main = AppDriver.start();
        String first = AppDriver.pictureUrl("walmart.one"), second = AppDriver.pictureUrl("walmart.two");
        // The password field carries the picture addresses separated by single spaces. Two
        // addresses give two list rows and the label "2 image(s):".
        OfferDetailsActivity screen = openSiteOffer(main, new Offer().setName("Blender")
                .setTicketMasterUrl("https://www.walmart.com/ip/blender/1234").setPassword(first + " " + second));

        ListView photos = screen.findViewById(R.id.RecommendationsList);
        // the picture comes, and once the screen has laid its list out again (time passes) the list shows it
        AppDriver.settleUntil(() -> {
            // Advancing the main looper by 100 ms on each poll lets delayed work run between
            // checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return cached(first) != null && photos.getChildCount() > 0
                    && shown(photos.getChildAt(0).findViewById(R.id.offer_Image)) == cached(first);
        });

        assertEquals("2 image(s):", label(screen));
        assertEquals(2, photos.getCount());
        assertNotNull(cached(first));
        // assertSame shows the list row draws the very bitmap held in the cache.
        assertSame(cached(first), shown(photos.getChildAt(0).findViewById(R.id.offer_Image)));
    }

    @Test
    public void eBayIsAskedForItsPicturesAndALinkSynergyPictureShowsLarger() throws Exception {
        MainActivity main = AppDriver.start();
        // eBay cannot be had here: its answer never comes, so there is no picture
        OfferDetailsActivity screen = openSiteOffer(main, new Offer().setName("Vintage camera").setEbayItemId(99887766L));
        // With no eBay answer, the screen ends on the no-recommendations text rather than a count.
        assertEquals(screen.getString(R.string.noRecommendations), label(screen));

        // The small address asks for width 300. The screen is expected to load the same address
        // with width 700, so only that key is waited for.
        String small = AppDriver.pictureUrl("linksynergy") + "?wid=300";
        screen = openSiteOffer(main, new Offer().setName("Wool coat")
                .setTicketMasterUrl("https://click.linksynergy.com/deeplink?id=1").setEbaySmallImage(small));
        AppDriver.settleUntil(() -> cached(small.replace("wid=300", "wid=700")) != null);
        assertEquals("1 image(s):", label(screen));
        assertNotNull(cached(small.replace("wid=300", "wid=700")));
    }

    /** Tells the sensor listeners that the phone is rolled by this many degrees (right is positive). */
    private static void tilt(SensorManager sensors, Sensor accelerometer, Sensor compass, double degrees) {
        // Gravity of 9.81 is split by the roll. At 30 degrees, x is −9.81·sin30° ≈ −4.9 and z is
        // 9.81·cos30° ≈ 8.5, so a roll to the right gives a negative x. Level gives x 0 and z
        // 9.81.
        double roll = Math.toRadians(degrees);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {(float) (-9.81 * Math.sin(roll)), 0f, (float) (9.81 * Math.cos(roll))})
                .setTimestamp(System.nanoTime()).build());
        // The magnetic reading is the same each time, so only the roll changes between calls.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
                .setValues(new float[] {0f, 20f, -40f}).setTimestamp(System.nanoTime()).build());
    }

    @Test
    public void fivePhotosAnimateWithTheTiltOfThePhone() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered with the shadow before AppDriver.start, so they already
        // exist when the details screen opens.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(compass);
        MainActivity main = AppDriver.start();
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            urls.add(AppDriver.pictureUrl("turn" + i));
        }
        OfferDetailsActivity screen = openSiteOffer(main, new Offer().setName("Spinning top")
                .setTicketMasterUrl("https://www.amazon.com/dp/B0001").setPassword(String.join(" ", urls)));
        ImageView animation = screen.findViewById(R.id.IV3D);
        View list = screen.findViewById(R.id.RecommendationsList);
        assertEquals("5 image(s):", label(screen));
        // Five addresses give "5 image(s):". The tilt checks wait until every picture is cached,
        // because the animation draws cached bitmaps.
        AppDriver.settleUntil(() -> urls.stream().allMatch(url -> cached(url) != null));

        tilt(sensors, accelerometer, compass, 0);
        assertEquals(View.VISIBLE, animation.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(label(screen).startsWith("Tilt your phone to the sides"));
        // Held level, the screen swaps the list for the animation and shows the first picture.
        assertSame(cached(urls.get(0)), shown(animation));

        // Traced through the asserts: level shows picture 0, a 30-degree roll shows picture 4, and
        // 12 degrees shows picture 3.
        tilt(sensors, accelerometer, compass, 30);
        assertSame(cached(urls.get(4)), shown(animation));
        tilt(sensors, accelerometer, compass, 12);
        assertSame(cached(urls.get(3)), shown(animation));

        // a tap leaves the animation for the list, for good
        animation.performClick();
        // After the tap, even a strong roll to the left does not bring the animation back, and the
        // label returns to the count.
        tilt(sensors, accelerometer, compass, -30);
        assertEquals(View.GONE, animation.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("5 image(s):", label(screen));
    }

    @Test
    public void withAdsEnabledTheOfferShowsWithAnEmptyAdView() throws Exception {
        // These are static settings, so the finally block restores them. Otherwise later tests
        // would also run with ads on.
        MyApplication.adsEnabled = true;
        MyApplication.amazonAppKey = "device-ads-key";
        try {
            MainActivity main = AppDriver.start();
            OfferDetailsActivity screen = AppDriver.openOffer(main, AppDriver.storeOffer(new Offer().setName("Bread maker "
                    + System.nanoTime()).setCategory(416).setAmount(35f).setDescription("Barely used.")).getName());
            ViewGroup ad = screen.findViewById(R.id.adview);
            assertEquals(View.VISIBLE, ad.getVisibility());
            // The ad container is made visible but holds no child views here.
            assertEquals(0, ad.getChildCount());
            // The places label must end with the name of the offer that the screen holds as
            // currentOffer.
            assertTrue(((TextView) screen.findViewById(R.id.PlacesNameLabel)).getText().toString()
                    .endsWith(OfferDetailsActivity.currentOffer.getName()));
        } finally {
            MyApplication.adsEnabled = false;
            MyApplication.amazonAppKey = null;
        }
    }
}
