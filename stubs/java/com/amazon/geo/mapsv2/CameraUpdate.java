// Stand-in for the Amazon Maps v2 SDK's CameraUpdate (not served by any registry): a change of the
// camera's target and zoom, made by CameraUpdateFactory and applied by AmazonMap.
package com.amazon.geo.mapsv2;

import android.view.View;

import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.LatLngBounds;

public final class CameraUpdate {
	/** The closest zoom a map tile set offers. */
	private static final float MAX_ZOOM = 21;
	/** Width, in dp, of the whole world at zoom 0. */
	private static final double WORLD_WIDTH_DP = 256;

	private final LatLng target;
	private final Float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	/** A null target or zoom keeps the camera's own. */
	CameraUpdate(LatLng target, Float zoom) {
		this(target, zoom, null, 0);
	}

	/** Shows the bounds as closely as the map view allows, inside the padding (in pixels). */
	CameraUpdate(LatLngBounds bounds, int padding) {
		this(null, null, bounds, padding);
	}

	private CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	CameraPosition applyTo(CameraPosition camera, View mapView) {
		if (bounds == null) {
			return new CameraPosition(target != null ? target : camera.target, zoom != null ? zoom : camera.zoom);
		}
		int width = mapView.getWidth() - 2 * padding;
		int height = mapView.getHeight() - 2 * padding;
		if (width <= 0 || height <= 0) {
			throw new IllegalStateException("The map view has no room for the bounds yet: it is "
					+ mapView.getWidth() + "x" + mapView.getHeight() + " with padding " + padding);
		}
		double longitudeSpan = bounds.northeast.longitude - bounds.southwest.longitude;
		if (longitudeSpan < 0) {
			longitudeSpan += 360;
		}
		// Mercator: the share of the world's width and height that the bounds cover.
		double widthShare = longitudeSpan / 360;
		double heightShare = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
		double worldWidthPixels = WORLD_WIDTH_DP * mapView.getResources().getDisplayMetrics().density;
		double fittingZoom = Math.min(log2(width / worldWidthPixels / widthShare), log2(height / worldWidthPixels / heightShare));
		return new CameraPosition(bounds.getCenter(), (float) Math.min(fittingZoom, MAX_ZOOM));
	}

	private static double mercatorY(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
