/*
 * Static helpers for Android notification channels. One returns an existing channel by id, or
 * creates and registers a new one. The other opens the system notification settings screen, either
 * for one channel or for the whole app. Both do nothing before Android 8.0, where createChannel
 * returns null.
 */
package com.milalia.eptt.android.common.ui.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public final class NotificationChannelHelper {
    @TargetApi(Build.VERSION_CODES.O)
    public static final NotificationChannel createChannel(Context context, String id, String name, String descr, int importance, boolean showBadge) {
        NotificationChannel result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            try {
                // Any failure in the lookup is swallowed, and the code falls through to creating
                // the channel.
                result = nm.getNotificationChannel(id);
            } catch (Exception ignore) {
                // treated as no existing channel
            }
            // An existing channel is returned unchanged, so name, description, importance and
            // badge apply only when the channel is first created.
            if (result == null) {
                result = new NotificationChannel(id, name, importance);
                result.setDescription(descr);
                result.setShowBadge(showBadge);
                nm.createNotificationChannel(result);
            }
        }
        return result;
    }

    /**
     * Open notification listing of the given id. If id is null, open the app-wide listing.
     * Otherwise open only the specified id.
     * @param context the context to use for launching the settings activity
     * @param channelId the channel id to open
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static final void openChannelSettings(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A null channelId selects the app-wide screen, and the channel extra is then omitted.
            String action = channelId != null ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS : Settings.ACTION_APP_NOTIFICATION_SETTINGS;
            Intent intent = new Intent(action);
            String pkgName = context.getPackageName();
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, pkgName);
            if (channelId != null) {
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            }
            context.startActivity(intent);
        }
    }
}
