/*
 * Connects the push-to-talk service callbacks to the main activity and feeds one shared ListView
 * with contacts, groups, messages, recent calls or in-call participants, depending on the current
 * tab. Listener inner classes receive service events, usually record call or floor state in shared
 * fields, and post runnables to mainHandler, which read that state on the main looper and re-check
 * viewHandler before touching the screen. The current call, the floor granter index, the override
 * flag and the participant item array are written by these callbacks and read by the posted work.
 * Each register method first unregisters any earlier listener, so at most one of each kind stays
 * attached. A call start attaches the floor listener, builds participant items and then posts
 * callStarted.
 */
package com.milalia.eptt.android.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import app.ids.ResStrings;

import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.common.ui.ErrorMessages;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.service.CallLeg;
import com.milalia.eptt.android.service.CallListener;
import com.milalia.eptt.android.service.ConversationCache;
import com.milalia.eptt.android.service.CoreServiceBinder;
import com.milalia.eptt.android.service.EmergencyCallManager;
import com.milalia.eptt.android.service.GroupCallDispatcher;
import com.milalia.eptt.android.service.GroupItem;
import com.milalia.eptt.android.service.ListManagementProxy;
import com.milalia.eptt.android.service.MessageManager2;
import com.milalia.eptt.android.service.LocationResultListener;
import com.milalia.eptt.android.service.ServiceEventAdapter;
import com.milalia.eptt.android.service.ServiceListener;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessagingResult;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

public class ContactListController {

	/**
	 * Activity that receives all UI calls. It may be null or replaced through setViewHandler, so
	 * every callback and posted runnable checks it again at run time.
	 */
	private MainActivity viewHandler;

    /**
     * Created once, on the first call start, and then reused. It is attached to the active
     * GroupItem only when not already attached, and is detached by unregisterFloorCallListener.
     */
    private FloorCallListener floorCallListener;
    /**
     * Each listener field below is non-null only between its register and unregister calls. Every
     * unregister method sets its field back to null.
     */
    private CallManagerListener callManagerListener;
    private CoreSessionListener coreListener;
    private ListManagementListener listManagementListener;
    private NamedLocationListener namedLocationListener;
    private MessagingListener messagingListener;
    /**
     * Last array delivered by NamedLocationListener. findNamedLocation searches it, populateMap
     * draws it, and clearNamedLocations drops it.
     */
    private NamedLocationInfo[] namedLocations;

    /**
     * Adapters are created lazily by the matching update method and kept afterwards. Each one is
     * attached to listView only while its tab is current, so several adapters can hold data while
     * only one is shown.
     */
    private ContactListAdapter contactsAdapter;
    private GroupListAdapter groupsAdapter;
    private MessageListAdapter messagesAdapter;
    private ParticipantListAdapter inCallAdapter;
    private RecentCallsAdapter recentsAdapter;

    /**
     * Written by MessagingListener.onEventStatus just before showErrorMessageRunnable is posted.
     * showCodeMessage then reads it on the main thread.
     */
    private int messagingResultCode = 0;

    /**
     * Participant index that last received a floor grant; -1 means none. Every floor taken, idle,
     * denied or revoked event resets it to -1.
     */
    private int floorGranterIndex = -1;
    /**
     * Override flag from the last onFloorTaken. isFloorHeldRemotely returns it once a call with a
     * leader exists.
     */
    private boolean floorTakenOverride = false;

    /**
     * Participant id and location from the last onFloorLocation. showFloorLocationRunnable uses
     * the id as a position in the call's participant array. Call errors reset both, and so does
     * every call end except reason 17.
     */
    private int selectedParticipantIndex = -1;
    private LocationInfo selectedLocationInfo = null;

    /**
     * Copied from GroupItem.isSelected when a call starts through the call manager and again when
     * it ends.
     */
    private boolean callActive = false;
    /**
     * Holds the rebuildDialog value of the last onCallCanceled and is cleared on a call manager
     * call start. isCallEstablished falls back to it when there is no current call.
     */
    private boolean callCanceledFlag = false;

    /**
     * Filter state that only setContactsSearchFilter and validateContactsSearchFilter change.
     * updateContactsList passes it unchanged into filterContacts.
     */
    private String contactsSearchText, contactsSearchUser;
    private int contactsSearchType;
    private boolean contactsSearchFlag;
    /**
     * Call last reported by either onCallStart path. Floor state, participant items and the call
     * queries all go through it.
     */
    private GroupItem currentCall;
    /**
     * Only participants in state 1 or 2, in their original order. buildSuperParticipants rebuilds
     * it, a cancellation nulls it, and updateSuperParticipants flips selection on its items.
     */
    private ParticipantListAdapter.ParticipantItem[] superParticipants;

    /**
     * Bound to the main looper, so posted runnables run on the UI thread in the order they were
     * posted, even when posted from service threads.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ListView listView;
	
    /**
     * Last error code from the floor error group handled in onCallError. It is stored before
     * notifyFloorErrorRunnable is posted.
     */
    public int pendingErrorCode = 0;

    /**
     * One-shot latches used by onStateChanged so that each feature's activity action runs once per
     * configuration. onConfigChanged clears both.
     */
    private boolean featureZeroSupported = false;
    private boolean featureOneSupported = false;

    public ContactListController(MainActivity viewHandler, ListView view) {
        new Runnable() {
            @Override
            public void run() {
                updateRecentsList();
            }
        };
		// The list view is stored before the activity is set. Either may be null here, and the
		// update methods check both.
		this.listView = view;
		setViewHandler(viewHandler);
	}

    /**
     * Requests location data with a false argument, but only when the activity needs an audio
     * route and no emergency is active. Otherwise it does nothing.
     */
    private void updateAudioRoute() {
        if (viewHandler.needsAudioRoute() && !viewHandler.isEmergencyActive()) {
            viewHandler.fetchLocationData(false);
        }
    }

    /**
     * Builds the failure text as "<result text> <prefix> <code><suffix>". The code and the suffix
     * are joined with no space, so code 7 gives "text prefix 7suffix". It does nothing without
     * both a list view and an activity.
     */
    private void showCodeMessage() {
        if (listView != null && viewHandler != null) {
            final String codePrefix = viewHandler.getString(ResStrings.code_prefix);
            final String codeSuffix = viewHandler.getString(ResStrings.code_suffix);
            final String result = viewHandler.getString(
                    ListHelper2.getMsgResultStringId(messagingResultCode))
                    + " " + codePrefix + " " + messagingResultCode + codeSuffix;

            viewHandler.showFailure(result);
        }
    }

	/**
	 * Synchronized on the controller, as are buildSuperParticipants and updateInCallList, so item
	 * selection is not flipped while the array is being replaced or handed to the adapter.
	 */
	private synchronized void updateSuperParticipants() {
		Debugger.i("CLCO", "updateSuperParticipants");
        if (currentCall == null || superParticipants == null) {
            Debugger.e("CLCO", "updateSuperParticipants: no participants!");
        } else {
        	// Selects the item whose participant index equals floorGranterIndex or whose
        	// participant is the same object as the call leader, and deselects all others. For
        	// example, with floorGranterIndex 2 and no leader, only the item for participant index
        	// 2 ends up selected.
        	for (int i = 0; i < superParticipants.length; ++i) {
        		if (superParticipants[i] == null) continue;   		
        		final Participant p = superParticipants[i].getParticipant();
        		// update floor talker
        		if ((p != null && p.index == floorGranterIndex)
        				|| (currentCall.getLeader() == p)) {
        			Debugger.s("CLCO", "updateSuperParticipants: talker: " + p.index + ": " + p.name);
        			superParticipants[i].setSelected(true);
        		} else {
        			superParticipants[i].setSelected(false);
        		}
        	}
        }
	}

