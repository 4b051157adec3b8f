/*
 * Maps numeric presence, group status, user flags and call-history entries to display strings. It
 * uses either Presence and Participant.State name lookups or string resources resolved through the
 * given Context. All methods are static and keep no state.
 */
package com.milalia.eptt.android.ui.status;

import android.content.Context;

import app.ids.ResStrings;

import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.Presence;

public class PresenceTextHelper {

    public static final String presenceName(boolean avail, int presence) {
        // When avail is false, the presence argument is ignored and the name for value 9 is
        // returned.
        return Presence.getName(avail ? presence : 9);
    }

    public static final String groupStatusText(Context context, int status, boolean isDnd, int code) {
        int ret;
        // Status 2 picks the in-call strings, and a non-zero code picks the remote variants, so
        // status 2 with isDnd false and code 3 gives appium_remote_group_available.
        if (status == 2) {
            ret = isDnd ? (code == 0 ? ResStrings.appium_group_blocked_in_call : ResStrings.appium_remote_group_blocked_in_call) :
                    (code == 0 ? ResStrings.appium_group_available : ResStrings.appium_remote_group_available);
        } else {
            ret = isDnd ? (code == 0 ? ResStrings.appium_group_blocked : ResStrings.appium_remote_group_blocked) :
                    (code == 0 ? ResStrings.appium_group_unavailable : ResStrings.appium_remote_group_unavailable);
        }
        return context.getString(ret);
    }

    public static final String userStatusText(Context context, int presence, boolean blocked, boolean callerOnly) {
        // Unblocked users get the name for presence 0, or the caller-only string when callerOnly
        // is set; only blocked users get the name of their actual presence value.
        String name = Presence.getName(0);
        if (!blocked) {
            if (callerOnly) {
                name = context.getString(ResStrings.appium_user_calleronly);
            }
        } else {
            name = Presence.getName(presence);
        }
        return name;
    }

    public static final String participantStateName(int state) {
        return Participant.State.getName(state);
    }

    public static final String historyEntryText(Context context, TypedCallHistEntry entry) {
        int ret;

        // A null entry gives appium_unknown; otherwise direction and missed choose one of four
        // strings, so an entry that is neither mobile-originated nor missed keeps
        // appium_history_terminated.
        if (entry != null) {
            ret = ResStrings.appium_history_terminated;

            if (entry.mobileOriginated) {
                ret = entry.missed ? ResStrings.appium_history_originated_missed : ResStrings.appium_history_originated;
            }
            else {
                ret = entry.missed ? ResStrings.appium_history_terminated_missed : ret;
            }
        } else {
            ret = ResStrings.appium_unknown;
        }
        return context.getString(ret);
    }
}
