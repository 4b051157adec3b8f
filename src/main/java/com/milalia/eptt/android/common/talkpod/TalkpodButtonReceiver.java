/*
 * Maps key broadcasts to the PTT, other-event and emergency listeners inherited from
 * BasePttButtonReceiver. The constructor fills the filter according to the model: the PTT action
 * is added only when isAlpsN50 is true, and the SOS down/up actions are left out when isAlpsN59 is
 * true. In onReceive each block checks its own listener and action, and the actions differ, so one
 * broadcast feeds at most one block. Button 1 reports other events 1, 3 and 2 for press, hold and
 * release. The second button and the SOS actions drive emergency press and release.
 */
package com.milalia.eptt.android.common.talkpod;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.BasePttButtonReceiver;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

public class TalkpodButtonReceiver extends BasePttButtonReceiver {

    private static final String TAG = "TBR";

    private static final String ACTION_PTT = "android.intent.action.PTT";
    private static final String ACTION_BUTTON1 = "android.intent.action.button1Key";
    private static final String ACTION_BUTTON2 = "android.intent.action.button2Key";
    private static final String ACTION_SOS_KEY_DOWN = "android.intent.action.SOS.down";
    private static final String ACTION_SOS_KEY_UP = "android.intent.action.SOS.up";
    private static final String ACTION_SOS_LONG = "android.intent.action.SOS.long";
    private static final String KEYCODE = "keycode";

    private static final int PRESS = 1;
    private static final int HOLD = 2;
    private static final int RELEASE = 3;

    private final IntentFilter intentFilter = new IntentFilter();

    @Override
    public boolean hasPttButton() {return true;}

    @Override
    public boolean debounceEvents() { return false; }

    @Override
    public boolean hasOtherEvents() {
        return true;
    }

    @Override
    public boolean hasEmergencyButton() { return true; }

    @Override
    public boolean hasEmergencyAction() {
        // Only the device matched by isAlpsN59 reports an emergency action; every other model gets
        // false.
        if (DeviceModels.isAlpsN59()) {
            return true;
        }
        return false;
    }

    public TalkpodButtonReceiver() {

        // On models where isAlpsN50 is false the PTT action is never registered, so the PTT block
        // in onReceive never sees a matching broadcast.
        if (DeviceModels.isAlpsN50()) {
            intentFilter.addAction(ACTION_PTT);
        }

        intentFilter.addAction(ACTION_BUTTON1);
        intentFilter.addAction(ACTION_BUTTON2);
        // When isAlpsN59 is true, no SOS up broadcast is registered. An emergency release can then
        // come only from the second button's RELEASE code.
        if (!DeviceModels.isAlpsN59()) {
            intentFilter.addAction(ACTION_SOS_KEY_DOWN);
            intentFilter.addAction(ACTION_SOS_KEY_UP);
        }
        intentFilter.addAction(ACTION_SOS_LONG);
        // As in the other receivers, 1000 is IntentFilter.SYSTEM_HIGH_PRIORITY.
        intentFilter.setPriority(1000);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        return DeviceModels.isAlpsN50N58N59();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Debugger.i(TAG, "Broadcast received: " + action);
        Debugger.i(TAG, "emergency action listener: " + (emergencyActionListener != null));
        if (pttListener != null && action != null && action.equals(ACTION_PTT)) {
            // A missing keycode defaults to PRESS. HOLD and unknown codes make no call.
            int keycode = intent.getIntExtra(KEYCODE, PRESS);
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
            // Example: keycode 2 (HOLD) fires other event 3, while a missing extra yields -1 and
            // fires nothing.
            switch (keycode) {
                case PRESS:
                    otherEventListener.otherEventFired(1);
                    break;
                case HOLD:
                    otherEventListener.otherEventFired(3);
                    break;
                case RELEASE:
                    otherEventListener.otherEventFired(2);
                    break;
            }
        }
        if (emergencyListener != null && action != null) {
            switch (action) {
                // The SOS long action counts as an emergency press by itself; no keycode is read.
                case ACTION_SOS_LONG: {
                    emergencyListener.emergencyButtonPress();
                }
                break;
                case ACTION_BUTTON2:
                // Button 2 and SOS up share one block. SOS up always releases, while button 2
                // reads its keycode.
                case ACTION_SOS_KEY_UP: {
                    if (action.equals(ACTION_SOS_KEY_UP)) {
                        emergencyListener.emergencyButtonRelease();
                    }
                    else {
                        int keycode = intent.getIntExtra(KEYCODE, -1);
                        switch (keycode) {
                            // A press of button 2 only fires other event 4, and only when
                            // otherEventListener is set. The emergency press waits for HOLD, so a
                            // short tap still ends with emergencyButtonRelease on RELEASE.
                            case PRESS:
                                if (otherEventListener != null) {
                                    otherEventListener.otherEventFired(4);
                                }
                                break;
                            case HOLD:
                                emergencyListener.emergencyButtonPress();
                                break;
                            case RELEASE:
                                emergencyListener.emergencyButtonRelease();
                                break;
                        }
                    }
                }
                break;
            }
        }
    }

}
