/*
 * Keeps in-memory copies of a contact list, a group list, per-group member lists and an ad hoc
 * member list, backs them with files in a WebserviceClient store, and refreshes them from a server
 * through ListRequester. A small state machine (idle, load, store, fetch) runs one operation at a
 * time: only IdleState starts work, and each completion handler returns to idle and calls
 * processQueues to start the next job. Three queues drive it: loadRequests (file reads),
 * fetchRequests (server fetches) and userLoadRequests (callers waiting for a list). File results
 * go through the EventQueue before the state sees them, while fetch results reach the state
 * directly. Listeners are told of delivered lists, failures and every state change.
 */
package app.listcache;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;

import app.eventqueue.EventQueue;
import app.floor.proto.EpttProtocol;
import app.list.ListRequester;
import app.ptt.network.CryptoService;
import app.ptt.network.DebugLog;
import app.ptt.network.TaskProcessor;
import app.ptt.network.TimerService;
import app.ptt.network.WebserviceClient;
import app.ptt.network.WebserviceCodec;
import app.transaction.TransactionProcessor;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public final class ListCache {
	/**
	 * onFetchFailed receives an error code followed by the list type and id that failed.
	 */
	public interface ListListener {
		public void onListLoaded(List list);
		public void onFetchFailed(int err, int type, int id);
		public void onStateChanged(int newState);
	}

	private WebserviceClient fileStore;
	private TaskProcessor processor;
	private WebserviceCodec parser;
	private TransactionProcessor transport;
	private EventQueue taskQueue = null;
	/**
	 * Listeners are called in the order they were added, always by iterating this Vector directly.
	 */
	private Vector<ListListener> listeners = new Vector<ListListener>();
	private ContactList contactList = null;
	private GroupList groupList = null;
	private GroupMemberList adhocList = null;
	/**
	 * Keyed by group id. Besides loaded and fetched lists, this can hold temporary lists that
	 * processQueues creates while a fetch is pending; the flush timer removes entries whose
	 * dirtyState is 0.
	 */
	private Hashtable<Integer, GroupMemberList> groupMemberLists = new Hashtable<Integer, GroupMemberList>(3);
	/**
	 * Rows accepted by queueAdhocRows and waiting for processAdhocRows to apply them to adhocList.
	 */
	private Vector<EpttProtocol.ListListener.ListEntry> adhocRows = new Vector<EpttProtocol.ListListener.ListEntry>();
	private IdleState idleState = new IdleState();
	private LoadState loadState = new LoadState();
	private StoreState storeState = new StoreState();
	private FetchState fetchState = new FetchState();
	/**
	 * Replaced only through changeState, which also notifies listeners.
	 */
	private State state = idleState;
	private TimerService timer;
	
	/**
	 * Set by onTokenReceived, cleared by reset and reported by getDebugInfo.
	 */
	private int newToken = 0;
	private boolean tokenDirty = false;
	/**
	 * Identify the list of the operation in progress and are -1 after it ends. For types 0 and 1
	 * the gid is set equal to the type, so a contact list load has currentGid 0.
	 */
	private int currentType = 0;
	private int currentGid = 0;
	/**
	 * Set by configure once a usable URL and user are given and cleared by stop; processQueues
	 * starts no fetch while it is false.
	 */
	private boolean configured = false;
	
	private Vector<Request> userLoadRequests = new Vector<Request>(3);
	private Vector<Request> loadRequests = new Vector<Request>(3);
	
	/**
	 * All request lookups match the same way: the type must be equal, and the id is compared only
	 * for type 3. version is used only by fetch requests, where LoadState compares it with the
	 * version it read from file.
	 */
	private static final class Request {
		public int type;
		public int id;
		public int version;
	}
	
	private ListRequester listFetcher = null;
	/**
	 * Below 5, a member list at version 0 is bumped to version 1; at 5 and above, LoadState checks
	 * loaded member lists for missing user ids.
	 */
	private int serverVersion = 3;
	private Vector<Request> fetchRequests = new Vector<Request>(3);

	// states: 0 idle, 1 load, 2 store, 5 fetch
	private abstract static class State {
		public abstract int stateId();
		public boolean fetchList(int type, int id) {
			DebugLog.debug2(2, "LC: State(", this.stateId(), ") ignore fetchList");
			return false;
		}
		public boolean loadList(int type, int id) {
			DebugLog.debug5(2, "LC: State(", this.stateId(), ") ignore loadList: ",
					Integer.toString(type), ":", Integer.toString(id));
			return false;
		}
		public void onLoadComplete(byte[] data) {
			DebugLog.debug2(8, "LC: State(", this.stateId(), ") ignore loadFileComplete");
		}
		public void onDbError(int err, String reason) {
			DebugLog.debug2(8, "LC: State(", this.stateId(), ") ignore dbError");
		}
		public void onListFetched(List list) {
			DebugLog.debug2(8, "LC: State(", this.stateId(), ") ignore listFetched");
		}
		public boolean storeList(List list) {
			DebugLog.debug2(2, "LC: State(", this.stateId(), ") ignore storeList");
			return false;
		}
		public void onStoreComplete() {
			DebugLog.debug2(8, "LC: State(", this.stateId(), ") ignore storeFileComplete");
		}
		public void onFetchError(int err, String reason){
			DebugLog.debug2(8, "LC: State(", this.stateId(), ") ignore fetchError");
		}
	}
	
	private final class StoreCompleteTask extends EventQueue.Event {
		@Override
		public void process() {
			// Reads state when the queued event runs, so the state current at that moment handles
			// the completion.
			state.onStoreComplete();
		}
	}

	private final class DbErrorTask extends EventQueue.Event {
		private int errorCode;
		private String errorMessage;
		DbErrorTask(int errorCode, String msg) {
			this.errorCode = errorCode;
			this.errorMessage = msg;
		}
		@Override
		public void process() {
			DebugLog.debug3(8, "LC: State(", state.stateId(), "): dbError: ", errorCode);
			state.onDbError(errorCode, errorMessage);
		}			
	}

	/**
	 * Delivery is deferred through taskQueue, so listeners get the list after processQueues has
	 * returned.
	 */
	private final class ListDelivery extends EventQueue.Event {
		private List list;
		ListDelivery(List list) {
			this.list = list;
		}
		
		@Override
		public void process() {
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				ListListener listener = (ListListener)it.next();
				listener.onListLoaded(list);
			}
		}
	}

	private final class LoadDataTask extends EventQueue.Event {
		private byte[] data;
		LoadDataTask(byte[] data) {
			this.data = data;
		}
		@Override
		public void process() {
			state.onLoadComplete(data);
		}
	}

	/**
	 * Turns file store callbacks into queued events: a read result, an error, or a finished write.
	 */
	private final class DbObserver implements WebserviceClient.WebserviceClientListener {
		@Override
		public void onResponse(byte[] data) {
			taskQueue.post(new LoadDataTask(data));
		}
		@Override
		public void error(int err, String reason) {
			DebugLog.debug3(2, "LC.DbObserver.error: ", String.valueOf(err), ": ", reason);
			taskQueue.post(new DbErrorTask(err, reason));
		}
		@Override
		public void onComplete() {
			taskQueue.post(new StoreCompleteTask());
		}
	}

	/**
	 * Unlike DbObserver, this calls the state directly without going through taskQueue.
	 */
	private final class FetchCallback implements ListRequester.ListCallback {
		@Override
		public void onList(List list) {
			state.onListFetched(list);
		}
		@Override
		public void error(int err, String reason) {
			state.onFetchError(err, reason);
		}
	}

	/**
	 * On expiry, drops member lists with dirtyState 0 and keeps unsaved (1) and failed (2) ones,
	 * so no unsaved data is lost.
	 */
	private final class FlushTimerTask extends TimerService.TimerTask2 {
		FlushTimerTask() {
			this.name = "Flush Timer";
		}
		@Override
		public void expired() {
			DebugLog.debug0(8, "LC: Flush list cache");
			Enumeration en = groupMemberLists.keys();
			while (en.hasMoreElements()) {
				Integer key = (Integer)en.nextElement();
				GroupMemberList list = groupMemberLists.get(key);
				if (list.dirtyState == 0) {
					DebugLog.debug4(32, "LC: Flush list ", list.name, "(", Integer.toString(list.id), ")");
					groupMemberLists.remove(key);
				}
			}
		}
	}

	/**
	 * A single task instance, scheduled again after every member list that is loaded or fetched.
	 */
	private FlushTimerTask flushTask = new FlushTimerTask();

	private final class FetchState extends State {
		@Override
		public int stateId() {
			return 5;
		}
		
		@Override
		public void onListFetched(List list) {
			DebugLog.debug6(32, "LC: FetchState listFetched: ", list.name, " (", currentType, ":", currentGid, ")");
			// On a mismatch, the fetch request is neither removed nor satisfied. After the return
			// to idle, processQueues finds it still at the head of fetchRequests and starts the
			// same fetch again.
			if (list.type != currentType) {
				DebugLog.debug3(2, "LC: Warning fetch list type does not match currentType: ", list.type, " != ", currentType);
			} else if (list.type == 3 && ((GroupMemberList)list).id != currentGid) {
				DebugLog.debug3(2, "LC: Warning fetch list id does not match currentGid: ", ((GroupMemberList)list).id, " != ", currentGid);
			} else {
				// Success if the list id and type matches what we expected
				removeFetchRequest(currentType, currentGid);
				// deliver the fetched list to the listeners
				queueUserLoad(currentType, currentGid);
				// mark the list unsaved so it gets stored
				list.dirtyState = 1;
				if (currentType == 0 && list instanceof ContactList) {
					contactList = (ContactList)list;
				} else if (currentType == 1 && list instanceof GroupList) {
					groupList = (GroupList)list;						
				} else { /* GROUPMEMBER */
					// processQueues withholds any non-temporary member list at version 0 as a
					// placeholder, so a real list from an older server gets version 1 in order to
					// be delivered.
					if (list.version == 0 && serverVersion < 5) {
						DebugLog.debug1(2, "LC: List is bad. Fix it. version==0, id=", currentGid);
						list.version = 1;
					}
					GroupMemberList memberList = (GroupMemberList)list;
					// Replaces any earlier copy, including a temporary list made while this fetch
					// was pending.
					GroupMemberList prevList = getGroupMemberList(memberList.id);
					if (prevList != null) {
						removeGroupMemberList(prevList.id);
					}
					groupMemberLists.put(memberList.id, memberList);
				}
				if (currentType == 3) {
					timer.schedule(flushTask, 300000 /* 5 minutes */);
				}
			} // finished list processing
			// successs or fail. its done.
			currentType = -1;
			currentGid = -1;
			changeState(0);
			processQueues();
		}

		@Override
		public void onFetchError(int err, String reason) {
			DebugLog.debug3(1, "LC: FetchError: ", Integer.toString(err), ": ", reason);
			int connState = transport.getState();
			if (connState == 3 ||
					connState == 2) {
				// the transport is pausing or paused; keep the fetch requests queued
				DebugLog.debug0(2, "LC: TP pausing or paused in fetch error. ignore and wait for unpause");
			} else {
				// drop the fetch request
				removeFetchRequest(currentType, currentGid);
				// any failed userLoadRequest needs to be sent onto the listeners
				if (hasUserLoadRequest(currentType, currentGid) == true) {
					removeUserLoadRequest(currentType, currentGid);
					// Error code mapping: an incoming err of 5 is reported as 0, and any other
					// value, such as 3, is reported as 5.
					int cerr = 5;
					if (err == 5) {
						cerr = 0;
					}
					Iterator it = listeners.iterator();
					while(it.hasNext()) {
						ListListener listener = (ListListener)it.next();
						listener.onFetchFailed(cerr, currentType, currentGid);
					}
				}
			}
			// successs or fail. its done.
			currentType = -1;
			currentGid = -1;
			changeState(0);
			processQueues();
		}
	}

	private final class StoreState extends State {
		@Override
		public int stateId() {
			return 2;
		}
		
		@Override
		public void onStoreComplete() {
			DebugLog.debug3(8, "LC: storeFileComplete type=", currentType, ", gid=", currentGid);
			// Marks the list just written as saved; any type other than 0 or 1 is looked up by
			// currentGid.
			if (currentType == 0) {
				if (contactList != null) {
					contactList.dirtyState = 0;
				}
			} else if (currentType == 1) {
				if (groupList != null) {
					groupList.dirtyState = 0;
				}
			} else {
				GroupMemberList list = getGroupMemberList(currentGid);
				if (list != null) {
					list.dirtyState = 0;
				}
			}
			currentType = -1;
			currentGid = -1;
			changeState(0);
			processQueues();
		}
		
		@Override
		public void onDbError(int err, String reason) {
			DebugLog.debug3(1, "LC: StoreState Error: ", Integer.toString(err), ": ", reason);
			// dirtyState 2 marks a failed store; processQueues stores only lists at 1, so such a
			// list is not written again until it is fetched anew.
			if (currentType == 0 && contactList != null) {
				contactList.dirtyState = 2;
			} else if (currentType == 1 && groupList != null) {
				groupList.dirtyState = 2;
			} else {
				GroupMemberList list = getGroupMemberList(currentGid);
				if (list != null) {
					list.dirtyState = 2;
				}
			}
			// Listeners hear of the failure, with code 2, only when err is 1.
			if (err == 1) {
				Iterator it = listeners.iterator();
				while (it.hasNext()) {
					ListListener listener = (ListListener)it.next();
					listener.onFetchFailed(2, currentType, currentGid);
				}
			}
			currentType = -1;
			currentGid = -1;
			changeState(0);
			processQueues();
		}
		
	}

	private final class LoadState extends State {
		@Override
		public int stateId() {
			return 1;
		}
		
		@Override
		public void onDbError(int err, String reason) {
			DebugLog.debug3(1, "LC: LoadState Error: ", Integer.toString(err), ": ", reason);
			// "remove" request. effectively dropped even if we don't expect it to work.
			removeLoadRequest(currentType, currentGid);
			// fetch the list instead
			queueFetch(currentType, currentGid, 0);			
			currentType = -1;
			currentGid = -1;
			changeState(0);
			processQueues();
		}
		
		@Override
		public void onLoadComplete(byte[] data) {
			// The bytes are decoded with the platform default charset and parsed as the expected
			// type.
			List list =	parser.parseListFile(new String(data), currentType);
			if (list == null) {
				// the file could not be parsed. remove any load requests and try to fetch instead.
				removeLoadRequest(currentType, currentGid);
				queueFetch(currentType, currentGid, 0);
				currentType = -1;
				currentGid = -1;
				changeState(0);
				processQueues();
			} else if (list.type != currentType || 
					(list.type == 3 && ((GroupMemberList)list).id != currentGid)) {
				// We got a list other than the one we expected.
				removeLoadRequest(currentType, currentGid);
				queueFetch(currentType, currentGid, 0);
				DebugLog.debug7(1, "LC: Got different list than we expected, type:", list.type, "!=",
						currentType, ", gid:", list.type == 3 ? ((GroupMemberList)list).id : list.type,
								"!=", currentGid);
				currentType = -1;
				currentGid = -1;
				changeState(0);
				processQueues();
			} else {
				boolean badList = false;
				// Success if the list file id and type matches what we expected
				removeLoadRequest(currentType, currentGid);
				// A list read from file matches the stored copy, so it needs no store.
				list.dirtyState = 0;
				// drop a pending fetch for the version that was just loaded
				Request fetchReq = findFetchRequest(currentType, currentGid);
				if (fetchReq != null && fetchReq.version == list.version) {
					DebugLog.debug5(8, "LC: Cancel fetchRequest for list ", currentType, ":", currentGid, " because we loaded current version ", list.version);
					removeFetchRequest(currentType, currentGid);
				}				
				int id;
				if (currentType == 0 && list instanceof ContactList) {
					id = currentType;
					contactList = (ContactList)list;
				} else if (currentType == 1 && list instanceof GroupList){
					id = currentType;
					groupList = (GroupList)list;						
				} else { /* GROUPMEMBER */
					if (list.version == 0 && serverVersion < 5) {
						DebugLog.debug1(2, "LC: List is bad. Fix it. version==0, id=", currentGid);
						list.version = 1;
					}
					GroupMemberList memberList = (GroupMemberList)list;
					id = memberList.id;
					// From server version 5, a member list whose first entry has user id 0 counts
					// as bad, unless the group list says the group has initiateType 3.
					if (serverVersion >= 5) {
						GroupMemberList.Entry entry = memberList.getEntry(0);
						if (entry != null && entry.userId == 0) {
							badList = true;
							if (groupList != null) {
								GroupList.Entry groupEntry = groupList.getEntryByGid(id);
								if (groupEntry != null && groupEntry.initiateType == 3) {
									badList = false;
								}
							}
						}
					}
					// A bad list is not cached; its file is deleted and the list is queued again
					// for both loading and delivery.
					if (badList) {
						// the list has no user ids; delete its file and load it again
						DebugLog.debug2(2, "LC: No UserIDs in group member list, gid=", id, ". Dump and re-fetch");
						fileStore.deleteFile(fileNameFor(list) + ".txt");
						queueLoad(3, id);
						queueUserLoad(3, id);
					} else {
						groupMemberLists.put(id, memberList);
					}
				}
				DebugLog.debug5(32, "LC: ListData: ", list.name, "(", id, "), version=", list.version);
				if (currentType == 3) {
					timer.schedule(flushTask, 300000 /* 5 minutes */);
				}
				currentType = -1;
				currentGid = -1;
				changeState(0);
				processQueues();
			}
		}

	}

	/**
	 * The only state that starts work. Each start sets currentType and currentGid, then switches
	 * state before issuing the request, so that the result is handled by the matching state.
	 */
	private final class IdleState extends State {
		@Override
		public int stateId() {
			return 0;
		}
		
		@Override
		public boolean fetchList(int type, int id){
			DebugLog.debug3(8, "LC: IdleState fetchList: ",
					Integer.toString(type), ":", Integer.toString(id));
			currentType = type;
			if (type == 0 || type == 1) {
				currentGid = type;
			} else {
				currentGid = id;
			}

			changeState(5);

			// If the fetch is refused, the cache goes back to idle; the fetch request stays
			// queued.
			if (listFetcher.requestList(type, id) == false) {
				currentType = -1;
				currentGid = -1;
				changeState(0);
				return false;
			}
			return true;
		}

		@Override
		public boolean loadList(int type, int id) {
			DebugLog.debug3(8, "LC: IdleState loadList: ",
					Integer.toString(type), ":", Integer.toString(id));
			currentType = type;
			if (type == 0 || type == 1) {
				currentGid = type;
			} else {
				currentGid = id;
			}

			// The state must be LoadState before the read, because the queued LoadDataTask or
			// DbErrorTask goes to whichever state is current when it runs.
			changeState(1);

			// The read's result comes back through DbObserver.onResponse.
			fileStore.readFile(listFileName(type, id) + ".txt");
			return true;
		}

		@Override
		public boolean storeList(List list) {
			// The file name comes from the list's own type and id; a type 0 or 1 list uses its
			// type as currentGid.
			String fname = fileNameFor(list);
			currentType = list.type;
			DebugLog.debug4(8, "LC: IdleState storeList: ",
					fname, "(", currentType, ")");
			if (list instanceof GroupMemberList) {
				currentGid = ((GroupMemberList)list).id;
			} else {
				currentGid = list.type;
			}
	
			changeState(2);

			String data = parser.packListFile(list);
			DebugLog.debug1(32, "LC: packed list data: ", data);
			// A null pack or a refused write marks the list failed (2), so processQueues does not
			// try to store it again in a loop.
			if (data == null || fileStore.writeFile(fname + ".txt", data.getBytes()) == false) {
				DebugLog.debug0(1, "LC: Failed to packList");
				list.dirtyState = 2;
				currentType = -1;
				currentGid = -1;
				changeState(0);
				return false;
			}
			return true;
		}
		
	}

	/**
	 * Registers DbObserver with the file store and builds the ListRequester from the same codec,
	 * crypto service and transport, with FetchCallback as its callback.
	 */
	public ListCache(EventQueue taskQueue, WebserviceClient fileStore, 
			TaskProcessor processor, TimerService timer, CryptoService crypto, WebserviceCodec ws, TransactionProcessor transport) {
		this.taskQueue = taskQueue;
		this.fileStore = fileStore;
		this.processor = processor;
		this.timer = timer;
		this.parser = ws;
		this.transport = transport;
		fileStore.registerListener(new DbObserver());
		listFetcher = new ListRequester(ws, crypto, transport);
		listFetcher.setCallback(new FetchCallback());
	}

	/**
	 * Adds nothing if a matching load request is already queued; the same holds in queueUserLoad.
	 */
	private void queueLoad(int list, int gid) {
		if (hasLoadRequest(list, gid) == false) {
			Request request = new Request();
			request.type = list;
			request.id = gid;
			loadRequests.add(request);
		}		
	}

	private void queueUserLoad(int list, int gid) {
		if (hasUserLoadRequest(list, gid) == false) {
			Request request = new Request();
			request.type = list;
			request.id = gid;
			userLoadRequests.add(request);
		}
	}
	
	/**
	 * Hands lists that are in memory to pending user requests. If idle, then
	 * starts the next load, else the next fetch, else answers the remaining
	 * user requests and stores the next unsaved list.
	 */
	private void processQueues() {
		DebugLog.debug0(8, "LC: process");
		// Copied to an array because the loop below removes entries from userLoadRequests.
		Request[] reqs = userLoadRequests.toArray(new Request[userLoadRequests.size()]);
		// deliver lists that are in memory for the user requests
		for (Request req : reqs) {
			List list = null;
			boolean fake = false;
			if (req.type == 0) {
				list = contactList;
			} else if (req.type == 1) {
				list = groupList;
			} else /* GROUPMEMBERS */ {
				list = getGroupMemberList(req.id);
				// a group member list that is not here yet but is being fetched
				// gets a temporary list that is sent on already
				if (list == null && findFetchRequest(req.type, req.id) != null) {
					DebugLog.debug0(8, "LC: create temp list for group members");
					fake = true;
					GroupMemberList member = new GroupMemberList();
					member.id = req.id;
					if (groupList != null) {
						GroupList.Entry groupEntry = groupList.getEntryByGid(member.id);
						if (groupEntry != null) {
							member.name = groupEntry.name;
						} else {
							member.name = "Unknown";
						}
					} else {
						member.name = "Unknown";
					}
					member.dirtyState = 0;
					groupMemberLists.put(req.id, member);
					list = member;
				}
				// A real, non-temporary member list at version 0 is treated as not present.
				if (fake == false && list != null && list.version == 0) {
					DebugLog.debug0(2, "LC: Bug7324 skip fake list");
					list = null;
				}
			}
			if (list != null) {
				// the list is in memory; drop its pending load and, unless a fetch is pending, the user request
				if (fake == false) {
					if (hasLoadRequest(req.type, req.id)) {
						removeLoadRequest(req.type, req.id);
					}
					// While a fetch is still pending the user request stays queued, so listeners
					// get the list now and again once the fetch completes. For example, a
					// temporary list is delivered first and the fetched list afterwards.
					if (findFetchRequest(req.type, req.id) == null) {
						userLoadRequests.remove(req);
					}
				}
				taskQueue.post(new ListDelivery(list));
			}
		}
		// if nothing is going on, do or queue the loads or fetches
		if (getState() != 0) {
			DebugLog.debug1(2, "LC: ListCache not idle: ", String.valueOf(getState()));
			return;
		} else if (loadRequests.size() > 0) {
			Request loadReq = loadRequests.firstElement();
			DebugLog.debug3(8, "LC: Need to load list ", loadReq.type, ":", loadReq.id);
			if (state.loadList(loadReq.type, loadReq.id) == false) {
				DebugLog.debug0(1, "LC: Aieee! LC already busy!");				
			}
			return;
		} else if (configured == false) {
			// keep unfulfilled requests until we are configured and need to make fetch requests
			DebugLog.debug0(8, "LC: no config yet.");
			return;
		} else if (fetchRequests.size() > 0) {
			DebugLog.debug0(8, "LC: process fetchRequests");
			Request fetchReq = fetchRequests.firstElement();
			if (state.fetchList(fetchReq.type, fetchReq.id) == false) {
				DebugLog.debug0(1, "LC: Aieee! LC already busy!");				
			}
			return;
		}
		// answer the remaining user requests with the list or a failure
		while (userLoadRequests.size() > 0) {
			Request req = userLoadRequests.firstElement();
			userLoadRequests.remove(req);
			DebugLog.debug3(8, "LC: process userLoadRequest: ", req.type, ":", req.id);
			List list = null;

			if (req.type == 0) {
				list = contactList;
			} else if (req.type == 1) {
				list = groupList;
			} else /* implied (req.type == GROUPMEMBER) */ {
				list = getGroupMemberList(req.id);
				if (list != null && list.version == 0) {
					DebugLog.debug0(2, "LC: Bug7324 skip fake list");
					list = null;
				}
			}
			if (list == null) {
				Iterator it = listeners.iterator();
				while (it.hasNext()) {
					ListListener listener = (ListListener)it.next();
					listener.onFetchFailed(0, req.type, req.id);
				}
			} else {
				Iterator it = listeners.iterator();
				while (it.hasNext()) {
					ListListener listener = (ListListener)it.next();
					listener.onListLoaded(list);
				}
			}
		}
		// Stores the contact list first, then the group list, then the first dirty member list
		// found while enumerating the table.
		if (contactList != null && contactList.dirtyState == 1) {
			if (state.storeList(contactList) == false) {
				DebugLog.debug0(1, "LC: Aieee! LC already busy!");				
			}
			return;
		} else if (groupList != null && groupList.dirtyState == 1) {
			if (state.storeList(groupList) == false) {
				DebugLog.debug0(1, "LC: Aieee! LC already busy!");				
			}
			return;
		} else {
			Enumeration en = groupMemberLists.keys();
			while (en.hasMoreElements()) {
				int key = ((Integer)en.nextElement()).intValue();
				List list = (List)groupMemberLists.get(key);
				if (list != null && list.dirtyState == 1) {
					if (state.storeList(list) == false) {
						DebugLog.debug0(1, "LC: Aieee! LC already busy!");				
					}
					return;
				}
			}
		}
		// Reached only when there was nothing to load, fetch or store.
		processor.process();
	}
	
	/**
	 * Applies queued ad hoc rows to adhocList, creating that list on first use with id 2 and
	 * capacity equal to the number of rows waiting.
	 */
	private void processAdhocRows() {
		DebugLog.debug0(8, "LC: processAdhocListRowQueue");
		if (adhocList == null) {
			int reserve = adhocRows != null ? adhocRows.size() : 1;
			adhocList = new GroupMemberList(reserve);
			adhocList.id = 2;
			adhocList.name = "Adhoc";
		}
		GroupMemberList newList = adhocList;
		while (!adhocRows.isEmpty()) {
			EpttProtocol.ListListener.ListEntry lup = adhocRows.firstElement();
			adhocRows.removeElement(lup);
			// A rowType of 0 adds a row at index rowFlags with rowName and rowTimestamp; any other
			// type is logged and discarded.
			int insert = lup.rowFlags;
			if (lup.rowType == 0) {
				DebugLog.debug5(32, "LC: ProcessAdhocListRowAdd: ", insert, ":", lup.rowName, ", uid=", lup.rowTimestamp);				
				newList.addRow(insert, lup.rowName, lup.rowTimestamp);
			} else {
				DebugLog.debug1(1, "LC: Got list row drop on adhoc list, index=", Integer.toString(insert));
			}
		}
		// Cancels a pending user request for type 3, id 2, since the listeners receive the ad hoc
		// list directly below.
		removeUserLoadRequest(3, 2); // load request handled above
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			ListListener listener = (ListListener)it.next();				
			listener.onListLoaded(newList);
		}
	}

	/**
	 * Drops all cached lists and queues and forces idle, but deletes no files; fetches stay
	 * blocked until configure is called again.
	 */
	public void stop() {
		DebugLog.debug0(8, "LC: stop");
		this.configured = false;
		timer.stopTimer(flushTask);
		contactList = null;
		groupList = null;
		adhocList = null;
		loadRequests.clear();
		userLoadRequests.clear();
		groupMemberLists.clear();
		fetchRequests.clear();
		adhocRows.removeAllElements();
		// Listeners hear a state change only if the cache was not already idle.
		if (getState() != 0) {
			changeState(0);
		}
	}

	public void setServerVersion(int version) {
		this.serverVersion = version;
		listFetcher.setListVersion(version);
	}

	public int getState() {
		return state.stateId();
	}

	public boolean isAdhocEmpty() {
		return adhocRows.isEmpty();
	}

	/**
	 * Queue up requests to load contactlist and grouplist
	 */
	public boolean start() {
		DebugLog.debug0(8, "LC: start");
		// In-memory lists are kept; only the queues are reset, and then both lists are queued to
		// be read from file and delivered.
		loadRequests.clear();
		userLoadRequests.clear();
		fetchRequests.clear();
		queueLoad(0, 0);
		queueUserLoad(0, 0);
		queueLoad(1, 0);
		queueUserLoad(1, 0);
		processQueues();
		return true;
	}
	
	private GroupMemberList getGroupMemberList(int id) {
		return groupMemberLists.get(id);
	}
	
	
	private void removeGroupMemberList(int id) {
		groupMemberLists.remove(Integer.valueOf(id));
	}

	/**
	 * Removes only the first match; the loop stops right after the Vector changes, so the iterator
	 * is never used after the removal.
	 */
	private void removeLoadRequest(int type, int id) {
		Iterator it = loadRequests.iterator();
		while (it.hasNext()) {
			Request req = (Request)it.next();
			if (req.type == type && 
					(req.type != 3 || req.id == id)) {
				loadRequests.remove(req);
				break;
			}
		}
	}
	

	private void removeUserLoadRequest(int type, int id) {
		Iterator it = userLoadRequests.iterator();
		while (it.hasNext()) {
			Request req = (Request)it.next();
			if (req.type == type && 
					(req.type != 3 || req.id == id)) {
				userLoadRequests.remove(req);
				break;
			}
		}
	}
	
	/**
	 * Returns a 6-by-2 name/value table whose first row is a header with a null value.
	 */
	public String[][] getDebugInfo() {
		int[] dim = new int[2];
		dim[0] = 6;
		dim[1] = 2;
		String[][] value = (String[][])Array.newInstance(String.class, dim);
		int i = 0;
		value[i][0] = "ListCache"; value[i++][1] = null;
		value[i][0] = "State"; value[i++][1] = String.valueOf(getState());
		value[i][0] = "NewToken"; value[i++][1] = Integer.toString(newToken);
		value[i][0] = "TokenDirty"; value[i++][1] = "" + this.tokenDirty;
		value[i][0] = "CurrentType"; value[i++][1] = Integer.toString(currentType);
		value[i][0] = "CurrentGid"; value[i++][1] = Integer.toString(currentGid);
		return value;
	}

	public void addListener(ListListener listener) {
		listeners.add(listener);
	}

	public void configure(String fetchUrl, String user) {
		listFetcher.setUrl(fetchUrl);
		// fetch requests need a fetchUrl longer than "http://" and a user
		if (fetchUrl != null && fetchUrl.length() > 7 &&
				user != null && user.length() > 0) {
			configured = true;
		}
	}

	/**
	 * An unknown state id keeps the current state but is still reported to listeners.
	 */
	private void changeState(int newState) {
		DebugLog.debug3(4, "LC: StateChange: ", Integer.toString(getState()), "->", Integer.toString(newState));
		if (newState == 0) {
			state = idleState;
		} else if (newState == 1) {
			state = loadState;
		} else if (newState == 2) {
			state = storeState;
		} else if (newState == 5) {
			state = fetchState;
		}
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			ListListener listener = (ListListener)it.next();
			listener.onStateChanged(newState);
		}
	}
	
	/**
	 * Always deletes the files "0.txt" through "510.txt"; with clearAll it also deletes all member
	 * list files and the contact and group files. configured is left unchanged, and the contact
	 * and group lists are then queued again as in start.
	 */
	public void reset(boolean clearAll) {
		DebugLog.debug1(8, "LC: reset, deleteListFiles=", clearAll);
		timer.stopTimer(flushTask);
		tokenDirty = false;
		newToken = 0;
		contactList = null;
		groupList = null;
		adhocList = null;
		loadRequests.clear();
		userLoadRequests.clear();
		groupMemberLists.clear();
		fetchRequests.clear();
		adhocRows.removeAllElements();
		for (int i = 0; i < 511; i++) {
			fileStore.deleteFile(Integer.toString(i) + ".txt");
		}
		if (clearAll) {
			fileStore.deleteFilesWithPrefix("members-");
			fileStore.deleteFile("contacts.txt");
			fileStore.deleteFile("groups.txt");
		}
		changeState(0);
		// load the contact and group lists again
		queueLoad(0, 0);
		queueUserLoad(0, 0);
		queueLoad(1, 0);
		queueUserLoad(1, 0);
		processQueues();
	}

	/**
	 * For example, type 3 with gid 42 gives "members-42"; callers add ".txt".
	 */
	private String listFileName(int list, int gid) {
		if (list == 0) {
			return "contacts";
		} else if (list == 1) {
			return "groups";
		} else /* GROUPMEMBER */ {
			return "members-" + gid;
		}
	}
	
	/**
	 * Lists other than group member lists use id 0, which listFileName ignores for types 0 and 1.
	 */
	private String fileNameFor(List list) {
		int id = 0;
		if (list instanceof GroupMemberList) {
			id = ((GroupMemberList)list).id;
		}
		return listFileName(list.type, id);
	}
	
	/**
	 * Only one fetch per list: if one is already queued, its version stays as it is.
	 */
	private void queueFetch(int list, int gid, int version) {
		if (findFetchRequest(list, gid) == null) {
			Request request = new Request();
			request.type = list;
			request.id = gid;
			request.version = version;
			fetchRequests.add(request);
		}
	}

	private Request findFetchRequest(int list, int gid) {
		Iterator it = fetchRequests.iterator();
		while (it.hasNext()) {
			Request req = (Request)it.next();
			if (req.type == list && 
					(req.type != 3 || req.id == gid)) {
				return req;
			}
		}
		return null;
	}
	
	private boolean hasUserLoadRequest(int list, int gid) {
		Iterator it = userLoadRequests.iterator();
		while (it.hasNext()) {
			Request req = (Request)it.next();
			if (req.type == list && 
					(req.type != 3 || req.id == gid)) {
				return true;
			}
		}
		return false;
	}

	private boolean hasLoadRequest(int list, int gid) {
		Iterator it = loadRequests.iterator();
		while (it.hasNext()) {
			Request req = (Request)it.next();
			if (req.type == list && 
					(req.type != 3 || req.id == gid)) {
				return true;
			}
		}
		return false;
	}

	private void removeFetchRequest(int list, int gid) {
		Iterator it = fetchRequests.iterator();
		while (it.hasNext()) {
			Request req = (Request)it.next();
			if (req.type == list && 
					(req.type != 3 || req.id == gid)) {
				fetchRequests.remove(req);			
				break;
			}
		}
	}

	/**
	 * Accepts types 0, 1 and 3. For types 0 and 1 the gid is stored but ignored when requests are
	 * matched.
	 */
	public boolean loadList(int list, int gid) {
		DebugLog.debug3(8, "LC: LoadList: ", Integer.toString(list), ":", Integer.toString(gid));
		if (list < 0 || 
				list > 3) {
			return false;
		} else if (list == 2) {
			// the adhoc list is not loaded
			return false;
		}
		queueLoad(list, gid);
		queueUserLoad(list, gid);
		processQueues();
		return true;
	}

	public GroupMemberList getAdhocList() {
		return adhocList;
	}
	
	/**
	 * Only entries whose rowId is 2 are queued; the rows are applied at once if any were accepted.
	 */
	public void queueAdhocRows(EpttProtocol.ListListener.ListEntry[] entries) {
		boolean process = false;
		for (int i = 0; i < entries.length; i++) {
			DebugLog.debug9(8, "LC: QueueRow(", i, "): ", 
					entries[i].rowId, ":", entries[i].rowFlags,
					":", entries[i].rowName, ", uid=", entries[i].rowTimestamp);
			if (entries[i].rowId != 2) {
				DebugLog.debug1(1, "LC: Cannot process non adhoc rows: id=", entries[i].rowId);
			} else {
				adhocRows.addElement(entries[i]);
				process = true;
			}
		}
		if (process == true) {
			processAdhocRows();
		}
	}

	/**
	 * Records the token and retries the queues.
	 */
	public void onTokenReceived(int token) {
		tokenDirty = true;
		this.newToken = token;
		processQueues();
	}


	/**
	 * Fetches only when the cached version differs from the given one. If the list is not cached,
	 * a file load is queued as well; loads run before fetches, so LoadState can cancel the fetch
	 * when the file already holds that version.
	 */
	public void fetchIfStale(int type, int id, int version) {
		if (type == 0) {
			if (contactList == null || contactList.version != version) {
				// get contactlist into cache if it is not there
				if (contactList == null) {
					queueLoad(type, type);
				}
				DebugLog.debug1(8, "LC: Need to fetch contact list version=", version);
				queueFetch(type, id, version);
				processQueues();
			}
		} else if (type == 1) {
			if (groupList == null || groupList.version != version) {
				// get grouplist into cache if it is not there
				if (groupList == null) {
					queueLoad(type, type);
				}
				DebugLog.debug1(8, "LC: Need to fetch group list version=", version);
				queueFetch(type, id, version);
				processQueues();
			}
		} else {
			GroupMemberList cacheList = getGroupMemberList(id);
			if (cacheList == null || cacheList.version != version) {
				if (cacheList == null) {
					queueLoad(type, id);
				}
				DebugLog.debug3(8, "LC: Need to fetch group member list=", id, " version=", version);
				queueFetch(type, id, version);
				processQueues();
			}
		}
	}
}
