/*
 * Forwards the native Unity player's lifecycle and back presses to an ad aggregator built in
 * onCreate, printing each step to standard output. The aggregator is held in a static field so the
 * static showAd can reach it without an instance. showAd returns early if onCreate has not run
 * yet.
 */
package com.raldalor.unityplugin;

import android.os.Bundle;

import com.draviria.ads.Aggregator;
import com.unity3d.player.UnityPlayerNativeActivity;

/**
 * Same lifecycle forwarding as RaldalorActivity for the native Unity player, but always in debug
 * mode and without layout or listener support.
 */
public class RaldalorNativeActivity extends UnityPlayerNativeActivity {
	
	private static Aggregator aggregator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		System.out.println("Native Native Raldalor  oncreate");		
		// Created before onStart, which the lifecycle forwards below depend on.
		aggregator = new Aggregator(this, true);
	}
		
	
	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("Native Native Raldalor  onstart");
		aggregator.onStart();
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("Native Raldalor  onStop");
		aggregator.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("Native Raldalor  onPause");
		aggregator.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("Native Raldalor  onResume");
		aggregator.onResume();
	}
	
	@Override
	public void onBackPressed () {
		System.out.println("Native Raldalor  onBackPressed");
		// A false result from the aggregator falls through to the default back handling.
		if (!aggregator.onBackPressed())
			super.onBackPressed();
	}
	
	public static void showAd() {
		if(aggregator == null) {
			System.out.println("Native Raldalor  showAd - aggregator object is null");
			return;
		}
		System.out.println("Native Raldalor  showAd");
		aggregator.showAd();
	}
}
