// Stand-in for the Amazon Maps v2 SDK's LatLngBounds (not served by any registry): the rectangle
// between a southwest and a northeast corner.
package com.amazon.geo.mapsv2.model;

public class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLng getCenter() {
		return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
	}

	/** Grows the smallest bounds that hold every included point. */
	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double west = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double east = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			west = Math.min(west, point.longitude);
			north = Math.max(north, point.latitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			// With no point included, the corners come out infinite; the SDK throws instead.
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
