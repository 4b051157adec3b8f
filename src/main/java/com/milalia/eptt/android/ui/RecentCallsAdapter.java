/*
 * Feeds the recent-calls list from an array of call history entries. setItems swaps that array
 * under the adapter lock and then notifies every registered DataSetObserver so the list redraws.
 * getView builds or reuses a row with an icon, a title line and a date line. The title for the
 * entry matching latestItem, or for outgoing entries with state 2, is completed from the
 * ConversationCache that the hosting MainActivity provides. The context must therefore be a
 * MainActivity.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.format.DateFormat;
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
import app.ids.ViewIds;
import com.milalia.eptt.android.common.IndividualCallEntryAlt;
import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.common.ui.NameFormatter;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.service.ConversationCache;
import com.milalia.eptt.android.ui.status.PresenceTextHelper;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Adapter to manage the recent calls List View.
 */
public class RecentCallsAdapter implements ListAdapter {

    private Context context;

    /**
     * A null array is treated the same as an empty list by getCount, getItem, isEmpty and getView.
     */
    private TypedCallHistEntry[] items = null;

    private Vector<DataSetObserver> observers = new Vector<DataSetObserver>();

    private static String logTag = "RA";

    /**
     * This value is handed to NameFormatter when row titles are built.
     */
    private int timeFormat;

    /**
     * Entries are matched to this one by timestamp, not by reference, to decide whether a row is
     * the current call.
     */
    private TypedCallHistEntry latestItem;

