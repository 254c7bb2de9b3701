// Stand-in for the Amazon Maps v2 SDK's UiSettings (not served by any registry): it keeps the
// map's gesture and control settings; the stand-in map draws no controls.
package com.amazon.geo.mapsv2;

public class UiSettings {
	private boolean compassEnabled;
	private boolean scrollGesturesEnabled = true;
	private boolean tiltGesturesEnabled = true;
	private boolean zoomGesturesEnabled = true;
	private boolean mapToolbarEnabled = true;
	private boolean rotateGesturesEnabled = true;
	private boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGesturesEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
