package com.milalia.eptt.android.service;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Service checks run through ActivityManager.
 */
public final class ServiceUtils {
    /**
     * Checks if the CoreService is already running or not
     *
     * @param context context in which to get system service and check which services are running
     * @return true if CoreService is currently running
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningServices is deprecated and may list only the caller's own services on newer
        // platforms.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CoreService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
