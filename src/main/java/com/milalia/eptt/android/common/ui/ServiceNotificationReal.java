/*
 * Drives the service's user-facing notifications: the foreground status notification, missed-call
 * and software-update notifications, and extras that depend on the device model, such as a
 * front-screen ticker, LED patterns and audio-route toasts. setCoreService must run first. It
 * stores the service and creates the intent factory, the status builder and whichever optional
 * helpers the model needs; the other methods use these and check the optional ones for null.
 * Message counts are forwarded to a MessageNotifier that is given this object. On UR7 Row devices
 * the PTT call methods replace the foreground notification and set isInCall, which makes
 * statusUpdate skip its own foreground update until the call ends.
 */
package com.milalia.eptt.android.common.ui;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.ui.notification.AudioRouteToast;
import com.milalia.eptt.android.common.ui.notification.ExternalDisplayNotifier;
import com.milalia.eptt.android.common.ui.notification.FrontScreen;
import com.milalia.eptt.android.common.ui.notification.GalmerioFrontScreen;
import com.milalia.eptt.android.common.ui.notification.LedNotifier;
import com.milalia.eptt.android.common.ui.notification.LedPatterns;
import com.milalia.eptt.android.common.ui.notification.MessageNotificationStyle;
import com.milalia.eptt.android.common.ui.notification.MessageNotifier;
import com.milalia.eptt.android.common.ui.notification.PendingIntentFactory;
import com.milalia.eptt.android.common.ui.marker.style.MarkerStyle;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.ServiceNotification;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.util.Arrays;
import java.util.List;

public class ServiceNotificationReal implements ServiceNotification {
    /**
     * Timeout in milliseconds for the wake lock taken in lightUpScreen; the timed acquire releases
     * the lock by itself, so no release call is needed.
     */
    protected static final int NOTIFY_WAKE_LOCK_DURATION = 10000;   // 10 seconds

    public static final String ANDROID_MARKET_URL_BASE = "market://details?id=";

    protected static String TAG = "SNR";

    protected CoreService service;
    /**
     * Delegate for message notifications, a MessageNotifier created in setCoreService with this
     * object passed in; messageNotify forwards every call to it.
     */
    protected ServiceNotification notification;
    /**
     * The last icon, text resource and duty mode shown by statusUpdate, kept only to log each
     * transition; -1 means statusUpdate has not run yet.
     */
    protected int notificationIcon = -1;
    protected int notificationMessage = -1;
    protected int notificationDutyMode = -1;
    /**
     * Activity class opened by the content intents of the status, call and missed-call
     * notifications, taken from the service.
     */
    protected Class<?> uiCallClass;

    // Optional notification support
    private MessageNotificationStyle msgNotifyStyleFactory;
    private PendingIntentFactory intentFactory;
    /**
     * Only one of the two builders is created, chosen by DeviceModels.isAlpsModernSdk() in
     * setCoreService. The same test picks the builder again in statusUpdate, and the LED notifier
     * is handed the same instance.
     */
    private Notification.Builder statusNotificationBuilder;
    private NotificationCompat.Builder statusNotificationBuilderCompat;
    /**
     * Null unless the device model has a front screen that reports itself active.
     */
    private FrontScreen frontScreen;

    /**
     * Created only on the Alps N50/Telo 390 and N58/N59 models and null elsewhere, so every use
     * checks for null.
     */
    protected LedNotifier led;
    private AudioRouteToast speakerModeNotifier;
    // True when in call
    protected boolean isInCall;

    public MessageNotificationStyle getMsgNotifyStyleFactory() {
        return msgNotifyStyleFactory;
    }

    public PendingIntentFactory getIntentFactory() {
        return intentFactory;
    }

