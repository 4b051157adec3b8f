/*
 * Shows PTT call progress, a status icon and message tickers by building Notification objects and
 * handing them to a SubLcdProxy created in the constructor. startPttCall works out and stores
 * callTitle, then delegates to updatePttCall, so a call must be started before updates or
 * endPttCall can show a title. endPttCall reuses that stored title with an ended message. Each
 * method builds a fresh Notification stamped with the current time, and callTitle is the only
 * state that changes after construction.
 */
package com.milalia.eptt.android.common.ui.notification;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.milalia.eptt.android.common.ui.LayoutRes;
import com.milalia.eptt.android.common.ui.StatusResources;
import com.milalia.eptt.android.common.ui.StringIds;
import com.milalia.eptt.android.common.ui.ViewIds;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;

import sublcd.proxy.SubLcdCallback;
import sublcd.proxy.SubLcdProxy;

public class GalmerioFrontScreen implements FrontScreen {
    /**
     * Registered with the proxy in the constructor; it declares no methods of its own.
     */
    private final class ScreenCallback implements SubLcdCallback {
        private ScreenCallback() {
        }
    }

    /**
     * Set only by startPttCall, so it stays null until the first call starts and keeps the last
     * call's title afterwards.
     */
    private String callTitle;
    private ScreenCallback callback = new ScreenCallback();
    private Context context;
    private SubLcdProxy notifier;

    public GalmerioFrontScreen(Context context) {
        this.context = context;
        this.notifier = new SubLcdProxy(context);
        this.notifier.registerCallback(this.callback);
    }

    @Override
    public void updateStatus(int slot, int status) {
        // Only the dnd and error statuses change the icon; any other status value falls back to
        // the normal icon.
        int icon = StatusResources.kfs_status_normal;
        if (status == StatusResources.status_dnd) {
            icon = StatusResources.kfs_status_dnd;
        } else if (status == StatusResources.status_error) {
            icon = StatusResources.kfs_status_error;
        }
        Debugger.i("KFS", "update status icon: " + icon);
        Notification notification = new Notification();
        notification.icon = icon;
        notification.when = System.currentTimeMillis();
        this.notifier.notifyIconToAnnunciatorTray(3, notification);
    }

    @Override
    public void endPttCall(int status) {
        Debugger.i("KFS", "End PTT call");
        this.notifier.wakeUpSecDisplay(false);
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        // Uses the same layout and view ids as updatePttCall, so the ended state replaces the call
        // content in the same place.
        RemoteViews contentView = new RemoteViews(this.context.getPackageName(), LayoutRes.galmerio_front_screen_call);
        contentView.setTextViewText(ViewIds.fs_title, this.callTitle);
        contentView.setTextViewText(ViewIds.fs_talker, this.context.getText(StringIds.call_ended));
        notification.contentView = contentView;
        // Posts under id 6, the same id updatePttCall uses, so the ended view replaces the live
        // call view.
        this.notifier.notify(6, notification, 5000L, 3);
    }

    @Override
    public void startPttCall(int status, String target, int callState, String activeSpeaker, boolean emergency, boolean receipt) {
        Debugger.i("KFS", "Start PTT call: " + target);
        this.notifier.wakeUpSecDisplay(true);
        // Status 2 uses the humanized group name of target, 0 uses the private call string, and
        // any other value uses the adhoc string; for example status 1 gives the adhoc_call text.
        this.callTitle = status == 2 ? ListHelper.getHumanizedGroupName(target) : this.context.getResources().getString(status == 0 ? StringIds.private_call : StringIds.adhoc_call);
        updatePttCall(callState, activeSpeaker, emergency, receipt);
    }

    @Override
    public void updatePttCall(int callState, String activeSpeaker, boolean emergency, boolean receipt) {
        Debugger.i("KFS", "Update PTT call");
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        RemoteViews contentView = new RemoteViews(this.context.getPackageName(), LayoutRes.galmerio_front_screen_call);
        // State 2 shows the call title with transmitting, state 3 shows the speaker's name with
        // talking when a speaker is known, and otherwise the title with receiving; every other
        // state shows the title with idle.
        switch (callState) {
            case 2:
                contentView.setTextViewText(ViewIds.fs_title, this.callTitle);
                contentView.setTextViewText(ViewIds.fs_talker, this.context.getText(StringIds.transmitting));
                break;
            case 3:
                if (activeSpeaker != null) {
                    contentView.setTextViewText(ViewIds.fs_title, activeSpeaker);
                    contentView.setTextViewText(ViewIds.fs_talker, this.context.getText(StringIds.talking));
                    break;
                }
                contentView.setTextViewText(ViewIds.fs_title, this.callTitle);
                contentView.setTextViewText(ViewIds.fs_talker, this.context.getText(StringIds.receiving));
                break;
            default:
                contentView.setTextViewText(ViewIds.fs_title, this.callTitle);
                contentView.setTextViewText(ViewIds.fs_talker, this.context.getText(StringIds.call_idle));
                break;
        }
        notification.contentView = contentView;
        this.notifier.notify(6, notification, 3);
    }

    @Override
    public void showTicker(CharSequence text) {
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.icon = StatusResources.kfs_new_msg;
        notification.tickerText = text;
        this.notifier.notify(2, notification, 1);
    }

    @Override
    public boolean isActive() {
        // The constructor always assigns notifier and no other code here clears it, so this is
        // true once construction succeeds.
        return this.notifier != null;
    }
}
