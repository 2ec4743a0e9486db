/*
 * Robolectric tests of the queue and listener rules, driven through RaldalorActivity and read back
 * with the helpers of RaldalorActivityTest from the log lines under the UnityPlayer tag. Each test
 * builds its own activity with start and then runs the main looper with idle so posted ad work
 * finishes before the checks.
 */
package com.raldalor.unityplugin;

import static com.raldalor.unityplugin.RaldalorActivityTest.container;
import static com.raldalor.unityplugin.RaldalorActivityTest.events;
import static com.raldalor.unityplugin.RaldalorActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/**
 * The rules the ad jobs rest on: expiry, one fetch at a time, failed loads, and the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

	/**
	 * Delegates stay off when asked, so a test can check what reaches Unity before
	 * enableDelegates.
	 */
	private static RaldalorActivity start(boolean enableDelegates) {
		RaldalorActivity activity = Robolectric.buildActivity(RaldalorActivity.class).setup()
				.get();
		if (enableDelegates)
			activity.enableDelegates("Game");
		return activity;
	}

	@Test
	public void requestExpiredWhileItsAdLoadsIsDroppedWithNoEvent() {
		RaldalorActivity activity = start(true);
		activity.showAd("interstitial", 1);
		// 31 seconds passes the 30 second expiry before idle lets the load finish, so the request
		// is expired when its ad arrives; the test expects no dialog and no event.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		idle();

		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(Collections.emptyList(), events());
	}

	@Test
	public void requestMadeDuringAFetchWaitsAndIsServedAfterIt() {
		RaldalorActivity activity = start(true);
		// The banner takes the fetch lock, so the interstitial waits queued until the banner's
		// load releases it, and the events follow request order.
		activity.showAd("banner", 1);
		activity.showAd("interstitial", 1);
		idle();

		assertEquals(1, container(activity).getChildCount());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList("onBannerAdDisplay", "onInterstitialAdDisplay"), events());
	}

	@Test
	public void failedLoadsLeaveNothingInContainerAndReleaseTheFetchLock() {
		Application app = RuntimeEnvironment.getApplication();
		Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(
				app.getPackageName()).applicationInfo.metaData;
		// Without these ids the banner, square and xpromo loads fail while the interstitial unit
		// stays; each failure has to release the lock for the next request to run, and the xpromo
		// failure is reported as an interstitial one.
		for (String id : new String[] { "mopubBannerId", "mopubSquareId", "mopubXpromoId" })
			metaData.remove(id);
		RaldalorActivity activity = start(true);
		activity.showAd("banner", 1);
		activity.showAd("square", 1);
		activity.showXpromoAd(1);
		activity.showAd("interstitial", 1);
		idle();

		assertEquals(0, container(activity).getChildCount());
		assertEquals(Arrays.asList("onBannerAdLoadFailed", "onSquareAdLoadFailed",
				"onInterstitialAdLoadFailed", "onInterstitialAdDisplay"), events());
		assertTrue(ShadowLog.getLogsForTag("Aggregator").toString()
				.contains("Integration status of MoPub for BANNER: 0"));
	}

	@Test
	public void noEventsReachUnityBeforeEnableDelegates() {
		RaldalorActivity activity = start(false);
		activity.showAd("interstitial", 1);
		// The unknown location reports nothing either, while the interstitial still shows.
		activity.showAd("level_end", 1);
		idle();

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Collections.emptyList(), events());
	}
}
