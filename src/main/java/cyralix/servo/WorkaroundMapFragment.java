package cyralix.servo;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that tells its listener when the map is touched, so that a ScrollView around it
 * can be told not to take the gesture, and panning the map does not scroll the page.
 */
public class WorkaroundMapFragment extends SupportMapFragment {

    /** Told on every touch of the map. */
    public interface OnTouchListener {
        void onTouch();
    }

    private OnTouchListener touchListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        // The map view goes inside the wrapper, so every touch reaches the wrapper's
        // dispatchTouchEvent before the map.
        TouchableWrapper wrapper = new TouchableWrapper(getActivity());
        wrapper.setBackgroundColor(Color.TRANSPARENT);
        wrapper.addView(mapView);
        return wrapper;
    }

    public void setTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }

    /** A transparent layout around the map that sees each touch before the map does. */
    private class TouchableWrapper extends FrameLayout {

        TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Only down, move and up are reported; cancel and extra-pointer events pass to the map
            // unreported.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    if (touchListener != null) {
                        touchListener.onTouch();
                    }
                    break;
                default:
                    break;
            }
            // Always passes the event on, so the map still pans and zooms; the listener only
            // learns of the touch.
            return super.dispatchTouchEvent(event);
        }
    }
}
