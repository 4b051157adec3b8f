/*
 * Base broadcast receiver for hardware buttons that keeps its listeners in static fields. Every
 * instance, including those the system creates per broadcast, therefore shares the listeners last
 * registered through any instance. Subclasses decide whether the manufacturer matches.
 */
package com.milalia.eptt.android.common;

import android.content.BroadcastReceiver;

public abstract class BaseButtonReceiver extends BroadcastReceiver implements GenericPttButton {

    /**
     * Static and shared by all subclasses, so registering through one instance replaces the
     * listener for every instance.
     */
    protected static PttListener pttListener = null;
    protected static EmergencyListener emergencyListener = null;
    protected static EmergencyActionListener emergencyActionListener = null;
    protected static OtherEventListener otherEventListener = null;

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
}
