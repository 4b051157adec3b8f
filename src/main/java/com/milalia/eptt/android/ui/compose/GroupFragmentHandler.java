/*
 * Relays fragment lifecycle and list events to a visible GroupPresenceFragment, and turns back
 * presses and finished group fragments into a switch of the host activity's right view to the map
 * tab. The host activity is given at construction and can be replaced through setCallback. Each
 * action goes through it and is skipped while it is null. Resumed fragments are refreshed directly
 * on the calling thread. List add and remove events are posted to the UI thread through the host.
 * The list passed with those events is only logged; the fragment re-reads its own data.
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
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Routes tab events to GroupPresenceFragment. Only fragments whose isVisible() is true are acted on. Most
 * interface methods do nothing here.
 */
public class GroupFragmentHandler implements FragmentListener {

    /**
     * May be null; every use below checks it first, so a null host turns navigation and list
     * refreshes into logging only.
     */
    private MainActivity host;

    public GroupFragmentHandler(MainActivity host) {
        this.host = host;
    }

    /**
     * Switches the host's right view back to the map tab; does nothing when no host is set.
     */
    private void notifyBack() {
        if (host != null) {
            host.onTabChangedRightView(MainTab.mapTab);
        }
    }

    @Override
    public void onFragmentResumed(Fragment fragment) {
        Debugger.i("GFH", "onFragResumed: " + fragment
                + ", " + (fragment != null ? fragment.isVisible() : "null")
                + ", " + (fragment != null ? fragment.isHidden() : "null"));
        // isVisible() is false for hidden or unattached fragments, so those are not refreshed;
        // unlike the list callbacks, this refresh runs on the calling thread.
        if (fragment != null && fragment.isVisible()) {
            if (fragment instanceof GroupPresenceFragment) {
                ((GroupPresenceFragment) fragment).onListUpdate();
            }
        }
    }

    @Override
    public void onFragmentFinished(Fragment fragment) {
        Debugger.w("GFH", "onFragFinished: " + fragment);
        // A visible group fragment that finishes sends the user back to the map tab.
        if (fragment != null && fragment.isVisible()) {
            if (fragment instanceof GroupPresenceFragment) {
                notifyBack();
            }
        }
    }

    @Override
    public boolean handleContextItem(MenuItem item, AdapterView.AdapterContextMenuInfo menuInfo) {
        // No context items are handled here; false reports the item as not consumed.
        return false;
    }

    @Override
    public void setCallback(MainActivity host) {
        this.host = host;
    }

    @Override
    public void onViewUnselected() {
        Debugger.i("GFH", "viewUnselected");
    }

    @Override
    public void refreshContent() {
    }

    @Override
    public void onViewSelected() {
        Debugger.i("GFH", "viewSelected");
    }

    @Override
    public boolean onBackPressed() {
        // Returns true even with a null host, when no navigation takes place.
        notifyBack();
        return true;
    }

    @Override
    public void onFragmentShown(Fragment fragment) {
    }

    @Override
    public void onFragmentListRemoved(Fragment fragment, List list) {
        Debugger.i("GFH", "onListData: " + list);
        if (fragment != null && fragment.isVisible()) {
            if (fragment instanceof GroupPresenceFragment) {
                if (host != null) {

                    // onListUpdate sets view text and the adapter, so it is posted to the UI
                    // thread; without a host the update is dropped, not run inline.
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // update the list
                            ((GroupPresenceFragment) fragment).onListUpdate();

                        }
                    });
                }
            }
        }
    }

    @Override
    public void onFragmentListUpdate(Fragment fragment, List object) {
        Debugger.i("GFH", "onPresenceUpdate: " + fragment
                + ", " + object
                + ", " + (fragment != null ? fragment.isVisible() : "null"));
        if (fragment != null && fragment.isVisible()) {
            if (fragment instanceof GroupPresenceFragment) {

                if (host != null) {

                    // Same path as list removal: the passed list is only logged, and the fragment
                    // fetches the current member list itself.
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // update the list
                            ((GroupPresenceFragment) fragment).onListUpdate();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        return false;
    }

    @Override
    public void updateMenu() {
    }

    @Override
    public boolean onPttButtonPressed() {
        return false;
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public void refreshList() {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void setOptionsMenu(Menu menu) {
    }

    @Override
    public void setTitleResId(int resId) {
    }

    @Override
    public void onMessageResult(Fragment F, int action, int state, int listType) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int i,
                               long l) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
    }

    @Override
    public void selectTab(int tabId) {
    }

    @Override
    public void attachOverlay(RelativeLayout overlay) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void showMessage(Message message) {
    }

    @Override
    public void showToast(String text) {
    }

    @Override
    public void setStatusViews(TextView view, Button action) {
    }
}
