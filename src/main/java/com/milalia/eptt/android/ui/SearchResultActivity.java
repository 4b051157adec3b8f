/*
 * Lists list-management search results (type 0 for contacts, 1 for groups) or, for type 4, the
 * groups that a set of selected contacts can be added to, and sends the add request for the tapped
 * row. onCreate reads the extras. onResume binds to CoreService, and once connected init fills the
 * list and registers a UserSearchController with the service; onPause unbinds and removes that
 * listener. A tap runs opAddMembers through the list manager, shows statusMessage as a toast and
 * closes the screen whether the request was sent or not.
 */
package com.milalia.eptt.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.common.ui.NameFormatter;
import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.ListManagementProxy;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *  Shows list management search results, or the groups that selected contacts can be added to.
 *  
 */

public class SearchResultActivity extends BaseCallActivity implements AdapterView.OnItemClickListener  {

	/**
	 * Set from the "type" extra; 0, 1 and 4 are the handled values, and any other leaves both
	 * entry arrays null and makes every tap fail.
	 */
	private int searchType;
	/**
	 * Toast text after a tap; opAddMembers fills it on success and onItemClick replaces it with
	 * the failure text otherwise.
	 */
	private String statusMessage = "";
	private ListManagementResponse.LmEntry[] lmEntries;
	/**
	 * Type 4 only: filtered and sorted group entries whose indexes match adapter positions.
	 */
	private List.Entry[] groupEntries;
	private Bundle extras;
	private int[] groupIds;
	private ContactList.Entry[] contacts;
	private UserSearchController serviceListener;
	/**
	 * Becomes true once an add request is sent; onItemClick sends no further request while it is
	 * set.
	 */
	private boolean operationInProgress;
	private ListView resultList;
	
	final Handler uiHandler = new Handler();
	final Runnable bindRunnable = new Runnable() {
		@Override
		public void run() {
			// The listener is set before binding so init runs as soon as the connection is up.
			connectionListener = new ServiceBoundActivity.ConnectionListener() {
				@Override
				public void onConnected() {
					init();
				}
			};

			Intent bindIntent = new Intent(SearchResultActivity.this, CoreService.class);
			bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
		}
	};

	/**
	 * Called once the core service is available
	 */
	private void init() {
		Debugger.i("SRA", "init");
		initAdapter();
	}

	/**
	 * Registers the listener with the core service and fills the list according to the search type
	 * (4 lists the groups, any other type lists the search results)
	 */
	private void initAdapter() {
		if (service == null) {
			Debugger.w("SRA", "Fail initAdapter: null service");
			showToast(SearchResultActivity.this, ResStrings.no_groups_present);
			finish();
			return;
		}
		serviceListener = new UserSearchController(this);
		// The same listener object is passed to removeMessage in onPause.
		service.sendMessage(serviceListener);
		if (searchType == 4) {
			// A missing selection or group id list closes the screen with a toast instead of
			// showing an empty list.
			if(contacts == null || groupIds == null) {
				Debugger.w("SRA", "Fail initAdapter: no groups");
				showToast(SearchResultActivity.this, ResStrings.no_groups_present);
				finish();
				return;
			}
			loadGroupEntries();
			sortGroupEntries();
			// The adapter gets groupEntries in sorted order, which opAddMembers relies on when it
			// indexes by position.
			resultList.setAdapter(new EntryListAdapter(SearchResultActivity.this, groupEntries, searchType, service.getConfiguration().customer));
		} else {
			resultList.setAdapter(new LmEntryAdapter(SearchResultActivity.this, lmEntries, searchType, service.getConfiguration().customer));
		}
		resultList.setOnItemClickListener(this);
		Debugger.i("SRA", "initAdapter");
	}

	/**
	 * Resolves the group ids to entries and keeps only the groups that can be chosen
	 */
	private void loadGroupEntries() {
		groupEntries = null;
		if (service != null && groupIds != null) {
			groupEntries = new GroupList.Entry[groupIds.length];
			for (int i = 0; i < groupIds.length; i++) {
				// Every id is looked up in group list 1; an unknown id yields a null entry, which
				// the filter below skips.
				GroupList.Entry entry = (GroupList.Entry) service.getList(1).getEntryById(groupIds[i]);
				groupEntries[i] = entry;
			}
			ArrayList<GroupList.Entry> filteredGroupEntries = new ArrayList<GroupList.Entry>();
			for (int i = 0; i < groupEntries.length; i++) {
				// Because && binds tighter than ||, this keeps type 1 groups owned by the
				// configured user plus all type 0 groups; a type 1 group owned by another user is
				// dropped.
				GroupList.Entry g = (GroupList.Entry) groupEntries[i];
				// keep the user's own groups of type 1 and every group of type 0
				if (g != null && ((g.groupType == 1) 
						&& (g.getOwner().equals(service.getConfiguration().username))
						|| (g.groupType == 0))) {
					filteredGroupEntries.add(g);
				}
			}
			// Unknown ids and rejected groups are left out, so the result can be shorter than
			// groupIds or empty.
			groupEntries = filteredGroupEntries.toArray(new GroupList.Entry[filteredGroupEntries.size()]);
		}	
	}

	/**
	 * Sorts the group entries by their display name
	 */
	private void sortGroupEntries() {
		// Sorting SortKey pairs and then re-fetching each entry by id orders groupEntries by
		// formatted name without comparing entries directly.
		SortKey[] keys = new SortKey[groupEntries.length];
		for (int i = 0; i < groupEntries.length; i++) {
			keys[i] = new SortKey(groupEntries[i]);
		}
		Arrays.sort(keys);
		for (int i = 0; i < keys.length; i++) {
			groupEntries[i] = service.getList(1).getEntryById(keys[i].id);
		}
	}

