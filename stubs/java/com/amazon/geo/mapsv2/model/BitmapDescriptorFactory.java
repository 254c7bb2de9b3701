// Stand-in for the Amazon Maps v2 SDK's BitmapDescriptorFactory (not served by any registry).
package com.amazon.geo.mapsv2.model;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class BitmapDescriptorFactory {
	/** Side, in pixels, of the default marker's square. */
	private static final int DEFAULT_MARKER_SIZE = 24;

	private BitmapDescriptorFactory() {
	}

	/** A square pin of the given hue (0 to 360 degrees). */
	public static BitmapDescriptor defaultMarker(float hue) {
		Bitmap bitmap = Bitmap.createBitmap(DEFAULT_MARKER_SIZE, DEFAULT_MARKER_SIZE, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.HSVToColor(new float[] { hue, 1f, 1f }));
		return new BitmapDescriptor(bitmap);
	}

	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(bitmap);
	}
}
