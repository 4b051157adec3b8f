/*
 * Static helpers for the UI: reading the chosen item out of a ListView, mapping numeric result,
 * error, presence, mode and messaging codes to ResStrings ids, and small string and id checks. The
 * selection readers share one pattern. They scan the checked positions of the list's adapter and
 * take items of the wanted type. When nothing is checked, they fall back to the focused item if
 * BaseCallActivity.hasEndKey is set. handleResultCode and handleErrorCode write the shared static
 * resultCode and resultStringId, which getResultCode and getResultStringId read back, so the last
 * handler call wins.
 */
package com.milalia.eptt.android.ui;

import android.util.SparseBooleanArray;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.ids.ResStrings;

import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.jcommon.Debugger;

import java.util.LinkedList;

public class ListHelper2 {

	private static final String TAG = "LH";
	
	/**
	 * Last code stored by handleResultCode or handleErrorCode; it is shared by all callers, so
	 * each handler call overwrites it.
	 */
	public static int resultCode;
	/**
	 * ResStrings id chosen for the current resultCode, read back through getResultStringId.
	 */
	public static int resultStringId;
	
	/**
	 * Separators recognised by trimAddressSuffix; '%' takes precedence over '@' when both are
	 * present.
	 */
	private static final String AT = "@";
	private static final String PERC = "%";
	
	/**
	 * Length of the prefix that isNotDefaultCode compares against DEFAULT_CODE.
	 */
	private static final int INT_DEFAULT_CODE_LIMIT = 3;
	private static final String DEFAULT_CODE = "000";
	/**
	 * The one error code that handleErrorCode maps to its own message; every other value gets
	 * fail_unknown.
	 */
	private static final int ERR_LOCATION_MANAGER = 34;


	 
	static final String trimAddressSuffix(String label) {
		
		if (label == null) {
			return null;
		}
		
		String r = label;
		
		int pos = label.length();
		
		// Trim at '%' if present
		if (label.contains(PERC)) {			
			pos = label.indexOf(PERC); 
			
		} else if (label.contains(AT)) {
			
			// If label contains @domain part, trim it off
			pos = label.indexOf(AT);
			
		} 
		
		r = label.substring(0, pos);

		return r;
	}
	
	/**
	 * Counts the checked rows of the list and adds one more unless the given entry is itself one
	 * of the checked rows, matched by reference rather than by id. With rows 0 and 2 checked the
	 * result is 2 if the entry sits in one of them and 3 otherwise. A null list or a missing
	 * checked-position array gives 1.
	 */
	public static int getCheckedCountWithEntry(ListView list, ContactList.Entry entry) {

		int checked = 0;
		boolean found = false;
		
		// Use checked item positions
		SparseBooleanArray checkedPositions = null;
		if (list != null) {
			 checkedPositions = list.getCheckedItemPositions();
		}
		
		if (checkedPositions != null) {
			ListAdapter adapter = list.getAdapter();
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				// Check if checked
				if (checkedPositions.get(i)) {
					
					// Check if our entry
					Object check = adapter.getItem(i);
					if (check != null && !found && check instanceof ContactList.Entry) {
						if (entry == (ContactList.Entry) check) {
							found = true;
						}
					}
					
					checked++;
				}
			}
		}
				
		if (!found) {
			checked++;
		}
		
