/*
 * Launches the app's UI activity when a hardware PTT key broadcast arrives while the core service
 * is not running. The activity class is not fixed in code; it is read from the uiCallClass
 * meta-data entry of the application manifest.
 */
package com.milalia.eptt.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.milalia.eptt.jcommon.Debugger;

public class StartupButtonReceiver extends BroadcastReceiver {

    /**
     * Throws if the meta-data entry is missing or names no loadable class, and the caller logs any
     * such failure. FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
     * activity.
     */
    private void launchUiActivity(Context context) throws Exception {
        Log.i("ESCHAT", "SSBR try to start app");
        ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
        String uiCallClassName = appInfo.metaData.getString("uiCallClass");
        Class uiCallClass = Class.forName(uiCallClassName);
        Log.i("ESCHAT", "SSBR getMetaDataString: uiCallClass: " + uiCallClassName);
        Intent launchIntent = new Intent(context, uiCallClass);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
        context.startActivity(launchIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logs the action only while no Debugger instance exists.
        if (Debugger.getInstance() == null) {
            Log.i("ESCHAT", "SSBR Broadcast received: " + intent.getAction());
        }
        boolean isRunning = ServiceUtils.isServiceRunning(context);
        // A running service means the app is already active, so the broadcast is ignored.
        if (!isRunning) {
            String action = intent.getAction();
            if (action != null) {
                // Launch the UI on a Sonim PTT key-up, or on a Knox hard key report for key code 1015
                if (action.equalsIgnoreCase("com.sonim.intent.action.PTT_KEY_UP")
                        || ((action.equalsIgnoreCase("com.samsung.android.knox.intent.action.HARD_KEY_REPORT")
                            || action.equalsIgnoreCase("com.samsung.android.knox.intent.action.HARD_KEY_PRESS"))
                        && intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 0) == 1015
                        && intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", 0) == 2)) {
                    // Missing extras default to 0, so a hard-key intent without key code 1015 and
                    // report type 2 never matches; actions are compared case-insensitively.
                    try {
                        launchUiActivity(context);
                    } catch (Exception e) {
                        Log.e("ESCHAT", "SSBR uiCallClass not specified or class not found or "
                                + "could not launch activity");
                    }
                }
            }
        }
    }
}
