/*
 * Stand-in for MoPub's MoPubInterstitial (an ad network SDK, not rebuilt): a load answers on the
 * main looper, loaded when an ad unit id is set and failed when not; a shown ad is a plain
 * full-screen dialog that reports a click and goes when touched, and reports a dismissal when
 * closed with the back key.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class MoPubInterstitial {

	public interface InterstitialAdListener {

		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private final Activity activity;
	private final String adUnitId;
	private InterstitialAdListener listener;
	private Dialog dialog;
	private boolean ready;

	public MoPubInterstitial(Activity activity, String adUnitId) {
		this.activity = activity;
		this.adUnitId = adUnitId;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	/**
	 * Keywords are ignored here, unlike MoPub, which sends them with the ad request.
	 */
	public void setKeywords(String keywords) {
		// no targeting in this stand-in
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				ready = !TextUtils.isEmpty(adUnitId);
				if (ready)
					listener.onInterstitialLoaded(MoPubInterstitial.this);
				else
					listener.onInterstitialFailed(MoPubInterstitial.this,
							MoPubErrorCode.MISSING_AD_UNIT_ID);
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Always shows and returns true, even with no load; MoPub returns false when no ad is ready.
	 */
	public boolean show() {
		ready = false;
		TextView ad = new TextView(activity);
		ad.setText("Ad " + adUnitId);
		ad.setGravity(Gravity.CENTER);
		ad.setTextColor(Color.WHITE);
		ad.setBackgroundColor(Color.rgb(120, 40, 140));
		ad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onInterstitialClicked(MoPubInterstitial.this);
				dialog.dismiss();
			}
		});

		dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(ad);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface d) {
				listener.onInterstitialDismissed(MoPubInterstitial.this);
			}
		});
		dialog.show();
		listener.onInterstitialShown(this);
		return true;
	}

	public void destroy() {
		ready = false;
		if (dialog != null)
			dialog.dismiss();
	}
}
