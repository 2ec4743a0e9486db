package com.draviria.ads;

/**
 * Why an ad was not shown.
 */
public enum ShowAdErrorType {
	/**
	 * This is the only constant, so no other error kind can be told apart.
	 */
	NO_ERROR
}