    /**
     * Runs after the contacts have been filtered, so dropping the user only changes the filter
     * applied by the next update.
     */
    private void validateContactsSearchFilter() {
        // validate our search TO user filter
        if (contactsSearchUser != null && viewHandler != null) {
        	final ContactList cl = (ContactList) viewHandler.getList(0); 
            // When the target user is no longer in contact list 0, the user is dropped. If the
            // type is above 0 it is lowered by one, for example 1 becomes 0, which ends the
            // single-user filtering in filterContacts. If the type is already 0, the group flag is
            // cleared instead.
            if (cl != null && cl.getEntry(contactsSearchUser) == null) {
                Debugger.s("CLCO", "validateContactsSearchFilter: remove: " + contactsSearchUser);
                contactsSearchUser = null;
                if (contactsSearchType > 0) {
                    --contactsSearchType;
                } else {
                    contactsSearchFlag = false;
                }
            }
        }
    }

    private void updateChannelState() {
        if (viewHandler != null) {
            // The PTT soft key counts as selected when a group, a common item or any contacts are
            // selected. Listen-only is taken only from the selected group and is false without
            // one.
            GroupList.Entry ge = ListHelper2.getSelectedGroup(listView);
            final boolean selected = (ge != null)
                    || (ListHelper2.getSelectedCommonItem(listView) != null)
                    || (ListHelper2.getSelectedContacts(listView, false) != null);
            final boolean listenOnly = (ge != null && ge.listenOnly);
            viewHandler.updatePttSoftKey(selected, listenOnly);
        }
    }

	/**
	 * Refreshes the groups view and the audio route only on the groups tab. finishListUpdate is
	 * called whenever an activity is present, on any tab.
	 */
	private void updateGroupPresences() {
		Debugger.i("CLCO", "listDataUpdateGroupPresences");
		
        if (viewHandler != null) {
            if (viewHandler.getCurrentTab() == MainTab.groupsTab && listView != null) {

                viewHandler.refreshGroupsView();
                updateAudioRoute();
            }

            viewHandler.finishListUpdate();
        }

	}
	
    private void updateGroupsList() {
        Debugger.i("CLCO", "listDataUpdateGroups: " + ((viewHandler != null) ? viewHandler.getCurrentTab() : null));
        if (viewHandler == null) return;

        // List 1 is cast to GroupList. The adapter is created on the first call even when this
        // list is null.
        final GroupList gl = (GroupList) viewHandler.getList(1);

        if (groupsAdapter == null) {
            groupsAdapter = new GroupListAdapter(viewHandler, gl);
        }

        if (viewHandler.getCurrentTab() == MainTab.groupsTab && listView != null) {
            groupsAdapter.setList(gl);

            // The adapter is set only when another one is showing, so repeated updates reuse the
            // attached adapter.
            if (listView.getAdapter() != groupsAdapter) {
                listView.setAdapter(groupsAdapter);
            }

            // Check if the selected group has been removed, if so show changeLocation.
            if (viewHandler.isGroupMode() &&
                    (viewHandler.getRightViewState() == MainTab.membersTab) &&
                    viewHandler.getLastGroup() != null &&
                    gl != null &&
                    gl.getEntryById(viewHandler.getLastGroup().id) == null) {
                showLocationSelection();
            }

            viewHandler.handleNoListItems();
        }

        updateAudioRoute();
    }

    /**
     * The adapter is created from the current participant array even when the recents tab is not
     * showing. Participant states are pushed to the activity on every call.
     */
    private synchronized void updateInCallList() {
        Debugger.i("CLCO", "listDataUpdateInCall: " + (viewHandler != null ? viewHandler.getCurrentTab() : null));
        if (viewHandler == null) return;

        if (inCallAdapter == null) {
            inCallAdapter = new ParticipantListAdapter(viewHandler, superParticipants);
        }

        if (viewHandler.getCurrentTab() == MainTab.recentsTab && listView != null) {
            inCallAdapter.setParticipants(superParticipants);

            if (listView.getAdapter() != inCallAdapter) {
                listView.setAdapter(inCallAdapter);
            }

            viewHandler.handleNoListItems();
        }

        viewHandler.updateParticipantStates();
    }

    private void updateMessagesList() {
        Debugger.i("CLCO", "listDataUpdateMessages: " + (viewHandler != null ? viewHandler.getCurrentTab() : null) + ", " + messagesAdapter + ", " + listView);
        if (viewHandler == null) return;

        // The message adapter needs both the message manager and the configuration username. If
        // either is missing, the method returns before touching the list, and a later update tries
        // again.
        if (messagesAdapter == null) {
            MessageManager2 cmm = viewHandler.getSettings();
            Configuration cfg = viewHandler.getConfiguration();
            if (cfg == null || cmm == null) {
                Debugger.w("CLCO", "listDataUpdateMessages: cfg=" + cfg + ", cmm=" + cmm);
                return;
            }

            messagesAdapter = new MessageListAdapter(viewHandler, cmm, cfg.username);
        }

        if (viewHandler.getCurrentTab() == MainTab.messagesTab && listView != null) {

            // A freshly attached adapter is only notified. An adapter that was already shown also
            // gets refreshMessagesView before the notify.
            if (listView.getAdapter() != messagesAdapter) {
                listView.setAdapter(messagesAdapter);
            } else {
                Debugger.i("CLCO", "listDataUpdateMessages: notify");
                viewHandler.refreshMessagesView();
            }

            messagesAdapter.notifyDataSetChanged();

            viewHandler.handleNoListItems();
        }
    }

    private void updateRecentsList() {
        Debugger.i("CLCO", "listDataUpdateRecents: " + ((viewHandler != null) ? viewHandler.getCurrentTab() : null));
        if (viewHandler == null) return;

        if (recentsAdapter == null) {
            // Uses user id -1 when no configuration exists when the adapter is first built. Later
            // configuration changes do not rebuild it.
            recentsAdapter = new RecentCallsAdapter(viewHandler, viewHandler.getConfiguration() != null ? viewHandler.getConfiguration().userId : -1);
        }

        if (viewHandler.getCurrentTab() == MainTab.recentsTab && listView != null) {

            if (listView.getAdapter() != recentsAdapter) {
                listView.setAdapter(recentsAdapter);
            }

            viewHandler.handleNoListItems();
        }

        // update the list
    	final ConversationCache cch = viewHandler.getServiceApi();
    	if (cch != null) {
    		recentsAdapter.setItems(cch.getConversations());
    	}
    }

    /**
     * The state dialog is skipped only when the result code is 14 and the screen is in group mode
     * or on the map tab; otherwise it is shown. With no viewHandler attached it is skipped.
     */
    private void updateMainState() {
        if (viewHandler != null && ((!viewHandler.isGroupMode() && viewHandler.getCurrentTab() != MainTab.mapTab)
                || ListHelper2.getResultCode() != 14)) {
            // updateDialogForState and onKeyCode each read ListHelper2's result code afresh.
            // onKeyCode and refreshDisplay run even when the dialog is skipped.
            viewHandler.updateDialogForState(ListHelper2.getResultCode());
        }

        if (viewHandler != null) {
            viewHandler.refreshDisplay();
        }

        if (viewHandler != null) {
        	viewHandler.onKeyCode(ListHelper2.getResultCode());
        }
    }

