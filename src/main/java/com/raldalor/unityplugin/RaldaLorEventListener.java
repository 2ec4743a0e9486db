/*
 * Relays ad SDK callbacks to a single Unity GameObject. Each method first checks
 * UnityConfig.DEBUG, which RaldalorActivity fills from the manifest during onCreate, so logging
 * follows that setting at the moment of each callback. It then issues exactly one UnitySendMessage
 * with a fixed event string. The target name is fixed per instance at construction, so sending
 * events elsewhere means building a new listener, as RaldalorActivity.enableDelegates does.
 */
package com.raldalor.unityplugin;

import android.util.Log;

import com.draviria.ads.RaldaLorListener;
import com.unity3d.player.UnityPlayer;

/**
 * Forwards every ad lifecycle callback to Unity as a call to "onRaldalorEvent" on the named
 * GameObject, with the callback name as the message string. The Unity side tells events apart by
 * that string alone, so renaming a string breaks the C# handler even if the Java still compiles.
 */
public class RaldaLorEventListener implements RaldaLorListener {

	/**
	 * Public and not final, so any code can reassign the log tag at runtime; it starts as the
	 * simple class name.
	 */
	public static String TAG = RaldaLorEventListener.class.getSimpleName();

	/**
	 * This initial value never survives construction, because the only constructor always assigns
	 * the passed name.
	 */
	private String gameObject = "RaldalorObject";

	public RaldaLorEventListener(String gameObjectName) {
		gameObject = gameObjectName;
	}

	@Override
	public void onInterstitialAdDisplay() {
		if (UnityConfig.DEBUG)
			Log.d(TAG, "[AdEventListener] onInterstitialAdDisplay event called");

		UnityPlayer.UnitySendMessage(gameObject, "onRaldalorEvent",
				"onInterstitialAdDisplay");
	}

	@Override
	public void onBannerAdDisplay() {
		if (UnityConfig.DEBUG)
			Log.d(TAG, "[AdEventListener] onBannerAdDisplay event called");

		UnityPlayer.UnitySendMessage(gameObject, "onRaldalorEvent",
				"onBannerAdDisplay");
	}

	@Override
	public void onInterstitalAdClick() {
		if (UnityConfig.DEBUG)
			Log.d(TAG, "[AdEventListener] onInterstitialAdClick event called");

		// The message string copies this interface method's name character for character, and its
		// wording differs from the log line above, so the C# handler must compare against the
		// message string.
		UnityPlayer.UnitySendMessage(gameObject, "onRaldalorEvent",
				"onInterstitalAdClick");
	}

	@Override
	public void onBannerAdClick() {
		if (UnityConfig.DEBUG)
			Log.d(TAG, "[AdEventListener] onBannerAdClick event called");

		UnityPlayer.UnitySendMessage(gameObject, "onRaldalorEvent",
				"onBannerAdClick");

	}

	@Override
	public void onSquareAdDisplay() {
		if (UnityConfig.DEBUG)
			Log.d(TAG, "[AdEventListener] onSquareAdDisplay event called");

		UnityPlayer.UnitySendMessage(gameObject, "onRaldalorEvent",
				"onSquareAdDisplay");
	}

	@Override
	public void onSquareAdClick() {
		if (UnityConfig.DEBUG)
			Log.d(TAG, "[AdEventListener] onSquareAdClick event called");

		UnityPlayer.UnitySendMessage(gameObject, "onRaldalorEvent",
				"onSquareAdClick");
	}

	@Override
	public void onInterstitialAdDismiss() {
		if (UnityConfig.DEBUG)
			Log.d(TAG, "[AdEventListener] onInterstitialAdDismiss event called");

		UnityPlayer.UnitySendMessage(gameObject, "onRaldalorEvent",
				"onInterstitialAdDismiss");

	}

	@Override
	public void onBannerAdDismiss() {
		if (UnityConfig.DEBUG)
			Log.d(TAG, "[AdEventListener] onBannerAdDismiss event called");

		UnityPlayer.UnitySendMessage(gameObject, "onRaldalorEvent",
				"onBannerAdDismiss");
	}

	@Override
	public void onSquareAdDismiss() {
		if (UnityConfig.DEBUG)
			Log.d(TAG, "[AdEventListener] onSquareAdDismiss event called");

		UnityPlayer.UnitySendMessage(gameObject, "onRaldalorEvent",
				"onSquareAdDismiss");

	}

	@Override
	public void onInterstitialAdLoadFailed() {
		if (UnityConfig.DEBUG)
			Log.d(TAG,
					"[AdEventListener] onInterstitialAdLoadFailed event called");

		UnityPlayer.UnitySendMessage(gameObject, "onRaldalorEvent",
				"onInterstitialAdLoadFailed");

	}

	@Override
	public void onBannerAdLoadFailed() {
		if (UnityConfig.DEBUG)
			Log.d(TAG, "[AdEventListener] onBannerAdLoadFailed event called");

		UnityPlayer.UnitySendMessage(gameObject, "onRaldalorEvent",
				"onBannerAdLoadFailed");
	}

	@Override
	public void onSquareAdLoadFailed() {
		if (UnityConfig.DEBUG)
			Log.d(TAG, "[AdEventListener] onSquareAdLoadFailed event called");

		UnityPlayer.UnitySendMessage(gameObject, "onRaldalorEvent",
				"onSquareAdLoadFailed");
	}

	@Override
	public void onAdRequestFailed(final String request) {
		if (UnityConfig.DEBUG)
			Log.d(TAG, "[AdEventListener] onAdRequestFailed event called with "
					+ request);
		// The request text is appended after an underscore, so the handler must match on the
		// prefix. For a request "banner", Unity receives "onAdRequestFailed_banner". A null
		// request becomes "onAdRequestFailed_null" through string concatenation.
		UnityPlayer.UnitySendMessage(gameObject, "onRaldalorEvent",
				"onAdRequestFailed_" + request);
	}

}
