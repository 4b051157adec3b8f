/*
 * Receives the vendor's PTT press and release broadcasts and forwards them to the inherited
 * pttListener as buttonPress and buttonRelease. The intent filter built in the constructor lists
 * exactly these two actions. The capability flags report a PTT button only, with debouncing
 * requested.
 */
package com.milalia.eptt.android.common.bluebird;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.BasePttButtonReceiver;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Receive BlueBird push to talk events
 */
public class BluebirdButtonReceiver extends BasePttButtonReceiver {
    private static final String TAG = "BBR";
    /**
     * Filled once by the constructor and returned as the same object by getIntentFilter.
     */
    private final IntentFilter intentFilter = new IntentFilter();

    private static final String INTENT_ACTION_PTT_PRESS = "com.bluebird.android.barcodeservice.KEY_PTT_PRESS";
    private static final String INTENT_ACTION_PTT_RELEASE = "com.bluebird.android.barcodeservice.KEY_PTT_RELEASE";

    public BluebirdButtonReceiver() {
        intentFilter.addAction(INTENT_ACTION_PTT_PRESS);
        intentFilter.addAction(INTENT_ACTION_PTT_RELEASE);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        // The match depends only on the DeviceModels check, independent of the broadcasts
        // received.
        return DeviceModels.isBluebirdRp350();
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
        Debugger.i(TAG, "Broadcast received: " + intent.getAction());
        final String action = intent.getAction();
        // A null action is skipped before the switch, since switching on a null String would throw
        // a NullPointerException.
        if (action != null) {
            // Actions are compared exactly, case included, and anything else falls out of the
            // switch unhandled. Each branch does nothing while no listener is set.
            switch (action) {
                case INTENT_ACTION_PTT_PRESS:
                    if (pttListener != null) {
                        pttListener.buttonPress();
                    }
                    break;
                case INTENT_ACTION_PTT_RELEASE:
                    if (pttListener != null) {
                        pttListener.buttonRelease();
                    }
                    break;
            }
        }
    }
}