    RecentCallsAdapter(Context context, int timeFormat) {
        this.context = context;
        this.timeFormat = timeFormat;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    // Trigger a list refresh
    public void notifyDataChanged()
    {
        notifyObservers();
    }

    public void setLatestItem(TypedCallHistEntry item)
    {
        latestItem = item;
    }

    @Override
    public synchronized int getCount() {
        if(items!=null) {
            return items.length;
        }

        return 0;
    }

    @Override
    public synchronized TypedCallHistEntry getItem(int position) {
        // A position past the end returns null instead of throwing.
        if(items!=null && items.length > position) {
            return items[position];
        }

        return null;
    }

    /**
     * Finds the first entry whose timestamp equals the given entry's, so entries with duplicate
     * timestamps resolve to the lowest index. Returns -1 for a null array, a null argument or no
     * match.
     */
    synchronized int indexOfItem(TypedCallHistEntry conversationEntry) {
        if(items==null || conversationEntry==null) {
            return -1;
        }

        int i=0;
        for(TypedCallHistEntry entry : items) {
            if(entry.timestamp==conversationEntry.timestamp) {
                return i;
            }

            i++;
        }

        return -1;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which is consistent with hasStableIds returning false.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        ImageView image;
        TextView from;
        TextView timestamp;
        LinearLayout layout;

        // A new row is built only when there is no recycled view. Later code finds its parts by
        // child index: child 0 is the icon, and child 1 is a vertical layout holding the title at
        // 0 and the date at 1. Changing that order breaks the getChildAt lookups below.
        if(convertView == null) {
            layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout text_ll = new LinearLayout(context);
            text_ll.setOrientation(LinearLayout.VERTICAL);
            text_ll.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            image = new ImageView(context);
            from = new TextView(context);
            timestamp = new TextView(context);

            image.setId(ViewIds.appium_recents_image);
            from.setId(ViewIds.appium_recents_from);
            timestamp.setId(ViewIds.appium_recents_timestamp);

            image.setBackgroundDrawable(context.getResources().getDrawable(DrawableIds.ss_list_selector));
            image.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
            from.setBackgroundDrawable(context.getResources().getDrawable(DrawableIds.ss_list_selector));
            from.setTextColor(context.getResources().getColorStateList(ColorResources.ss_list_color));
            
            // Use the from textView layout direction to set the gravity direction properly
            int fromTxtLayoutDir = UiHelpers.isLayoutRtl(from) ? Gravity.RIGHT : Gravity.LEFT;
            from.setGravity(fromTxtLayoutDir);
            from.setContentDescription(context.getString(ResStrings.appium_name));

            timestamp.setBackgroundDrawable(context.getResources().getDrawable(DrawableIds.ss_list_selector));
            timestamp.setTextColor(context.getResources().getColorStateList(ColorResources.ss_list_color));
            timestamp.setContentDescription(context.getString(ResStrings.appium_timestamp));

            // Devices with an end key get smaller text (20 instead of 25) and tighter padding.
            if(BaseCallActivity.hasEndKey) {
                from.setTextSize(20);
                from.setPadding(2, 2, 2, 0);
                timestamp.setTextSize(20);
                timestamp.setPadding(2,2,2,2);
            } else {
                from.setTextSize(25);
                from.setPadding(5, 5, 5, 0);
                timestamp.setTextSize(25);
                timestamp.setPadding(5,5,5,5);
            }

            timestamp.setTextAppearance(context, android.R.style.TextAppearance_Small);

            text_ll.addView(from);
            text_ll.addView(timestamp);
            
            // Use the timestamp textView layout direction to set the gravity direction properly
            int timestampTxtLayoutDir = UiHelpers.isLayoutRtl(timestamp) ? Gravity.RIGHT : Gravity.LEFT;
            timestamp.setGravity(timestampTxtLayoutDir);

            layout.addView(image);
            layout.addView(text_ll);
        } else {
            layout = (LinearLayout) convertView;
        }

        layout.setContentDescription(context.getString(ResStrings.appium_list_item));

        // This cast requires the adapter's context to be a MainActivity. The service API may be
        // null, and the lookups below then pass a null entry to the formatter.
        ConversationCache serviceApi = ((MainActivity)context).getServiceApi();
        TypedCallHistEntry item = (items!=null&&items.length>position)?items[position]:null;

        if(item != null) {
            // The icon encodes direction and missed state. For example, an outgoing missed call
            // gives history_originated_blue, and an incoming answered call keeps
            // history_terminated_green.
            int imageId = DrawableIds.history_terminated_green;
            if(item.mobileOriginated) {
                imageId = (item.missed)?DrawableIds.history_originated_blue:DrawableIds.history_originated_green;
            } else {
                if(item.missed) {
                    imageId = DrawableIds.history_terminated_blue;
                }
            }

            ImageView imageView = (ImageView) layout.getChildAt(0);
            imageView.setImageDrawable(UiHelpers.getMirroredDrawable(context, imageId));
            layout.getChildAt(0).setContentDescription(PresenceTextHelper.historyEntryText(context, item));

            String fromText = "";
            // Prepended to the date line for an ongoing call matching the latest item
            String timestampPrefix = "";

            // Entries of type IndividualCallEntryAlt are titled by their group display name, with
            // the "unknown" string as the fallback. The latestItem logic is skipped for them.
            if (item instanceof IndividualCallEntryAlt) {
                final String groupDisplayName = UiHelpers.getGroupDisplayName((IndividualCallEntryAlt)item, context.getString(ResStrings.unknown));
                fromText = groupDisplayName;
            } else {
                fromText = NameFormatter.formatCallRecordTitle(item, timeFormat, false, context);

                // Use the latest item and the conversation cache to complete the title
                if ((latestItem != null && item.timestamp == latestItem.timestamp && item.mobileOriginated && item.state > 2)) {
                    final String ongoingFromText = NameFormatter.formatCallRecordTitle(latestItem, timeFormat, true, context);
                    timestampPrefix = ongoingFromText + '\n';
                } else if ((latestItem != null && item.timestamp == latestItem.timestamp && item.mobileOriginated && item.state == 2)) {
                    // If the current item matches the latest, do the lookup in the conversation cache
                    TypedCallHistEntry convEntry = null;
                    if (serviceApi != null) {
                        convEntry = serviceApi.getConversationById(item.id);
                    }
                    fromText = NameFormatter.formatCallRecordTitle(convEntry, timeFormat, false, context);
                } else if ((latestItem != null && latestItem.timestamp != item.timestamp && item.mobileOriginated && item.state == 2 && item.participants == null)) {
                    TypedCallHistEntry convEntry = null;
                    if (serviceApi != null) {
                        convEntry = serviceApi.getConversationById(item.id);
                    }
                    fromText = NameFormatter.formatCallRecordTitle(convEntry, timeFormat, false, context);
                }
            }

            TextView text = (TextView) ((LinearLayout) layout.getChildAt(1)).getChildAt(0);
            text.setText(fromText);

            // Date and time string, using the format in the DateFormat class
            String formatStr = DateFormat.is24HourFormat(context) ? "dd MMM yyyy k:mm:ss" : "dd MMM yyyy h:mm:ss";
            
            String bestFormatStr = DateFormat.getBestDateTimePattern(Locale.getDefault(), formatStr);
            
            // The timestamp is in seconds and is scaled to milliseconds in long arithmetic, so 90
            // becomes 90000 ms.
            String dateStr = timestampPrefix + DateFormat.format(bestFormatStr, new Date(item.timestamp * 1000L));
            
            TextView text2 = (TextView) ((LinearLayout) layout.getChildAt(1)).getChildAt(1);
            text2.setText(dateStr);
        }

        return layout;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public synchronized boolean isEmpty() {
        return items == null || items.length == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        Debugger.i(logTag, "RegisterDataSetObserver");
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        Debugger.i(logTag, "UnregisterDataSetObserver");
        observers.remove(observer);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Observers are called on whichever thread calls setItems or notifyDataChanged.
     */
    private void notifyObservers() {
        for(DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

    /**
     * The adapter keeps the caller's array reference. The observers are notified outside the lock,
     * so their callbacks can call the synchronized getters without waiting on this method.
     */
    public void setItems(TypedCallHistEntry[] newItems) {
        synchronized(this) {
            items = newItems;
        }
        notifyObservers();
    }
}
