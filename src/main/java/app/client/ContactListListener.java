package app.client;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.ListManagementResponse;

public interface ContactListListener {

    public interface ListManagementListener {

        /**
         * Result code of a list management request; 0 means success.
         */
        void onResult(int code);

        /**
         * Number of lists received, total number of list entries received, list entries
         */
        void onSearchResults(int listNum, int lmTotalListEntriesReceived, ListManagementResponse.LmEntry[] entries);

        void error(int e, String s);
    }

    void setCallback(ListManagementListener callback);

    void onGroupContacts(GroupList.Entry g, ContactList.Entry[] c);

    /**
     * @param c Contact list entries
     */
    void onContacts(ContactList.Entry[] c);

    /**
     * The string names whose contacts were removed, as the parameter order in onContactsFor
     * mirrors.
     */
    void onContactsRemoved(String s, ContactList.Entry[] c);

    void onGroupRemoved(GroupList.Entry g);

    void onLmRemoved(ListManagementResponse.LmEntry lm);

    void onLmEntries(ListManagementResponse.LmEntry[] lm);

    void onStatus(boolean success, String description, int spec);

    void onContactsFor(String s, ContactList.Entry[] c);

    void onGroupLoaded(GroupList.Entry g);

    void onGroupUpdated(GroupList.Entry g);

    void onLmEntry(ListManagementResponse.LmEntry s);

    void onGroupMembers(GroupList.Entry s, GroupMemberList.Entry[] c);
}
