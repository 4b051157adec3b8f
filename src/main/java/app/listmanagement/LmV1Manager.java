package app.listmanagement;

import app.eventqueue.EventQueue;
import app.ptt.network.DebugLog;
import app.ptt.network.NetworkInterface2;
import app.transaction.TransactionProcessor;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.ListManagementResponse;

import java.util.Hashtable;

/**
 * This class launches transactions for each List Management setting and parses the responses
 * received from the server.
 */
public final class LmV1Manager extends ListManagerBase {

    /**
     * ResponseListener receives the results from all transactions.
     */
    private final class ResponseListener implements TransactionProcessor.TransactionListener {
        @Override
        public void onResponse(TransactionProcessor.Transaction t, byte[] data) {
            // All transactions share this listener, so a response is not matched to the request
            // that caused it. Search replies rely on searchPage from the most recent search.
            handleResponse(data);
        }

        @Override
        public void onError(TransactionProcessor.Transaction t, int errorCode, String errorText) {
            // Transport error 6 is dropped silently. Codes 3, 4 and 7 all map to 2, 5 maps to 13,
            // and any other code maps to 14.
            if (errorCode == 6) {
                // This error is not reported
            } else if (errorCode == 5) {
                listener.onResult(13);
            } else if ((errorCode != 4)
                        && (errorCode != 3)
                        && (errorCode != 7)) {
                listener.onResult(14);
            } else {
                listener.onResult(2);
            }
        }
    }

    /**
     * ResponseListener object used for all List Management transactions.
     */
    private ResponseListener responseHandler = new ResponseListener();

    /**
     * @param q EventQueue for processing Events.
     * @param c NetworkInterface2 for testing the network.
     * @param t TransactionProcessor for launching transactions.
     */
    public LmV1Manager(EventQueue q, NetworkInterface2 c, TransactionProcessor t) {
        super(q, c, t);
    }

