/*
 * Stand-in for MoPub's MoPubView (an ad network SDK, not rebuilt): a plain solid-coloured view
 * whose click reports clicked; a load answers on the main looper, loaded when an ad unit id is set
 * and failed when not.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class MoPubView extends TextView {

	public interface BannerAdListener {

		void onBannerLoaded(MoPubView banner);

		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

		void onBannerClicked(MoPubView banner);

		void onBannerExpanded(MoPubView banner);

		void onBannerCollapsed(MoPubView banner);
	}

	private String adUnitId;
	private BannerAdListener listener;
	private boolean autorefreshEnabled = true;

	public MoPubView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(30, 90, 160));
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onBannerClicked(MoPubView.this);
			}
		});
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
		setText("Ad " + adUnitId);
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	public void setKeywords(String keywords) {
		// no targeting in this stand-in
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (TextUtils.isEmpty(adUnitId))
					listener.onBannerFailed(MoPubView.this,
							MoPubErrorCode.MISSING_AD_UNIT_ID);
				else
					listener.onBannerLoaded(MoPubView.this);
			}
		});
	}

	/**
	 * Only stored: nothing here reloads, while MoPub refreshes banners on a timer when enabled.
	 */
	public void setAutorefreshEnabled(boolean autorefreshEnabled) {
		this.autorefreshEnabled = autorefreshEnabled;
	}

	public boolean getAutorefreshEnabled() {
		return autorefreshEnabled;
	}

	public void destroy() {
		setOnClickListener(null);
	}
}
