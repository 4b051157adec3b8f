/*
 * Builds intents that open the UI activity class reported by the CoreService, each with an action
 * string and extras saying what to show or start. Three methods wrap the intent in a one-shot,
 * immutable PendingIntent and return null when their inputs give nothing to act on.
 * getSendBundleIntent returns a plain Intent instead.
 */
package com.milalia.eptt.android.common.ui.notification;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.Arrays;

public class PendingIntentFactory {
    private Class<?> activityClass;
    private CoreService context;

    public PendingIntentFactory(CoreService context) {
        this.context = context;
        this.activityClass = context.getUiCallClass();
    }

    /**
     * Returns null for a negative id. The fixed request code 101 and FLAG_CANCEL_CURRENT mean a
     * newer view-message intent cancels an earlier one, because extras such as mid do not make
     * PendingIntents distinct.
     */
    public PendingIntent getViewMessageIntent(int mid) {
        PendingIntent pi = null;
        Debugger.i("EIF", "getNotifyActionViewMessage: " + mid);
        if (mid >= 0) {
            Intent msgView = new Intent(this.context, this.activityClass);
            msgView.setAction("com.milalia.eptt.android.ViewHandlerActivity.VIEW_MSG");
            msgView.putExtra("com.milalia.eptt.android.ViewHandlerActivity.VIEW_MSG", true);
            msgView.putExtra("mid", mid);
            pi = PendingIntent.getActivity(this.context, 101, msgView, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return pi;
    }

    /**
     * Returns null unless there is a group or at least one recipient. A group takes precedence:
     * type 1 carries only the group, while type 0 copies the recipients into an ArrayList extra.
     */
    public PendingIntent getSendMessageIntent(MessageReceiver[] recipients, MessageReceiver group, String text, Uri attachment, int requestCode, int pendingCode) {
        PendingIntent pi = null;
        if ((recipients != null && recipients.length > 0) || group != null) {
            Intent it = new Intent(this.context, this.activityClass);
            it.setAction("com.milalia.eptt.android.ViewHandlerActivity.SEND_MSG");
            if (group != null) {
                it.putExtra("type", 1);
                it.putExtra("group", group);
            } else {
                it.putExtra("type", 0);
                it.putExtra("contacts", new ArrayList(Arrays.asList(recipients)));
            }
            // Text and attachment are added only when present, under the standard EXTRA_TEXT and
            // EXTRA_STREAM keys.
            if (text != null) {
                it.putExtra("android.intent.extra.TEXT", text);
            }
            if (attachment != null) {
                it.putExtra("android.intent.extra.STREAM", attachment);
            }
            it.putExtra("requestCode", requestCode);
            // pendingCode is the request code, so callers that need separate live intents must
            // pass different codes.
            pi = PendingIntent.getActivity(this.context, pendingCode, it, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return pi;
    }

    /**
     * Unlike getSendMessageIntent, this also requires the first recipient to be non-null, so the
     * array {null} with no group returns null. When both are given, the group is used and the
     * recipients are ignored.
     */
    public PendingIntent getStartCallIntent(MessageReceiver[] recipients, MessageReceiver group, int requestCode, int pendingCode) {
        PendingIntent pi = null;
        if ((recipients != null && recipients.length > 0 && recipients[0] != null) || group != null) {
            Intent it = new Intent(this.context, this.activityClass);
            it.setAction("com.milalia.eptt.android.ViewHandlerActivity.START_CALL");
            it.putExtra("com.milalia.eptt.android.ViewHandlerActivity.START_CALL", true);
            if (group != null) {
                it.putExtra("type", 1);
                it.putExtra("group", group);
            } else {
                it.putExtra("type", 0);
                it.putExtra("contacts", new ArrayList(Arrays.asList(recipients)));
            }
            // requestCode is passed to the activity as an extra; pendingCode (104 from
            // messageNotify) keys the PendingIntent.
            it.putExtra("requestCode", requestCode);
            pi = PendingIntent.getActivity(this.context, pendingCode, it, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return pi;
    }

    /**
     * The bundle is nested under the "bundle" extra and is left out when null; the intent is
     * returned unwrapped for the caller to start.
     */
    public Intent getSendBundleIntent(Bundle bundle) {
        Intent it = new Intent(this.context, this.activityClass);
        it.setAction("com.milalia.eptt.android.ViewHandlerActivity.SEND_MSG");
        // FLAG_ACTIVITY_NEW_TASK is needed when starting an activity from a non-activity context.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (bundle != null) {
            it.putExtra("bundle", bundle);
        }
        return it;
    }
}
