/*
 * Drives the recent-calls list inside MainActivity as its UiCallbacks implementation, keeping one
 * reference to the host activity and handing nearly all data access and UI changes to it. When the
 * view is selected or its content refreshed, refreshList re-checks the row of the host's last
 * selected recent entry, or falls back to the first row, then updates the talk button and the
 * adapter's latest item. Context menus are built per entry kind: entries carrying a groupId are
 * resolved through the group list, other individual call entries through the contact list.
 * handleContextItem and handleMenuItem act on the chosen item ids. Clearing all recents always
 * asks for confirmation, while deleting one call asks only when recorded talk bursts exist.
 */
package com.milalia.eptt.android.ui;

import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ids.ResStrings;

import com.milalia.eptt.android.common.IndividualCallEntry;
import com.milalia.eptt.android.common.IndividualCallEntryAlt;
import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.service.ConversationCache;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.util.ArrayList;

/**
 * Every action goes through host, which setCallback can replace at any time, so most methods
 * re-check it for null before use.
 */
public class RecentCallsPresenter implements UiCallbacks {
    protected static String LOG_TAG = "RVH";
    protected MainActivity host;

    public RecentCallsPresenter(MainActivity host) {
        this.host = host;
    }

    /**
     * Fetches the item at the given position from the call list's current adapter as a
     * TypedCallHistEntry and passes it to updateTalkButton; onItemSelected calls this after
     * checking the row.
     */
    private void selectItemAt(int position) {
        TypedCallHistEntry entry = (TypedCallHistEntry) host.getListItem(host.getCallListView().getAdapter(),
                position, TypedCallHistEntry.class);
        host.updateTalkButton(entry);
    }

    @Override
    public void setOptionsMenu(Menu menu) {
        // The clear-recents item (id 111) is added only when the list exists and has at least one
        // row, so an empty list offers no clear option; handleMenuItem routes id 111 to
        // confirmClearRecents.
        final ListView view = host != null ? host.getCallListView() : null;
        if (view != null && view.getCount() > 0) {
            MenuItem item = menu.add(Menu.NONE, 111, Menu.NONE, ResStrings.clear_recents);
            item.setIcon(android.R.drawable.ic_menu_delete);
        }
    }

