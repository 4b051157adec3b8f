/*
 * Supplies a list widget with one row per MessageReceiver, each row a LinearLayout holding one
 * TextView that shows the receiver's username. Rows are built in code rather than inflated, styled
 * from the list selector drawable and color state list, and reused through the convertView passed
 * to getView. The array given to the constructor is the only data source, and observers are never
 * stored, so showing a changed array takes a new adapter.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.ids.ColorResources;
import app.ids.DrawableIds;

import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.core.common.MessageReceiver;

public class MessageReceiverListAdapter implements ListAdapter {
    private MessageReceiver[] receivers;
    private Context context;

    public MessageReceiverListAdapter(Context context, MessageReceiver[] receivers) {
        this.context=context;
        this.receivers=receivers;
    }
    @Override
    public int getCount() {
        // A null array counts as an empty list, here and in isEmpty, so the list shows no rows
        // instead of failing.
        return receivers == null ? 0 : receivers.length;
    }

    @Override
    public Object getItem(int position) {
        return receivers[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which is why hasStableIds reports false: these ids
        // follow row order, not the receiver.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Only a fresh row gets built and styled. A recycled view is taken to be this adapter's
        // LinearLayout with its TextView at child 0, and the fill step below relies on that
        // layout.
        if(v==null) {
            LinearLayout l = new LinearLayout(context);
            l.setGravity(Gravity.CENTER_VERTICAL);

            TextView msg = new TextView(context);
            @SuppressWarnings("deprecation")
            Drawable background=context.getResources().getDrawable(DrawableIds.ss_list_selector);
            msg.setBackgroundDrawable(background);
            

            msg.setTextColor(context.getResources().getColorStateList(ColorResources.ss_list_color));
            msg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Text alignment follows the view's layout direction, so right-to-left layouts get
            // right-aligned names.
            msg.setGravity(UiHelpers.isLayoutRtl(msg) ? Gravity.RIGHT : Gravity.LEFT);

            // Apply different size/padding for end-key and non-end-key phones.
            if(BaseCallActivity.hasEndKey) {
                msg.setTextSize(20);
                msg.setPadding(2, 4, 2, 4);
            } else {
                msg.setTextSize(25);
                msg.setPadding(10, 15, 10, 15);
            }

            l.addView(msg);

            v = l;
        }
        else
            v=(LinearLayout)v;

        // Filling is skipped for a null array; getCount reports 0 in that case, so no rows are
        // requested.
        if(receivers!=null) {
            LinearLayout l = (LinearLayout) v;
            TextView msg = (TextView) l.getChildAt(0);
            msg.setText(receivers[position].username);
        }

        return v;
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
        return receivers==null || receivers.length==0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        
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
