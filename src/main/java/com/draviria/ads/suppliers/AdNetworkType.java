package com.draviria.ads.suppliers;

/**
 * The ad networks that supply ads.
 */
public enum AdNetworkType {
	/**
	 * The name appears in failure reasons and eligibility logs, as in "Ad fetch failed for MoPub".
	 */
	MOPUB("MoPub");

	private final String supplierName;

	AdNetworkType(String supplierName) {
		this.supplierName = supplierName;
	}

	public String getSupplierName() {
		return supplierName;
	}
}
