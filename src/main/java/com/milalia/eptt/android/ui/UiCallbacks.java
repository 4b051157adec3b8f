/*
 * Declares what a main-screen content view must provide so MainActivity can pass it events: option
 * and context menu events, list clicks and selection changes, tab selection, the PTT button, the
 * back key and pause. It also covers requests to refresh, show a message or toast, or attach an
 * overlay and status views.
 */
package com.milalia.eptt.android.ui;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milalia.eptt.core.common.Message;

public interface UiCallbacks {

	public void setCallback(MainActivity parent);

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo);

	public boolean handleContextItem(MenuItem item,
			AdapterView.AdapterContextMenuInfo acmi);

	public boolean handleMenuItem(MenuItem item);

	/**
	 * onItemClick and onItemSelected take the same arguments as the Android AdapterView click and
	 * selection listener methods, so a listener can forward them unchanged.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id);

	public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id);

	public void onViewUnselected();

	public void clearSelection();

	public void selectTab(int position);

	/**
	 * Called on a PTT press outside a call; true when the screen acted on it.
	 */
	public boolean onPttButtonPressed();

	public void setOptionsMenu(Menu menu);

	public void updateMenu();

	public void setTitleResId(int resId);

	public boolean isEditing();

	public void onViewSelected();

	public void showToast(String msg);

	public void onPause();

	public void attachOverlay(RelativeLayout overlay);

	public void showMessage(Message msg);

	public void refreshList();

	public boolean onBackPressed();

	public void refreshContent();

	public void setStatusViews(TextView blurb, Button joinGroupButton);

}
