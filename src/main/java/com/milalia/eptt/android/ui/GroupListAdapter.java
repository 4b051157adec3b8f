/*
 * Feeds a ListView with one row for each group the user can initiate on, taken from a GroupList.
 * setList stores the list, rebuildItems copies each usable entry into a private GroupItem
 * snapshot, and then the registered DataSetObservers are told to refresh. getView builds or reuses
 * a row from that snapshot only. On end-key devices with no active call, a header row for the
 * host's current contact or group comes first, which shifts group positions by one. Methods
 * touching items are synchronized on the adapter, and row children are addressed by index, so
 * their order must stay fixed.
 */
package com.milalia.eptt.android.ui;

import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.ids.DrawableIds;
import app.ids.ColorResources;
import app.ids.ResStrings;
import com.milalia.eptt.android.common.ui.NameFormatter;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.ui.status.PresenceTextHelper;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;

import java.util.LinkedList;
import java.util.Vector;

public class GroupListAdapter implements ListAdapter {

	/**
	 * Index 1 is used for groups whose presence is 2, and index 0 for any other presence. The
	 * remote array replaces this one when networkType is not 0.
	 */
	private final static int[] groupIcons = new int [] {
		DrawableIds.groups_not_available, DrawableIds.groups_available,
	};
	private final static int[] remoteGroupIcons = new int [] {
		DrawableIds.remote_groups_not_available, DrawableIds.remote_groups_available,
	};

	private MainActivity host = null;
	private GroupList groupList = null;
	/**
	 * Holds the snapshot rebuilt on every setList. Its indices are the adapter positions,
	 * including the header row when present.
	 */
	private LinkedList<GroupItem> items;
	private Vector<DataSetObserver> observers = new Vector<DataSetObserver>();

	public GroupListAdapter(MainActivity ctx, GroupList list) {
		host = ctx;
		setList(list);
	}

	/**
	 * Matches by id rather than by reference, so an entry object from a newer list still finds its
	 * row. A header built for a contact has no entry and is skipped. No match returns -1.
	 */
	public int indexOfEntry(GroupList.Entry entry) {
		if (entry != null && items != null) {
			for (int i = 0 ; i < items.size(); i++) {
				List.Entry item_entry = null;
				if (items.get(i) != null) {
					item_entry = items.get(i).entry;
				}
				if (item_entry != null && item_entry.id == entry.id) {
					Debugger.i("GLA", "getPosition: " + i + ": " + entry.name);
					return i;
				}
			}
		}
		return -1;
	}

	/* android.widget.ListAdapter implementation. */
	@Override
	public synchronized int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout ret = null;
		ImageView imageView = null;
		TextView nameView = null;
		TextView detailsView = null;
		TextView headerView = null;

		// Row layout by child index, which later code depends on: 0 = icon, 1 = header label
		// (headerView), 2 = vertical layout holding name (0) and details (1). Reordering these
		// addView calls breaks getView's getChildAt lookups.
		if (convertView == null) { // No re-using was done.
			ret = new LinearLayout(host);
			ret.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout textLayout = new LinearLayout(host);
			textLayout.setOrientation(LinearLayout.VERTICAL);
			textLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView = new ImageView(host);
			nameView = new TextView(host);
			detailsView = new TextView(host);
			headerView = new TextView(host);
			imageView.setBackgroundDrawable(host.getResources().getDrawable(DrawableIds.ss_list_selector));
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

			nameView.setBackgroundDrawable(host.getResources().getDrawable(DrawableIds.ss_list_selector));
			nameView.setTextColor(host.getResources().getColorStateList(ColorResources.ss_list_color));
			nameView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			nameView.setGravity(UiHelpers.isLayoutRtl(nameView) ? Gravity.RIGHT : Gravity.LEFT);
			nameView.setContentDescription(host.getString(ResStrings.appium_name));
			nameView.setSingleLine();

			detailsView.setBackgroundDrawable(host.getResources().getDrawable(DrawableIds.ss_list_selector));
			detailsView.setTextColor(host.getResources().getColorStateList(ColorResources.ss_list_color));
			detailsView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			detailsView.setGravity(UiHelpers.isLayoutRtl(detailsView) ? Gravity.RIGHT : Gravity.LEFT);
			detailsView.setContentDescription(host.getString(ResStrings.appium_type));

			// End-key devices get size 20 text, 2-pixel padding and a styled header label. Other
			// devices use size 25 text with 5-pixel padding and leave the header view unstyled,
			// because only the end-key header branch ever shows it.
			if (BaseCallActivity.hasEndKey) {
				headerView.setBackgroundDrawable(host.getResources().getDrawable(DrawableIds.ss_list_selector));
				headerView.setTextColor(host.getResources().getColorStateList(ColorResources.ss_list_color));
				headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				headerView.setTextSize(20);
				headerView.setPadding(2, 2, 2, 2);

				nameView.setTextSize(20);
				nameView.setPadding(2, 2, 2, 0);

				detailsView.setTextSize(20);
				detailsView.setPadding(2, 2, 2, 2);
			} else {
				nameView.setTextSize(25);
				nameView.setPadding(5, 5, 5, 0);

				detailsView.setTextSize(25);
				detailsView.setPadding(5, 5, 5, 5);
			}
			// This call comes after the sizes above, so the small appearance's text size replaces
			// the 20 or 25 on the details line.
			detailsView.setTextAppearance(host, android.R.style.TextAppearance_Small);

			textLayout.addView(nameView);
			textLayout.addView(detailsView);
			ret.addView(imageView);
			ret.addView(headerView);
			ret.addView(textLayout);
		} else {
			// A recycled row already has the three-child layout, but its text and visibilities
			// come from whichever item used it last, so both branches below set them again.
			ret = (LinearLayout) convertView;
		}
		ret.setContentDescription(host.getString(ResStrings.appium_list_item));

