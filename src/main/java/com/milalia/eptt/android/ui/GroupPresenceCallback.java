/*
 * Turns list-service callbacks into UI work for a group presence activity, posting each action to
 * a handler. An error with code 18 shows a message and code 14 closes the activity. List changes
 * refresh the members, or close the activity when the followed group is missing from the group
 * list. The inner result callback handles list-management results by clearing dialogs 0 and 1,
 * then showing dialog 1 on failure or refreshing members and group on success.
 */
package com.milalia.eptt.android.ui;

import android.os.Handler;

import com.milalia.eptt.android.service.ListManagementListener;
import com.milalia.eptt.android.service.ServiceListener;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;

public class GroupPresenceCallback extends ServiceListener {
    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * Created when this object is constructed, so posted work runs on the Looper of the
     * constructing thread.
     */
    public final Handler handler = new Handler();
    private GroupPresenceActivity activity;

    // Results
    private GroupPresenceResultCallback resultCallback;


    public GroupPresenceCallback(GroupPresenceActivity activity) {
        this.activity = activity;
        this.resultCallback = new GroupPresenceResultCallback();
    }

    @Override
    public void onError(final int e, final String x) {
        Debugger.w("GPCO", "error: e=" + e + ", x=" + x);
        super.onError(e, x);

        if (e == 18) {
            handler.post(new Runnable() {
                public void run() {
                    activity.showError("GPCO error: e=" + e + ", x=" + x);
                }
            });
        } else if (e == 14) {
            closeActivityIfRemoved();
        }
    }

    @Override
    public void onListChanged(final List list) {
        Debugger.i("GPCO", "listData");

        notifyPresenceUpdate(list);

        // UI update
        handler.post(new Runnable() {
            public void run() {
                activity.refreshMembers();
            }
        });
    }

    /**
     * Handles the list on the handler's thread. A null list or type 0 does nothing. Type 1 closes
     * the activity when its group id is missing from activity.getList(1). Any other type refreshes
     * the members.
     */
    private void notifyPresenceUpdate(final List list) {
        Debugger.i("GPCO", "presenceUpdate: type=" + (list != null ? list.type : null));

        handler.post(new Runnable() {
            public void run() {
                final GroupList groupList = (GroupList) activity.getList(1);

                if (list == null || list.type == 0 || list.type == 1) {
                    if (list != null && list.type == 1) {
                        if (activity.getGroup() != null && groupList != null
                                && groupList.getEntryById(activity.getGroup().id) == null) {
                            closeActivityIfRemoved();
                        }
                    }
                } else {
                    activity.refreshMembers();
                }
            }
        });
    }

    /**
     * finish is posted again, so when called from an already posted runnable it runs on a later
     * message.
     */
    void closeActivityIfRemoved() {
        handler.post(new Runnable() {
            public void run() {
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    /** The group whose member presence this callback follows. */
    public int getGroupId() {
        // Returns -1 when the activity has no group.
        return activity.getGroup() != null ? activity.getGroup().id : -1;
    }

    public ListManagementListener getResultCallback() {
        return resultCallback;
    }


    /**
     * Passes the code to ListHelper2 first. Then, on the handler, it clears dialogs 0 and 1, shows
     * dialog 1 for a nonzero code, and otherwise refreshes the members and the group.
     */
    private class GroupPresenceResultCallback extends ListManagementListener {
        @Override
        public void onListManagementResult(final int resultCode) {
            ListHelper2.handleResultCode(resultCode);

            handler.post(new Runnable() {
                public void run() {
                    activity.removeDialog(0);
                    activity.removeDialog(1);

                    if (resultCode != 0) {
                        activity.showDialog(1);
                    } else {
                        activity.refreshMembers();
                        activity.refreshGroup();
                    }
                }
            });
        }
    }
}
