// Stand-in for the Amazon Mobile Ads SDK's AdTargetingOptions (not served by any registry): the
// options of one ad request; the app sets none.
package com.amazon.device.ads;

/**
 * Has none of the SDK's targeting setters.
 */
public class AdTargetingOptions {
}
