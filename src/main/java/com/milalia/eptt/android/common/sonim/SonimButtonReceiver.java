/*
 * Turns the vendor's hardware key broadcasts into PTT and emergency listener calls. The
 * constructor fills one filter with four actions, and getIntentFilter hands that filter out for
 * registration. onReceive sends key-down and key-up for each button to the matching inherited
 * listener. The capability methods report a PTT button on every matching device, an emergency
 * button unless DeviceModels.isXp3800() is true, and debouncing turned on.
 */
package com.milalia.eptt.android.common.sonim;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.milalia.eptt.android.common.BasePttButtonReceiver;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

public class SonimButtonReceiver extends BasePttButtonReceiver {

	private static final String TAG = "SBR";
	/**
	 * Filled once in the constructor; getIntentFilter returns this same instance on every call.
	 */
	private final IntentFilter intentFilter = new IntentFilter();

	private static final String INTENT_ACTION_PTT_KEY_DOWN = "com.sonim.intent.action.PTT_KEY_DOWN";
	private static final String INTENT_ACTION_PTT_KEY_UP = "com.sonim.intent.action.PTT_KEY_UP";
	private static final String INTENT_ACTION_SOS_KEY_DOWN = "com.sonim.intent.action.SOS_KEY_DOWN";
	private static final String INTENT_ACTION_SOS_KEY_UP = "com.sonim.intent.action.SOS_KEY_UP";

	public SonimButtonReceiver() {
		intentFilter.addAction(INTENT_ACTION_PTT_KEY_DOWN);
		intentFilter.addAction(INTENT_ACTION_PTT_KEY_UP);
		intentFilter.addAction(INTENT_ACTION_SOS_KEY_DOWN);
		intentFilter.addAction(INTENT_ACTION_SOS_KEY_UP);
	}

	@Override
	public IntentFilter getIntentFilter() {
		return intentFilter;
	}

	@Override
	public boolean isManufacturerMatch() {
		return DeviceModels.isSonim();
	}

	@Override
	public boolean hasPttButton() {
		return true;
	}

	@Override
	public boolean hasEmergencyButton() {
		// For example, a device where isXp3800() is true reports no emergency button, although the
		// filter still lists the SOS actions.
		return !DeviceModels.isXp3800();
	}

	@Override
	public boolean hasEmergencyAction() {
		return false;
	}

	@Override
	public boolean hasOtherEvents() {
		return false;
	}

	@Override
	public boolean debounceEvents() {
		return true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// When Debugger has no instance, the platform Log is used instead, so the broadcast is
		// still recorded.
		if (Debugger.getInstance() == null) {
			Log.i("ESCHAT", TAG + " Broadcast received: " + intent.getAction());
		} else {
			Debugger.i(TAG, "Broadcast received: " + intent.getAction());
		}
		String action = intent.getAction();
		// A broadcast with no action is logged and ignored. Each listener is null-checked, so
		// events that arrive before a listener is set are dropped.
		if (action != null) {
			if (action.equals(INTENT_ACTION_PTT_KEY_DOWN)) {
				if (pttListener != null) pttListener.buttonPress();
			}
			else if (action.equalsIgnoreCase(INTENT_ACTION_PTT_KEY_UP)) {
				if (pttListener != null) pttListener.buttonRelease();
			}
			else if (action.equals(INTENT_ACTION_SOS_KEY_DOWN)) {
				if (emergencyListener != null) emergencyListener.emergencyButtonPress();
			}
			else if (action.equals(INTENT_ACTION_SOS_KEY_UP)) {
				if (emergencyListener != null) emergencyListener.emergencyButtonRelease();
			}
		}
	}
}
