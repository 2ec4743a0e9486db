package com.draviria.ads.suppliers;

/**
 * State of the interstitial cache: nothing cached, a preload in flight, or a preloaded ad ready.
 */
public enum CachingMode {
	/**
	 * A preload moves NOT_CACHED to BEING_CACHED, success moves it to CACHED, and use or failure
	 * returns it to NOT_CACHED.
	 */
	NOT_CACHED, BEING_CACHED, CACHED
}
