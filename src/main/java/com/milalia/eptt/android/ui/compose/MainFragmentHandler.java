/*
 * Routes back presses, view selection, message display and fragment events for the main activity's
 * right-hand view, and makes every screen change through the one activity reference it holds. The
 * right view state read from that activity picks the action: the messages tab falls back to the
 * map tab, and the send-message tab clears its compose state and navigates back. Work that touches
 * a fragment is posted through runOnUiThread, and each posted runnable re-checks the activity
 * field because setCallback may replace it before the runnable runs. Most other interface
 * callbacks are empty or return false.
 */
package com.milalia.eptt.android.ui.compose;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ids.ViewIds;

import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.jcommon.Debugger;

public class MainFragmentHandler implements FragmentListener {

    /**
     * Every action goes through this reference; each method checks it for null, directly or
     * through a null state, so a cleared activity turns them into no-ops.
     */
    private MainActivity mainActivity;

    public MainFragmentHandler(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void setCallback(MainActivity activity) {
        this.mainActivity = activity;
    }


    /**
     * Leaves the current right-view tab: messages goes to the map tab, send-message clears the
     * compose state and then goes back; any other state, or a null activity, changes nothing.
     */
    private void resetScreen() {
        final MainTab state = mainActivity != null ? mainActivity.getRightViewState() : null;

        if (state == MainTab.messagesTab) {
            mainActivity.onTabChangedRightView(MainTab.mapTab);
        }
        else if (state == MainTab.sendMessageTab) {
            mainActivity.resetComposeState();
            mainActivity.goBackFromSendMessage();
        }
    }


    /**
     * Always returns true, so the back press counts as handled even when nothing changes. With a
     * visible SendMessageFragment the first press closes its recipient selection, and only a press
     * made while no selection is open resets the screen.
     */
    @Override
    public boolean onBackPressed() {
        boolean consumed = false;

        final MainTab state = mainActivity != null ? mainActivity.getRightViewState() : null;

        if (state == MainTab.sendMessageTab) {
            final Fragment fragment = mainActivity.getFragmentHelper().sendMessageFragment;

            Debugger.w("MFH", "onBackPressed: " + fragment + ", " + (fragment != null ? fragment.isVisible() : "null"));

            if (fragment != null && fragment.isVisible() && fragment instanceof SendMessageFragment) {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (mainActivity != null) {
                            Debugger.w("MFH", "onBackPressed selector");
                            if (!((SendMessageFragment) fragment).closeRecipientSelection()) {
                                resetScreen();
                            }
                        }
                    }
                });

                // Marks the back press as handled by the posted runnable, so resetScreen does not
                // also run straight away.
                consumed = true;
            }
        }

        // Reached when no runnable was posted, for example on the messages tab or when the
        // send-message fragment is hidden.
        if (!consumed)
            resetScreen();

        return true;
    }

    @Override
    public void onViewSelected() {
        // A null activity yields a null state, which matches no tab, so only the log line runs.
        final MainTab state = mainActivity != null ? mainActivity.getRightViewState() : null;

        Debugger.i("MFH", "viewSelected: " + state);

        // Reselecting the view while on the send-message tab forces sendMessageFragment to be
        // displayed again.
        if (state == MainTab.sendMessageTab) {
            mainActivity.getFragmentHelper().setFragmentDisplayState(mainActivity.getFragmentHelper().sendMessageFragment, true);
        }
    }

    @Override
    public void onViewUnselected() {
        Debugger.i("MFH", "viewUnselected");
    }

    /**
     * No-op here, so onMessageResult has no effect when the activity's active handler is this one.
     */
    @Override
    public void selectTab(final int position) {
    }

    @Override
    public void setTitleResId(int res) {
    }


    @Override
    public void showMessage(final Message message) {
        if (mainActivity != null) {
            // The fragment comes from viewMessageFragment and is placed in the right view before being
            // checked. The message is only shown when that fragment is a ViewMessageFragment.
            final Fragment fragment = mainActivity.getFragmentHelper().viewMessageFragment;

            mainActivity.getFragmentHelper().replaceFragment(ViewIds.rightViewFragLayout, fragment);

            Debugger.w("MFH", "message: " + message + ", " + fragment + ", " + (fragment != null ? fragment.isVisible() : "null"));

            if (fragment != null && fragment instanceof ViewMessageFragment) {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (mainActivity != null) {

                            mainActivity.removeDialog(9);

                            // A message with no metadata entry, or with no message manager at all,
                            // is treated like an unread one and marked read as well.
                            MessageMetaData metaData = null;

                            if (mainActivity.getMessageManager() != null)
                                metaData = mainActivity.getMessageManager().getMessageByMid(message.mid);

                            // Status 0 marks an unread message; mark it as read (1)
                            if (metaData == null || metaData.status == 0)
                                mainActivity.setMessageStatus(message.mid, 1);

                            mainActivity.setSearchActive(false);

                            // The state is read again inside the runnable, so the compose state is
                            // cleared only if the send-message tab is still current when it runs.
                            final MainTab state = mainActivity.getRightViewState();

                            if (state == MainTab.sendMessageTab)
                                mainActivity.resetComposeState();

                            ((ViewMessageFragment) fragment).showMessage(message);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void updateMenu() {
    }

    @Override
    public void clearSelection() {
    }

    /**
     * Always false, so this handler never reports an edit in progress.
     */
    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
    }

    @Override
    public void refreshList() {
    }

    @Override
    public void refreshContent() {
    }

    /**
     * Returns false, leaving the PTT press unhandled.
     */
    @Override
    public boolean onPttButtonPressed() {
        return false;
    }

    @Override
    public boolean handleMenuItem(MenuItem menuItem) {
        return false;
    }

    @Override
    public void setOptionsMenu(Menu menu) {
    }

    @Override
    public void attachOverlay(RelativeLayout layout) {
    }

    @Override
    public void setStatusViews(TextView callTypeText, Button progressButton) {
    }

    @Override
    public void showToast(String txt) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public boolean handleContextItem(MenuItem menuItem, AdapterView.AdapterContextMenuInfo adapterContextMenuInfo) {
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
    }

    @Override
    public void onFragmentFinished(Fragment fragment) {
        if (mainActivity != null) {
            final MainTab pendingTab = mainActivity.getPendingTab();
            final MainTab rightViewState = mainActivity.getRightViewState();

            Debugger.w("MFH", "onFragFinished: " + fragment + ", " + pendingTab + ", " + rightViewState);

            // Any removed fragment resets the screen; pendingTab and rightViewState are read only for
            // the log.
            resetScreen();
        }
    }

    @Override
    public void onFragmentResumed(Fragment fragment) {
        // mainActivity may have been cleared through setCallback, so it is checked before it is
        // dereferenced.
        final Message message = mainActivity != null ? mainActivity.getDraftMessage() : null;

        Debugger.i("MFH", "onFragResumed: " + fragment);

        // Only a visible ViewMessageFragment, with a non-null draft message, leads to showMessage,
        // which puts viewMessageFragment back into the right view and marks that message read.
        if (fragment != null && fragment.isVisible() && fragment instanceof ViewMessageFragment) {
            if (mainActivity != null && message != null)
                showMessage(message);
        }
    }

    @Override
    public void onFragmentListUpdate(Fragment fragment, List list) {
    }

    @Override
    public void onFragmentListRemoved(Fragment fragment, List list) {
    }

    @Override
    public void onFragmentShown(Fragment fragment) {
    }


    @Override
    public void onMessageResult(Fragment fragment, int action, int state, int current) {
        Debugger.i("MFH", "onMessageResult: " + fragment + ", " + action + ", " + state + ", " + current);

        // Only action 2 with current 0 acts, and state is passed on as a tab position: (2, 1, 0)
        // selects tab 1 on the active handler, while (2, 1, 3) is only logged.
        if (action == 2 && current == 0) {
            if (mainActivity != null) {
                mainActivity.getActiveHandler().selectTab(state);
            }
        }
    }
}
