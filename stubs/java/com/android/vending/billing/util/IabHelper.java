// Stand-in for the in-app billing helper (IabHelper) of Google's billing sample code, which no
// registry serves. It has no billing service behind it: it answers unpaid and grants no purchase.
package com.android.vending.billing.util;

import android.content.Intent;

public class IabHelper {

	/**
	 * Reports whether the result belongs to a purchase flow of this helper. The stand-in never
	 * starts one, so no result is its own, nothing is handled and no purchase is granted.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Ends the helper. The stand-in holds no connection to a billing service, so none is closed. */
	public void dispose() {
	}
}
