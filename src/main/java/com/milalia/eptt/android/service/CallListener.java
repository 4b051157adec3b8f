package com.milalia.eptt.android.service;

/** Used by users to listen for service events. */
public abstract class CallListener {

	/**
	 * A call has started.
	 * @param event The call.
	 */
	public void onCallStart(GroupItem event) { }
	
	/**
	 * Recording of an emergency voice burst has started.
	 */
	public void onEmergencyRecordStart() { }
	
	/**
	 * The emergency call was cancelled.
	 */
	public void onEmergencyCallCanceled() { }
	
	/**
	 * The emergency voice burst is recorded.
	 * @param event The emergency call.
	 */
	public void onEmergencyRecordComplete(GroupItem event) { }
	
	/**
	 * Delivery of the recorded emergency voice burst has started.
	 * @param event The emergency call.
	 */
	public void onEmergencyDeliveryStart(GroupItem event) { }

	/**
	 * The recorded emergency voice burst is delivered.
	 * @param event The emergency call.
	 */
	public void onEmergencyBurstComplete(GroupItem event) { }
	
	/**
	 * A call was cancelled.
	 * @param type The call end reason.
	 * @param active Whether a local emergency was cancelled.
	 */
	public void onCallCanceled(int type, boolean active) { }
    
	/**
	 * Receive an error notification.
	 * @param level Severity.
	 * @param code The error code.
	 * @param message Message text describing error.
	 */
	public void onError(int level, int code, String message) { }
}
