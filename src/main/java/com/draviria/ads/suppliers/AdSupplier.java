package com.draviria.ads.suppliers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.IAdSupplierListener;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Base of an ad network's supplier: requests wait in a queue and are fetched one at a time, and an
 * interstitial can be preloaded into the cache for the next request.
 */
public abstract class AdSupplier {

	private static final String TAG = AdSupplier.class.getSimpleName();

	/**
	 * Bound to the main looper, so posted work runs on the UI thread.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final AdNetworkType adNetworkType;
	public final Context context;
	protected final IAdSupplierListener listener;
	protected BaseSupplierDelegate delegate;
	/**
	 * The request the cached interstitial was loaded for. A new request's location must equal it
	 * for the cache to serve it.
	 */
	protected AdWrapper cacheWrapper;

	/**
	 * The fetch lock: true while a fetch or a preload runs.
	 */
	protected boolean isFetching;
	/**
	 * preloadAd sets this to true; while it is true, canPreload refuses.
	 */
	private boolean isCaching;
	/**
	 * First in, first out: requests are served in the order they were queued.
	 */
	private final Queue<AdWrapper> adRequestQueue = new LinkedList<AdWrapper>();

	protected AdSupplier(AdNetworkType adNetworkType, Context context,
			IAdSupplierListener listener) {
		this.adNetworkType = adNetworkType;
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Starts fetching the request at the head of the queue, unless a fetch runs.
	 */
	protected abstract void fetchNextAd();

	public Queue<AdWrapper> getAdRequestQueue() {
		return adRequestQueue;
	}

	public AdNetworkType getAdNetworkType() {
		return adNetworkType;
	}

	public void setIsCaching(boolean isCaching) {
		this.isCaching = isCaching;
	}

	public void setCacheWrapper(AdWrapper adWrapper) {
		cacheWrapper = adWrapper;
	}

	public boolean canPreload(boolean isInterstitial) {
		return isInterstitial && !isCaching;
	}

	public boolean isCachingEnabled(String locationCategory) {
		// Only the interstitial location is cached, matched ignoring case, so "xpromo" is not.
		return AdType.INTERSTITIAL.name().equalsIgnoreCase(locationCategory);
	}

	public void preloadAdFailed() {
		// This marks the cache empty. The fetch lock is released separately by releaseAdFetchLock.
		delegate.setCachingStatus(CachingMode.NOT_CACHED);
	}

	public void onAdNetworkCall(String name) {
		if (AdConfig.DEBUG)
			Log.d(TAG, adNetworkType.getSupplierName() + " callback: " + name);
	}

	public void releaseAdFetchLock(boolean success) {
		// A successful preload turns BEING_CACHED into CACHED. A failed one leaves the state for
		// preloadAdFailed to reset.
		if (success && delegate.getCachingStatus() == CachingMode.BEING_CACHED)
			delegate.setCachingStatus(CachingMode.CACHED);

		// The lock must drop before fetchNextAd, which returns at once while isFetching is true.
		isFetching = false;
		fetchNextAd();
	}
}
