/*
 * Handles the core alarm broadcast. It first forwards the alarm to the statically registered
 * scheduler, if one is set. It then starts the core service if the service was not running when
 * the broadcast arrived. Other actions are ignored.
 */
package com.milalia.eptt.android.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.milalia.eptt.android.common.messagecache.TimerScheduler;

public class AlarmReceiver extends BroadcastReceiver {

    protected static TimerScheduler listener;

    public static void setListener(TimerScheduler coreContext) {
        AlarmReceiver.listener = coreContext;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked before the alarm is handled, so the start decision reflects the service state
        // when the broadcast arrived.
        boolean isServiceRunning = ServiceUtils.isServiceRunning(context);
        Log.w("ESCHAT", "AR: onReceive: " + context + ", " + isServiceRunning);
        if (intent != null && intent.getAction() != null
                && intent.getAction().equals("com.milalia.eptt.android.common.core.ALARM")) {
            if (listener != null) {
                listener.handleAlarmIntent();
            }
            if (!isServiceRunning) {
                Log.w("ESCHAT", "AR: CoreService not running. Start it: " + Build.VERSION.SDK_INT);
                CoreService.checkKeyStoreAndStart(context, false);
            }
        }
    }
}
