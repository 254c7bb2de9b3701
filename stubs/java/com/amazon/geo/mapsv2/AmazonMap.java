// Stand-in for the Amazon Maps v2 SDK's AmazonMap (not served by any registry). It draws no map:
// it keeps the camera, markers, circles, settings and listeners it is given. Its view holds a pin
// per marker, the open info window and, with my-location on, a my-location button; tapping them or
// the map calls the app's listeners as a tap on a real map would.
package com.amazon.geo.mapsv2;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.geo.mapsv2.model.BitmapDescriptorFactory;
import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.CircleOptions;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.Marker;
import com.amazon.geo.mapsv2.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AmazonMap {
	public static final int MAP_TYPE_NORMAL = 1;

	final LinearLayout mapView;
	private final Button myLocationButton;
	private final UiSettings uiSettings = new UiSettings();
	private final List<CircleOptions> circles = new ArrayList<>();
	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);

	private OnCameraChangeListener onCameraChangeListener;
	private OnMapClickListener onMapClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

	private Marker infoWindowMarker;
	private View infoWindow;

	AmazonMap(Context context) {
		mapView = new LinearLayout(context);
		mapView.setOrientation(LinearLayout.VERTICAL);
		mapView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a projection, a tap on the map is taken at the camera's target.
				if (onMapClickListener != null) {
					onMapClickListener.onMapClick(cameraPosition.target);
				}
			}
		});
		myLocationButton = new Button(context);
		myLocationButton.setText("My location");
		myLocationButton.setVisibility(View.GONE);
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The stand-in knows no location of its own, so without a listener the camera stays.
				if (onMyLocationButtonClickListener != null) {
					onMyLocationButtonClickListener.onMyLocationButtonClick();
				}
			}
		});
		mapView.addView(myLocationButton);
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.applyTo(cameraPosition, mapView);
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(cameraPosition);
		}
	}

	/** Nothing is drawn, so the camera arrives at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		// durationMs is ignored and onFinish runs before this returns, where the SDK's camera
		// would animate first.
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	/** Camera moves end at once, so no animation is ever left to stop. */
	public void stopAnimation() {
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(this, options);
		ImageView pin = new ImageView(mapView.getContext());
		pin.setImageDrawable(options.getIcon() != null ? options.getIcon() : BitmapDescriptorFactory.defaultMarker(0));
		pin.setVisibility(options.isVisible() ? View.VISIBLE : View.GONE);
		pin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A listener that returns true has handled the tap; otherwise the info window opens.
				if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
					// Unlike the SDK's default, the camera does not move to the tapped marker.
					marker.showInfoWindow();
				}
			}
		});
		// Pins stack in the layout in the order they were added; the marker's position places
		// nothing.
		mapView.addView(pin);
		return marker;
	}

	public void addCircle(CircleOptions options) {
		// Only kept; nothing is drawn and no Circle is returned, unlike the SDK.
		circles.add(options);
	}

	/** Opens the marker's info window, made by the app's InfoWindowAdapter if it has one. */
	public void showInfoWindow(final Marker marker) {
		if (infoWindowMarker != null) {
			hideInfoWindow(infoWindowMarker);
		}
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null) {
			TextView text = new TextView(mapView.getContext());
			text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			window = text;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (onInfoWindowClickListener != null) {
					onInfoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		mapView.addView(window);
		infoWindowMarker = marker;
		infoWindow = window;
	}

	/** Closes the marker's info window if it is the open one. */
	public void hideInfoWindow(Marker marker) {
		if (marker == infoWindowMarker) {
			mapView.removeView(infoWindow);
			infoWindowMarker = null;
			infoWindow = null;
		}
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		onMyLocationButtonClickListener = listener;
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface CancelableCallback {
		void onFinish();
	}
}
