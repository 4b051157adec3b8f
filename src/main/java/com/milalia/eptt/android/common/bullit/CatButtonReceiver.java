/*
 * Translates PTT broadcasts into press and release calls on the inherited pttListener, for devices
 * where DeviceModels.isCat() holds. It accepts three actions: a plain down action, a plain up
 * action, and a third action whose direction comes from a KeyEvent in its extras. The filter
 * holding all three is built once in the constructor and returned by getIntentFilter. The
 * capability methods report only a PTT button and request debounced events.
 */
package com.milalia.eptt.android.common.bullit;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import com.milalia.eptt.android.common.BasePttButtonReceiver;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

public class CatButtonReceiver extends BasePttButtonReceiver {
    private static final String TAG = "CBR";
    private static final String INTENT_ACTION_PTT_KEY_DOWN = "com.android.ptt.down";
    private static final String INTENT_ACTION_PTT_KEY_UP = "com.android.ptt.up";
    private static final String INTENT_ACTION_PTT_BUTTON_KODIAK = "com.kodiak.intent.action.PTT_Button";

    private final IntentFilter intentFilter = new IntentFilter();

    public CatButtonReceiver() {
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_DOWN);
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_UP);
        intentFilter.addAction(INTENT_ACTION_PTT_BUTTON_KODIAK);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        return DeviceModels.isCat();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Debugger.i(TAG, "Broadcast received: " + (action != null ? action : "null"));
        // The action is logged before this check, so even dropped broadcasts leave a trace;
        // nothing reaches the listener until one is set.
        if (pttListener == null || action == null) {
            return;
        }
        // How do we know when it's an emergency button?

        if (action.equals(INTENT_ACTION_PTT_KEY_DOWN)) {
            pttListener.buttonPress();
        } else if (action.equalsIgnoreCase(INTENT_ACTION_PTT_KEY_UP)) {
            pttListener.buttonRelease();
        } else if (action.equalsIgnoreCase(INTENT_ACTION_PTT_BUTTON_KODIAK)) {
            Debugger.w(TAG, "Got Kodiak intent.");

            // The direction is read from the standard KEY_EVENT extra. A missing bundle, a missing
            // or non-KeyEvent extra, or a key action other than down or up is ignored without
            // calling the listener.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Object event = extras.get("android.intent.extra.KEY_EVENT");
                if (event instanceof KeyEvent) {
                    KeyEvent keyEvent = (KeyEvent) event;
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        pttListener.buttonPress();
                    } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        pttListener.buttonRelease();
                    }
                }
            }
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
