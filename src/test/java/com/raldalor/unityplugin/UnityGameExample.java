package com.raldalor.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The Unity player's part and no more: launches RaldalorActivity from the project's manifest, makes
 * the calls a game's C# code makes, and prints what Unity received.
 * Run: mvn -B test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	@Test
	public void play() {
		// setup() takes the activity through create, start and resume and makes it visible, so it
		// is live before the plugin calls.
		RaldalorActivity activity = Robolectric.buildActivity(RaldalorActivity.class).setup()
				.get();
		activity.enableDelegates("RaldalorObject");
		activity.configureCustomLayout(320, 50, 5, 0, 0, 0, 10);

		activity.showAd("interstitial", 1);
		idle();
		// cancel() rather than dismiss(): only the interstitial stub's cancel listener reports the
		// dismissal.
		ShadowDialog.getLatestDialog().cancel(); // the player closes the ad
		idle();
		activity.showAd("interstitial", 2); // served from the cache
		ShadowDialog.getLatestDialog().cancel();
		idle();
		activity.showAd("banner", 3);
		idle();
		activity.showAd("level_end", 4);
		activity.showXpromoAd(5);
		idle();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content))
				.getChildAt(0).performClick(); // the player taps the cross-promotion
		idle();

		activity.showRating(6);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
		idle();
		System.out.println("Rating opened: "
				+ shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());

		activity.onToggleOrientation();
		System.out.println("Requested orientation: " + activity.getRequestedOrientation());
		activity.closeAd(false);
		idle();

		// The UnityPlayer stub logs each UnitySendMessage under this tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
			System.out.println("Unity received: " + item.msg);
	}

	/**
	 * Stub ad loads post their answer to the main looper, so load callbacks arrive only when it is
	 * idled here.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
