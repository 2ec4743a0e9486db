package com.draviria.ads.events;

import android.util.Log;

/**
 * Records the events of the ad library in Logcat.
 */
public class EventManager {

	private static final String TAG = EventManager.class.getSimpleName();

	public static void logExceptionEvent(Exception e, boolean isFatal, int code) {
		// The exception is passed as the throwable, so Logcat shows its stack trace. Nothing is
		// rethrown.
		Log.e(TAG, "Exception (fatal: " + isFatal + ", code: " + code + ")", e);
	}
}
