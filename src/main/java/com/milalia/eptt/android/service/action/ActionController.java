/*
 * Gives every device action an empty body, so CoreService can call any of them on any device
 * without first checking what the device has. A device model's subclass overrides only the actions
 * its hardware supports. DefaultActionController overrides none, so on that device every call does
 * nothing.
 */
package com.milalia.eptt.android.service.action;

import com.milalia.eptt.android.common.FilterAware;
import com.milalia.eptt.android.common.FilterHost;

/**
 * Device actions CoreService hands on besides push-to-talk: the display toggle, the emergency
 * key, the channel selector, the extra keys (events 5 to 9) and the front display. A device
 * without such controls reacts to none of them, so each action does nothing here; a device
 * model overrides the ones it has.
 */
public abstract class ActionController implements FilterHost.FilterHostListener, FilterAware.FilterListener {

	/**
	 * Like every action here, this keeps an empty body until a subclass replaces it, so calling it
	 * on a device without the control is harmless.
	 */
	public void handleFirstToggle() { }

	public void handleSecondToggle() { }

	public void onEmergencyPressed() { }

	public void confirmSelection() { }

	public void advanceSelection() { }

	public void releaseAction() { }

	public void triggerFive() { }

	public void triggerSix() { }

	public void triggerSeven() { }

	public void triggerEight() { }

	public void triggerNine() { }

	public void moveToForeground() { }

	public void close() { }
}
