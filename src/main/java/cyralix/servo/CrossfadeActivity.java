/*
 * Starts with a loading spinner and cross-fades from it to the content view as soon as the screen
 * is created, and sends the action bar's home button up to the sliding-drawer main screen.
 * crossfade picks which view appears and which disappears from one flag, and fades both over the
 * system's short animation time. onCreate must look up both views and read animDuration before it
 * calls crossfade, because crossfade reads those fields.
 */
package cyralix.servo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import cyralix.ridesofferia.R;

public class CrossfadeActivity extends AppCompatActivity {

    private View contentView;
    private View loadingView;
    /**
     * Passed to crossfade: true fades the content in and the spinner out. onCreate sets it to
     * true.
     */
    private boolean showContent;
    /**
     * Fade length in milliseconds, read from config_shortAnimTime. It stays 0 until onCreate reads
     * it.
     */
    private int animDuration;

    /**
     * Fades in the content view (or the loading spinner) and fades out the other one.
     */
    private void crossfade(boolean showContent) {
        final View showView   = (showContent ? contentView : loadingView);
        final View hideView   = (showContent ? loadingView : contentView);

        // The view is set to alpha 0 before it is made visible, so it does not show at full
        // opacity for a frame before the fade begins.
        showView.setAlpha(0f);
        showView.setVisibility(View.VISIBLE);
        // Passing null clears any listener left on this view's animator, such as the one that set
        // it GONE when it was last hidden. Without this, that listener would hide the view again
        // at the end of this fade-in.
        showView.animate().alpha(1f).setDuration(animDuration).setListener(null);

        hideView.animate().alpha(0f).setDuration(animDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE, not just alpha 0, so the faded view no longer takes layout space or
                // touches.
                hideView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crossfade);
        setTitle(getString(R.string.title_crossfade) + " (Ver. 4.15)");

        contentView = findViewById(R.id.content);
        loadingView = findViewById(R.id.loading_spinner);

        // Starting state is the opposite of the target: content gone and spinner visible, so
        // crossfade(true) fades from the spinner to the content.
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        showContent = true;

        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        crossfade(showContent);
    }


    // Inflate the menu; this adds items to the action bar if it is present.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_crossfade, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:

                try {
                    // If navigating up throws, the stack trace is printed and the screen simply
                    // finishes, so the user still leaves it.
                    NavUtils.navigateUpTo(this, new Intent(this, cyralix.sliding_drawer.MainActivity.class));
                } catch (Exception exc) {
                    exc.printStackTrace();
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
