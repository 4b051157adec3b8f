/*
 * Turns this handset's key broadcasts into calls on the listeners inherited from
 * BasePttButtonReceiver. The PTT action drives press and release, the first button raises an
 * other-event on release, and the second button raises emergency press and release. The
 * constructor puts all three actions into one filter, which getIntentFilter hands out for
 * registration. isManufacturerMatch ties the receiver to the device that DeviceModels.isAlpsH6900
 * accepts. Each block checks its own listener for null, so an event reaches a listener only once
 * that listener has been set.
 */
package com.milalia.eptt.android.common.talkpod;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.BasePttButtonReceiver;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

public class AlpsH6900ButtonReceiver extends BasePttButtonReceiver  {

    private static final String TAG = "ABR";

    private static final String ACTION_PTT = "android.intent.action.PTT";
    private static final String ACTION_BUTTON1 = "android.intent.action.button1Key";
    private static final String ACTION_BUTTON2 = "android.intent.action.button2Key"; // emergency
    private static final String KEYCODE = "keycode";

    /**
     * Values of the "keycode" extra: 1 is a press, 2 a hold and 3 a release.
     */
    private static final int PRESS = 1;
    private static final int HOLD = 2;
    private static final int RELEASE = 3;

    private final IntentFilter intentFilter = new IntentFilter();

    @Override
    public boolean hasPttButton() {
        return true;
    }

    @Override
    public boolean debounceEvents() {
        return true;
    }

    @Override
    public boolean hasOtherEvents() {
        return true;
    }

    @Override
    public boolean hasEmergencyButton() {
        return true;
    }

    /**
     * Returns false because the second button is reported through emergencyListener; onReceive
     * never calls an emergency action listener.
     */
    @Override
    public boolean hasEmergencyAction() {
        return false;
    }

    public AlpsH6900ButtonReceiver() {
        intentFilter.addAction(ACTION_PTT);
        intentFilter.addAction(ACTION_BUTTON1);
        intentFilter.addAction(ACTION_BUTTON2);
        // Priority 1000 equals IntentFilter.SYSTEM_HIGH_PRIORITY, which places this receiver ahead
        // of lower-priority receivers for ordered broadcasts.
        intentFilter.setPriority(1000);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        return DeviceModels.isAlpsH6900();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Debugger.i(TAG, "Broadcast received: " + action);
        if (pttListener != null && action != null && action.equals(ACTION_PTT)) {
            // Press/Hold/Release
            int keycode = intent.getIntExtra(KEYCODE, PRESS);
            // A broadcast without the extra defaults to PRESS, so it starts a press. HOLD (2) and
            // unknown codes fall through without a call.
            switch (keycode) {
                case PRESS:
                    pttListener.buttonPress();
                    break;
                case RELEASE:
                    pttListener.buttonRelease();
                    break;
            }
        }
        if (otherEventListener != null && action != null
                && action.equals(ACTION_BUTTON1)) {
            int keycode = intent.getIntExtra(KEYCODE, -1);
            // Only the release of button 1 fires, as other event 0. Press, hold and a missing
            // extra (-1) are ignored.
            if (keycode == RELEASE) {
                otherEventListener.otherEventFired(0);
            }
        }
        if (emergencyListener != null && action != null
                && action.equals(ACTION_BUTTON2)) {
            int keycode = intent.getIntExtra(KEYCODE, -1);
            switch (keycode) {
                // A press also reports other event 4 when otherEventListener is set, and it does
                // so before the emergency press.
                case PRESS:
                    if (otherEventListener != null) {
                        otherEventListener.otherEventFired(4);
                    }
                    emergencyListener.emergencyButtonPress();
                    break;
                // Hold is matched on purpose, so a long press adds no event between press and
                // release.
                case HOLD:
                    break;
                case RELEASE:
                    emergencyListener.emergencyButtonRelease();
            }
        }
    }

}
