/*
 * Wires a navigation drawer into the host activity: a ListView backed by a NavigationAdapter
 * inside a DrawerLayout, and an ActionBarDrawerToggle that swaps the action bar title while the
 * drawer is open. The constructor only builds the adapter; the views and the toggle exist only
 * after init, and the view-touching methods test them for null, so before init they do nothing. A
 * tap flows from ItemClickListener to selectItem, which reports the pick through DrawerCallbacks
 * and then calls selectNavigationItem to check the row, retitle the bar and close the drawer. The
 * row setters update the adapter's model and also patch the row currently on screen, because the
 * adapter's icon, text and enabled setters do not notify the list.
 */
package com.milalia.eptt.android.ui.drawer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.ids.DrawableIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.drawer.NavigationAdapter.NavigationItem;
import com.milalia.eptt.jcommon.Debugger;

public class DrawerController {
    private MainActivity host;

    private NavigationAdapter adapter;
    private DrawerLayout drawerLayout;
    private ListView navigationList;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    /**
     * Title shown while the drawer is closed; setTitle updates it and onDrawerClosed puts it back
     * on the bar.
     */
    private CharSequence currentTitle;
    /**
     * Captured once in init from the activity title and shown while the drawer is open.
     */
    private CharSequence drawerTitle;

    /**
     * Optional; every call site tests it for null, so a controller without callbacks still opens,
     * closes and selects.
     */
    private DrawerCallbacks callbacks;

    public DrawerController(MainActivity host) {
        this.host = host;

        // Built here rather than in init so items can be added before the views are looked up.
        adapter = new NavigationAdapter(host);
    }

    /**
     * A disabled item stops here with no callback and no change of selection. An enabled one is
     * reported to the callbacks first and then checked, retitled and the drawer closed.
     */
    private void selectItem(int position) {
        NavigationItem item = getItemAt(position);
        if (item != null) {
            Debugger.i("ND", "selectItem: " + position + ", " + item.title + ", " + item.enabled + ", " + item.id);

            if (!item.enabled) {
                return;
            }
        }
        if (callbacks != null) {
            callbacks.onNavigationItemPicked(position, item.id);
        }
        selectNavigationItem(position);
    }

    private androidx.appcompat.app.ActionBar getActionBar() {
        return host.getSupportActionBar();
    }

    /**
     * True only when the toggle exists and consumes the item, which is how the home button opens
     * and closes the drawer; otherwise the activity must handle the item itself.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle != null && drawerToggle.onOptionsItemSelected(item);
    }

    /**
     * syncState makes the toggle indicator match the drawer's state once the activity has restored
     * its views, which is why it runs from onPostCreate.
     */
    public void onPostCreate(Bundle savedInstanceState) {
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && navigationList != null && drawerLayout.isDrawerOpen(navigationList);
    }

    public void setCallbacks(DrawerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Goes through ListView.getItemAtPosition, which asks the adapter; the adapter returns null
     * for a position past the end.
     */
    private NavigationItem getItemAt(int itemIndex) {
        if (navigationList != null) {
            return (NavigationItem) navigationList.getItemAtPosition(itemIndex);
        } else {
            return null;
        }
    }

    public interface DrawerCallbacks {
        void onNavigationItemPicked(int index, int id);

        void onDrawerOpened();

        void onDrawerClosed();
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Must run after the activity's content view holding drawer_layout and left_drawer is set,
     * since both lookups are cast and used without null checks.
     */
    public void init(Bundle savedInstanceState) {
        // Both titles start as the activity title, so opening and closing shows the same text
        // until setTitle changes currentTitle.
        drawerTitle = currentTitle = host.getTitle();

        drawerLayout = (DrawerLayout) host.findViewById(ViewIds.drawer_layout);
        navigationList = (ListView) host.findViewById(ViewIds.left_drawer);

        drawerLayout.setDrawerShadow(DrawableIds.drawer_shadow, Gravity.START);

        navigationList.setAdapter(adapter);
        navigationList.setOnItemClickListener(new ItemClickListener());

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // The anonymous subclass adds title switching and callback forwarding to the toggle's own
        // indicator handling.
        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(
                host,
                drawerLayout,
                ResStrings.drawer_open,
                ResStrings.drawer_close
        ) {
            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View view) {
                if (getActionBar() != null) {
                    getActionBar().setTitle(drawerTitle);
                }

                if (callbacks != null) {
                    callbacks.onDrawerOpened();
                }

                host.invalidateOptionsMenu(); // Creates call to onPrepareOptionsMenu()
            }

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View drawerView) {
                if (getActionBar() != null) {
                    getActionBar().setTitle(currentTitle);
                }

                host.invalidateOptionsMenu(); // Creates call to onPrepareOptionsMenu()

                if (callbacks != null) {
                    callbacks.onDrawerClosed();
                }
            }
        };

        // Registering the toggle as the drawer listener is what routes open and close events to
        // the two overrides above and animates the indicator.
        drawerLayout.setDrawerListener(drawerToggle);

        // Only a fresh start selects row 0; after a restore no default selection is made here.
        if (savedInstanceState == null) {
            selectNavigationItem(0);
        }
    }