		return checked;
	}
	
	/**
	 * Returns the first checked row whose item is a TypedCallHistEntry. Only when nothing is
	 * checked, or the list has no checked-position array, does it fall back to the focused item on
	 * end-key devices. If rows are checked but none is a call-history entry, the result is null.
	 */
	public static TypedCallHistEntry getSelectedCommonItem(ListView list) {
		
		TypedCallHistEntry r = null;
		
		// Use checked item positions
		SparseBooleanArray checkedPositions = null;
		
		if (list != null) {
			 checkedPositions = list.getCheckedItemPositions();
		}
		
		if (checkedPositions != null && checkedPositions.size() > 0) {

			ListAdapter adapter = list.getAdapter();
			
			int count = adapter.getCount();
			
			for (int i = 0; i < count; i++) {
				// Check if checked
				if (checkedPositions.get(i)) {
					
					// Check if our entry
					Object check = adapter.getItem(i);
					
					if (check != null && check instanceof TypedCallHistEntry) {
						r = (TypedCallHistEntry) check;
						break;
					}
				}				
			}			
			
		} else if (list != null && BaseCallActivity.hasEndKey) {
			Object p = list.getSelectedItem();
			if (p != null && p instanceof TypedCallHistEntry) {
				r = (TypedCallHistEntry) p;
			}
		
		}
		
		return r;
	}

	/**
	 * Stores the code and picks its message id. Codes 0 and 1 both count as success, 3 and 12
	 * share fail_not_allowed, and any code without a case, such as 4 or 6, gets fail_unknown.
	 */
	public static void handleResultCode(int resultCode) {
		Debugger.i(TAG, "Result code: " + resultCode);
		
		ListHelper2.resultCode = resultCode;
		
		switch (resultCode) {
		case 0:
		case 1:
			resultStringId = ResStrings.no_error;
			break;
			
			
		case 2:
			resultStringId = ResStrings.fail_user_authentication;
			break;

			
		case 3:
		case 12:
			resultStringId = ResStrings.fail_not_allowed;
			break;

			
		case 5:
			resultStringId = ResStrings.fail_server_unavailable;
			break;

			
		case 7:
			resultStringId = ResStrings.fail_contact_list_full;
			break;

			
		case 8:
			resultStringId = ResStrings.fail_group_list_full;
			break;

			
		case 9:
			resultStringId = ResStrings.fail_group_member_list_full;
			break;

			
		case 10:
			resultStringId = ResStrings.fail_global_list_full;
			break;


		case 11:
			resultStringId = ResStrings.fail_invalid_group_name;
			break;

			
		case 13:
			resultStringId = ResStrings.fail_no_results;
			break;

			
		case 15:
			resultStringId = ResStrings.fail_username_taken;					
			break;

			
		case 16:
			resultStringId = ResStrings.fail_none_found;
			break;

			
		case 17:
			resultStringId = ResStrings.fail_duplicate_name;
			break;

			
		default:
			resultStringId = ResStrings.fail_unknown;
			break;
		}
		
	}

	public static void handleErrorCode(int errorCode) {
		Debugger.i(TAG, "Error code: " + errorCode);		
		
		// An error path always reports resultCode 14 through getResultCode, whatever errorCode
		// was; only the message id depends on errorCode.
		ListHelper2.resultCode = 14;
		
		switch (errorCode) {
		case ERR_LOCATION_MANAGER:
			resultStringId = ResStrings.locationManagerFailure;
			break;
			
		default:
			resultStringId = ResStrings.fail_unknown;
			break;
		}
	}	
	
	/**
	 * Utility function for extracting useful ids but
	 * filter out null entries
	 */
	public static int[] getGroupMemberIds(GroupList grp) {
			
		if (grp == null || grp.entries == null) {
			// Not even a list
			return null;
		}
		
		// Works in two passes: the first counts non-null entries to size the array exactly, the
		// second copies their ids in order. Entries [id 5, null, id 9] give {5, 9}. A group whose
		// entries are all null gives an empty array rather than null.
		int count = 0;
		
		for (int i = 0; i < grp.entries.length; i++) {
			
			if (grp.getEntry(i) != null) {
				count++;				
			}
		}

		int[] ids = new int[count];
		
		// Reset so it serves as the write index for the second pass.
		count = 0;
		
		for (int i = 0; i < grp.entries.length; i++) {

			List.Entry p = grp.getEntry(i);
			
			if (p != null) {
				ids[count++] = p.id;
			}
		}
		
		return ids;
	}

	/**
	 * Same selection rule as getSelectedCommonItem, but for MessageMetaData items. It takes the
	 * first checked match, or the focused item on end-key devices when nothing is checked.
	 */
	public static MessageMetaData getSelectedMessage(ListView list) {
		MessageMetaData r = null;
		
		// Use checked item positions
		SparseBooleanArray checkedPositions = null;
		
		if (list != null) {
			 checkedPositions = list.getCheckedItemPositions();
		}
		
		if (checkedPositions != null && checkedPositions.size() > 0) {

			ListAdapter adapter = list.getAdapter();
			
			int count = adapter.getCount();
			
			for (int i = 0; i < count; i++) {
				// Check if checked
				if (checkedPositions.get(i)) {
					
					// Check if our entry
					Object check = adapter.getItem(i);
					
					if (check != null && check instanceof MessageMetaData) {
						r = (MessageMetaData) check;
						break;
					}
				}				
			}			
			
		} else if (list != null && BaseCallActivity.hasEndKey) {
			Object p = list.getSelectedItem();
			if (p != null && p instanceof MessageMetaData) {
				r = (MessageMetaData) p;
			}		
		}
		
		return r;
	}

	/**
	 * States 0 to 8 each have their own string; any other value, including negatives, keeps
	 * presence_unknown.
	 */
	public static final int getPresenceStringId(int state) {
		
		int id = ResStrings.presence_unknown;
		
		switch (state) {
		case 0:
			id = ResStrings.presence_unavailable;
			break;
			
		case 1:
			id = ResStrings.presence_available;
			break;
			
		case 2:
			id = ResStrings.presence_in_call;
			break;
			
		case 3:
			id = ResStrings.presence_dnd;
			break;
			
		case 4:
			id = ResStrings.presence_not_responding;
			break;
			
		case 5:
			id = ResStrings.presence_silent;
			break;
			
		case 6:			
			id = ResStrings.presence_urgent_comm_only;
			break;
			
		case 7:	
			id = ResStrings.presence_circuit_call;
			break;
			
		case 8:
			id = ResStrings.presence_signed_out;
			break;
		}
		
		return id;
	}


	/**
	 * Returns the current contact selection with entry appended, or the selection unchanged if a
	 * contact with the same id is already in it. Duplicates are matched by id here, unlike the
	 * reference match in getCheckedCountWithEntry. entry must be non-null, since its id and
	 * username are read. With selection [A, B, null] and new C, the scan stops at the null, count
	 * is 2, and the result is [A, B, C].
	 */
	public static ContactList.Entry[] addEntryToSelection(ListView cntctLst, ContactList.Entry entry) {
		
		ContactList.Entry[] r = null;
		
		// Passing true lets the focused item count as the selection on end-key devices when
		// nothing is checked.
		ContactList.Entry[] old = getSelectedContacts(cntctLst, true);
		
		int count = 0;
		if (old != null) {
			count = old.length;
			
			for (int i = 0; i < count; i++) {
				if (old[i] == null) {
					// Only trailing slots are null, so the selection ends here
					count = i;
					break;
				}
				if (entry.id == old[i].id) {
					// Already there, return
					return old;
				} 
			}
		}

		// Sized from count, not old.length, so trailing null slots of old are dropped.
		r = new ContactList.Entry[count + 1];
		
		if (old != null) {			
			for (int j = 0; j < count; j++) {
				r[j] = old[j];
			}			
		}
		
		Debugger.s(TAG, "Add " + entry.username + " to list at " + count);
		
		r[count] = entry;
		
		return r;
	}

	public static int getResultStringId() {
		
		return resultStringId;
	}

	/**
	 * True only when the code has at least three characters and they are not "000". "123" and
	 * "1234" give true, while "000123", "12" and null give false.
	 */
	public static final boolean isNotDefaultCode(String code) {
		
		if (code != null) {
			
			if (code.length() >= INT_DEFAULT_CODE_LIMIT) {
				
				if (!code.substring(0, INT_DEFAULT_CODE_LIMIT).equals(DEFAULT_CODE)) {
					return true;
				}
			}				
		}
	
		return false;
	}

	/**
	 * Collects the checked positions first, then fills an array of that size with the items that
	 * are ContactList.Entry, logging and skipping any other item. Skipped items leave null slots
	 * at the end of the array. If none of the checked items is a contact, the result is null. When
	 * no row is checked, endKeySelect is true and the device has an end key, the focused contact
	 * is returned as a one-element array.
	 */
	public static ContactList.Entry[] getSelectedContacts(ListView list, boolean endKeySelect) {
		
		ContactList.Entry[] r = null;
		
		if (list != null) {
			Debugger.i(TAG, "getSelectedContacts:  " + list);
		}

		SparseBooleanArray checkedPositions = null;
		if (list != null) {
			checkedPositions = list.getCheckedItemPositions();
			
			if (checkedPositions == null) {
				Debugger.i(TAG, "getSelectedContacts: no checked items");
			}
		}
		
		if (checkedPositions != null) {

			java.util.List<Integer> posList = new LinkedList<Integer>();
			
			ListAdapter adapter = list.getAdapter();
			
			int count = adapter.getCount();
			
			for (int i = 0; i < count; i++) {
				if (checkedPositions.get(i)) {							
					posList.add(i);
				}
			}
		
			// With no checked rows the code falls through to the end-key fallback below instead of
			// returning.
			if (posList.size() > 0) {
			
				r = new ContactList.Entry[posList.size()];
				
				count = 0;
				
				for (int pos: posList) {

					Debugger.i(TAG, "getSelectedContacts: pos: " + pos);
					
					Object check = adapter.getItem(pos);
					
					if (check != null && check instanceof ContactList.Entry) {
						r[count] = (ContactList.Entry) check;				
						Debugger.s(TAG, "Found adding adhoc contact: " + r[count].username);											
						count++;
						
					} else {
						Debugger.s(TAG, "getSelectedContacts: Invalid item at: " +pos +", " + check);
					}				
				}
				
				// count holds how many contacts were stored; zero means every checked row held
				// some other kind of item.
				if (count <= 0) {
					r = null;
					
				} 
				
				return r;
			} 			
			
		} 
		
		if (r == null && endKeySelect) {

			if (list != null && BaseCallActivity.hasEndKey) {
				Object p = list.getSelectedItem();
				
				if (p != null && p instanceof ContactList.Entry) {
					r = new ContactList.Entry[1];
					r[0] = (ContactList.Entry) p;
					Debugger.s(TAG, "Found adhoc contact: " + r[0]);					
				} else {
					Debugger.s(TAG, "getSelectedContacts: Invalid item: " + p);
				}		
			} 
		}
		
		return r;
	}

	/**
	 * Modes 0 to 3 map to their own label; any other mode gives ResStrings.unknown.
	 */
	public static final int getModeStringId(int mode) {
		
		int id = ResStrings.unknown;
		
		switch (mode) {
			case 0:
				id = ResStrings.app_name;
				break;
				
			case 3:
				id = ResStrings.issi;
				break;
	
			case 1:
				id = ResStrings.poc;
				break;
				
			case 2:
				id = ResStrings.ais;
				break;
		}		
		
		return id;		
	}

	/**
	 * Returns the first checked row holding a GroupList.Entry. It returns at once whenever any row
	 * is checked, even if none matched. The focused item is used only when no row is checked and
	 * the device has an end key.
	 */
	public static GroupList.Entry getSelectedGroup(ListView cntctLst) {
		GroupList.Entry r = null;
		
		SparseBooleanArray checkedPositions = null;
		if (cntctLst != null) {
			checkedPositions = cntctLst.getCheckedItemPositions();
		}
		
		if (checkedPositions != null && checkedPositions.size() > 0) {

			ListAdapter adapter = cntctLst.getAdapter();
			
			int count = adapter.getCount();
			
			for (int i = 0; i < count; i++) {
				// Check if checked
				if (checkedPositions.get(i)) {
					
					// Check if our entry
					Object check = adapter.getItem(i);
					
					if (check != null && check instanceof GroupList.Entry) {
						r = (GroupList.Entry) check;
						break;
					}
				}				
			}			
			
			Debugger.s(TAG, "getSelectedGroup: " + (r == null ? "null" : r.getFullyQualifiedName()));
			return r;
			
		} else if (cntctLst != null && BaseCallActivity.hasEndKey) {
			Object p = cntctLst.getSelectedItem();
			if (p != null && p instanceof GroupList.Entry) {
				r = (GroupList.Entry) p;
			}
		}
		
		if (r == null) {
			Debugger.i(TAG, "getSelectedGroup: null");	
		}
				
		return r;
	}

	public static int getResultCode() {

		return resultCode;
	}


	/**
	 * For example (7, null) and (0, "x") are targets, while (0, "") and (-1, null) are not.
	 */
	public static final boolean isNonEmptyTarget(int id, String name) {
		// Either a positive id or a non-empty name makes a valid target
		return (id > 0 
				|| (id <= 0 
						&& name != null 
						&& name.length() > 0));
    }
    
    /**
     * Maps a messaging result code to its message. Codes 0 to 5 and 100 have their own strings,
     * and any other code gives msg_result_unknown_fail. ViewMessagePresenter uses this when it
     * shows delivery errors.
     */
    public static final int getMsgResultStringId(int code) {
    	int id = ResStrings.msg_result_unknown_fail;
    	
    	switch (code) {
    	case 0:
    		id = ResStrings.msg_result_success;
    		break;
    		
    	case 1:
    		id = ResStrings.msg_result_auth_fail;
    		break;
    		
    	case 2:
    		id = ResStrings.msg_result_cmd_fail;
    		break;
    		
    	case 3:
    		id = ResStrings.msg_result_invalid_params;
    		break;
    		
    	case 4:
    		id = ResStrings.msg_result_invalid_mid;
    		break;
    		
    	case 5:
    		id = ResStrings.msg_result_invalid_feature;
    		break;
    		
    	case 100:
    		id = ResStrings.msg_result_bad_response;
    		break;    		
    	}
    	
    	return id;
    }
	

}
