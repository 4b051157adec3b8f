/*
 * Keeps every setting in static fields, so all instances share one in-memory state; each setter
 * only records its argument for the matching getter, and the constructor ignores its context.
 */
package com.sonim.pttapi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Sonim PTT API's manager (the device's external display and PTT key service): every
 * instance talks to the one device, which keeps the app status icon and the messages shown on the
 * external display, whether the display is kept on, whether a PTT call is in progress, and the package
 * and class of the PTT app the key goes to.
 */
public class PTTManager {
    private static final Map<Integer, Bundle> messages = new ConcurrentHashMap<>();
    private static volatile Drawable appStatus;
    private static volatile boolean displayOn;
    private static volatile boolean callInProgress;
    private static volatile String pttPackageName;
    private static volatile String pttClassName;

    public PTTManager(Context context) {
    }

    public void showExtDispAppStatus(Drawable status) {
        appStatus = status;
    }

    public void showExtDispMessage(int id, Bundle message) {
        messages.put(id, message);
    }

    public void removeExtDispMessage(int id) {
        messages.remove(id);
    }

    public void keepExtDisplayOn(boolean on) {
        displayOn = on;
    }

    public void setPttCallInProgress(boolean inProgress) {
        callInProgress = inProgress;
    }

    public void setPttPackageName(String packageName) {
        pttPackageName = packageName;
    }

    public void setPttClassName(String className) {
        pttClassName = className;
    }

    // the device's side: what the external display shows and what the PTT key service was told

    public Bundle getExtDispMessage(int id) {
        return messages.get(id);
    }

    public Drawable getExtDispAppStatus() {
        return appStatus;
    }

    public boolean isExtDisplayOn() {
        return displayOn;
    }

    public boolean isPttCallInProgress() {
        return callInProgress;
    }

    public String getPttPackageName() {
        return pttPackageName;
    }

    public String getPttClassName() {
        return pttClassName;
    }
}
