package com.raldalor.unityplugin;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
