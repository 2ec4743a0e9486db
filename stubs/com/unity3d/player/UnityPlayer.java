/*
 * Stand-in for Unity's UnityPlayer (the engine is not rebuilt): UnitySendMessage logs
 * "object.method(message)" with tag "UnityPlayer", so a run can read what Unity would receive.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
	}
}
