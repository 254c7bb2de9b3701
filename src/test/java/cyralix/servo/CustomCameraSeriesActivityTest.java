/*
 * Drives the camera series screen under Robolectric through two runs. In the first run the screen
 * is left with back before any photo. In the second, one photo is taken and the done button ends
 * the series. Each run gets a new screen from series(), which clears the shared photo list first,
 * so the counts checked come only from that run.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;

import cyralix.host.StartApp;
import cyralix.ridesofferia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The camera series (job 16) ends early on done or back, reporting whether any photo was taken. */
@RunWith(RobolectricTestRunner.class)
public class CustomCameraSeriesActivityTest {

    /**
     * setup() takes the activity through create, start, resume and visible before it is returned.
     * The intent gives a target file address and a limit of three photos.
     */
    private static ActivityController<CustomCameraSeriesActivity> series() {
        // The offer screen empties the shared photo list before it starts the series.
        MyApplication.bitmapList.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomCameraSeriesActivity.class)
                .putExtra("imageUri", Uri.parse("file:///sdcard/Pictures/servo_test.jpg")).putExtra("maxAllowedPhotos", 3);
        return Robolectric.buildActivity(CustomCameraSeriesActivity.class, intent).setup();
    }

    @Test
    public void doneOrBackEndsTheSeriesWithThePhotosTaken() throws Exception {
        CustomCameraSeriesActivity camera = series().get();
        camera.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());

        ActivityController<CustomCameraSeriesActivity> screen = series();
        camera = screen.get();
        camera.findViewById(R.id.button_capture).performClick();
        // Runs pending work so the capture completes and the done button appears before its
        // visibility is checked.
        StartApp.settle();
        View done = camera.findViewById(R.id.button_done);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // One capture adds exactly one entry. series() emptied the list, so anything left from the
        // back-pressed run would make this fail.
        assertEquals(1, MyApplication.bitmapList.size());
        // the camera is let go with the screen
        screen.pause().stop().destroy();
        // The camera object sits in a private field named camera and is read by reflection,
        // because release can only be checked on that object's shadow.
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).isReleased());
    }
}
