/*
 * Presents the message list inside MainActivity. When the view is selected it sets up the
 * ListView, keeps one checked row in step with the message queued on the activity, and turns row
 * clicks and menu choices into activity calls that open, reply to, mark or delete a message.
 * Opening a message follows one path: the row's metadata is stored in currentMessage, state
 * becomes GETTING, a cancelable waiting dialog appears, and loadMessage fetches the Message from
 * settings and passes it to showMessage, which sets state back to NONE. Cancelling the dialog or
 * handling a menu item also resets state, and onResume reopens the stored message while state is
 * still GETTING. All work goes through the view field, which setCallback can replace.
 */
package com.milalia.eptt.android.ui;

import android.app.NotificationManager;
import android.content.Context;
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
import app.ids.ViewIds;

import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;

public class MessageListPresenter implements UiCallbacks, DialogInterface.OnCancelListener,
        ScrollEdgeListener.EdgeCallback {

    /**
     * Tracks whether a message fetch is outstanding. GETTING is set just before loadMessage;
     * showMessage, onCancel and onViewUnselected clear it, and so do handleMenuItem and
     * handleContextItem whenever view is non-null.
     */
    enum MessageState {NONE, GETTING}

    MessageState state = MessageState.NONE;
    /**
     * Activity this presenter drives. It is package-visible and replaced by setCallback, so each
     * use reads the current value.
     */
    MainActivity view;
    /**
     * Metadata of the message the user last asked to open, by row click, context item 110 or
     * selectTab. showMessage reads its status to decide whether to mark the message, and onResume
     * reloads its mid.
     */
    private MessageMetaData currentMessage;

    public MessageListPresenter(final MainActivity view) {
        this.view = view;
    }

    /**
     * Looks the message up by id in the activity's settings, records the id in the location
     * options' machineListener, and hands a found message to showMessage. The id must be stored
     * first, because showMessage only forwards the message to the activity while machineListener
     * is zero or more. If settings are absent or return no message, nothing is shown and state
     * stays GETTING.
     */
    private void loadMessage(final int mid) {
        Debugger.i("MVH", "loadMessage: " + mid);
        Message msg = null;
        if (view != null && view.getSettings() != null) {
            msg = view.getSettings().getMessage(mid);
        }
        if (view != null && view.getLocationOptions() != null) {
            view.getLocationOptions().machineListener = mid;
        }
        if (msg != null) {
            showMessage(msg);
        }
    }

    /**
     * Reached only from the delete-all confirmation listener in handleMenuItem; the work is
     * delegated to the activity's resetAfterPause.
     */
    private void deleteAllMessages() {
        if (view != null) {
            view.resetAfterPause();
        }
    }

    /**
     * Returns 0 when there is no list or it is empty, otherwise the list's selected position,
     * which Android reports as -1 when no row is selected. Its only caller here is the delete
     * handler's log line.
     */
    private int getSelectedPosition() {
        int pos = 0;
        ListView list = null;
        if (view != null) {
            list = view.getListView();
        }
        if (list != null && list.getCount() > 0) {
            pos = list.getSelectedItemPosition();
        }
        return pos;
    }

    /**
     * Reached only from the mark-all-read confirmation listener in handleMenuItem.
     */
    private void markAllAsRead() {
        if (view != null) {
            view.markAllAsRead();
        }
    }

    @Override
    public boolean isEditing() {
        return false;
    }

    /**
     * Only logs the press and returns false, so this presenter claims no push-to-talk handling.
     */
    @Override
    public boolean onPttButtonPressed() {
        Debugger.i("MVH", "pttButtonPressed");
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void setTitleResId(int resId) {
    }

    /**
     * Queues the row that ListHelper2 reports as selected with the activity, so later menu actions
     * work on that message.
     */
    @Override
    public void updateMenu() {
        ListView list = view.getListView();
        view.queueMessage(ListHelper2.getSelectedMessage(list));
    }

    @Override
    public void onViewUnselected() {
        // Detaches the scroll listener that onViewSelected installed, so edge callbacks stop once
        // the view is unselected.
        ListView listView = view != null ? view.getListView() : null;
        if (listView != null) {
            listView.setOnScrollListener(null);
            listView.getFirstVisiblePosition();
        }
        state = MessageState.NONE;
    }

    @Override
    public void clearSelection() {

    }


    /**
     * Sets the list to single choice, installs a ScrollEdgeListener that reports back through
     * onEdgeReached, sends row clicks to the activity, and turns off the swipe container. If the
     * activity is active, the list jumps to the newest end: display mode 0 targets the last row
     * (count - 1, so row 9 of 10) and any other mode targets row 0. If the activity is not active,
     * refreshList restores the earlier selection instead.
     */
    @Override
    public void onViewSelected() {
        Debugger.i("MVH", "viewSelected: " + state);
        if (view != null) {
            ListView listView = view.getListView();
            if (listView != null) {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setOnScrollListener(new ScrollEdgeListener(this));
                listView.setOnItemClickListener(view);
                view.enableSwipeContainer(false);
                if (view.isActive()) {
                    listView.smoothScrollToPosition(view.getDisplayMode() == 0 ? listView.getCount() - 1 : 0);
                    listView.setSelection(view.getDisplayMode() == 0 ? listView.getCount() - 1 : 0);
                    listView.setItemChecked(view.getDisplayMode() == 0 ? listView.getCount() - 1 : 0, true);
                    // On devices flagged hasEndKey, the scroll, selection and check are repeated
                    // and the list takes focus, so key navigation starts on that row.
                    if (BaseCallActivity.hasEndKey) {
                        listView.smoothScrollToPosition(view.getDisplayMode() == 0 ? listView.getCount() - 1 : 0);
                        listView.setSelection(view.getDisplayMode() == 0 ? listView.getCount() - 1 : 0);
                        listView.setItemChecked(view.getDisplayMode() == 0 ? listView.getCount() - 1 : 0, true);
                        listView.requestFocus();
                    }
                    view.setWaitingForMap(false);
                } else {
                    refreshList();
                }
            }
            // Once the list is set up, the noContacts view is shown and the main layout is hidden,
            // whether or not a list was found.
            View nc = view.findViewById(ViewIds.noContacts);
            if (nc != null) {
                nc.setVisibility(View.VISIBLE);
            }
            LinearLayout page = view.getMainLayout();
            if (page != null) {
                page.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reselects the message that the activity reports as last, matching rows by mid. Rows are
     * scanned from 0 and the scan stops at the first match: if the rows hold mids 7, 4 and 9 and
     * the last message has mid 9, position becomes 2. When no row matches, the list's current
     * selected position is kept. Without a last message, row 0 is checked, or focus goes to the
     * tab host when the list is empty.
     */
    @Override
    public void refreshList() {
        ListView listView = view != null ? view.getListView() : null;
        if (listView != null && view != null) {
            Debugger.i("MVH", "getting the last message");
            MessageMetaData lastSelectedMessage = view.getLastMessage();
            Debugger.s("MVH", "setSelection lastSelectedMessage: " + (lastSelectedMessage != null ? lastSelectedMessage.from : null));
            int position = 0;
            if (lastSelectedMessage != null) {
                int n = listView.getCount();
                position = listView.getSelectedItemPosition();
                Debugger.i("MVH", "setSelection position was: " + position);
                for (int i = 0; i < n; i++) {
                    // The cast expects the adapter's items to be MessageMetaData; null rows are
                    // skipped.
                    MessageMetaData rowData = (MessageMetaData) listView.getItemAtPosition(i);
                    if (rowData != null && rowData.mid == lastSelectedMessage.mid) {
                        position = i;
                        break;
                    }
                }
                setSelectionPosition(position);
            } else {
                if (listView.getCount() > 0) {
                    listView.setSelection(position);
                    listView.setItemChecked(position, true);
                    listView.requestFocus();
                } else {
                    view.getTabHost().requestFocus();
                }
            }
        }
    }

    @Override
    public void refreshContent() {
        ListView list = null;
        if (view != null) {
            list = view.getListView();
        }
        if (list != null) {
            list.getFirstVisiblePosition();
        }
    }

    /**
     * Cancelling the waiting dialog abandons the fetch, so onResume will not reopen the message.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        state = MessageState.NONE;
    }

    /**
     * Builds the row context menu only while the activity reports isMuted. Item ids 110 to 114 are
     * the same ids that handleContextItem switches on, so the two must change together. View and
     * delete are always added. Mark-as-read is added only for status 0, reply only when the sender
     * differs from the configured username, and reply-all only when the row is a group message or
     * has a receiver other than the current user.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (view != null && view.isMuted()) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final MessageMetaData rowData = (MessageMetaData) view.getListItem(view.getListView().getAdapter(), info
                    .position, MessageMetaData.class);
            menu.add(Menu.NONE, 110, Menu.NONE, ResStrings.view_message).setIcon(android.R.drawable.ic_menu_view);
            if (rowData != null) {
                if (rowData.status == 0) {
                    menu.add(Menu.NONE, 111, Menu.NONE, ResStrings.mark_as_read).setIcon(android.R.drawable.ic_menu_edit);
                }
                if (rowData.from != null && view.getConfiguration() != null && !rowData.from.equals(view.getConfiguration().username)) {
                    menu.add(Menu.NONE, 112, Menu.NONE, view.getString(ResStrings.reply_to) + " " + rowData.from).setIcon(android.R.drawable.ic_menu_send);
                }
                if (rowData.group == null) {
                    MessageReceiver[] mr = rowData.receiverContacts;
                    // For example, a direct message whose only receiver is the current user gets
                    // no reply-all item, while any message with two receivers gets one.
                    if (mr != null && mr.length > 0 &&
                            (mr.length > 1 || !UiHelpers.isSameUser(mr[0], view.getConfiguration().userId, view.getConfiguration().username))) {
                        menu.add(Menu.NONE, 113, Menu.NONE, ResStrings.reply_to_all).setIcon(android.R.drawable.ic_menu_send);
                    }
                } else {
                    menu.add(Menu.NONE, 113, Menu.NONE, ResStrings.reply_to_all).setIcon(android.R.drawable.ic_menu_send);
                }
            }
            menu.add(Menu.NONE, 114, Menu.NONE, ResStrings.delete_message).setIcon(android.R.drawable.ic_menu_delete);
        }
    }

    /**
     * Opens the clicked row. It queues the selected message, stores the row as currentMessage,
     * cancels notification 2, shows the waiting dialog with this presenter as cancel listener,
     * then sets GETTING and loads the message. The parameter named view hides the field, so the
     * field is reached through this.view. A row that cannot be read as MessageMetaData makes the
     * activity report that the action failed.
     */
    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        Debugger.i("MVH", "Row clicked " + position);
        if (this.view != null) {
            this.view.queueMessage(ListHelper2.getSelectedMessage(this.view.getListView()));
            currentMessage = (MessageMetaData) this.view.getListItem(this.view.getListView().getAdapter(), position, MessageMetaData.class);
            if (currentMessage != null) {
                Debugger.i("MVH", "Row clicked mid: " + currentMessage.mid);
                NotificationManager nm = (NotificationManager) this.view.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(2);
                DialogHelper.showCancelableWaitingDialog(this.view, this.view.getString(ResStrings.getting_message), this);
                state = MessageState.GETTING;
                loadMessage(currentMessage.mid);
            } else {
                this.view.showActionFailed();
            }
        }
    }

    /**
     * Key or trackball selection checks the focused row, so the single-choice highlight follows
     * focus, and then queues that message the same way updateMenu does.
     */
    @Override
    public void onItemSelected(AdapterView<?> av, View view, int position, long id) {
        Debugger.i("MVH", "onItemSelected: " + view + ", " + position);
        ListView list = null;
        if (this.view != null) {
            list = this.view.getListView();
        }
        if (list != null) {
            list.setItemChecked(position, true);
            this.view.queueMessage(ListHelper2.getSelectedMessage(list));
        }
    }

    /**
     * Checks and reveals the given row. Lists shorter than BaseCallActivity.defaultRequestCode
     * rows scroll smoothly to it, and longer ones jump with setSelection. A negative position
     * falls back to row 0, and an empty list falls back to focusing the tab host.
     */
    private void setSelectionPosition(int position) {
        ListView listView = null;
        if (view != null) {
            listView = view.getListView();
        }
        if (listView != null) {
            Debugger.i("MVH", "setSelectionPosition: " + position);
            if (position >= 0 && listView.getCount() > 0) {
                listView.setItemChecked(position, true);
                if (listView.getCount() < BaseCallActivity.defaultRequestCode) {
                    listView.smoothScrollToPosition(position);
                } else {
                    listView.setSelection(position);
                }
                if (BaseCallActivity.hasEndKey) {
                    Debugger.i("MVH", "setSelection setSelection: " + position);
                    listView.setSelection(position);
                    listView.setItemChecked(position, true);
                    listView.requestFocus();
                }
            } else {
                if (listView.getCount() > 0) {
                    listView.setSelection(0);
                    listView.setItemChecked(0, true);
                    listView.requestFocus();
                } else {
                    view.getTabHost().requestFocus();
                }
            }
        }
    }

    /**
     * Adds options items 115 to 117, the ids that handleMenuItem switches on.
     */
    @Override
    public void setOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 115, Menu.NONE, ResStrings.msg_order).setIcon(android.R.drawable.ic_menu_sort_by_size);
        menu.add(Menu.NONE, 116, Menu.NONE, ResStrings.mark_as_read_title).setIcon(android.R.drawable.ic_menu_edit);
        menu.add(Menu.NONE, 117, Menu.NONE, ResStrings.msg_delete_all).setIcon(android.R.drawable.ic_menu_delete);
    }

    /**
     * Opens a message by mid looked up in settings. The waiting dialog appears only while the list
     * is shown, and a missing message is reported as failed only while the list is hidden.
     */
    @Override
    public void selectTab(int mid) {
        currentMessage = view != null && view.getSettings() != null ? view.getSettings().getMessageByMid(mid) : null;
        Debugger.s("MVH", "getMessageByMid: " + mid + ": " + currentMessage + ", " + (view != null ? view.getSettings() : null) + ", " + view);
        if (currentMessage != null) {
            if (view != null && view.isListShown()) {
                DialogHelper.showCancelableWaitingDialog(view, view.getString(ResStrings.getting_message), this);
            }
            state = MessageState.GETTING;
            loadMessage(mid);
        } else if (view != null && !view.isListShown()) {
            view.showActionFailed();
        }
    }

    @Override
    public void setStatusViews(TextView statusText, Button locate) {
        if (view != null) {
            if (statusText != null && locate != null) {
                // When the message count is positive the "no messages" text is hidden;
                // otherwise it is shown. The locate button is always hidden here.
                if (view.getMessageCount() > 0) {
                    statusText.setVisibility(View.GONE);
                } else {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(ResStrings.no_messages);
                }
                locate.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the options items. State is reset to NONE before the switch, so even unknown ids
     * clear a pending fetch. Sort order opens dialog 29. Mark-all-read and delete-all open
     * confirmation dialogs, and their work runs only inside the listener passed to
     * showConfirmDialog. Unknown ids return false.
     */
    @Override
    public boolean handleMenuItem(MenuItem item) {
        if (view == null) {
            return false;
        }
        state = MessageState.NONE;
        switch (item.getItemId()) {
            case 115:
                Debugger.i("MVH", "getSortOrder: " + view.getDisplayMode());
                view.showDialog(29);
                return true;
            case 116:
                view.showConfirmDialog(38, view.getString(ResStrings.mark_as_read_title),
                        view.getString(ResStrings.mark_as_read_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                markAllAsRead();
                            }
                        }, null);
                return true;
            case 117:
                view.showConfirmDialog(39, view.getString(ResStrings.delete_all_title), view.getString(ResStrings.delete_all_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteAllMessages();
                            }
                        }, null);
                return true;
            default:
                return false;
        }
    }

    /**
     * Handles context items 110 to 114 for the row at info.position. Each known id returns true
     * even when the row lookup fails, and in that case the activity reports that the action
     * failed. setCallParameter receives the row's mid with code 1 on the mark-as-read paths and
     * code 2 on the delete path.
     */
    @Override
    public boolean handleContextItem(MenuItem item, AdapterView.AdapterContextMenuInfo info) {
        if (view == null) {
            return false;
        }
        state = MessageState.NONE;
        switch (item.getItemId()) {
            case 110:
                currentMessage = (MessageMetaData) view.getListItem(view.getListView().getAdapter(), info.position, MessageMetaData.class);
                if (currentMessage != null) {
                    NotificationManager nm = (NotificationManager) view.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(2);
                    DialogHelper.showCancelableWaitingDialog(view, view.getString(ResStrings.getting_message), this);
                    state = MessageState.GETTING;
                    loadMessage(currentMessage.mid);
                } else {
                    view.showActionFailed();
                }
                return true;
            case 111: {
                MessageMetaData rowData = (MessageMetaData) view.getListItem(view.getListView().getAdapter(), info.position, MessageMetaData.class);
                if (rowData != null) {
                    view.setCallParameter(rowData.mid, 1);
                } else {
                    view.showActionFailed();
                }
                return true;
            }
            case 112: {
                MessageMetaData rowData = (MessageMetaData) view.getListItem(view.getListView().getAdapter(), info.position, MessageMetaData.class);
                if (rowData != null) {
                    // A reply to one's own message is refused with a hint to use reply all
                    // instead.
                    if (rowData.from.equals(view.getConfiguration().username)) {
                        view.showToast(view, ResStrings.use_reply_all);
                    } else {
                        view.resetComposeState();
                        // Replying also marks an unread (status 0) message, the same way item 111
                        // does.
                        if (rowData.status == 0) {
                            view.setCallParameter(rowData.mid, 1);
                        }
                        view.setSearchActive(false);
                        view.replyTo(0, new MessageReceiver[]{new MessageReceiver(rowData.fromUid, rowData.from)});
                    }
                } else {
                    view.showActionFailed();
                }
                return true;
            }
            // Reply all: a group message is answered to its group, and any other message to the
            // sender plus every receiver who is not the current user.
            case 113: {
                view.resetComposeState();
                MessageMetaData rowData = (MessageMetaData) view.getListItem(view.getListView()
                        .getAdapter(), info.position, MessageMetaData.class);
                if (rowData != null) {
                    Debugger.s("MVH", "reply all: " + rowData);
                    if (rowData.group != null) {
                        view.replyToGroup(1, rowData.gid, rowData.group, rowData.fromUid, rowData.from);
                    } else {
                        String myname = view.getConfiguration().username;
                        int myuid = view.getConfiguration().userId;
                        // Receivers other than the current user are counted first, so the array
                        // can be sized before it is filled.
                        int nr = 0;
                        int receivers = rowData.receiverContacts != null ? rowData.receiverContacts.length : 0;
                        for (int i = 0; i < receivers; i++) {
                            if (rowData.receiverContacts[i] != null && !UiHelpers.isSameUser(rowData.receiverContacts[i], myuid, myname)) {
                                nr++;
                            }
                        }
                        // For example, if the sender is another user and the receivers are the
                        // current user and one other user R, then nr is 1 and the array holds the
                        // sender followed by R.
                        MessageReceiver[] mr = new MessageReceiver[1 + nr];

                        // the sender goes first unless it is the current user, then every other receiver
                        int idx = 0;
                        if (!UiHelpers.isSameUser(myuid, myname, rowData.fromUid, rowData.from)) {
                            mr[0] = new MessageReceiver(rowData.fromUid, rowData.from);
                            idx = 1;
                        }
                        for (int i = 0; i < receivers; i++) {
                            if (rowData.receiverContacts[i] != null && !UiHelpers.isSameUser(rowData.receiverContacts[i], myuid, myname)) {
                                mr[idx] = rowData.receiverContacts[i];
                                idx++;
                            }
                        }

                        view.replyTo(0, mr);
                    }
                    if (rowData.status == 0) {
                        view.setCallParameter(rowData.mid, 1);
                    }
                    view.setSearchActive(false);
                } else {
                    view.showActionFailed();
                }
                return true;
            }
            // Moves the selection to the row above, or to row 0 when the first row is deleted,
            // before requesting the delete with code 2, so the list keeps a selection after the
            // row goes. Deleting row 3 selects row 2. The message selection is then cleared and
            // the view closed.
            case 114: {
                Debugger.i("MVH", "del: " + info.position + ", " + getSelectedPosition());
                MessageMetaData rowData = (MessageMetaData) view.getListItem(view.getListView().getAdapter(), info.position, MessageMetaData.class);
                if (rowData != null) {
                    view.showToast(view, ResStrings.deleting_msg);
                    int position = info.position;
                    setSelectionPosition(position > 0 ? position - 1 : 0);
                    view.setCallParameter(rowData.mid, 2);
                    view.clearMessageSelection();
                    view.closeView(false);
                } else {
                    view.showActionFailed();
                }
                return true;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Completes a fetch. It removes dialog 9, marks the message with code 1 when there is no
     * stored message or the stored one is unread, and switches the activity to the messages tab.
     * The return tab comes from the location options' statusListener, or mapTab when there are no
     * options. The message reaches the activity only while machineListener holds a value of zero
     * or more; resetting it to -1 afterwards makes a repeated call skip the display. State returns
     * to NONE even when the activity is finishing.
     */
    @Override
    public void showMessage(final Message msg) {
        Debugger.s("MVH", "message: " + state + ", " + msg);
        if (view != null && !view.isFinishing()) {
            view.removeDialog(9);
            if (currentMessage == null || currentMessage.status == 0) {
                view.setCallParameter(msg.mid, 1);
            }
            view.setWaitingForMap(false);
            MainTab returnTab = view.getLocationOptions() != null ?
                    view.getLocationOptions().statusListener : MainTab.mapTab;
            view.overrideViewState(MainTab.messagesTab, returnTab);
            view.resetComposeState();
            ViewState.LocationOptions os = view != null ? view.getLocationOptions() : null;
            if (os != null && os.machineListener >= 0) {
                Debugger.i("MVH", "message: mid: " + os.machineListener);
                view.showMessage(msg);
                os.machineListener = -1;
            }
        }
        state = MessageState.NONE;
    }

    @Override
    public void showToast(String toastMessage) {
        // Failure text is only logged and is not shown to the user.
        Debugger.w("MVH", "messageFailure: " + toastMessage);
    }

    @Override
    public void onPause() {
    }

    /**
     * Restores the list selection, then, if a fetch was in progress, shows the waiting dialog
     * again and reloads the stored mid. State is left as it was, so it stays GETTING until
     * showMessage or a cancel clears it.
     */
    public void onResume() {
        Debugger.i("MVH", "onResume");
        refreshList();
        if (state != MessageState.NONE && view != null) {
            NotificationManager nm = (NotificationManager) view.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(2);
            DialogHelper.showCancelableWaitingDialog(view, view.getString(ResStrings.getting_message), this);
            loadMessage(currentMessage.mid);
        }
    }

    @Override
    public void attachOverlay(RelativeLayout layout) {
        if (view != null) {
            view.handleDefaultToolbarItems(layout);
        }
    }

    /**
     * Replaces the activity; every later call uses the new one.
     */
    @Override
    public void setCallback(MainActivity callback) {
        view = callback;
    }

    /**
     * Forwards scroll-edge events from the ScrollEdgeListener that onViewSelected installed, but
     * only to an adapter that implements ScrollAwareAdapter; with any other adapter the event is
     * only logged.
     */
    @Override
    public void onEdgeReached(boolean end, int first, int count) {
        Debugger.i("MVH", "onScrollCompleted: end=" + end + ", first=" + first + ", count=" + count);
        if (view != null && view.getListView() != null && view.getListView().getAdapter() instanceof ScrollAwareAdapter) {
            ((ScrollAwareAdapter) view.getListView().getAdapter()).onEdgeReached(end, first, count);
        }
    }


}
