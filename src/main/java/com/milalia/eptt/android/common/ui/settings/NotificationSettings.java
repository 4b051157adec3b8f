/*
 * Builds one settings intent: with a channel id it targets that channel's page, otherwise the
 * app's page, and it always names this app's package.
 */
package com.milalia.eptt.android.common.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system notification settings of this app, or of one of its channels when a channel id
 * is given.
 */
public class NotificationSettings {

    public static void open(Activity activity, String channelId) {
        Intent intent = new Intent(channelId != null ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                : Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        if (channelId != null) {
            // Only the channel action reads EXTRA_CHANNEL_ID, so the extra is added just in that
            // case.
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        }
        activity.startActivity(intent);
    }
}