    private void updateContactsList() {
        Debugger.i("CLCO", "listDataUpdateContacts: " + (viewHandler != null ? viewHandler.getCurrentTab() : null) + ", " + contactsSearchType + ", " + contactsSearchFlag);
        Debugger.s("CLCO", "listDataUpdateContacts: " + contactsSearchText + ", " + contactsSearchUser);
        if (viewHandler == null) return;

        final ContactList cl = (ContactList) viewHandler.getList(0);
        // The filter may return null, either when contact list 0 is missing or when the search
        // text is an empty, non-null string. That null is then passed to the adapter.
        final ContactList fcl = filterContacts(contactsSearchText, contactsSearchType, contactsSearchUser, contactsSearchFlag, cl);

        // now try and update our state
        if (contactsAdapter == null) {
            contactsAdapter = new ContactListAdapter(viewHandler, fcl);
        }

        if (viewHandler.getCurrentTab() == MainTab.contactsTab && listView != null) {

            contactsAdapter.setContactList(fcl);

            if (listView.getAdapter() != contactsAdapter) {
                listView.setAdapter(contactsAdapter);
            }

            viewHandler.handleNoListItems();
        }

        updateAudioRoute();

        // Validation comes after filtering and list display, so a dropped target user only changes
        // the next update's filter.
        validateContactsSearchFilter();

        updateChannelState();

    }

    public ContactListAdapter getContactsAdapter() {
        return contactsAdapter;
    }

    public boolean isCurrentCallEmergency() {
		return currentCall != null && currentCall.isEmergency();
	}

    public GroupListAdapter getGroupsAdapter() {
        return groupsAdapter;
    }

    public ParticipantListAdapter getInCallAdapter() {
        return inCallAdapter;
    }

    public NamedLocationInfo[] getNamedLocations() {
        return namedLocations;
    }

    public MessageListAdapter getMessagesAdapter() {
        return messagesAdapter;
    }

    /**
     * With a current call, this reports whether the call is initiated. Without one, it reports the
     * rebuildDialog value of the last cancellation.
     */
    public boolean isCallEstablished() {
        return (currentCall != null) ? currentCall.isInitiated(): callCanceledFlag;
    }

    /**
     * Returns false when no call has started.
     */
    public boolean isOverrideCall() {
        if (currentCall != null) {
            return currentCall.isActive();
        }
        return false;
    }

    /** Shows the active conversation alone in the recents after the history was cleared. */
    public void showOnlyInRecents(TypedCallHistEntry active) {
        if (recentsAdapter != null) {
            // A null entry empties the recents list instead of showing a single null row.
            recentsAdapter.setItems(active != null ? new TypedCallHistEntry[]{active} : null);
        }
    }

    public RecentCallsAdapter getRecentsAdapter() {
        return recentsAdapter;
    }