    /**
     * Adds a personal contact.
     * 
     * @param lme Contact to add.
     */
    @Override
    public void addContact(final ListManagementResponse.LmEntry lme) {
        // The work runs on the event queue, so the enabled flag and the link state are checked
        // when the event runs, not when it is posted.
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                // Contact operations are gated by enabled. Group operations are gated by active.
                if (!enabled) {
                    listener.error(33, "addContact");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    Hashtable<String, String> properties = new Hashtable<String, String>(2);
                    properties.put("page", "addContact");
                    properties.put("name", lme.name);
                    transport.addTransaction(name, properties, responseHandler);
                }
            }
        });
    }

    /**
     * Deletes a group.
     * 
     * @param gle Group to delete.
     */
    @Override
    public void deleteGroup(final GroupList.Entry gle) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                if (!active) {
                    listener.error(33,
                                        "deleteGroup");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    Hashtable<String, String> properties = new Hashtable<String, String>(2);
                    properties.put("page", "deleteGroup");
                    properties.put("name", gle.getFullyQualifiedName());
                    transport.addTransaction(name, properties, responseHandler);
                }
            }
        });
    }

    /**
     * Creates a personal group with the given members.
     * 
     * @param groupName Group name.
     * @param entries Members of the new group, or <code>null</code>.
     */
    @Override
    public void createPersonalGroup(final String groupName, final ContactList.Entry[] entries) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                if (!active) {
                    listener.error(33, "createPersonalGroup");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    Hashtable<String, String> properties = new Hashtable<String, String>(3);
                    properties.put("page", "createPersonalGroup");
                    properties.put("name", groupName);

                    // A null or empty member list leaves out the members property altogether, so
                    // the group is created with no members listed.
                    if ((entries != null) && (entries.length > 0)) {
                        StringBuffer sb = new StringBuffer();
                        for (int x = 0; x < entries.length; ++x) {
                            if (x > 0) {
                                sb.append(",");
                            }
                            sb.append(entries[x].getFullyQualifiedName());
                        }
                        properties.put("members", sb.toString());
                    }
                    transport.addTransaction(name, properties, responseHandler);
                }
            }
        });
    }

    /**
     * Adds multiple personal contacts.
     * 
     * @param entries Contacts to add.
     */
    @Override
    public void addContacts(final ListManagementResponse.LmEntry[] entries) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                if (!enabled) {
                    listener.error(33, "addContacts");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    StringBuffer sb = new StringBuffer();
                    // entries must not be null, because it is read without a check. An empty array
                    // sends an empty name list.
                    for (int x = 0; x < entries.length; ++x) {
                        if (x > 0) {
                            sb.append(",");
                        }
                        sb.append(entries[x].name);
                    }
                    Hashtable<String, String> properties = new Hashtable<String, String>(2);
                    properties.put("page", "addContact");
                    properties.put("name", sb.toString());
                    transport.addTransaction(name, properties, responseHandler);
                }
            }
        });
    }

    /**
     * Hides a group from the user's group list.
     *
     * @param gle Group to hide.
     */
    @Override
    public void hideGroup(final GroupList.Entry gle) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                if (!active) {
                    listener.error(33,
                                        "hideGroup");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    Hashtable<String, String> properties = new Hashtable<String, String>(2);
                    properties.put("page", "groupVisibleOff");
                    properties.put("name", gle.getFullyQualifiedName());
                    transport.addTransaction(name, properties, responseHandler);
                }
            }
        });
    }

    /**
     * Handles responses to search transactions.
     * 
     * @param buffer The server response data following the result code.
     */
    private void parseSearchResults(String buffer) {
        int totalResults;
        int pages;
        ListManagementResponse.LmEntry[] results;

        // A null body counts as an empty search, not as a failure.
        if (buffer == null) {
            listener.onSearchResults(0, 0, null);
            return;
        }
        // The body is the total result count, then a newline, then tab-terminated name:description
        // entries.
        int loc = buffer.indexOf('\n');
        if (loc < 0) {
            DebugLog.debug0(2, "LMv1: Could not find result count delimeter");
            listener.onSearchResults(0, 0, null);
            return;
        }
        // Integer.parseInt throws NumberFormatException on non-numeric text here, and it is
        // reported as an empty search. An empty count, such as a buffer that starts with a
        // newline, also throws.
        try {
            totalResults = Integer.parseInt(buffer.substring(0, loc));
        } catch (NumberFormatException e) {
            DebugLog.debug1(2, "LMv1: ", e.toString());
            listener.onSearchResults(0, 0, null);
            return;
        }
        DebugLog.debug1(8, "LMv1: Result count: ", Integer.toString(totalResults));

        // Handle the unlikely case that there are no results
        if (totalResults <= 0) {
            DebugLog.debug1(2, "LMv1: Results size error: ", Integer.toString(totalResults));
            listener.onSearchResults(0, 0, null);
            return;
        }

        // Ceiling division at 1000 results per page. For example, 2500 results give 2 + 1 = 3
        // pages, and exactly 2000 give 2 pages with no extra one.
        pages = (totalResults / 1000) + ((totalResults % 1000) > 0 ? 1 : 0);
        DebugLog.debug5(8,
            "LMv1: pages: ", Integer.toString(pages),
            ", results: ", Integer.toString(totalResults),
            ", results/page: ", Integer.toString(1000));

        // searchPage holds the 1-based page number set by search, so this is the count still
        // owed from this page onward. For example, 2500 total on page 3 gives 2500 - 2000 = 500.
        int remain = totalResults - ((searchPage - 1) * 1000);
        int numResults;
        // Only the last page can be short. Every earlier page is capped at the 1000 items per page
        // requested in search.
        if (remain > 1000) {
            DebugLog.debug3(8, "LMv1: Reduce max ", Integer.toString(remain), " -> ", Integer.toString(1000));
            numResults = 1000;
        } else {
            numResults = (remain > 0) ? remain : 0;
        }

        // Look for name:description entries, each ended by a tab
        results = new ListManagementResponse.LmEntry[numResults];
        int count;
        // loc starts at the newline after the count and then moves to each tab. The loop stops
        // when the array is full, when no tab is left, or when a tab is the last character of the
        // buffer.
        for (count = 0; (count < results.length) && (loc > 0) && (loc < buffer.length()); ++count) {
            // The name should start after the first delimeter
            loc += 1;

            // Extract the name, ended by a colon
            int nextLoc = buffer.indexOf(':', loc);
            // A missing colon ends the parse. Entries already read are reported, and the array
            // slots after them stay null.
            if (nextLoc < 0) {
                if (count > 0) {
                    DebugLog.debug7(8, "LMv1: SearchResults: Page ", Integer.toString(searchPage), "/", Integer.toString(pages), ", Count ", Integer.toString(count), "/", Integer.toString(totalResults));
                    listener.onSearchResults(totalResults, searchPage, results);
                } else {
                    DebugLog.debug0(2, "LMv1: Could not find username");
                    listener.onSearchResults(0, 0, null);
                }
                return;
            }
            // The id is always 0 because a search reply carries only names and descriptions. The
            // description itself is skipped, not stored.
            results[count] = new ListManagementResponse.LmEntry();
            results[count].id = 0;
            results[count].name = buffer.substring(loc, nextLoc);
            DebugLog.debug3(32, "LMv1: Name ", Integer.toString(count), ": ", results[count].name);

            // Find the end of this group entry
            nextLoc += 1;
            // The tab that ends this entry becomes the delimiter for the next one. The description
            // is the text between the colon and this tab.
            loc = buffer.indexOf('\t', nextLoc);
            // Same rule as a missing colon. A partial page is still reported when at least one
            // entry was read.
            if (loc < 0) {
                if (count > 0) {
                    DebugLog.debug7(8, "LMv1: SearchResults: Page ", Integer.toString(searchPage), "/", Integer.toString(pages), ", Count ", Integer.toString(count), "/", Integer.toString(totalResults));
                    listener.onSearchResults(totalResults, searchPage, results);
                } else {
                    DebugLog.debug0(2, "LMv1: Could not find description");
                    listener.onSearchResults(0, 0, null);
                }
                return;
            }
            DebugLog.debug5(8, "LMv1: loc: ", Integer.toString(loc), ", ", Integer.toString(count), ", ", Integer.toString(totalResults));
        }

        DebugLog.debug7(8, "LMv1: SearchResults: Page ", Integer.toString(searchPage), "/", Integer.toString(pages), ", Count ", Integer.toString(count), "/", Integer.toString(totalResults));
        // The array may hold trailing nulls if the buffer ran out before numResults entries.
        // Callers get totalResults and the page number, not the count actually parsed.
        listener.onSearchResults(totalResults, searchPage, results);
    }

    /**
     * Deletes personal contacts.
     * 
     * @param entries Contacts to delete.
     */
    @Override
    public void deleteContacts(final ContactList.Entry[] entries) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                if (!enabled) {
                    listener.error(33, "deleteContacts");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    Hashtable<String, String> properties = new Hashtable<String, String>(2);
                    StringBuffer sb = new StringBuffer();
                    // entries must not be null, because it is read without a check.
                    for (int x = 0; x < entries.length; ++x) {
                        if (x > 0) {
                            sb.append(",");
                        }
                        sb.append(entries[x].getFullyQualifiedName());
                    }
                    properties.put("page", "deleteContact");
                    properties.put("name", sb.toString());
                    transport.addTransaction(name, properties, responseHandler);
                }
            }
        });
    }

    /**
     * Creates a member group with the given members.
     * 
     * @param groupName Group name.
     * @param entries Members of the new group, or <code>null</code>.
     */
    @Override
    public void createMemberGroup(final String groupName, final ContactList.Entry[] entries) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                if (!active) {
                    listener.error(33, "createMemberGroup");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    Hashtable<String, String> properties = new Hashtable<String, String>(3);
                    properties.put("page", "createMemberGroup");
                    properties.put("name", groupName);

                    if ((entries != null) && (entries.length > 0)) {
                        StringBuffer sb = new StringBuffer();
                        for (int x = 0; x < entries.length; ++x) {
                            if (x > 0) {
                                sb.append(",");
                            }
                            sb.append(entries[x].getFullyQualifiedName());
                        }
                        properties.put("members", sb.toString());
                    }
                    transport.addTransaction(name, properties, responseHandler);
                }
            }
        });
    }

    /**
     * Creates a custom group.
     * 
     * @param lme Group to create.
     */
    @Override
    public void addGroup(final ListManagementResponse.LmEntry lme) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                if (!active) {
                    listener.error(33, "addGroup");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    Hashtable<String, String> properties = new Hashtable<String, String>(3);
                    properties.put("page", "addGroup");
                    properties.put("name", lme.name);
                    // A new custom group lists only the current user as its member.
                    properties.put("members", transport.getUsername());
                    transport.addTransaction(name, properties, responseHandler);
                }
            }
        });
    }

    /**
     * Add contacts to a group.
     * 
     * @param gle Group to update.
     * @param entries Contacts to add.
     */
    @Override
    public void addContactsToGroup(final GroupList.Entry gle, final ContactList.Entry[] entries) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                if (!active) {
                    listener.error(33, "addMembersToGroup");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    Hashtable<String, String> properties = new Hashtable<String, String>(3);
                    properties.put("page", "addContactsToGroup");
                    properties.put("name", gle.getFullyQualifiedName());

                    // With no entries the members property is left out, so the user's own name is
                    // not added either.
                    if ((entries != null) && (entries.length > 0)) {
                        StringBuffer sb = new StringBuffer();
                        // The current user is always listed first, ahead of the added contacts.
                        // For example, "me,a,b".
                        sb.append(transport.getUsername());
                        sb.append(",");
                        for (int x = 0; x < entries.length; ++x) {
                            if (x > 0) {
                                sb.append(",");
                            }
                            sb.append(entries[x].getFullyQualifiedName());
                        }
                        properties.put("members", sb.toString());
                    }
                    transport.addTransaction(name, properties, responseHandler);
                }
            }
        });
    }

    /**
     * Removes a group from the user's group list.
     * 
     * @param gle Group to remove from the user's list.
     */
    @Override
    public void removeGroup(final GroupList.Entry gle) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                if (!active) {
                    listener.error(33,
                                        "hideGroup");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    Hashtable<String, String> properties = new Hashtable<String, String>(2);
                    properties.put("page", "removeGroup");
                    properties.put("name", gle.getFullyQualifiedName());
                    transport.addTransaction(name, properties, responseHandler);
                }
            }
        });
    }

    /**
     * Removes multiple members from a group.
     * 
     * @param gle Group to remove members from.
     * @param entries Members to remove.
     */
    @Override
    public void deleteGroupMembers(final GroupList.Entry gle, final GroupMemberList.Entry[] entries) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                if (!active) {
                    listener.error(33,
                                        "hideGroup");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    Hashtable<String, String> properties = new Hashtable<String, String>(3);
                    properties.put("page", "deleteMemberFromGroupMultiple");
                    properties.put("name", gle.getFullyQualifiedName());

                    // With no entries the request is still sent, but without a members property.
                    if ((entries != null) && (entries.length > 0)) {
                        StringBuffer sb = new StringBuffer();
                        for (int x = 0; x < entries.length; ++x) {
                            if (x > 0) {
                                sb.append(",");
                            }
                            sb.append(entries[x].getFullyQualifiedName());
                        }
                        properties.put("members", sb.toString());
                    }
                    transport.addTransaction(name, properties, responseHandler);
                }
            }
        });
    }

    /**
     * Downloads results for contacts/group search.
     * 
     * @param isGroup <code>true</code> will search for groups, <code>false</code> will search
     *                    for contacts.
     * @param startWith Search key.
     * @param pageNumber The results page number to be downloaded.
     */
    @Override
    public void search(final boolean isGroup, final String startWith, final int pageNumber) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                // Group searches are gated by active and contact searches by enabled, the same
                // split used by the other operations.
                if ((isGroup && !active) ||
                        (!isGroup && !enabled)) {
                    listener.error(33, "hideGroup");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    Hashtable<String, String> properties = new Hashtable<String, String>(4);
                    if (isGroup) {
                        properties.put("page", "searchGroups");
                    } else {
                        properties.put("page", "searchContacts");
                    }
                    properties.put("itemsPerPage", Integer.toString(1000));
                    // The server numbers pages from 0, while callers number them from 1. For
                    // example, page 1 is sent as 0.
                    properties.put("pageNumber", Integer.toString(pageNumber - 1));
                    properties.put("name", startWith);
                    // parseSearchResults uses this value to size the reply. A second search posted
                    // before this reply arrives would change it.
                    searchPage = pageNumber;
                    transport.addTransaction(name, properties, responseHandler);
                }
            }
        });
    }

    /**
     * Common method for processing a server response.
     * The response is checked for a numeric result code and the appropriate callback is
     * launched.
     * 
     * @param data Server response as an array of bytes.
     */
    private void handleResponse(byte[] data) {
        String buffer = Helpers.byteArrayToString(data);

        DebugLog.debug1(8, "LMv1: Result len: ", String.valueOf(buffer.length()));
        DebugLog.debug1(32, "LMv1: Result data: ", buffer);

        // The response code is terminated by the first ':', space, CR or LF
        int codeEnd = buffer.indexOf(':');
        int spaceLoc = buffer.indexOf(' ');
        // A delimiter at index 0 is ignored by the > 0 test, so an empty code cannot come from a
        // leading space, CR or LF. A leading ':' still gives codeEnd 0.
        if ((spaceLoc > 0) && ((spaceLoc < codeEnd) || (codeEnd < 0))) {
            codeEnd = spaceLoc;
        }
        spaceLoc = buffer.indexOf('\r');
        if ((spaceLoc > 0) && ((spaceLoc < codeEnd) || (codeEnd < 0))) {
            codeEnd = spaceLoc;
        }
        spaceLoc = buffer.indexOf('\n');
        if ((spaceLoc > 0) && ((spaceLoc < codeEnd) || (codeEnd < 0))) {
            codeEnd = spaceLoc;
        }

        // Sanity check the extracted code string
        if (codeEnd < 0) {
            DebugLog.debug0(2, "LMv1: Could not find result code");
            listener.onResult(14);
            return;
        }

        DebugLog.debug3(8, "LMv1: Index: ", Integer.toString(codeEnd), ", substring: ", buffer.substring(0, codeEnd));

        int resultCode = 0;
        try {
            // Text that does not parse, including an empty code from a leading ':', becomes -1 and
            // falls through to the default branch.
            resultCode = Integer.parseInt(buffer.substring(0, codeEnd));
        } catch(NumberFormatException e) {
            DebugLog.debug1(2, "LMv1: ", e.toString());
            resultCode = -1;
        }
        DebugLog.debug1(8, "LMv1: Result Code: ", Integer.toString(resultCode));

        // Server result codes are mapped to listener error codes. Every code listed first reports
        // 0, meaning success, so any new success code must be added to that group.
        switch (resultCode) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 9:
            case 11:
            case 13:
            case 15:
            case 17:
            case 19:
            case 34:
            case 35:
            case 40:
                // These codes mean that the operation succeeded
                listener.onResult(0);
                break;
            case 26:
                DebugLog.debug0(2, "Authentication Problem");
                listener.onResult(2);
                break;
            case 7:
                // Only the search reply carries a body. Everything after the delimiter that ended
                // the code is handed over, starting with the result count.
                parseSearchResults(buffer.substring(codeEnd + 1));
                break;
            case 8:
                listener.onResult(13);
                break;
            case 22:
                listener.onResult(9);
                break;
            case 23:
                listener.onResult(7);
                break;
            case 24:
                listener.onResult(11);
                break;
            case 25:
                listener.onResult(8);
                break;
            case 29:
                listener.onResult(12);
                break;
            case 32:
                listener.onResult(10);
                break;
            case 33:
                listener.onResult(15);
                break;
            case 38:
                listener.onResult(16);
                break;
            case 47:
                listener.onResult(17);
                break;
            case 10:
            case 12:
            case 14:
            case 16:
            case 18:
            case 20:
            case 21:
                // All these errors mean that the operation failed
                listener.onResult(3);
                break;
            // Codes not listed here, including -1 from a parse failure, are reported as 4.
            default:
                // Unknown result code
                listener.onResult(4);
                break;
        }
    }
}
