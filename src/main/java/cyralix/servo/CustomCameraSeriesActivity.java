/*
 * Opens the rear camera with the legacy Camera API, shows its preview and takes up to maxPhotos
 * shots. Each shot is decoded, scaled so its longer side is maxDimension, rotated 90 degrees and
 * appended to the shared MyApplication.bitmapList. The capture button's counter and its cut-off
 * both read the list's size, so bitmaps already in the list count toward the limit. The picture
 * callback finishes with RESULT_OK once the list reaches maxPhotos. The done button and the back
 * key can end the series earlier, and the torch toggle rewrites the camera parameters through
 * setTorch and findSupportedValue.
 */
package cyralix.servo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import cyralix.ridesofferia.R;

import java.io.File;
import java.util.Collection;

/**
 * Takes a series of photos, scales and rotates them and collects them in MyApplication's bitmap list.
 */
public class CustomCameraSeriesActivity extends Activity {

    /**
     * Holds this activity for the Toasts raised inside the anonymous listeners.
     */
    private Activity activity;
    private Camera camera;
    /**
     * Built from the "imageUri" extra. Here it is only used to delete a file left at that path.
     */
    private File photoFile;
    private CameraPreview preview;
    /**
     * maxDimension is the target pixel length of a photo's longer side (default 700). maxPhotos is
     * the shot limit (default 5).
     */
    private int maxDimension, maxPhotos;

    /**
     * Turning on prefers torch mode and falls back to plain flash-on; turning off asks for off. If
     * no candidate is supported, the flash mode is left unchanged.
     */
    private static void setTorch(Camera.Parameters parameters, boolean newSetting) {
        String flashModeToSet;
        if (newSetting) {
            flashModeToSet = findSupportedValue(parameters.getSupportedFlashModes(),
                    Camera.Parameters.FLASH_MODE_TORCH,
                    Camera.Parameters.FLASH_MODE_ON);
        } else {
            flashModeToSet = findSupportedValue(parameters.getSupportedFlashModes(),
                    Camera.Parameters.FLASH_MODE_OFF);
        }
        if (flashModeToSet != null) {
            parameters.setFlashMode(flashModeToSet);
        }
    }

    /**
     * @return The first of the given preferredValues contained in the supported values,
     * or null if no values supported
     */
    private static String findSupportedValue(Collection<String> supportedValues,
                                             String... preferredValues) {
        Log.i("Rou", "Supported values: " + supportedValues);

        // Stays null if the camera reports no flash modes (null list) or none of the candidates.
        // The order of preferredValues sets priority: supported {off, on} with candidates (torch,
        // on) yields on.
        String settableValue = null;
        if (supportedValues != null) {
            for (String value : preferredValues) {
                if (supportedValues.contains(value)) {
                    settableValue = value;
                    break;
                }
            }
        }
        Log.i("Rou", "Settable value: " + settableValue);
        return settableValue;
    }

    /**
     * Camera.open() with no argument opens the first back-facing camera. Any exception, for
     * example when the camera is in use, yields null.
     */
    private Camera openCamera() {
        Camera camera;
        try {
            camera = Camera.open();
        } catch (Exception e) {
            camera = null;
        }
        return camera;
    }

