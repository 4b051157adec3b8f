/*
 * Drives the contact list tab of MainActivity through UiCallbacks. It turns list clicks into the
 * host's stored selection, builds the context and options menus from that selection and the host's
 * state, and maps chosen menu items to host actions. The host's last selected contacts array is
 * the shared state: onItemClick stores it, restoreSelection replays it onto the ListView rows, and
 * the PTT soft key and options menu follow it. Many callbacks return early when the host is null,
 * and setCallback can replace the host at any time.
 */
package com.milalia.eptt.android.ui;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.util.ArrayList;
import java.util.Arrays;

import app.ids.DrawableIds;
import app.ids.ResStrings;

public class ContactViewHandler implements UiCallbacks {
    /**
     * Activity that owns the contact ListView and the stored selection; setCallback replaces it,
     * and many methods check it for null first.
     */
    private MainActivity host;

    public ContactViewHandler(MainActivity activity) {
        host = activity;
    }

    @Override
    public void selectTab(final int tab) {
        if (host != null) {
            // Posting to the UI thread lets this be called from any thread. The host is checked
            // again inside because setCallback may change it before the Runnable runs; the map tab
            // opens only when a right view exists.
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (host != null) {
                        if (host.hasRightView())
                            host.onTabChangedRightView(MainTab.mapTab);
                    }
                }
            });
        }
    }

    @Override
    public boolean onPttButtonPressed() {
        // Reports whether the host found selected contacts to act on, as returned by
        // handleSelectedContacts.
        boolean dataAvailable = false;
        // Selected contacts are only handled while no emergency call is on; otherwise this reports
        // false.
        if (host != null && !host.isCurrentCallEmergency()) {
            dataAvailable = host.handleSelectedContacts();
        }
        Debugger.i("CVH", "pttButtonPressed: " + dataAvailable);
        return dataAvailable;
    }

    @Override
    public void updateMenu() {
        // Copies the ListView's checked contacts into the host's stored selection. A null result
        // leaves the previous selection in place, so this never clears it.
        final ContactList.Entry[] entries =
                ListHelper2.getSelectedContacts(host.getContactListView(), false);
        if (entries != null)
            host.setLastSelectedContacts(entries);
    }

    @Override
    public boolean isEditing() {
        // Counts as editing whenever the host holds a non-null stored selection, even an empty
        // array.
        return host.getLastSelectedContacts() != null;
    }

    @Override
    public void onViewSelected() {
        // Prepares the shared contact ListView each time this tab is shown: multiple choice, the
        // host as click listener, no scroll listener and no stale checks. restoreSelection(true)
        // then re-checks the stored contacts and scrolls to them.
        ListView listView = host != null ? host.getContactListView() : null;
        if (listView == null) return;

        Debugger.i("CVH", "viewSelected");

        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setOnScrollListener(null);
        listView.setOnItemClickListener(host);
        listView.clearChoices();

        boolean hasEndKey = BaseCallActivity.hasEndKey;

        // The main layout is hidden only when the configuration disables the soft PTT button and
        // the status text is not showing; a null configuration keeps it visible.
        Configuration config = host.getAppConfiguration();
        if (config != null && config.disableSoftPtt.use && !host.isStatusTextVisible()) {
            host.getMainLayout().setVisibility(View.GONE);
        } else {
            host.getMainLayout().setVisibility(View.VISIBLE);
        }

        restoreSelection(true);
    }

    @Override
    public void refreshList() {
        restoreSelection(true);
    }

    public void clearListChoices() {
        // Clear selection and refresh list
        ListView listView = host != null ? host.getContactListView() : null;
        Debugger.i("CVH", "clearChoices: " + listView);
        if (listView != null) {
            listView.clearChoices();
            listView.requestLayout();
        }
    }

    public void updateSelection() {
        // Re-checks the stored rows and refreshes the PTT key and menu without scrolling.
        restoreSelection(false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu for one contact row. Which items appear depends on how many
        // rows are checked, the entry's fields and the host's state.
        if (host == null) {
            Debugger.w("CVH", "Skip onCreateContextMenu: null");
            return;
        }

        int listPosition = -1;

        // Without AdapterContextMenuInfo the position stays -1, the entry resolves to null and no
        // items are added.
        if (menuInfo != null) {
            AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) menuInfo;
            listPosition = info.position;
        }
        final ContactList.Entry entry =
                host != null && host.getContactListView() != null && listPosition >= 0 ?
                        (ContactList.Entry) host.getListItem(host.getContactListView().getAdapter(), listPosition, ContactList.Entry.class) :
                        null;
        if (entry == null) {
            return;
        }
        final int checkedCount =
                ListHelper2.getCheckedCountWithEntry(host.getContactListView(), entry);
        Debugger.i("CVH", "onCreateContextMenu: count=" + checkedCount);
        // Items meant for a single contact (info, alert call, phone call, block, default callee)
        // are added only when this count is exactly 1.
        if (checkedCount == 1) {
            menu.add(0, 110, 0,
                            ResStrings.contact_info)
                    .setIcon(android.R.drawable.ic_menu_info_details);
            // Alert call is offered only for entries that ListHelper does not treat as radio.
            if (!ListHelper.isRadio(entry)) {
                menu.add(0, 18, 0,
                        ResStrings.alert_call).setIcon(
                        android.R.drawable.ic_menu_call);

            }
        }

        // Message receivers are built from the checked rows combined with the pressed entry by
        // addEntryToSelection.
        final ContactList.Entry[] selContacts = ListHelper2.addEntryToSelection(host.getContactListView(), entry);

        final MessageReceiver[] receivers =
                selContacts != null ? ListHelper.contactsToMessageReceivers(selContacts) : null;

        Debugger.i("CVH", "onCreateContextMenu: msg:" + host.isMuted() + ", " + entry.rxMessages);
        // Send message needs the host to be muted and at least one receiver.
        if (host.isMuted() && receivers != null && receivers.length > 0) {
            menu.add(0, 11, 0,
                            ResStrings.send_message)
                    .setIcon(android.R.drawable.ic_menu_send);
        }
        if (checkedCount == 1 && ListHelper2.isNotDefaultCode(entry.phoneNumber)) {
            menu.add(0, 15, 0,
                    ResStrings.phone_call).setIcon(
                    android.R.drawable.ic_menu_call);
        }
        // Show on map needs the speaker on, networkType 0 and a known location.
        if (host.isSpeakerOn() &&
                entry.networkType == 0 &&
                entry.hasLocation) {
            menu.add(0, 13, 0,
                    ResStrings.show_on_map).setIcon(android.R.drawable.ic_menu_mapmode);
        }
        // When isUserOnline(18) is false, the item still appears for a blocked entry, so a single
        // blocked contact can be unblocked; the label follows the entry's current blocked state.
        if ((host.isUserOnline(18) ||
                (!host.isUserOnline(18) && entry.isBlocked())) &&
                checkedCount == 1) {
            menu.add(0, 16, 0,
                    entry.isBlocked() ? ResStrings.unblock_calls : ResStrings.block_calls);
        }
        if (host.getListManager() != null && host.isUserOnline(4) &&
                entry.networkType == 0) {
            menu.add(0, 10, 0, ResStrings.create_group);
            menu.add(0, 111, 0,
                    ResStrings.add_to_group).setIcon(android.R.drawable.ic_menu_add);
        }
        // The remove label is plural when more than one row is checked.
        if (host.getListManager() != null && host.isUserOnline(3)) {
            menu.add(0, 14, 0,
                            checkedCount > 1 ? ResStrings.remove_contacts : ResStrings.remove_contact)
                    .setIcon(android.R.drawable.ic_menu_delete);
        }

        // Set default callee needs isUserOnline(14), the defaultCalleeId option shown, at most one
        // stored contact, and a pressed entry that is not already the current contact callee by
        // id.
        final ContactList.Entry[] currentContacts = host.getLastSelectedContacts();
        final com.milalia.eptt.core.common.List.Entry calleeEntry = host.getCurrentEntry();
        final Configuration config = host.getAppConfiguration();
        if (host.isUserOnline(14) && config != null && config.defaultCalleeId.show &&
                (currentContacts == null || currentContacts.length == 1) &&
                (calleeEntry == null || !(calleeEntry instanceof ContactList.Entry) || calleeEntry.id != entry.id)) {
            menu.add(0, 112, 0, ResStrings.set_default_callee);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (host == null)
            return;

        // Reads every checked row after the click and moves them into the host's stored selection,
        // which host.restoreSelection applies again. A null result means nothing is checked and
        // clears the stored selection.
        final ListView listView = host.getContactListView();
        final ContactList.Entry[] entryList = ListHelper2.getSelectedContacts(listView, false);
        if (entryList == null) {
            listView.clearChoices();
            host.setLastSelectedContacts((ContactList.Entry[])null);
            host.restoreSelection();
        } else if (entryList.length <= 127) {
            listView.clearChoices();
            host.setLastSelectedContacts(entryList);
            host.restoreSelection();
        } else {
            // Undo selection that triggered this message
            listView.setItemChecked(position, false);
            host.showToast(host, ResStrings.max_contacts_sel);
        }

        // Runs after every branch, so the rows, PTT key and menu show whichever selection is now
        // stored.
        updateSelection();
    }

    @Override
    public void setOptionsMenu(Menu menu) {
        // Adds the refresh, find contact and clear items according to host state. Clear is an
        // always-shown action icon while a selection is stored; otherwise it is removed by its id
        // 22, the id handleMenuItem handles.
        if (host == null) return;
        Debugger.i("CVH", "onPrepareOptionsMenu: " + menu);
        if (BaseCallActivity.hasEndKey && host != null && host.isUserOnline(17)) {
            menu.add(0, 21, 0, ResStrings.refresh_label).setIcon(DrawableIds.refresh_button);
        }
        if (host != null && host.getListManager() != null && host.isUserOnline(3)) {
            menu.add(0, 12, 0, ResStrings.find_contact)
                    .setIcon(android.R.drawable.ic_menu_add);
        }
        if (host != null && host.getLastSelectedContacts() != null) {
            menu.add(0, 22, 0, ResStrings.clear)
                    .setIcon(DrawableIds.ic_clear_white_48dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.removeItem(22);
        }
    }

    @Override
    public void setStatusViews(TextView statusText, Button searchButton) {
        // The prompt shows when list 0 is missing, has no entries array or has zero entries; the
        // search button is not touched here.
        final List contactList = host != null ? host.getList(0) : null;
        final boolean isEmpty = contactList == null || contactList.entries == null || contactList.entries.length <= 0;
        if (isEmpty) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(ResStrings.search_or_add_contacts_prompt);
        } else {
            statusText.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the list rows of the last selected contacts, optionally scrolls to the first of them,
     * and updates the PTT soft key and options menu.
     */
    public void restoreSelection(boolean update) {
        if (host == null)
            return;

        Debugger.i("CVH", "setItemChecked");
        ListView listView = host.getContactListView();
        ContactList.Entry[] selEntries = host.getLastSelectedContacts();

        ContactListController controller = host.getContactListController();
        ContactListAdapter adapter =
                controller != null ? controller.getContactsAdapter() : null;
        // Rows are checked only when both the stored selection and the adapter exist; otherwise
        // the PTT key is updated with false.
        if (selEntries != null && adapter != null) {
            int position = -1;
            // Each stored entry is matched by id to its current row, so the checks follow the list
            // if its order changes. Entries no longer in the adapter are skipped, and position
            // keeps the first match in stored order: stored ids found at rows 5 and 2 check both
            // rows and scroll to 5.
            for (int i = 0; i < selEntries.length; ++i) {
                ContactList.Entry entry = selEntries[i];
                if (entry != null) {
                    int index = adapter.indexOfEntry(entry.id);
                    Debugger.s("CVH", "setItemChecked lastSelectedContact: " + entry +
                            " at " + index);
                    if (index >= 0) {
                        if (position < 0) {
                            position = index;
                        }
                        listView.setItemChecked(index, true);
                    }
                }
            }
            // Tell listView to select row in revised layout
            if (update) {
                // Lists shorter than BaseCallActivity.defaultRequestCode rows scroll smoothly;
                // longer ones jump straight to the position.
                if (listView.getCount() < BaseCallActivity.defaultRequestCode) {
                    listView.smoothScrollToPosition(position);
                } else {
                    listView.setSelection(position);
                }
                // With an end key, the selection is set again whatever the list length.
                if (BaseCallActivity.hasEndKey) {
                    Debugger.i("CVH", "setItemChecked setSelection: " + position);
                    listView.setSelection(position);
                }
            }
            host.updatePttSoftKey(true, false);
            host.invalidateOptionsMenu();
        } else {
            Debugger.i("CVH", "setItemChecked with no lastSelectedContacts");
            // Button update isn't part of listView update!
            host.updatePttSoftKey(false, false);
            host.invalidateOptionsMenu();
        }
    }

    @Override
    public void showMessage(final Message message) {
        Debugger.s("CVH", "message: " + message);
        // Nothing happens once the activity is finishing. Otherwise dialog 9 is removed and the
        // search and compose state are reset before the host shows the message.
        if (host != null && !host.isFinishing()) {
            host.removeDialog(9);
            host.setSearchActive(false);
            host.resetComposeState();
            host.showMessage(message);
        }
    }

    @Override
    public boolean handleContextItem(MenuItem item, AdapterView.AdapterContextMenuInfo menuInfo) {
        // Handles only the default callee, contact info and add to group ids; every other id
        // returns false here.
        boolean consumed = false;
        if (host == null) {
            return false;
        }
        final AdapterView.AdapterContextMenuInfo menuItemInfo =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        switch (item.getItemId()) {
            case 112:
                // Each handled id looks the contact up by the menu info position. A null contact
                // shows the host's failure notice but still counts as consumed.
                ContactList.Entry c = host.getContactEntry(menuItemInfo.position);
                if (c != null) {
                    host.setDefaultCallee(c);
                    host.updatePttSoftKey(true, false);
                } else {
                    host.showActionFailed();
                }
                consumed = true;
                break;
            case 110: {
                ContactList.Entry contact =
                        host.getContactEntry(menuItemInfo.position);
                if (contact != null) {
                    DialogHelper.showViewContactDialog(host, contact);
                } else {
                    host.showActionFailed();
                }
                consumed = true;
            }
            break;
            case 111: {
                ContactList.Entry entry = host.getContactEntry(menuItemInfo.position);
                if (entry != null) {
                    // The add-to-group activity receives the selection including this entry under
                    // selected, the member ids of list 1 under groups, and type 4, started with
                    // FLAG_ACTIVITY_NEW_TASK.
                    final ContactList.Entry[] entries = ListHelper2.addEntryToSelection(host.getContactListView(), entry);
                    final Intent intent = new Intent(host, SearchResultActivity.class);
                    intent.putExtra("type", 4);
                    intent.putExtra("selected", new ArrayList<ContactList.Entry>(Arrays.asList(entries)));
                    intent.putExtra("groups", ListHelper2.getGroupMemberIds((GroupList)host.getList(1)));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    host.startActivity(intent);
                } else {
                    host.showActionFailed();
                }
                consumed = true;
            }
            break;
            default:
                break;
        }
        return consumed;
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        boolean consumed = false;
        if (host == null)
            return false;

        // Only id 22, the clear item added by setOptionsMenu, is handled; it clears the host's
        // contact selection.
        switch (item.getItemId()) {
            case 22:
                host.clearContactsSelection();
                consumed = true;
                break;
        }
        return consumed;
    }

    @Override
    public void refreshContent() {
        if (host != null) {
            // Delegates to the host's own restoreSelection, not to this class's.
            host.restoreSelection();
        }
    }

    @Override
    public void attachOverlay(RelativeLayout layout) {
        if (host != null) {
            host.handleDefaultToolbarItems(layout);
        }
    }

    @Override
    public void setCallback(MainActivity activity) {
        // Swaps the host; passing null turns the null-checked callbacks into no-ops.
        host = activity;
    }

    @Override
    public boolean onBackPressed() { return false; }

    @Override
    public void setTitleResId(int resId) {}

    @Override
    public void showToast(String msg) { }

    @Override
    public void onPause() {}

    @Override
    public void clearSelection() {}

    @Override
    public void onViewUnselected() { }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }
}
