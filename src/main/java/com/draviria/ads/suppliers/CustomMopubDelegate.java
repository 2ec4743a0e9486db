/*
 * Turns MoPub interstitial and banner callbacks into calls on the owning MopubAdSupplier and the
 * IAdSupplierListener. Most callbacks report the network call at once, then post their real work
 * to the supplier's handler, inside a try/catch that sends any exception to EventManager. Dummy
 * ads only update eligibility, while real ads are checked against the supplier's request queue
 * before success or failure is reported and the fetch lock is released. The adWrapper field and
 * the inherited cachingMode are set from outside and read by the posted work when it runs.
 */
package com.draviria.ads.suppliers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdValidator;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.ShowAdErrorType;
import com.draviria.ads.Utility;
import com.draviria.ads.events.EventManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

public class CustomMopubDelegate extends BaseSupplierDelegate implements
		MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {

	private static final String TAG = CustomMopubDelegate.class.getName();

	/**
	 * The wrapper for the request in progress. Interstitial click and dismiss callbacks set it to
	 * null after reporting a close, and the banner callbacks read it through getAdWrapper().
	 */
	private AdWrapper adWrapper;
	/**
	 * Cast to Activity for toasts in the interstitial callbacks, so it must be an Activity
	 * whenever those toasts run. The banner callbacks use mAdSupplier.context instead.
	 */
	private Context context;
	private IAdSupplierListener adSupplierListener;

	public CustomMopubDelegate(MopubAdSupplier mAdSupplier, Context context,
			IAdSupplierListener adSupplierListener) {
		// Stored in the inherited mAdSupplier field, which getAdSupplier() and getInterstitial()
		// cast back to MopubAdSupplier.
		this.mAdSupplier = mAdSupplier;
		this.context = context;
		this.adSupplierListener = adSupplierListener;
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {

		// Reported on the callback thread, before the posted work runs.
		mAdSupplier.onAdNetworkCall("onInterstitialClicked");

		// The posted runnable reads adWrapper when it runs, not when MoPub calls back, so a
		// setAdWrapper call in between changes which wrapper is used.
		mAdSupplier.handler.post(new Runnable() {
			public void run() {
				try {
					adSupplierListener.onAdClicked(adWrapper);

					// The current wrapper is handed to the supplier before the preload decision,
					// which reads its location category.
					mAdSupplier.setCacheWrapper(adWrapper);

					// if we are allowed to cache and the user has not disabled
					// caching for this location
					// fetch a new Ad
					if (mAdSupplier.canPreload(true)
							&& mAdSupplier.isCachingEnabled(adWrapper
									.getLocationCategory())) {
						if (AdConfig.DEBUG)
							Log.d(TAG,
									"interstitial ad clicked, Caching enabled for location - "
											+ adWrapper.getLocationCategory()
											+ ", preloading the ad for next time");
						
						adSupplierListener.preloadAd(adWrapper.getLocationCategory());
					} else {
						if (AdConfig.DEBUG)
							Log.d(TAG,
									"interstitial ad clicked, Caching status- "
											+ mAdSupplier
													.isCachingEnabled(adWrapper
															.getLocationCategory())
											+ ", NOT preloading the ad for next time, canPreloadStatus: "
											+ mAdSupplier.canPreload(true)
											+ ", location fetched from AdWrapper: "
											+ adWrapper.getLocationCategory());
					}

					/**
					 * Since we are calling the show from onReceive itself, we
					 * can call this here itself
					 */
					if ((!adWrapper.isBannerAd() && !adWrapper.isSquareAd())
							|| adWrapper.isXpromoUnitAd()) {
						adWrapper
								.setFailureReason(ShowAdErrorType.NO_ERROR.toString());
						adSupplierListener.onAdClosed(adWrapper,
								"user_closed");
						// Drops the reference after onAdClosed, so later posted work for this
						// delegate sees null.
						adWrapper = null;
					}

				} catch (Exception e) {
					if (AdConfig.DEBUG) {
						e.printStackTrace();
					}
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
	}

	/**
	 * Same cache, preload and close steps as a click, but no click is reported. The network call
	 * is recorded after posting, not before.
	 */
	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		mAdSupplier.handler.post(new Runnable() {
			public void run() {
				try {
					mAdSupplier.setCacheWrapper(adWrapper);

					// if we are allowed to cache and the user has not disabled
					// caching for this location
					// fetch a new Ad
					if (mAdSupplier.canPreload(true)
							&& mAdSupplier.isCachingEnabled(adWrapper
									.getLocationCategory())) {
						if (AdConfig.DEBUG)
							Log.d(TAG,
									"interstitial ad dismissed, Caching enabled for location - "
											+ adWrapper.getLocationCategory()
											+ ", preloading the ad for next time");
						adSupplierListener.preloadAd(adWrapper.getLocationCategory());
					} else {
						if (AdConfig.DEBUG)
							Log.d(TAG,
									"interstitial ad clicked, Caching status- "
											+ mAdSupplier
													.isCachingEnabled(adWrapper
															.getLocationCategory())
											+ ", NOT preloading the ad for next time, canPreloadStatus: "
											+ mAdSupplier.canPreload(true)
											+ ", location fetched from AdWrapper: "
											+ adWrapper.getLocationCategory());
					}

					if ((!adWrapper.isBannerAd() && !adWrapper.isSquareAd())
							|| adWrapper.isXpromoUnitAd()) {
						adWrapper
								.setFailureReason(ShowAdErrorType.NO_ERROR.toString());
						adSupplierListener.onAdClosed(adWrapper,
								"user_closed");
						adWrapper = null;
					}
				} catch (Exception e) {
					if (AdConfig.DEBUG) {
						e.printStackTrace();
					}
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});

		mAdSupplier.onAdNetworkCall("InterstitialDismissed");
	}

	@Override
	public void onInterstitialFailed(final MoPubInterstitial interstitial,
			final MoPubErrorCode errorCode) {
		if (AdConfig.DEBUG) {
			Log.d(TAG,
					"onInterstitialFailed:: interstitial load failed for mopub"
							+ ", errorCode - " + errorCode.name());
		}

		mAdSupplier.onAdNetworkCall("onInterstitialFailed");
		
		// Captured as a final String so the posted runnable can add the MoPub error code to the
		// failure reason.
		final String errorStr = errorCode.toString();

		mAdSupplier.handler.post(new Runnable() {
			public void run() {
				try {
					// A dummy interstitial is only an integration probe, so its failure updates
					// failure eligibility and reports nothing to the listener.
					if (getAdSupplier().isDummyAd(interstitial)) {
						if (AdConfig.DEBUG) {
							Log.d(TAG, "onInterstitialFailed:: Dummy ad failed");
						}

						getAdSupplier().updateFailureEligiblity(
								AdType.INTERSTITIAL);
					} else {
						if (getCachingStatus() == CachingMode.BEING_CACHED) {
							mAdSupplier.preloadAdFailed();
						}

						// The listener chooses which queued request this failure belongs to. A
						// null or expired result means no failure is reported, but the lock is
						// still released below.
						AdWrapper tAdWrapper = adSupplierListener
								.fetchFailedExpiryValidation(mAdSupplier
										.getAdRequestQueue());

						if (tAdWrapper != null && !tAdWrapper.isExpired()) {
							tAdWrapper
									.setFailureReason(AdValidator
											.getFetchFailed(mAdSupplier
													.getAdNetworkType())
											+ ", MoPub error code: "
											+ errorStr);

							adSupplierListener.onAdLoadFailed(tAdWrapper);
						}

						// false marks the fetch as unsuccessful. It runs on every non-dummy
						// failure path.
						getAdSupplier().releaseAdFetchLock(false);
					}
				} catch (Exception e) {
					if (AdConfig.DEBUG) {
						e.printStackTrace();
					}
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});

		// Runs on the callback thread right after posting, so the posted work may run before or
		// after it.
		mAdSupplier.setIsCaching(false);
	}

	@Override
	public void onInterstitialLoaded(final MoPubInterstitial interstitial) {
		if (AdConfig.DEBUG) {
			Log.d(TAG, "interstitial load SUCCEEDED for mopub");
		}

		mAdSupplier.onAdNetworkCall("onReceiveAd");

		// Cleared before the work is posted, unlike the failure path, where it is cleared
		// afterwards.
		mAdSupplier.setIsCaching(false);

		mAdSupplier.handler.post(new Runnable() {
			public void run() {
				try {
					if (getAdSupplier().isDummyAd(interstitial)) {
						if (AdConfig.DEBUG) {
							Log.d(TAG,
									"onInterstitialLoaded:: Dummy ad succeeded"
											+ " for interstitial"
											+ ", updating the integration status for Mopub");
						}

						// A successful dummy interstitial updates eligibility with the integer
						// code 4.
						adSupplierListener.updateEligibility(mAdSupplier
								.getAdNetworkType(), 4,
								AdType.INTERSTITIAL);
					} else {
						// A ready ad loaded while caching is kept for later and only toasted. If
						// the mode is BEING_CACHED but the ad is not ready, control falls to the
						// else branch: the wrapper is validated and success is reported, but
						// show() is skipped because isReady() is false.
						if (getCachingStatus() == CachingMode.BEING_CACHED
								&& getInterstitial().isReady()) {
							if (getInterstitial().isReady()) {
								if (AdConfig.DEBUG) {
									Log.d(TAG, "Successfully cached the ad");
								}
								String toastStr = mAdSupplier.adNetworkType
										.getSupplierName()
										+ ": caching ad successfully";
								Utility.toastMsg((Activity) context,
										toastStr);
							} else {
								if (AdConfig.DEBUG) {
									Log.d(TAG, "FAILED to cache the ad");
								}
								String toastStr = mAdSupplier.adNetworkType
										.getSupplierName()
										+ ": caching ad FAILED";
								Utility.toastMsg((Activity) context,
										toastStr);
							}
						} else {
							AdWrapper tAdWrapper = adSupplierListener
									.fetchSuccessfullExpiryValidation(
											mAdSupplier.getAdRequestQueue(),
											getCachingStatus());

							if (tAdWrapper != null && !tAdWrapper.isExpired()) {
								// A validated, unexpired wrapper is marked with setViewType(true),
								// reported as loaded with the current caching mode, then shown at
								// once if MoPub says it is ready.
								tAdWrapper.setViewType(true);

								adSupplierListener.onAdLoadSuccessful(
										tAdWrapper, getCachingStatus());

								if (AdConfig.DEBUG) {
									Log.d(TAG,
											"Showing the received ad. Not caching");
								}

								if (getInterstitial().isReady()) {
									getInterstitial().show();
								}

							}
						}

						// true marks the fetch as successful, whichever branch above ran.
						getAdSupplier().releaseAdFetchLock(true);
					}
				} catch (Exception e) {
					if (AdConfig.DEBUG) {
						e.printStackTrace();
					}
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});

	}

	/**
	 * Reads the supplier's mInterstitial field on each call, so a replaced interstitial is picked
	 * up.
	 */
	protected MoPubInterstitial getInterstitial() {
		return ((MopubAdSupplier) mAdSupplier).mInterstitial;
	}

	/**
	 * Runs directly on the callback thread, with no handler post or try/catch. The toast is not
	 * limited to debug builds, and eligibility is updated with code 5.
	 */
	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
		mAdSupplier.onAdNetworkCall("onInterstitalShown");
		if (AdConfig.DEBUG) {
			Log.d(TAG, "Successfully displayed MoPub ad");
		}

		String toastStr = mAdSupplier.adNetworkType.getSupplierName()
				+ ": shown ad successfully";
		Utility.toastMsg((Activity) context, toastStr);

		adSupplierListener.updateEligibility(mAdSupplier
				.getAdNetworkType(), 5,
				AdType.INTERSTITIAL);
	}

	@Override
	public void setAdWrapper(AdWrapper adWrapper) {
		this.adWrapper = adWrapper;
	}

	@Override
	public AdWrapper getAdWrapper() {
		return this.adWrapper;
	}

	@Override
	public CachingMode getCachingStatus() {
		return cachingMode;
	}

	/**
	 * Stores the inherited cachingMode that the load and failure callbacks compare with
	 * BEING_CACHED.
	 */
	@Override
	public void setCachingStatus(CachingMode cachingMode) {
		this.cachingMode = cachingMode;
	}

	@Override
	public void onBannerLoaded(final MoPubView banner) {
		mAdSupplier.onAdNetworkCall("onBannerLoaded");

		mAdSupplier.handler.post(new Runnable() {
			public void run() {
				try {
					if (getAdSupplier().isDummyAd(banner)) {
						if (AdConfig.DEBUG) {
							Log.d(TAG,
									"onBannerLoaded:: Dummy ad succeeded"
											+ " for banner"
											+ ", updating the integration status for Mopub");
						}

						// A dummy probe matching the supplier's dummyBanner counts as BANNER. Any
						// other dummy counts as SQUARE.
						AdType adSize = (banner == getAdSupplier().dummyBanner) ? AdType.BANNER
								: AdType.SQUARE;

						adSupplierListener.updateEligibility(mAdSupplier
								.getAdNetworkType(), 4,
								adSize);
					} else {
						// The placement is taken from the adWrapper field, not from the MoPubView.
						// Toasts appear only in debug builds, but the show call always runs.
						if (getAdWrapper().isBannerAd()) {
							if (AdConfig.DEBUG) {
								Log.d(TAG,
										"Banner ad loaded successfully in mopub");

								String toastStr = mAdSupplier
										.adNetworkType.getSupplierName()
										+ ": banner Ad loaded";
								Utility.toastMsg((Activity) mAdSupplier.context,
										toastStr);
							}

							getAdSupplier().showBannerAd();
						} else if (getAdWrapper().isSquareAd()) {
							if (AdConfig.DEBUG) {
								Log.d(TAG,
										"Square ad loaded successfully in mopub");

								String toastStr = mAdSupplier
										.adNetworkType.getSupplierName()
										+ ": Square Ad loaded";
								Utility.toastMsg((Activity) mAdSupplier.context,
										toastStr);
							}

							getAdSupplier().showSquareAd();
						} else {
							if (AdConfig.DEBUG) {
								Log.e(TAG,
										"onBannerLoaded called in delegate: Ad is neither Square nor Banner");
							}
						}

						// The lock is released as successful even when the wrapper is neither
						// banner nor square and nothing was shown.
						getAdSupplier().releaseAdFetchLock(true);
					}
				} catch (Exception e) {
					if (AdConfig.DEBUG) {
						e.printStackTrace();
					}
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
	}

	@Override
	public void onBannerFailed(final MoPubView banner, final MoPubErrorCode err) {
		mAdSupplier.onAdNetworkCall("onBanerFailed");

		mAdSupplier.handler.post(new Runnable() {
			public void run() {
				try {
					if (getAdSupplier().isDummyAd(banner)) {
						if (AdConfig.DEBUG) {
							Log.d(TAG, "onBannerFailed:: Dummy ad failed");
						}

						AdType adSize = (banner == getAdSupplier().dummyBanner) ? AdType.BANNER
								: AdType.SQUARE;

						getAdSupplier().updateFailureEligiblity(adSize);
					} else {
						AdWrapper tAdWrapper = adSupplierListener
								.fetchFailedExpiryValidation(mAdSupplier
										.getAdRequestQueue());

						// Failure is reported only when the caching check passes for the validated
						// wrapper and that wrapper is present and unexpired. Unlike the
						// interstitial path, the MoPub error code is not added to the reason.
						if (getCachingStatusForAdWrapper(tAdWrapper)
								&& tAdWrapper != null
								&& !tAdWrapper.isExpired()) {
							tAdWrapper.setFailureReason(AdValidator
									.getFetchFailed(mAdSupplier
											.getAdNetworkType()));

							adSupplierListener.onAdLoadFailed(tAdWrapper);
						}

						// Which view is removed depends on the wrapper returned by the queue
						// check, not on the adWrapper field. With a null wrapper, nothing is
						// removed.
						if (tAdWrapper != null && tAdWrapper.isBannerAd()) {
							getAdSupplier().removeBannerFromView();

							if (AdConfig.DEBUG) {
								Log.d(TAG, "Banner ad FAiled to load in mopub");
								String toastStr = mAdSupplier
										.adNetworkType.getSupplierName()
										+ ": bannerAd load FAILED";
								Utility.toastMsg((Activity) mAdSupplier.context,
										toastStr);
							}

						} else if (tAdWrapper != null && tAdWrapper.isSquareAd()) {
							getAdSupplier().removeSquareFromView();

							if (AdConfig.DEBUG) {
								Log.d(TAG, "SquareAd FAiled to load in mopub");

								String toastStr = mAdSupplier
										.adNetworkType.getSupplierName()
										+ ": squareAd load FAILED";
								Utility.toastMsg((Activity) mAdSupplier.context,
										toastStr);
							}

						} else {
							if (AdConfig.DEBUG) {
								Log.e(TAG,
										"onBannerFailed called: neither bannerAd nor SquareAd");
							}
						}

						getAdSupplier().releaseAdFetchLock(false);
					}
				} catch (Exception e) {
					if (AdConfig.DEBUG) {
						e.printStackTrace();
					}
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
	}

	/**
	 * Only reports the click on the posted handler. Unlike the interstitial click, there is no
	 * network-call record, cache update or preload.
	 */
	@Override
	public void onBannerClicked(final MoPubView banner) {
		mAdSupplier.handler.post(new Runnable() {
			public void run() {
				try {
					adSupplierListener.onAdClicked(adWrapper);

					if (AdConfig.DEBUG) {
						Log.d(TAG, "Banner ad clicked in mopub");
						String toastStr = mAdSupplier.adNetworkType
								.getSupplierName() + ": banner Ad Clicked";
						Utility.toastMsg((Activity) mAdSupplier.context, toastStr);
					}
				} catch (Exception e) {
					if (AdConfig.DEBUG) {
						e.printStackTrace();
					}
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
	}

	/**
	 * Expansion and collapse events are ignored and nothing is reported for them.
	 */
	@Override
	public void onBannerExpanded(MoPubView banner) {
	}

	@Override
	public void onBannerCollapsed(MoPubView banner) {
	}

	/**
	 * Cast that gives access to MoPub-specific members such as isDummyAd, dummyBanner and the show
	 * and remove methods.
	 */
	private MopubAdSupplier getAdSupplier() {
		return (MopubAdSupplier) mAdSupplier;
	}

}
