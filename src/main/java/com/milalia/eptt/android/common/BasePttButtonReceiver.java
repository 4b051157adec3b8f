/*
 * PTT button receiver base that keeps its four listeners per instance rather than statically. The
 * listeners must therefore be given to the very instance that receives the broadcasts. Each
 * register call replaces the previous listener. Subclasses supply the manufacturer check and the
 * intent filter.
 */
package com.milalia.eptt.android.common;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class BasePttButtonReceiver extends BroadcastReceiver implements GenericPttButton {

    /**
     * A new instance starts with all four listeners null until they are registered.
     */
    protected PttListener pttListener = null;
    protected EmergencyListener emergencyListener = null;
    protected EmergencyActionListener emergencyActionListener = null;
    protected OtherEventListener otherEventListener = null;

    public void registerEmergencyActionListener(EmergencyActionListener listener) {
        emergencyActionListener = listener;
    }

    public void registerEmergencyListener(EmergencyListener listener) {
        emergencyListener = listener;
    }

    public void registerOtherEventListener(OtherEventListener listener) {
        otherEventListener = listener;
    }

    public void registerPttListener(PttListener listener) {
        pttListener = listener;
    }

    public abstract boolean isManufacturerMatch();
    public abstract IntentFilter getIntentFilter();
}
