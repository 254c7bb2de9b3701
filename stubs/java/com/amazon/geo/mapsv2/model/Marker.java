// Stand-in for the Amazon Maps v2 SDK's Marker (not served by any registry): a marker placed on an
// AmazonMap, which opens and closes the marker's info window.
package com.amazon.geo.mapsv2.model;

import com.amazon.geo.mapsv2.AmazonMap;

public class Marker {
	private final AmazonMap map;
	private LatLng position;
	private String title;
	private final String snippet;

	/** Made by AmazonMap.addMarker. */
	public Marker(AmazonMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setPosition(LatLng position) {
		// Only kept; nothing on the map moves.
		this.position = position;
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}
}
