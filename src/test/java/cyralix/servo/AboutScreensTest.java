/*
 * Robolectric tests that open the About and policy screens from the main screen's menu through
 * AppDriver. The first checks that the About screen has finished its fade-in, carries its
 * versioned title and an options menu, and that Up leads back to MainActivity. The second pages
 * through the policy slides and checks the text under each heading.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cyralix.ridesofferia.R;
import cyralix.sliding_drawer.MainActivity;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutScreensTest {

    /**
     * The system's part of Up navigation (a phone brings the parent screen back up), which
     * Robolectric's activity manager lacks: it keeps the intent the app navigates up to.
     */
    @Implements(Activity.class)
    public static class ShadowUpNavigation extends ShadowActivity {
        /**
         * Static because Robolectric creates the shadow; the test clears it before pressing Up, so
         * only that press can set it.
         */
        static Intent upIntent;

        @Implementation
        protected boolean navigateUpTo(Intent intent) {
            upIntent = intent;
            // Reports the navigation as done without leaving the screen, so the test can inspect
            // the intent.
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowUpNavigation.class)
    public void aboutScreenFadesInItsContentAndUpReturnsToTheMainScreen() throws Exception {
        MainActivity main = AppDriver.start();
        AppDriver.clickMenu(main, R.id.menu_about);
        CrossfadeActivity about = AppDriver.next(CrossfadeActivity.class);
        // Advancing the looper one second lets the crossfade finish, which the visibility, alpha 1
        // and hidden spinner checks below need.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("About (Ver. 4.15)", about.getTitle().toString());
        View content = about.findViewById(R.id.content);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(1f, content.getAlpha(), 0f);
        assertEquals(View.GONE, about.findViewById(R.id.loading_spinner).getVisibility());
        assertTrue(shadowOf(about).getOptionsMenu() != null);

        ShadowUpNavigation.upIntent = null;
        // android.R.id.home is the action bar's Up item.
        AppDriver.clickMenu(about, android.R.id.home);
        assertEquals(MainActivity.class.getName(), ShadowUpNavigation.upIntent.getComponent().getClassName());
    }

    @Test
    public void policyPagesShowPrivacyAdvertisingAndFeedback() throws Exception {
        MainActivity main = AppDriver.start();
        AppDriver.clickMenu(main, R.id.menu_policies);
        ScreenSlideActivity policies = AppDriver.next(ScreenSlideActivity.class);
        ViewPager pager = policies.findViewById(R.id.pager);

        Map<String, String> pages = new TreeMap<String, String>();
        // The pager builds only the pages around the current one, so each of the three is visited;
        // fragments met more than once fold into one map entry keyed by their heading.
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment fragment : policies.getSupportFragmentManager().getFragments()) {
                View view = fragment.getView();
                pages.put(((TextView) view.findViewById(android.R.id.text1)).getText().toString(),
                        ((TextView) view.findViewById(android.R.id.text2)).getText().toString());
            }
        }

        // Exactly three distinct headings, each bound below to its policy text.
        assertEquals(3, pages.size());
        assertEquals(policies.getString(R.string.privacy_policy), pages.get("Step 1"));
        assertEquals(policies.getString(R.string.advertising_policy), pages.get("Step 2"));
        assertEquals(policies.getString(R.string.feedback), pages.get("Step 3"));
    }
}
