// Stand-in for the Amazon Mobile Ads SDK's AdRegistration (not served by any registry). It keeps
// the app's ad settings; there is no ad service behind it.
package com.amazon.device.ads;

public final class AdRegistration {
	static boolean loggingEnabled;
	static boolean testingEnabled;
	static String appKey;

	private AdRegistration() {
	}

	/**
	 * Only kept; nothing logs, unlike the SDK.
	 */
	public static void enableLogging(boolean enable) {
		loggingEnabled = enable;
	}

	public static void enableTesting(boolean enable) {
		testingEnabled = enable;
	}

	/** Keeps the app's key for the ad requests; a missing key is refused. */
	public static void setAppKey(String key) {
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("An application key is required");
		}
		appKey = key;
	}
}