    /**
     * Builds the call-status line for the UR7 Row call notification. Status 0, 2 and 3 select a
     * string resource. For 3 a non-null title is prefixed, e.g. title "Team A" gives "Team A "
     * followed by the talking text, while a null title gives the receiving text. Any other status
     * returns the empty string.
     */
    protected String getPttCallStatusTitle(final int callStatus, final String title) {

        String result = "";
        switch (callStatus) {
            case 0:
                result = String.valueOf(service.getText(StringIds.call_idle));
                break;
            case 2:
                result = String.valueOf(service.getText(StringIds.transmitting));
                break;
            case 3:
                if (title != null) {
                    result = title + " " + service.getText(StringIds.talking);
                } else {
                    result = String.valueOf(service.getText(StringIds.receiving));
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Turns the screen on only when it is off, by acquiring a full wake lock that causes wakeup;
     * with ON_AFTER_RELEASE the screen stays on briefly after the 10 second timeout ends the lock.
     */
    public void lightUpScreen() {
        final PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        final boolean isScreenOn = pm.isScreenOn();
        Debugger.i(TAG, "lightUpScreen: " + isScreenOn);

        if (pm != null && !isScreenOn) {

            final PowerManager.WakeLock wl =
                    pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ON_AFTER_RELEASE
                            , ":EpttNotificationLock");
            wl.acquire(NOTIFY_WAKE_LOCK_DURATION);
        }
    }

    @Override
    public void messageNotify(final int newMsgCount, final int missedCount,
            final List<MessageMetaData> ggStatus, final boolean accessibilitySelected) {
        // Nothing is shown on the Alps N50, not even the MessageNotifier's notification.
        if (DeviceModels.isAlpsN50()) {
            return;
        }
        notification.messageNotify(newMsgCount, missedCount, ggStatus, accessibilitySelected);

        // The ticker prefers the new-message count; the missed count is shown only when there are
        // no new messages. Both use the new-message strings, singular for a count of 1, e.g.
        // newMsgCount 3 gives "3", two spaces and the plural text. With both counts zero no ticker
        // is shown.
        if (null != frontScreen) {
            String notificationText = "";

            if (newMsgCount > 0) {
                notificationText += newMsgCount + "  "
                        + (newMsgCount > 1 ? service.getString(StringIds.new_msgs)
                                : service.getString(StringIds.new_msg));
                frontScreen.showTicker(notificationText);
            } else if (missedCount > 0) {
                notificationText += missedCount + " "
                        + (missedCount > 1 ? service.getString(StringIds.new_msgs)
                                : service.getString(StringIds.new_msg));
                frontScreen.showTicker(notificationText);
            }
        }
    }

    @Override
    public void missedCallNotify(final CallHistEntry entry) {
        if (DeviceModels.isAlpsN50()) {
            return;
        }
        // Without a configuration, notifying for all missed calls is treated as on.
        final Configuration config = service.getConfiguration();
        final boolean missedCallsNotify = config != null ? config.notifyForAllMissedCalls.use : true;
        // Holds service.isHistoryAvailable(); it feeds both the posting condition and the PTT
        // state set at the end.
        boolean isInBackground = service.isHistoryAvailable();

        Debugger.i(TAG, "missedCallNotify mo=" + entry.mobileOriginated
               + ", missed=" + entry.missed + ", inBg=" + isInBackground + ", nfamc=" + missedCallsNotify
               + ", bgCallNot=" + service.isReady());
        // Posts only for incoming calls marked missed that have participants and an originator,
        // and then only if history is unavailable, all missed calls are to be notified, or the
        // service is not ready. For example, history available, the setting off and the service
        // ready means no notification.
        if (!entry.mobileOriginated && entry.missed && entry.participants != null && entry.originator != null
        && (!isInBackground || missedCallsNotify || !service.isReady())) {
            ListHelper.EntryInfo origInfo = ListHelper.parseName(entry.originator.username, 0);
            Debugger.s(TAG, "missedCallNotify, from: " + entry.originator.username);
            String contentTitle = service.getString(StringIds.missed) + " " +
                    service.getString(StringIds.app_name) + " " + service.getString(StringIds.call);

            // Entries with callType 0 are named by NameFormatter from the whole entry; other types
            // use the name parsed from the originator's username.
            final String contentText = service.getString(StringIds.missed_call_from) + " " +
                    (entry.callType == 0 ? NameFormatter.formatCallHistoryName(entry) : origInfo.name);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "channel.calls");
            final NotificationManager nm = (NotificationManager) (service
                    .getSystemService(Context.NOTIFICATION_SERVICE));
            final int icon = StatusResources.missed_call;
            final Intent missedIntent = new Intent(service, uiCallClass);
            missedIntent.putExtra("com.milalia.eptt.android.ViewHandlerActivity.RECENTS", true);

            // Request code 0 with FLAG_CANCEL_CURRENT cancels any matching earlier pending intent
            // before this one is made, and FLAG_ONE_SHOT lets it fire once.
            PendingIntent contentIntent = PendingIntent.getActivity(service, 0,
                    missedIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            final boolean isMessagingEnabled = config != null && config.featureKeys[7];
            builder.setCategory("call");
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // The PTT and message actions are added only for entries with at least two
            // participants whose first two are non-null; other entries get a notification without
            // actions.
            if (entry.participants != null && entry.participants.size() > 1
                    && entry.participants.get(0) != null && entry.participants.get(1) != null) {
                final String ownName = config != null ? config.username : null;
                final int ownId = (config != null) ? config.userId : -1;
                // The array starts with one slot per participant and is trimmed afterwards to the
                // entries that are not the own user.
                MessageReceiver[] macroTarget = new MessageReceiver[entry.participants.size()];
                int index = 0;
                for (int i = 0; i < entry.participants.size(); i++) {
                    // restricting self...
                    if (!ListHelper.isSameUser(entry.participants.get(i), ownId, ownName)) {
                        macroTarget[index] = new MessageReceiver(entry.participants.get(i).userId, entry.participants.get(i).username);
                        index++;
                    }
                }
                // Trims to the filled slots, e.g. participants [own user, A, B] leave index 2, so
                // the target becomes [A, B]; if every participant is the own user the array is
                // empty.
                macroTarget = Arrays.copyOf(macroTarget, index);
                builder.addAction(StatusResources.notification_action_contact,
                        service.getString(StringIds.ptt),
                        intentFactory.getStartCallIntent(macroTarget, null, 5, 201));
                // The message action also needs isMessagingEnabled, which is false when there is
                // no configuration.
                if (isMessagingEnabled) {
                    builder.addAction(StatusResources.notification_action_msg,
                            service.getString(StringIds.message),
                            intentFactory.getSendMessageIntent(macroTarget, null, null, null, 5, 200));
                }
            }

            builder.setContentTitle((CharSequence) contentTitle);
            builder.setContentText((CharSequence) contentText);
            builder.setSmallIcon(icon);
            builder.setDefaults(2);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(contentIntent);

            // This local shadows the notification field that holds the MessageNotifier.
            final Notification notification = builder.build();
            // Assigned after build, so it replaces the defaults set on the builder above.
            notification.defaults = 0xFFFFFFFF;
            // Make this notification automatically dismissed when the
            // user swipes it open.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Posted under id 5, so a newer missed call replaces the previous notification instead
            // of adding another.
            nm.notify(5, notification);
            // PTT is enabled only when history is available and the all-missed-calls setting is
            // off, which under the posting condition above means the service was not ready.
            service.setPttEnabled(isInBackground && !missedCallsNotify);
        }
    }

    @Override
    public void notifyEarpieceMode() {
        // Only the Bluebird RP350 gets this notifier; on other models both audio-route calls do
        // nothing.
        if (speakerModeNotifier != null) {
            speakerModeNotifier.showEarpieceToast();
        }
    }

    @Override
    public void notifySpeakerMode() {
        if (speakerModeNotifier != null) {
            speakerModeNotifier.showSpeakerToast();
        }
    }

    @Override
    public void pttKeyPressed() {
        if (led != null) {
            // The LED reacts to PTT presses only on N50, N58 and N59, although Telo 390 devices
            // also get an LED notifier.
            if (DeviceModels.isAlpsN50N58N59()) {
                led.onPttKeyPressed();
            }
        }
    }

    @Override
    public void endPttCall(final int idx) {
        if (null != frontScreen) {
            frontScreen.endPttCall(idx);
        }
        if (led != null) {
            led.refresh();
        }

        // For UR7 Row only
        if (DeviceModels.isUr7Row()) {
            // Clearing the flag lets the next statusUpdate rebuild the foreground status
            // notification; until then the call-ended notification built here is the foreground
            // one.
            isInCall = false;
            int imgId = IdMapperHolder.mapToInternal(StatusResources.status_normal);
            String title = service.getText(StringIds.call_ended).toString();
            Debugger.i(TAG, title);

            Intent notificationIntent = new Intent(service, uiCallClass);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing pending intent
            // instead of creating another.
            PendingIntent contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "channel.calls");
            builder.setContentTitle((CharSequence) title);
            builder.setSmallIcon(imgId);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(contentIntent);
            Notification notification = builder.build();
            // Replaces the service's foreground notification with the call-ended one.
            service.startForegroundNotification(notification);
        }
    }

    @Override
    public void sessionUpdate(int state) {
        if (led != null) {
            led.onSessionState(state);
        }
    }

    @Override
    @TargetApi(26)
    public void setCoreService(final CoreService service) {
        // Must run before any other method: every other method reads service, and statusUpdate and
        // missedCallNotify need the builders and intent factory created here.
        this.service = service;

        uiCallClass = service.getUiCallClass();

        msgNotifyStyleFactory = new MessageNotificationStyle(service);
        intentFactory = new PendingIntentFactory(service);

        // The builder not chosen stays null, so any code that touches a builder has to repeat the
        // same isAlpsModernSdk test.
        if (DeviceModels.isAlpsModernSdk()) {
            statusNotificationBuilder = new Notification.Builder(service, "channel.status");
        } else {
            statusNotificationBuilderCompat = new NotificationCompat.Builder(service, "channel.status");
        }

        Debugger.i(TAG, "setCoreService: " + Build.VERSION.SDK_INT);

        // The MessageNotifier gets this object and its own service reference; messageNotify
        // depends on it being set here.
        notification = new MessageNotifier(this);
        notification.setCoreService(service);

        // Of the two Galmerio models, only the E4710 gets the front screen.
        if (DeviceModels.isGalmerioE4710OrE4610()
                && !DeviceModels.isGalmerioE4610()) {
            // Each candidate front screen is kept only if isActive() reports true; otherwise the
            // field goes back to null and callers skip it.
            frontScreen = new GalmerioFrontScreen(service);
            frontScreen = frontScreen.isActive() ? frontScreen : null;
            Debugger.i(TAG, "Use Galmerio Front Screen: " + frontScreen);
        } else if (DeviceModels.isSonim()) {
            frontScreen = new ExternalDisplayNotifier(service);
            frontScreen = frontScreen.isActive() ? frontScreen : null;
            Debugger.i(TAG, "Use Sonim Front Screen: " + frontScreen);
        }

        // Telo 390 devices use MarkerStyle patterns and the other listed Alps models the default
        // LedPatterns; the notifier gets whichever status builder was created above.
        if (DeviceModels.isAlpsN50OrTelo390() || DeviceModels.isAlpsN58OrN59()) {
            final LedPatterns patterns;
            if (DeviceModels.isTelo390Device()) {
                patterns = new MarkerStyle();
            } else {
                patterns = new LedPatterns();
            }
            if (DeviceModels.isAlpsModernSdk()) {
                led = new LedNotifier(service, patterns, statusNotificationBuilder);
            } else {
                led = new LedNotifier(service, patterns, statusNotificationBuilderCompat);
            }
        }

        if (DeviceModels.isBluebirdRp350()) {
            speakerModeNotifier = new AudioRouteToast(service);
        }
    }

    public void setLights(final int on_color, final int on_ms, final int off_ms) {
        DeviceModels.hasNotificationLights();
    }

    @Override
    public void softwareUpdateNotify(final int remote_version, final boolean force) {
        // remote_version and force are only logged; the notification is the same either way.
        Debugger.i(TAG, "softwareUpdateNotify, version=" + remote_version + ", fatal: " + force
                + ", package: " + service.getPackageName());
        final NotificationManager nm = (NotificationManager) (service
                .getSystemService(Context.NOTIFICATION_SERVICE));
        // The title is the sw_update_notify resource formatted with the application name, both
        // looked up through the external id mapping.
        final String appName = service.getString(IdMapperHolder.mapToExternal(StringIds.app_name));
        final String title = String.format(service.getString(IdMapperHolder
                .mapToExternal(StringIds.sw_update_notify)), appName);
        final int icon = IdMapperHolder.mapToInternal(StatusResources.software_update);

        // Tapping opens the store details page for this app's package name.
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(ANDROID_MARKET_URL_BASE + service.getPackageName()));
        final PendingIntent contentIntent = PendingIntent.getActivity(service, 0,
                intent, PendingIntent.FLAG_IMMUTABLE);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, "channel.status");
        notificationBuilder.setContentTitle((CharSequence) title);
        notificationBuilder.setContentText(service.getText(StringIds.sofwate_update_notify));
        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentIntent(contentIntent);

