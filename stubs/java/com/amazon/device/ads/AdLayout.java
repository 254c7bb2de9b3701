// Stand-in for the Amazon Mobile Ads SDK's AdLayout (not served by any registry): the view that
// holds the ad. There is no ad service here, so it stays empty and shows no ad.
package com.amazon.device.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {

	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Requests an ad. No ad service answers, so the view is left empty. */
	public void loadAd(AdTargetingOptions options) {
		// This only logs; the Amazon SDK would fetch an ad.
		if (AdRegistration.loggingEnabled) {
			Log.i("AdLayout", "No ad service: no ad loaded (testing " + AdRegistration.testingEnabled
					+ ", app key " + (AdRegistration.appKey != null) + ")");
		}
	}
}
