/*
 * Forwards contact and group management requests (create, add, remove, hide, delete, search) to
 * the client's ContactListListener. That handler's callback is a ListManagementDispatcher, which
 * holds the registered ListManagementListeners. Every request method looks the handler up afresh
 * from the client and passes its arguments unchanged. When the handler is null, the dispatcher
 * gets error code 17 with null text instead. A separate synchronized set records which group ids
 * are being monitored; starting to monitor one triggers a member fetch from the client.
 */
package com.milalia.eptt.android.service;

import app.client.ClientCore;
import app.client.ContactListListener;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.ListManagementResponse;

public class ListManagementProxy {
    private CoreService coreService;
    private ListManagementDispatcher requestHandler;

    /** Groups whose member presence a screen follows. */
    private final java.util.Set<Integer> monitoredGroups = new java.util.HashSet<Integer>();

    ListManagementProxy(CoreService service) {
        coreService = service;
        requestHandler = new ListManagementDispatcher(coreService);
        registerListener();
    }

    /**
     * Installs the dispatcher as the handler's callback; with no handler this silently does
     * nothing, and it only runs again from refreshListener when a listener is added.
     */
    void registerListener() {
        ContactListListener contactListHandler = coreService.getClient().getContactListHandler();
        if (contactListHandler != null) {
            contactListHandler.setCallback(requestHandler);
        }
    }

///////////////////////////////////////////////////////////////////////////////
//
//  Public
//
///////////////////////////////////////////////////////////////////////////////

    public boolean canRequest(ListManagementListener request) {
        return requestHandler.hasListener(request);
    }

    /**
     * The callback is cleared only when the dispatcher reports that it removed this listener.
     * Client and handler are both null-checked here, so a cancel after the client is gone just
     * drops the listener.
     */
    public void cancelRequest(ListManagementListener request) {
        if (requestHandler.removeListener(request)) {
            ClientCore client = coreService.getClient();
            if (client != null) {
                ContactListListener contactListHandler = client.getContactListHandler();
                if (contactListHandler != null) {
                    contactListHandler.setCallback(null);
                }
            }
        }
    }

    /**
     * Request methods below share this shape: fetch the handler, forward the arguments, or report
     * error 17 through the dispatcher. None returns a result to the caller.
     */
    public void createPersonalGroup(String name, ContactList.Entry[] contacts) {
        ContactListListener contactListHandler = coreService.getClient().getContactListHandler();
        if (contactListHandler != null) {
            contactListHandler.createPersonalGroup(name, contacts);
        } else {
            requestHandler.error(17, null);
        }
    }

    /**
     * Registration is redone only when addListener returns true, so a listener the dispatcher
     * rejects leaves the callback as it is.
     */
    public void refreshListener(ListManagementListener request) {
        if (requestHandler.addListener(request)) {
            registerListener();
        }
    }

    public void addContact(ListManagementResponse.LmEntry entry) {
        ContactListListener contactListHandler = coreService.getClient().getContactListHandler();
        if (contactListHandler != null) {
            contactListHandler.addContact(entry);
        } else {
            requestHandler.error(17, null);
        }
    }

    public void addGroup(ListManagementResponse.LmEntry entry) {
        ContactListListener contactListHandler = coreService.getClient().getContactListHandler();
        if (contactListHandler != null) {
            contactListHandler.addGroup(entry);
        } else {
            requestHandler.error(17, null);
        }
    }

    public void removeGroup(GroupList.Entry entry) {
        ContactListListener contactListHandler = coreService.getClient().getContactListHandler();
        if (contactListHandler != null) {
            contactListHandler.removeGroup(entry);
        } else {
            requestHandler.error(17, null);
        }
    }

    public void addContacts(ListManagementResponse.LmEntry[] entries) {
        ContactListListener contactListHandler = coreService.getClient().getContactListHandler();
        if (contactListHandler != null) {
            contactListHandler.addContacts(entries);
        } else {
            requestHandler.error(17, null);
        }
    }

    public void hideGroup(GroupList.Entry entry) {
        ContactListListener contactListHandler = coreService.getClient().getContactListHandler();
        if (contactListHandler != null) {
            contactListHandler.hideGroup(entry);
        } else {
            requestHandler.error(17, null);
        }
    }

    public void deleteContacts(ContactList.Entry[] contacts) {
        ContactListListener contactListHandler = coreService.getClient().getContactListHandler();
        if (contactListHandler != null) {
            contactListHandler.deleteContacts(contacts);
        } else {
            requestHandler.error(17, null);
        }
    }

    public void createMemberGroup(String name, ContactList.Entry[] contacts) {
        ContactListListener contactListHandler = coreService.getClient().getContactListHandler();
        if (contactListHandler != null) {
            contactListHandler.createMemberGroup(name, contacts);
        } else {
            requestHandler.error(17, null);
        }
    }

    public void addContactsToGroup(GroupList.Entry group, ContactList.Entry[] members) {
        ContactListListener contactListHandler = coreService.getClient().getContactListHandler();
        if (contactListHandler != null) {
            contactListHandler.addContactsToGroup(group, members);
        } else {
            requestHandler.error(17, null);
        }
    }

    public void deleteGroup(GroupList.Entry entry) {
        ContactListListener contactListHandler = coreService.getClient().getContactListHandler();
        if (contactListHandler != null) {
            contactListHandler.deleteGroup(entry);
        } else {
            requestHandler.error(17, null);
        }
    }

    public void deleteGroupMembers(GroupList.Entry entry, GroupMemberList.Entry[] entries) {
        ContactListListener contactListHandler = coreService.getClient().getContactListHandler();
        if (contactListHandler != null) {
            contactListHandler.deleteGroupMembers(entry, entries);
        } else {
            requestHandler.error(17, null);
        }
    }

    /**
     * Synchronized on this object, the same lock used by startMonitoring and stopMonitoring, so
     * the set is never read mid-update.
     */
    public synchronized boolean isMonitoring(int groupId) {
        return monitoredGroups.contains(groupId);
    }

    /**
     * Follows a group's member presence: its member list is fetched now and reaches the service
     * listeners as a list change.
     */
    public synchronized void startMonitoring(int groupId) {
        ClientCore client = coreService.getClient();
        // Negative ids, a null client, or an id already in the set do nothing. Set.add returns
        // false for a duplicate, so startMonitoring(5) called twice sends fetchGroupMembers(5)
        // once.
        if (groupId >= 0 && client != null && monitoredGroups.add(groupId)) {
            client.fetchGroupMembers(groupId);
        }
    }

    public synchronized void stopMonitoring(int groupId) {
        // Only forgets the id; nothing is sent to the client, and a later startMonitoring for the
        // same id fetches its members again.
        monitoredGroups.remove(groupId);
    }

    /**
     * Arguments are passed through without checks; pageNumber and startWith are interpreted by the
     * handler.
     */
    public void search(boolean isGroup, String startWith, int pageNumber) {
        ContactListListener contactListHandler = coreService.getClient().getContactListHandler();
        if (contactListHandler != null) {
            contactListHandler.search(isGroup, startWith, pageNumber);
        } else {
            requestHandler.error(17, null);
        }
    }
}
