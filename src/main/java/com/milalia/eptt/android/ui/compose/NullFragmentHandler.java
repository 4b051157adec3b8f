/*
 * Implements FragmentListener with no behaviour: each callback does nothing, writes a log line or
 * returns false. The activity given to the constructor or to setCallback is never stored. Only
 * onViewSelected and onViewUnselected produce output, each one log line under the tag "SFH".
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
import com.milalia.eptt.jcommon.Debugger;

public class NullFragmentHandler implements FragmentListener {

    /**
     * The activity is discarded, so this handler never holds an activity reference.
     */
    public NullFragmentHandler(MainActivity activity) { }

    /**
     * Returns false, unlike MainFragmentHandler and RecipientFragmentHandler, which always return
     * true, so the back press is reported as not handled.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onViewSelected() {
        Debugger.i("SFH", "viewSelected");
    }

    @Override
    public void onViewUnselected() {
        Debugger.i("SFH", "viewUnselected");
    }

    /**
     * Ignores the new activity as well, keeping the handler stateless.
     */
    @Override
    public void setCallback(MainActivity activity) {
    }

    @Override
    public void selectTab(int pos) {
    }

    @Override
    public void updateMenu() {
    }


    @Override
    public void clearSelection() {
    }

    /**
     * Never reports an edit in progress.
     */
    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public void refreshList() {
    }

    @Override
    public void refreshContent() {
    }

    /**
     * The PTT press is left to other handlers.
     */
    @Override
    public boolean onPttButtonPressed() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public void setTitleResId(int id) {
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }


    /**
     * Context menu items are never handled here.
     */
    @Override
    public boolean handleContextItem(MenuItem menuItem, AdapterView.AdapterContextMenuInfo adapterContextMenuInfo) {
        return false;
    }


    /**
     * Options menu items are never handled here.
     */
    @Override
    public boolean handleMenuItem(MenuItem menuItem) {
        return false;
    }


    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
    }

    @Override
    public void setOptionsMenu(Menu menuItem) {
    }

    @Override
    public void attachOverlay(RelativeLayout layout) {
    }

    @Override
    public void setStatusViews(TextView callTypeText, Button progressButton) {
    }

    @Override
    public void onFragmentShown(Fragment fragment) {
    }

    @Override
    public void onFragmentResumed(Fragment fragment) {
    }

    @Override
    public void onFragmentFinished(Fragment fragment) {
    }

    @Override
    public void onMessageResult(Fragment fragment, int action, int state, int current) {
    }

    @Override
    public void onFragmentListUpdate(Fragment fragment, List list) {
    }

    @Override
    public void onFragmentListRemoved(Fragment fragment, List list) {
    }

    @Override
    public void showToast(String txt) {
    }

    @Override
    public void showMessage(Message message) {
    }

    @Override
    public void onPause() {
    }
}
