/*
 * Drives the group list tab of MainActivity through the UiCallbacks interface, with the single
 * screen reference as the state that every handler reads and drives. Selection flows between the
 * ListView's checked row, the screen's last-selected group and the PTT soft key. refreshList,
 * onItemClick and onItemSelected each write the group and its listen-only flag to the screen.
 * Options and context menus are built here, and the chosen items are dispatched by id to
 * handleMenuItem and handleContextItem. Hide, remove and delete go through a confirm dialog and
 * then end in resetSelection.
 */
package com.milalia.eptt.android.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ids.DrawableIds;
import app.ids.ResStrings;

import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.jcommon.Debugger;

public class GroupViewPresenter implements UiCallbacks {

    /**
     * Set by the constructor and replaced by setCallback; it may be null, and most handlers return
     * early in that case, but updateMenu and isEditing need it to be non-null.
     */
    private MainActivity screen;

    public GroupViewPresenter(MainActivity screen) {
        this.screen = screen;
    }

    @Override
    public boolean onPttButtonPressed() {
        // A group is called only when a screen exists, no emergency call is on and
        // selectGroup reports a pick; otherwise false is returned.
        boolean active = false;
        if (screen != null && !screen.isCurrentCallEmergency()) {
            active = screen.selectGroup();
        }
        Debugger.i("GVH", "pttButtonPressed: " + active);
        return active;
    }

    @Override
    public void updateMenu() {
        // Reads the group back from the ListView's checked row rather than from any stored value,
        // so the screen's last-selected group follows whatever row is currently checked.
        screen.setLastSelectedGroup(ListHelper2.getSelectedGroup(screen.getListView()));
    }

    @Override
    public void onViewUnselected() {
        Debugger.i("GVH", "viewUnselected");

    }

    @Override
    public boolean isEditing() {
        // Editing means the screen holds a selected entry; with no selection this reports false.
        return screen.getSelectedEntry() != null;
    }

    @Override
    public void onViewSelected() {
        if (screen == null) {
            return;
        }
        Debugger.i("GVH", "viewSelected");
        ListView view = screen.getListView();
        if (view != null) {
            // Single-choice mode is what lets the later setItemChecked calls mark exactly one row,
            // which ListHelper2.getSelectedGroup then reads back.
            view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            view.setOnScrollListener(null);
            view.setOnItemClickListener(screen);
        }

        Configuration configuration = screen.getConfiguration();
        LinearLayout main = screen.getMainLayout();
        if (main != null) {
            // For example, if disableSoftPtt.use is set and the status text is hidden, the layout
            // is GONE; if the status text is visible or there is no configuration, it stays
            // VISIBLE.
            main.setVisibility(configuration != null && configuration.disableSoftPtt.use &&
                    !screen.isStatusTextVisible() ? View.GONE : View.VISIBLE);
        }
        // Runs last, so the highlight and the soft key match the current group once the list is
        // wired up.
        refreshList();
    }

    @Override
    public void refreshList() {
        if (screen != null) {
            final ListView lv = screen.getListView();
            // Picks which group to highlight. The screen's selection is the starting point, the
            // current group (the channel's) replaces it when there is one on devices with an end
            // key, and the call partner wins during a call unless a default callee is configured.
            GroupList.Entry lastSelectedGroup = screen.getSelectedEntry();
            ContactListController controller = screen.getContactController();
            GroupListAdapter groupsAdapter = controller != null ? screen.getContactController().getGroupsAdapter() : null;
            if (screen.getCurrentEntry() instanceof GroupList.Entry && BaseCallActivity.hasEndKey) {
                lastSelectedGroup = (GroupList.Entry) screen.getCurrentEntry();
            }

            if (screen.isCallActive()) {
                if (!hasDefaultCallee()){
                    lastSelectedGroup = screen.getCallPartnerEntry();
                }
            }
            // The result is -1 when the adapter or the chosen group is missing; otherwise it is
            // the adapter's row for the group's id.
            final int selected = groupsAdapter != null && lastSelectedGroup != null ? groupsAdapter.positionOfId(lastSelectedGroup.id) : -1;
            if (lv != null) {
                Debugger.s("GVH", "setSelection lastSelectedGroup: g=" +
                        (lastSelectedGroup != null ? lastSelectedGroup.name + " (" + lastSelectedGroup.id + ")" : null) +
                        ", pos=" + selected + ", nocsm=" + screen.isCallActive() + ", chan=" + screen.getChannel());
                // A matched row is checked and scrolled to, the PTT listen-only state and soft key
                // are taken from that group, and the early return skips the fallback below.
                if (selected >= 0) {
                    lv.setItemChecked(selected, true);
                    // Lists with fewer rows than BaseCallActivity.defaultRequestCode scroll with
                    // an animation; longer lists jump straight to the row.
                    if (lv.getCount() < BaseCallActivity.defaultRequestCode) {
                        lv.smoothScrollToPosition(selected);
                    } else {
                        lv.setSelection(selected);
                    }
                    // End-key devices always get a direct setSelection as well, even after a
                    // smooth scroll has started.
                    if (BaseCallActivity.hasEndKey) {
                        lv.setSelection(selected);
                    }
                    screen.setPttListenOnly(lastSelectedGroup.listenOnly);
                    screen.updatePttSoftKey(true, lastSelectedGroup.listenOnly);
                    screen.invalidateOptionsMenu();
                    return;
                }
            }
            // Fallback when no row matched or there is no ListView: the soft key is shown without
            // a selection, and listen-only comes from the screen's own state.
            screen.setPttListenOnly(screen.isListenOnlyGroup());
            screen.updatePttSoftKey(false, screen.isListenOnlyGroup());
            screen.invalidateOptionsMenu();
        }
    }

