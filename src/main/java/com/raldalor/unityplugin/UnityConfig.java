package com.raldalor.unityplugin;

/**
 * Debug and Other config options for the unity plugin
 * 
 * 
 */
public class UnityConfig {

	/*
	 * DO NOT MODIFY THIS VALUE HERE. It is set at startup from the
	 * "RaldalorDebug" meta-data entry inside the <application> block of the
	 * AndroidManifest.xml file in your project, for example:
	 * 
	 * <meta-data android:name="RaldalorDebug" android:value="true" />
	 */
	public static boolean DEBUG = false;

	/**
	 * Fixed view id shared by prepCustomLayout and showAd to find the ad container; must not clash
	 * with other ids in the same view tree.
	 */
	public static final int CUSTOM_ADVIEW_ID = 12345;

	public static final String PLUGIN_VERSION = "1.1.9.1";
}
