/*
 * Reads the system notification interruption filter and reports whether Do Not Disturb restricts
 * notifications. Below API 23 (M) neither check queries the system: getInterruptionFilter returns
 * -1 and isDoNotDisturbOn returns false.
 */
package com.milalia.eptt.android.service;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.M)
class DoNotDisturbHelper {

    static int getInterruptionFilter(Context context) {
        // -1 is the result when the API level is too low or no NotificationManager is returned; it
        // matches none of the filters tested below.
        int filter = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                filter = notificationManager.getCurrentInterruptionFilter();
            }
        }
        return filter;
    }

    static boolean isDoNotDisturbOn(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int filter = getInterruptionFilter(context);
            // NONE, ALARMS and PRIORITY count as on; ALL, UNKNOWN and the -1 fallback count as
            // off.
            if (filter == NotificationManager.INTERRUPTION_FILTER_NONE
                    || filter == NotificationManager.INTERRUPTION_FILTER_ALARMS
                    || filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
                return true;
            }
        }
        return false;
    }
}
