// Stand-in for the Amazon Maps v2 SDK's LatLng (not served by any registry): a point in degrees.
package com.amazon.geo.mapsv2.model;

public class LatLng {
	public final double latitude;
	public final double longitude;

	/**
	 * Values are kept as given, while the SDK's LatLng clamps latitude and wraps longitude.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
