/*
 * Serves the queue kept in AdSupplier with MoPub: requestAd adds a request and fetchNextAd serves
 * the head, by loading the shared banner or square view, by showing an interstitial preloaded for
 * the same category, or by loading a new interstitial. A load holds the isFetching lock until its
 * result comes back through the delegate built in the constructor; the base class's
 * releaseAdFetchLock clears the lock and starts the next request. Banners and squares reuse two
 * long-lived views that showView moves into the last container given, while every interstitial
 * load makes a new MoPubInterstitial. Keywords, ad unit ids and the container are shared by all
 * requests.
 */
package com.draviria.ads.suppliers;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.events.EventManager;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

/**
 * Serves ad requests from MoPub: an interstitial, a banner and a square view in the ad container,
 * and the dummy ads of the integration check. The ad unit ids come from the manifest meta-data.
 */
public class MopubAdSupplier extends AdSupplier {

	private static final String TAG = MopubAdSupplier.class.getSimpleName();

	/**
	 * Replaced by every loadInterstitial, preload included, so it holds the latest load; the
	 * cached path shows it without loading again.
	 */
	MoPubInterstitial mInterstitial;
	MoPubView dummyBanner;
	private MoPubInterstitial dummyInterstitial;
	private MoPubView dummySquare;
	/**
	 * Created once and reused for every banner or square request; only closeAd(true) destroys
	 * them.
	 */
	private final MoPubView mBanner;
	private final MoPubView mSquare;
	private final Activity activity;
	private final CustomMopubDelegate mopubDelegate;
	private final String interstitialId;
	private final String bannerId;
	private final String squareId;
	private final String xpromoId;
	/**
	 * The last non-null container given to requestAd; showView adds views to it.
	 */
	private RelativeLayout container;
	/**
	 * Applied to each view or interstitial as its load starts, not to loads already under way.
	 */
	private String keywords;

	public MopubAdSupplier(Activity activity, IAdSupplierListener listener) {
		super(AdNetworkType.MOPUB, activity, listener);
		this.activity = activity;
		mopubDelegate = new CustomMopubDelegate(this, activity, listener);
		delegate = mopubDelegate;

		Bundle metaData = null;
		// A missing package and missing meta-data both end in an empty Bundle, so each id below is
		// then null instead of the constructor failing.
		try {
			metaData = activity.getPackageManager().getApplicationInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			EventManager.logExceptionEvent(e, false, 0);
		}
		if (metaData == null)
			metaData = new Bundle();

		interstitialId = metaData.getString("mopubInterstitialId");
		bannerId = metaData.getString("mopubBannerId");
		squareId = metaData.getString("mopubSquareId");
		xpromoId = metaData.getString("mopubXpromoId");
		if (AdConfig.DEBUG)
			Log.d(TAG, "MoPub ids: " + interstitialId + ", " + bannerId + ", "
					+ squareId + ", " + xpromoId);

		// Built after the delegate exists, since createView registers it as the view's listener.
		mBanner = createView(bannerId);
		mSquare = createView(squareId);
	}

	private MoPubView createView(String adUnitId) {
		MoPubView view = new MoPubView(activity);
		view.setAdUnitId(adUnitId);
		view.setBannerAdListener(mopubDelegate);
		return view;
	}

