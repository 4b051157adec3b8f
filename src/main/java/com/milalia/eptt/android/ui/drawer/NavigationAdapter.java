/*
 * A hand-written ListAdapter keeps navigation items in two collections: an insertion-ordered list
 * that gives row positions, and a map from caller-chosen id to the same item objects. addItem,
 * removeItem and clearItems keep both in step and notify every registered DataSetObserver; the
 * icon, text and enabled setters change the shared item in place without notifying. Rows are built
 * in code as a horizontal LinearLayout holding an ImageView at iconIndex and a TextView at
 * textIndex, the same indexes DrawerController uses to patch visible rows. Count, item, view and
 * emptiness reads are synchronized on the adapter.
 */
package com.milalia.eptt.android.ui.drawer;

import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class NavigationAdapter implements ListAdapter {
    /**
     * These must match the addView order in getView: icon first, text second.
     */
    public static int iconIndex = 0;
    public static int textIndex = 1;

    private MainActivity host;
    private HashMap<Integer, NavigationItem> itemsById;
    private ArrayList<NavigationItem> items;
    /**
     * Filled by the ListView when the adapter is set on it; notifyChanged walks this list.
     */
    private Vector<DataSetObserver> observers = new Vector<DataSetObserver>();
    private static String logTag = "NDA";

    public NavigationAdapter(MainActivity host) {
        this.host = host;
        initCollections();
    }

    /**
     * False as soon as one item is disabled; an empty list counts as all enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        boolean result = true;
        for (NavigationItem item : items) {
            if (!item.enabled) {
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observerToRemove) {
        Debugger.i(logTag, "UnregisterDataSetObserver");
        observers.remove(observerToRemove);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observerToAdd) {
        Debugger.i(logTag, "RegisterDataSetObserver");
        observers.add(observerToAdd);
    }

    public void updateItem(int index, int visibility) {
        NavigationItem item = itemsById.get(index);
    }

    @Override
    public boolean isEnabled(int position) {
        boolean isEnabled = false;
        NavigationItem item = items.get(position);
        if (item != null) {
            isEnabled = item.enabled;
        }

        return isEnabled;
    }

    @Override
    public synchronized int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public synchronized Object getItem(int position) {
        // Returns null rather than throwing for a position at or past the end.
        return items != null && items.size() > position ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; hasStableIds returns false, so the list does not rely on
        // ids surviving changes.
        return position;
    }

    /**
     * A recycled row already has its icon and text children and is only rebound; a new row is
     * built once and then bound like a recycled one.
     */
    @Override
    public synchronized View getView(int position, View convertedView, ViewGroup parent) {

        LinearLayout loLayout = convertedView == null ? null : (LinearLayout) convertedView;

        if (convertedView == null) {   //only do this once
            loLayout = new LinearLayout(host);
            loLayout.setGravity(Gravity.CENTER_VERTICAL);
            // Padding values are raw pixels, not density-scaled units.
            loLayout.setPadding(10, 10, 10, 10);

            ImageView loIconv = new ImageView(host);
            TextView ltitle = new TextView(host);
            loLayout.addView(loIconv);
            loLayout.addView(ltitle);

        }

        if (items != null) {
            NavigationItem item = null;
            try {
                item = items.get(position);
            } catch (IndexOutOfBoundsException iobe) {
                Debugger.e(logTag, "Something wrong with item list at " + position, iobe);
            }
            Debugger.i(logTag, "Position " + position + ", text " + item.title + ", ordinal " + item.id + ", index " + item.position);

            ImageView iv = (ImageView) loLayout.getChildAt(iconIndex);
            iv.setImageResource(item.iconResId);

            TextView tv = (TextView) loLayout.getChildAt(textIndex);
            tv.setText(item.title);
        }
        return loLayout;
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
    public synchronized boolean isEmpty() {
        return items == null || items.size() == 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    private void initCollections() {
        items = new ArrayList<NavigationItem>(7);
        itemsById = new HashMap<Integer, NavigationItem>(7);
    }

    /**
     * The position argument is never stored; the item gets the map size minus one instead. Adding
     * ids 5 and 6 gives positions 0 and 1; adding 5 again first removes it, leaving size 1, then
     * appends it at the end with position 1. Observers are notified once for that removal and once
     * for the insert.
     */
    public int addItem(String title, int iconResId, int position, boolean enabled, int id) {
        NavigationItem item = new NavigationItem(title, iconResId, position, enabled, id);
        removeItem(id);

        items.add(item);
        itemsById.put(id, item);
        item.position = itemsById.size() - 1;
        Debugger.i(logTag, "addItem: " + id + ", " + item.position + ", " + title);
        notifyChanged();

        return item.position;
    }

    /**
     * An unknown id changes nothing and sends no notification.
     */
    public void removeItem(int id) {
        NavigationItem item = itemsById.get(id);
        if (item != null) {
            Debugger.i(logTag, "removeItem: " + id + ", " + item.position + ", " + item.title);

            // A stored position may lag the list after removals, so the item is removed by
            // identity rather than by its stored position.
            items.remove(item);

            itemsById.remove(id);
            notifyChanged();
        }
    }

    /**
     * Each observer's onChanged makes the ListView re-read the count and rebuild its visible rows.
     */
    private void notifyChanged() {
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

    /**
     * Looks the item up by id in the map, not by list position; an unknown id is ignored.
     */
    public void setItemIcon(int id, int resId) {
        NavigationItem item = itemsById.get(id);
        if (item != null) {
            item.setIconResId(resId);
        }
    }

    public void setItemText(int id, String text) {
        NavigationItem item = itemsById.get(id);
        if (item != null) {
            item.setTitle(text);
        }
    }

    /**
     * Observers are not notified, so the list refreshes the row only the next time it rebinds it.
     */
    public void setItemEnabled(int id, boolean enabled) {
        NavigationItem item = itemsById.get(id);
        if (item != null) {
            item.enabled = enabled;
        }
    }

    /**
     * Both collections are emptied together, then observers are told once.
     */
    public void clearItems() {
        Debugger.i(logTag, "clearItems");

        items.clear();
        itemsById.clear();
        notifyChanged();
    }

    /**
     * Public, mutable fields; the same instance sits in the list and the map, so a change through
     * either is seen by both.
     */
    public static final class NavigationItem {
        public String title;
        public int iconResId;
        public boolean enabled;
        public int position;
        public int id;

        @SuppressWarnings("unused")
        public NavigationItem(String title, int icon, int position, boolean enabled, int id) {
            this.title = title;
            this.iconResId = icon;
            this.enabled = enabled;
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setIconResId(int iconResId) {
            this.iconResId = iconResId;
        }
    }
}
