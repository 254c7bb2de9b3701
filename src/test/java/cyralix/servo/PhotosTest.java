/*
 * Drives the offer owner's photo editing in the offer details dialog under Robolectric: the
 * permission prompt, a camera series, gallery picks, rotation and slot deletion. Each test first
 * runs editMyOffer, which stores an offer created by the device account, signs in, opens that
 * offer and keeps the screen and its details dialog in fields. The slot helper and the assertions
 * read those fields. Results of started activities are handed back by hand with receiveResult.
 * Photo state is checked both on the slot views and in the static MyApplication.bitmapList.
 */
package cyralix.servo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import cyralix.host.StartApp;
import cyralix.ridesofferia.R;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import cyralix.sliding_drawer.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 16: the owner adds photos in the details dialog: a camera series, a gallery pick, rotate, delete a slot. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    /**
     * A nanosecond suffix makes the offer name unique, so openOffer finds this test's offer and
     * not one left behind by another run.
     */
    private final String tag = Long.toString(System.nanoTime());
    private OfferDetailsActivity screen;
    private Dialog details;

    /**
     * Stored offers are removed after each test so that they do not show up in the next one.
     */
    @After
    public void deleteStoredOffers() {
        AppDriver.deleteStoredOffers();
    }

    private void editMyOffer() throws Exception {
        // The creator is the device account that signIn uses, which makes the signed-in user the
        // offer's owner and lets the details dialog be edited.
        UserProfile me = AppDriver.account(new UserProfile().setName(StartApp.DEVICE_ACCOUNT));
        AppDriver.storeOffer(new Offer().setName("Chair " + tag).setCategory(409).setAmount(20f).setCreator(me.getKey().getId()));
        // The offer is stored before the app starts, and the order of the steps matters: sign in,
        // open the offer, then open its details.
        MainActivity main = AppDriver.start();
        AppDriver.signIn(main);
        screen = AppDriver.openOffer(main, "Chair " + tag);
        details = AppDriver.editDetails(screen);
    }

    /**
     * Slots are the children of imagesLinearLayout in order. The tests expect at least four of
     * them, with index 3 still hidden after a full series of three photos.
     */
    private View slot(int index) {
        return ((LinearLayout) details.findViewById(R.id.imagesLinearLayout)).getChildAt(index);
    }

    @Test
    public void cameraSeriesTakesUpToThreePhotosIntoTheDetailsSlots() throws Exception {
        editMyOffer();
        details.findViewById(R.id.addNewPhoto).performClick();
        // Without both permissions, the first click only requests them under request code 220 and
        // starts no camera.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(220, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Only the system's permission prompt opens.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        // Once both permissions are granted, the same click starts the series activity for a
        // result with code 100 and a limit of three photos.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details.findViewById(R.id.addNewPhoto).performClick();
        ShadowActivity.IntentForResult series = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(100, series.requestCode);
        assertEquals(3, series.intent.getIntExtra("maxAllowedPhotos", 0));
        // The series activity is built from the very intent the screen sent, so it reads the same
        // limit. Its capture button counts shots as " 1/3", with a leading space.
        CustomCameraSeriesActivity camera = Robolectric.buildActivity(CustomCameraSeriesActivity.class, series.intent).setup().get();
        Button capture = camera.findViewById(R.id.button_capture);
        assertEquals(" 1/3", capture.getText().toString());
        // Each shot is followed by settle so the work a capture queues runs before the next click.
        // The third shot ends the series with RESULT_OK.
        for (int shot = 0; shot < 3; shot++) {
            capture.performClick();
            StartApp.settle();
        }
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

        // Robolectric does not pass results between activities by itself, so the camera's result
        // intent is handed to the screen explicitly.
        shadowOf(screen).receiveResult(series.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        StartApp.settle();
        // Three photos fill slots 0 to 2, each with its delete button, while the fourth slot stays
        // hidden and the rotate row appears.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, slot(i).getVisibility());
            assertEquals(View.VISIBLE, slot(i).findViewById(R.id.deleteButton1).getVisibility());
        }
        assertEquals(View.GONE, slot(3).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.rotatePhotoLinearLayout).getVisibility());
    }

    @Test
    public void galleryPhotoIsRotatedAndItsSlotDeleted() throws Exception {
        editMyOffer();
        // A file Uri whose path does not exist yields no image, only the "Image path was empty!"
        // toast.
        AppDriver.pickFromGallery(screen, details, Uri.fromFile(new File("/nowhere/missing.png")));
        assertEquals("Image path was empty!", ShadowToast.getTextOfLatestToast());

        // The gallery app serves the photo as content that names no file.
        Uri photo = Uri.parse("content://media/external/images/media/" + tag);
        // The content resolver serves a 60 by 40 PNG for the content Uri, so the photo can only be
        // read through the stream and not from a file path.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(photo, new FileInputStream(AppDriver.photoFile("chair.png", 60, 40)));
        AppDriver.pickFromGallery(screen, details, photo);
        assertEquals(View.VISIBLE, slot(0).findViewById(R.id.deleteButton1).getVisibility());
        assertEquals(60, MyApplication.bitmapList.get(0).getWidth());

        // Rotating right swaps the sides: the bitmap that was 60 wide and 40 high becomes 40 wide
        // and 60 high.
        details.findViewById(R.id.rotateRightPhotoButton).performClick();
        assertEquals(40, MyApplication.bitmapList.get(0).getWidth());
        assertEquals(60, MyApplication.bitmapList.get(0).getHeight());

        slot(0).findViewById(R.id.deleteButton1).performClick();
        // Advancing the main looper by 1.5 seconds runs any delayed main-thread work before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(MyApplication.bitmapList.isEmpty());
        // The emptied slot stays visible, but its delete button is hidden.
        assertEquals(View.VISIBLE, slot(0).getVisibility());
        assertEquals(View.GONE, slot(0).findViewById(R.id.deleteButton1).getVisibility());

        // a pick cancelled afterwards brings back no earlier photo
        details.findViewById(R.id.addExistingPhoto).performClick();
        // A cancelled pick returns no data, so the photo list and the slot must stay as the delete
        // left them.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        StartApp.settle();
        assertTrue(MyApplication.bitmapList.isEmpty());
        assertEquals(View.GONE, slot(0).findViewById(R.id.deleteButton1).getVisibility());
    }
}