    public void clearChoices() {
        ListView view = screen != null ? screen.getListView() : null;
        Debugger.i("GVH", "clearChoices: " + view);
        if (view != null) {
            view.clearChoices();
            // The layout request makes the rows redraw without their checked state; a null screen
            // or list makes this a no-op.
            view.requestLayout();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (screen == null) {
            return;
        }
        // The cast assumes the menu was opened from an AdapterView, so that info.position indexes
        // the group rows.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        GroupList.Entry entry = screen.getGroupAt(info.position);
        if (entry == null) {
            return;
        }
        // The view item is added for every non-null row; ids 110 to 114 are then handled in
        // handleContextItem.
        menu.add(0, 110, 0, screen.getString(ResStrings.view_group)).setIcon(android.R.drawable.ic_menu_view);
        if (screen.isMuted() && entry.rxMessages) {
            menu.add(0, 11, 0, ResStrings.send_message).setIcon(android.R.drawable.ic_menu_send);
        }
        if (screen.isSpeakerOn() && entry.hasLocation) {
            menu.add(0, 13, 0, ResStrings.show_on_map).setIcon(android.R.drawable.ic_menu_mapmode);
        }
        // The block item appears whenever isUserOnline(18) holds, and otherwise only for an
        // already blocked entry; its label follows the current blocked state.
        if (screen.isUserOnline(18) ||
                (!screen.isUserOnline(18) && entry.isBlocked())) {
            menu.add(0, 17, 0, entry.isBlocked() ? ResStrings.unblock_calls : ResStrings.block_calls);
        }

        if (screen.getListManager() != null && screen.isUserOnline(4)) {
            if (entry.visibilityOption) {
                menu.add(0, 111, 0, ResStrings.hide_group).setIcon(android.R.drawable.ic_menu_edit);
            }
            if (entry.editorOption) {
                menu.add(0, 112, 0, ResStrings.remove_group).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
            }
            Configuration configuration = screen.getConfiguration();
            String username = configuration != null ? configuration.username : "";
            // Delete is offered only when the group's owner equals the configured username.
            if (entry.getOwner().equals(username)) {
                menu.add(0, 113, 0, ResStrings.delete_group).setIcon(android.R.drawable.ic_menu_delete);
            }
        }

        List.Entry current = screen.getCurrentEntry();
        Configuration configuration = screen.getConfiguration();
        // The default-callee item is hidden when this group is already the current entry, compared
        // by id, and it also requires the defaultCalleeId.show flag.
        if (screen.isUserOnline(14) && configuration != null && configuration.defaultCalleeId.show &&
                (current == null || !(current instanceof GroupList.Entry) || current.id != entry.id)) {
            menu.add(0, 114, 0, ResStrings.set_default_callee);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View item, int pos, long id) {
        if (screen != null) {
            // The pos argument is ignored; the group is read from the checked row, and a null
            // result turns listen-only off and shows the soft key without a selection.
            GroupList.Entry lastSelectedEntry = ListHelper2.getSelectedGroup(screen.getListView());
            screen.setLastSelectedGroup(lastSelectedEntry);
            screen.setPttListenOnly(lastSelectedEntry != null ? lastSelectedEntry.listenOnly : false);
            screen.updatePttSoftKey(lastSelectedEntry != null, lastSelectedEntry != null ? lastSelectedEntry.listenOnly : false);
            screen.invalidateOptionsMenu();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View item, int pos, long id) {
        Debugger.i("GVH", "onItemSelected: " + item + ", " + pos);
        ListView lv = screen != null ? screen.getListView() : null;
        if (lv != null) {
            // The row is checked first, so that getSelectedGroup on the next line returns the
            // group at pos.
            lv.setItemChecked(pos, true);
            screen.setLastSelectedGroup(ListHelper2.getSelectedGroup(lv));
        }
    }

    @Override
    public void setOptionsMenu(final Menu menu) {
        if (BaseCallActivity.hasEndKey && screen != null && screen.isUserOnline(17)) {
            menu.add(0, 21, 0, ResStrings.refresh_label).setIcon(DrawableIds.refresh_button);
        }
        if (screen != null && screen.getListManager() != null && screen.isUserOnline(4)) {
            menu.add(0, 12, 0, ResStrings.find_group).setIcon(android.R.drawable.ic_menu_add);
            menu.add(0, 10, 0, ResStrings.create_group).setIcon(android.R.drawable.ic_menu_agenda);
        }
        // The clear item is added only without a hardware PTT key and when an entry is selected;
        // otherwise id 22 is removed, so an earlier copy does not remain.
        if (!BaseCallActivity.hasPttKey && screen != null && screen.getSelectedEntry() != null) {
            menu.add(Menu.NONE, 22, Menu.NONE, ResStrings.clear).
                    setIcon(DrawableIds.ic_clear_white_48dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.removeItem(22);
        }
    }

    @Override
    public void selectTab(final int tabId) {
        if (screen != null) {
            // Whatever tabId is passed, the switch goes to MainTab.mapTab, and only while the tab
            // layout is active; posting to the UI thread makes this callable from other threads.
            screen.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (screen.isTabLayoutActive()) {
                        screen.onTabChangedRightView(MainTab.mapTab);
                    }
                }
            });
        }
    }

    @Override
    public void setStatusViews(TextView statusText, Button pttSoftKeyLabel) {
        boolean noItems = true;
        List cl = screen != null ? screen.getList(1) : null;
        // For example, a missing list 1, null entries or a zero-length array all count as no items
        // and show the search-or-create prompt.
        if (cl != null && cl.entries != null && cl.entries.length > 0) {
            noItems = false;
        }
        Debugger.i("GVH", "handleNoListItems: " + noItems + ", " + cl);
        if (noItems) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(ResStrings.search_or_create_group_prompt);
        } else {
            statusText.setVisibility(View.GONE);
        }
        // The soft key label is hidden in both cases.
        pttSoftKeyLabel.setVisibility(View.GONE);
    }

