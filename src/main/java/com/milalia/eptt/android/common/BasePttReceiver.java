/*
 * Base for PTT receivers that keeps the PTT and emergency-action listeners per instance, each
 * replaced by the next registration. Subclasses supply the manufacturer check, the intent filter
 * to register with, and a Context through setContext.
 */
package com.milalia.eptt.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class BasePttReceiver extends BroadcastReceiver implements GenericPttButton {

    /**
     * Per-instance fields, so a receiver created afresh by the system has none of these set.
     */
    protected PttListener pttListener = null;
    protected OtherEventListener otherEventListener = null;
    protected EmergencyActionListener emergencyActionListener = null;

    @Override
    public void registerEmergencyActionListener(EmergencyActionListener listener) {
        emergencyActionListener = listener;
    }

    //Stub here
    @Override
    public void registerEmergencyListener(EmergencyListener listener) {
    }

    public void registerOtherEventListener(OtherEventListener listener) {
    }

    @Override
    public void registerPttListener(PttListener listener) {
        pttListener = listener;
    }

    public abstract boolean isManufacturerMatch();
    public abstract IntentFilter getIntentFilter();
    public abstract void setContext(Context context);
}
