/*
 * Base class whose methods all do nothing, so a subclass overrides only the events it needs and
 * the rest are silently dropped. CallLeg keeps no state of its own.
 */
package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;

/**
 * Listens to the floor and call events of one call (GroupItem.addItem). The call's
 * FloorEventDispatcher passes each session event on; a listener overrides the ones it needs.
 */
public abstract class CallLeg {

	public void onFloorTaken(Participant participant, boolean override) { }

	public void onFloorLocation(int participantId, LocationInfo info) { }

	public void onFloorIdle() { }

	public void onFloorGranted(int floorId) { }

	public void onFloorDenied() { }

	public void onFloorRevoked() { }

	public void onCallUpdated() { }

	/**
	 * reason is passed as a bare int; CallLeg defines no values for it.
	 */
	public void onCallEnded(int reason) { }

	/** The call entered the emergency state. */
	public void onEmergencyCall() { }

	public void onCallStateChanged(int state) { }

	/** The call was escalated into an emergency this device initiates. */
	public void onEmergencyEscalated() { }

	public void onEmergencyCancel() { }
}