    @Override
    public boolean isEditing() {
        // Reports editing whenever the host remembers a last selected recent entry, whatever view
        // is showing.
        return host.getLastSelectedRecent() != null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void attachOverlay(RelativeLayout screen) {
        if (host != null) {
            host.handleDefaultToolbarItems(screen);
        }
    }

    @Override
    public boolean onPttButtonPressed() {
        // The press is forwarded only when a host exists and PTT is not blocked; otherwise false
        // is returned without calling the host.
        boolean pttButtonPressed = host != null && !host.isPttBlocked()
                ? host.onPttButtonPressed() : false;
        Debugger.i(LOG_TAG, "pttButtonPressed: " + pttButtonPressed);
        return pttButtonPressed;
    }

    @Override
    public void setTitleResId(int titleResId) {
    }

    @Override
    public void setStatusViews(TextView callStatusView, final Button cancelButton) {
        // Only the status text is hidden; the cancel button is left untouched.
        callStatusView.setVisibility(View.GONE);
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public void updateMenu() {

    }

    @Override
    public void onViewUnselected() {
    }

    @Override
    public void selectTab(final int tabId) {
        if (host != null) {
            // The tab switch is posted to the UI thread, and host and isTabSwitchEnabled are
            // checked again inside the Runnable because they are read only when it runs.
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (host != null && host.isTabSwitchEnabled()) {
                        host.switchToTab(MainTab.mapTab);
                    }
                }
            });
        }
    }

    @Override
    public void onViewSelected() {
        if (host != null) {
            ListView view = host.getCallListView();
            if (view != null) {
                Debugger.i(LOG_TAG, "viewSelected");
                // Single choice mode lets setItemChecked mark exactly one row; any scroll listener
                // is removed and item clicks go to the host before the list is refreshed.
                view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                view.setOnScrollListener(null);
                view.setOnItemClickListener(host);
                refreshList();
            }
            LinearLayout layout = host.getMainLayout();
            if (layout != null) {
                final Configuration configuration = host.getConfiguration();
                // The soft PTT layout is hidden only when a configuration exists, its
                // disableSoftPtt is in use and the host does not force soft PTT; with no
                // configuration it stays visible.
                if (configuration == null
                        || !configuration.disableSoftPtt.use || host.isSoftPttForced()) {
                    layout.setVisibility(View.VISIBLE);
                } else {
                    layout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void refreshList() {
        // Nothing happens unless both the call list view and the recents adapter are available.
        ListView view = host != null ? host.getCallListView() : null;
        RecentCallsAdapter adapter = host != null ?
                host.getConversations().getRecentsAdapter() : null;
        if (adapter != null && view != null) {
            int pos = -1;
            TypedCallHistEntry entry = host.getLastSelectedRecent();
            Debugger.i(LOG_TAG, "setSelection lastSelectedRecent: "
                    + entry + ", " + adapter.getCount());
            // A remembered entry is looked up in the adapter; without one the first row is used
            // and entry becomes that row's item. Example: no remembered entry and 5 rows gives pos
            // 0 and item 0; an empty adapter leaves pos at -1.
            if (entry != null) {
                pos = adapter.indexOfItem(entry);
            } else if (adapter.getCount() > 0){
                pos = 0;
                entry = adapter.getItem(pos);
            }
            Debugger.i(LOG_TAG, "setSelection use: "
                    + entry + ", " + adapter.getCount());
            if (pos >= 0) {
                view.setItemChecked(pos, true);
                // Lists longer than BaseCallActivity.defaultRequestCode jump straight to the row;
                // shorter ones scroll smoothly to it.
                if (view.getCount() > BaseCallActivity.defaultRequestCode) {
                    view.setSelection(pos);
                } else {
                    view.smoothScrollToPosition(pos);
                }
                // With hasEndKey the selection and check are applied again and the list takes
                // focus, whichever branch ran above.
                if (BaseCallActivity.hasEndKey) {
                    Debugger.i(LOG_TAG, "setSelection setSelection: " + pos);
                    view.setSelection(pos);
                    view.setItemChecked(pos, true);
                    view.requestFocus();
                }
                // The talk button and the adapter's latest item follow the chosen entry; update is
                // false here, so the adapter is not told to redraw.
                host.updateTalkButton(entry);
                updateAdapterItem(entry, false);
            } else {
                // With no row to select, the list visibility is re-applied, the PTT soft key is
                // turned off, the options menu is rebuilt and focus moves to the host's default
                // view.
                host.setListVisibility(host.getListVisibility());
                host.updatePttSoftKey(false, false);
                host.invalidateOptionsMenu();
                host.getDefaultFocusView().requestFocus();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        if (host == null) {
            return;
        }
        // The long-pressed row's position picks the entry from the host.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        TypedCallHistEntry entry = host.getContactAt(info.position);
        // For this entry kind the group is found by groupId in the list the host returns for 1; if
        // no group matches, only the delete and playback items below are added.
        if (entry != null && entry instanceof IndividualCallEntryAlt) {
            final List groups = (GroupList) host.getList(1);
            GroupList.Entry group = groups != null
                ? (GroupList.Entry) groups.getEntryById(
                    ((IndividualCallEntryAlt) entry).groupId)
                : null;
            if (group != null) {
                // Send message needs both the host's isMuted and the group's rxMessages.
                if (host.isMuted() && group.rxMessages) {
                    MenuItem item = menu.add(Menu.NONE, 11, 30,
                            ResStrings.send_message);
                    item.setIcon(android.R.drawable.ic_menu_send);
                }
                if (host.isSpeakerOn() && group.hasLocation
                        && group.networkType == 0) {
                    MenuItem item = menu.add(Menu.NONE, 13, 40,
                            ResStrings.show_on_map);
                    item.setIcon(android.R.drawable.ic_menu_mapmode);
                }
                // Block is offered while isUserOnline(18) holds; when it does not, the item still
                // appears for an already blocked group so the block can be lifted, and its label
                // flips between block and unblock.
                if (host.isUserOnline(18)
                        || !host.isUserOnline(18) && group.isBlocked()) {
                    menu.add(Menu.NONE, 17,
                            60, group.isBlocked() ? ResStrings.unblock_calls : ResStrings.block_calls);
                }
                final List.Entry current = host.getCurrentEntry();
                final Configuration configuration = host.getConfiguration();
                // Set default callee is hidden when the current entry is already this group,
                // matched by being a GroupList.Entry with the same id. Example: current group id 7
                // and this group id 7 adds nothing.
                if (host.isUserOnline(14) && configuration != null
                        && configuration.defaultCalleeId.show && group != null) {
                    if (current == null || !(current instanceof GroupList.Entry)
                            || current.id != group.id) {
                        menu.add(Menu.NONE, 113,
                            70, ResStrings.set_default_callee);
                    }
                }
            }
        } else if (entry != null && entry instanceof IndividualCallEntry) {
            // hasAllCalled is true when every participant other than the own user is already a
            // known contact, since getMissingParticipants then returns an empty list.
            ContactList.Entry contact = UiHelpers.
                findCallContact(entry, host.getConfiguration(),
                        (ContactList) host.getList(0), false);
            boolean isGroup = UiHelpers.isGroupCall(entry);
            boolean hasAllCalled = getMissingParticipants(entry).size() == 0;
            if (contact != null) {
                // Alert call is not offered for radio contacts or for group calls.
                if (!ListHelper.isRadio(contact) && !isGroup) {
                    MenuItem item = menu.add(Menu.NONE, 18, 10,
                            ResStrings.alert_call);
                    item.setIcon(android.R.drawable.ic_menu_call);
                }
                // Send message has the same isMuted and rxMessages condition as in the group
                // branch.
                if (host.isMuted() && contact.rxMessages) {
                    MenuItem item = menu.add(Menu.NONE, 11, 30,
                            ResStrings.send_message);
                    item.setIcon(android.R.drawable.ic_menu_send);
                }
                if (ListHelper2.isNotDefaultCode(contact.phoneNumber) && !isGroup) {
                    final MenuItem item = menu.add(Menu.NONE, 15, 50,
                            ResStrings.phone_call);
                    item.setIcon(android.R.drawable.ic_menu_call);
                }
                // Show on map needs the host's isSpeakerOn, a contact location and networkType 0.
                if (host.isSpeakerOn() && contact.hasLocation
                        && contact.networkType == 0) {
                    MenuItem item = menu.add(Menu.NONE, 13, 40,
                            ResStrings.show_on_map);
                    item.setIcon(android.R.drawable.ic_menu_mapmode);
                }
                // Unlike the group branch, blocking while online also requires a non-group call;
                // unblocking an already blocked contact stays possible when not online.
                if (host.isUserOnline(18) && !isGroup
                        || !host.isUserOnline(18) && contact.isBlocked()) {
                    menu.add(Menu.NONE, 16,
                            60, contact.isBlocked() ? ResStrings.unblock_calls : ResStrings.block_calls);
                }
                final List.Entry current = host.getCurrentEntry();
                final Configuration configuration = host.getConfiguration();
                // As in the group branch, the item is skipped when the current entry is this
                // contact, matched by ContactList.Entry type and id.
                if (host.isUserOnline(14) && configuration != null
                        && configuration.defaultCalleeId.show && contact != null && !isGroup) {
                    if (current == null || !(current instanceof ContactList.Entry)
                            || current.id != contact.id) {
                        menu.add(Menu.NONE, 113,
                            70, ResStrings.set_default_callee);
                    }
                }
            } else {
                // With no matching contact, adding to contacts needs a list manager,
                // isUserOnline(3) and at least one participant not yet in the contacts.
                if (host.getListManager() != null
                        && host.isUserOnline(3) && !hasAllCalled) {
                    MenuItem item = menu.add(Menu.NONE, 112,
                            20, ResStrings.add_to_contact_list);
                    item.setIcon(android.R.drawable.ic_menu_add);
                }
                if (!isGroup) {
                    MenuItem item = menu.add(Menu.NONE, 18, 10,
                            ResStrings.alert_call);
                    item.setIcon(android.R.drawable.ic_menu_call);
                }
            }
        }
        // Delete is added for every long-pressed row once a host exists, including entries of
        // neither kind.
        MenuItem item = menu.add(Menu.NONE, 110,
                80, ResStrings.delete_call);
        item.setIcon(android.R.drawable.ic_menu_delete);

        // Playback is given order 0 and is added only when the host has recorded talk bursts for
        // the entry and getPriority(6) is positive.
        if (host.hasRecordedTalkBursts(entry) && host.getPriority(6) > 0) {
            item = menu.add(Menu.NONE, 114, 0, ResStrings.playback);
            item.setIcon(android.R.drawable.ic_media_play);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Debugger.i(LOG_TAG, "onItemClick pos=" + position);
        if (host != null) {
            // The clicked entry is read from the list's selection through ListHelper2 rather than
            // from position; update is true so the adapter redraws with the new latest item.
            TypedCallHistEntry entry = ListHelper2.getSelectedCommonItem(host.getCallListView());
            host.setCurrentListItem(entry);
            host.updateTalkButton(entry);
            updateAdapterItem(entry, true);
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
        Debugger.i(LOG_TAG, "onItemSelected: " + view + ", " + position);
        final ListView list = host != null ? host.getCallListView() : null;
        if (list != null) {
            // The row is checked before the talk button is updated, so the checked row follows the
            // selected one.
            list.setItemChecked(position, true);
            selectItemAt(position);
        }
    }


    /**
     * Collects participants who are neither the own user nor an existing contact, as LmEntry
     * values of userId and username. The own identity comes from the configuration, or -1 and null
     * without one. Example: participants self, a known contact and an unknown user yield one entry
     * for the unknown user. Returns an empty list, never null, for a null entry, another entry
     * kind or no participants.
     */
    private ArrayList<ListManagementResponse.LmEntry> getMissingParticipants(TypedCallHistEntry entry) {
        ArrayList<ListManagementResponse.LmEntry> entries = new ArrayList<ListManagementResponse.LmEntry>();
        if (entry != null && entry instanceof IndividualCallEntry && entry.participants != null) {
            final int myUserId = host != null && host.getConfiguration() != null
                    ? host.getConfiguration().userId
                    : -1;
            final String myUsername = host != null && host.getConfiguration() != null
                    ? host.getConfiguration().username
                    : null;
            for (CallHistEntry.Participant participant : entry.participants) {
                if (participant != null && !UiHelpers.isSameUser(
                        participant, myUserId, myUsername)
                        && host.findContact(participant.userId,
                                participant.username) == null) {
                    entries.add(new ListManagementResponse.LmEntry(
                            participant.userId, participant.username));
                }
            }
        }
        return entries;
    }

    /**
     * Without a host no playback is reported, so deleteRecentCall then deletes without asking.
     */
    private boolean isPlaybackAvailable(TypedCallHistEntry item) {
        return host != null ? host.hasRecordedTalkBursts(item) : false;
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        if (host == null) {
            return false;
        }
        // Only id 111 is consumed; other ids return false so the caller can handle them.
        int id = item.getItemId();
        switch (id) {
            case 111: {
                confirmClearRecents();
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public boolean handleContextItem(MenuItem item, AdapterView.AdapterContextMenuInfo info) {
        if (host == null) {
            return false;
        }
        switch (item.getItemId()) {
            // A missing entry shows the action-failed notice; the item counts as handled either
            // way.
            case 110:
                TypedCallHistEntry entry = host.getContactAt(info.position);
                if (entry != null) {
                    deleteRecentCall(entry);
                } else {
                    host.showActionFailed();
                }
                return true;
            // All missing participants go to the list manager in one addContacts call, and the
            // toast places their count between the prefix and suffix strings, e.g. 2 missing gives
            // prefix, 2, suffix. With none missing nothing is sent or shown.
            case 112:
                entry = host.getContactAt(info.position);
                if (entry != null) {
                    if (host != null && host.getListManager() != null) {
                        final ArrayList<ListManagementResponse.LmEntry> entries = getMissingParticipants(entry);
                        if (entries.size() > 0) {
                            host.getListManager().addContacts(entries.toArray(
                                    new ListManagementResponse.LmEntry[entries.size()]));
                            host.showToast(host,
                                host.getString(ResStrings.adding_contact_prefix)
                                    + " " + entries.size()
                                        + " " + host.getString(ResStrings.adding_contact_suffix));
                        }
                    }
                } else {
                    host.showActionFailed();
                }
                return true;
            // The group branch passes the group's listenOnly to the soft key, the contact branch
            // false. Only a null entry or one of neither kind shows the failure notice; an
            // unmatched group or contact is skipped without notice.
            case 113:
                entry = host.getContactAt(info.position);
                boolean isgroup = entry != null
                        && entry instanceof IndividualCallEntryAlt;
                if (isgroup) {
                    final List groups = (GroupList) host.getList(1);
                    GroupList.Entry group = groups != null
                            ? (GroupList.Entry) groups.getEntryById(
                                ((IndividualCallEntryAlt) entry).groupId)
                            : null;
                    if (group != null) {
                        host.setDefaultCallee(group);
                        host.updatePttSoftKey(true, group.listenOnly);
                    }
                } else if (entry != null && entry instanceof IndividualCallEntry) {
                    final ContactList contacts = (ContactList) host.getList(0);
                    ContactList.Entry contact = contacts != null
                            ? UiHelpers.findCallContact(entry,
                                    host.getConfiguration(), contacts, false)
                            : null;
                    if (contact != null) {
                        host.setDefaultCallee(contact);
                        host.updatePttSoftKey(true, false);
                    }
                } else {
                    host.showActionFailed();
                }
                return true;
            // The entry at the long-pressed position is handed straight to the host's
            // playRecording.
            case 114:
                entry = host.getContactAt(info.position);
                host.playRecording(entry);
                return true;
            default:
                return false;
        }
    }

    /**
     * Uses dialog id 42, the same id as the delete-recording prompt. The negative button does
     * nothing, and without a service cache the positive one changes nothing either.
     */
    private void confirmClearRecents() {
        DialogHelper.showConfirmDialog(host,
                42, host.getString(ResStrings.delete_recents_title), host.getString(ResStrings.delete_recents_message),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ConversationCache cache = host != null ? host.getServiceApi() : null;
                        if (cache != null) {
                            cache.clearCache();
                            // After the cache is cleared the recents show only the active
                            // conversation, and the talk button is reset to no entry.
                            host.getConversations().showOnlyInRecents(host.getActiveConversation());
                            host.updateTalkButton((TypedCallHistEntry) null);
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
    }

    @Override
    public void showMessage(Message message) {
        // Messages are shown only while the host is not finishing; dialog 9 is removed, search is
        // closed and the compose state reset before the host displays the message.
        Debugger.s(LOG_TAG, "message: " + message);
        if (host != null && !host.isFinishing()) {
            host.removeDialog(9);
            host.setSearchActive(false);
            host.resetComposeState();
            host.showMessage(message);
        }
    }

    @Override
    public void showToast(final String text) {
    }

    @Override
    public void refreshContent() {
        // Refreshing content only re-runs refreshList.
        Debugger.i(LOG_TAG, "onResume");
        refreshList();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void setCallback(MainActivity host) {
        // Replaces the host used by all later calls, including dialog listeners that run
        // afterwards.
        this.host = host;
    }

    private void updateAdapterItem(TypedCallHistEntry entry, boolean update) {
        // Acts only when the call list's adapter is a RecentCallsAdapter.
        if (host != null && host.getCallListView() != null && host.getCallListView().getAdapter() != null
                && host.getCallListView().getAdapter() instanceof RecentCallsAdapter) {
            RecentCallsAdapter adapter =
                    (RecentCallsAdapter) host.getCallListView().getAdapter();
            ConversationCache cache = host.getServiceApi();
            // prefer the cached copy of the entry when the service has one
            TypedCallHistEntry item = cache != null && entry != null ?
                    cache.getConversationById(entry.timestamp) : null;
            adapter.setLatestItem(item != null ? item : entry);
            // onItemClick passes true to redraw at once; refreshList passes false.
            if (update) {
                adapter.notifyDataChanged();
            }
        }
    }

    /**
     * Confirmation is asked only when isPlaybackAvailable reports recorded talk bursts; otherwise
     * the same delete, show and refresh steps run at once. The dialog's negative button deletes
     * nothing.
     */
    public void deleteRecentCall(final TypedCallHistEntry entry) {
        boolean shouldDelete = isPlaybackAvailable(entry);
        Debugger.i(LOG_TAG, "shouldDeleteRecentCall: " + shouldDelete);
        if (shouldDelete) {
            DialogHelper.showConfirmDialog(host, 42,
                    host.getString(ResStrings.delete_call_recording_title),
                    host.getString(ResStrings.delete_call_recording),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion, showing the active conversation and the list refresh run in
                        // this order so the refreshed list reflects the shown state.
                        host.deleteRecentCall(entry);
                        host.getConversations().showOnlyInRecents(host.getActiveConversation());
                        refreshList();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        } else {
            host.deleteRecentCall(entry);
            host.getConversations().showOnlyInRecents(host.getActiveConversation());
            refreshList();
        }
    }

}
