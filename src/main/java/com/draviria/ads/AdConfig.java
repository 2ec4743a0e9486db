package com.draviria.ads;

/**
 * Debug option of the ad library.
 */
public class AdConfig {

	/*
	 * Set by the Aggregator's constructor.
	 */
	public static boolean DEBUG = false;
}
