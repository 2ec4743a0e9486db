/*
 * Hosts the Unity player and wires an ad aggregator into it. onCreate reads crash-reporting and
 * debug settings from manifest meta-data, builds the aggregator, then stores default container
 * geometry and builds the container; each lifecycle callback goes to the aggregator after the
 * superclass call. Container geometry lives in default SharedPreferences along with a
 * "prefStateChanged" flag. Writers commit the values, set the flag, then call prepCustomLayout,
 * which rebuilds the container on the UI thread only while the flag is set and clears it
 * afterwards. All fields are static, so the Unity-facing methods act on whichever instance last
 * ran onCreate.
 */
package com.raldalor.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.crittercism.app.Crittercism;
import com.draviria.ads.Aggregator;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;

/**
 * Activity class for raldalor unity plugin. It inherits from UnityPlayerActivity and follows its lifecycle.
 * 
 * An aggregator object is owned by an instance of this activity. RaldalorObject, the GameObject which communicates with unity side GUI, passes on all commands received from unity GUI to the activity object
 * and activity object takes necessary steps to execute the commands.
 * 
 * 
 */
public class RaldalorActivity extends UnityPlayerActivity {

	private static final String TAG = RaldalorActivity.class.getSimpleName()
			.toUpperCase(Locale.US);

	/**
	 * Static, so every instance shares it; each onCreate replaces it, and the lifecycle forwards
	 * below rely on onCreate having run first.
	 */
	private static Aggregator aggregator;
	private static Activity raldaLorActivity; // activity using which ad looper
												// is being performed

	private static String triggerId;
	private static String triggerParam;
	private static int triggerLevel;

	/**
	 * The container that ads are placed in. prepCustomLayout reuses it when non-null, and closeAd
	 * drops it so the next rebuild starts with a new view.
	 */
	private static RelativeLayout customLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the application has no meta-data, ai.metaData is null and the first bundle call
		// throws the NullPointerException caught below. In that case DEBUG keeps its previous
		// value and Crittercism is not initialized.
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			String crittercismId = bundle.getString("crittercismId");
			if (crittercismId != null) {
				Crittercism.initialize(getApplicationContext(), crittercismId);
			}

