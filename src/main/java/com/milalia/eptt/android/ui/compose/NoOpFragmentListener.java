/*
 * Answers every FragmentListener and UiCallbacks method by doing nothing: void methods have empty
 * bodies, and each boolean method returns false.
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
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;

/**
 * Holds no fields, so one instance can serve any number of callers without shared state.
 */
public class NoOpFragmentListener implements FragmentListener {

    @Override
    public void refreshContent() {

    }

    @Override
    public void setTitleResId(int resId) {

    }

    @Override
    public void setOptionsMenu(Menu menu) {

    }

    @Override
    public void attachOverlay(RelativeLayout progressLayout) {

    }

    @Override
    public void setStatusViews(TextView statusView, Button statusButton) {

    }

    @Override
    public void onFragmentResumed(Fragment fragment) {

    }

    /**
     * The parameter names differ from those declared in FragmentListener, but the values are
     * ignored either way.
     */
    @Override
    public void onMessageResult(Fragment fragment, int transit, int enter, int exit) {

    }

    @Override
    public void onFragmentListUpdate(Fragment fragment, List list) {

    }

    @Override
    public void setCallback(MainActivity activity) {

    }

    @Override
    public void showMessage(Message message) {

    }

    @Override
    public void showToast(String toastText) {

    }

    /**
     * Returns false for menu and context items, as every boolean method here does.
     */
    @Override
    public boolean handleMenuItem(MenuItem item) {
        return false;
    }

    @Override
    public boolean handleContextItem(MenuItem item, AdapterView.AdapterContextMenuInfo menuInfo) {
        return false;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onFragmentFinished(Fragment fragment) {

    }

    @Override
    public void onFragmentListRemoved(Fragment fragment, List list) {

    }

    @Override
    public void selectTab(int index) {

    }

    @Override
    public void clearSelection() {

    }

    @Override
    public void onFragmentShown(Fragment fragment) {

    }

    /**
     * Leaves the PTT press unhandled.
     */
    @Override
    public boolean onPttButtonPressed() {
        return false;
    }

    @Override
    public void updateMenu() {

    }

    @Override
    public void onViewUnselected() {

    }

    /**
     * Always reports that no editing is in progress.
     */
    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public void onViewSelected() {

    }

    @Override
    public void refreshList() {

    }

    /**
     * Back presses get false too; nothing here reacts to them.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

    }

    /**
     * Adapter item clicks and selections are ignored, including their position and id.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

    }
}
