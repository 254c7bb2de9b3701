// Stand-in for the Amazon Device Messaging SDK's manifest check (not served by any registry).
package com.amazon.device.messaging.development;

import android.content.Context;

public class ADMManifest {
	private ADMManifest() {
	}

	/**
	 * The stand-in's ADM delivers nothing through manifest-declared receivers or permissions, so
	 * the app's manifest needs no ADM entries and there is nothing here that can be authored wrong.
	 */
	public static void checkManifestAuthoredProperly(Context context) {
	}
}
