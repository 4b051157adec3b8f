/*
 * Supplies an expandable list of group members, split into three sections by each entry's receive
 * and initiate flags. setGroupMemberList rebuilds everything: applyFilter wraps each matching
 * entry in a ListItem and files it under its section header, each section is then sorted with
 * ListItem.compareTo and observers are notified, and empty section headers are moved after the
 * non-empty ones. The view and count getters read headers and groupedEntries by position, and the
 * has* flags decide which groups are visible. The header strings are static, are rewritten by
 * every constructor from the context's resources, and are also read by the comparator.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ids.ColorResources;
import app.ids.DrawableIds;
import app.ids.ResStrings;

import com.milalia.eptt.android.common.ui.NameFormatter;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.ui.status.PresenceTextHelper;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.DepartmentList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GroupMemberAdapter extends BaseExpandableListAdapter {
    private static String LOG_TAG = "GPLA";
    /**
     * These header strings are shared by all instances and are overwritten each time an adapter is
     * constructed. compareTo and resetGroups depend on them being set.
     */
    private static String membersHeader;
    private static String fullMembersHeader;
    private static String rxOnlyHeader;
    private static String initiateOnlyHeader;

    /**
     * ListItem is one member row. The label is both displayed and used as the last sort key,
     * presence is copied when filtering, and checked lives here, so every rebuild in applyFilter
     * starts all rows unchecked.
     */
    private static final class ListItem implements Comparable<ListItem> {
        public String label;
        public GroupMemberList.Entry entry;
        public int presence;
        public int group;
        public boolean checked;

        /**
         * Collections.sort uses only the sign of the result. The size of the value just marks
         * which rule decided. The rules run in this order: a group-1 item before a group-0 item
         * whose label is a section header, null-entry items before real entries, initiators first,
         * receivers first, presence other than 0 or 8 first, and finally the label ignoring case.
         */
        @Override
        public int compareTo(final ListItem p1) {
            if (group != 1 && p1.group == 1) {
                if (fullMembersHeader.equals(p1.label)) {
                    return 1;
                } else if (rxOnlyHeader.equals(p1.label)) {
                    return 5;
                } else if (initiateOnlyHeader.equals(p1.label)) {
                    return 3;
                }
            }

            if (group == 1 && p1.group != 1) {
                if (fullMembersHeader.equals(p1.label)) {
                    return -1;
                } else if (rxOnlyHeader.equals(p1.label)) {
                    return -5;
                } else if (initiateOnlyHeader.equals(p1.label)) {
                    return -3;
                }
            }

            if (entry != null && p1.entry == null) {
                return 14;
            }

            if (entry == null && p1.entry != null) {
                return -14;
            }

            // Each section holds members with identical canInitiate and isReceiver flags, so
            // inside a section only presence and label decide. For example, "bob" with presence 1
            // sorts before "Alice" with presence 0 because the presence rule returns 2 for Alice
            // before the label is compared.
            if (entry != null && p1.entry != null) {
                if (!entry.canInitiate && p1.entry.canInitiate) {
                    return 6;
                } else if (entry.canInitiate && !p1.entry.canInitiate) {
                    return -6;
                }

                if (!entry.isReceiver && p1.entry.isReceiver) {
                    return 4;
                } else if (entry.isReceiver && !p1.entry.isReceiver) {
                    return -4;
                }

                // Members with presence 0 or 8 sort after the others
                if ((presence == 8 || presence == 0) && p1.presence != 8
                        && p1.presence != 0) {
                    return 2;
                }

                if ((p1.presence == 8 || p1.presence == 0) && presence != 8
                        && presence != 0) {
                    return -2;
                }
            }

            return label.compareToIgnoreCase(p1.label);
        }
    }

    /**
     * This is true when no rx-only or initiate-only member matched. getGroupView then shows the
     * generic members header in place of the section header.
     */
    boolean showFlatList;

    /**
     * applyFilter sets these when a section receives an item. getGroupCount counts them, and
     * getGroup gates positions 0, 1 and 2 on them.
     */
    boolean hasInitiateOnly;
    boolean hasRxOnly;
    boolean hasFullMembers;

    /**
     * Section order by position. initHeaders builds it, and moveEmptyHeadersToEnd reorders it.
     */
    private ArrayList<String> headers;
    /**
     * Keyed by the header strings. The three lists are created once and cleared in place, never
     * replaced.
     */
    private HashMap<String, List<ListItem>> groupedEntries;
    private GroupMemberList groupMemberList = null;
    private Context context;

    /**
     * Observers are kept here and not in the base class, because the register and unregister
     * overrides store them in this vector. sortAndNotifyObservers is what calls them.
     */
    private Vector<DataSetObserver> observers = new Vector<DataSetObserver>();

    public GroupMemberAdapter(Context context, GroupMemberList groupMemberList, Configuration configuration) {
        this.context = context;
        // initHeaders must run first, because setGroupMemberList goes through resetGroups, which
        // dereferences the lists that initHeaders creates.
        initHeaders();
        setGroupMemberList(groupMemberList);
    }

    /**
     * A null constraint makes applyFilter accept every non-null member.
     */
    private void clearFilter() {
        applyFilter(null);
    }

    /**
     * Positions 0, 1 and 2 map to the full, rx-only and initiate-only headers, which is the order
     * getGroup assumes when it checks the flags.
     */
    private void initHeaders() {
        membersHeader = context.getString(ResStrings.members);
        fullMembersHeader = context.getString(ResStrings.fullMembers);
        rxOnlyHeader = context.getString(ResStrings.rxOnlyMembers);
        initiateOnlyHeader = context.getString(ResStrings.initiateOnlyMembers);

        headers = new ArrayList<String>(3);
        headers.add(fullMembersHeader);
        headers.add(rxOnlyHeader);
        headers.add(initiateOnlyHeader);

        groupedEntries = new HashMap<String, List<ListItem>>(3);
        groupedEntries.put(fullMembersHeader, new ArrayList<ListItem>());
        groupedEntries.put(rxOnlyHeader, new ArrayList<ListItem>());
        groupedEntries.put(initiateOnlyHeader, new ArrayList<ListItem>());
    }

    /**
     * The lists are cleared rather than replaced, so the map keys and the header list stay valid.
     */
    private void resetGroups() {
        showFlatList = false;
        hasFullMembers = false;
        hasRxOnly = false;
        hasInitiateOnly = false;

        groupedEntries.get(fullMembersHeader).clear();
        groupedEntries.get(rxOnlyHeader).clear();
        groupedEntries.get(initiateOnlyHeader).clear();
    }

    /**
     * Moves each empty section's header to the end, keeping the order of the others. For example,
     * with [full, rx, init] and rx empty, the result is [full, init, rx]. A header that is already
     * last stays where it is.
     */
    private synchronized void moveEmptyHeadersToEnd() {
        if (groupedEntries != null && groupedEntries.entrySet() != null) {
            // The loop walks a copy of headers because it removes and re-adds keys in the real
            // list.
            for (final String key : new ArrayList<String>(headers)) {
                List<ListItem> list = groupedEntries.get(key);
                if (list != null && list.size() == 0) {
                    headers.remove(key);
                    headers.add(key);
                }
            }
        }
    }

    /**
     * Sorts each section list in place. Observers are notified once per section list, so with
     * three sections each observer hears onChanged three times per call.
     */
    private synchronized void sortAndNotifyObservers() {
        if (groupedEntries != null && groupedEntries.entrySet() != null) {
            for (final Map.Entry<String, List<ListItem>> listEntry : groupedEntries.entrySet()) {
                Collections.sort(listEntry.getValue());

                for (DataSetObserver o : observers) {
                    o.onChanged();
                }
            }
        }
    }

    /**
     * Returns the member entry rather than the ListItem, and null when the position is out of
     * range.
     */
    @Override
    public synchronized Object getChild(final int groupPosition, final int childPosition) {
        ListItem item = getItem(groupPosition, childPosition);
        return item != null ? item.entry : null;
    }

    /**
     * A row is an icon at child 0 and a vertical layout at child 1, which holds the name at index
     * 0 and the customer/department line at index 1. A recycled convertView is cast and indexed on
     * the assumption that it was built here with this same structure.
     */
    @Override
    public synchronized View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {
        LinearLayout layout = null;
        if (convertView == null) {
            layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout middleVertLayout = new LinearLayout(context);
            middleVertLayout.setOrientation(LinearLayout.VERTICAL);
            middleVertLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT));
            ImageView icon = new ImageView(context);
            TextView text = new TextView(context);
            TextView subText = new TextView(context);
            icon.setBackgroundDrawable(context.getResources().getDrawable(DrawableIds.ms_list_selector));
            icon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.FILL_PARENT));
            text.setBackgroundDrawable(context.getResources().getDrawable(DrawableIds.ms_list_selector));
            text.setTextColor(context.getResources().getColorStateList(ColorResources.ms_list_color));
            text.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT));
            text.setGravity(UiHelpers.isLayoutRtl(text) ? Gravity.RIGHT : Gravity.LEFT);
            text.setContentDescription(context.getString(ResStrings.appium_name));
            subText.setBackgroundDrawable(context.getResources().getDrawable(
                    DrawableIds.ss_list_selector));
            subText.setTextColor(context.getResources().getColorStateList(
                    ColorResources.ss_list_color));
            subText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT));
            subText.setGravity(UiHelpers.isLayoutRtl(subText) ? Gravity.RIGHT : Gravity.LEFT);
            subText.setContentDescription(context.getString(ResStrings.appium_customer_department));
            // Devices with an end key get 18sp text and 2px padding. All others get 22sp text and
            // 4px padding.
            if (BaseCallActivity.hasEndKey) {
                text.setTextSize(18.0f);
                text.setPadding(2, 2, 2, 2);
                subText.setTextSize(18.0f);
                subText.setPadding(2, 2, 2, 2);
            } else {
                text.setTextSize(22.0f);
                text.setPadding(4, 4, 4, 4);
                subText.setTextSize(22.0f);
                subText.setPadding(4, 4, 4, 4);
            }
            subText.setTextAppearance(context, android.R.style.TextAppearance_Small);
            middleVertLayout.addView(text);
            middleVertLayout.addView(subText);
            layout.addView(icon);
            layout.addView(middleVertLayout);
        } else {
            layout = (LinearLayout) convertView;
        }
        layout.setContentDescription(context.getString(ResStrings.appium_list_item));
        if (groupedEntries != null) {
            ListItem item = null;
            try {
                item = getItem(groupPosition, childPosition);
            } catch (IndexOutOfBoundsException e) {
                Debugger.e(LOG_TAG, "Something wrong with ui list at " + groupPosition + ":" + childPosition, e);
            }
            // Listen-only members get a microphone-off icon, green when isPresent holds and grey
            // otherwise. Other members use ContactListAdapter.userIcons, indexed by presence for
            // receivers and by 0 for non-receivers.
            if (item.entry.listenOnly) {
                ((ImageView) layout.getChildAt(0)).setImageResource(isPresent(item.entry) ? DrawableIds.microphone_off_green
                        : DrawableIds.microphone_off_grey);
            } else {
                ((ImageView) layout.getChildAt(0)).setImageResource(ContactListAdapter.userIcons[item.entry.isReceiver ? item.presence
                        : 0]);
            }
            layout.getChildAt(0).setContentDescription(
                    PresenceTextHelper.userStatusText(context, item.presence, item.entry.isReceiver, item.entry.canInitiate));
            // Builds the sub-line. For example, customer "North" with department "Sales" gives
            // "North : Sales", and an empty customer with "Sales" gives "Sales". If
            // stringEqualsNoSpace reports the two equal, only the customer is shown. If both are
            // empty, the line is hidden with GONE.
            String customerStr = "";
            if (item.entry.customer != null) customerStr = item.entry.customer;
            String departmentStr = getDepartmentName(item.entry);
            if (departmentStr == null) departmentStr = "";
            if (customerStr.length() > 0 || departmentStr.length() > 0) {
                ((TextView) ((LinearLayout) layout.getChildAt(1)).getChildAt(1))
                        .setText(customerStr + (Helpers.stringEqualsNoSpace(customerStr, departmentStr) ? ""
                                : (customerStr.length() > 0 ? " : " : "") + departmentStr));
                ((LinearLayout) layout.getChildAt(1)).getChildAt(1).setVisibility(View.VISIBLE);
            } else {
                ((LinearLayout) layout.getChildAt(1)).getChildAt(1).setVisibility(View.GONE);
            }
            ((TextView) ((LinearLayout) layout.getChildAt(1))
                    .getChildAt(0)).setText(item.label);
        }
        return layout;
    }

    @Override
    public synchronized int getChildrenCount(final int p1) {
        // Returns the size of the section list under the header at position p1, or 0 when the
        // position or list is missing.
        if (headers != null && headers.size() > p1 && groupedEntries != null && groupedEntries.get(headers.get(p1)) != null) {
            return groupedEntries.get(headers.get(p1)).size();
        }
        return 0;
    }

    @Override
    public long getCombinedChildId(final long p1, final long p2) {
        return super.getCombinedChildId(p1, p2);
    }

    @Override
    public long getCombinedGroupId(final long p1) {
        return super.getCombinedGroupId(p1);
    }

    /**
     * The header is returned only when that position's flag is set, tying position 0 to full
     * members, 1 to rx-only and 2 to initiate-only.
     */
    @Override
    public synchronized Object getGroup(final int p1) {
        if (headers != null && headers.size() > p1) {
            if (p1 == 0 && hasFullMembers) {
                return headers.get(p1);
            }
            if (p1 == 1 && hasRxOnly) {
                return headers.get(p1);
            }
            if (p1 == 2 && hasInitiateOnly) {
                return headers.get(p1);
            }
        }
        return null;
    }

    @Override
    public synchronized int getGroupCount() {
        // Counts the set flags. For example, with only full and initiate-only members present the
        // count is 2. initHeaders always builds three headers, so the size check passes.
        if (headers != null && headers.size() > 2) {
            int count = 0;
            if (hasFullMembers) {
                count++;
            }
            if (hasRxOnly) {
                count++;
            }
            if (hasInitiateOnly) {
                count++;
            }
            return count;
        }
        return 0;
    }

    /**
     * Builds a header row, or reuses a recycled one, with one text view inside a nested layout.
     * The text is the header at p1, or the generic members header when showFlatList is set.
     */
    @Override
    public View getGroupView(final int p1, final boolean p2, final View convertView, final ViewGroup parent) {
        LinearLayout views = null;
        if (convertView == null) {
            views = new LinearLayout(context);

            LinearLayout ll = new LinearLayout(context);

            TextView tv = new TextView(context);

            views.setGravity(Gravity.CENTER_VERTICAL);
            ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT));

            tv.setBackgroundDrawable(context.getResources().getDrawable(DrawableIds.divider_list_selector));
            tv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            tv.setGravity(UiHelpers.isLayoutRtl(tv) ? Gravity.RIGHT : Gravity.LEFT);
            tv.setContentDescription(context.getString(ResStrings.appium_unknown));
            if (BaseCallActivity.hasEndKey) {
                tv.setTextSize(18.0f);
                tv.setPadding(2, 2, 2, 2);
            } else {
                tv.setTextSize(22.0f);
                tv.setPadding(4, 4, 4, 4);
            }
            tv.setTextAppearance(context, android.R.style.TextAppearance_Small);
            ll.addView(tv);
            views.addView(ll);
        } else {
            views = (LinearLayout) convertView;
        }
        views.setContentDescription(context.getString(ResStrings.appium_list_item_section));
        if (headers != null) {
            String headerStr = null;
            try {
                if (showFlatList) {
                    headerStr = membersHeader;
                } else {
                    headerStr = headers.get(p1);
                }
            } catch (IndexOutOfBoundsException e) {
                Debugger.e(LOG_TAG, "Something wrong with ui list at headers " + p1, e);
            }
            ((TextView) ((LinearLayout) views.getChildAt(0)).getChildAt(0)).setText(headerStr);
            ((LinearLayout) views.getChildAt(0)).getChildAt(0).setContentDescription(headerStr);
        }
        return views;
    }

    /**
     * Ids are plain positions (see getChildId and getGroupId), and positions change whenever the
     * lists are rebuilt or headers move.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public synchronized boolean isEmpty() {
        return super.isEmpty();
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        Debugger.i(LOG_TAG, "RegisterDataSetObserver");
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        Debugger.i(LOG_TAG, "UnregisterDataSetObserver");
        observers.remove(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isChildSelectable(final int p1, final int p2) {
        return true;
    }

    /**
     * Returns null rather than throwing when the group or child position is out of range.
     */
    private synchronized ListItem getItem(int group, int childPosition) {
        if (headers != null && headers.size() > group && groupedEntries != null && groupedEntries.get(headers.get(group)) != null && groupedEntries.get(headers.get(group)).size() > childPosition) {
            ListItem item = groupedEntries.get(headers.get(group)).get(childPosition);
            return item;
        }
        return null;
    }

    /**
     * clearFilter must come first, since it resets and refills the lists that the sort reads.
     * Observers are notified before empty headers are moved to the end.
     */
    public void setGroupMemberList(GroupMemberList gml) {
        groupMemberList = gml;
        clearFilter();
        sortAndNotifyObservers();
        moveEmptyHeadersToEnd();
    }

    /**
     * Name fields are lower-cased before the contains check but the constraint is not, so name
     * matches assume a lower-case constraint. The phone number is compared as stored, and only
     * when ListHelper2.isNotDefaultCode accepts it.
     */
    private synchronized void applyFilter(CharSequence constraint) {
        resetGroups();
        if (groupMemberList != null) {
            ListItem item;

            // Indexes up to entries.length but reads each member through getEntry, and null
            // members are skipped.
            for (int i = 0; i < groupMemberList.entries.length; ++i) {
                GroupMemberList.Entry member = groupMemberList.getEntry(i);

                if (member != null) {
                    if ((constraint == null) ||
                            member.username.toLowerCase().contains(constraint) ||
                            (member.firstName != null && member.firstName.toLowerCase().contains(constraint)) ||
                            (member.lastName != null && member.lastName.toLowerCase().contains(constraint)) ||
                            (ListHelper2.isNotDefaultCode(member.phoneNumber) && member.phoneNumber.contains(constraint))
                            ) {
                        item = new ListItem();
                        item.group = 0;
                        item.entry = member;

                        item.label = NameFormatter.formatMemberName(member);
                        item.presence = member.presence;

                        // Members are filed by their two flags. A member that neither receives nor
                        // initiates is logged and left out of every section.
                        if (member.isReceiver && member.canInitiate) {
                            hasFullMembers = true;
                            groupedEntries.get(fullMembersHeader).add(item);
                        } else if (member.isReceiver && !member.canInitiate) {
                            hasRxOnly = true;
                            groupedEntries.get(rxOnlyHeader).add(item);
                        } else if (!member.isReceiver && member.canInitiate) {
                            hasInitiateOnly = true;
                            groupedEntries.get(initiateOnlyHeader).add(item);
                        } else {
                            Debugger.w(LOG_TAG, "Skipped adding " + item.label);
                        }
                    }
                }
            }
            // For example, with only full members this is true, while a single rx-only member
            // makes it false.
            showFlatList = !hasRxOnly && !hasInitiateOnly;
        }
    }

    /**
     * Presence values 1, 2 and 4 count as present. Any other value or a null member does not.
     */
    private boolean isPresent(GroupMemberList.Entry member) {
        if (member != null) {
            switch (member.presence) {
                case 1:
                case 2:
                case 4:
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onGroupCollapsed(final int p1) {
    }

    @Override
    public void onGroupExpanded(final int p1) {
    }

    @Override
    public long getChildId(final int p1, final int p2) {
        return p2;
    }

    @Override
    public long getGroupId(final int p1) {
        return p1;
    }

    /**
     * Looks up member.dId in the list's departments. It returns null when there is no department
     * list or no match, and getChildView turns that into an empty string.
     */
    private String getDepartmentName(GroupMemberList.Entry member) {
        if (groupMemberList != null && groupMemberList.departmentList != null) {
            DepartmentList.Department deptEntry =
                    groupMemberList.departmentList.getDepartment(member.dId);
            if (deptEntry != null) {
                return deptEntry.name;
            }
        }
        return null;
    }

    /**
     * Reads the check state held on the row. Out-of-range positions read as unchecked, and the
     * state is lost on the next setGroupMemberList.
     */
    public boolean isChecked(int i, int j) {
        ListItem item = getItem(i, j);
        return item != null ? item.checked : false;
    }

    /**
     * Out-of-range positions are ignored.
     */
    public void setChecked(int i, int j, boolean value) {
        ListItem item = getItem(i, j);
        if (item != null) {
            item.checked = value;
        }
    }
}
