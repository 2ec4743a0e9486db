/*
 * Bridges the game and the MoPub supplier: showAd and showXpromoAd wrap each request in an
 * AdWrapper and hand it to the supplier's queue, and the lifecycle calls map onto the supplier's
 * integration check, queue and autorefresh. The IAdSupplierListener callbacks come back here and
 * fan out to the RaldaLorListener by ad type. That listener is optional, and every event callback
 * returns early while it is null, so events before setRaldaLorListener are lost. Rating runs apart
 * from ads: a dialog sends the player to the store, and the store activity's return is remembered
 * in default shared preferences so the dialog is not offered again.
 */
package com.draviria.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RelativeLayout;

import com.draviria.ads.suppliers.AdNetworkType;
import com.draviria.ads.suppliers.AdType;
import com.draviria.ads.suppliers.CachingMode;
import com.draviria.ads.suppliers.MopubAdSupplier;

import java.util.EnumMap;
import java.util.Map;
import java.util.Queue;

/**
 * Takes the game's ad and rating requests, has the MoPub supplier serve them, and turns what the
 * supplier reports into events for the listener that the game set.
 */
public class Aggregator implements IAdSupplierListener {

	/**
	 * Resolves to "Aggregator", the tag under which the integration status lines are logged and
	 * read by the tests.
	 */
	private static final String TAG = Aggregator.class.getSimpleName();

	/**
	 * Marks the store activity started from the rating dialog, so onAdActivityResult can tell its
	 * result from any other result passed in.
	 */
	private static final int RATING_REQUEST_CODE = 1001;
	/**
	 * Default shared preferences key, set to true when the store activity returns and never
	 * cleared here.
	 */
	private static final String PREF_RATED = "raldalor_rated";

	private final Activity activity;
	private final MopubAdSupplier mopubAdSupplier;
	/**
	 * Latest integration status per ad type; each updateEligibility call overwrites the entry for
	 * its type.
	 */
	private final Map<AdType, Integer> eligibility = new EnumMap<AdType, Integer>(
			AdType.class);
	/**
	 * May stay null; every callback below checks it before reporting.
	 */
	private RaldaLorListener raldaLorListener;

	public Aggregator(Activity activity, boolean debug) {
		// Set before the supplier is built, because MopubAdSupplier's constructor already reads
		// AdConfig.DEBUG to log the ad unit ids.
		AdConfig.DEBUG = debug;
		this.activity = activity;
		mopubAdSupplier = new MopubAdSupplier(activity, this);
		// The orientation keyword is set once here and only changes on a later call to
		// setAppOrientation.
		setAppOrientation();
	}

	public void setRaldaLorListener(RaldaLorListener raldaLorListener) {
		this.raldaLorListener = raldaLorListener;
	}

	public void showAd() {
		// An interstitial needs no container, so null is passed; the trigger id and level are only
		// logged.
		showAd("interstitial", null, 0, null);
	}

	/**
	 * The location names the ad type (interstitial, banner or square, in any case); any other
	 * location is refused.
	 */
	public void showAd(String location, String triggerId, Integer triggerLevel,
			RelativeLayout container) {
		if (AdConfig.DEBUG)
			Log.d(TAG, "showAd location: " + location + ", level: " + triggerLevel);

		// Matches the enum names ignoring case, so "Banner" and "SQUARE" both work; a null
		// location matches nothing, because equalsIgnoreCase(null) is false.
		AdType adType = null;
		for (AdType type : AdType.values()) {
			if (type.name().equalsIgnoreCase(location))
				adType = type;
		}

		// The listener gets the location exactly as passed, null included, and nothing is queued.
		if (adType == null) {
			if (raldaLorListener != null)
				raldaLorListener.onAdRequestFailed(location);
			return;
		}
		// The location string as given, not the enum name, becomes the category, and the
		// cached-interstitial check compares categories with a case-sensitive equals.
		mopubAdSupplier.requestAd(new AdWrapper(location, adType, false), container);
	}

	public void showXpromoAd(int triggerLevel) {
		if (AdConfig.DEBUG)
			Log.d(TAG, "showXpromoAd level: " + triggerLevel);
		// The xpromo flag makes fetchNextAd load the xpromo unit instead of the interstitial unit
		// when it has to load.
		mopubAdSupplier.requestAd(new AdWrapper("xpromo", AdType.INTERSTITIAL, true), null);
	}