    @Override
    public void onBackPressed() {
        Log.i("Rou", "camera onBackPressed() " + MyApplication.bitmapList.size());
        Intent returnIntent = new Intent();
        // Back reports RESULT_OK only when the list holds at least one bitmap, and RESULT_CANCELED
        // otherwise.
        setResult(MyApplication.bitmapList.size() > 0 ? RESULT_OK : RESULT_CANCELED, returnIntent);
        super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera is released with the screen, so other apps and later series can open it; its
        // preview no longer hears of the surface, which may go after this.
        if (camera != null) {
            preview.getHolder().removeCallback(preview);
            camera.release();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_camera);

        activity = this;
        camera = openCamera();

        if (camera == null) {
            Toast.makeText(activity, "Failed to initialize the rear camera!  Does your phone or tablet have one?",
                    Toast.LENGTH_LONG).show();
            finish();
        }
        preview = new CameraPreview(activity, camera);
        FrameLayout previewLayout = (FrameLayout) findViewById(R.id.camera_preview);
        previewLayout.addView(preview);

        // Extract the filename for this photo
        try {
            // If the extra is missing or its path is unusable, the exception is printed and setup
            // continues.
            Uri imageUri = getIntent().getParcelableExtra("imageUri");
            photoFile = new File(imageUri.getPath());
            System.out.println("Image in CustomCamera: " + photoFile.getPath());

            // Remove any leftover file
            if (photoFile.exists()) {
                photoFile.delete();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        // Defaults apply when the caller passes no extras.
        maxPhotos = getIntent().getIntExtra("maxAllowedPhotos", 5);
        maxDimension = getIntent().getIntExtra("maxDimension", 700);
        final Button captureButton = (Button) findViewById(R.id.button_capture);
        final ImageButton doneButton = (ImageButton) findViewById(R.id.button_done);
        doneButton.setVisibility(View.INVISIBLE);
        // The label shows the number of the next shot out of the limit, starting at " 1/5" with
        // the defaults.
        captureButton.setText(" 1/" + maxPhotos);

        // Below API 23, the camera icon is set as a 54x54 pixel left drawable on the capture
        // button. On newer versions the button's drawables are left as they are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Drawable iconCamera = this.getResources().getDrawable(R.drawable.camera_icon);
            iconCamera.setBounds(0,0, 54, 54);
            captureButton.setCompoundDrawables(iconCamera, null, null, null);
        }

        captureButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(100);
                        if (maxPhotos > 1) {
                            // The shot being taken is not yet in the list, so the next shot is
                            // size + 2. With 1 bitmap stored and a limit of 5, this press takes
                            // shot 2 and the label becomes " 3/5".
                            captureButton.setText(" " + (MyApplication.bitmapList.size() + 2) + "/" + maxPhotos);
                            doneButton.setVisibility(View.VISIBLE);
                        }
                        // size + 1 is the count after this shot. When it reaches the limit (size
                        // 4, limit 5), both buttons are hidden and disabled, so no extra shot or
                        // early "done" can happen while the last picture is processed. The
                        // callback then finishes the screen.
                        if (MyApplication.bitmapList.size() + 1 >= maxPhotos) {
                            captureButton.setEnabled(false);
                            captureButton.setVisibility(View.INVISIBLE);
                            doneButton.setEnabled(false);
                            doneButton.setVisibility(View.INVISIBLE);
                        }

                        try {
                            // Only the JPEG callback is given; the shutter and raw callbacks are
                            // null. The preview stops after a capture and is restarted in
                            // pictureCallback.
                            camera.takePicture(null, null, pictureCallback);
                        } catch (Exception exc) {
                            exc.printStackTrace();
                            Toast.makeText(activity, "Camera error!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );

        // Single-shot mode: no counter text, no done button, and the extra text view is hidden.
        if (maxPhotos <= 1) {
            captureButton.setText("");
            doneButton.setVisibility(View.GONE);
            findViewById(R.id.textView15).setVisibility(View.GONE);
        }

        doneButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent returnIntent = new Intent();
                        // Done returns RESULT_OK whatever the count, leaving the bitmaps collected
                        // so far in the shared list for the caller.
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                }
        );

        // Toggle the torch on and off
        final ToggleButton torchButton = (ToggleButton) findViewById(R.id.torch_button);
        torchButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Camera.Parameters parameters;
                            // A ToggleButton flips its checked state before the click listener
                            // runs, so isChecked is already the new torch state.
                            if (torchButton.isChecked()) {
                                torchButton.setBackgroundResource(R.drawable.torch_pressed);
                                // Parameters are fetched, changed and written back as a whole. Any
                                // failure is only printed, and the button keeps the look it was
                                // just given.
                                parameters = camera.getParameters();
                                setTorch(parameters, true);
                                camera.setParameters(parameters);
                            } else {
                                torchButton.setBackgroundResource(R.drawable.torch);
                                parameters = camera.getParameters();
                                setTorch(parameters, false);
                                camera.setParameters(parameters);
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                }
        );
    }


    /**
     * Runs once per takePicture with the JPEG bytes, and shares maxPhotos and maxDimension with
     * onCreate.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.i("Rou", "onPictureTaken");
            // Scale the image to maxDimension and rotate it 90 degrees

            try {
                // With null data the length passed is 0. If decoding yields null, the getHeight
                // call below throws into the catch, so nothing is added for that shot.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data,0, data != null ? data.length : 0);
                int h = bitmap.getHeight();
                int w = bitmap.getWidth();
                int m = Math.max(h, w);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Both sides are scaled by maxDimension / m, multiplying before the integer
                    // division. A 4000x3000 photo with maxDimension 700 becomes 700x525. A photo
                    // smaller than maxDimension is enlarged.
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, w*maxDimension/m, h*maxDimension/m, true);
                    int nw = resizedBitmap.getWidth();
                    int nh = resizedBitmap.getHeight();
                    // rotate the image 90 degrees
                    Matrix matrix = new Matrix();
                    // Rotates 90 degrees clockwise. Only the portrait branch adds a bitmap; in
                    // landscape nothing is stored.
                    matrix.postRotate(90);
                    MyApplication.bitmapList.add(Bitmap.createBitmap(resizedBitmap, 0, 0, nw, nh, matrix, true));

                    // Reaching the limit ends the series with RESULT_OK, which matches the buttons
                    // hidden on the last press.
                    if (MyApplication.bitmapList.size() >= maxPhotos) {
                        Intent returnIntent = new Intent();
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                } else {
                    Log.e("Rou", "This should never be called!");
                }
                // The preview is restarted after either orientation branch, so more shots can be
                // taken. It is skipped only if an exception occurred earlier in this callback.
                camera.startPreview();
            } catch (Exception exc) {
                exc.printStackTrace();
                Log.e("Rou", "This should never be called!");
            }
        }
    };

}