	private void loadInterstitial(String adUnitId) {
		mInterstitial = new MoPubInterstitial(activity, adUnitId);
		mInterstitial.setInterstitialAdListener(mopubDelegate);
		mInterstitial.setKeywords(keywords);
		mInterstitial.load();
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	/**
	 * Queues the request; banners and squares are shown in the given container.
	 */
	public void requestAd(AdWrapper adWrapper, RelativeLayout container) {
		// A null container keeps the previous one, so interstitial requests, which pass null,
		// don't lose the banner container.
		if (container != null)
			this.container = container;

		getAdRequestQueue().add(adWrapper);
		// Returns at once while a fetch runs; the request then waits until the lock is released.
		fetchNextAd();
	}

	@Override
	protected void fetchNextAd() {
		// Peek, not poll: the request stays queued during its load and is taken off later by the
		// expiry validation, which lets a clear of the queue drop it mid-load.
		AdWrapper adWrapper = getAdRequestQueue().peek();
		if (isFetching || adWrapper == null)
			return;

		delegate.setAdWrapper(adWrapper);

		// The lock is held until the view's load reports back; showView then places the view.
		if (adWrapper.isBannerAd() || adWrapper.isSquareAd()) {
			isFetching = true;
			MoPubView view = adWrapper.isBannerAd() ? mBanner : mSquare;
			view.setKeywords(keywords);
			view.loadAd();
		} else if (delegate.getCachingStatus() == CachingMode.CACHED
				&& mInterstitial.isReady() && cacheWrapper != null
				&& adWrapper.getLocationCategory().equals(
						cacheWrapper.getLocationCategory())) {
			if (AdConfig.DEBUG)
				Log.d(TAG, "Showing the cached interstitial");

			// The preloaded interstitial answers this request at once: it is taken off the queue,
			// the cache marked empty and the display reported before show(), all without taking
			// the lock.
			getAdRequestQueue().poll();
			delegate.setCachingStatus(CachingMode.NOT_CACHED);
			adWrapper.setViewType(true);
			listener.onAdLoadSuccessful(adWrapper, CachingMode.CACHED);
			mInterstitial.show();
			// No lock was taken, so the next request is served straight away.
			fetchNextAd();
		} else {
			isFetching = true;
			// The cache is marked empty first because this load replaces mInterstitial and with it
			// any preloaded ad.
			delegate.setCachingStatus(CachingMode.NOT_CACHED);
			// For example, showXpromoAd leads here with the mopubXpromoId unit, a plain
			// interstitial request with mopubInterstitialId.
			loadInterstitial(adWrapper.isXpromoUnitAd() ? xpromoId
					: interstitialId);
		}
	}

	/**
	 * Loads an interstitial into the cache for the next request, unless a fetch runs.
	 */
	public void preloadAd() {
		// A preload takes the same lock as a fetch, so it is skipped, not queued, while a fetch
		// runs, and requests made during it wait.
		if (isFetching)
			return;

		isFetching = true;
		setIsCaching(true);
		// BEING_CACHED lets the validation and failure checks tell this load's callbacks from
		// those of a request.
		delegate.setCachingStatus(CachingMode.BEING_CACHED);
		loadInterstitial(interstitialId);
	}

	/**
	 * MoPub's integration check: loads a dummy ad of each type.
	 */
	public void checkIntegration() {
		// Kept in fields so isDummyAd can tell their callbacks apart by identity; each call
		// replaces the previous set.
		dummyInterstitial = new MoPubInterstitial(activity, interstitialId);
		dummyInterstitial.setInterstitialAdListener(mopubDelegate);
		dummyInterstitial.load();
		dummyBanner = createView(bannerId);
		dummyBanner.loadAd();
		dummySquare = createView(squareId);
		dummySquare.loadAd();
	}

	public boolean isDummyAd(Object ad) {
		return ad == dummyInterstitial || ad == dummyBanner || ad == dummySquare;
	}

	public void updateFailureEligiblity(AdType adType) {
		listener.updateEligibility(adNetworkType, 0, adType);
	}

	public void showBannerAd() {
		showView(mBanner);
	}

	public void showSquareAd() {
		showView(mSquare);
	}

	private void showView(MoPubView view) {
		// Takes the answered request off the queue; null while the status is BEING_CACHED or when
		// the queue was cleared.
		AdWrapper adWrapper = listener.fetchSuccessfullExpiryValidation(
				getAdRequestQueue(), delegate.getCachingStatus());
		// With no request, or one older than 30 seconds, the loaded view stays off screen and
		// nothing is reported.
		if (adWrapper == null || adWrapper.isExpired())
			return;

		// addView throws if the view still has a parent, so it is first removed, which also moves
		// it out of an older container.
		removeFromView(view);
		container.addView(view);
		// the request stays with the view, so closing it reports its type
		view.setTag(adWrapper);
		adWrapper.setViewType(true);
		listener.onAdLoadSuccessful(adWrapper, delegate.getCachingStatus());
	}

	public void removeBannerFromView() {
		removeFromView(mBanner);
	}

	public void removeSquareFromView() {
		removeFromView(mSquare);
	}

	private void removeFromView(MoPubView view) {
		if (view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);
	}

	/**
	 * Removes a banner or square on screen, and returns whether there was one; an app that is
	 * closing also drops the waiting requests and destroys the MoPub objects.
	 */
	public boolean closeAd(boolean isAppClosing) {
		boolean closed = false;
		for (MoPubView view : new MoPubView[] { mBanner, mSquare }) {
			if (view.getParent() != null) {
				removeFromView(view);
				// The tag set in showView gives the wrapper whose type picks the dismiss event.
				listener.onAdClosed((AdWrapper) view.getTag(), "closed");
				closed = true;
			}
		}

		if (isAppClosing) {
			// With the queue empty, a fetch finishing later finds no request to start.
			getAdRequestQueue().clear();
			// Null until the first interstitial load or preload.
			if (mInterstitial != null)
				mInterstitial.destroy();
			mBanner.destroy();
			mSquare.destroy();
		}
		return closed;
	}

	public void setAutorefreshEnabled(boolean enabled) {
		mBanner.setAutorefreshEnabled(enabled);
		mSquare.setAutorefreshEnabled(enabled);
	}
}
