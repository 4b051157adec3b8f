/*
 * Shows the message receivers passed in the "contacts" extra as a list sorted by username,
 * ignoring case, and returns the tapped one to the caller. onCreate reads and sorts the extra and
 * builds the adapter from the same order, so list positions index recipients. On the models that
 * DeviceModels checks for, it also registers a receiver that closes the screen on a short
 * power/end key press. onItemClick returns RESULT_OK with the chosen receiver under "selection"
 * and "type" 0, then finishes; onDestroy unregisters the receiver.
 */
package com.milalia.eptt.android.ui;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.ui.compose.ScreenConfig;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Recipient selection for compose
 *
 */
public class RecipientSelectionActivity extends ListActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Registered only on Galmerio E4710/E4610 models; null here means no receiver is registered, so
	 * onDestroy unregisters only when one exists.
	 */
	private PowerKeyReceiver powerKeyReceiver = null;
	/**
	 * Backing list for the adapter; onItemClick indexes it by list position, so its order must
	 * match the array given to the adapter.
	 */
	private ArrayList<MessageReceiver> recipients;
	private static final UsernameComparator usernameComparator = new UsernameComparator();

	/**
	 * Listens only for the short-press action; the receiver stays registered until onDestroy.
	 */
	private void registerPowerKeyReceiver() {
		powerKeyReceiver = new PowerKeyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(PowerKeyReceiver.INTENT_POWER_END_SHORT_PRESS);
		registerReceiver(powerKeyReceiver, filter);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenConfig.applyOrientation(this);
		ArrayList<MessageReceiver> recs = (ArrayList<MessageReceiver>) getIntent().getExtras().getSerializable("contacts");
		if (recs != null && recs.size() > 0) {
			// Sorts in place with usernameComparator, so entries without a username come first.
			Collections.sort(recs, usernameComparator);
		}
		// In a fresh instance recipients is still null, so the sorted extra list is adopted as is.
		if (recipients != null) {
			if (recs != null) {
				if (!recipients.addAll(recs)) {
					Debugger.w("RSA", "onCreate: Fail CONTACT_CHOICES_EXTRA");
				}
			}
		} else {
			recipients = recs;
		}
		
		// With no recipients no adapter is set and the list stays empty.
		if (recipients != null && recipients.size() > 0) {
			final ListView lv = getListView();
			lv.setOnItemClickListener(this);
			lv.setAdapter(new MessageReceiverListAdapter(this, recipients.toArray(
					new MessageReceiver[recipients.size()])));
		}
		
		if (DeviceModels.isGalmerioE4710OrE4610()) {
			// The null check keeps a second receiver from being registered.
			if (powerKeyReceiver == null) registerPowerKeyReceiver();
		}
	}

	@Override
	public void onDestroy() {
		if (powerKeyReceiver != null) {
			unregisterReceiver(powerKeyReceiver);
			powerKeyReceiver = null;
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// Position maps straight into recipients because the adapter array was built from it in
		// the same order.
		intent.putExtra("selection", recipients.get(position));
		intent.putExtra("type", 0);
		setResult(RESULT_OK, intent);
		finish();
	}

	protected class PowerKeyReceiver extends BroadcastReceiver {
		private static final String INTENT_POWER_END_SHORT_PRESS = "com.galmerio.android.intent.action.POWER_END_SHORT_PRESS";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Debugger.i("KEKER", "action= " + action);
			if (action.equals(INTENT_POWER_END_SHORT_PRESS)) {
				RecipientSelectionActivity.this.finish();
			}
		}
	}

	/**
	 * Entries with a null username or a null entry sort first; two such entries compare as equal,
	 * so they keep their original relative order.
	 */
	private static final class UsernameComparator implements Comparator<MessageReceiver> {
		@Override
		public int compare(MessageReceiver lhs, MessageReceiver rhs) {
			if (lhs != null && lhs.username != null && rhs != null && rhs.username != null) {
				return lhs.username.compareToIgnoreCase(rhs.username);
			}
			if ((lhs != null && lhs.username != null) == (rhs != null && rhs.username != null)) {
				return 0;
			}
			// Exactly one side lacks a username here: a named lhs against a null rhs returns 1, so
			// the named entry sorts after.
			return (lhs != null && lhs.username != null) ? 1 : -1;
		}
	}
}