	@Override
	public void finish() {
		Debugger.i("SRA", "finish");
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		Debugger.i("SRA", "back");
		finish();
	}

	/**
	 * Get values from the bundle based on SearchType and sets title
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debugger.i("SRA", "onCreate");
		super.onCreate(savedInstanceState);
		finishOnHomeUp = true;
		setContentView(LayoutIds.search_results);
		setTitleWithUpIcon(getString(ResStrings.results));
		resultList = (ListView) findViewById(ViewIds.searchResultList);
		extras = getIntent().getExtras();
		if (extras != null) {
			searchType = extras.getInt("type", 0);
			// Types other than 0, 1 and 4 read nothing from the extras.
			switch (searchType) {
			case 0:
			case 1:
				ArrayList<ListManagementResponse.LmEntry> lmEntryList = (ArrayList<ListManagementResponse.LmEntry>) extras.getSerializable("resultLmEntries");
				lmEntries = lmEntryList.toArray(new ListManagementResponse.LmEntry[lmEntryList.size()]);
				break; 
			case 4:
				ArrayList<ContactList.Entry> selected = (java.util.ArrayList<ContactList.Entry>) extras.getSerializable("selected");
				contacts = selected.toArray(new ContactList.Entry[selected.size()]);
				groupIds = extras.getIntArray("groups");
				if(contacts == null || groupIds == null) {
					showToast(SearchResultActivity.this, ResStrings.no_groups_present);
					finish();
					return;
				}
				break;
			}
		} else {
			// Without extras there is nothing to show, so the screen closes at once.
			finish();
			return;
		}
	}

	@Override
	public void onDestroy() {
		Debugger.i("SRA", "onDestroy: " + bound + ", " + service);
		super.onDestroy();
	}

	/**
	 * SearchType 0 and 1 - Add the clicked search result
	 * SearchType 4 - Add the selected contacts to the clicked group
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Debugger.i("SRA", "onItemClick: " + operationInProgress);
		// Short-circuits so no add is attempted without a service, while one is already running,
		// or without a list manager.
		final boolean result = service != null 
								&& !operationInProgress 
								&& service.getListManager() != null
								&& opAddMembers(parent, position, service.getListManager());
		// Any skipped or refused add shows the failure text; the screen closes in both cases.
		if (!result) {
			Debugger.w("SRA", "onItemClick: Skip :" + service);
			statusMessage = getString(ResStrings.add_op_fail);
		}
		showToast(SearchResultActivity.this, statusMessage);
		finish();
	}
	
	private boolean opAddMembers(AdapterView<?> parent, int position, ListManagementProxy listManager) {
		boolean result;

		switch (searchType) {
		case 0: // contact search result
		case 1: // group search result
			String statusSuffix;
			ListManagementResponse.LmEntry selectedItem = parent.getItemAtPosition(position) != null ? 
					(ListManagementResponse.LmEntry) parent.getItemAtPosition(position) 
					: null;
			// No selected item means no request and a false result.
			result = (selectedItem != null);
			
			if (result) {
				statusSuffix = getString(ResStrings.adding_contact_suffix);
				operationInProgress = true;
				// Both messages begin with the contact prefix; only the suffix and the form of the
				// name differ between contact and group.
				if (searchType == 0) { 
					listManager.addContact(selectedItem);
					statusMessage = getString(ResStrings.adding_contact_prefix) + " "
									+ selectedItem.name + " " + statusSuffix;
				} else {
					statusSuffix = getString(ResStrings.adding_group_suffix);
					listManager.addGroup(selectedItem);
					statusMessage = getString(ResStrings.adding_contact_prefix) + " "
									+ ListHelper.getHumanizedGroupName(selectedItem.name) + " "
									+ statusSuffix;
				}
			}
			break;
		case 4: // Add the selected contacts to a group
			// Position indexes groupEntries directly, which works because the adapter was built
			// from this array in the same order.
			result = groupEntries[position] != null
			&& contacts != null && contacts.length > 0;

			if (result) {
				final GroupList.Entry g = (GroupList.Entry) groupEntries[position];
				operationInProgress = true;
				listManager.addContactsToGroup(g, contacts);
				statusMessage = getString(ResStrings.adding_to_group) + " "
						+ ListHelper.getHumanizedGroupName(g.getFullyQualifiedName());
			} 
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	public void onPause() {
		Debugger.i("SRA", "onPause: " + bound + ", " + service);
		if (bound) {
			Debugger.i("SRA", "Unbind from core service");
			// Unbinding and clearing service, listener and bound makes onResume bind again and
			// init register a fresh listener.
			unbindService(serviceConnection);
			if (service != null) {
				service.removeMessage(serviceListener);
			}
			serviceListener = null;
			service = null;
			bound = false;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		Debugger.i("SRA", "onResume: " + bound + ", " + service);
		// The bind is posted to the handler rather than run inline; when already bound, init
		// refreshes the list at once.
		if (!bound) {
			uiHandler.post(bindRunnable);
		} else {
			init();
		}
		super.onResume();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Sort key pairing a group's display name with its id
	 * 
	 */
	private class SortKey implements Comparable<SortKey> {
		private String label;
		private int id;

		SortKey(List.Entry sortable) {
			label = NameFormatter.formatGroupName((GroupList.Entry)sortable);
			id = sortable.id;
		}

		@Override
		public int compareTo(SortKey rhs) {
			// A null label sorts before any other key; otherwise labels compare ignoring case, so
			// "alpha" comes before "Beta".
			return label != null ? label.compareToIgnoreCase(rhs != null ? rhs.label : null) : -1;
		}
	}
}