        final Notification notification = notificationBuilder.build();
        notification.defaults = 0xFFFFFFFF;
        // Make this notification automatically dismissed when the
        // user swipes it open.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Posted under id 3, apart from the missed-call id 5, so a newer update notice replaces
        // the older one.
        nm.notify(3, notification);
    }

    @Override
    public void startPttCall(final int status, final String title,
            final int dupType, final String dupNumber,
            final boolean inCallAlert, final boolean highPriority) {
        if (null != frontScreen) {
            frontScreen.startPttCall(status, title, dupType, dupNumber, inCallAlert, highPriority);
        }
        if (led != null) {
            led.reset();
        }

        // For UR7 Row only
        if (DeviceModels.isUr7Row()) {

            // While set, statusUpdate stops replacing the foreground call notification.
            isInCall = true;
            Debugger.i(TAG, "PTT call initiated by " + dupNumber);

            int imgId = IdMapperHolder.mapToInternal(StatusResources.status_normal);
            Debugger.i(TAG, title);

            Intent notificationIntent = new Intent(service, uiCallClass);
            PendingIntent contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "channel.calls");
            builder.setContentTitle((CharSequence) title);
            builder.setSmallIcon(imgId);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(contentIntent);

            Notification notification = builder.build();
            // Replaces the foreground status notification with one titled by the call title.
            service.startForegroundNotification(notification);
        }
    }

    @Override
    public void statusUpdate(final Status status, final int dutyMode) {
        // Starts from the normal icon and text; ERROR and DND switch both, and any other status
        // keeps the normal pair.
        final Configuration config = service.getConfiguration();
        Status internalStatus = status;
        int imgId = IdMapperHolder.mapToInternal(StatusResources.status_normal);
        int textId = StringIds.normal;

        if (status == Status.ERROR) {
            Debugger.i(TAG, "set error status icon");
            internalStatus = Status.ERROR;
            imgId = StatusResources.status_error;
            textId = StringIds.offline;
        } else if (status == Status.DND) {
            Debugger.i(TAG, "set dnd status icon");
            internalStatus = Status.DND;
            imgId = StatusResources.status_dnd;
            textId = StringIds.dnd;
        }

        String title = service.getString(textId);
        // Duty mode 0 adds the off-duty suffix. For example, user u1 in DND with duty mode 0 gives
        // "u1 - ", the dnd text, " (", the off-duty text and ")"; without a configuration the "u1
        // - " prefix is dropped.
        if (dutyMode == 0) {
            title += " (" + service.getString(StringIds.offduty) + ")";
        }
        final String text = (config != null ? config.username + " - " : "") + title;

        Debugger.s(TAG, "NotificationChange: icon " + notificationIcon + "->"
                + imgId + ", message " + notificationMessage + "->" + textId +
                ", dutyMode " + notificationDutyMode + "->" + dutyMode + ", " + text);
        notificationIcon = imgId;
        notificationMessage = textId;
        notificationDutyMode = dutyMode;
        // appName is used only as the legacy title; on Galmerio E4710/E4610 the status text is
        // appended to it.
        String appName = service.getString(StringIds.app_name);
        if (DeviceModels.isGalmerioE4710OrE4610()) {
            appName += " - " + service.getString(textId);
        }

        // Skipped on UR7 Row during a call so the call notification stays in the foreground; the
        // front screen below is still updated.
        if (!(DeviceModels.isUr7Row() && isInCall)) {
            Intent notificationIntent = new Intent(service, uiCallClass);
            PendingIntent contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (DeviceModels.isAlpsModernSdk()) {
                statusNotificationBuilder.setSmallIcon(imgId).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent);
            } else {
                statusNotificationBuilderCompat.setSmallIcon(imgId);
                statusNotificationBuilderCompat.setWhen(System.currentTimeMillis());
                statusNotificationBuilderCompat.setContentIntent(contentIntent);
            }
            // On legacy Android the title is the app name and the text is the user and status;
            // otherwise the whole user-and-status string becomes the title. The legacy branch
            // always writes to the compat builder.
            if (DeviceModels.isLegacyAndroid()) {
                statusNotificationBuilderCompat.setContentTitle((CharSequence) appName);
                statusNotificationBuilderCompat.setContentText((CharSequence) text);
            } else {
                if (DeviceModels.isAlpsModernSdk()) {
                    statusNotificationBuilder.setContentTitle(text);
                } else {
                    statusNotificationBuilderCompat.setContentTitle((CharSequence) text);
                }
            }

            if (DeviceModels.isAlpsN50OrTelo390() || DeviceModels.isAlpsN58OrN59()) {
                if (led != null) {
                    led.onStatusUpdate(status);
                }
            }

            final Notification notification;
            if (DeviceModels.isAlpsModernSdk()) {
                notification = statusNotificationBuilder.getNotification();
            } else {
                notification  = statusNotificationBuilderCompat.build();
            }

            // The rebuilt notification is handed to the service as its foreground notification on
            // every status update outside a UR7 Row call.
            service.startForegroundNotification(notification);
        }

        if (null != frontScreen) {
            frontScreen.updateStatus(1, imgId);
        }
    }

    @Override
    public void tryAgain() {
      
    }

    public void updateAvailable(boolean updateAvailable) {
        if (led != null) {
            led.setUpdateAvailable(updateAvailable);
        }
    }

    @Override
    public void updatePttCall(final int callStatus, final String title,
            final boolean fromModem, final boolean highPriorityGiven) {
        if (null != frontScreen) {
            frontScreen.updatePttCall(callStatus, title, fromModem, highPriorityGiven);
        }

        if (led != null) {
            // The LED follows the same callStatus value that the front screen receives.
            led.onFloorState(callStatus);
        }

        // For only UR7 Row
        if (DeviceModels.isUr7Row()) {
            Debugger.i(TAG, "Update PTT call");
            int imgId = IdMapperHolder
                    .mapToInternal(StatusResources.status_normal);

            String text;
            // Statuses other than 0, 2 and 3 give an empty title here.
            text = getPttCallStatusTitle(callStatus, title);

            Debugger.i(TAG, text);

            Intent notificationIntent = new Intent(service, uiCallClass);
            PendingIntent contentIntent = PendingIntent.getActivity(service, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "channel.calls");
            builder.setContentTitle((CharSequence) text);
            builder.setSmallIcon(imgId);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(contentIntent);

            final Notification notification = builder.build();
            // Replaces the foreground notification with the updated call status.
            service.startForegroundNotification(notification);
        }
    }
}
