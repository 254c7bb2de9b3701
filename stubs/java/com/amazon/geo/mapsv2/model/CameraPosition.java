// Stand-in for the Amazon Maps v2 SDK's CameraPosition (not served by any registry): where the map
// camera points and how close it is.
package com.amazon.geo.mapsv2.model;

/**
 * Has no tilt or bearing, unlike the SDK's CameraPosition.
 */
public class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
