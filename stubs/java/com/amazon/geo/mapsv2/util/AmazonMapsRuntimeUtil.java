// Stand-in for the Amazon Maps v2 SDK's runtime check (not served by any registry). The stand-in
// map in com.amazon.geo.mapsv2 always comes with the app, so the runtime is always available.
package com.amazon.geo.mapsv2.util;

import android.content.Context;

public final class AmazonMapsRuntimeUtil {
	/** The result code for an available runtime. */
	private static final int SUCCESS = 0;

	private AmazonMapsRuntimeUtil() {
	}

	public static int isAmazonMapsRuntimeAvailable(Context context) {
		return SUCCESS;
	}
}
