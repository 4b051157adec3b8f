/*
 * Handles back presses, view selection and finished fragments for the recents tab of the right
 * view, and leaves the other FragmentListener callbacks empty. It extends RecentCallsPresenter and
 * uses that class's host activity and LOG_TAG. Leaving the recents tab always goes through
 * closeRecording, which makes recordingFragment's menu visible and then switches the right view to
 * the map tab. A back press with a visible RecordingFragment posts that step through runOnUiThread
 * and re-checks host inside the runnable, since setCallback can replace host.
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

import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.android.ui.RecentCallsPresenter;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.jcommon.Debugger;

public class RecipientFragmentHandler extends RecentCallsPresenter implements FragmentListener {

    public RecipientFragmentHandler(MainActivity activity) {
        super(activity);

        // Assigned after super(activity) returns, so the "RFH" tag applies only from this point
        // on.
        LOG_TAG = "RFH";
    }

    /**
     * Does nothing unless the right view is on the recents tab; a null host gives a null state and
     * is tolerated.
     */
    private void closeRecording() {
        final MainTab state = host != null ? host.getRightViewState() : null;

        if (state == MainTab.recentsTab) {
            // recordingFragment is updated before the tab change, so the right view switches to the map
            // afterward.
            final Fragment recordingFragment = host.getFragmentHelper().recordingFragment;
            // A null recordingFragment only skips the menu step; the tab still changes to the map.
            if (recordingFragment != null)
                recordingFragment.setMenuVisibility(true);

            host.onTabChangedRightView(MainTab.mapTab);
        }
    }


    /**
     * Always returns true, even when closeRecording finds a tab other than recents and changes
     * nothing.
     */
    @Override
    public boolean onBackPressed() {
        boolean consumed = false;

        final MainTab state = host != null ? host.getRightViewState() : null;

        // Only a visible RecordingFragment defers the reset to the UI thread. Either way the
        // result is closeRecording.
        if (state == MainTab.recentsTab) {
            final Fragment fragment = host.getFragmentHelper().recordingFragment;

            Debugger.w(LOG_TAG, "onBackPressed: " + fragment + ", " + (fragment != null ? fragment.isVisible() : "null"));

            if (fragment != null && fragment.isVisible() && fragment instanceof RecordingFragment) {
                host.runOnUiThread(new Runnable() {
                    public void run() {
                        if (host != null) {
                            Debugger.w(LOG_TAG, "onBackPressed goBack");
                            closeRecording();
                        }
                    }
                });

                // Prevents the synchronous closeRecording below from running as well as the posted
                // one.
                consumed = true;
            }
        }

        // Runs directly when the recording fragment is missing or hidden, or when the tab is not
        // recents, where it is a no-op.
        if (!consumed)
            closeRecording();

        return true;
    }

    @Override
    public void onViewSelected() {
        // A null host leaves state null, so the recents branch cannot dereference it.
        final MainTab state = host != null ? host.getRightViewState() : null;

        Debugger.i(LOG_TAG, "viewSelected: " + state);

        if (state == MainTab.recentsTab) {
            // Reselecting the recents tab forces recordingFragment to be displayed.
            host.getFragmentHelper().setFragmentDisplayState(host.getFragmentHelper().recordingFragment, true);
        }
    }

    @Override
    public void onViewUnselected() {
        Debugger.i(LOG_TAG, "viewUnselected");
    }

    @Override
    public void onFragmentResumed(Fragment fragment) {
        Debugger.i(LOG_TAG, "onFragResumed: " + fragment);
    }

    /**
     * pendingTab and rightViewState are only logged; any finished fragment leads to
     * closeRecording, which acts only on the recents tab.
     */
    @Override
    public void onFragmentFinished(Fragment fragment) {
        if (host != null) {
            final MainTab pendingTab = host.getPendingTab();
            final MainTab rightViewState = host.getRightViewState();

            Debugger.w(LOG_TAG, "onFragFinished: " + fragment + ", " + pendingTab + ", " + rightViewState);

            closeRecording();
        }
    }

    @Override
    public void onMessageResult(Fragment fragment, int action, int state, int current) { }
    @Override
    public void onFragmentListUpdate(Fragment fragment, List list) { }
    @Override
    public void onFragmentListRemoved(Fragment fragment, List list) { }
    @Override
    public void onFragmentShown(Fragment fragment) { }
    /**
     * Replaces the inherited host; a null host turns every host-dependent method here into a
     * no-op.
     */
    @Override
    public void setCallback(MainActivity activity) { this.host = activity; }
    @Override
    public void selectTab(final int position) { }
    @Override
    public void showMessage(final Message message) { }
    @Override
    public boolean handleMenuItem(MenuItem menuItem) { return false; }
    @Override
    public void setOptionsMenu(Menu menu) { }
    @Override
    public void attachOverlay(RelativeLayout layout) { }
    @Override
    public void setStatusViews(TextView callTypeText, Button progressButton) { }
    @Override
    public void showToast(String txt) { }
    @Override
    public void onPause() { }
    @Override
    public void setTitleResId(int res) { }
    @Override
    public void updateMenu() { }

    @Override
    public void clearSelection() { }

    /**
     * Never reports an edit in progress.
     */
    @Override
    public boolean isEditing() { return false; }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { }
    @Override
    public void refreshList() { }
    @Override
    public void refreshContent() { }
    /**
     * Leaves the PTT press unhandled.
     */
    @Override
    public boolean onPttButtonPressed() { return false; }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { }
    @Override
    public boolean handleContextItem(MenuItem menuItem, AdapterView.AdapterContextMenuInfo info) { return false; }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { }
}