		GroupItem item = null;
		if (position >= 0 && position < getCount()) {
			item = items.get(position);
		}

		if (item != null) {
			// The end-key and call checks are repeated at draw time. If a call became active after
			// the last rebuild, the header item takes the normal branch instead. It is then drawn
			// with presence 0, not blocked and networkType 0, which gives the groupIcons[0] icon
			// and the personal group label.
			if (item.header && BaseCallActivity.hasEndKey && !host.isCallActive()) {
				LinearLayout layout1 = (LinearLayout)ret.getChildAt(2);

				View view1 = layout1.getChildAt(1);
				View view2 = ret.getChildAt(0);
				View view3 = ret.getChildAt(1);

				view1.setVisibility(View.GONE);
				view2.setVisibility(View.GONE);
				view3.setVisibility(View.VISIBLE);

				View view4 = layout1.getChildAt(0);
				view4.setPadding(2, 2, 2, 2);

				TextView view5 = (TextView)(ret.getChildAt(1));
				view5.setText(ResStrings.defaultLabel);

				TextView view6 = (TextView)(layout1.getChildAt(0));
				view6.setText(item.displayName);
			} else {
				// Traced: presence 2, not blocked, networkType 0 gives groupIcons[1]. Presence 1,
				// blocked, networkType 1 gives remote_group_blocked. Only presence 2 selects the
				// in-call or available images.
				if (ret.getChildAt(0) instanceof ImageView) {
					((ImageView)ret.getChildAt(0)).setImageResource(item.presence == 2
						? (item.blocked
							? (item.networkType == 0
								? DrawableIds.group_blocked_in_call
								: DrawableIds.remote_group_blocked_in_call)
							: (item.networkType == 0
								? groupIcons[1]: remoteGroupIcons[1]))
						: (item.blocked
							? (item.networkType == 0
								? DrawableIds.group_blocked
								: DrawableIds.remote_group_blocked)
							: (item.networkType == 0
								? groupIcons[0]: remoteGroupIcons[0])));
				}
				ret.getChildAt(0).setContentDescription(PresenceTextHelper.groupStatusText(host, item.presence, item.blocked, item.networkType));
				String additionalDetails = host.getString(ResStrings.group);

				// Local groups are labelled by groupType: 0 personal, 1 member (with the owner
				// appended when known), 3 broadcast, and 2, 4 and 5 enterprise, dispatch and
				// surveillance. Any other type keeps the generic label. For every type outside 0,
				// 1 and 3, listenOnly overrides the label. Non-local groups always get the remote
				// label.
				if (item.networkType == 0) {
					if(item.groupType == 0) {
						additionalDetails = host.getString(ResStrings.personal_group);
					} else if(item.groupType == 1) {
						additionalDetails = host.getString(ResStrings.member_group);
						additionalDetails += (item.owner != null && item.owner.length() > 0) ? " (" + host.getString(ResStrings.owner) + ": " + item.owner + ")" : "";
					} else if(item.groupType == 3) {
						additionalDetails = host.getString(ResStrings.broadcast_group);
					} else {
						if(item.groupType == 2) {
							additionalDetails = host.getString(ResStrings.enterprise_group);
						} else if(item.groupType == 4) {
							additionalDetails = host.getString(ResStrings.dispatch_group);
						} else if(item.groupType == 5) {
							additionalDetails = host.getString(ResStrings.surveillance_group);
						}
						if (item.listenOnly) {
							additionalDetails = host.getString(ResStrings.listen_only_group);
						}
					}
				} else {
					additionalDetails = host.getString(ResStrings.remote_group);
				}

				Configuration configuration = host.getConfiguration();
				String customerName = "";
				String departmentName = "";

				// Customer and department prefix the type label only when they differ from this
				// user's configuration. A department matching the configured one is hidden only
				// once the customer is already hidden.
				if (item.customer != null) {
					customerName = item.customer;
				}
				if (configuration != null && configuration.customer != null && configuration.customer.equals(customerName)) {
					customerName = "";
				}
				if (item.department != null) {
					departmentName = item.department;
				}
				if (customerName.length() == 0 && configuration != null && configuration.department != null && configuration.department.equals(departmentName)) {
					departmentName = "";
				}
				// Trace: customer C1, department D1 and configured customer C0 give "C1 : D1 : "
				// followed by the label. If stringEqualsNoSpace reports the department equal to
				// the customer, the department is dropped but its trailing separator stays, giving
				// "C1 : " and the label.
				if (customerName.length() > 0 || departmentName.length() > 0) {
					additionalDetails = customerName +
						(Helpers.stringEqualsNoSpace(customerName, departmentName) ? "" :
							((customerName.length() > 0 ? " : " : "") + departmentName)) +
						(departmentName.length() > 0 ? " : " : "") + additionalDetails;
				}
				TextView t1 = (TextView)((LinearLayout)ret.getChildAt(2)).getChildAt(0);
				t1.setText(item.displayName);
				TextView t3 = (TextView)((LinearLayout)ret.getChildAt(2)).getChildAt(1);
				t3.setText(additionalDetails);

				((LinearLayout)ret.getChildAt(2)).getChildAt(1).setVisibility(View.VISIBLE);
				ret.getChildAt(0).setVisibility(View.VISIBLE);
				ret.getChildAt(1).setVisibility(View.GONE);
			}
		}
		return ret;
	}

	@Override
	public synchronized boolean isEmpty() {
		return items == null || items.size() == 0;
	}

	/*android.widget.Adapter implementation. */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		Debugger.i("GLA", "RegisterDataSetObserver");
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		Debugger.i("GLA", "UnregisterDataSetObserver");
		observers.remove(observer);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public synchronized GroupList.Entry getItem(int position) {
		// Returns the entry behind the row, which is null for a header built from a contact.
		return (items != null && items.size() > position) ? items.get(position).entry : null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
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
	 * The list is rebuilt before observers are told, so any getCount or getView they trigger sees
	 * the new snapshot. The observer loop holds the adapter lock.
	 */
	public void setList(GroupList list) {
		Debugger.i("GLA", "setList: " + list);
		groupList = list;

		rebuildItems();

		synchronized (this) {
			for (DataSetObserver observer : observers) {
				observer.onChanged();
			}
		}
	}

	/**
	 * Does the same lookup as indexOfEntry, but by raw id and under the lock. Relies on items
	 * being non-null, which holds once the constructor's setList has run.
	 */
	public synchronized int positionOfId(int grpId) {
		int pos = 0;
		for (GroupItem item : items) {
			if (item.entry != null && item.entry.id == grpId) {
				return pos;
			}
			pos++;
		}
		return -1;
	}

	// items get wiped and rebuilt each time setList is called.
	private static final class GroupItem {
		/**
		 * Holds the values read at rebuild time for one row. entry is null only for a header made
		 * from a contact, and header is true only for that first current-entry row.
		 */
		public GroupList.Entry entry;
		public String displayName;
		public int presence;
		public int networkType;
		int groupType;
		public String customer;
		public String department;
		public String owner;
		boolean listenOnly;
		boolean blocked;
		boolean header = false;
	}

	private synchronized void rebuildItems() {
		items = new LinkedList<GroupItem>();

		// Add header only once.
		boolean addHeader = host != null && host.getCurrentEntry() != null &&
			BaseCallActivity.hasEndKey &&
			!host.isCallActive();

		if (addHeader) {
			GroupItem item = new GroupItem();

			// A contact header keeps no entry, so getItem returns null for it and id lookups skip
			// it. A group header keeps its entry. Any other type of current entry leaves
			// displayName null.
			if (host.getCurrentEntry() instanceof ContactList.Entry) {
				item.entry = null;
				item.displayName = NameFormatter.formatContactName((ContactList.Entry)host.getCurrentEntry());
			} else if (host.getCurrentEntry() instanceof GroupList.Entry) {
				item.entry = (GroupList.Entry)host.getCurrentEntry();
				item.displayName = NameFormatter.formatGroupName((GroupList.Entry)(host.getCurrentEntry()));
			}
			item.networkType = 0;
			item.presence = 0;
			item.groupType = 0;
			item.department = "";
			item.customer = "";
			item.owner = "";
			item.blocked = false;
			item.header = true;
			items.add(item);
		}

		if (groupList  != null) {
			for (int i = 0; i < groupList.entries.length; i++) {
				GroupList.Entry entry = groupList.getEntry(i);
				if (entry != null) {
					String displayName = entry.getFullyQualifiedName();
					// Only groups the user can initiate on and that have a fully qualified name
					// get a row, so adapter positions need not match groupList indices.
					if (entry.canInitiate && displayName != null) {
						String owner = entry.getOwner();

						GroupItem item = new GroupItem();

						item.entry = entry;
						item.networkType = entry.networkType;
						item.groupType = entry.groupType;
						if (UiHelpers.isEmergencyGroup(entry)) {
							entry.groupType = 3;
						}
						item.listenOnly = entry.listenOnly;
						item.displayName = NameFormatter.formatGroupName(entry);
						item.owner = owner;
						item.presence = entry.presence;
						item.blocked = entry.isBlocked();
						displayName = entry.getFullyQualifiedName();
						item.customer = entry.customer;
						item.department = host.getGroupDepartmentName(entry);

						items.add(item);
					}
				}
			}
		}
	}
}
