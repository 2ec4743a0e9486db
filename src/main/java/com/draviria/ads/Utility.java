package com.draviria.ads;

import android.app.Activity;
import android.widget.Toast;

/**
 * Helpers for the ad library.
 */
public class Utility {

	/**
	 * Shows a short toast on the UI thread, in debug mode only.
	 */
	public static void toastMsg(final Activity activity, final String msg) {
		if (!AdConfig.DEBUG)
			return;

		// Toasts must be made on the UI thread; posting lets any thread call this.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
