/*
 * Shows a contact list as rows in an Android list view. Each row has a presence or blocked icon,
 * an optional default-callee label and a formatted name. setContactList rebuilds the rows through
 * applyFilter with no filter, sorts them by ContactRow ordering and calls onChanged on every
 * registered DataSetObserver; getView then reads the shared row list by position. On end-key
 * devices with no active call, applyFilter also adds a header row for the activity's current
 * entry, and the sort moves it to the top. The context must be a MainActivity, because applyFilter
 * and getView both cast it to one.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.ids.ColorResources;
import app.ids.DrawableIds;
import app.ids.ResStrings;

import com.milalia.eptt.android.common.ui.NameFormatter;
import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.ui.status.PresenceTextHelper;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;

import java.text.Collator;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

public class ContactListAdapter implements ListAdapter {
    private static String TAG = "CLA";

    /** User icons, indexed by presence value. */
    public static final int[] userIcons = {
            DrawableIds.user_grey, DrawableIds.user_green, DrawableIds.user_red,
            DrawableIds.user_dnd, DrawableIds.user_green_qm, DrawableIds.user_silent,
            DrawableIds.user_green, DrawableIds.user_red,
            DrawableIds.user_grey_signed_out};

    public static final int blueUserIcon = DrawableIds.user_blue;

    private ContactList contactList = null;
    /**
     * Filled by registerDataSetObserver; every observer here gets onChanged after each sort in
     * sortAndNotify.
     */
    private Vector<DataSetObserver> observers = new Vector<DataSetObserver>();

    /** All entries that pass the current filter. */
    private LinkedList<ContactRow> items;

    private Context context;

    /**
     * The context is stored before setContactList because applyFilter casts it to MainActivity; no
     * observer is registered yet, so the first notification reaches nobody.
     */
    public ContactListAdapter(
            Context context,
            ContactList contactList) {

        this.context = context;
        setContactList(contactList);
    }

    /**
     * A null constraint makes applyFilter keep every non-null entry.
     */
    private void resetFilter() {
        applyFilter((CharSequence) null);
    }

    /**
     * Sorts with ContactRow.compareTo (header first, then most presence values, then presence 0 or
     * 8, each group by label), then tells observers so the list view asks again for getCount and
     * getView.
     */
    private synchronized void sortAndNotify() {
        Collections.sort(this.items);
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

    @Override
    public synchronized int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public synchronized View getView(
            int position,
            View convertView,
            ViewGroup parent) {

        LinearLayout row;

        // The children are added in a fixed order: icon at index 0, default label at 1, name at 2.
        // The binding code below reads them by these indexes, so the order must stay.
        if (convertView == null) {
            row = new LinearLayout(context);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            ImageView iv = new ImageView(context);
            TextView tv = new TextView(context);
            TextView defaultTv = new TextView(context);
            iv.setBackgroundDrawable(context.getResources().getDrawable(DrawableIds.ms_list_selector));
            iv.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            tv.setBackgroundDrawable(context.getResources().getDrawable(DrawableIds.ms_list_selector));
            tv.setTextColor(context.getResources()
                    .getColorStateList(ColorResources.ms_list_color));
            tv.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            tv.setGravity(UiHelpers.isLayoutRtl(tv)
                    ? Gravity.RIGHT
                    : Gravity.LEFT);
            tv.setContentDescription(context.getString(ResStrings.appium_name));

            tv.setSingleLine();

            // On end-key devices the hidden default label is styled to match; otherwise it stays
            // unstyled but still takes index 1.
            if (BaseCallActivity.hasEndKey) {
                tv.setTextSize(20);
                tv.setPadding(2, 2, 2, 2);
                defaultTv.setTextSize(20);
                defaultTv.setPadding(2, 2, 2, 2);
                defaultTv.setBackgroundDrawable(context.getResources().getDrawable(DrawableIds.ms_list_selector));
                defaultTv.setTextColor(context.getResources()
                        .getColorStateList(ColorResources.ms_list_color));
                defaultTv.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                defaultTv.setVisibility(TextView.GONE);

            } else {
                tv.setTextSize(25);
                tv.setPadding(5, 5, 5, 5);
            }
            row.addView(iv);
            row.addView(defaultTv);
            row.addView(tv);
        } else {
            row = (LinearLayout) convertView;
        }
        row.setContentDescription(context.getString(ResStrings.appium_list_item));
        if (this.items != null) {
            ContactRow listValue = null;
            try {
                // Position can be out of bounds
                listValue = this.items.get(position);
            }
            catch (IndexOutOfBoundsException ex) {
                Debugger.e(TAG, "Something wrong with ui list at " + position, ex);
            }
            // When the lookup failed, the row goes back without any new binding.
            if (listValue == null) {
                return row;
            }
            // This cast needs an MainActivity context, the same as in applyFilter.
            ServiceBoundActivity activity = (MainActivity) context;

            Debugger.s(TAG, "Position " + position + " " + listValue.label + " presence " + listValue.presence);
            // Three cases: a header row (only on end-key devices with no active call) shows the
            // default label instead of an icon; a blocked row shows the blocked icon; any other
            // row shows its presence icon. Each branch sets the visibility of both child 0 and
            // child 1, because a recycled row may come from another case.
            if (listValue.header && BaseCallActivity.hasEndKey && !activity.isCallActive()) {
                row.getChildAt(0).setVisibility(ImageView.GONE);
                row.getChildAt(1).setVisibility(TextView.VISIBLE);
                ((TextView)row.getChildAt(1)).setText(ResStrings.defaultLabel);
                row.getChildAt(1).setContentDescription(context.getString(ResStrings.appium_default_callee));
            } else if (listValue.blocked) {
                row.getChildAt(0).setVisibility(ImageView.VISIBLE);
                ((ImageView)row.getChildAt(0)).setImageResource(DrawableIds.contact_blocked);
                row.getChildAt(0).setContentDescription(context.getString(ResStrings.appium_blocked));
                row.getChildAt(1).setVisibility(TextView.GONE);
            } else {
                row.getChildAt(0).setVisibility(ImageView.VISIBLE);
                if (row.getChildAt(0) instanceof ImageView) {
                    ((ImageView)row.getChildAt(0)).setImageResource(
                            listValue.hasPresence ? userIcons[listValue.presence] : blueUserIcon);
                }
                //Description for presence icon
                row.getChildAt(0).setContentDescription(PresenceTextHelper.presenceName(listValue.hasPresence,listValue.presence));
                row.getChildAt(1).setVisibility(TextView.GONE);
            }
            ((TextView)row.getChildAt(2)).setText(listValue.label);
        }
        return row;
    }

    @Override
    public synchronized boolean isEmpty() {
        return this.items == null || this.items.size() == 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        Debugger.i(TAG, "RegisterDataSetObserver");
        this.observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        Debugger.i(TAG, "UnregisterDataSetObserver");
        this.observers.remove(observer);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions and are declared not stable, because each sort can move a
        // contact to another position.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Sets up the contact list that the adapter works on. Resets the filter,
     * sorts the entries and notifies the observers.
     */
    public void setContactList(ContactList contactList) {
        this.contactList = contactList;
        // resetFilter leaves the rows in entry order with any header at the end; sortAndNotify
        // must follow to move the header to the top and redraw the list.
        resetFilter();
        sortAndNotify();
    }

    @Override
    public synchronized ContactList.Entry getItem(int position) {
        // Returns null past the end of the list, and also for a group header row, whose entry is
        // null.
        return items != null && items.size() > position ? items.get(position).entry : null;
    }

    /**
     * Returns the index of the first entry in the filtered list that represents a
     * {@link ContactList.Entry} with the specified ID, or -1 if no matching entry could be found.
     */
    public synchronized int indexOfEntry(int contactId) {
        // Counts positions in sorted order. A header row for a contact sits at 0, so if the
        // current entry has id 7 and its regular row is at 3, the result is 0.
        int index = 0;
        for (ContactRow row : this.items) {
            if (row.entry != null) {
                if (row.entry.id == contactId) {
                    return index;
                }
            }
            index++;
        }
        return -1;
    }

    private synchronized void applyFilter(CharSequence filterConstraint) {
        // The context must be an MainActivity, or this cast throws. Because a successful cast is
        // never null, the later null check always passes.
        ServiceBoundActivity activity = (MainActivity) context;

        this.items = new LinkedList<ContactRow>();
        if (this.contactList != null) {
            // Walks every slot of entries through getEntry and skips null slots. A row is kept
            // when the lowercased username, first name or last name contains the constraint, or
            // when the phone number, if ListHelper2.isNotDefaultCode accepts it, contains it. For
            // example, the constraint "ann" keeps the username "Joanna", because "joanna" contains
            // "ann".
            for (int i = 0; i < this.contactList.entries.length; i++) {
                ContactList.Entry entry = this.contactList.getEntry(i);
                if (entry != null
                        && (filterConstraint == null || entry.username.toLowerCase().contains(filterConstraint)
                        || (entry.firstName != null && entry.firstName.toLowerCase()
                                .contains(filterConstraint))
                        || (entry.lastName != null && entry.lastName.toLowerCase()
                                .contains(filterConstraint))
                        || (ListHelper2.isNotDefaultCode(entry.phoneNumber) && entry.phoneNumber.contains(filterConstraint)))

                ) {
                    ContactRow row = new ContactRow();
                    row.entry = entry;
                    // The formatter is told whether another entry shares this username. Presence
                    // and blocked state are copied here, so later changes to the entry show only
                    // after the next rebuild.
                    row.label = NameFormatter.formatNameWithDetails(entry, this.contactList.hasDuplicateUsername(entry));
                    row.hasPresence = entry.hasPresence;
                    row.presence = entry.presence;
                    row.blocked = entry.isBlocked();
                    items.add(row);
                }
            }

            // The header row is appended at the end here; compareTo moves it to the front. For a
            // group, entry stays null, so getItem returns null for that row. For an entry of
            // neither type, the label stays null.
            if (activity != null && activity.getCurrentEntry() != null &&
                BaseCallActivity.hasEndKey && !activity.isCallActive()) {
                List.Entry group = activity.getCurrentEntry();
                ContactRow row = new ContactRow();
                if (group instanceof ContactList.Entry) {
                    row.label = NameFormatter.formatContactName((ContactList.Entry) group);
                    row.entry = (ContactList.Entry)activity.getCurrentEntry();
                } else if (group instanceof GroupList.Entry) {
                    row.label = NameFormatter.formatGroupName((GroupList.Entry) group);
                    row.entry = null;
                }
                row.hasPresence = false;
                row.presence = 0;
                row.blocked = false;
                row.header = true;
                items.add(row);
            }
        }
    }

    private static final class ContactRow implements Comparable<ContactRow> {
        public ContactList.Entry entry;
        public String label;
        boolean hasPresence;
        public int presence;
        boolean blocked;
        boolean header = false;

        @Override
        public int compareTo(ContactRow another) {
            // A header row sorts before any other row.
            if (header || another.header) {
                if (header)
                    return -1;
                else
                    return 1;
            }

            // Rows with presence 0 or 8 sort after all other non-header rows. For example, a row
            // with presence 8 compared with a row with presence 1 returns 1, so it goes after it.
            // Two rows on the same side of this split fall through to the label comparison.
            if (hasPresence && (presence == 0 ||
                    presence == 8)) {
                if (another.hasPresence && (another.presence == 0 ||
                        another.presence == 8)) {
                    // fall through
                }
                else return 1;
            }

            if (another.hasPresence && (another.presence == 0 ||
                    another.presence == 8)) {
                if (hasPresence && (presence == 0 ||
                        presence == 8)) {
                    // fall through
                }
                else return -1;
            }

            return compareLabels(label, another.label);
        }

        // Locale aware sort
        static Collator collator;
        private int compareLabels(String label, String anothLabel) {
            if (collator == null) {
                Locale locale = Locale.getDefault();
                Debugger.i(TAG, "sortList() coutntry=" + locale.getCountry()
                             + ", language=" + locale.getLanguage());
                collator = Collator.getInstance(locale);
                collator.setStrength(Collator.PRIMARY);
            }
            return collator.compare(label, anothLabel);
        }
    }
}
