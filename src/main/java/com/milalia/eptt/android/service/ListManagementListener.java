package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.ListManagementResponse;

/** Used by users to listen for list management events. */
public abstract class ListManagementListener {

	/**
	 * Report the result of a list management request.
	 */
	public void onListManagementResult(int msgId) { }
	
	/** List search results. */ 
	public void onSearchResults(int msgId, int search_id, ListManagementResponse.LmEntry[] results) { }
	
	/** 
	 * Receive an error generated from the server. 
	 * @param code Error code.
	 * @param info Text describing error.
	 */
	public void onError(int code, String info) { }
}
