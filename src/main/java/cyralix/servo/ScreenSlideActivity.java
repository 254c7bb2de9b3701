/*
 * The pager's adapter builds each page on demand by passing its position to
 * ScreenSlidePageFragment.create. FragmentStatePagerAdapter keeps only the saved state of pages
 * that have left the pager's reach.
 */
package cyralix.servo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cyralix.ridesofferia.R;

/**
 * The policy pages (privacy, advertising, feedback), one ScreenSlidePageFragment each, swiped
 * through in a pager.
 */
public class ScreenSlideActivity extends AppCompatActivity {

    /**
     * getCount returns this, so the pager asks create for positions 0 through 2.
     */
    private static final int NUM_PAGES = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return ScreenSlidePageFragment.create(position);
            }

            @Override
            public int getCount() {
                return NUM_PAGES;
            }
        });
    }
}
