package com.draviria.ads;

import com.draviria.ads.suppliers.AdNetworkType;

/**
 * Failure reasons recorded on an ad request.
 */
public class AdValidator {

	/**
	 * The message names the network by its supplier name, for example "Ad fetch failed for MoPub".
	 */
	public static String getFetchFailed(AdNetworkType adNetworkType) {
		return "Ad fetch failed for " + adNetworkType.getSupplierName();
	}
}
