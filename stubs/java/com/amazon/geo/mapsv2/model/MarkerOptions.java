// Stand-in for the Amazon Maps v2 SDK's MarkerOptions (not served by any registry): what a marker
// is made of.
package com.amazon.geo.mapsv2.model;

public class MarkerOptions {
	LatLng position;
	String title;
	String snippet;
	private BitmapDescriptor icon;
	private boolean visible = true;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	/** The marker's image; null for the map's default pin. */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	public boolean isVisible() {
		return visible;
	}
}
