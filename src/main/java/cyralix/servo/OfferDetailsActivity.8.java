package cyralix.servo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.util.IabHelper;

import cyralix.ridesofferia.R;
import cyralix.sliding_drawer.MainActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OfferDetailsActivity extends AppCompatActivity {
    String imagePath = "";
    int rotation = 0;
    /**
     * Five fixed image slots, matched by index with imageFrames and MyApplication.bitmapList.
     */
    ImageView[] imageViews = new ImageView[5];
    List<View> imageFrames = new ArrayList<View>();
    Activity activity;
    IabHelper billingHelper;
    Dialog dialog = null;
    boolean isRotated = false;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Rou", "onActivityResult: " + requestCode + "," + resultCode + "," + data);

        if (requestCode == 101) {
            Log.i("Rou", "Purchase result received.");
            // Passes the purchase result to the billing helper, which reports whether it handled
            // it.
            if (billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.i("Rou", "onActivityResult handled by IABUtil." ); // handled billings result.

            }
        }

        /** Photo ***/
        if (requestCode == 100) { //Photo
            if (resultCode == RESULT_OK) {
                Log.i("Rou", "Image captured and saved to fileUri specified in the Intent");
                Log.i("Rou", "data: " + data);
                // Without the dialog there are no image views to fill. The capture result is
                // dropped, and imagePath is left as it was.
                if (dialog == null) {
                    return;
                }

                File file = new File(imagePath);
                Log.i("Rou", "onActivityResult received image: " + file.getAbsolutePath());
                // Makes the captured file readable by all users, not only its owner.
                file.setReadable(true, false);
                // A new image starts at zero rotation, and the rotate controls are shown for it.
                rotation = 0;
                isRotated = true;
                dialog.findViewById(R.id.rotatePhotoLinearLayout).setVisibility(View.VISIBLE);

                // Bitmaps map to slots by position. More than five bitmaps would run past
                // imageViews, and more than imageFrames.size() would run past the frames list.
                for (int i = 0; i < MyApplication.bitmapList.size(); i++) {
                    Bitmap bitmap = MyApplication.bitmapList.get(i);

                    imageViews[i].setVisibility(View.VISIBLE);
                    imageFrames.get(i).setVisibility(View.VISIBLE);

                    // Inside this loop the size is always at least 1, so every slot that gets a
                    // bitmap also gets a delete button.
                    if (MyApplication.bitmapList.size() >= 1) {
                        ImageButton deleteButton1 = (ImageButton) (imageFrames.get(i)).findViewById(R.id.deleteButton1);
                        deleteButton1.setVisibility(View.VISIBLE);
                        deleteButton1.bringToFront();
                        // The loop index is copied into a final variable so the click listener
                        // keeps the slot it was created for.
                        final int index = i;
                        deleteButton1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final View frame = imageFrames.get(index);

                                // Fade the frame out over 1000ms, then hide it
                                frame.animate()
                                        .alpha(0)
                                        .setDuration(1000)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animator) {
                                                frame.setVisibility(View.GONE);
                                                // Alpha is restored once the view is hidden, so the
                                                // slot is opaque again if it is shown later.
                                                frame.setAlpha(1);

                                                // Slots are counted after this one is set to GONE,
                                                // so deleting the last visible slot triggers the
                                                // reset.
                                                int goneCount = 0;
                                                for (int j = 0; j < imageFrames.size(); j++) {
                                                    if (imageFrames.get(j).getVisibility() == View.GONE) {
                                                        goneCount++;
                                                    }
                                                }

                                                // Slot views are reset only when every frame is
                                                // hidden, not after each single deletion.
                                                if (goneCount == imageFrames.size()) {
                                                    resetImageSlots();
                                                }
                                            }
                                        });

                            }
                        });
                    }

                    setScaledBitmap(imageViews[i], bitmap);
                }

                final HorizontalScrollView scroll = (HorizontalScrollView) dialog.findViewById(R.id.imagesHorizontalScrollView);
                final int imageCount = MyApplication.bitmapList.size();
                //slideshow with images
                if (imageCount > 1) {
                    // Runs for 4000 ms per image, ticking every 20 ms; with 3 images that is 12000
                    // ms and about 600 ticks.
                    new CountDownTimer(imageCount * 4000, 20) {

                        public void onTick(long millisUntilFinished) {
                            int width = scroll.getChildAt(0).getWidth();
                            Log.i("Rou","ScrollX()= "+scroll.getScrollX());
                            // The timer stops once the strip's right edge is in view, or when the
                            // child is not yet laid out (width 0). The scroll call below still
                            // runs on the tick that cancels.
                            if (width <= 0 || width <= scroll.getWidth() + scroll.getScrollX()) {
                                this.cancel();
                            }
                            // Each tick scrolls 2 * width / (imageCount * 100) pixels. For
                            // example, a 3000 px strip with 3 images moves 20 px per tick.
                            final double scrollDelta = 2.0 * width / (imageCount * 100.0);
                            final int scrollAmount = (int) Math.round(scrollDelta);
                            scroll.smoothScrollBy(scrollAmount, 0);
                        }

                        public void onFinish() {
                        }
                    }.start();
                }


            } else if (resultCode == RESULT_CANCELED) { //resultCode == 0
                // User cancelled the image capture
                Log.i("Rou", "User cancelled the image capture");
                // A cancelled capture drops the pending path.
                imagePath = "";
            } else {
                // Image capture failed, advise user
                Log.e("Rou", "Image capture failed, advise user");
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage("Image capture failed!")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        })
                        .show();
                // A failed capture also drops the pending path after the error dialog is shown.
                imagePath = "";
            }
        }



        /** Gallery *****/

        if (requestCode == 104) {

            // Without the dialog, a gallery result has nowhere to be displayed and is ignored.
            if (dialog == null) {
                return;
            }

            if (data != null) {

                Uri photoUri = data.getData();
                if (photoUri != null) {
                    try {
                        // Resolves the content Uri to a file path. If that gives null or empty, a
                        // fallback lookup is tried.
                        imagePath = PhotoPathUtil.getPath(activity, photoUri);

                        if (imagePath == null || imagePath.isEmpty()) {
                            imagePath = PhotoPathUtil.getFallbackPath(activity, photoUri);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Rou", e.toString());
                    }
                }
                Log.i("Rou", "Image selected as fileUri specified in the Intent:  " + imagePath);
            }

            // This is reached even when data is null, so an earlier imagePath can be reused here.
            if (imagePath != null && !imagePath.isEmpty()) {
                ImageView imageView1 = (ImageView) dialog.findViewById(R.id.imageView1);
                imageView1.setVisibility(View.VISIBLE);

                File file = new File(imagePath);
                if (file.exists()) {
                    Log.i("Rou", "onActivityResult received image: " + file.getAbsolutePath());
                    file.setReadable(true, false);

                    rotation = 0;
                    isRotated = true;

                    Bitmap bitmap = MainActivity.decodeImage(file.getAbsolutePath());
                    if (bitmap != null) {
                        // The bitmap is added to the shared list before it is shown, so later
                        // capture results redraw it too.
                        MyApplication.bitmapList.add(bitmap);

                        setScaledBitmap(imageView1, bitmap);

                        ImageButton deleteButton1 = (ImageButton) dialog.findViewById(R.id.deleteButton1);
                        deleteButton1.setVisibility(View.VISIBLE);
                        deleteButton1.bringToFront();
                        deleteButton1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final View frame = imageFrames.get(0);
                                // Fade the frame out over 1000ms, then hide it
                                frame.animate()
                                    .alpha(0)
                                    .setDuration(1000)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            // Hides frame 0 only, since the gallery path always
                                            // fills the first slot.
                                            frame.setVisibility(View.GONE);
                                            frame.setAlpha(1);
                                            int goneCount = 0;
                                            for (int j = 0; j < imageFrames.size(); j++) {
                                                if (imageFrames.get(j).getVisibility() == View.GONE) {
                                                    goneCount++;
                                                }
                                            }
                                            if (goneCount == imageFrames.size()) {
                                                resetImageSlots();
                                            }
                                        }
                                    });
                            }
                        });

                        dialog.findViewById(R.id.rotatePhotoLinearLayout).setVisibility(View.VISIBLE);
                        // Returns on success so the empty-path toast below is only shown on
                        // failure.
                        return;
                    }
                }
            }

            // Shown when there is no path, the file is missing, or the image could not be decoded.
            Toast.makeText(this, "Image path was empty!", Toast.LENGTH_LONG).show();
            // Clears the path so a later result does not reuse a failed one.
            imagePath = "";

        }


        /** Bank transfer ****/

        if(requestCode == 103){

            if (resultCode == RESULT_OK) {
                String signedRequestString = data.getStringExtra("signedrequest");
                if (signedRequestString != null) {
                    SignedRequestParser.SignedRequestResult result = new SignedRequestParser()
                            .parse(signedRequestString, "YOUR_SIGNED_REQUEST_SECRET");
                    String resultStatus = result.getStatus();
                    // A status of "1" marks a successful signed result.
                    if (resultStatus.equals("1")) {
                        result.getDetails();
                        result.getMessage();
                    }
                } else {
                    String error_message = data.getStringExtra("error_message");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        // If the floating image is shown, back closes only that view and updates the fab.
        // Otherwise it leaves this screen.
        if (activity.findViewById(R.id.imageViewFloat).getVisibility() == View.VISIBLE){
            activity.findViewById(R.id.imageViewFloat).setVisibility(View.GONE);
            updateFab();
        }
        else {
            // Clears the shared loading flag and starts MainActivity before finishing this
            // activity.
            MyApplication.loading = false;
            final Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            super.onBackPressed();
        }
    }


}
