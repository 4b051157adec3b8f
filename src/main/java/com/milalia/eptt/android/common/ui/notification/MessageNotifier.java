/*
 * Implements ServiceNotification but acts only on messages: every method besides setCoreService
 * and messageNotify has an empty body. setCoreService must be called first, because it stores the
 * service, reads the activity class used for the content intent and creates the status, message
 * and call channels. messageNotify either cancels notification id 2 or posts one summary
 * notification on "channel.messages". That notification carries message counts, the configured
 * username, quick actions when there is exactly one message, and a style and intents supplied by
 * the ServiceNotificationReal given to the constructor.
 */
package com.milalia.eptt.android.common.ui.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.milalia.eptt.android.common.ui.ServiceNotificationReal;
import com.milalia.eptt.android.common.ui.StatusResources;
import com.milalia.eptt.android.common.ui.StringIds;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.ServiceNotification;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;

import java.util.List;

public class MessageNotifier implements ServiceNotification {
    private Class<?> callActivity;
    private CoreService coreService;
    /**
     * Supplies the intent factory, the message style factory and the screen wake-up used by
     * messageNotify.
     */
    private ServiceNotificationReal real;

    public MessageNotifier(ServiceNotificationReal real) {
        this.real = real;
    }

    @Override
    public void endPttCall(int status) {
    }

    @Override
    public void setCoreService(CoreService coreService) {
        this.coreService = coreService;
        // messageNotify reads callActivity and coreService, so calling it before this method fails
        // with a NullPointerException.
        this.callActivity = coreService.getUiCallClass();
        NotificationChannelHelper.createChannel(coreService, "channel.status", coreService.getString(StringIds.statusChannelName), coreService.getString(StringIds.statusChannelDescription), 2, false);
        // The id "channel.messages" must match the channel id the builder in messageNotify uses.
        NotificationChannelHelper.createChannel(coreService, "channel.messages", coreService.getString(StringIds.newMessageChannelName), coreService.getString(StringIds.newMessageChannelDescription), 4, true);
        NotificationChannelHelper.createChannel(coreService, "channel.calls", coreService.getString(StringIds.missedCallChannelName), coreService.getString(StringIds.missedCallChannelDescription), 4, true);
    }

    @Override
    public void startPttCall(int status, String target, int callState, String activeSpeaker, boolean emergency, boolean receipt) {
    }

    @Override
    public void updatePttCall(int callState, String activeSpeaker, boolean emergency, boolean receipt) {
    }

    @Override
    public void statusUpdate(Status status, int value) {
    }

    @Override
    public void notifyEarpieceMode() {
    }

    @Override
    public void notifySpeakerMode() {
    }

    @Override
    public void pttKeyPressed() {
    }

    @Override
    public void tryAgain() {
    }

    @Override
    public void sessionUpdate(int state) {}

    @Override
    public void missedCallNotify(CallHistEntry callHistEntry) {}

    @Override
    public void softwareUpdateNotify(int newVersion, boolean forced) {}

