/*
 * Sends contact and group list-management operations to a webservice and turns its replies into
 * listener callbacks. Each public operation posts an event to the event queue. When that event
 * runs, it checks the inherited active or enabled flag and whether the lower network layer is up,
 * and reports an error to the listener if either check fails. Otherwise it builds a typed request,
 * adds a fresh hex-encoded transaction nonce, has the codec pack it to JSON, and enqueues it on
 * the transport as a PackedRequest. Replies come back through the shared ResponseListener, which
 * sends successful payloads to parseResults and maps transport errors to result codes.
 */
package app.listmanagement;

import app.eventqueue.EventQueue;
import app.ptt.network.CryptoService;
import app.ptt.network.DebugLog;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.WebserviceCodec;
import app.transaction.TransactionProcessor;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.webservice.ContactsRequest;
import com.milalia.eptt.core.webservice.CreateGroupRequest;
import com.milalia.eptt.core.webservice.GroupMembersRequest;
import com.milalia.eptt.core.webservice.GroupRequest;
import com.milalia.eptt.core.webservice.SearchRequest;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

/**
 * List management over the v2 webservice API. Each request is packed into a JSON
 * webservice request carrying a transaction nonce and sent as a signed transaction.
 */
public final class ListManagementV2 extends ListManagerBase {

    /**
     * Failure codes the codec can report in a webservice failure; notifyFailure maps each one to a
     * listener result code. ERROR_CODE_UNKNOWN is also used when parsing fails and the codec holds
     * no last error.
     */
    private static int ERROR_CODE_AUTH = 2;
    private static int ERROR_CODE_NOT_FOUND = 3;
    private static int ERROR_CODE_LIMIT = 4;
    private static int ERROR_CODE_DUPLICATE = 5;
    private static int ERROR_CODE_INVALID_INPUT = 6;
    private static int ERROR_CODE_FORBIDDEN = 7;
    private static int ERROR_CODE_SERVER = 8;
    private static int ERROR_CODE_UNKNOWN = 9;

    /**
     * This value is stored on each PackedRequest so parseResults, which gets the transaction back,
     * can tell a search reply from the others. Only REQUEST_TYPE_SEARCH leads to onSearchResults.
     */
    private static int REQUEST_TYPE_DEFAULT = 0x1000;   // Used for all requests besides search
    private static int REQUEST_TYPE_SEARCH = 0x1001;

    /**
     * One instance is shared by every PackedRequest this object sends, so all replies and
     * transport errors go through the same parseResults and onError logic.
     */
    private ResponseListener responseListener = new ResponseListener();

    /** Packs requests and parses responses */
    private WebserviceCodec codec;

    /** Source of transaction nonces */
    private CryptoService nonceSource;

    /**
     * Here clock is only used to ask whether the lower layer is up. Queue, clock and transport go
     * to the superclass constructor, while the codec and nonce source are kept for building
     * requests.
     */
    public ListManagementV2(EventQueue queue,
                     NetworkInterface2 clock,
                     WebserviceCodec codec,
                     CryptoService nonceSource,
                     TransactionProcessor transport) {
        super(queue, clock, transport);
        this.codec = codec;
        this.nonceSource = nonceSource;
    }


