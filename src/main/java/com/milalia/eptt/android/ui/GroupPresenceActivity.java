/*
 * Shows one group's members and their presence in an expandable, multi-choice list, with actions
 * to alert-call or remove members. onResume posts bindServiceTask, which binds to CoreService.
 * Once the service is connected, loadGroup reads the member list and the group list, builds the
 * title and subtitle, registers a GroupPresenceCallback, starts monitoring the group through the
 * list manager and fills the adapter. onPause, onStop, onDestroy and finish all call
 * unbindCoreService, which stops that monitoring and clears the bound flag, so the next onResume
 * binds and loads again. Context-menu actions work on the long-pressed member row together with
 * any checked rows.
 */
package com.milalia.eptt.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.EmergencyCallManager;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;

import java.util.LinkedList;

/**
 * Displays group member presence.
 */
public class GroupPresenceActivity extends BaseCallActivity implements View.OnLongClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Set true in onCreate and false in unbindCoreService, so it reads false after a pause even
	 * though the activity still exists. Being static, it is shared by every instance of this
	 * screen.
	 */
	public static boolean isActive;

	/**
	 * Static so that onCreateDialog can read the title that onContextItemSelected stores just
	 * before calling showDialog(0).
	 */
	private static CharSequence progressTitle;

	/**
	 * loadGroup uses entry 1 when the group's presence value is 2, and entry 0 for every other
	 * value.
	 */
	private static final int[] presenceIcons = new int[] {
			DrawableIds.groups_not_available, DrawableIds.groups_available
	};

	private GroupMemberList members;
	private GroupMemberAdapter adapter;
	private GroupPresenceCallback presenceListener;
	private GroupList.Entry group;

	private SwipeRefreshLayout swipeRefresh;
	private TextView groupNameView;
	private TextView descriptionView;
	private ExpandableListView memberListView;
	private ImageView presenceImage;

	private String groupName;
	private String title;
	private String subtitle;
	private int memberCount;


	/**
	 * Main-thread handler; onResume posts the bind task here instead of binding inline.
	 */
	final Handler handler = new Handler();

	final Runnable bindServiceTask = new Runnable() {

		@Override
		public void run() {
			// Assigned before bindService so it is in place when the connection reports back; its
			// onConnected runs loadGroup, which needs the bound service.
			connectionListener = new ServiceBoundActivity.ConnectionListener() {

				@Override
				public void onConnected() {
					loadGroup();
				}

			};

			final Intent intent = new Intent(GroupPresenceActivity.this, CoreService.class);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

	};

	/**
	 * Does the teardown only while bound, so later calls from the other lifecycle paths just clear
	 * isActive. Monitoring is stopped only when a list manager and a listener exist and the
	 * listener's group is still monitored.
	 */
	private void unbindCoreService() {
		if (bound) {
			Debugger.i("GPA", "Unbind from core service");
			service.removeMessage(presenceListener);
			if (service.getListManager() != null && presenceListener != null
					&& service.getListManager().isMonitoring(presenceListener.getGroupId())) {
				service.getListManager().stopMonitoring(presenceListener.getGroupId());
			}
			unbindService(serviceConnection);
			// Clearing service and bound lets onResume start a fresh bind, and makes refreshGroup
			// do nothing until then.
			service = null;
			bound = false;
		}
		isActive = false;
	}

	/**
	 * Returns how many leading characters of the group name are shown. For networkType 0 the name
	 * is cut before the first '%', or, if there is none, before the first '@'; otherwise the full
	 * length is used. Example: "team%alice" gives 4, so "team" is shown. It also reloads groupName
	 * from members, so members and group must already be set.
	 */
	private int getDisplayNameLength() {
		groupName = members.name;
		int length = groupName.length();
		if (group.networkType == 0) {
			if (groupName.contains("%")) {
				length = groupName.indexOf('%');
			} else if (groupName.contains("@")) {
				length = groupName.indexOf('@');
			}
		}
		return length;
	}

	/**
	 * Runs only after the service connects, because getList, sendMessage and the list manager need
	 * it. If either list is missing, or the group list has no entry for the member list's id, the
	 * screen shows a toast and closes.
	 */
	private void loadGroup() {
		Debugger.i("GPA", "init");

		members = (GroupMemberList) getList(2);
		Debugger.s("GPA", "Got group " + (members != null ? members.name + " (" + members.id + ")" : null));

		GroupList groupList = (GroupList) getList(1);
		group = members != null && groupList != null ? groupList.getEntryByGid(members.id) : null;

		if (group == null) {
			Debugger.e("GPA", "Group info was null");
			showToast(this, ResStrings.failed_show_group);
			finish();
			return;
		}

		// Must follow the null check on group, because computeTitles reads group fields without
		// checking them.
		computeTitles();

		presenceListener = new GroupPresenceCallback(this);
		// The isMonitoring check keeps startMonitoring from being called for a group that is
		// already monitored.
		service.sendMessage(presenceListener);
		if (service.getListManager() != null && presenceListener != null
				&& !service.getListManager().isMonitoring(presenceListener.getGroupId())) {
			service.getListManager().startMonitoring(presenceListener.getGroupId());
		}

		groupNameView.setText(title);
		groupNameView.setOnLongClickListener(this);
		descriptionView.setText(subtitle);
		descriptionView.setOnLongClickListener(this);

		setupListeners();
		updateAdapter();

		if (group.presence == 2) {
			presenceImage.setImageResource(presenceIcons[1]);
		} else {
			presenceImage.setImageResource(presenceIcons[0]);
		}

		Configuration configuration = getConfiguration();
		// Pull-to-refresh is enabled only when a configuration exists and its feature key 17 is
		// set.
		swipeRefresh.setEnabled((configuration != null && configuration.featureKeys[17]) ? true : false);
	}
	/**
	 * The first call builds the adapter, turns on multiple choice so rows can be checked, hides
	 * the group arrow and expands every section so all members are visible. Later calls swap in
	 * the new member list and notify the view, which keeps the current expansion.
	 */
	private void updateAdapter() {
		if (adapter == null) {
			adapter = new GroupMemberAdapter(this, members, getConfiguration());
			memberListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			memberListView.setAdapter(adapter);
			memberListView.setGroupIndicator(null);
			int groupCount = adapter.getGroupCount();

			for (int i = 0; i < groupCount; ++i) {
				memberListView.expandGroup(i);
			}
		} else {
			adapter.setGroupMemberList(members);
			adapter.notifyDataSetChanged();
		}
	}
	private void setupListeners() {
		memberListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				Debugger.i("GPA",
						"setOnChildClickListener: 0x" + Long.toHexString(memberListView.getSelectedPosition()));
				// Toggles the adapter's own checked flag for the tapped child. Returning false
				// lets the list view also handle the click.
				adapter.setChecked(groupPosition, childPosition, !adapter.isChecked(groupPosition, childPosition));
				return false;
			}

		});
		memberListView.setChildIndicator(getResources().getDrawable(DrawableIds.ms_list_selector));
	}
	/**
	 * Builds title as the shown part of the name plus the member count. Builds subtitle as the
	 * group-type label, with an optional "customer : department : " prefix. The customer is
	 * dropped when it equals the configured one; the department is dropped when it matches the
	 * configured one and no customer remains. Example: customer "C1" that differs from the
	 * configuration, and department "D1", gives "C1 : D1 : " before the label. If
	 * Helpers.stringEqualsNoSpace reports the two equal, the result is only "C1 : " before the
	 * label.
	 */
	private void computeTitles() {
		groupName = members != null ? members.name : getString(ResStrings.unknown);

		memberCount = members != null ? members.entries.length : 0;


		int length = groupName.length();
		if (group.networkType == 0) {
			if (groupName.contains("%")) {
				length = groupName.indexOf('%');
			} else if (groupName.contains("@")) {
				length = groupName.indexOf('@');
			}
		}


		subtitle = getGroupTypeLabel(true);
		Configuration configuration = getConfiguration();

		String customer = group.customer != null ? group.customer : "";
		if (configuration != null && configuration.customer != null && configuration.customer.equals(customer)) {
			customer = "";
		}
		String department = getGroupDepartmentName(group);
		if (department == null) {
			department = "";
		}

		if (customer.length() == 0 && configuration != null) {
			if (configuration.department != null && configuration.department.equals(department)) {
				department = "";
			}
		}

		if (customer.length() > 0 || department.length() > 0) {
			subtitle = customer
					+ (Helpers.stringEqualsNoSpace(customer, department) ? "" : (customer.length() > 0 ? " : "
							: "")
							+ department)
					+ (department.length() > 0 ? " : " : "")
					+ subtitle;
		}

		// length never exceeds the name's length, because indexOf returns a position inside the
		// name, so the substring stays in range.
		title = groupName.substring(0, length) + " (" + memberCount + ")";
	}
	/**
	 * Picks the label from networkType and groupType. Any nonzero networkType gives the remote
	 * label. For networkType 0, type 0 is personal, and type 1 is a member group with the owner
	 * appended when one is known. Types 2 to 5 map to enterprise, broadcast, dispatch and
	 * surveillance. The listen-only flag overrides every type other than 0 and 1; other unmatched
	 * types keep the plain group label.
	 */
	private String getGroupTypeLabel(boolean withName) {

		String label = getString(ResStrings.group);
		if (group.networkType == 0) {
			if (group.groupType == 0) {
				label = getString(ResStrings.personal_group);
			} else if (group.groupType == 1) {
				label = getString(ResStrings.member_group)
						+ (group.getOwner() != null && group.getOwner().length() > 0 ? " ("
								+ getString(ResStrings.owner) + ": "
								+ group.getOwner() + ")"
								: "");
				// With withName set and a '%' in the name, the member-group label is replaced by
				// the users_group format, filled with the text after the first '%'. For
				// "team%alice" that text is "alice".
				if (withName && groupName != null && groupName.contains("%")) {
					label = String.format(getString(ResStrings.users_group),
							groupName.substring(groupName.indexOf('%') + 1));
				}
			} else {
				if (group.groupType == 2) {
					label = getString(ResStrings.enterprise_group);
				} else if (group.groupType == 4) {
					label = getString(ResStrings.dispatch_group);
				} else if (group.groupType == 5) {
					label = getString(ResStrings.surveillance_group);
				} else if (group.groupType == 3) {
					label = getString(ResStrings.broadcast_group);
				}

				if (group.listenOnly) {
					label = getString(ResStrings.listen_only_group);
				}
			}
		} else {
			label = getString(ResStrings.remote_group);
		}

		return label;
	}

	/**
	 * Lowers the shown count by one without reloading the list, and does nothing before onCreate
	 * has found the views. It must run only after loadGroup has set members and group, because
	 * getDisplayNameLength reads both.
	 */
	void decrementMemberCount() {
		if (groupNameView != null) {
			--memberCount;
			groupNameView.setText(groupName.substring(0, getDisplayNameLength()) + " ("
					+ memberCount + ")");
		}
	}

	/** A service error while this group is shown: the alert dialog tells the user. */
	void showError(String details) {
		// Removing dialog 1 first drops any cached instance, so showDialog rebuilds it through
		// onCreateDialog with the current result string.
		Debugger.w("GPA", "showError: " + details);
		removeDialog(1);
		showDialog(1);
	}

	/**
	 * Null until loadGroup succeeds.
	 */
	GroupList.Entry getGroup() {
		return group;
	}

	/**
	 * Reloads the member list; a null result leaves the previous list and adapter as they were.
	 */
	public void refreshMembers() {
		members = (GroupMemberList) getList(2);
		if (members != null) {
			updateAdapter();
		}
	}

	/**
	 * Stops the refresh spinner and asks the service to make this group the active talkgroup; both
	 * steps are skipped while unbound.
	 */
	void refreshGroup() {
		if (service != null) {
			swipeRefresh.setRefreshing(false);
			service.setActiveTalkgroup(group);
		}
	}

	@Override
	public void finish() {
		Debugger.i("GPA", "finish");
		// Unbinds before finishing, so monitoring stops even when finish is reached from loadGroup
		// or from a context action.
		unbindCoreService();
		super.finish();
	}

	@Override
	public void onRefresh() {
		refreshGroup();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

		Debugger.i("GPA",
				"onContextItemSelected: item=" + item + ", info.id=" + info.id + ", pos="
						+ info.packedPosition);

		// The packed position identifies the long-pressed row, from which each action takes its
		// contact.
		long position = info.packedPosition;

		switch (item.getItemId()) {

		// remove from group
		case 14: {

			// Removal covers every checked member plus the long-pressed one; see
			// getCheckedEntries.
			GroupMemberList.Entry[] contacts = getCheckedEntries((GroupMemberList.Entry) getExpandableItem(
					memberListView,
					memberListView.getExpandableListAdapter(),
					position,
					GroupMemberList.Entry.class));
			if (contacts != null) {
				boolean self = false;
				for (GroupMemberList.Entry contact : contacts) {
					if (contact != null && UiHelpers.isSameUser(contact, getConfiguration().userId,
							getConfiguration().username)) {
						self = true;
					}
				}

				// progressTitle must be set before showDialog(0), because onCreateDialog reads it.
				progressTitle = getString(ResStrings.removing_contacts);

				showDialog(0);

				if (service != null && service.getListManager() != null) {
					service.getListManager().deleteGroupMembers(group, contacts);
				}

				// If the current user is among the removed members, the screen closes after the
				// delete request is sent.
				if (self) {
					finish();
				}
			} else {
				// getCheckedEntries returns null only when the list view or the long-pressed entry
				// is missing.
				showActionFailed();
			}
		}

			return true;

		// alert call
		case 18: {

			// The alert call uses only the long-pressed row and ignores the checked rows.
			GroupMemberList.Entry contact =
					(GroupMemberList.Entry) getExpandableItem(
							memberListView,
							memberListView.getExpandableListAdapter(),
							((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).packedPosition,
							GroupMemberList.Entry.class);

			// The alert call is skipped during an emergency call. The screen still closes
			// whenever the call was attempted.
			if (!isCurrentCallEmergency() && contact != null) {
				Debugger.s("GPA", "startAlertCall: " + contact.username);
				EmergencyCallManager cm = getCallManager();
				if (cm != null) {
					cm.startCallForEntry(1, contact);
				} else {
					Debugger.e("GPA", "Fail MENU_ALERT_CALL_ID: cm null");
				}
				finish();
			}
		}

			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debugger.i("GPA", "onCreate");
		super.onCreate(savedInstanceState);
		isActive = true;
		finishOnHomeUp = true;
		setContentView(LayoutIds.group_screen);

		// Uses the short title when the device has a PTT key.
		setTitleWithUpIcon(hasPttKey ? getString(ResStrings.view_group_members_short) : getString(ResStrings.view_group_members));

		groupNameView = (TextView) findViewById(ViewIds.GroupName);
		descriptionView = (TextView) findViewById(ViewIds.GroupDesc);
		memberListView = (ExpandableListView) findViewById(ViewIds.GroupListView);
		presenceImage = (ImageView) findViewById(ViewIds.GroupImage);

		swipeRefresh = (SwipeRefreshLayout) findViewById(ViewIds.swipeContainer);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		swipeRefresh.setOnRefreshListener(this);

		// A long-press on a member row opens the menu built in onCreateContextMenu.
		registerForContextMenu(memberListView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		ExpandableListView.ExpandableListContextMenuInfo expInfo = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		// Section headers get no items; only member rows continue.
		int type = ExpandableListView.getPackedPositionType(expInfo.packedPosition);

		if (type != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			return;
		}

		List groupList = (GroupList) getList(1);
		Configuration config = getConfiguration();

		GroupMemberList.Entry contact = (GroupMemberList.Entry) getExpandableItem(memberListView, memberListView.getExpandableListAdapter(), expInfo.packedPosition, GroupMemberList.Entry.class);

		// countSelected includes the long-pressed row even when it is unchecked, so a count of 1
		// means that row alone.
		int count = countSelected(contact);
		Debugger.i("GPA", "onCreateContextMenu, count=" + count);

		// Alert call is offered for exactly one row that is not the current user, and never in an
		// emergency group.
		if (count == 1 && config != null && !UiHelpers.isSameUser(contact, config.userId, config.username)) {
			if (!UiHelpers.isEmergencyGroup(group)) {
				menu.add(0, 18, 0, ResStrings.alert_call).setIcon(android.R.drawable.ic_menu_call);
			}
		}

		if (isUserOnline(4)) {
			if (groupList != null && config != null && contact != null) {
				// Looks the group up again by id in the current group list, so ownership comes
				// from the latest list.
				GroupList.Entry entry = (GroupList.Entry) groupList.getEntryById(group.id);

				String user = config.username;
				if (entry != null) {
					boolean self = UiHelpers.isSameUser(contact, config.userId, user);

					// Remove is offered only when the configured username owns the group, compared
					// without case, and the row is not the user.
					boolean owner = entry.getOwner().equalsIgnoreCase(user);

					if (owner && !self) {
						menu.add(0, 14, 0, ResStrings.remove_from_group).setIcon(android.R.drawable.ic_menu_delete);
					}
				}
			}
		}

	}

	@Override
	public Dialog onCreateDialog(int id) {
		Debugger.i("GPA", "onCreateDialog: " + id);
		switch (id) {
			// progress
			case 0: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setCancelable(false);
				dialog.setTitle(progressTitle);
				dialog.setMessage(getString(ResStrings.please_wait));
				dialog.setIndeterminate(true);
				return dialog;
			}
			// alert
			case 1: {
				SupportDialog.Builder builder = new SupportDialog.Builder(this);
				builder.withTitleRes(ResStrings.alert);
				builder.withTitle(getString(ListHelper2.getResultStringId()));
				builder.withNeutralButtonRes(ResStrings.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Removing instead of dismissing discards the dialog, so the next
						// showDialog(1) builds a new one.
						removeDialog(1);
					}
				});
				builder.withCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(1);
					}
				});
				return builder.create();
			}
			// group info
			case 57: {
				return new ContactInfoDialog2(this, group, getGroupDepartmentName(group));
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}
	@Override
	public void onDestroy() {
		Debugger.i("GPA", "onDestroy");
		unbindCoreService();
		super.onDestroy();
	}

	@Override
	public boolean onLongClick(View v) {
		Debugger.i("GPA", "onLongClick: " + v);
		// Removing first makes showDialog(57) build a new ContactInfoDialog2 from the current
		// group and department.
		removeDialog(57);
		showDialog(57);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11: {
				// Passes the full group name, including any text after '%' or '@', not the
				// shortened title.
				Intent intent = new Intent(this, SendMessageActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("group", groupName);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		Debugger.i("GPA", "onPause");
		unbindCoreService();
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clears the menu, lets the base class fill it, then removes item ids 3, 7 and 5 from what
		// it added.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
		menu.removeItem(3);
		menu.removeItem(7);
		menu.removeItem(5);
		return true;
	}

	@Override
	public void onResume() {
		Debugger.i("GPA", "onResume");
		super.onResume();
		// Binds only when not already bound; posting runs the bind after onResume returns.
		if (!bound) {
			handler.post(bindServiceTask);
		}
	}

	@Override
	public void onStop() {
		Debugger.i("GPA", "onStop");
		unbindCoreService();
		super.onStop();
	}

	/**
	 * Builds the removal array from every checked flat position that resolves to a member, plus
	 * the long-pressed contact if it was not among them. Example: rows 2 and 5 checked and an
	 * unchecked third row long-pressed gives three entries, with the long-pressed one last.
	 */
	private GroupMemberList.Entry[] getCheckedEntries(GroupMemberList.Entry contact) {
		GroupMemberList.Entry[] contacts;
		if (memberListView != null && contact != null) {
			SparseBooleanArray selected = memberListView.getCheckedItemPositions();

			java.util.List<Integer> selectedItems = new LinkedList<Integer>();
			ListAdapter adapter = memberListView.getAdapter();
			// Flat positions here cover both section headers and member rows; positions that
			// getListItem does not resolve to a member are skipped when the array is filled.
			for (int i = 0; i < adapter.getCount(); ++i) {
				if (selected.get(i)) {
					selectedItems.add(i);
				}
			}

			boolean contains = false;
			for (Integer pos : selectedItems) {
				GroupMemberList.Entry entry = (GroupMemberList.Entry) getListItem(adapter, pos, GroupMemberList.Entry.class);
				if (entry != null && UiHelpers.isSameEntry(contact, entry)) {
					contains = true;
				}
			}

			if (contains) {
				contacts = new GroupMemberList.Entry[selectedItems.size()];
			} else {
				contacts = new GroupMemberList.Entry[selectedItems.size() + 1];
			}

			int index = 0;
			for (Integer pos : selectedItems) {
				GroupMemberList.Entry checkedItem = (GroupMemberList.Entry) getListItem(adapter, pos, GroupMemberList.Entry.class);
				if (checkedItem != null) {
					Debugger.s("GPA", "adding contact: " + checkedItem.username + ", "
							+ checkedItem.userId);
					contacts[index] = checkedItem;
					++index;
				}
			}
			// After the loop, index points at the slot reserved for the long-pressed contact.
			if (!contains) {
				contacts[index] = contact;
			}
		} else {
			contacts = null;
		}

		return contacts;
	}

	/**
	 * Counts checked flat rows, then adds one if the long-pressed contact is not among them.
	 * Example: nothing checked gives 1. Unlike getCheckedEntries, the match here is by reference,
	 * and every checked row is counted whatever item it holds.
	 */
	private int countSelected(GroupMemberList.Entry contact) {
		int count = 0;

		boolean found = false;
		if (memberListView != null) {
			SparseBooleanArray array = memberListView.getCheckedItemPositions();

			if (array != null) {
				ListAdapter adapter = memberListView.getAdapter();
				for (int i = 0, size = adapter.getCount(); i < size; ++i) {
					if (array.get(i)) {
						Object entry = adapter.getItem(i);
						if (entry != null && !found && entry instanceof GroupMemberList.Entry && contact == entry) {
							found = true;
						}
						++count;
					}
				}
			}
		}
		if (!found) {
			++count;
		}

		return count;
	}

	@Override
	public String toString() {
		return "GroupPresenceActivity []";
	}
}
