/*
 * Stand-in for Unity's UnityPlayerNativeActivity (the engine is not rebuilt): a plain Activity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