    /**
     * Forwarded so the toggle can redraw its indicator for the new configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Negative indexes are ignored. For index 2 it checks row 2, sets the title from the item at 2
     * if there is one, and closes the drawer even when there is none. It does not call the
     * callbacks, so a selection made from code is not reported as a pick.
     */
    public void selectNavigationItem(int itemIndex) {
        if (itemIndex > -1) {
            Debugger.i("ND", "selectNavigationItem: " + itemIndex);

            if (navigationList != null) {
                navigationList.setItemChecked(itemIndex, true);
            }

            NavigationItem item = getItemAt(itemIndex);

            if (item != null) {
                Debugger.i("ND", "selectNavigationItem: " + itemIndex + ", " + item.title);

                setTitle(item.title);
            }

            if (drawerLayout != null && navigationList != null) {
                drawerLayout.closeDrawer(navigationList);
            }
        }
    }

    public void clearNavigationItems() {
        adapter.clearItems();
    }

    /**
     * Returns the slot the adapter assigns, not the index passed in; see
     * NavigationAdapter.addItem.
     */
    public int addNavigationItem(String title, int iconResId, int index, boolean enabled, int id) {
        return adapter.addItem(title, iconResId, index, enabled, id);
    }

    public void removeNavigationItem(int id) {
        adapter.removeItem(id);
    }

    public void openDrawer() {
        if (drawerLayout != null && navigationList != null) {
            drawerLayout.openDrawer(navigationList);
        }
    }

    public void closeDrawer() {
        if (drawerLayout != null && navigationList != null) {
            drawerLayout.closeDrawer(navigationList);
        }
    }

    /**
     * getChildAt counts only rows on screen, so the index is shifted by the first visible
     * position: item 5 with row 3 at the top is child 2. A row scrolled off screen gives null and
     * only the adapter call applies.
     */
    public void setNavigationItemVisibility(int itemIndex, int visibility) {
        if (itemIndex > -1) {
            Debugger.i("ND", "setNavigationItemVisibility: " + itemIndex + ", " + visibility);
            adapter.updateItem(itemIndex, visibility);

            LinearLayout item = null;
            if (navigationList != null) {
                // The cast relies on the adapter building every row as a LinearLayout.
                item = (LinearLayout) navigationList.getChildAt(itemIndex - navigationList.getFirstVisiblePosition());
            }
            if (item != null) {
                item.setVisibility(visibility);
            }
        }
    }

    public void setNavigationItemIcon(int itemIndex, int iconResId) {
        if (itemIndex > -1) {
            Debugger.i("ND", "setNavigationItemIcon: " + itemIndex + ", " + iconResId);

            adapter.setItemIcon(itemIndex, iconResId);

            LinearLayout item = null;
            if (navigationList != null) {
                item = (LinearLayout) navigationList.getChildAt(itemIndex - navigationList.getFirstVisiblePosition());
            }
            if (item != null) {
                // The child index matches the order in which NavigationAdapter.getView adds the
                // icon and the text.
                ImageView icon = (ImageView) item.getChildAt(NavigationAdapter.iconIndex);
                if (icon != null) {
                    icon.setImageResource(iconResId);
                }
            }
        }
    }

    public void setNavigationItemText(int itemIndex, String text) {
        if (itemIndex > -1) {
            Debugger.i("ND", "setNavigationItemText: " + itemIndex + ", " + text);

            adapter.setItemText(itemIndex, text);

            LinearLayout item = null;
            if (navigationList != null) {
                item = (LinearLayout) navigationList.getChildAt(itemIndex - navigationList.getFirstVisiblePosition());
            }
            if (item != null) {
                TextView itemText = (TextView) item.getChildAt(NavigationAdapter.textIndex);
                if (itemText != null) {
                    itemText.setText(text);
                }
            }
        }
    }

    /**
     * The description is set only on the row view now on screen and is not stored in the adapter,
     * so a row rebuilt by getView does not carry it.
     */
    public void setNavigationItemContentDesc(int itemIndex, String contentDesc) {
        if (itemIndex > -1) {
            Debugger.i("ND", "setNavigationItemContentDesc: " + itemIndex + ", " + contentDesc);

            LinearLayout item = null;
            if (navigationList != null) {
                item = (LinearLayout) navigationList.getChildAt(itemIndex - navigationList.getFirstVisiblePosition());
            }
            if (item != null) {
                TextView itemText = (TextView) item.getChildAt(NavigationAdapter.textIndex);
                if (itemText != null) {
                    itemText.setContentDescription(contentDesc);
                }
            }
        }
    }

    /**
     * Only the model changes; the adapter's isEnabled reads it on the next bind, and selectItem
     * checks it on the next tap.
     */
    public void setNavigationItemEnabled(int itemIndex, boolean enabled) {
        if (itemIndex > -1) {
            Debugger.i("ND", "setNavigationItemEnabled: " + itemIndex + ", " + enabled);

            adapter.setItemEnabled(itemIndex, enabled);
        }
    }

    public void setNavigationFocusable(boolean value) {
        Debugger.i("ND", "setFocusable: " + value + ", " + navigationList);

        if (navigationList != null) {
            navigationList.setFocusable(value);
            navigationList.setFocusableInTouchMode(value);
            // Focus is requested after the flags are set, so enabling focus also moves focus to
            // the list at once.
            navigationList.requestFocus();
        }
    }

    /**
     * Returning true lets the activity's menu be displayed; the drawer adds no items of its own.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The stored value is what onDrawerClosed restores, so a title set while the drawer is open
     * still survives the close.
     */
    public void setTitle(CharSequence title) {
        currentTitle = title;
        getActionBar().setTitle(title);
    }
}