			// Must be set before the Aggregator is built below, since its constructor receives the
			// flag as a plain boolean value.
			UnityConfig.DEBUG = bundle.getBoolean("RaldalorDebug", false);
			if (UnityConfig.DEBUG)
				Log.d(TAG, "Crittercism ID (from Manifest): " + crittercismId);

		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "Error reading crittercism Id from Manifest file.");
			e.printStackTrace();
		} catch (NullPointerException e) {
			Log.d(TAG, "Error reading crittercism Id from Manifest file.");
			e.printStackTrace();
		}

		Log.d(TAG, "Raldalor Debug is " + UnityConfig.DEBUG);

		// showAd, showXpromoAd and the prepCustomLayout runnable reach the activity through this
		// static reference.
		raldaLorActivity = this;
		// A container left from an earlier activity still has that activity's root as parent.
		customLayout = null;
		aggregator = new Aggregator(this, UnityConfig.DEBUG);
		if (UnityConfig.DEBUG)
			Log.d(TAG, "Raldalor onCreate");

		setupDefaultLayoutSettings();
	}

	private void setupDefaultLayoutSettings() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = prefs.edit();

		// Overwrites any saved values on every launch, so geometry set by configureCustomLayout in
		// an earlier session does not carry over; the defaults are 320 by 50 at alignment 0,
		// top-left.
		editor.putInt("unity_customlayout_width", 320);
		editor.putInt("unity_customlayout_height", 50);
		editor.putInt("unity_customlayout_alignment", 0);
		editor.putInt("unity_customlayout_marginLeft", 0);
		editor.putInt("unity_customlayout_marginTop", 0);
		editor.putInt("unity_customlayout_marginRight", 0);
		editor.putInt("unity_customlayout_marginBottom", 0);

		editor.putBoolean("unity_customlayout_prefStateChanged", true);

		// commit applies the values and the flag before prepCustomLayout posts the runnable that
		// reads them.
		editor.commit();

		prepCustomLayout();
	}

	/**
	 * Uses the same write path as the defaults, but with caller values. Alignment is the 0-6 index
	 * decoded in prepCustomLayout, and sizes are pixels because the scale factor is 1. For
	 * example, (320, 50, 5, 0, 0, 0, 10) gives a 320x50 container centered at the bottom, 10
	 * pixels above the edge.
	 */
	public void configureCustomLayout(int width, int height, int alignment,
			int marginLeft, int marginTop, int marginRight, int marginBottom) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("unity_customlayout_width", width);
		editor.putInt("unity_customlayout_height", height);
		editor.putInt("unity_customlayout_alignment", alignment);
		editor.putInt("unity_customlayout_marginLeft", marginLeft);
		editor.putInt("unity_customlayout_marginTop", marginTop);
		editor.putInt("unity_customlayout_marginRight", marginRight);
		editor.putInt("unity_customlayout_marginBottom", marginBottom);

		editor.putBoolean("unity_customlayout_prefStateChanged", true);

		editor.commit();

		prepCustomLayout();

	}

	@Override
	protected void onStart() {
		super.onStart();
		if (UnityConfig.DEBUG)
			Log.d(TAG, "Raldalor onStart");
		aggregator.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (UnityConfig.DEBUG)
			Log.d(TAG, "Raldalor onStop");
		aggregator.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (UnityConfig.DEBUG)
			Log.d(TAG, "Raldalor onPause");
		aggregator.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (UnityConfig.DEBUG)
			Log.d(TAG, "Raldalor onResume");
		aggregator.onResume();
	}

	@Override
	public void onBackPressed() {
		if (UnityConfig.DEBUG)
			Log.d(TAG, "Raldalor onBackPressed");
		// A false result from the aggregator falls through to the default back handling; otherwise
		// the press stops here.
		if (!aggregator.onBackPressed())
			super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (aggregator != null) {
			aggregator.onAdActivityResult(requestCode, resultCode, data);
		}
	}

	public void closeAd(boolean isAppClosing) {
		if (aggregator == null) {
			if (UnityConfig.DEBUG)
				Log.d(TAG, "Raldalor closeAd - aggregator object is null");
			return;
		}

		if (UnityConfig.DEBUG)
			Log.d(TAG, "Raldalor closeAd");
		// Clearing the field makes the next prepCustomLayout create a fresh RelativeLayout instead
		// of reusing this one; showAd looks the container up by id, not through this field.
		aggregator.closeAd(isAppClosing);

		customLayout = null;
	}

	/**
	 * switches the requested orientation between portrait and landscape and
	 * lets the aggregator pick up the new orientation
	 */
	public void onToggleOrientation() {
		// Any value other than "landscape" switches to landscape, so a portrait or unrecognized
		// reading ends in landscape.
		if (aggregator.getAppOrientationAtRuntime().equals("landscape")) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		aggregator.setAppOrientation();
	}

	/**
	 * Each call builds a new listener bound to the given GameObject name and hands it to the
	 * aggregator.
	 */
	public void enableDelegates(String delegateObjectName) {
		RaldaLorEventListener listener = new RaldaLorEventListener(
				delegateObjectName);
		aggregator.setRaldaLorListener(listener);
	}

	public void showRating(int triggerLv) {
		if (aggregator == null) {
			if (UnityConfig.DEBUG)
				Log.d(TAG, "Raldalor  showXpromoAd - aggregator object is null");
		} else {
			if (UnityConfig.DEBUG)
				Log.d(TAG, "Raldalor  showXpromoAd");
			aggregator.requestRating(triggerLv);
		}
	}

	/**
	 * Unity may call this off the UI thread, so the aggregator call is posted to the UI thread.
	 * The static trigger fields are written first, with triggerId always reset to null, and the
	 * runnable passes that null id on.
	 */
	public void showAd(final String param, final int triggerLv) {
		// The UI-thread runnable reads this call's own parameters, which a quick second call
		// cannot overwrite.
		triggerParam = param;
		triggerId = null;
		triggerLevel = triggerLv;

		raldaLorActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (aggregator == null) {
					if (UnityConfig.DEBUG)
						Log.d(TAG, "Raldalor showAd - aggregator object is null");
				}

				if (UnityConfig.DEBUG)
					Log.d(TAG, "Raldalor showAd");

				// Looks the container up by id when the runnable runs, so it gets whatever
				// prepCustomLayout last attached, or null if no view with that id is in the
				// window.
				customLayout = (RelativeLayout) raldaLorActivity
						.findViewById(UnityConfig.CUSTOM_ADVIEW_ID);
				aggregator.showAd(param, triggerId,
						triggerLv, customLayout);

			}
		});

	}

	/**
	 * Stores the level in the static field and posts to the UI thread; the runnable reads the
	 * field when it runs, not the argument.
	 */
	public void showXpromoAd(int triggerLv) {
		triggerLevel = triggerLv;

		raldaLorActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (aggregator == null) {
					if (UnityConfig.DEBUG)
						Log.d(TAG,
								"Raldalor showXpromoAd - aggregator object is null");
				} else {
					if (UnityConfig.DEBUG)
						Log.d(TAG, "Raldalor showAd");
					aggregator.showXpromoAd(triggerLevel);
				}

			}
		});

	}

	/*
	 * If 'prefStateChanged' is true, then updates the state and removes the
	 * views (if already present). It is expected that the preferences have
	 * already set when control comes to this method.
	 */
	private void prepCustomLayout() {

		// All view changes run on the UI thread. Because the writers commit before calling here,
		// the posted runnable sees their values and the set flag.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (UnityConfig.DEBUG)
					Log.d(TAG, "Raldalor prepCustomLayout: "
							+ customLayout);

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(raldaLorActivity);

				boolean isPrefsModified = prefs.getBoolean(
						"unity_customlayout_prefStateChanged", false);

				if (UnityConfig.DEBUG)
					Log.d(TAG, "Raldalor prepCustomLayout, pref modified: "
							+ isPrefsModified);

				// With the flag clear nothing happens, so repeated calls without new preferences
				// leave the current container untouched.
				if (isPrefsModified) {

					ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
					RelativeLayout relLayout = (RelativeLayout) findViewById(UnityConfig.CUSTOM_ADVIEW_ID);

					// if the view already exists, remove from the window
					if (relLayout != null) {
						// Removing first matters because customLayout may be reused, and adding a
						// view that still has a parent throws IllegalStateException. removeView
						// only detaches a direct child of the content root; exceptions here are
						// logged and ignored.
						try {
							rootView.removeView(findViewById(UnityConfig.CUSTOM_ADVIEW_ID));
						} catch (Exception e) {
							Log.d(TAG,
									"exception while trying to remove view from root view, message: "
											+ e.getMessage());
						}
					}

					// if the layout is not already present, create it.
					if (customLayout == null) {
						customLayout = new RelativeLayout(raldaLorActivity);
					}

					int prefWidth = prefs.getInt(
							"unity_customlayout_width", 320);
					int prefHeight = prefs.getInt(
							"unity_customlayout_height", 50);
					// The fallback of 1 applies only when the key is missing; the writers in this
					// class always store a value first.
					int prefAlignment = prefs.getInt(
							"unity_customlayout_alignment", 1);
					int prefMarginLeft = prefs.getInt(
							"unity_customlayout_marginLeft", 0);
					int prefMarginTop = prefs.getInt(
							"unity_customlayout_marginTop", 0);
					int prefMarginRight = prefs.getInt(
							"unity_customlayout_marginRight", 0);
					int prefMarginBottom = prefs.getInt(
							"unity_customlayout_marginBottom", 0);

					if (UnityConfig.DEBUG) {
						Log.d(TAG, "pref width: " + prefWidth);
						Log.d(TAG, "pref height: " + prefHeight);
						Log.d(TAG, "pref alignemnt: " + prefAlignment);
						Log.d(TAG, "pref marginLeft: " + prefMarginLeft);
						Log.d(TAG, "pref marginTop: " + prefMarginTop);
						Log.d(TAG, "pref marginRight: " + prefMarginRight);
						Log.d(TAG, "pref marginBottom: " + prefMarginBottom);
					}

					// The id lets showAd and the next rebuild find this container with
					// findViewById.
					customLayout.setId(UnityConfig.CUSTOM_ADVIEW_ID);
					// The content root converts the plain ViewGroup.LayoutParams into
					// FrameLayout.LayoutParams when the view is added, which is what makes both
					// casts below valid. Before addView, getLayoutParams would not return those
					// parameters.
					rootView.addView(customLayout,
							getWindowLayoutParams(prefWidth, prefHeight));

					ViewGroup.MarginLayoutParams lpt = (ViewGroup.MarginLayoutParams) customLayout
							.getLayoutParams();

					lpt.setMargins(prefMarginLeft, prefMarginTop,
							prefMarginRight, prefMarginBottom);
					// This is the same object as lpt, so the margins set above and the gravity set
					// below land on one parameter set.
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) customLayout
							.getLayoutParams();

					// alignment index: 0-2 top row (left, center, right),
					// 3 center, 4-6 bottom row (left, center, right)
					int gravity = 0;
					// The flags are combined with +, which equals a bitwise OR here because the
					// horizontal and vertical bits don't overlap. For example, alignment 5 gives
					// CENTER_HORIZONTAL plus BOTTOM. Any other index leaves gravity at 0, with no
					// alignment flag set.
					switch (prefAlignment) {
					case 0:
						gravity = Gravity.LEFT + Gravity.TOP;
						break;
					case 1:
						gravity = Gravity.CENTER_HORIZONTAL + Gravity.TOP;
						break;
					case 2:
						gravity = Gravity.RIGHT + Gravity.TOP;
						break;
					case 3:
						gravity = Gravity.CENTER;
						break;
					case 4:
						gravity = Gravity.BOTTOM + Gravity.LEFT;
						break;
					case 5:
						gravity = Gravity.CENTER_HORIZONTAL + Gravity.BOTTOM;
						break;
					case 6:
						gravity = Gravity.BOTTOM + Gravity.RIGHT;
						break;
					default:
						// TODO we should probably throw some error here..
					}
					lp.gravity = gravity;

					// Requests a new layout pass so the changed margins and gravity take effect.
					customLayout.requestLayout();

					if (UnityConfig.DEBUG) {

						Log.d(TAG, "karthik: Setting bannerContainerWidth = "
								+ customLayout.getWidth()
								+ ", bannerContainerHeight = "
								+ customLayout.getHeight() + ", measuredWidth = "
								+ customLayout.getMeasuredWidth()
								+ ", measuredHeight = "
								+ customLayout.getMeasuredHeight()
								+ ", layoutHeight = "
								+ customLayout.getLayoutParams().height
								+ ", layoutwidth = "
								+ customLayout.getLayoutParams().width);
					}

					// Clearing the flag marks these values as applied; the next call rebuilds only
					// after a writer sets it again.
					SharedPreferences.Editor editor = prefs.edit();

					editor.putBoolean(
							"unity_customlayout_prefStateChanged", false);

					editor.commit();
				}
			}
		});

	}

	/**
	 * creates relative layout parameters which needs to added to the window
	 * view
	 */
	private ViewGroup.LayoutParams getWindowLayoutParams(int width, int height) {
		int SCALE = 1;

		if (UnityConfig.DEBUG) {
			Log.d(TAG,
					"Scale obtained before setting dimensions of BannerView, SCALE: "
							+ SCALE + ", hence WIDTH: " + SCALE * width
							+ ", and HEIGHT: " + SCALE * height);
		}
		// With SCALE fixed at 1, the values are raw pixels: the defaults give a 320 by 50 pixel
		// container, not scaled for screen density.
		return new ViewGroup.LayoutParams(
				SCALE * width, SCALE * height);
	}

}
