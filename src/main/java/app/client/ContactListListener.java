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

    void addContactsToGroup(GroupList.Entry g, ContactList.Entry[] c);

    /**
     * @param c Contact list entries
     */
    void deleteContacts(ContactList.Entry[] c);

    /**
     * Creates a personal group named s with the contacts c as its members.
     */
    void createPersonalGroup(String s, ContactList.Entry[] c);

    void hideGroup(GroupList.Entry g);

    void addContact(ListManagementResponse.LmEntry lm);

    void addContacts(ListManagementResponse.LmEntry[] lm);

    void search(boolean isGroup, String startWith, int pageNumber);

    void createMemberGroup(String s, ContactList.Entry[] c);

    void removeGroup(GroupList.Entry g);

    void deleteGroup(GroupList.Entry g);

    void addGroup(ListManagementResponse.LmEntry s);

    void deleteGroupMembers(GroupList.Entry s, GroupMemberList.Entry[] c);
}
