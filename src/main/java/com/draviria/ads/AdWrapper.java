package com.draviria.ads;

import android.os.SystemClock;

import com.draviria.ads.suppliers.AdType;

/**
 * One ad request: where it was asked for, what it asks for, and how it ended.
 */
public class AdWrapper {

	/**
	 * A request still unanswered this long after it was made is dropped.
	 */
	private static final long EXPIRY_MILLIS = 30000;

	/**
	 * Kept as the game passed it. fetchNextAd compares it with equals, so case matters there,
	 * although showAd matched the type ignoring case.
	 */
	private final String locationCategory;
	private final AdType adType;
	private final boolean xpromoUnitAd;
	/**
	 * The elapsed-realtime clock keeps counting through deep sleep and ignores wall-clock changes,
	 * so a time change by the user doesn't move the expiry.
	 */
	private final long creationTime = SystemClock.elapsedRealtime();
	private String failureReason;
	private boolean viewType;

	public AdWrapper(String locationCategory, AdType adType, boolean xpromoUnitAd) {
		this.locationCategory = locationCategory;
		this.adType = adType;
		this.xpromoUnitAd = xpromoUnitAd;
	}

	public String getLocationCategory() {
		return locationCategory;
	}

	public boolean isBannerAd() {
		return adType == AdType.BANNER;
	}

	public boolean isSquareAd() {
		return adType == AdType.SQUARE;
	}

	public boolean isXpromoUnitAd() {
		return xpromoUnitAd;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}

	/**
	 * True once the ad is on screen, so that its load is reported as a display.
	 */
	public boolean isViewType() {
		return viewType;
	}

	public void setViewType(boolean viewType) {
		this.viewType = viewType;
	}

	public boolean isExpired() {
		// The test is strictly greater: a request exactly 30000 ms old is still live, and at 30001
		// ms it has expired.
		return SystemClock.elapsedRealtime() - creationTime > EXPIRY_MILLIS;
	}
}
