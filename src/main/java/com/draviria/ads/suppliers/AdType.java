package com.draviria.ads.suppliers;

/**
 * The kinds of ad a location can ask for.
 */
public enum AdType {
	/**
	 * showAd matches these names ignoring case, so they double as location names.
	 */
	INTERSTITIAL, BANNER, SQUARE
}
