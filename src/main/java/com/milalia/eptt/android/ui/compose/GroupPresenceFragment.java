/*
 * Shows the members of one group in an expandable list, under a header with the group's name, a
 * kind label and a presence icon. Long-pressing a member offers an alert call or removal of the
 * selected members. The activity, cast to Listener in onAttach, supplies configuration and lists.
 * initViews runs from onViewCreated: it reads the member list (type 2) and finds the matching
 * entry in the group list (type 1), and asks the host to detach the fragment if either is missing.
 * onListUpdate re-reads the member list and redraws labels and adapter when the fragment is shown
 * again or the handler reports changes. Context-menu building and item handling share the
 * packed-position lookup and the checked-row selection logic.
 */
package com.milalia.eptt.android.ui.compose;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.common.IndividualCallEntry;
import com.milalia.eptt.android.common.IndividualCallEntryAlt;
import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.ui.GroupMemberAdapter;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;

import java.util.LinkedList;

public class GroupPresenceFragment extends Fragment
    implements View.OnLongClickListener, MenuItem.OnMenuItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Callbacks the fragment needs from its activity. getList(1) is cast to GroupList and
     * getList(2) to GroupMemberList, so those list types must return those classes.
     */
    public interface Listener {

        Configuration getConfiguration();

        /**
         * Feature 4 gates the remove-from-group menu entry.
         */
        boolean hasFeature(int feature);

        List getList(int listType);

        void setProgress(int progress);

        void getDepartmentName(GroupList.Entry e);

        void showMessage(int actionString);

        void removeMembers(GroupList.Entry groupEntry, GroupMemberList.Entry[] members);

        /**
         * Called when group data is missing or when the current user removes themself from the
         * group.
         */
        void onFragmentDetached(Fragment f);

        /**
         * Called on every onResume, not just once.
         */
        void onFragmentAttached(Fragment f);

        void startMemberAlertCall(GroupMemberList.Entry member);

    }

    /**
     * Index 1 is shown when groupEntry.presence equals 2, index 0 for any other value.
     */
    private static final int[] presenceImages = new int[] {
        DrawableIds.groups_not_available,
        DrawableIds.groups_available
    };

    /**
     * Member list from host.getList(2), replaced on every update; source of labels and adapter
     * data.
     */
    private GroupMemberList group;
    /**
     * Looked up in initViews; onListUpdate does not refresh it, so its networkType and presence
     * stay as read at init.
     */
    private GroupList.Entry groupEntry;

    private GroupMemberAdapter memberAdapter;
    private TextView groupNameView;
    private TextView groupDescView;
    private ExpandableListView listView;
    private ImageView groupImageView;
    private SwipeRefreshLayout refreshLayout;

    private String groupName;
    private int memberCount;
    private String groupLabel;
    private String displayName;
    private String ownerName;
    private Listener host;

    /**
     * The first call after a view is created builds the adapter, enables multiple choice and
     * expands every group present then; later calls only swap in the new list, so groups that
     * appear later are not expanded here.
     */
    private void refreshList() {
        if (memberAdapter == null) {
            memberAdapter = new GroupMemberAdapter(getActivity(), group, host.getConfiguration());
            listView.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
            listView.setAdapter(memberAdapter);

            // Expand all groups
            int groups = memberAdapter.getGroupCount();
            for (int i = 0; i < groups; i++) {
                listView.expandGroup(i);
            }
        } else {
            memberAdapter.setGroupMemberList(group);
            memberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Example: a local group (networkType 0) named "Ops%lead" with 3 entries gives ix 3, ownerName
     * "lead", label "lead's Group (3)", display name "Ops". '%' is checked before '@', so "a@b%c"
     * splits at '%'. A local name with neither keeps "Enterprise Group (n)". Needs group,
     * groupEntry and group.name non-null.
     */
    private void computeLabels() {
        ownerName = "";
        groupName = group.name;
        memberCount = group.entries.length;

        int ix = groupName.length();
        groupLabel = "Enterprise Group (" + memberCount + ")";

        if (groupEntry.networkType == 0) { // local group

            if (groupName.contains("%")) {
                ix = groupName.indexOf('%');
                ownerName = groupName.substring(ix + 1);
                groupLabel = ownerName + "'s Group (" + memberCount + ")";
            } else if (groupName.contains("@")) {
                ix = groupName.indexOf('@');
                ownerName = groupName.substring(ix + 1);
                groupLabel = "Personal Group (" + memberCount + ")";
            }

        } else {
            groupLabel = "Remote Group";
        }

        // ix starts at the full length, so without a separator the display name is the whole name.
        displayName = groupName.substring(0, ix);
    }

    @Override
    public void onDestroy() {
        Debugger.i(TAG, "onDestroy");
        clearState();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Debugger.i(TAG, "onDestroyView: " + host);
        // Clearing the adapter makes the next refreshList build a fresh one for the new list view.
        memberAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Debugger.i(TAG, "onDetach: " + host);
        super.onDetach();
        // After detach, onListUpdate and requestRefresh become no-ops; onResume and initViews
        // dereference host without a check.
        host = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity not implementing Listener fails here with a message naming the required
            // interface.
            host = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement GroupPresenceFragment.Listener");
        }
        Debugger.i(TAG, "onAttach: " + host);
    }

    @Override
    public void onPause() {
        Debugger.i(TAG, "onPause: " + host);
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Debugger.i(TAG, "onActivityCreated: " + host);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        Debugger.i(TAG, "onResume: " + host);
        super.onResume();

        // update fragment handler
        host.onFragmentAttached(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debugger.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        Debugger.i(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Debugger.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh gesture, enabled only when configuration feature key 17 is set.
        requestRefresh();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only child (member) rows get a menu. Alert call is added when exactly one member is
        // selected, counting the pressed row, configuration exists, the member is not the current
        // user and the group is not an emergency group. Removal further needs feature 4, the group
        // in the cached group list, the current user as owner and a pressed member other than
        // self.
        ExpandableListView.ExpandableListContextMenuInfo info =
            ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo);

        int ptype = ExpandableListView.getPackedPositionType(info.packedPosition);

        // need to be a child item
        if (ptype != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            return;
        }

        Debugger.i(TAG, "onCreateContextMenu");

        GroupList groupList = (GroupList) host.getList(1);
        Configuration config = host.getConfiguration();

        ExpandableListView elv = listView;
        ExpandableListAdapter adapter = elv.getExpandableListAdapter();

        GroupMemberList.Entry member =
            (GroupMemberList.Entry) getItemOfType(elv, adapter, info.packedPosition,
            GroupMemberList.Entry.class);
        // Always at least 1, since the pressed entry is counted even when unchecked.
        int selected = countSelected(member);

        boolean isCaller = selected == 1;
        if (isCaller && config != null
                && !UiHelpers.isSameUser(member, config.userId, config.username)
                && !UiHelpers.isEmergencyGroup(groupEntry)) {
            // Id 0x12 matches the alert-call case in onContextItemSelected; only the removal item
            // registers this fragment as its click listener.
            menu.add(0, 0x12, 0, ResStrings.alert_call).
                setIcon(android.R.drawable.ic_menu_call);
        }

        if (!host.hasFeature(4)) {
            return;
        }

        if (groupList != null && config != null) {
            // This local entry shadows the field and is the freshly cached copy used for the owner
            // check.
            GroupList.Entry groupEntry = groupList.getEntryByGid(this.groupEntry.id);
            String myOwner = config.username;

            boolean gotGroup = groupEntry != null;
            if (gotGroup) {

                int uid = config.userId;
                String un = config.username;

                boolean selectedSelf = UiHelpers.isSameUser(member, uid, un);

                // Ownership is a case-insensitive match between the group owner and the configured
                // username.
                if (groupEntry.getOwner().equalsIgnoreCase(myOwner)) {
                    if (!selectedSelf) {
                        menu.add(0, 0xe, 0, ResStrings.remove_from_group).
                            setIcon(android.R.drawable.ic_menu_delete).
                            setOnMenuItemClickListener(this);
                    }
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        Debugger.i(TAG, "onLongClick: " + view);

        // Consumes long presses on the header views without any action.
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Sends removal-item clicks into the same handling as the activity's context-item path.
        return onContextItemSelected(item);
    }

    /**
     * Needs an attached host and a created view. Views, swipe settings and context-menu
     * registration are set up before the group check, so they exist even when the fragment then
     * asks to be detached.
     */
    public void initViews() {
        View root = getView();
        Debugger.i(TAG, "init: " + root);

        groupNameView = (TextView) root.findViewById(ViewIds.GroupName);
        groupDescView = (TextView) root.findViewById(ViewIds.GroupDesc);
        listView = (ExpandableListView) root.findViewById(ViewIds.GroupListView);
        groupImageView = (ImageView) root.findViewById(ViewIds.GroupImage);

        // swiper
        refreshLayout = (SwipeRefreshLayout) root.findViewById(ViewIds.swipeContainer);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(this);
        Configuration configuration = host.getConfiguration();
        refreshLayout.setEnabled((configuration != null)
            && (configuration.featureKeys[17]));
        registerForContextMenu(listView);

        // set group screen header data
        group = (GroupMemberList) host.getList(2);

        if (group != null) {
            Debugger.s(TAG, "Got group " + group.name + "(" + group.id + ")");

            // get the cached entry
            GroupList groupList =
                (GroupList) host.getList(1);
            // Replaces any entry given through setGroupEntry, with null when the group list or the
            // id is missing.
            groupEntry = groupList != null ? groupList.getEntryByGid(group.id) : null;
        } else {
            Debugger.w(TAG, "Fail group null");
        }

        if (group == null || groupEntry == null) {
            Debugger.e(TAG, "Group info was null");
            host.onFragmentDetached(this);
            return;
        }

        computeLabels();

        groupNameView.setText(displayName);
        groupNameView.setOnLongClickListener(this);

        groupDescView.setText(groupLabel);
        groupDescView.setOnLongClickListener(this);

        refreshList();

        // Only presence 2 shows the available image.
        if (groupEntry.presence == 2) {
            groupImageView.setImageResource(presenceImages[1]);
        } else {
            groupImageView.setImageResource(presenceImages[0]);
        }
    }

    /**
     * With no host the member list becomes null and nothing is redrawn; the header icon is not
     * updated here.
     */
    public void onListUpdate() {
        group = host != null ?
            (GroupMemberList) host.getList(2) : null;

        Debugger.i(TAG, "listUpdate: " + group);

        if (group != null) {

            computeLabels();

            groupNameView.setText(displayName);
            groupDescView.setText(groupLabel);

            refreshList();

        }
    }

    /**
     * Stops the spinner at once and asks the host for the department name of the current group
     * entry; the list updates later through the host's callbacks.
     */
    void requestRefresh() {
        if (host != null) {
            refreshLayout.setRefreshing(false);
            host.getDepartmentName(groupEntry);
        }
    }

    private void logFragment(Fragment f) {
        if (f != null) {
            Debugger.i(TAG, "printFragment: " + f + ", " + f.getId() + ", " + f.getTag()
                    + ", " + f.isAdded() + ", " + f.isDetached() + ", " + f.isHidden() + ", " + f.isMenuVisible()
                    + ", " + f.isRemoving() + ", " + f.isResumed() + ", " + f.isVisible());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debugger.i(TAG, "onCreateView: " + host);

        View view = inflater.inflate(LayoutIds.group_screen_frag, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Debugger.i(TAG, "onViewCreated: " + host + ", " + view);
        // getView() already returns the inflated view here, which initViews depends on; it runs
        // before super.onViewCreated.
        initViews();

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        Debugger.i(TAG, "onHiddenChanged: " + isHidden + ", " + isHidden() + ", " + host);
        logFragment(this);

        super.onHiddenChanged(isHidden);

        // Reloads data each time the fragment becomes visible, as long as it still has a host.
        if (!isHidden() && host != null) {
            onListUpdate();
        }
    }

    // the long-pressed entry counts as selected even when it is not checked
    private int countSelected(GroupMemberList.Entry selectedEntry) {
        // Every checked flat position is counted, including non-member rows; the pressed entry is
        // matched by identity. Example: two checked rows without the pressed one give 3; with it
        // among them, 2; nothing checked gives 1.
        int count = 0;
        boolean found = false;
        ExpandableListView elv = listView;
        if (elv != null) {
            SparseBooleanArray positions = elv.getCheckedItemPositions();
            if (positions != null) {
                ListAdapter adapter = elv.getAdapter();
                int len = adapter.getCount();
                for (int i = 0; i < len; i++) {
                    boolean checked = positions.get(i);
                    if (checked) {
                        Object item = adapter.getItem(i);
                        if (item != null && !found) {
                            if (item instanceof GroupMemberList.Entry
                                    && selectedEntry == item) {
                                found = true;
                            }
                        }
                        count++;
                    }
                }
            }
        }
        if (!found) {
            count++;
        }
        return count;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info =
            ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo());

        Debugger.i(TAG, "onContextItemSelected: item=" + item);
        Debugger.i(TAG,
                "onContextItemSelected: info.id=" + info.id + ", " + "pos=" + info.packedPosition);

        ExpandableListView elv = listView;
        ExpandableListAdapter adapter = elv.getExpandableListAdapter();

        GroupMemberList.Entry member =
            (GroupMemberList.Entry) getItemOfType(elv, adapter,
                ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).packedPosition,
                GroupMemberList.Entry.class);

        // Stays null when the pressed row does not resolve to a member entry, which makes removal
        // report failure.
        GroupMemberList.Entry[] entries = null;
        if (member != null) {
            entries = selectedEntries(member);
        }

        switch (item.getItemId()) {
            case 0x12: {
                // Passes the resolved member, which can be null if the row lookup failed.
                host.startMemberAlertCall(member);
                break;
            }
            case 0xe: {
                if (entries != null) {
                    boolean groupRemoved = false;
                    for (GroupMemberList.Entry m : entries) {
                        // If the current user is among the removed entries, the fragment also asks
                        // to be detached after removal.
                        if (m != null && UiHelpers.isSameUser(m, host.getConfiguration().userId,
                                host.getConfiguration().username)) {
                            groupRemoved = true;
                        }
                    }
                    // The string result is not used.
                    getString(ResStrings.removing_contacts);
                    host.setProgress(0);
                    host.removeMembers(groupEntry, entries);
                    if (groupRemoved) {
                        host.onFragmentDetached(this);
                    }
                } else {
                    host.showMessage(ResStrings.actionFailed);
                }
                break;
            }
            default: {
                // Unknown ids go to the default handling; the handled ids return true.
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Unlike countSelected, membership is tested with isSameEntry rather than identity. Example:
     * members checked at flat positions 2 and 5 and an unchecked pressed member give [m2, m5,
     * pressed]; if the pressed one is checked, the array holds just the checked members. Rows that
     * are not members are skipped, and the removal loop ignores null slots.
     */
    private GroupMemberList.Entry[] selectedEntries(GroupMemberList.Entry selected) {
        ExpandableListView elv = listView;
        GroupMemberList.Entry[] entries = null;
        if (elv != null && selected != null) {
            SparseBooleanArray positions = elv.getCheckedItemPositions();
            java.util.List<Integer> checked = new LinkedList<Integer>();
            boolean selectedChecked = false;
            ListAdapter adapter = elv.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                boolean isChecked = positions.get(i);
                if (isChecked) {
                    checked.add(i);
                }
            }

            for (int i : checked) {
                GroupMemberList.Entry m =
                    (GroupMemberList.Entry) getAdapterItem(adapter, i, GroupMemberList.Entry.class);
                if (m != null && UiHelpers.isSameEntry(selected, m)) {
                    selectedChecked = true;
                }
            }

            if (selectedChecked) {
                entries = new GroupMemberList.Entry[checked.size()];
            } else {
                // +1 for the current selection
                entries = new GroupMemberList.Entry[checked.size() + 1];
            }

            int index = 0;
            for (int i : checked) {
                GroupMemberList.Entry m =
                    (GroupMemberList.Entry) getAdapterItem(adapter, i, GroupMemberList.Entry.class);
                if (m != null) {
                    Debugger.s(TAG, "adding contact: " + m.username + ", " + m.userId);
                    entries[index++] = m;
                }
            }

            if (!selectedChecked) {
                entries[index] = selected;
            }
        }
        return entries;
    }

    /**
     * Decodes a packed position and returns the child only for child rows. The class must match
     * exactly; subclasses do not count. A request for TypedCallHistEntry also accepts
     * IndividualCallEntry and IndividualCallEntryAlt. Any other case returns null with a warning.
     */
    public Object getItemOfType(ExpandableListView elv, ExpandableListAdapter adapter, long pos,
                                Class<?> klass) {
        int child = -1;
        int group = -1;
        boolean isChild = elv != null
            && ExpandableListView.getPackedPositionType(pos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD;
        if (isChild) {
            child = ExpandableListView.getPackedPositionChild(pos);
            group = ExpandableListView.getPackedPositionGroup(pos);
        }

        Object item = null;
        if (adapter != null && child >= 0 && group >= 0 && klass != null) {
            item = adapter.getChild(group, child);
            Debugger.i(TAG, "getItem: class: " + adapter + ", " + pos + ", "
                    + group + ", " + child + ", " + klass + ", " + isChild + ", " + item);
            if (item != null
                && (item == null || item.getClass().equals(klass)
                    || (klass.equals(TypedCallHistEntry.class)
                        && (item.getClass().equals(IndividualCallEntry.class)
                            || item.getClass().equals(IndividualCallEntryAlt.class))))) {
                // item has the requested type
            } else {
                item = null;
                Debugger.w(TAG, "Fail getItem: class: " + adapter + ", " + pos + ", " + group
                        + ", " + child + ", " + klass);
            }
        } else {
            Debugger.w(TAG, "Fail getItem: invalid: " + adapter + ", " + pos + ", " + klass);
        }
        return item;
    }

    /**
     * Uses a flat adapter position; a null item is returned as is, and an item whose class is not
     * exactly klass becomes null.
     */
    public Object getAdapterItem(ListAdapter adapter, int pos, Class<?> klass) {
        Object item = null;
        if (adapter != null && pos >= 0 && klass != null) {
            item = adapter.getItem(pos);
            if (item == null || item.getClass().equals(klass)) {
                // null or of the requested type
            } else {
                item = null;
                Debugger.w(TAG, "Fail getItem: class: " + adapter + ", " + pos + ", " + klass);
            }
        } else {
            Debugger.w(TAG, "Fail getItem: invalid: " + adapter + ", " + pos + ", " + klass);
        }
        return item;
    }

    /**
     * initViews overwrites this value with the entry from the group list.
     */
    public void setGroupEntry(GroupList.Entry selectedGroup) {
        groupEntry = selectedGroup;
    }

    private static final String TAG = "GPF";

    /**
     * Called from onDestroy; currently holds nothing to clear.
     */
    private void clearState() {
    }

    @Override
    public String toString() {
        // Constant text, with no group details in log output.
        return "GroupPresenceFragment []";
    }

}
