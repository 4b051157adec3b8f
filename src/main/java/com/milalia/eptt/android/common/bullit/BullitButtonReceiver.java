/*
 * Turns two broadcast actions, one for PTT key down and one for key up, into press and release
 * calls on the inherited pttListener, for devices where DeviceModels.isBullitt() holds.
 * getIntentFilter returns the single filter built in the constructor, so the receiver only sees
 * these actions when registered with it. The capability methods report a PTT button only, with no
 * emergency button, emergency action or other events, and ask for debounced events.
 */
package com.milalia.eptt.android.common.bullit;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.BasePttButtonReceiver;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

public class BullitButtonReceiver extends BasePttButtonReceiver {

    private static final String TAG = "BBR";
    private static final String INTENT_ACTION_PTT_KEY_DOWN = "com.zello.ptt.down";
    private static final String INTENT_ACTION_PTT_KEY_UP = "com.zello.ptt.up";

    private final IntentFilter intentFilter = new IntentFilter();

    /**
     * Both actions go into one filter, so a single registration covers press and release.
     */
    public BullitButtonReceiver() {
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_DOWN);
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_UP);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        return DeviceModels.isBullitt();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Debugger.i(TAG, "Broadcast recieved: " + intent.getAction());
        // Broadcasts that arrive before a listener is set are dropped, not queued.
        if (pttListener == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // How do we know when it's an emergency button?

        if (action.equals(INTENT_ACTION_PTT_KEY_DOWN)) {
            pttListener.buttonPress();
        } else if (action.equalsIgnoreCase(INTENT_ACTION_PTT_KEY_UP)) {
            pttListener.buttonRelease();
        }
    }

    @Override
    public boolean hasPttButton() {
        return true;
    }

    @Override
    public boolean hasEmergencyButton() {
        return false;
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
}
