/*
 * Listens for an end-key broadcast and passes it to a single EndKeyListener. Callers register the
 * receiver with getIntentFilter, install the listener with setEndKeyListener, and can use
 * isEndKeyDevice to decide whether to do so at all.
 */
package com.milalia.eptt.android.common.sonim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

public class SonimEndKeyReceiver extends BroadcastReceiver {
	private final IntentFilter endKeyFilter = new IntentFilter();

	private static final String INTENT_ACTION_END_KEY = "com.kodiak.intent.action.END_KEY";

	public SonimEndKeyReceiver() {
		endKeyFilter.addAction(INTENT_ACTION_END_KEY);
	}

	/**
	 * Returns whether this is a Sonim end key device.
	 */
	public final static boolean isEndKeyDevice() {
		// True when either model check matches.
		return DeviceModels.isXp3800() || DeviceModels.isXp5800OrKwsa50k();
	}

	public IntentFilter getIntentFilter() {
		return endKeyFilter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Debugger.i("SER", "Broadcast received: " + intent.getAction());
		String action = intent.getAction();
		if (action != null) {
			// The action is matched ignoring case. With no listener set, the broadcast is only
			// logged.
			if (action.equalsIgnoreCase(INTENT_ACTION_END_KEY)) {
				if (endKeyListener != null) endKeyListener.onEndKey();
			}
		}
	}

	/**
	 * Holds only one listener; each call to setEndKeyListener replaces the previous one.
	 */
	private EndKeyListener endKeyListener;

	public void setEndKeyListener(EndKeyListener endKeyListener) {
		this.endKeyListener = endKeyListener;
	}

	public interface EndKeyListener {
		void onEndKey();
	}
}
