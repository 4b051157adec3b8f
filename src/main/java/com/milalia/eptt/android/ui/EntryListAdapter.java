/*
 * Shows an array of list entries as single-line text rows in an Android list. getView builds a
 * LinearLayout holding one styled TextView the first time, then reuses the recycled row and only
 * resets its text. The row's text depends on listType: types 1 and 4 treat entries as
 * GroupList.Entry and show the group name from ListHelper, and every other type treats them as
 * ContactList.Entry and shows the username. getCount and isEmpty treat a null entries array as an
 * empty list.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.res.R;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.lists.ListHelper;

public class EntryListAdapter implements ListAdapter {
    private Context context;
    private List.Entry[] entries;
    private int listType;
    private String customerName;

    /**
     * The array is kept as given. listType must match the runtime type of the entries, or the
     * casts in getView throw ClassCastException.
     */
    public EntryListAdapter(Context context,
                            List.Entry[] entries,
                            int listType,
                            String customerName) {
        this.context = context;
        this.entries = entries;
        this.listType = listType;
        this.customerName = customerName;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Observers are not kept, so the list view gets no change notices from this adapter.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) { }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) { }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.length;
    }

    /**
     * position must be below getCount, which also means entries is non-null.
     */
    @Override
    public Object getItem(int position) {
        return entries[position];
    }

    /**
     * Row ids are just positions, which is why hasStableIds returns false.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout;

        if (convertView == null) {
            layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER_VERTICAL);

            var textView = new TextView(context);
            textView.setBackgroundDrawable(context.getResources().getDrawable(
                    R.drawable.ss_list_selector));

            textView.setTextColor(context.getResources().getColorStateList(
                    R.color.ss_list_color));
            textView.setLayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            textView.setGravity(UiHelpers.isLayoutRtl(textView)
                    ? Gravity.RIGHT : Gravity.LEFT);
            // The hasEndKey devices get the compact style: size 20 with 2/4 padding, instead of
            // size 25 with 10/15 padding.
            if (BaseCallActivity.hasEndKey) {
                textView.setTextSize(20);
                textView.setPadding(2, 4, 2, 4);
            } else {
                textView.setTextSize(25);
                textView.setPadding(10, 15, 10, 15);
            }
            layout.addView(textView);
        } else {
            // This cast relies on every recycled row being a LinearLayout built above, with the
            // TextView as its child 0.
            layout = (LinearLayout) convertView;
        }

        if (entries != null) {
            String path = null;
            // For list types 1 and 4, the customer is passed only when it differs from
            // customerName. For example, with customerName "A", an entry whose customer is "A"
            // passes null, but a customer "B" passes "B". A null customerName always passes null.
            if (listType == 1 ||
                    listType == 4) {
                path = ListHelper.getHumanizedGroupNameEx(
                        ((GroupList.Entry) entries[position]).name,
                        (customerName == null || customerName.equals(((GroupList.Entry) entries[position]).customer))
                                ? null : ((GroupList.Entry) entries[position]).customer);
            } else {
                path = ((ContactList.Entry)entries[position]).username;
            }

            // Child 0 is the single TextView added when the row was first built.
            var tv = (TextView)layout.getChildAt(0);
            tv.setText(path);
        }

        return layout;
    }

    @Override
    public int getItemViewType(int position) {
        return 1; // TextView
    }

    @Override
    public int getViewTypeCount() {
        return 1; // TextView
    }

    @Override
    public boolean isEmpty() {
        return entries == null || entries.length == 0;
    }
}
