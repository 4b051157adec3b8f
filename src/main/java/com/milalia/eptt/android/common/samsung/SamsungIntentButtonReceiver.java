/*
 * Routes two critical-communication broadcast actions to the PTT and emergency listeners on the
 * device model checked in isManufacturerMatch. The action names which button fired. The KeyEvent
 * in the standard EXTRA_KEY_EVENT extra, read through getKeyEvent, tells press from release.
 */
package com.milalia.eptt.android.common.samsung;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.BaseButtonReceiver;
import com.milalia.eptt.jcommon.Debugger;

public class SamsungIntentButtonReceiver extends BaseButtonReceiver {

    private static final String TAG = "SIBR";

    private static final String INTENT_ACTION_PTT = "com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY";
    private static final String INTENT_ACTION_SOS = "com.mcx.intent.action.CRITICAL_COMMUNICATION_SOS_KEY";

    @Override
    public boolean isManufacturerMatch() {
        return DeviceModels.isSamsungG889A();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a null String throws, so a null action is rejected before the switch.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        Debugger.i(TAG, "onReceive: a=" + intent.getAction());
        switch (intent.getAction()) {
            case INTENT_ACTION_PTT: {
                if (pttListener == null) {
                    return;
                }

                // ACTION_DOWN maps to press and ACTION_UP to release. Other KeyEvent actions, and
                // the -1 returned when the extra is missing, fall through the inner switch with no
                // callback.
                int ev = getKeyEvent(intent);
                switch (ev) {
                    case KeyEvent.ACTION_DOWN:
                        pttListener.buttonPress();
                        break;
                    case KeyEvent.ACTION_UP:
                        pttListener.buttonRelease();
                        break;
                }
                break;
            }

            case INTENT_ACTION_SOS: {
                if (emergencyListener == null) {
                    return;
                }

                int ev = getKeyEvent(intent);
                switch (ev) {
                    case KeyEvent.ACTION_DOWN:
                        emergencyListener.emergencyButtonPress();
                        break;
                    case KeyEvent.ACTION_UP:
                        emergencyListener.emergencyButtonRelease();
                        break;
                }
            }
        }
    }

    /**
     * Returns the KeyEvent action, or -1 when the intent has no key event. -1 equals neither
     * ACTION_DOWN (0) nor ACTION_UP (1), so callers ignore it.
     */
    private int getKeyEvent(Intent intent) {
        int ev = -1;
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent != null) {
            ev = keyEvent.getAction();
        }
        return ev;
    }

    @Override
    public boolean hasPttButton() {
        return true;
    }

    @Override
    public boolean hasEmergencyButton() {
        return true;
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
        return false;
    }

}
