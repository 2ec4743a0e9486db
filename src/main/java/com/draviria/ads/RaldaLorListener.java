package com.draviria.ads;

/**
 * Receives the ad events of the aggregator, one callback for each kind of ad and what happened to
 * it.
 */
public interface RaldaLorListener {

	/**
	 * Called only for interstitials actually put on screen, xpromo included.
	 */
	void onInterstitialAdDisplay();

	void onBannerAdDisplay();

	void onInterstitalAdClick();

	void onBannerAdClick();

	void onSquareAdDisplay();

	void onSquareAdClick();

	void onInterstitialAdDismiss();

	void onBannerAdDismiss();

	void onSquareAdDismiss();

	void onInterstitialAdLoadFailed();

	void onBannerAdLoadFailed();

	void onSquareAdLoadFailed();

	/**
	 * Receives the location exactly as passed to showAd, null included.
	 */
	void onAdRequestFailed(String request);
}
