package com.draviria.ads;

import java.util.Queue;

import com.draviria.ads.suppliers.AdNetworkType;
import com.draviria.ads.suppliers.AdType;
import com.draviria.ads.suppliers.CachingMode;

/**
 * Receives what an ad supplier reports about the requests it serves.
 */
public interface IAdSupplierListener {

	/**
	 * cachingMode is CACHED when the ad shown came from the preload.
	 */
	void onAdLoadSuccessful(AdWrapper adWrapper, CachingMode cachingMode);

	void onAdLoadFailed(AdWrapper adWrapper);

	void onAdClicked(AdWrapper adWrapper);

	void onAdClosed(AdWrapper adWrapper, String reason);

	/**
	 * The Aggregator only logs the location; the preload it starts always uses the interstitial
	 * unit.
	 */
	void preloadAd(String locationCategory);

	/**
	 * Takes the request that a successful fetch answers off the queue.
	 */
	AdWrapper fetchSuccessfullExpiryValidation(Queue<AdWrapper> adRequestQueue,
			CachingMode cachingMode);

	/**
	 * Takes the request that a failed fetch answers off the queue.
	 */
	AdWrapper fetchFailedExpiryValidation(Queue<AdWrapper> adRequestQueue);

	/**
	 * updateFailureEligiblity sends status 0 when a type fails.
	 */
	void updateEligibility(AdNetworkType adNetworkType, int status, AdType adType);
}