    /** Send a deleteGroup request */
    @Override
    public void deleteGroup(final GroupList.Entry entry) {
        // Work is deferred to the event queue, so the checks below see the state at processing
        // time, not at call time, and the caller returns before anything is sent.
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                DebugLog.debug0(8, "LMv2: deleteGroup");
                // Group operations check the active flag, while contact and search operations
                // check enabled. A failed check reports error 33 with the operation name and sends
                // nothing.
                if (!active) {
                    listener.error(33, "deleteGroup");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    // A new nonce is drawn for each request when the event runs, so two calls with
                    // the same entry still produce distinct transactions.
                    WebserviceRequest webservice = new WebserviceRequest(
                            new GroupRequest("deleteGroup", entry.id),
                            Helpers.toHexString(nonceSource.getTransactionNonce()));
                    String json = codec.packWebserviceRequest(webservice);
                    PackedRequest trans = new PackedRequest(json);
                    // Any type other than REQUEST_TYPE_SEARCH makes parseResults report plain
                    // success, onResult(0), once the reply parses.
                    trans.type = REQUEST_TYPE_DEFAULT;
                    transport.enqueue(trans);
                }
            }
        });
    }

    /** Send an addContacts request for a single entry */
    @Override
    public void addContact(final ListManagementResponse.LmEntry entry) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                DebugLog.debug1(32, "LMv2: addContact: ", entry.name);
                if (!enabled) {
                    listener.error(33, "addContact");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    // A single contact goes through the same addContacts operation as the array
                    // form, sent as a one-element id array.
                    WebserviceRequest webservice = new WebserviceRequest(
                            new ContactsRequest("addContacts", new int[] { entry.id }),
                            Helpers.toHexString(nonceSource.getTransactionNonce()));
                    String json = codec.packWebserviceRequest(webservice);
                    PackedRequest trans = new PackedRequest(json);
                    trans.type = REQUEST_TYPE_DEFAULT;
                    transport.enqueue(trans);
                }
            }
        });
    }

    /** Send an addContacts request */
    @Override
    public void addContacts(final ListManagementResponse.LmEntry[] entries) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                DebugLog.debug0(8, "LMv2: addContacts");
                if (!enabled) {
                    listener.error(33, "addContacts");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    // Ids are copied in array order, so the request lists them in the order given.
                    // An empty entries array yields an empty id list.
                    int[] ids = new int[entries.length];
                    for (int i = 0; i < entries.length; i++) {
                        ids[i] = entries[i].id;
                    }
                    WebserviceRequest webservice = new WebserviceRequest(
                            new ContactsRequest("addContacts", ids),
                            Helpers.toHexString(nonceSource.getTransactionNonce()));
                    String json = codec.packWebserviceRequest(webservice);
                    PackedRequest trans = new PackedRequest(json);
                    trans.type = REQUEST_TYPE_DEFAULT;
                    transport.enqueue(trans);
                }
            }
        });
    }

    /** Send a request creating a personal group */
    @Override
    public void createPersonalGroup(final String name, final ContactList.Entry[] entries) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                DebugLog.debug0(8, "LMv2: createPersonalGroup");
                if (!active) {
                    listener.error(33, "createPersonalGroup");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    // A null entries array is accepted here and becomes a zero-length id list.
                    int count = entries != null ? entries.length : 0;
                    int[] ids = new int[count];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = entries[i].id;
                    }
                    // The true flag is what separates this from createMemberGroup, which sends the
                    // same request with false.
                    WebserviceRequest webservice = new WebserviceRequest(
                            new CreateGroupRequest(true, name, ids),
                            Helpers.toHexString(nonceSource.getTransactionNonce()));
                    String json = codec.packWebserviceRequest(webservice);
                    PackedRequest trans = new PackedRequest(json);
                    trans.type = REQUEST_TYPE_DEFAULT;
                    transport.enqueue(trans);
                }
            }
        });
    }

    /** Send a deleteContacts request */
    @Override
    public void deleteContacts(final ContactList.Entry[] entries) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                DebugLog.debug0(8, "LMv2: deleteContacts");
                if (!enabled) {
                    listener.error(33, "deleteContacts");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    // Contact ids are taken from each entry's id field in order. An empty array
                    // sends a deleteContacts request with no ids.
                    int[] ids = new int[entries.length];
                    for (int i = 0; i < entries.length; i++) {
                        ids[i] = entries[i].id;
                    }
                    WebserviceRequest webservice = new WebserviceRequest(
                            new ContactsRequest("deleteContacts", ids),
                            Helpers.toHexString(nonceSource.getTransactionNonce()));
                    String json = codec.packWebserviceRequest(webservice);
                    PackedRequest trans = new PackedRequest(json);
                    trans.type = REQUEST_TYPE_DEFAULT;
                    transport.enqueue(trans);
                }
            }
        });
    }


    /** Send a hideGroup request */
    @Override
    public void hideGroup(final GroupList.Entry entry) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                DebugLog.debug0(8, "LMv2: hideGroup");
                if (!active) {
                    listener.error(33, "hideGroup");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    // Single-group operations send only the group's id, in a GroupRequest named
                    // after the operation.
                    WebserviceRequest webservice = new WebserviceRequest(
                            new GroupRequest("hideGroup", entry.id),
                            Helpers.toHexString(nonceSource.getTransactionNonce()));
                    String json = codec.packWebserviceRequest(webservice);
                    PackedRequest trans = new PackedRequest(json);
                    trans.type = REQUEST_TYPE_DEFAULT;
                    transport.enqueue(trans);
                }
            }
        });
    }

    /** Send a request creating a member group */
    @Override
    public void createMemberGroup(final String name, final ContactList.Entry[] entries) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                DebugLog.debug0(8, "LMv2: createMemberGroup");
                if (!active) {
                    listener.error(33, "createMemberGroup");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    int count = entries != null ? entries.length : 0;
                    int[] ids = new int[count];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = entries[i].id;
                    }
                    // This matches createPersonalGroup except that the first CreateGroupRequest
                    // argument is false.
                    WebserviceRequest webservice = new WebserviceRequest(
                            new CreateGroupRequest(false, name, ids),
                            Helpers.toHexString(nonceSource.getTransactionNonce()));
                    String json = codec.packWebserviceRequest(webservice);
                    PackedRequest trans = new PackedRequest(json);
                    trans.type = REQUEST_TYPE_DEFAULT;
                    transport.enqueue(trans);
                }
            }
        });
    }

    /** Send an addGroup request */
    @Override
    public void addGroup(final ListManagementResponse.LmEntry entry) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                DebugLog.debug0(8, "LMv2: addGroup");
                if (!active) {
                    listener.error(33, "addGroup");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    WebserviceRequest webservice = new WebserviceRequest(
                            new GroupRequest("addGroup", entry.id),
                            Helpers.toHexString(nonceSource.getTransactionNonce()));
                    String json = codec.packWebserviceRequest(webservice);
                    PackedRequest trans = new PackedRequest(json);
                    trans.type = REQUEST_TYPE_DEFAULT;
                    transport.enqueue(trans);
                }
            }
        });
    }

    /** Send an addMembersToGroup request */
    @Override
    public void addContactsToGroup(final GroupList.Entry group, final ContactList.Entry[] entries) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                DebugLog.debug0(8, "LMv2: addMembersToGroup");
                if (!active) {
                    listener.error(33, "addMembersToGroup");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    int[] ids = new int[entries.length];
                    for (int i = 0; i < entries.length; i++) {
                        ids[i] = entries[i].id;
                    }
                    // The group id and all member ids travel together in one GroupMembersRequest,
                    // so a single transaction covers every listed contact.
                    WebserviceRequest webservice = new WebserviceRequest(
                        new GroupMembersRequest("addMembersToGroup", group.id, ids),
                        Helpers.toHexString(nonceSource.getTransactionNonce()));
                    String json = codec.packWebserviceRequest(webservice);
                    PackedRequest trans = new PackedRequest(json);
                    trans.type = REQUEST_TYPE_DEFAULT;
                    transport.enqueue(trans);
                }
            }
        });
    }

    /** Send a removeGroup request */
    @Override
    public void removeGroup(final GroupList.Entry entry) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                DebugLog.debug0(8, "LMv2: removeGroup");
                if (!active) {
                    listener.error(33, "removeGroup");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    WebserviceRequest webservice = new WebserviceRequest(
                            new GroupRequest("removeGroup", entry.id),
                            Helpers.toHexString(nonceSource.getTransactionNonce()));
                    String json = codec.packWebserviceRequest(webservice);
                    PackedRequest trans = new PackedRequest(json);
                    trans.type = REQUEST_TYPE_DEFAULT;
                    transport.enqueue(trans);
                }
            }
        });
    }

    /** Send a deleteMembersFromGroup request */
    @Override
    public void deleteGroupMembers(final GroupList.Entry group, final GroupMemberList.Entry[] entries) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                DebugLog.debug0(8, "LMv2: deleteMembersFromGroup");
                if (!active) {
                    listener.error(33, "deleteMembersFromGroup");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    int[] ids = new int[entries.length];
                    for (int i = 0; i < entries.length; i++) {
                        // Group members are identified by userId rather than id, unlike the
                        // contact-based operations above.
                        ids[i] = entries[i].userId;
                    }
                    WebserviceRequest webservice = new WebserviceRequest(
                        new GroupMembersRequest("deleteMembersFromGroup", group.id, ids),
                        Helpers.toHexString(nonceSource.getTransactionNonce()));
                    String json = codec.packWebserviceRequest(webservice);
                    PackedRequest trans = new PackedRequest(json);
                    trans.type = REQUEST_TYPE_DEFAULT;
                    transport.enqueue(trans);
                }
            }
        });
    }

    /**
     * Search for the string pattern.
     *
     * @param searchGroups - search for groups (true) or contacts (false)?
     * @param searchString - value to search for
     * @param pageNumber - page number for the result
     */
    @Override
    public void search(final boolean searchGroups, final String searchString, final int pageNumber) {
        queue.post(new EventQueue.Event() {
            @Override
            public void process() {
                DebugLog.debug3(32, "LMv2: search: group=", searchGroups, " value=", searchString);
                if (!enabled) {
                    listener.error(33, "addContact");
                } else if (!clock.isLowerLayerUp(false)) {
                    listener.error(19, null);
                } else {
                    // The first SearchRequest argument is the negation of searchGroups, so it is
                    // true when contacts are searched. For example, search(true, "x", 1) passes
                    // false, "x", 1.
                    WebserviceRequest webservice = new WebserviceRequest(
                            new SearchRequest(!searchGroups, searchString, pageNumber),
                            Helpers.toHexString(nonceSource.getTransactionNonce()));
                    String json = codec.packWebserviceRequest(webservice);
                    PackedRequest trans = new PackedRequest(json);
                    // Tagging the transaction as a search is what makes parseResults call
                    // onSearchResults instead of onResult(0).
                    trans.type = REQUEST_TYPE_SEARCH;
                    transport.enqueue(trans);
                }
            }
        });
    }

    public void onNetworkChanged(boolean up) {
    }

    /** Parse results from the server and notify the listener of the result */
    private void parseResults(TransactionProcessor.Transaction trans, byte[] data) {
        // No charset is given to the String constructor, so the reply is decoded with the platform
        // default charset.
        String response = new String(data);
        DebugLog.debug1(32, "LMv2: parseResults: ", response);

        String error = null;
        ListManagementResponse lmr = null;
        // Any exception from the codec is logged and its text kept as the error description. lmr
        // stays null, so the failure branch below runs.
        try {
            lmr = codec.parseListManagerResponse(response);
        } catch (Exception e) {
            DebugLog.exception(e);
            error = e.toString();
        }

        if (lmr == null) {
            // No usable response: report the codec's last webservice error, if any
            WebserviceFailureResponse.Failure err = codec.getLastError();
            // Without a codec error, the code falls back to ERROR_CODE_UNKNOWN, which
            // notifyFailure maps to 14. If the codec returned null without throwing, the
            // description passed on is null.
            int code = err != null ? err.code : ERROR_CODE_UNKNOWN;
            notifyFailure(code, error);
        } else if (trans.type == REQUEST_TYPE_SEARCH) {
            DebugLog.debug2(32, "LMv2: Got ", lmr.totalResults, " results");
            // A positive total with a null results array is treated as no results. For example,
            // totalResults 5 with null results logs the warning and reports 0, the page number and
            // null. A total of 0 or less passes through even when results is null.
            if (lmr.totalResults <= 0 || lmr.results != null) {
                // Iterate the list so we can output some debugging information.
                for (int i = 0; lmr.results != null && i < lmr.results.length; i++) {
                    DebugLog.debug1(32, "LMv2: ", lmr.results[i].name);
                }
            } else {
                DebugLog.debug0(2, "LMv2: results array null");
                lmr.totalResults = 0;
            }
            // The listener gets the possibly corrected total along with the page number taken from
            // the parsed response.
            listener.onSearchResults(lmr.totalResults, lmr.pageNumber, lmr.results);
        } else {
            // Notify the listener of result success
            listener.onResult(0);
        }
    }

    /**
     * Notify the listener of a failure code from the server.  For unknown errors, notify
     * the listener code 14.
     *
     * @param code - failure code from server
     * @param error - error description, may be null
     */
    private void notifyFailure(int code, String error) {
        DebugLog.debug3(1, "LMv2: code: ", code, ": ", error);
        // Each branch tests one server failure code. For example, a code of 3
        // (ERROR_CODE_NOT_FOUND) yields onResult(7), and any code outside 2 to 8, including
        // ERROR_CODE_UNKNOWN, yields 14.
        if (code == ERROR_CODE_AUTH) {
            listener.onResult(3);
        } else if (code == ERROR_CODE_NOT_FOUND) {
            listener.onResult(7);
        } else if (code == ERROR_CODE_LIMIT) {
            listener.onResult(8);
        } else if (code == ERROR_CODE_DUPLICATE) {
            listener.onResult(9);
        } else if (code == ERROR_CODE_INVALID_INPUT) {
            listener.onResult(11);
        } else if (code == ERROR_CODE_FORBIDDEN) {
            listener.onResult(17);
        } else if (code == ERROR_CODE_SERVER) {
            listener.onResult(13);
        } else {
            listener.onResult(14);
        }
    }

    /** Transaction carrying a packed webservice request. */
    private final class PackedRequest extends TransactionProcessor.SignedTransaction {
        PackedRequest(String data) {
            // Every request carries this manager's name and sends its reply to the shared
            // responseListener, so responses reach parseResults of the instance that sent them.
            super(ListManagementV2.this.name, data, ListManagementV2.this.responseListener);
        }
        @Override // SignedTransaction
        protected boolean isVersion3() {
            return true;
        }
    }

    /** Internal class used for processing responses from the list management server */
    private final class ResponseListener implements TransactionProcessor.TransactionListener {

        @Override
        public void onResponse(TransactionProcessor.Transaction trans, byte[] data) {
            // Successful transport replies go to parseResults with their transaction, whose type
            // field decides between search results and plain success.
            parseResults(trans, data);
        }

        @Override
        public void onError(TransactionProcessor.Transaction trans, int code, String error) {
            // Transport error codes use a mapping separate from the server failure codes in
            // notifyFailure. Codes 3, 4 and 7 become onResult(2), code 6 produces no callback, and
            // any other code becomes onResult(14).
            DebugLog.debug3(1, "LMv2: error: ", code, ": ", error);
            if (code == 6) {
                // Error code 6 is not reported to the listener.
            } else if (code == 3 || code == 4 || code == 7) {
                listener.onResult(2);
            } else {
                listener.onResult(14);
            }
        }
    }
}
