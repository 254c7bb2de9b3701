package cyralix.servo;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the live preview of the camera, in portrait. The camera may be null (none could be
 * opened); the surface then stays empty.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With no camera, nothing is shown and every callback returns early.
        if (camera == null) {
            return;
        }
        try {
            // The display has to be set before startPreview, or the preview has nowhere to draw.
            camera.setPreviewDisplay(holder);
            // The photos are taken in portrait, so the preview is turned the same way.
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("Rou", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null || holder.getSurface() == null) {
            return;
        }
        // The preview is restarted on the changed surface.
        try {
            // The running preview is stopped before the display is set again.
            camera.stopPreview();
        } catch (Exception e) {
            // The preview was not running.
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("Rou", "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview stops with its surface; surfaceCreated starts it again on a new one.
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