    void showLocationSelection() {
        // Posted, so service threads can call it. The activity is looked up when the runnable
        // runs, not when it is posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (viewHandler != null) {
                    viewHandler.showHomeTab();
                }
            }
        });
    }

    public void hideRxNewMessageDialog() {
        Debugger.i("CLCO", "hideRxNewMessageDialog");
        if (viewHandler != null) {
            if (viewHandler.getVoice() != null) {
                // Audio is stopped before dialog 22 is removed.
                viewHandler.getVoice().stopAudio();
            }
            viewHandler.removeDialog(22);
        }
    }

    public void unregisterFloorCallListener() {
        if (callManagerListener != null) {
            // The call is taken from CallManagerListener.getActiveCall, which returns currentCall.
            // Without a call manager listener, nothing is detached.
            GroupItem c = callManagerListener.getActiveCall();
            if (c != null) {
                // Detached only while attached.
                boolean r = c.containsItem(floorCallListener);
                if (r) {
                    c.removeItem(floorCallListener);
                }
            }
        }
    }

    public void resetListData() {
    	Debugger.i("CLCO", "resetListData: "
    			+ (viewHandler != null ? viewHandler.getCurrentTab() : null)
    			+ ", " + contactsAdapter + ", " + groupsAdapter + ", "
    			+ messagesAdapter + ", " + recentsAdapter + ", "
    			+ inCallAdapter);
    	
        // Each existing adapter is emptied but kept. The message adapter is only notified, and the
        // contact and group adapters get a null list.
        if (contactsAdapter != null) contactsAdapter.setContactList(null);
        if (groupsAdapter != null) groupsAdapter.setList((GroupList)null);
        if (messagesAdapter != null) messagesAdapter.notifyDataSetChanged();
        if (recentsAdapter != null) recentsAdapter.setItems((TypedCallHistEntry[])null);
        if (inCallAdapter != null) inCallAdapter.setParticipants(null);
        if (viewHandler != null) {
        	viewHandler.handleNoListItems();
        }
    }

	/**
	 * Drops the cache and the reference, so the next updateMessagesList builds a new adapter from
	 * the current message manager and username.
	 */
	void clearMessagesAdapter() {
		if (messagesAdapter != null) {
            messagesAdapter.clearCache();
            messagesAdapter = null;
        }
	}
	
	public boolean isMobileOriginated() {
		return (currentCall != null && currentCall.isOutgoing());
	}


    public ParticipantListAdapter.ParticipantItem[] getSuperParticipants() {
        return superParticipants;
    }


    /**
     * Returns true when there is no call, no leader, or a call kind of 0. Otherwise it returns the
     * override flag from the last floor taken event.
     */
    public boolean isFloorHeldRemotely() {
        if (currentCall == null || currentCall.getLeader() == null ||
                currentCall.getKind() == 0) {
            return true;
        } else {
            return floorTakenOverride;
        }
    }

    public void clearNamedLocations() {
        this.namedLocations = null;
    }

	public void unregisterCoreListener(CoreServiceBinder j) {
        Debugger.i("CLCO", "removeCoreListener: " + j + ", " + coreListener);
        // The binder removes the listener only when it reports that it can. The field is cleared
        // either way, so a later register always creates a new listener.
        if (coreListener != null) {
        	if (j.canSendMessage(coreListener)) {
        		j.removeMessage(coreListener);
        	}
            coreListener = null;
        }
		
	}

	public void unregisterCallManagerListener(EmergencyCallManager n) {
        
		// A null manager leaves the field unchanged, and registerCallManagerListener then creates
		// no new listener.
		if (n != null && callManagerListener != null) {
			if (n.checkCallRequest(callManagerListener)) {
				n.cancelCallRequest(callManagerListener);
			}
			callManagerListener = null;
		}
	}

	public void onCallStart(EmergencyCallManager n) {
		// Only the first active call is used. The method returns quietly when there are no calls
		// or that first slot is null.
		if (n == null || !n.hasActiveCalls()) {
			return;
		}
		
        GroupItem[] c = n.getActiveCalls();
        if (c == null) return;
        GroupItem p = c[0];
        if (p == null) {
        	return;
        }
        Debugger.i("CLCO", "callStart: " + p.getCount() + ", "
        		+ "MO=" + p.isOutgoing() + ", "
        		+ "overrideCall=" + p.isActive() + ", "
        		+ floorCallListener);
        
        currentCall = p;
        
        if (floorCallListener == null) {
        	floorCallListener = new FloorCallListener();
        }
        
        // Attached once: added only when it does not listen to the call yet.
        if (!p.containsItem(floorCallListener)) {
            p.addItem(floorCallListener);
        }
        
        final Participant[] plist = p.getParticipants();
        // Participant items are built before callStarted is posted, so the activity finds them
        // ready when it handles the start.
        buildSuperParticipants(plist);
        
        mainHandler.post(notifyCallStartRunnable);
	}
	
    public void setViewHandler(MainActivity newActivity) {
    	Debugger.i("CLCO", "setViewHandlerActivity: " + newActivity);
    	this.viewHandler = newActivity;
    }

	public void registerCoreListener(CoreServiceBinder j) {
        Debugger.i("CLCO", "createAndRegisterCoreListener: " + j + ", " + coreListener);
        // Unregistering first leaves coreListener null, so each call creates a new listener and
        // hands it to the binder. Only the newest listener stays attached.
        this.unregisterCoreListener(j);
        if (coreListener == null) {
            coreListener = new CoreSessionListener();
            j.sendMessage(coreListener);
        }
	}
	
	public void registerCallManagerListener(EmergencyCallManager n) {
		// With a null manager, neither the unregister nor the creation happens.
		this.unregisterCallManagerListener(n);
		if (n != null && callManagerListener == null) {
        	callManagerListener = new CallManagerListener();
        	n.submitCallRequest(callManagerListener);
        }
	}

    public void registerListManagementListener(ListManagementProxy l) {
        // Follows the same unregister-then-create order, using refreshListener to attach and
        // canRequest/cancelRequest to detach.
        unregisterListManagementListener(l);

        if (listManagementListener == null) {
            listManagementListener = new ListManagementListener();
            l.refreshListener(listManagementListener);
        }
    }

    public void unregisterListManagementListener(ListManagementProxy l) {
        if (listManagementListener != null) {
            if (l.canRequest(listManagementListener)) {
                l.cancelRequest(listManagementListener);
            }

            listManagementListener = null;
        }
    }

    public void registerNamedLocationListener(GroupCallDispatcher g) {
        // Follows the same pattern on the dispatcher. onDispatcherChanged calls this each time a
        // new dispatcher arrives.
        unregisterNamedLocationListener(g);

        if (namedLocationListener == null) {
            namedLocationListener = new NamedLocationListener();

            g.refreshListener(namedLocationListener);
        }
    }

    public void unregisterNamedLocationListener(GroupCallDispatcher g) {
        if (namedLocationListener != null) {
            if (g.canRequest(namedLocationListener)) {
                g.cancelRequest(namedLocationListener);
            }

            namedLocationListener = null;
        }
    }

    public void registerMessagingListener(MessageManager2 cm) {
        // The messaging listener is attached with addObserver and detached with removeListener,
        // but only when hasListener reports it.
        unregisterMessagingListener(cm);
        if (messagingListener == null) {
            messagingListener = new MessagingListener();
            cm.addObserver(messagingListener);

        }
    }

    public void unregisterMessagingListener(MessageManager2 cm) {
        if (messagingListener != null) {
            if (cm.hasListener(messagingListener)) {
                cm.removeListener(messagingListener);
            }

            messagingListener = null;
        }
    }
    
    public boolean isCallActive() {
    	return callActive;
    }

    /**
     * Tabs are matched by ordinal. Only the messages update is pushed through runOnUiThread; the
     * other updates run on the caller's thread. The recents tab shows in-call participants while
     * the activity is in call mode, and the call history otherwise.
     */
    public void updateList(MainTab tab) {
        Debugger.s("CLCO", "updateList: " + tab);
        if (viewHandler == null) return;
        final int ord = tab.getOrdinal();
        if (ord == MainTab.contactsTab.getOrdinal()) {
            updateContactsList();
        } else if (ord == MainTab.groupsTab.getOrdinal()) {
            updateGroupsList();
        } else if (ord == MainTab.messagesTab.getOrdinal()) {
        	viewHandler.runOnUiThread(new Runnable() {
        		public void run() {
        			updateMessagesList();
        		}
        	});
        } else if (ord == MainTab.recentsTab.getOrdinal()) {
        	if (viewHandler.isInCallMode()) {
        		updateInCallList();
        	} else {
        		updateRecentsList();
        	}
        }
    }

    /**
     * Linear search that returns the first location UiHelpers.isSameUser matches for the given id
     * and name. It returns null when there is no match or no location list.
     */
    public NamedLocationInfo findNamedLocation(int id, String name) {
        NamedLocationInfo namedLoc = null;
        if (namedLocations != null) {
            for (int i = 0; i < namedLocations.length; i++) {
                if (UiHelpers.isSameUser(namedLocations[i], id, name)) {
                    namedLoc = namedLocations[i];
                    break;
                }
            }
        }
        return namedLoc;
    }
    
    /**
     * Only stores the values. They take effect on the next updateContactsList.
     */
    public void setContactsSearchFilter(String filterString, int toType, String toUser, boolean groupUser) {
        Debugger.s("CLCO", "setContactsSearchFilter: " + contactsSearchText + " -> " + filterString + ", " + toType + ", " + toUser + ", " + groupUser);
        contactsSearchText = filterString;
        contactsSearchType = toType;
        contactsSearchUser = toUser;
        contactsSearchFlag = groupUser;
    }

    private ContactList filterContacts(String filterString, int toType, String toUser, boolean groupUser, ContactList cl) {
        // A positive type together with the group flag keeps only contacts that receive multi ad
        // hoc calls. Type 1 without the group flag keeps only the contact whose username equals
        // toUser.
        boolean multiGroup = (toType > 0 && groupUser); //show multiGroup users here.
        boolean multiPrivate = (toType == 1 && !groupUser);
        
    	ContactList fcl = null;
        
        // A non-empty search matches case-insensitively on username, first name or last name, so
        // "ann" matches "Joanne". A null search copies every contact through the two filters. An
        // empty string matches neither branch and returns null.
        if ( (filterString != null && filterString.length() > 0) && cl != null) {
        	final String lafs = filterString.toLowerCase(); 
        	// The copy keeps the source's type, version, name and dirty state, and an entries
        	// array of the source's length. Matches are cloned into its front and the rest stays
        	// null: five entries with matches at 0 and 3 give [e0, e3, null, null, null].
        	fcl = new ContactList(cl.entries.length);
            fcl.type = cl.type;
            fcl.version = cl.version;
            fcl.name = (cl.name != null) ? new String(cl.name) : null;
            fcl.dirtyState = cl.dirtyState;
            fcl.entries = new List.Entry[cl.entries.length];
            int x = 0;
            for (int i = 0; i < cl.entries.length; ++i) {
                ContactList.Entry ie = cl.getEntry(i);
                if (ie == null) continue;
                boolean match = false;

                // check on one of the names
                if (ie.username != null) {
                	match = ie.username.toLowerCase().contains(lafs);
                }
                
                if (!match && ie.firstName != null) {
                	match = ie.firstName.toLowerCase().contains(lafs);
                }
                
                if (!match && ie.lastName != null) {
                	match = ie.lastName.toLowerCase().contains(lafs);
                }
                // The phone number is checked only when ListHelper2 accepts it. It is compared
                // as-is with the lowercased search text.
                if (!match && ListHelper2.isNotDefaultCode(ie.phoneNumber)) {
                	match = ie.phoneNumber.contains(lafs);
                }
                
                if (match) {
                    if (multiGroup) {
                    	if (!ie.rxMultiAdhocCalls) {
                    		continue;
                    	}
                    } 
                    if (multiPrivate) {
                    	if (ie.username == null || !ie.username.equals(toUser)) {
                    		continue;
                    	}
                    }
                    fcl.entries[x++] = ie.clone();
                }
            }
            
        } else if (filterString == null && cl != null) {
        	fcl = new ContactList(cl.entries.length);
            fcl.type = cl.type;
            fcl.version = cl.version;
            fcl.name = (cl.name != null) ? new String(cl.name) : null;
            fcl.dirtyState = cl.dirtyState;
            fcl.entries = new List.Entry[cl.entries.length];
            int x = 0;
            for (int i = 0; i < cl.entries.length; ++i) {
                ContactList.Entry ie = cl.getEntry(i);
                if (ie == null) continue;
                if (multiGroup) {
                	if (!ie.rxMultiAdhocCalls) {
                		continue;
                	}
                } 
                if (multiPrivate) {
                	if (ie.username == null || !ie.username.equals(toUser)) {
                		continue;
                	}
                }
                fcl.entries[x++] = ie.clone();
            }
        } 
        return fcl;
    }

    /**
     * An existing contacts adapter is attached to the new view whatever the current tab is. Other
     * adapters wait for their next update.
     */
    public void setListView(ListView listView) {
        Debugger.i("CLCO", "setListView: " + listView
    			+ (viewHandler != null ? viewHandler.getCurrentTab() : null));
        this.listView = listView;
        if (contactsAdapter != null) {
        	listView.setAdapter(contactsAdapter);
        }
	}
    
	/**
	 * Two passes over a copy of the array, so counting and filling see the same elements. The
	 * first pass counts participants in state 1 or 2 and sizes the array exactly. The second pass
	 * fills it in the original order. States [1, 3, 2, 0] give two items, for positions 0 and 2.
	 */
	private synchronized void buildSuperParticipants(final Participant[] plist) {
		if (currentCall == null || plist == null) {
			Debugger.w("CLCO", "buildSuperParticipants: Skip null");
			return;
		}
		Debugger.i("CLCO", "buildSuperParticipants: " + this);
		final Participant[] participants = plist.clone();
		int x = 0;
		for (Participant p : participants) {
		    if (p != null && p.state < 3 && p.state > 0) {
		        ++x;
		    }
		}
		
		Debugger.i("CLCO", " count: " + x + ", original: " + participants.length);
		superParticipants = new ParticipantListAdapter.ParticipantItem[x];
        x = 0;
		for (int j = 0; j < participants.length; ++j) {
		    if (participants[j] == null || participants[j].state >= 3
		    		|| participants[j].state <= 0)
		        continue;
		    superParticipants[x] = new ParticipantListAdapter.ParticipantItem(participants[j]);
		    
		    // assign talker
		    if (j == floorGranterIndex) {
		    	Debugger.i("CLCO", "buildSuperParticipants: talker: floorGranter: " + j);
				superParticipants[x].setSelected(true);
		    } else if (currentCall.getLeader() == participants[j]) {
		    	Debugger.i("CLCO", "buildSuperParticipants: talker: floorTaker" + j);
				superParticipants[x].setSelected(true);
		    }
		    ++x;
		}
	}

    public void onCallError(final int code, final String details) {
		Debugger.i("CLCO", "error: " + code + ", details: " + details);
		
		if (viewHandler != null) {
			// Every error first reaches setMaxTabIndex and, when a Bluetooth helper exists, a
			// posted handleError. The handling specific to the code follows.
			viewHandler.setMaxTabIndex(code);
			if (viewHandler.bluetoothHelper != null) {
			    mainHandler.post(new Runnable() {
			    	@Override
			        public void run() {
			    		// if context goes away, skip it
			    		if (viewHandler != null && viewHandler.bluetoothHelper != null) {
			    			viewHandler.bluetoothHelper.handleError();
			    		}
			        }
			    });
			}
		}
        
		// Codes 17 and 34 are acted on only on the contact list screen. ListHelper2 stores the
		// code before updateMainState is posted, so the posted update reads it.
		if (code == 17 || code == 34) {
			if (viewHandler != null && viewHandler.getScreenState() == MainActivity.ScreenState.CONTACT_LIST) {
				ListHelper2.handleErrorCode(code);
                
                mainHandler.post(updateMainStateRunnable);

			}
		} else if (code == 29) {
            mainHandler.post(notifyServiceErrorRunnable);
		} else if (code == 10
				|| code == 38
				|| code == 39
				|| code == 40
				|| code == 41
				|| code == 42
				|| code == 43
				|| code == 44
				|| code == 45
				|| code == 46
				|| code == 50
				|| code == 51
				|| code == 52
				|| code == 53
				|| code == 54
				|| code == 55
				|| code == 56
				|| code == 57
				|| code == 9) {
			// The code is stored before the post, so it is in place when notifyFloorErrorRunnable
			// runs.
			this.pendingErrorCode = code;
            
            mainHandler.post(notifyFloorErrorRunnable);
        
		} else if (code == 14) {
            showLocationSelection();
        } else if (code == 58) {

            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    // if context goes away, skip it
                    if (viewHandler == null)
                        return;

                    viewHandler.showEmailSupportFailure(details);
                }
            });
        } else if (code == 4
    			|| code == 12
    			|| code == 13
    			|| code == 15
    			|| code == 16
    			|| code == 19
    			|| code == 28
    			|| code == 33
    			) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (viewHandler != null) {
                        viewHandler.showOperationFailure(code);
                    }
                }
            });
        } else if (code == 48) {
			mainHandler.post(new Runnable() {
				public void run() {
					// if context goes away, skip it
					if (viewHandler == null) {
                        return;
                    }
					
					viewHandler.showServerTooOld();
				}
			});
        } else if (code == 0 ||
                code == 20) {

            mainHandler.post(new Runnable() {
                public void run() {
                    // if context goes away, skip it
                    if (viewHandler != null) {
                        viewHandler.handleAuthFailure(code);
                    }
                }
            });
        }
		
		// Posted after any runnable for the specific code, so the view is determined again after
		// that handling. Codes that match no branch get only this refresh.
		mainHandler.post(refreshViewRunnable);
	}

	public void emergencyCancel(boolean restoreActivity) {
		Debugger.i("CLCO", "emergencyCancel: " + restoreActivity);
        final boolean restore = restoreActivity; 
        // The activity resets the call state and unpauses first. Participant items for the current
        // call are then rebuilt inside the same runnable, and the in-call list refresh is posted
        // to run after it.
        mainHandler.post(new Runnable() {
            public void run() {
                if (viewHandler != null) {
                    viewHandler.resetCallState(restore);
                    viewHandler.setPaused(false);
                }

                if (currentCall != null) {
                    buildSuperParticipants(currentCall.getParticipants());
                    mainHandler.post(updateInCallListRunnable);
                }
            }
        });
	}

    /**
     * Turns core session callbacks into activity calls. Most are posted to the main looper, but
     * onProgress, onIdle, onConfigChanged, onError and part of onCallHistoryChanged act on the
     * calling thread.
     */
    private class CoreSessionListener extends ServiceListener {

        /**
         * Posts the PTT press to the activity and always returns true.
         */
        @Override
        public boolean isBusy() {
            Debugger.i("CoL", "pttButtonPress");
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            if (viewHandler != null) {
                                viewHandler.onPttButtonPress();
                            }
                        }
                    });
            return true;
        }

        @Override
        public void onReset() {
            Debugger.i("CoL", "pttButtonRelease");
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            if (viewHandler != null) {
                                viewHandler.onPttButtonRelease();
                            }
                        }
                    });
        }

        @Override
        public void onProgress(int percent) {
            // Called directly, without a post, so setCallMode runs on whatever thread delivers the
            // progress value.
            if (viewHandler != null) {
                viewHandler.setCallMode(percent);
            }
        }

        @Override
        public void onStarted() {
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            if (viewHandler != null) {
                                viewHandler.dismissPendingDialog();
                            }
                        }
                    });
        }


        @Override
        public void onResumed() {
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            Debugger.i("CoL", "onEmailSupportCompleted");
                            if (viewHandler != null) {
                                viewHandler.onEmailSupportDone();
                            }
                        }
                    });
        }

        @Override
        public void onStopped() {
            Debugger.i("CoL", "processingDelayExceeded");
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            if (viewHandler != null) {
                                viewHandler.showToast(viewHandler, ResStrings.proc_delay_exceeded);
                            }
                        }
                    });
        }

        @Override
        public void onDestroyed() {
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            Debugger.i("CoL", "serviceStateUpdate");
                            if (viewHandler != null) {
                                viewHandler.determineView(false);
                            }
                        }
                    });
        }

    	@Override
        public void onCounterChanged(int realtimeData) {
            Debugger.i("CoL", "sessionStateChange");
            mainHandler.post(refreshViewRunnable);
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onListChanged(final List list) {
            Debugger.s("CoL", "listData: " + list.name);
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            // List type 0 updates contacts and type 1 updates groups. Any other
                            // type is treated as a group presence update.
                            if (list.type == 0) {
                                updateContactsList();
                            } else if (list.type == 1) {
                                updateGroupsList();
                            } else {
                                updateGroupPresences();
                            }

                        }
                    });
        }

        @Override
        public void onError(int code, String details) {
        	ContactListController.this.onCallError(code, details);
			Debugger.i("CoL", "error: " + code + ", details: " + details);
        }

        @Override
        public void onIdle() {
        	if (viewHandler != null) {
        		viewHandler.refreshViews(true);
        	}
        }

        @Override
        public boolean isEnabled() {
            // Reports the activity's background state, and true when no activity is attached.
            // onCallHistoryChanged uses this value as its in-background flag.
            return (viewHandler != null) ? viewHandler.isInBackground() : true;
        }

        @Override
        public void onStateChanged(final int feature) {
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            Debugger.i("CoL", "featureSupported: " + feature);
                            if (viewHandler != null) {
                                // Feature 1 initializes the map wrapper and feature 0 shows the
                                // feature and reloads the view, each only the first time after a
                                // configuration change.
                                if (feature == 1) {
                                    if (!featureOneSupported) {
                                        featureOneSupported = true;
                                        viewHandler.initMapWrapperIfNeeded();
                                    }
                                } else if (feature == 0) {
                                    if (!featureZeroSupported) {
                                        featureZeroSupported = true;
                                        viewHandler.showFeatureZero();

                                        viewHandler.determineViewReload();
                                    }
                                }
                            }
                        }
                    });
        }

        @Override
        public void onCallHistoryChanged(final CallHistEntry entry) {
			if (viewHandler != null) {
				final MainTab tab = viewHandler.getCurrentTab();
				// On the recents tab, a posted updateList reloads the conversations from the
				// service.
				if (tab == MainTab.recentsTab) {
					mainHandler.post(new Runnable() {
						public void run() {
							updateList(tab);
						}
					});
				}
				
				final Configuration cfg = viewHandler.getConfiguration();
				// Without a configuration the endless alert stays off, so no dialog can appear,
				// while notify-all defaults to true.
				boolean playEndless = false;
				if (cfg != null) {
					playEndless = cfg.missedCallEndlessAlert.use;
				}
				
				boolean notifyMissedCall = true;
				if (cfg != null) {
					notifyMissedCall = cfg.notifyForAllMissedCalls.use;
				}
				
                final boolean inBg = isEnabled();
                final boolean bgCallNot = viewHandler.isBackgroundCallNotifications();
                Debugger.i("CoL", "callHistoryEntry: playEndlessAlert setting="
                        + playEndless + ", inBg=" + inBg + ", nfamc=" + notifyMissedCall
                        + ", bgCallNot=" + bgCallNot);

                // The dialog appears for an incoming missed call when the endless alert is on and
                // the app is in the foreground, notify-all is on, or background call notifications
                // are off. In the background, with notify-all off and background notifications on,
                // nothing is shown.
                if (!entry.mobileOriginated && entry.missed && playEndless
                        && (!inBg || notifyMissedCall || !bgCallNot)) {
                    mainHandler.post(
                            new Runnable() {
                                public void run() {
                                    if (viewHandler != null) {
                                        viewHandler.showDialog(12);
                                    }
                                }
                            });
                }

                // update calls adapter
                if (recentsAdapter != null && viewHandler.getCurrentTab() == MainTab.recentsTab) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            recentsAdapter.notifyDataChanged();
                        }
                    });
                }
            }
        }

    	@Override
        public void onConfigChanged(Configuration cfg) {
            // Clearing the latches lets the next feature callbacks run their activity actions
            // again under the new configuration.
            featureZeroSupported = false;
            featureOneSupported = false;
            if (viewHandler != null) {
                viewHandler.printAndroidConfig(cfg);
            }
        }

        @Override
        public void onPairChanged(final String user, final String ctx) {
            Debugger.i("CoL", "userAuthenticationRequired url=" + user);
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            Debugger.i("CoL", "userAuthenticationRequired ctx url=" + user);
                            if (viewHandler != null) {
                                viewHandler.showStatus(user, ctx);
                            }
                        }
                    });
        }

        @Override
        public void onMessageManagerChanged(final MessageManager2 cmm) {
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            if (viewHandler != null) {
                                viewHandler.onMessageManagerCreated(cmm);
                            }
                        }
                    });
        }

        @Override
        public void onDispatcherChanged(final GroupCallDispatcher dispatcher) {
            // made after the screen bound: the map's location results come through it
            mainHandler.post(() -> {
                if (dispatcher != null) registerNamedLocationListener(dispatcher);
            });
        }

        @Override
        public void onGroupEntryChanged(final int index, final GroupList.Entry gle) {
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            Debugger.i("CoL", "channelSelected=" + index
                                    + ", group=" + ((gle != null) ? gle.name : null));
                            if (viewHandler != null) {
                                viewHandler.selectChannel(index, gle);
                            }
                        }
                    });
        }

        @Override
        public void onFlagChanged(final boolean mono) {
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            if (viewHandler != null) {
                                viewHandler.announceBluetoothHeadset(mono);
                            }
                        }
                    });
        }

    }

	/**
	 * Call manager callbacks: errors, the emergency record and burst stages, and call start and
	 * cancel. Each UI step is posted and first checks the activity.
	 */
	private class CallManagerListener extends CallListener {
		@Override
		public void onError(int kind, final int code, final String details) {
            // The empty string replaces a null detail only for the log line.
            final String s = details == null ? "" : details;
            Debugger.i("CLCO", "CallManagerError: " + code + ":" + s);
			
			// Code 35 is ignored while the current call is incoming. Any other code ends the call
			// view with reason 0, clears the floor location selection and shows the failure.
			if (code == 35 && currentCall != null && !currentCall.isOutgoing()) {
				return;
			}
			
			mainHandler.post(new Runnable() {
				public void run() {
					// if context goes away, skip it
					if (viewHandler == null)
						return;
					viewHandler.callEnded(0);
					
					selectedParticipantIndex = -1;
                    selectedLocationInfo = null;

					viewHandler.determineView(true);
					viewHandler.showOperationFailure(code);
				}
			});
		}

        @Override
        public void onEmergencyRecordStart() {
            Debugger.i("CLCO", "amrEmergencyRecordStart");
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            if (viewHandler != null) {
                                viewHandler.onEmergencyRecordStarted();
                            }
                        }
                    });
        }

        @Override
        public void onEmergencyDeliveryStart(GroupItem p) {
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            if (viewHandler != null) {
                                viewHandler.showEmergencyBurstDialog();
                            }
                        }
                    });
        }

        @Override
        public void onEmergencyRecordComplete(GroupItem p) {
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            if (viewHandler != null) {
                                viewHandler.onEmergencyRecordComplete();
                            }
                        }
                    });
        }

        @Override
        public void onEmergencyBurstComplete(GroupItem p) {
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            if (viewHandler != null) {
                                viewHandler.dismissEmergencyDialogs();
                            }
                        }
                    });
        }

		/**
		 * Used by unregisterFloorCallListener to find the call the floor listener was added to.
		 */
		public GroupItem getActiveCall() {
			return currentCall;
		}

		@Override
		public void onEmergencyCallCanceled() {
			Debugger.i("CLCO", "emergencyCallCanceled");
			emergencyCancel(false);
		}

		@Override
		public void onCallStart(GroupItem p) {
			if (p != null) {
                Debugger.i("CLCO", "call: callStart: " + p.getCount() + ", "
                        + "MO=" + p.isOutgoing() + ", "
                        + "overrideCall=" + p.isActive() + ", "
                        + floorCallListener);

                // A new start clears the cancel flag, so isCallEstablished stops falling back to
                // it.
                callCanceledFlag = false;

                currentCall = p;
                
                if (floorCallListener == null) {
                	floorCallListener = new FloorCallListener();
                }
                
                // Same test as in onCallStart: added only when not attached yet.
                if (!p.containsItem(floorCallListener)) {
                    p.addItem(floorCallListener);
                }

                // callActive is set before participants are built, so it is already current when
                // callStarted runs.
                callActive = p.isSelected();

                final Participant[] plist = p.getParticipants();
                
                buildSuperParticipants(plist);
                mainHandler.post(notifyCallStartRunnable);
			}
		}

		@Override
		public void onCallCanceled(final int endReason, final boolean rebuildDialog) {
			// b records whether the cancel flag changed and is used only in the log line.
			final boolean b = callCanceledFlag != rebuildDialog;
			callCanceledFlag = rebuildDialog;
			Debugger.i("CLCO", "callCanceled, reason: " + endReason + ", " + b + ", " + rebuildDialog);
			mainHandler.post(new Runnable() {
				public void run() {
					// if context goes away, skip it
					if (viewHandler == null)
						return;

					// The participant items are dropped before the activity handles the cancel.
					// When a rebuild is requested, dialog 2 is swapped for dialog 23; otherwise
					// dialog 23 is removed.
					superParticipants = null;
					
					viewHandler.callCanceled(endReason);

					viewHandler.determineView(true);

					if (rebuildDialog) {
						viewHandler.removeDialog(2);
						viewHandler.showDialog(23);
					} else {
						viewHandler.removeDialog(23);
					}
				}
			});
		}
    }

    /**
     * Receives floor and call leg events for the current call. Each floor event updates
     * floorGranterIndex or the override flag on the callback thread, then posts one of the
     * runnables held here, which refresh the activity and then the participant highlights.
     */
    private class FloorCallListener extends CallLeg {

        Runnable notify = new Runnable() {

            @Override
            public void run() {

            }
        };

        /**
         * Returns without action unless there are an activity, a call and a non-negative selection
         * within the bounds of the participant array. The location is taken from the fields at run
         * time, not from the callback.
         */
        Runnable showFloorLocationRunnable = new Runnable() {

            @Override
            public void run() {
                if (viewHandler == null || currentCall == null ||
                        selectedParticipantIndex < 0) {
                    return;
                }

                final Participant[] participants = currentCall.getParticipants();
                if (participants == null || (selectedParticipantIndex >= participants.length)) {
                    return;
                }
                final Participant p = participants[selectedParticipantIndex];
                viewHandler.onLocationUpdate(p, selectedLocationInfo);
            }
        };

        @Override
        public void onFloorTaken(final Participant p, final boolean override) {
            Debugger.s("CaL", "floorTaken: "
                    + ((p != null) ? (p.index + ": " + p.name) : "null")
                    + ", " + override);

            // The granter index is cleared so that only the call leader stays highlighted when the
            // items are updated.
            floorTakenOverride = override;
            floorGranterIndex = -1;

            mainHandler.post(floorTakenRunnable);
        }

        @Override
        public void onFloorLocation(int participantId, final LocationInfo locationInfo) {
            selectedParticipantIndex = participantId;
            selectedLocationInfo = locationInfo;
            mainHandler.post(showFloorLocationRunnable);
        }

        Runnable floorTakenRunnable = new Runnable() {
            @Override
            public void run() {
                // The talker shown is the call's leader at run time, together with the stored
                // override flag.
                if (currentCall == null) {
                    return;
                }

                if (viewHandler != null) {
                    Participant leader = currentCall.getLeader();
                    viewHandler.updateTalker(leader, floorTakenOverride);
                }
                updateSuperParticipants();
                updateInCallList();
            }
        };

        @Override
        public void onFloorIdle() {
            Debugger.i("CaL", "floorIdle");
            floorGranterIndex = -1;
            mainHandler.post(floorIdleRunnable);
        }

        Runnable floorIdleRunnable = new Runnable() {
            @Override
            public void run() {
                if (viewHandler != null) {
                    viewHandler.onFloorIdle();
                }
                updateSuperParticipants();
                updateInCallList();
            }
        };

        @Override
        public void onFloorGranted(int floorId) {
            Debugger.i("CaL", "floorGrant: " + floorId);
            floorGranterIndex = floorId;
            mainHandler.post(floorGrantRunnable);

        }

        Runnable floorGrantRunnable = new Runnable() {
            @Override
            public void run() {
                if (viewHandler != null) {
                    viewHandler.onFloorGranted();
                }
                updateSuperParticipants();
                updateInCallList();
            }
        };

        @Override
        public void onFloorDenied() {
            Debugger.i("CaL", "floorDeny");
            floorGranterIndex = -1;
            mainHandler.post(floorDenyRunnable);
        }

        Runnable floorDenyRunnable = new Runnable() {
            @Override
            public void run() {
                if (viewHandler != null) {
                    viewHandler.onFloorReleased();

                    // The participant highlights and in-call list are refreshed only while the
                    // activity is in call mode; the other floor runnables refresh them whenever
                    // they run.
                    if (viewHandler.isInCallMode()) {
                        updateSuperParticipants();
                        updateInCallList();
                    }
                }

            }
        };

        @Override
        public void onFloorRevoked() {
            Debugger.i("CaL", "floorRevoke");
            floorGranterIndex = -1;
            mainHandler.post(floorRevokeRunnable);
        }

        Runnable floorRevokeRunnable = new Runnable() {
            @Override
            public void run() {
                if (viewHandler != null) {
                    viewHandler.onFloorRevoked();
                }
                updateSuperParticipants();
                updateInCallList();
            }
        };

        @Override
        public void onCallUpdated() {
            Debugger.i("CaL", "Got callUpdate");
            // Rebuilt on the callback thread; the list refresh is posted afterwards.
            buildSuperParticipants(currentCall.getParticipants());
            mainHandler.post(updateInCallListRunnable);
        }

        @Override
        public void onCallEnded(int reason) {

            Debugger.i("CaL", "callEnded, reason: " + reason);
            // The floor listener is detached before the end reason is handled.
            unregisterFloorCallListener();
            callActive = (currentCall != null) ? currentCall.isSelected(): false;

            // For an incoming call, reason 15 is rewritten to 2 before the activity sees it.
            if (currentCall != null && ! currentCall.isOutgoing()) {
                if (reason == 15) {
                    Debugger.i("CaL", "change call end reason so its ignored");
                    reason = 2;
                }
            }

            final int endReason = reason;
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            // if context goes away, skip it
                            if (viewHandler != null) {
                                viewHandler.callEnded(endReason);
                            }
                            // Reason 17 keeps the selected participant and location. Every other
                            // reason clears them before the view is determined.
                            if (endReason != 17) {
                                selectedParticipantIndex = -1;
                                selectedLocationInfo = null;
                            }
                            // if context goes away, skip it
                            if (viewHandler != null) {
                                viewHandler.determineView(true);
                            }
                        }
                    });
        }

        @Override
        public void onEmergencyCall() {
            Debugger.i("CaL", "emergencyCall");
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            // if context goes away, skip it
                            if (viewHandler != null) {
                                viewHandler.startEmergencySound();
                            }
                        }
                    });
        }

        @Override
        public void onCallStateChanged(int kind) {
            Debugger.i("CaL", "callStateChange");
            mainHandler.post(refreshViewRunnable);
        }

        @Override
        public void onEmergencyEscalated() {
            Debugger.i("CaL", "emergencyEscalate");
            mainHandler.post(new Runnable() {
                public void run() {
                    // if context goes away, skip it
                    if (viewHandler == null) return;

                    viewHandler.escalateToEmergency();
                }
            });
        }

        @Override
        public void onEmergencyCancel() {
            emergencyCancel(true);
        }
    }

    /**
     * Reads currentCall when it runs, so if a second call starts before this runs, the activity is
     * told about the later call.
     */
    final Runnable notifyCallStartRunnable = new Runnable() {
        @Override
        public void run() {
            // if context goes away, skip it
            if (viewHandler == null) {
                return;
            }
            viewHandler.callStarted(currentCall);
        }
    };

    final Runnable updateInCallListRunnable = new Runnable() {
        @Override
        public void run() {
            updateInCallList();
        }
    };

    /**
     * Results are stored in ListHelper2 before updateMainState is posted, so the state dialog
     * reads the new code. Errors go through onCallError.
     */
    private class ListManagementListener extends com.milalia.eptt.android.service.ListManagementListener {

        @Override
        public void onListManagementResult(int result) {
            Debugger.i("LML", " result lml : " + result);
            ListHelper2.handleResultCode(result);
            mainHandler.post(updateMainStateRunnable);
        }

        @Override
        public void onError(int errorCode, String details) {
            ContactListController.this.onCallError(errorCode, details);
            Debugger.i("LML", "error: " + errorCode + ", details: " + details);
        }

        @Override
        public void onSearchResults(int kind, int queryType, ListManagementResponse.LmEntry[] lmEntries) {
            // Ignore at this layer
        }
    }

    /**
     * New locations are stored on the callback thread. The posted runnable reads the field when it
     * runs, so the newest array reaches populateMap.
     */
    private class NamedLocationListener extends LocationResultListener {
        final Runnable updateLocationsRunnable = new Runnable() {
            @Override
            public void run() {
                updateLocationList();
            }
        };

        private void updateLocationList() {
            if (viewHandler != null) {
                viewHandler.populateMap(namedLocations);
            }
        }

        @Override
        public void onLocationResults(NamedLocationInfo[] newNamedLocations) {
            namedLocations = newNamedLocations;
            Debugger.i("CLCO", "Got Named Location Info List");
            mainHandler.post(updateLocationsRunnable);
        }

        @Override
        public void onError(int errorCode, String details) {
            onCallError(errorCode, details);
            Debugger.i("CLCO", "error: " + errorCode + ", details: " + details);
        }
    }

    final Runnable notifyServiceErrorRunnable = new Runnable() {
        @Override
        public void run() {
            // if context goes away, skip it
            if (viewHandler == null) {
                return;
            }
            // Posted for code 29 in onCallError.
            viewHandler.showErrorDialog();
        }
    };

    final Runnable notifyFloorErrorRunnable = new Runnable() {
        @Override
        public void run() {

            // if context goes away, skip it
            if (viewHandler == null)
                return;

            // Posted for the floor error group of codes, after pendingErrorCode has been stored.
            viewHandler.onConfigUpdateFailure();
        }
    };

    final Runnable updateMainStateRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted after ListHelper2 stores a result or error code.
            updateMainState();
        }
    };

    final Runnable showErrorMessageRunnable = new Runnable() {
        @Override
        public void run() {
            showCodeMessage();
        }
    };

    final Runnable refreshViewRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted at the end of every onCallError and on session and call state changes. It
            // redetermines the view without forcing it.
            if (viewHandler != null) {
                viewHandler.determineView(false);
            }
        }
    };

    /**
     * Message service events. UI work goes through runOnUiThread or mainHandler, and delivery
     * status is only logged.
     */
    private class MessagingListener extends ServiceEventAdapter {
        final Runnable refreshMessagesRunnable = new Runnable() {
            @Override
            public void run() {
                if (viewHandler != null) {
                    viewHandler.updateMessageTabIcon();
                }
            }
        };

        @Override
        public void onMessageDelivery(MessageDeliveryStatus status) {
            Debugger.i("CLCO", "messageDeliveryStatus: " + status);
        }

        @Override
        public void onLocationUpdate(boolean newValue, int numUnread, int inBoxVersion) {
            Debugger.i("CLCO", "showRxNewMessageDialog: " + newValue);
            // The flag and counts are copied into finals for the UI runnable. True shows the new
            // message dialog with the count and inbox version; false hides it.
            final boolean visible = newValue;
            final int count = numUnread;
            final int version = inBoxVersion;
            if (viewHandler != null) {
                viewHandler.runOnUiThread(new Runnable() {
                    public void run() {
                        if (visible) {
                            if (viewHandler != null) {
                                DialogHelper.showRxNewMessageDialog(viewHandler, count, version);
                            }
                        } else {
                            hideRxNewMessageDialog();
                        }
                    }
                });
            }
        }

        @Override
        public void onStatusChanged(int unreadMessage, int totalMessage, int updateVersion) {
            Debugger.i("CLCO", "messageList");
            if (viewHandler != null) {
                // The message list is updated on the UI thread, and the tab icon refresh is posted
                // separately through mainHandler.
                viewHandler.runOnUiThread(new Runnable() {
                    public void run() {
                        updateMessagesList();
                        if (viewHandler != null) {
                            viewHandler.setWaitingForMap(true);
                        }
                    }
                });

                mainHandler.post(refreshMessagesRunnable);
            }
        }


        @Override
        public void onEventStatus(final int type, final int id, final int code) {
            Debugger.i("CLCO -> messagingResult", MessagingResult.getName(code));

            // Type 2 with code 0 shows the result at once on the calling thread and stops there.
            // Non-zero codes for types 1 to 4 are stored and shown through showCodeMessage; for
            // example, type 3 with code 7 shows the text for 7. Code 0 for types 1, 3 and 4, and
            // every other type, show nothing.
            if (type == 2) {
                if (code == 0) {
                    if (viewHandler != null) {
                        viewHandler.showMessagingResult(type, id, code);
                    }
                    return;
                }
            } else if (type == 1 ||
                    type == 3 ||
                    type == 4) {
            } else {
                return;
            }

            if (code == 0) {
                return;
            }

            messagingResultCode = code;

            mainHandler.post(showErrorMessageRunnable);
        }

        @Override
        public void onMessageReceived(final Message message) {
            Debugger.s("CLCO -> message", "got a message: " + message + ", " + viewHandler);
            if (viewHandler != null) {
                // The activity is checked before and again inside the runnable, because it may be
                // detached before the runnable runs.
                viewHandler.runOnUiThread(new Runnable() {
                    public void run() {
                        if (viewHandler != null) {
                            viewHandler.onMessageReceived(message);
                        }
                    }
                });
            }
        }

        @Override
        public void onMessageError(final int statusCode, final String parameter) {

            // if context goes away, skip it
            if (viewHandler == null) return;
            viewHandler.runOnUiThread(new Runnable() {
                public void run() {
                    if (viewHandler == null) return;
                    // The default text is the failure string plus a newline. Codes 33 and 49
                    // replace it entirely with the ErrorMessages text, and dialog 9 is removed
                    // before the toast is shown.
                    String text = viewHandler.getString(ResStrings.msg_fail) + "\n";

                    Debugger.i("CLCO", "error: " + statusCode + ", " + parameter);
                    if (statusCode == 33 ||
                            statusCode == 49) {
                        text = ErrorMessages.getErrorMessage(statusCode);
                    }

                    viewHandler.removeDialog(9);
                    viewHandler.showToast(viewHandler, text);
                }
            });
        }
    }
}
