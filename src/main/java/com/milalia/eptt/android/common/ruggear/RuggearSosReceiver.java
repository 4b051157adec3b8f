/*
 * Turns Ruggear button broadcasts into PTT and emergency callbacks. onReceive first passes each
 * intent to onReceiveBT. That method decodes vendor-specific Bluetooth headset events whose first
 * argument is TALK or SOS and whose second argument is 1 for press or 0 for release. Only when
 * that path reports nothing handled does onReceive check for the two SOS broadcast actions. Those
 * fire a single emergency action rather than a press and release pair. Listener fields inherited
 * from BasePttButtonReceiver may be null, and the matching event is then dropped.
 */
package com.milalia.eptt.android.common.ruggear;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.milalia.eptt.android.common.BasePttButtonReceiver;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

public class RuggearSosReceiver extends BasePttButtonReceiver {

    private static final String TAG = "RSR";

    private static final String INTENT_ACTION_SOS_KEY = "android.intent.action.SOS_BUTTON";
    private static final String INTENT_ACTION_SOS_KEY_RG720 = "android.intent.action.SOS_ACTION";

    private static final String INTENT_CATEGORY_BT = "android.bluetooth.headset.intent.category.companyid.85";

    private static final String TALK_STRING_BT = "TALK";
    private static final String SOS_STRING_BT = "SOS";

    private final IntentFilter intentFilter = new IntentFilter();

    public RuggearSosReceiver() {
        intentFilter.addAction(INTENT_ACTION_SOS_KEY);
        intentFilter.addAction(INTENT_ACTION_SOS_KEY_RG720);
        // An intent matches a filter only if each of its categories is in the filter, so adding
        // this category lets headset broadcasts that carry it through. Intents with no category
        // still match.
        intentFilter.addCategory(INTENT_CATEGORY_BT);
        intentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        return DeviceModels.isRuggear();
    }

    /**
     * Returns true only when a TALK or SOS headset event with value 0 or 1 reached a non-null
     * listener. Every other intent returns false so onReceive can try the SOS actions, including
     * one with no extras or with a first argument that is not a String.
     */
    private boolean onReceiveBT(final Intent intent) {
        boolean handled = false;
        final String action = intent.getAction();
        Debugger.i(TAG, "BT Broadcast received: " + action);
        if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
            Bundle extras = intent.getExtras();
            Object[] args = (extras != null) ?
                    (Object[]) extras.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS) : null;

            String eventName = null;
            if (args != null && args.length > 0 && args[0] instanceof String) {
                eventName = (String)args[0];
            }
            Debugger.i(TAG, "BT Broadcast received: eventName: " + eventName);

            if (eventName != null && eventName.equals(TALK_STRING_BT)) {
                // A missing second argument counts as 0, so an args array holding only "TALK" is
                // taken as a release. For example, {"TALK", 1} gives value 1 and buttonPress.
                int value = (args.length > 1) ? (int)args[1] : 0;
                Debugger.i(TAG, "BT PTT Broadcast received: eventName: " + value);
                if (pttListener == null) {
                    return handled;
                }
                if(value == 1) {
                    // pttListener is null-checked above, like
                    // emergencyActionListener below.
                    pttListener.buttonPress();
                } else if(value == 0) {
                    pttListener.buttonRelease();
                } else {
                    // this is bad
                    return handled;
                }
                handled = true;
            }
            else if (eventName != null && eventName.equals(SOS_STRING_BT)) {
                // Decoded the same way as TALK: {"SOS", 0} and {"SOS"} both call
                // emergencyButtonRelease.
                int value = (args.length > 1) ? (int)args[1] : 0;
                Debugger.i(TAG, "BT SOS Broadcast received: eventName: " + value);
                if (emergencyListener == null) {
                    return handled;
                }
                if(value == 1) {
                    emergencyListener.emergencyButtonPress();
                } else if(value == 0) {
                    emergencyListener.emergencyButtonRelease();
                } else {
                    // this is bad
                    return handled;
                }
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Debugger.i(TAG, "Broadcast received: " + intent.getAction());

        // if the event was handled in onReceiveBT, we're done.
        // otherwise fall-through to check for SOS_BUTTON events
        if (onReceiveBT(intent)) {
            return;
        }

        // Checked only after the headset path, so a missing emergency action listener does not
        // block TALK and SOS headset events.
        if (emergencyActionListener == null) {
            return;
        }

        final String action = intent.getAction();
        // These actions carry no press or release state, so each such broadcast fires one
        // emergencyActionFired call.
        if (action != null && (action.equals(INTENT_ACTION_SOS_KEY) ||
                action.equals(INTENT_ACTION_SOS_KEY_RG720))) {
            emergencyActionListener.emergencyActionFired();
        }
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
        return true;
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
