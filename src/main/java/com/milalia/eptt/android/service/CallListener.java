package com.milalia.eptt.android.service;

/** Used by users to listen for service events. */
public abstract class CallListener {

	/**
	 * A call event has occurred.
	 * @param event The event that occurred.
	 */
	public void onCallEvent(GroupItem event) { }
	
	/**
	 * The service is ready for use.
	 */
	public void onServiceReady() { }
	
	/**
	 * The service has stopped.
	 */
	public void onServiceStopped() { }
	
	/**
	 * A message event has occurred.
	 * @param event The event that occurred.
	 */
	public void onMessageEvent(GroupItem event) { }
	
	/**
	 * A group event has occurred.
	 * @param event The event that occurred.
	 */
	public void onGroupEvent(GroupItem event) { }

	/**
	 * A presence event has occurred.
	 * @param event The event that occurred.
	 */
	public void onPresenceEvent(GroupItem event) { }
	
	/**
	 * Notification that a status has changed.
	 * @param type The type of status that changed.
	 * @param active Whether the status is active.
	 */
	public void onStatusChanged(int type, boolean active) { }
    
	/**
	 * Receive an error notification.
	 * @param level Severity.
	 * @param code The error code.
	 * @param message Message text describing error.
	 */
	public void onError(int level, int code, String message) { }
}