    @Override
    @TargetApi(26)
    public void messageNotify(int totalMessages, int newMessages, List<MessageMetaData> messages, boolean isJoinedToAnyChatGroup) {
        Configuration config = this.coreService.getConfiguration();
        StringBuilder sb = new StringBuilder();
        sb.append("messageNotify new=");
        sb.append(totalMessages);
        sb.append(", unopened=");
        sb.append(newMessages);
        sb.append(", force=");
        sb.append(isJoinedToAnyChatGroup);
        sb.append(", SDK: ");
        sb.append(Build.VERSION.SDK_INT);
        Debugger.i("26EN", sb.toString());
        NotificationManager nm = (NotificationManager) this.coreService.getSystemService("notification");
        // The notification is cancelled only when there are no messages and either no chat group
        // is joined or there are no new messages. For example, total 0, joined and new 3 still
        // posts a notification showing only the unopened text.
        if (totalMessages == 0 && (!isJoinedToAnyChatGroup || newMessages <= 0)) {
            nm.cancel(2);
        } else {
            int badgeCount;
            int unopenedCount = newMessages;
            Intent viewMsgActivity = new Intent(this.coreService, this.callActivity);
            viewMsgActivity.putExtra("com.milalia.eptt.android.ViewHandlerActivity.MESSAGES", true);
            // FLAG_CANCEL_CURRENT with request code 2 replaces any earlier content intent, and
            // FLAG_IMMUTABLE keeps the receiving side from changing it.
            PendingIntent activity = PendingIntent.getActivity(this.coreService, 2, viewMsgActivity, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The badge number is capped, so 12000 unopened messages show as 9999.
            if (unopenedCount > 9999) {
                badgeCount = 9999;
            } else {
                badgeCount = unopenedCount;
            }
            String postUpdateIntent = "";
            if (unopenedCount > 0) {
                // Built from three parts, count, unopened label and count word; for example 2
                // gives "2 <unopened_msgs> <new_msgs>".
                postUpdateIntent = unopenedCount + " " + this.coreService.getString(StringIds.unopened_msgs) + " " + messageCountText(unopenedCount);
            }
            String text = "";
            if (totalMessages > 0) {
                text = totalMessages + " " + messageCountText(totalMessages);
            }
            StringBuilder sb2 = new StringBuilder();
            sb2.append(text);
            // The comma is added only when the total text is present. For example, total 5 and new
            // 2 gives "5 <new_msgs>, 2 <unopened_msgs> <new_msgs>".
            sb2.append(text.length() > 0 ? ", " : "");
            sb2.append(postUpdateIntent);
            String text2 = sb2.toString();
            String statusString = "";
            if (config != null) {
                // Without a configuration the content text stays empty.
                statusString = config.username;
            }
            NotificationCompat.Builder b = new NotificationCompat.Builder(this.coreService, "channel.messages").setCategory("msg").setPriority(NotificationCompat.PRIORITY_HIGH);
            int statusIcon = StatusResources.new_msg;
            // Quick actions are added only when there is exactly one message and its metadata is
            // present; in every branch the icon stays new_msg.
            if (totalMessages != 1 || messages == null || messages.size() <= 0 || messages.get(0) == null) {
                if (!(totalMessages <= 1 || messages == null || messages.size() <= 0 || messages.get(0) == null)) {
                    statusIcon = StatusResources.new_msg;
                }
            } else {
                MessageMetaData msg = messages.get(0);
                MessageReceiver mr = new MessageReceiver(msg.fromUid, msg.from);
                MessageReceiver grp = new MessageReceiver(msg.gid, msg.group);
                int mid = msg.mid;
                MessageReceiver[] messageReceivers = {mr};
                boolean hasPrimaryContact = this.coreService.contactExists(msg.fromUid, msg.from);
                boolean hasPrimaryGroup = this.coreService.groupExists(msg.gid, msg.group);
                Debugger.s("26EN", "messageNotify action: " + msg.from + ", " + msg.group + ", " + mid + " (" + hasPrimaryContact + "," + hasPrimaryGroup + ")");
                // Actions need a sender and a non-negative message id. The PTT action is added
                // only if the sender is a known contact or the group is known; it passes the
                // contact array and the group only when each exists, and uses the group icon when
                // the group exists.
                if (!(msg.from == null || mid < 0)) {
                    if (hasPrimaryContact || hasPrimaryGroup) {
                        b.addAction(hasPrimaryGroup ? StatusResources.notification_action_group : StatusResources.notification_action_contact,
                                this.coreService.getString(StringIds.ptt), this.real.getIntentFactory().getStartCallIntent(hasPrimaryContact ? messageReceivers : null, hasPrimaryGroup ? grp : null, 2, 104));
                    }
                    // The view action is added whenever the sender and id checks pass, even for an
                    // unknown sender.
                    b.addAction(StatusResources.notification_action_msg, this.coreService.getString(StringIds.view), this.real.getIntentFactory().getViewMessageIntent(mid));
                }
            }
            b.setContentTitle((CharSequence) text2);
            b.setContentText((CharSequence) statusString);
            b.setSmallIcon(statusIcon);
            b.setStyle(this.real.getMsgNotifyStyleFactory().createStyle(totalMessages, newMessages, messages));
            b.setContentIntent(activity);
            b.setDefaults(Notification.DEFAULT_VIBRATE);
            b.setWhen(System.currentTimeMillis());
            Notification notification = b.build();
            // Extra alerting applies only while the service is not running and at least one
            // message exists. A non-zero newMessageAlert adds vibrate and lights; otherwise all
            // defaults are set and the audio routing is updated.
            if (!this.coreService.isRunning() && totalMessages > 0) {
                if ((config != null ? config.newMessageAlert.use : 0) != 0) {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    notification.defaults |= Notification.DEFAULT_LIGHTS;
                } else {
                    if ((config != null ? config.newMessageAlertTime.use : 1) < 0) {
                        Debugger.i("26EN", "make insistent");
                        notification.defaults |= Notification.DEFAULT_LIGHTS;
                    }
                    // OR-ing with DEFAULT_ALL sets every default bit, so the two assignments above
                    // have no further effect.
                    notification.defaults |= Notification.DEFAULT_ALL;
                    // With no configuration this defaults to true, which leaves useVibrate false.
                    boolean nfanm = config != null ? config.notifyForAllNewMessages.use : true;
                    boolean inBackground = this.coreService.isHistoryAvailable();
                    Debugger.i("26EN", "inBackground=" + inBackground + ", nfanm=" + nfanm);
                    // useVibrate ends up true only when history is available and
                    // notifyForAllNewMessages is off; for example inBackground true with nfanm
                    // false gives true.
                    boolean useVibrate = true;
                    if (!inBackground || nfanm) {
                        useVibrate = false;
                    }

                    this.coreService.setAudioRouted(useVibrate);
                }
            }
            // FLAG_AUTO_CANCEL removes the notification when the user taps it.
            notification.flags = Notification.FLAG_AUTO_CANCEL | notification.flags;
            notification.number = badgeCount;
            // Posted under id 2, the same id the cancel branch uses, so each call replaces the
            // previous summary.
            nm.notify(2, notification);
            this.real.lightUpScreen();
        }
    }

    /**
     * Returns the plural string for counts above 1, the singular for exactly 1, and an empty
     * string for 0 or less.
     */
    private String messageCountText(int newMessages) {
        if (newMessages > 1) {
            String new_msgs = this.coreService.getString(StringIds.new_msgs);
            return new_msgs;
        } else if (newMessages != 1) {
            return "";
        } else {
            String new_msg = this.coreService.getString(StringIds.new_msg);
            return new_msg;
        }
    }
}
