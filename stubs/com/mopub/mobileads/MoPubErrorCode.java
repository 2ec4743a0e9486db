/*
 * Stand-in for MoPub's MoPubErrorCode (an ad network SDK, not rebuilt).
 */
package com.mopub.mobileads;

/**
 * Holds one code; MoPub's enum has many.
 */
public enum MoPubErrorCode {
	MISSING_AD_UNIT_ID
}
