// Stand-in for the Amazon Maps v2 SDK's OnMapReadyCallback (not served by any registry).
package com.amazon.geo.mapsv2;

public interface OnMapReadyCallback {
	void onMapReady(AmazonMap map);
}