	public void closeAd(final boolean isAppClosing) {
		// closeAd touches views, so it runs on the UI thread: at once when called there, later
		// when called from another thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mopubAdSupplier.closeAd(isAppClosing);
			}
		});
	}

	/**
	 * Closes a banner or square on screen; false when there was none.
	 */
	public boolean onBackPressed() {
		// Runs on the caller's thread and never destroys anything; the result lets the caller
		// decide whether the back press goes on.
		return mopubAdSupplier.closeAd(false);
	}

	public void onStart() {
		// Runs on every start, so each return to the foreground creates and loads a new set of
		// dummy ads.
		mopubAdSupplier.checkIntegration();
	}

	/**
	 * Drops the requests still waiting, so no ad pops up in the background.
	 */
	public void onStop() {
		// fetchNextAd only peeks, so the request being loaded is still at the head and goes too; a
		// load finishing later then gets null from the expiry validation.
		mopubAdSupplier.getAdRequestQueue().clear();
	}

	public void onPause() {
		// Affects both the banner and square views, on screen or not; onResume turns refresh back
		// on.
		mopubAdSupplier.setAutorefreshEnabled(false);
	}

	public void onResume() {
		mopubAdSupplier.setAutorefreshEnabled(true);
	}

	public String getAppOrientationAtRuntime() {
		// An orientation fixed by the activity wins; otherwise the current configuration decides,
		// and anything that is not landscape counts as portrait.
		int requested = activity.getRequestedOrientation();
		if (requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			return "landscape";
		if (requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			return "portrait";
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape"
				: "portrait";
	}

	public void setAppOrientation() {
		// Stored in the supplier and applied at each later load, so ads already loaded keep the
		// old keyword.
		mopubAdSupplier.setKeywords("orientation:" + getAppOrientationAtRuntime());
	}

	/**
	 * Asks the player to rate the game in the store, unless the player went there already.
	 */
	public void requestRating(Integer triggerLevel) {
		// The flag is only set when the store activity comes back, so tapping Rate now without
		// returning leaves the dialog on offer.
		if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(
				PREF_RATED, false)) {
			if (AdConfig.DEBUG)
				Log.d(TAG, "requestRating: already rated");
			return;
		}

		// The dialog is built on the UI thread, while the preference check above runs on the
		// caller's thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle("Rate this game")
						.setMessage("Enjoying the game? Please take a moment to rate it.")
						.setPositiveButton("Rate now",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Started for a result so onAdActivityResult can mark the
										// game rated; Later only closes the dialog.
										activity.startActivityForResult(new Intent(
												Intent.ACTION_VIEW, Uri.parse("market://details?id="
														+ activity.getPackageName())),
												RATING_REQUEST_CODE);
									}
								}).setNegativeButton("Later", null).show();
			}
		});
	}

	public void onAdActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code and data are not read: any return from the store counts as rated, a
		// cancelled one included.
		if (requestCode != RATING_REQUEST_CODE)
			return;

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(activity).edit();
		editor.putBoolean(PREF_RATED, true);
		// commit writes synchronously, so the next requestRating already sees the flag.
		editor.commit();
	}

	@Override
	public void onAdLoadSuccessful(AdWrapper adWrapper, CachingMode cachingMode) {
		// Only a wrapper marked as on screen reports a display; a success with viewType never set
		// stays silent.
		if (raldaLorListener == null || !adWrapper.isViewType())
			return;

		// Anything neither banner nor square, xpromo included, is reported as an interstitial; the
		// other callbacks below split types the same way.
		if (adWrapper.isBannerAd())
			raldaLorListener.onBannerAdDisplay();
		else if (adWrapper.isSquareAd())
			raldaLorListener.onSquareAdDisplay();
		else
			raldaLorListener.onInterstitialAdDisplay();
	}

	@Override
	public void onAdLoadFailed(AdWrapper adWrapper) {
		if (AdConfig.DEBUG)
			Log.d(TAG, "onAdLoadFailed: " + adWrapper.getFailureReason());
		if (raldaLorListener == null)
			return;

		if (adWrapper.isBannerAd())
			raldaLorListener.onBannerAdLoadFailed();
		else if (adWrapper.isSquareAd())
			raldaLorListener.onSquareAdLoadFailed();
		else
			raldaLorListener.onInterstitialAdLoadFailed();
	}

	@Override
	public void onAdClicked(AdWrapper adWrapper) {
		if (raldaLorListener == null)
			return;

		if (adWrapper.isBannerAd())
			raldaLorListener.onBannerAdClick();
		else if (adWrapper.isSquareAd())
			raldaLorListener.onSquareAdClick();
		else
			raldaLorListener.onInterstitalAdClick();
	}

	@Override
	public void onAdClosed(AdWrapper adWrapper, String reason) {
		if (raldaLorListener == null)
			return;

		if (adWrapper.isBannerAd())
			raldaLorListener.onBannerAdDismiss();
		else if (adWrapper.isSquareAd())
			raldaLorListener.onSquareAdDismiss();
		else
			raldaLorListener.onInterstitialAdDismiss();
	}

	@Override
	public void preloadAd(String locationCategory) {
		if (AdConfig.DEBUG)
			Log.d(TAG, "preloadAd for " + locationCategory);
		mopubAdSupplier.preloadAd();
	}

	/**
	 * A success while the cache status is BEING_CACHED belongs to the preload, so the waiting
	 * request stays queued; otherwise the head of the queue is the request answered. Expiry is not
	 * checked here; showView checks it after taking the request.
	 */
	@Override
	public AdWrapper fetchSuccessfullExpiryValidation(Queue<AdWrapper> adRequestQueue,
			CachingMode cachingMode) {
		// a preload answers no request
		return cachingMode == CachingMode.BEING_CACHED ? null : adRequestQueue.poll();
	}

	@Override
	public AdWrapper fetchFailedExpiryValidation(Queue<AdWrapper> adRequestQueue) {
		// A failure answers the head request whatever the cache state; on an empty queue poll
		// gives null.
		return adRequestQueue.poll();
	}

	@Override
	public void updateEligibility(AdNetworkType adNetworkType, int status, AdType adType) {
		// The dummy loads report a status per type, and updateFailureEligiblity reports 0; for
		// example a failed banner logs "Integration status of MoPub for BANNER: 0".
		eligibility.put(adType, status);
		if (AdConfig.DEBUG)
			Log.d(TAG, "Integration status of " + adNetworkType.getSupplierName()
					+ " for " + adType + ": " + status);
	}
}
