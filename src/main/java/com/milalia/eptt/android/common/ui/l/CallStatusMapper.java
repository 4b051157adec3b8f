package com.milalia.eptt.android.common.ui.l;

import com.milalia.eptt.android.common.ui.StringIds;

/**
 * Maps numeric call end statuses to string resources on two display lines.
 */
public final class CallStatusMapper {

    /**
     * Returns the string resource for the first line describing a call end status.
     */
    public static final int getCallStatusLine1(int status) {
        // Statuses with no listed case fall back to the generic call ended text.
        int callStatus = StringIds.call_ended;
        switch (status) {
            case 6:
            case 11:
                callStatus = StringIds.busy_line1;
                break;
            case 10:
            case 14:
                callStatus = StringIds.dnd_silent_short;
                break;
            case 12:
            case 0:
            case 17:
            case 13:
                callStatus = StringIds.call_dropped;
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 20:
            case 22:
            case 23:
                callStatus = StringIds.contacts_unavailable_line1;
                break;
        }
        return callStatus;
    }

    /**
     * Returns the string resource for the second line describing a call end status.
     *
     * @return the string resource, or -1 if there is none
     */
    public static final int getCallStatusLine2(int status) {
        // Line 2 is only defined for the busy and unavailable statuses; all other statuses,
        // including dropped and DND, get -1, so callers must check for it before looking up the
        // resource.
        int callStatus;
        switch (status) {
            case 6:
            case 11:
                callStatus = StringIds.busy_line2;
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 20:
            case 22:
            case 23:
                callStatus = StringIds.contacts_unavailable_line2;
                break;
            default:
                callStatus = -1;
                break;
        }
        return callStatus;
    }

}
