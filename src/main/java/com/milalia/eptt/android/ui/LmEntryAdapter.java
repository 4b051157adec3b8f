/*
 * Supplies rows for an Android list from a fixed array of list-management entries. Each row is a
 * LinearLayout holding a single TextView whose text size and padding depend on whether the device
 * has an end key. The shown text is the entry name, run through ListHelper's humanizer together
 * with the entry's customer. The customer is passed only when it differs from the customer the
 * adapter was built with. Every row is enabled, and row ids are simply positions.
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

import app.ids.ColorResources;
import app.ids.DrawableIds;

import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.jcommon.lists.ListHelper;

public class LmEntryAdapter implements ListAdapter
{
    private Context   context;
    private ListManagementResponse.LmEntry[] entries;
    /**
     * The customer the adapter was created for; entries with this same customer are shown without
     * a customer qualifier.
     */
    private String    customer;
    
    public LmEntryAdapter(Context context, 
                          ListManagementResponse.LmEntry[] entries,
                          int selectedIndex,
                          String group_customer)
    {
        this.context  = context;
        this.entries  = entries;
        this.customer = group_customer;
    }
    
    /**
     * Observers are not kept, so the adapter never reports changes to its entries.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public int getCount() {
        // A null array is treated as an empty list.
        return (entries == null) ? 0 : entries.length;
    }

    @Override
    public Object getItem(int position) {
        return entries[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, which is why hasStableIds reports false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout linearLayout;
        TextView text;
        // New rows get one styled TextView as child 0; recycled rows are assumed to have that same
        // shape, because the text is later set through getChildAt(0).
        if ( convertView == null )
        {
            linearLayout = new LinearLayout(context);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            text = new TextView(context);
            text.setBackgroundDrawable(context.getResources().getDrawable(DrawableIds.ss_list_selector));
            text.setTextColor(context.getResources().getColorStateList(ColorResources.ss_list_color));
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            text.setLayoutParams(params);
            // The text is aligned to the start side of the current layout direction: right in RTL,
            // left otherwise.
            final int gravityLeftOrRight = (UiHelpers.isLayoutRtl(text)
                    ? Gravity.RIGHT
                    : Gravity.LEFT);
            text.setGravity(gravityLeftOrRight);
            
            // Devices with an end key get smaller text and tighter padding.
            if (BaseCallActivity.hasEndKey) {
                text.setTextSize(20);
                text.setPadding(2, 4, 2, 4);
            } else {
                text.setTextSize(25);
                text.setPadding(10, 15, 10, 15);
            }
                
            linearLayout.addView(text);            
        }
        else
        {
            linearLayout = (LinearLayout)convertView;
        }
        
        if ( entries != null )
        {
            // Example: with adapter customer "A", an entry of customer "A" passes null and one of
            // customer "B" passes "B". With a null adapter customer, null is always passed.
            String customer = (this.customer == null || this.customer.equals(entries[position].customer))
                    ? null : entries[position].customer;
            // If the humanizer returns null, the raw entry name is shown instead.
            String groupName = ListHelper.getHumanizedGroupNameEx(entries[position].name, customer);
            ((TextView)linearLayout.getChildAt(0)).setText(groupName == null ? entries[position].name : groupName);
        }
        return linearLayout;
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
    public boolean isEmpty() {
        // Matches getCount: a null or zero-length array counts as empty.
        return ( entries == null || entries.length == 0  );
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
