package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.NamedLocationInfo;

/** Used by users to listen for location result events. */
public abstract class LocationResultListener {

	/**
	 * Receive location results.
	 * @param namedLocations Array of NamedLocationInfo items containing location information.
	 */
	public void onLocationResults(NamedLocationInfo[] namedLocations) { }
	
	/** 
	 * Receive an error generated from the server. 
	 * @param code Error code.
	 * @param info Text describing error.
	 */
	public void onError(int code, String info) { }
}
