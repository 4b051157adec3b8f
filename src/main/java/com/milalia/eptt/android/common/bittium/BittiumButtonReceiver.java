/*
 * Maps vendor push-to-talk broadcast intents onto the inherited pttListener: the down action
 * reports a press and the up action a release. The constructor fills the filter that
 * getIntentFilter hands out. The capability methods declare a PTT button only, with debouncing
 * requested.
 */
package com.milalia.eptt.android.common.bittium;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.BasePttButtonReceiver;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Receive Bittium push to talk events
 */
public class BittiumButtonReceiver extends BasePttButtonReceiver {
    private static final String TAG = "BBR";
    /**
     * Built once in the constructor; the same instance is returned on every getIntentFilter call.
     */
    private final IntentFilter intentFilter = new IntentFilter();

    private static final String UP = "com.elektrobit.pttbutton.PTTBUTTON_UP";
    private static final String DOWN = "com.elektrobit.pttbutton.PTTBUTTON_DOWN";
    private static final String LONG_PRESS = "com.elektrobit.pttbutton.PTTBUTTON_LONG_PRESS";

    public BittiumButtonReceiver() {
        intentFilter.addAction(DOWN);
        intentFilter.addAction(LONG_PRESS);
        intentFilter.addAction(UP);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        // The match depends only on the DeviceModels check, not on which intents arrive.
        return DeviceModels.isBittium();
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

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Debugger.i(TAG, "onReceive: " + context + ", " + intent);
        // Broadcasts with no action, or arriving before a listener is set, are dropped. Matching
        // ignores case, and any other action, including long press, produces no callback.
        if (pttListener != null && action != null) {
            if (action.equalsIgnoreCase(DOWN)) {
                pttListener.buttonPress();
            } else if (action.equalsIgnoreCase(UP)) {
                pttListener.buttonRelease();
            }
        }
    }
}
