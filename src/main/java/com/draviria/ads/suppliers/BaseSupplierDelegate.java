package com.draviria.ads.suppliers;

import com.draviria.ads.AdWrapper;

/**
 * Base of the listener that an ad network's objects report to; it keeps the request being served
 * and the state of the cache.
 */
public abstract class BaseSupplierDelegate {

	protected AdSupplier mAdSupplier;

	/**
	 * The cache starts out empty.
	 */
	protected CachingMode cachingMode = CachingMode.NOT_CACHED;

	public abstract void setAdWrapper(AdWrapper adWrapper);

	public abstract AdWrapper getAdWrapper();

	public abstract CachingMode getCachingStatus();

	public abstract void setCachingStatus(CachingMode cachingMode);

	/**
	 * True when a failure concerns a request, false while a preload is in flight.
	 */
	protected boolean getCachingStatusForAdWrapper(AdWrapper adWrapper) {
		// The wrapper isn't consulted; the answer depends on the cache state alone.
		return getCachingStatus() != CachingMode.BEING_CACHED;
	}
}
