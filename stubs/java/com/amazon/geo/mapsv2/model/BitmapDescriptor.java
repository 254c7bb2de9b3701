// Stand-in for the Amazon Maps v2 SDK's BitmapDescriptor (not served by any registry): a marker's
// image, which the stand-in map shows as the marker's pin.
package com.amazon.geo.mapsv2.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class BitmapDescriptor extends BitmapDrawable {
	BitmapDescriptor(Bitmap bitmap) {
		super(null, bitmap);
	}
}