    @Override
    public void showMessage(Message message) {
        Debugger.s("GVH", "message: " + message);
        // Skipped while the activity is finishing; otherwise dialog 9 is removed and the search
        // and compose state are reset before the screen shows the message.
        if (screen != null && !screen.isFinishing()) {
            screen.removeDialog(9);
            screen.setSearchActive(false);
            screen.resetComposeState();
            screen.showMessage(message);
        }
    }

    @Override
    public boolean handleContextItem(MenuItem item, AdapterView.AdapterContextMenuInfo menuInfo) {
        boolean processed = false;
        if (screen == null) {
            // It returns false for a null screen or an unknown id, and true for each of the five
            // ids handled below, even when the row's entry is missing.
            return processed;
        }
        switch (item.getItemId()) {
            case 110:
                ListAdapter adapter = screen.getListView().getAdapter();
                GroupList.Entry entry = screen.getGroupAt(menuInfo.position);
                if (entry != null) {
                    // The waiting dialog goes up before the presence request; in tab layout the
                    // group is also passed to the delegate's observer, when one is set.
                    DialogHelper.showWaitingDialog(screen, screen.getString(ResStrings.fetching_group_member_presence));
                    if (screen.getService() != null) {
                        screen.isRadioContact(entry);
                        screen.getService().requestMemberPresence(entry);
                    }
                    if (screen.isTabLayoutActive() && screen.getGroupDelegate() != null) {
                        if (screen.getGroupDelegate().observer != null) {
                            screen.getGroupDelegate().observer.onGroupSelected(entry);
                        }
                    }
                } else {
                    screen.showActionFailed();
                }
                processed = true;
                break;
            case 114:
                entry = screen.getGroupAt(menuInfo.position);
                if (entry != null) {
                    // The soft key is shown as having a selection, using this group's listen-only
                    // flag.
                    screen.setDefaultCallee(entry);
                    screen.updatePttSoftKey(true, entry.listenOnly);
                } else {
                    screen.showActionFailed();
                }
                processed = true;
                break;
            case 111:
                final GroupList.Entry entry1 = screen.getGroupAt(menuInfo.position);
                if (entry1 != null) {
                    // Hide, remove and delete follow the same pattern: a confirm dialog with its
                    // own id, whose positive handler shows a waiting dialog, asks the list
                    // manager, clears the default callee if this group is the current entry, and
                    // resets the selection; the null second listener does nothing.
                    screen.showConfirmDialog(37, screen.getString(ResStrings.hide_group), screen.getString(ResStrings.hide_group_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogHelper.showWaitingDialog(screen, screen.getString(ResStrings.hiding_group));
                                    if (screen.getListManager() != null) {
                                        screen.getListManager().hideGroup(entry1);
                                        // Clearing here stops the current entry from pointing at a
                                        // group that has just been hidden.
                                        if (UiHelpers.isSameEntry(screen.getCurrentEntry(), entry1)) {
                                            screen.clearDefaultCallee();
                                        }
                                        resetSelection();
                                    }
                                }
                            }, null);
                } else {
                    screen.showActionFailed();
                }
                processed = true;
                break;
            case 112:
                final GroupList.Entry entry2 = screen.getGroupAt(menuInfo.position);
                if (entry2 != null) {
                    screen.showConfirmDialog(35, screen.getString(ResStrings.remove_group), screen.getString(ResStrings.remove_group_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogHelper.showWaitingDialog(screen, screen.getString(ResStrings.removing_group));
                                    if (screen.getListManager() != null) {
                                        screen.getListManager().removeGroup(entry2);
                                        // Same check as for hide, for a removed group.
                                        if (UiHelpers.isSameEntry(screen.getCurrentEntry(), entry2)) {
                                            screen.clearDefaultCallee();
                                        }
                                        resetSelection();
                                    }
                                }
                            }, null);
                } else {
                    screen.showActionFailed();
                }
                processed = true;
                break;
            case 113:
                final GroupList.Entry entry3 = screen.getGroupAt(menuInfo.position);
                if (entry3 != null) {
                    screen.showConfirmDialog(36, screen.getString(ResStrings.delete_group), screen.getString(ResStrings.delete_group_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogHelper.showWaitingDialog(screen, screen.getString(ResStrings.deleting_group));
                                    if (screen.getListManager() != null) {
                                        screen.getListManager().deleteGroup(entry3);
                                        // Same check as for hide, for a deleted group.
                                        if (UiHelpers.isSameEntry(screen.getCurrentEntry(), entry3)) {
                                            screen.clearDefaultCallee();
                                        }
                                        resetSelection();
                                    }
                                }
                            }, null);

                } else {
                    screen.showActionFailed();
                }
                processed = true;
                break;
        }
        return processed;
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case 22:
                if (screen != null) {
                    screen.clearGroupsSelection();
                }
                // Id 22 counts as handled even when the screen is null.
                processed = true;
                break;
        }
        return processed;
    }

    @Override
    public void refreshContent() {
        // Content and list refresh do the same work here.
        refreshList();
    }

    @Override
    public void attachOverlay(RelativeLayout layout) {
        if (screen != null) {
            screen.handleDefaultToolbarItems(layout);
        }
    }

    @Override
    public void setCallback(MainActivity screen) {
        // Passing null turns most handlers into no-ops.
        this.screen = screen;
    }

    @Override
    public void setTitleResId(int resId) {
    }

    @Override
    public void showToast(String message) {
    }


    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back key unconsumed, so the screen handles it.
        return false;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void clearSelection() {
    }

    /////////////////////////////
    // Helpers
    ////////////////////////////


    private void resetSelection() {
        // Forgets the last-selected group, unchecks all rows and rebuilds the options menu, so
        // items that depend on a selection are refreshed.
        if (screen == null) {
            return;
        }
        screen.setLastSelectedGroup((GroupList.Entry) null);
        clearChoices();
        screen.invalidateOptionsMenu();
    }

    private boolean hasDefaultCallee() {
        // Needs a configuration whose defaultCalleeId.use is above 0; for example, with use at 0
        // this is false, and refreshList lets the call partner win during a call.
        return screen != null && screen.getConfiguration() != null && screen.getConfiguration().defaultCalleeId.use > 0;
    }

}
