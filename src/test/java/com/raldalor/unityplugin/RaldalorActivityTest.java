/*
 * Robolectric tests that drive each job of the plugin through RaldalorActivity and check the
 * views, dialogs, intents and log lines it leaves. Events are read from the UnityPlayer log tag as
 * the messages Unity receives; interstitials appear as dialogs, banners and squares as children of
 * the custom ad container. The static helpers are shared with AdRulesTest.
 */
package com.raldalor.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One test for each job of the plugin, run as Unity runs it: through RaldalorActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class RaldalorActivityTest {

	private ActivityController<RaldalorActivity> controller;
	private RaldalorActivity activity;

	/**
	 * Each test starts from a set-up activity with delegates enabled for "Game", so events are
	 * logged from the first call.
	 */
	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(RaldalorActivity.class).setup();
		activity = controller.get();
		activity.enableDelegates("Game");
	}

	/** What Unity received, each "Game.onRaldalorEvent(event)" as the event alone. */
	static List<String> events() {
		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
			events.add(item.msg.replaceAll("^Game\\.onRaldalorEvent\\((.*)\\)$", "$1"));
		return events;
	}

	static void idle() {
		// Runs everything posted to the main looper, such as ad loads and work handed over from
		// other threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ViewGroup container(Activity activity) {
		return (ViewGroup) activity.findViewById(UnityConfig.CUSTOM_ADVIEW_ID);
	}

	static View interstitial() {
		// The interstitial's content is the first child of the latest dialog's content frame.
		return ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content))
				.getChildAt(0);
	}

	@Test
	public void startReadsManifestAndPlacesContainer() {
		assertTrue(UnityConfig.DEBUG);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container(activity)
				.getLayoutParams();
		assertEquals(activity.findViewById(android.R.id.content), container(activity).getParent());
		// The default container is expected at 320 by 50, top left.
		assertEquals(Arrays.asList(320, 50, Gravity.LEFT | Gravity.TOP),
				Arrays.asList(lp.width, lp.height, lp.gravity));

		// Relaunched while the process lives: the new activity gets a container of its own.
		Activity relaunched = Robolectric.buildActivity(RaldalorActivity.class).setup().get();
		assertEquals(relaunched.findViewById(android.R.id.content),
				container(relaunched).getParent());
	}

	@Test
	public void configureCustomLayoutRebuildsTheOneContainer() {
		// The test expects width 300, height 250, BOTTOM|RIGHT gravity and margins 1, 2, 3, 4 as
		// left, top, right, bottom.
		activity.configureCustomLayout(300, 250, 6, 1, 2, 3, 4);

		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		int containers = 0;
		// Counts children with the container id, so a rebuild that leaves a second container fails
		// the test.
		for (int i = 0; i < root.getChildCount(); i++)
			containers += root.getChildAt(i).getId() == UnityConfig.CUSTOM_ADVIEW_ID ? 1 : 0;
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container(activity)
				.getLayoutParams();
		assertEquals(1, containers);
		assertEquals(Arrays.asList(300, 250, Gravity.BOTTOM | Gravity.RIGHT, 1, 2, 3, 4),
				Arrays.asList(lp.width, lp.height, lp.gravity, lp.leftMargin, lp.topMargin,
						lp.rightMargin, lp.bottomMargin));
	}

	@Test
	public void interstitialShowsAndIsServedFromCacheAfterClosing() {
		activity.showAd("interstitial", 1);
		idle();
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first.isShowing());
		// Cancelling the dialog is the dismissal; idle then lets the following preload finish
		// before the second request.
		first.cancel();
		idle();
		// the preloaded ad is shown at once, with no new load
		activity.showAd("interstitial", 2);

		// A new dialog with no idle in between shows the cached path was taken, which displays
		// synchronously.
		assertNotSame(first, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList("onInterstitialAdDisplay", "onInterstitialAdDismiss",
				"onInterstitialAdDisplay"), events());
	}

	@Test
	public void bannerAndSquareShowInContainerAndReportClicks() {
		activity.showAd("banner", 1);
		idle();
		container(activity).getChildAt(0).performClick();
		idle();
		activity.showAd("SQUARE", 1);
		idle();
		// Index 1 because the banner is still in the container, so the square is the second child.
		container(activity).getChildAt(1).performClick();
		idle();

		assertEquals(Arrays.asList("onBannerAdDisplay", "onBannerAdClick", "onSquareAdDisplay",
				"onSquareAdClick"), events());
	}

	@Test
	public void unknownOrNullLocationIsRefused() throws InterruptedException {
		activity.showAd("level_end", 1);
		activity.showAd(null, 1);
		// two calls in a row from Unity's own thread, run later on the UI thread
		Thread unity = new Thread(new Runnable() {
			@Override
			public void run() {
				activity.showAd("level_start", 2);
				activity.showAd("pause", 3);
			}
		});
		// Joining and then idling runs the other thread's calls on the UI thread, and the events
		// keep call order.
		unity.start();
		unity.join();
		idle();

		assertEquals(Arrays.asList("onAdRequestFailed_level_end", "onAdRequestFailed_null",
				"onAdRequestFailed_level_start", "onAdRequestFailed_pause"), events());
	}

	@Test
	public void xpromoShowsItsOwnUnitAndClickClosesIt() {
		activity.showXpromoAd(3);
		idle();
		// The test expects the shown interstitial to name the xpromo unit id, not the interstitial
		// one.
		assertEquals("Ad sample-xpromo-id", ((TextView) interstitial()).getText().toString());
		interstitial().performClick();
		idle();

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList("onInterstitialAdDisplay", "onInterstitalAdClick",
				"onInterstitialAdDismiss"), events());
	}

	@Test
	public void ratingOpensStoreAndIsAskedNoMoreOnceItCameBack() {
		activity.showRating(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The store intent is only started, no result comes back, so the next showRating must
		// still offer a new dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("market://details?id=com.raldalor.unityplugin", store.getDataString());
		activity.showRating(2);
		assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Feeding the result back marks the game rated, so the third call adds no dialog and the
		// latest stays the same.
		shadowOf(activity).receiveResult(store, Activity.RESULT_OK, null);
		activity.showRating(3);

		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void closeAdRemovesBannerAndClosingAppDropsWaitingRequests() {
		activity.showAd("banner", 1);
		idle();
		// Called on the test thread, which is the UI thread here, so the removal is done before
		// the count is checked.
		activity.closeAd(false);
		assertEquals(0, container(activity).getChildCount());

		activity.showAd("square", 1);
		activity.showAd("interstitial", 1);
		// Closing the app clears both queued requests before idle, so neither the square nor the
		// interstitial appears and no event follows the banner's dismissal.
		activity.closeAd(true);
		idle();

		assertEquals(0, container(activity).getChildCount());
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList("onBannerAdDisplay", "onBannerAdDismiss"), events());
	}

	@Test
	public void backKeyClosesBannerFirstThenGoesBack() {
		activity.showAd("banner", 1);
		idle();
		// The first press closes the banner and keeps the activity; the second has nothing to
		// close and finishes it.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(Arrays.asList("onBannerAdDisplay", "onBannerAdDismiss"), events());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void toggleOrientationSwitchesAndComesBack() {
		// Expected to flip to landscape first, then back to portrait.
		activity.onToggleOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		activity.onToggleOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void lifecycleChecksIntegrationDropsRequestsOnStopAndPausesRefresh() {
		// Status 4 for each type comes from the integration check run at start during setUp.
		String log = ShadowLog.getLogsForTag("Aggregator").toString();
		for (String type : new String[] { "INTERSTITIAL", "BANNER", "SQUARE" })
			assertTrue(log.contains("Integration status of MoPub for " + type + ": 4"));

		activity.showAd("banner", 1);
		idle();
		MoPubView banner = (MoPubView) container(activity).getChildAt(0);
		// Pausing turns refresh off on the shown banner; the interstitial requested while paused
		// is dropped by stop before idle lets it load.
		controller.pause();
		assertFalse(banner.getAutorefreshEnabled());
		activity.showAd("interstitial", 1);
		controller.stop();
		idle();
		assertEquals(null, ShadowDialog.getLatestDialog());
		controller.start().resume();
		// Resuming turns refresh back on, and the banner's display stays the only event.
		assertTrue(banner.getAutorefreshEnabled());
		assertEquals(Arrays.asList("onBannerAdDisplay"), events());
	}

	@Test
	public void nativeActivityShowsInterstitial() {
		RaldalorNativeActivity.showAd(); // before any onCreate: nothing to show, no crash
		assertEquals(null, ShadowDialog.getLatestDialog());

		// Once an activity has been created, the static call shows an interstitial after the
		// looper runs.
		Robolectric.buildActivity(RaldalorNativeActivity.class).setup();
		RaldalorNativeActivity.showAd();
		idle();

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
