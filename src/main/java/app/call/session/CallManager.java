/*
 * Keeps a fixed pool of call sessions and ties them to outgoing and incoming group and ad hoc
 * calls. Outgoing requests are posted to the event queue, built into invite packets, queued as
 * transactions and held in pendingInvites until a trying, a cancel or a transaction failure
 * settles them. A trying moves a free session into activeCalls. An incoming invite either takes a
 * session or is answered with a cancel, and may be logged as a missed call. Sessions go back to
 * freeCalls when they report state 0, and a one-second timer retries a pending emergency group
 * call.
 */
package app.call.session;

import app.autocall.AutoCallTester;
import app.client.CallManager.CallManagerListener;
import app.eventqueue.EventQueue;
import app.floor.proto.EpttProtocol;
import app.floor.proto.PacketId;
import app.floor.proto.SignalingConnection;
import app.floor.proto.TimerConfig;
import app.floor.proto.TransactionProcessor;
import app.listcache.ListCache;
import app.ptt.network.CallHistEntryFilter;
import app.ptt.network.CallService;
import app.ptt.network.CryptoService;
import app.ptt.network.DebugLog;
import app.ptt.network.LocationProvider;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.TimerService;
import app.ptt.network.VoiceBuffer;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.Participant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Sessions are created once in the constructor and are then moved between freeCalls and
 * activeCalls. Both vectors are guarded by the monitor of activeCalls. Most methods copy them into
 * arrays while holding that lock and then call into the sessions outside it.
 */
public class CallManager implements app.client.CallManager {

    private ContactList contacts;
    private GroupList groups;
    private boolean externalPttAllowed;
    /**
     * seq is the sequence number for the next outgoing invite. It advances modulo 256 each time an
     * invite is queued, so 255 is followed by 0. resetCalls sets it back to 0.
     */
    private int userId, seq; 
    private String username, firstName, lastName;

    private CallManagerListener stateListener;
    private CallCallbacks callbacks;
    /**
     * activeCalls is the lock for both vectors, so any code that moves a session between them must
     * synchronize on activeCalls, not on freeCalls.
     */
    private final Vector<CallSession> freeCalls, activeCalls;
    private CallSession pendingCall;
    /**
     * actManager runs automatic test calls through ActCallback. actCallRecord is the pending
     * invite of the current test call, and actCall is the session that onTrying gives to that
     * invite.
     */
    private AutoCallTester actManager;
    private CallSession actCall; 
    private GroupCallState actCallRecord;

    /**
     * lastMissedCallId holds the callId of the last invite logged as missed, so a repeated invite
     * with the same callId is not logged twice. It starts at -1.
     */
    private int lastMissedCallId;
    // 0 = idle, 1 = calls going, 2 = offline
    private int state;

    private EventQueue executor;
    private NetworkInterface2 transport;
    private EpttProtocol packetFactory;
    private CallHistEntryFilter callLog;
    private TimerService timer;
    /**
     * sender returns a transaction id for each queued invite. The id is stored in
     * GroupCallState.timeout and later used by onTransactionFailed, completeTransaction,
     * cancelTransaction and sendTransactionResponse.
     */
    private TransactionProcessor sender;
    private ListCache listSource;
    /**
     * pendingInvites holds outgoing invites that are waiting for a trying, a cancel or a failure.
     * In each record, priority holds the invite's sequence number, timeout holds the transaction
     * id, and, for group invites, floorState holds the group id.
     */
    private final Vector<GroupCallState> pendingInvites;

    /**
     * emergencyCall is the session reserved for the emergency call. An emergencyGroupId greater
     * than 0 marks an emergency as pending; the starting value -1 and the 0 written by
     * cancelPendingEmergency both mean none.
     */
    private CallSession emergencyCall;
    private int emergencyGroupId;
    private EmergencyRestartTimer emergencyTimer;

    /**
     * The manager starts offline (state 2). Listeners are registered on the transaction processor,
     * the packet factory and the list cache before any session exists. The loop then creates
     * callCount sessions with indexes 0 to callCount-1, each with its own CallEventListener, and
     * all of them start in freeCalls.
     */
    public CallManager(int callCount, EventQueue executor, TimerService timer,
        NetworkInterface2 transport, VoiceBuffer voiceBuffer,
        EpttProtocol packetFactory, CryptoService cryptoService,
        ListCache listSource, CallHistEntryFilter callLog,
        TransactionProcessor sender) {
        this.stateListener = null;
        this.callbacks = null;
        // While state is 2, every invite path refuses with event 19, so nothing can be placed
        // until goOnline runs.
        this.state = 2;
        this.pendingCall = null;
        this.lastMissedCallId = -1;
        this.externalPttAllowed = false;
        this.userId = 0;
        this.username = null;
        this.firstName = null;
        this.lastName = null;
        this.seq = 0;
        this.actCall = null;
        this.actCallRecord = null;
        // One timer task object serves all emergency retries. Scheduling and cancelling always
        // refer to this same instance.
        this.emergencyTimer = new EmergencyRestartTimer();
        this.emergencyCall = null;
        this.emergencyGroupId = -1;
        this.executor = executor;
        this.transport = transport;
        this.packetFactory = packetFactory;
        this.callLog = callLog;
        this.timer = timer;
        this.sender = sender;
        sender.addListener(new InviteFailureListener());
        this.listSource = listSource;
        packetFactory.setCallListener(new InviteHandler());
        listSource.addListener(new ContactListListener());
        this.freeCalls = new Vector<CallSession>(callCount);
        this.activeCalls = new Vector<CallSession>(callCount);
        this.pendingInvites = new Vector<GroupCallState>(callCount);
        // With callCount 4, sessions 0 to 3 are created and all four are free. The pool never
        // grows beyond this count.
        for (int i=0; i<callCount; ++i) {
            CallSession call = new CallSession(i, executor, timer, transport,
                voiceBuffer, packetFactory, cryptoService, listSource);
            call.setObserver(new CallEventListener());
            this.freeCalls.add(call);
        }
        actManager = new AutoCallTester(timer, new ActCallback());
    }

    /**
     * Returns the OR of isInCall over a snapshot of the active sessions only. With no active
     * sessions the result is false.
     */
    public boolean hasBusyCall() {
        CallSession[] calls = null;
        boolean busy = false;
        synchronized(activeCalls) {
            calls = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }
        for (CallSession call : calls) {
            busy |= call.isInCall();
        }
        return busy;
    }

    /**
     * Resets the protocol on every session, free and active. The sessions are snapshotted under
     * the lock first, so the resets run without holding it.
     */
    public void onLowerLayerDown() {
        DebugLog.debug0(8, "CMI: lowerLayerDown");
        CallSession[] free = null, active = null;
        synchronized(activeCalls) {
            free = freeCalls.toArray(new CallSession[freeCalls.size()]);
            active = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }
        for (CallSession s : free) {
            s.resetProtocol();
        }
        for (CallSession s : active) {
            s.resetProtocol();
        }
    }

    /**
     * Restarts the protocol on every session, free and active, working from a snapshot taken under
     * the lock.
     */
    public void onLowerLayerUp() {
        DebugLog.debug0(8, "CMI: lowerLayerUp");
        CallSession[] free = null, active = null;
        synchronized(activeCalls) {
            free = freeCalls.toArray(new CallSession[freeCalls.size()]);
            active = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }
        for (CallSession s : free) {
            s.startProtocol();
        }
        for (CallSession s : active) {
            s.startProtocol();
        }
    }

    /**
     * The offline state is reported to the listener before the sessions are told, so the listener
     * sees state 2 before any session changes.
     */
    public void goOffline() {
        DebugLog.debug0(8, "CMI: offline");
        state = 2;
        if (stateListener != null)
            stateListener.onCallStarted(state);
        CallSession[] free = null, active = null;
        synchronized(activeCalls) {
            free = freeCalls.toArray(new CallSession[freeCalls.size()]);
            active = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }
        for (CallSession s : free) {
            s.goOffline();
        }
        for (CallSession s : active) {
            s.goOffline();
        }
    }

    /**
     * The new state depends on the active snapshot: one or more active sessions gives 1, none
     * gives 0. Only stateListener is notified here; the callbacks object is not.
     */
    public void goOnline() {
        DebugLog.debug0(8, "CMI: online");
        CallSession[] free = null, active = null;
        synchronized(activeCalls) {
            free = freeCalls.toArray(new CallSession[freeCalls.size()]);
            active = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }

        if (active.length > 0) {
            state = 1;
            if (stateListener != null)
                stateListener.onCallStarted(state);
        } else {
            state = 0;
            if (stateListener != null)
                stateListener.onCallStarted(state);
        }

        for (CallSession s : free) {
            s.goOnline();
        }
        for (CallSession s : active) {
            s.goOnline();
        }
    }

    /**
     * Returns true only when every session, free or active, reports state 0. For example, a single
     * free session in state 3 makes the result false.
     */
    public boolean isIdle() {
        CallSession[] free = null, active = null;
        synchronized(activeCalls) {
            free = freeCalls.toArray(new CallSession[freeCalls.size()]);
            active = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }
        boolean idle = true;
        for (CallSession s : free) {
            if (s.getState() != 0)
                idle = false;
        }
        for (CallSession s : active) {
            if (s.getState() != 0)
                idle = false;
        }
        return idle;
    }

    /**
     * Resets every session and sets the sequence counter back to 0. Only state 1 falls back to 0;
     * an offline manager keeps state 2.
     */
    public void resetCalls() {
        CallSession[] free = null, active = null;
        synchronized(activeCalls) {
            free = freeCalls.toArray(new CallSession[freeCalls.size()]);
            active = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }
        for (CallSession s : free) {
            s.resetCall();
        }
        for (CallSession s : active) {
            s.resetCall();
        }
        seq = 0;
        if (state == 1) {
            state = 0;
            if (stateListener != null)
                stateListener.onCallStarted(state);
        }
    }

    /**
     * Each active session is asked to end through setCallType. The sessions stay in activeCalls
     * until they report state 0 to CallEventListener, which then moves them back to freeCalls.
     */
    public void endAllCalls() {
        DebugLog.debug0(8, "CMI: endAllCalls");
        CallSession[] active = null;
        synchronized(activeCalls) {
            active = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }
        for (int x=0; x<active.length; ++x) {
            DebugLog.debug2(8, "CMI: endCall[", x, "]");
            active[x].setCallType(12);
        }
    }

    public AutoCallTester getActManager() {
        return actManager;
    }

    public int[] getActiveCallIds() {
        CallSession[] calls = null;
        synchronized(activeCalls) {
            calls = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }
        // Returns null rather than an empty array when no session is active.
        if (calls.length == 0) {
            return null;
        } else {
            int[] ids = new int[calls.length];
            DebugLog.debug2(8, "CMI: ", activeCalls.size(),
                " active calls");
            for (int x=0; x<calls.length; ++x) {
                // These are processor call ids, the same key that findCallById matches on.
                ids[x] = calls[x].getProcessorCallId();
            }
            return ids;
        }
    }

    /**
     * Passes the value to setCallFlags on every session. The parameter shadows the field, so the
     * manager's own seq counter is left unchanged.
     */
    public void setCallSeq(int seq) {
        CallSession[] free = null, active = null;
        synchronized(activeCalls) {
            free = freeCalls.toArray(new CallSession[freeCalls.size()]);
            active = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }
        for (CallSession s : free) {
            s.setCallFlags(seq);
        }
        for (CallSession s : active) {
            s.setCallFlags(seq);
        }
    }

    /**
     * Returns the first active session whose group id equals gid, or null. Free sessions are not
     * searched.
     */
    private CallSession findCallByGid(int gid) {
        CallSession[] calls = null;
        synchronized(activeCalls) {
            calls = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }
        for (CallSession c : calls) {
            if (c.getGroupId() == gid) { return c; }
        }
        return null;
    }

    /**
     * Returns the first active session whose processor call id equals id, or null. Incoming
     * invites use this to spot duplicates.
     */
    private CallSession findCallById(int id) {
        CallSession[] calls = null;
        synchronized(activeCalls) {
            calls = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }
        for (CallSession c : calls) {
            if (c.getProcessorCallId() == id) { return c; }
        }
        return null;
    }

    /**
     * The stored identity fills the caller's own participant slot and the call history originator
     * in later invites. It is also pushed to every session.
     */
    public void setUserIdentity(int id, String username, String first, String last) {
        this.userId = id;
        this.username = username;
        this.firstName = first;
        this.lastName = last;

        CallSession[] free = null, active = null;
        synchronized(activeCalls) {
            free = freeCalls.toArray(new CallSession[freeCalls.size()]);
            active = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }
        for (CallSession c : free) {
            c.setUserIdentity(id, username, first, last);
        }
        for (CallSession c : active) {
            c.setUserIdentity(id, username, first, last);
        }
    }

    /**
     * Returns whether an emergency was pending before the call. It then clears the group id and
     * the reserved session and cancels the retry timer. When nothing was pending, it still cancels
     * the timer and returns false.
     */
    @Override
    public boolean cancelPendingEmergency() {
        boolean pending = emergencyGroupId > 0;
        DebugLog.debug2(8, "CMI: Emergency call to gid=",
            emergencyGroupId, " canceled");
        emergencyGroupId = 0;
        emergencyCall = null;
        timer.cancel(emergencyTimer);
        return pending;
    }

    /**
     * Only the public startGroupCall reads this flag, and only for emergency requests.
     */
    public void setExternalPttAllowed(boolean allow) {
        externalPttAllowed = allow;
    }

    /**
     * The listener receives manager events and is also handed to every session. Most event reports
     * in this class call stateListener without a null check, so it has to be set before calls are
     * placed or received.
     */
    @Override
    public void setSessionListener(CallManagerListener listener) {
        stateListener = listener;
        CallSession[] free = null, active = null;
        synchronized(activeCalls) {
            free = freeCalls.toArray(new CallSession[freeCalls.size()]);
            active = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }
        for (CallSession s : free) {
            s.setCallStartListener(listener);
        }
        for (CallSession s : active) {
            s.setCallStartListener(listener);
        }
    }

    /**
     * The callbacks are used without null checks in many paths, so they have to be set before the
     * manager goes online.
     */
    public void setCallbacks(CallCallbacks callbacks) {
        this.callbacks = callbacks;
        CallSession[] free = null, active = null;
        synchronized(activeCalls) {
            free = freeCalls.toArray(new CallSession[freeCalls.size()]);
            active = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }
        for (CallSession s : free) {
            s.setStatusListener(callbacks);
        }
        for (CallSession s : active) {
            s.setStatusListener(callbacks);
        }
    }

    public void setLocationProvider(LocationProvider provider) {
        CallSession[] free = null, active = null;
        synchronized(activeCalls) {
            free = freeCalls.toArray(new CallSession[freeCalls.size()]);
            active = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }
        for (CallSession s : free) {
            s.setLocationProvider(provider);
        }
        for (CallSession s : active) {
            s.setLocationProvider(provider);
        }
    }

    public void setCallService(CallService service) {
        CallSession[] free = null, active = null;
        synchronized(activeCalls) {
            free = freeCalls.toArray(new CallSession[freeCalls.size()]);
            active = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }
        for (CallSession s : free) {
            s.setCallService(service);
        }
        for (CallSession s : active) {
            s.setCallService(service);
        }
    }

    /**
     * Matches active sessions by comparing getDuration() with id and returns the first match, or
     * null.
     */
    @Override
    public app.client.CallSession getSession(int id) {
        CallSession[] calls = null;
        synchronized(activeCalls) {
            calls = activeCalls.toArray(new CallSession[activeCalls.size()]);
        }
        for (CallSession c : calls) {
            if (c.getDuration() == id) { return c; }
        }
        return null;
    }

    /**
     * Queues an ad hoc call to several contacts on the event queue. Self sits in participant slot
     * 0 and each resolved contact fills a later slot. The packet carries each contact's index in
     * the loaded contact list, not its user id. Any null or unknown entry cancels the whole
     * request with event 15, and nothing is sent.
     */
    @Override
    public void setContacts(
        final ContactList.Entry[] entries) {
        executor.post(new EventQueue.Event() {
                @Override
                public void process() {
                    GroupCallState call = null;
                    DebugLog.debug1(8, "CMI: startAdhocCall count=",
                        entries.length);

                    // The same three checks guard every invite path: not offline, lower layer up,
                    // and a uid other than 65535. If any check fails, event 19 is reported.
                    if ((state != 2) &&
                        transport.isLowerLayerUp(false) &&
                        (packetFactory.getUid() != 65535)) {
                        if (contacts == null) {
                            DebugLog.debug0(1, 
                                "CMI: contact list null");
                            stateListener.onEvent(-1,
                                15,
                                "No contact list");
                        } else {
                            // More than 127 entries are refused before anything is built or sent.
                            if (entries.length > 127){
                                DebugLog.debug0(1, 
                                    "CMI: too many contacts");
                                stateListener.onEvent(-1,
                                    15,
                                    "Too many contacts");
                                return;
                            }
                            call = new GroupCallState();
                            // For 3 entries the array has length 4. In the loop below, y runs one
                            // ahead of x, because slot 0 is already taken by the user.
                            call.participants = new Participant[entries.length + 1]; 
                            call.joined = true;
                            call.groupName = "Adhoc";
                            call.callId = userId;
                            call.groupId = username;
                            // Fill out call history
                            call.callHistory = new CallHistEntry();
                            call.callHistory.timestamp = System.currentTimeMillis() / 1000L;
                            call.callHistory.callType = 0;
                            call.callHistory.mobileOriginated = true;
                            call.callHistory.missed = false;
                            call.callHistory.originator = new CallHistEntry.Participant(
                                userId, username, firstName, lastName);
                            call.callHistory.participants = new ArrayList<
                                CallHistEntry.Participant>(entries.length + 1);
                            int[] ids = new int[entries.length];
                            // User self
                            call.participants[0] = new Participant();
                            call.participants[0].index = 0;
                            call.participants[0].name = username;
                            call.participants[0].userId = userId;
                            call.participants[0].firstName = firstName;
                            call.participants[0].lastName = lastName;
                            call.participants[0].state = 2;
                            call.callHistory.participants.add(
                                new CallHistEntry.Participant(
                                    userId, username, firstName, lastName));
                            call.memberCount = 0;
                            // All contacts but self
                            for (int x=0, y=1; x<entries.length; ++x) {
                                // A null entry gets index -1 and takes the same path as a contact
                                // missing from the list.
                                int index = entries[x] == null ? -1 : contacts.getIndex(entries[x].id);
                                if (index >= 0) {
                                    ContactList.Entry e = contacts.getEntry(index);
                                    // pending becomes true if any chosen contact has rxMessages
                                    // set, and it is never set back to false here.
                                    if (e.rxMessages)
                                        call.pending = true;
                                    call.participants[y] = new Participant();
                                    call.participants[y].index = y;
                                    call.participants[y].name = e.username;
                                    call.participants[y].userId = e.id;
                                    call.participants[y].firstName = e.firstName;
                                    call.participants[y].lastName = e.lastName;
                                    call.participants[y].state = 1;
                                    call.callHistory.participants.add(
                                        new CallHistEntry.Participant(
                                            e.id, e.username, e.firstName, e.lastName));
                                    // ids[x] holds the contact-list position, for example 7 for
                                    // the eighth entry, not the contact's user id.
                                    ids[x] = index;
                                } else {
                                    String name = entries[x] == null ? "(null)" : entries[x].username;
                                    DebugLog.debug2(32, "CMI: Could not find contact ",
                                        name, " in contact list");
                                    stateListener.onEvent(-1, 
                                        15, 
                                        "Could not find contact: " + name);
                                    return;
                                }
                                ++y;
                            }
                            // The indexes are paired with contacts.version in the packet, so they
                            // refer to the list version loaded when the invite was built.
                            Packet pktInvite = packetFactory.createGroupStatus(
                                seq, 0, contacts.version, ids);
                            if (pktInvite == null) {
                                callbacks.onError(-1, CallProcessor.CallListener.Severity.FATAL,
                                    "null packet");
                                return;
                            }
                            // priority records the sequence number so findPendingBySeq can match
                            // the later trying or cancel. timeout records the transaction id used
                            // by the failure, complete and cancel paths.
                            call.priority = seq;
                            call.timeout = sender.queueTransaction(pktInvite);
                            // The packet is freed right after it is queued, whether or not
                            // queueing succeeded.
                            transport.freePacket(pktInvite);
                            // A negative transaction id means the invite was not queued. The
                            // record is dropped, and seq does not advance, so the next invite
                            // reuses the same sequence number.
                            if (call.timeout < 0) {
                                stateListener.onEvent(-1, 
                                    15, 
                                    "Offline");
                                return;
                            }

                            // The record is added before seq advances, so its priority equals the
                            // sequence number in the packet it belongs to.
                            synchronized(pendingInvites) {
                                pendingInvites.add(call);
                            }
                            // Wraps the counter modulo 256, so 255 is followed by 0.
                            seq = (seq + 1) % 256;

                            // Only an idle manager moves to 1, and both listeners hear about it.
                            // The guard above rules out state 2 here, and state 1 is left as it
                            // is.
                            if (state == 0) {
                                state = 1;
                                if (stateListener != null)
                                    stateListener.onCallStarted(state);
                                callbacks.onStateChanged(state);
                            }
                       }
                    } else {
                        DebugLog.debug0(2, "CMI: Cannot do " + 
                            "invite when network offline or unregistered");
                        stateListener.onEvent(-1, 
                            19, 
                            null);
                    }
                }
            });
    }

    /**
     * Builds a two-party ad hoc record with self in slot 0 (state 2) and the target in slot 1
     * (state 1). The call history lists both parties. callCount keeps the callId supplied by the
     * caller. The record is only returned here; sendInvite queues it.
     */
    private GroupCallState createAdhocCall(int callId, int userId, String username,
        String firstName, String lastName) {
        GroupCallState call = new GroupCallState();
        // This callId is later passed into the invite packet by sendInvite.
        call.callCount = callId;
        call.joined = true;
        call.groupName = "Adhoc";
        call.callId = this.userId;
        call.groupId = this.username;
        // User self
        call.participants = new Participant[2];
        call.participants[0] = new Participant();
        call.participants[0].index = 0;
        call.participants[0].name = this.username;
        call.participants[0].userId = this.userId;
        call.participants[0].firstName = this.firstName;
        call.participants[0].lastName = this.lastName;
        call.participants[0].state = 2;
        call.memberCount = 0;
        // The one contact we selected
        call.participants[1] = new Participant();
        call.participants[1].index = 1;
        call.participants[1].name = username;
        call.participants[1].userId = userId;
        call.participants[1].firstName = firstName;
        call.participants[1].lastName = lastName;
        call.participants[1].state = 1;
        // Fill out call history
        call.callHistory = new CallHistEntry();
        call.callHistory.timestamp = System.currentTimeMillis() / 1000L;
        call.callHistory.callType = 0;
        call.callHistory.mobileOriginated = true;
        call.callHistory.missed = false;
        call.callHistory.originator = new CallHistEntry.Participant(
            this.userId, this.username, this.firstName, this.lastName);
        call.callHistory.participants = new ArrayList<CallHistEntry.Participant>(2);
        call.callHistory.participants.add(new CallHistEntry.Participant(
                this.userId, this.username, this.firstName, this.lastName));
        call.callHistory.participants.add(new CallHistEntry.Participant(
                userId, username, firstName, lastName));
        return call;
    }

    /**
     * Sends the ad hoc invite and, if it is queued, adds the record to pendingInvites and advances
     * seq, just as setContacts does. A queueing failure reports "Offline" with event 15, and no
     * record is kept.
     */
    private void sendInvite(GroupCallState call, int uid, String username) {
        Packet pktInvite = null;
        call.priority = seq;
        // Servers at version 12 or later get a data-session invite addressed by uid when the uid
        // is positive. Older servers, or a uid of 0, get a request-to-talk addressed by username.
        // For example, version 12 with uid 0 falls back to username.
        if ((packetFactory.getServerVersion() >= 12) &&
            (uid > 0)) {
            pktInvite = packetFactory.createDataSession(call.priority,
                call.callCount, uid);
        } else {
            pktInvite = packetFactory.createRequestToTalk(call.priority,
                call.callCount, username);
        }
        if (pktInvite == null) {
            callbacks.onError(-1, CallProcessor.CallListener.Severity.FATAL,
                "null packet");
            return;
        }
        call.timeout = sender.queueTransaction(pktInvite);
        transport.freePacket(pktInvite);
        if (call.timeout < 0) {
            stateListener.onEvent(-1, 
                15, 
                "Offline");
            return;
        }

        synchronized(pendingInvites) {
            pendingInvites.add(call);
        }
        seq = (seq + 1) % 256;

        if (state == 0) {
            state = 1;
            if (stateListener != null)
                stateListener.onCallStarted(state);
            callbacks.onStateChanged(state);
        }
    }

    /**
     * Accepts only ContactList.Entry and GroupMemberList.Entry. A contact entry is swapped for the
     * cached contact-list entry with the same uid when one exists, so its names and rxMessages
     * come from the cache. Any other entry type is refused with event 15.
     */
    @Override
    public void onListEntry(final int callId, final List.Entry entry) {
        executor.post(new EventQueue.Event() {
                @Override
                public void process() {
                    GroupCallState call = null;
                    DebugLog.debug5(32,  "CMI: startAdhocCall type=", 
                        callId, ", userId=", entry.id, ", username=",
                        entry.getFullyQualifiedName());

                    if ((state != 2) &&
                        transport.isLowerLayerUp(false) &&
                        (packetFactory.getUid() != 65535)) {
                        int uid;
                        String fname, lname, handle;
                        List.Entry target = entry;
                        // uid starts as target.id. The group-member branch then overwrites it with
                        // the entry's userId field.
                        if (target instanceof ContactList.Entry ||
                            target instanceof GroupMemberList.Entry) {
                            uid = target.id;
                            if (target instanceof ContactList.Entry) {
                                if (contacts != null) {
                                    ContactList.Entry e = contacts.getEntryByUid(uid);
                                    if (e != null)
                                        target = e;
                                }
                                fname = ((ContactList.Entry)target).firstName;
                                lname = ((ContactList.Entry)target).lastName;
                            } else {
                                // For a group member, the user id comes from userId rather than
                                // id.
                                uid = ((GroupMemberList.Entry)target).userId;
                                fname = ((GroupMemberList.Entry)target).firstName;
                                lname = ((GroupMemberList.Entry)target).lastName;
                            }
                            // The handle is read after the swap, so for contacts it comes from the
                            // cached entry when one was found.
                            handle = target.getFullyQualifiedName();
                        } else {
                            DebugLog.debug1(2,
                                "CMI: cannot initiate adhoc call to List.Entry " +
                                "type ", target.getClass().toString());
                            stateListener.onEvent(-1, 
                                15, 
                                "Bad List.Entry");
                            return;
                        }
                        call = createAdhocCall(callId, uid, handle, fname, lname);
                        // Only contact entries carry rxMessages into pending. For a group member,
                        // pending keeps its default value.
                        if (target instanceof ContactList.Entry)
                            call.pending = ((ContactList.Entry)target).rxMessages;
                        sendInvite(call, uid, handle);
                    } else {
                        DebugLog.debug0(2,"CMI: Cannot do " + 
                            "invite when network offline or unregistered");
                        stateListener.onEvent(-1, 
                            19, 
                            null);
                    }
                }
            });
    }

    /**
     * Builds an ad hoc call from a raw user id and name. First and last names are left empty.
     */
    @Override
    public void onSessionEvent(final int callId, final int userId,
        final String username) {
        executor.post(new EventQueue.Event() {
                @Override
                public void process() {
                    GroupCallState call = null;
                    DebugLog.debug5(32, "CMI: startAdhocCall type=", 
                        callId, ", userId=", userId, ", username=",
                        username);

                    if ((state != 2) &&
                        transport.isLowerLayerUp(false) &&
                        (packetFactory.getUid() != 65535)) {
                        int uid = userId;
                        String handle = username;
                        // If the contact list is loaded and knows this uid, its username replaces
                        // the one that was passed in.
                        if (contacts != null) {
                            ContactList.Entry e = contacts.getEntryByUid(userId);
                            if (e != null)
                                handle = e.username;
                        }
                        call = createAdhocCall(callId, uid, handle, "", "");
                        sendInvite(call, uid, handle);
                    } else {
                        DebugLog.debug0(2,"CMI: Cannot do " +
                            "invite when network offline or unregistered");
                        stateListener.onEvent(-1, 
                            19, 
                            null);
                    }
                }
            });
    }

    /**
     * An emergency request is refused with event 49 when external PTT is not allowed. Every
     * non-emergency request goes through. The work runs on the event queue.
     */
    @Override
    public void startGroupCall(final GroupList.Entry group, 
        final boolean emergency) {
        executor.post(new EventQueue.Event() { @Override public void process() {
            // An emergency call needs externalPttAllowed; any other call always goes through, as a
            // normal group call.
            if (emergency && !externalPttAllowed) {
                stateListener.onEvent(-1, 
                    49, 
                    "External PTT");
                return;
            }
            // The start result is not checked here; failures are reported from inside the private
            // method.
            startGroupCall(group.id, emergency);
            // The emergency group id is recorded after the start attempt. This lets a later
            // transaction failure or cancel for this gid restart the emergency timer.
            if (emergency) {
                emergencyGroupId = group.id;
            }
        }});
    }

    /**
     * Returns the queued pending record, or null if the invite was not sent. In the record,
     * speaking set to true marks a group invite, floorState holds gid, recording and emergency
     * both copy isEmergency, and updated copies the group's listenOnly flag. Event 16 reports a
     * queueing failure, where the ad hoc paths use 15.
     */
    private GroupCallState startGroupCall(int gid, boolean isEmergency) {
        DebugLog.debug3(32, "CMI: startGroupCall gid=", gid,
            ", isEmergency=", isEmergency);
        if ((state != 2) &&
            transport.isLowerLayerUp(false) &&
            (packetFactory.getUid() != 65535)) {
            GroupCallState call = null;
            // When the group list is not loaded or the gid is unknown, e stays null and the call
            // is still allowed. Only a known group with canInitiate false is refused, with event
            // 33.
            GroupList.Entry e = groups != null ? groups.getEntryByGid(gid) : null;
            if ((e != null) && !e.canInitiate) {
                /* Group does not allow initiating calls */
                DebugLog.debug1(2, "CMI: Not allowed to initiate " +
                    "calls to gid=", gid);
                stateListener.onEvent(-1, 
                    33, 
                    "canInitiate=false");
                return null;
            }
            call = new GroupCallState();
            call.callCount = 0;
            call.joined = true;
            call.speaking = true;
            // floorState is the field that ContactListListener, findPendingByGid and the emergency
            // checks compare against a group id.
            call.floorState = gid;
            call.recording = isEmergency;
            call.emergency = isEmergency;
            call.callId = userId;
            call.groupId = username;
            call.pending = e != null && e.rxMessages;
            // With no group entry, pending and updated both stay false.
            call.updated = e != null && e.listenOnly;
            Packet pktInvite = packetFactory.createGroupInvite(seq, gid, isEmergency);
            if (pktInvite == null) {
                callbacks.onError(-1, CallProcessor.CallListener.Severity.FATAL,
                    "null packet");
                return null;
            }
            // The group's member list is requested as list type 3. When it arrives,
            // ContactListListener attaches it to this pending record. If the request is refused,
            // the packet is freed and the invite is dropped with the same fatal error as a null
            // packet.
            if (!listSource.loadList(3, gid)) {
                transport.freePacket(pktInvite);
                callbacks.onError(-1, CallProcessor.CallListener.Severity.FATAL,
                    "null packet");
                return null;
            }
            call.priority = seq;
            call.timeout = sender.queueTransaction(pktInvite);
            transport.freePacket(pktInvite);
            // On failure the record is not kept and seq does not advance. The caller gets null,
            // which the emergency timer treats as a retry to repeat.
            if (call.timeout < 0) {
                stateListener.onEvent(-1, 
                    16, 
                    "Offline");
                return null;
            }

            synchronized(pendingInvites) {
                pendingInvites.add(call);
            }
            seq = (seq + 1) % 256;

            if (state == 0) {
                state = 1;
                if (stateListener != null)
                    stateListener.onCallStarted(state);
                callbacks.onStateChanged(state);
            }
            return call;
        } else {
            DebugLog.debug0(2, "CMI: Cannot do invite when " +
                "network offline or unregistered");
            stateListener.onEvent(-1, 
                19, 
                null);
            return null;
        }
    }

    /**
     * Reserves the session and group for the emergency and schedules the first retry one second
     * later.
     */
    private void startEmergencyTimer(CallSession call, int gid) {
        emergencyCall = call;
        emergencyGroupId = gid;
        timer.schedule(emergencyTimer, 1000L); /* 1s */
    }

    /**
     * True only while a reserved emergency session exists and reports itself active.
     */
    @Override
    public boolean isReady() {
        return emergencyCall != null && emergencyCall.isActive();
    }

    public String[][] getDebugInfo() {
        return null;
    }

    /**
     * Retries the pending emergency group call every second until it is
     * sent, escalated into an existing call or cancelled.
     */
    private final class EmergencyRestartTimer extends TimerService.TimerTask2 {
        /**
         * The task name is used by the timer service and does not affect behaviour here.
         */
        EmergencyRestartTimer() { name = "CmEmergencyCallRestartTimer"; }

        /**
         * Runs one retry. While offline it logs the failure and schedules itself again. With a
         * group set, it either escalates a session already in a call to that group or sends a new
         * emergency invite. It stops when the invite is queued or when no emergency group is set.
         * For example, with gid 5 and a matching session in state 2, a new invite is sent.
         */
        @Override
        public void expired() {
            DebugLog.debug1(8, "CMI: Restart emergency call to gid=", 
                emergencyGroupId);
            boolean handled = false;

            // While offline the retry is not marked handled, so it repeats every second until the
            // manager is back online or the emergency is cancelled.
            if (state == 2) {
                DebugLog.debug2(1, "CMI: Failed to restart " +
                    "emergency call to gid=", emergencyGroupId, 
                    " because we are offline");
            } else if (emergencyGroupId > 0) {
                CallSession call = findCallByGid(emergencyGroupId);
                if (call != null) {
                    // This local variable shadows the manager's state field and holds the
                    // session's own state.
                    int state = call.getState();
                    // In session states 1 and 3 the group is treated as already in a call. The
                    // session is escalated and no further retry is scheduled.
                    if ((state == 1) ||
                        (state == 3)) {
                        DebugLog.debug0(2, "CMI: Emergency group " +
                            "already in call. Escalate ourselves into emergency");
                        /* The group is already in a call. Escalate ourselves */
                        call.escalateToEmergency(true);
                        return;
                    }
                }

                // The sequence number advances here and again inside startGroupCall once the retry
                // is queued, so each successful retry uses up two numbers.
                seq = (seq + 1) % 256;
                if (startGroupCall(emergencyGroupId, true) == null) {
                    DebugLog.debug1(1, 
                        "CMI: Failed to restart emergency call to gid=", 
                        emergencyGroupId);
                } else {
                    handled = true;
                }
            } else {
                DebugLog.debug0(2,
                    "CM: emergenyCall not set in restart emergency call");
                handled = true;
            }
            // When a retry fails, the same task is scheduled again for one second later.
            if (!handled) {
                timer.schedule(emergencyTimer, 1000L); /* 1s */
            }
        }
    }

    /**
     * Stores list types 0 and 1 as the contact list and group list. Any other type is cast to a
     * group member list and attached to pending group invites. Until the contact list arrives,
     * setContacts refuses requests, and the other ad hoc paths fall back to the names they were
     * given.
     */
    private final class ContactListListener implements ListCache.ListListener {
        @Override
        public void onListLoaded(List l) {
            final List list = l;
            if (list.type == 0) {
                contacts = (ContactList)list;
            } else if (list.type == 1) {
                groups = (GroupList)list;
            } else {
                // A group member list
                GroupMemberList groupMembers = (GroupMemberList)list;
                synchronized(pendingInvites) {
                    for (GroupCallState c : pendingInvites) {
                        // Attach the member list to pending group calls for this group
                        if (c.speaking && c.floorState == groupMembers.id) {
                            c.members = groupMembers;
                        }
                    }
                }
            }
        }
        @Override
        public void onStateChanged(int listState) { }
        @Override
        public void onFetchFailed(int listType, int id, int cause) { }
    }

    /**
     * Maps the test tool's PTT release and press to hangUp and answer on the test session, and its
     * end request to setCallType(2). These actions do nothing until onTrying has assigned actCall.
     */
    private final class ActCallback implements AutoCallTester.Listener {
        @Override
        public void onPttRelease() {
            if (actCall != null) {
                actCall.hangUp();
            }
        }
        @Override
        public void onPttPress() {
            if (actCall != null) {
                actCall.answer();
            }
        }
        @Override
        public void endCall() {
            if (actCall != null) {
                actCall.setCallType(2);
            }
        }
        @Override
        public void onCallStart(int gid) {
            // Starts a non-emergency group call for the test. If it cannot be queued, the tester
            // is stopped.
            actCallRecord = startGroupCall(gid, false);
            if (actCallRecord == null) {
                DebugLog.debug1(1, 
                    "CMI: Failed to originate ACT call to gid=", gid);
                actManager.stop();
            }
        }
    }

    /**
     * Handles transactions that the processor reports as failed, and only acts when the failed
     * transaction belongs to an invite still pending here.
     */
    private final class InviteFailureListener
        implements TransactionProcessor.TransactionListener {
        @Override
        public void onGoOnlineRequested() { }
        /**
         * The seq argument is compared with each record's transaction id (timeout), not with its
         * sequence number.
         */
        @Override
        public void onTransactionFailed(int seq) {
            // Can we find any pending permanent call?
            GroupCallState call = null;
            synchronized(pendingInvites) {
                // The loop stops at the first record whose transaction id matches.
                for (Iterator<GroupCallState> iter = pendingInvites.iterator();
                    iter.hasNext() && call == null; ) {
                    GroupCallState c = iter.next();
                    if (c.timeout == seq) {
                        call = c;
                    }
                }
            }
            if (call != null) {
                synchronized(pendingInvites) {
                    pendingInvites.remove(call);
                }
                // A failed invite for the pending emergency group schedules another retry one
                // second later.
                if ((emergencyGroupId > 0) && (call.floorState == emergencyGroupId)) {
                    DebugLog.debug0(2, "CMI: Failed to setup call. " +
                        "Restart emergency call timer");
                    timer.schedule(emergencyTimer, 1000L); /* 1s */
                }
                // Group invites report the failure as event 16 and ad hoc invites as event 15,
                // matching the codes used when queueing fails.
                if (call.speaking) {
                    stateListener.onEvent(-1, 
                        16,
                        "Invite failure");
                } else {
                    stateListener.onEvent(-1, 
                        15,
                        "Invite failure");
                }
            }
        }
        @Override
        public void onStateChanged(TransactionProcessor.TransactionState newState) { }
    }

    /**
     * One listener is created per session. It moves sessions back to the free pool and passes
     * session events up to the manager.
     */
    private final class CallEventListener implements CallSession.CallObserver {
        @Override
        public boolean onCallHistory(CallHistEntry entry) {
            return callLog.matches(entry);
        }
        @Override
        public void onSessionStateChanged(CallSession call, int callState) {
            DebugLog.debug3(4, "CMI: Call[",
                call.getDuration(), "].stateChange: ",
                CallState.getName(callState));
            // State 0 means the session is finished. An active session is stopped and returned to
            // freeCalls under the lock. When the last active session leaves while the manager is
            // in state 1, the manager goes back to 0.
            if (callState == 0) {
                // Return the call to the free calls list
                if (activeCalls.contains(call)) {
                    synchronized(activeCalls) {
                        activeCalls.remove(call);
                        call.stopCall();
                        freeCalls.add(call);
                    }
                    if ((activeCalls.size() == 0) && (state == 1)) {
                        state = 0;
                        if (stateListener != null) {
                            stateListener.onCallStarted(state);
                        }
                        callbacks.onStateChanged(state);
                    }
                }
            }
        }

        /**
         * A press is always passed on. A release is passed on only when no active session is still
         * busy, so overlapping calls do not clear the PTT indication early.
         */
        @Override
        public void onPttStateChanged(boolean pushed) {
            if (pushed) {
                callbacks.onPttStateChanged(true);
            } else if (!hasBusyCall()) {
                callbacks.onPttStateChanged(false);
            }
        }

        @Override
        public void onEmergencyRestart(CallSession call, int gid) {
            startEmergencyTimer(call, gid);
        }

        /**
         * Clears the whole pending emergency, whichever session reported the cancellation.
         */
        @Override
        public void onEmergencyCancelled(CallSession call) {
            cancelPendingEmergency();
        }

        @Override
        public void onSessionFailed(CallSession call) {
            // Any session failure reports flag 12 as false.
            stateListener.onFlagChanged(12, false);
        }
    }

    private final class InviteHandler implements EpttProtocol.CallListener {
        /**
         * A trying for a callId that an active session already owns is a duplicate; it is
         * forwarded to that session without a pending record. Otherwise the pending record is
         * looked up by sequence number. It is removed, its transaction is completed, and it is
         * given either the reserved emergency session or a free session. With no session
         * available, event 35 is reported.
         */
        @Override
        public void onTrying(int seq, int callId, PacketId pktid,
            TimerConfig timer, boolean secure, int cause) {
            CallSession taskTrying = null;
            // Pass a duplicate trying on to the call that already has it
            taskTrying = findCallById(callId);
            if (taskTrying != null) {
                DebugLog.debug1(8, "CMI: Got dup trying " + 
                    "for callid ", callId);
                taskTrying.forwardTrying(null, seq, callId, pktid, timer, secure);
                return;
            }
            // Was this a task we sent the invitation for?
            // Find it in pendingcalls
            GroupCallState call = findPendingBySeq(seq);
            if (call != null) {
                synchronized(pendingInvites) {
                    pendingInvites.remove(call);
                }
                // Completing the transaction means a later failure report for it will not find a
                // record.
                sender.completeTransaction(call.timeout);
                // Find a new call
                if ((emergencyGroupId > 0) && (call.floorState == emergencyGroupId) &&
                    (emergencyCall != null)) {
                    // Place the call into the currently reserved emergency call
                    taskTrying = emergencyCall;
                } else {
                    // A reserved emergency session is used only when the invite targets the
                    // emergency gid; other invites take a session from the pool.
                    taskTrying = takeFreeCall();
                }
                // If the invite belongs to the automatic test call, the chosen session becomes
                // actCall.
                if (taskTrying != null) {
                    if (call == actCallRecord) {
                        actCall = taskTrying;
                    }
                    // A negative callId in the record is replaced by the cause value carried by
                    // the trying.
                    if (call.callId < 0)
                        call.callId = cause;
                    taskTrying.forwardTrying(call, seq, callId, pktid, timer, secure);
                } else {
                    // The pending record was already removed, so an invite with no session is
                    // dropped once this event is reported.
                    DebugLog.debug0(2, "CMI: No free calls");
                    stateListener.onEvent(-1, 
                        35,
                        "No free calls");
                }
            } else {
                DebugLog.debug1(2, 
                    "CMI: cannot get call for seq ", seq);
            }
        }

        @Override
        public void onCancelAck(int seq, int callid) { }
        /**
         * Settles a cancel from the server for one of our pending invites. The cancel is
         * acknowledged against the record's transaction. If we are already in a call with that
         * group, an emergency invite escalates that call. Otherwise, an emergency retry is
         * scheduled and one active call is ended to make room. Cancels that match no pending
         * record are only logged.
         */
        @Override
        public void onCancel(SignalingConnection connection, int seq, 
            int callId, int cause) {
            // Was this a task we sent the invitation for?
            // Find it in pendingcalls
            GroupCallState call = findPendingBySeq(seq);
            if (call != null) {
                synchronized(pendingInvites) {
                    pendingInvites.remove(call);
                }
                // If no ack packet can be built, a fatal error is reported, but the rest of the
                // cancel is still processed.
                Packet packet = packetFactory.createCancelAck(seq, callId);
                if (packet != null) {
                    sender.sendTransactionResponse(connection, packet,
                        call.timeout);
                } else {
                    callbacks.onError(-1, CallProcessor.CallListener.Severity.FATAL, "null packet");
                }

                // Only group invites can match an existing session by gid; ad hoc cancels skip
                // this check.
                CallSession active = call.speaking ?
                    findCallByGid(call.floorState) : null;

                if (active != null) {
                    DebugLog.debug1(2, "CMI: Got a cancel for " +
                        "group we are already in call with, gid=", call.floorState);
                    // Escalation happens only when the cancelled group is the pending emergency
                    // gid. A plain group cancel here is just logged.
                    if ((emergencyGroupId > 0) && (call.floorState == emergencyGroupId)) {
                        DebugLog.debug0(2, "CMI: And it's an " +
                            "emergency. Escalate it.");
                        active.escalateToEmergency();
                    }
                } else {
                    // Records whether this cancel restarted the emergency, so that the flag report
                    // below can include it.
                    boolean restartedEmergency = false;
                    if ((emergencyGroupId > 0) && (call.floorState == emergencyGroupId)) {
                        /* Emergency call canceled by the server: retry it and
                         * end one active call to make room for it
                         */
                        DebugLog.debug0(2, "CMI: Server canceled " +
                            "call. Restart emergency call timer");
                        timer.schedule(emergencyTimer, 1000L); /* 1 second */

                        CallSession[] calls = null;
                        boolean ended = false;
                        synchronized(activeCalls) {
                            calls = activeCalls.toArray(new CallSession[activeCalls.size()]);
                        }
                        // The loop ends after the first active call is asked to end. With no
                        // active calls, nothing is ended.
                        for (int x=0; x<calls.length && !ended; ++x) {
                            DebugLog.debug0(8, "CMI: Try to " +
                                "end active call to make room for emergency call");
                            calls[x].setCallType(2);
                            ended = true;
                        }
                        restartedEmergency = true;
                    }

                    // The cancel cause is reported together with whether the emergency was
                    // restarted.
                    stateListener.onFlagChanged(cause, restartedEmergency);
                    // The manager returns to idle only when nothing is active and nothing is
                    // pending. For example, one remaining pending invite keeps it in state 1.
                    if (activeCalls.size() == 0 && 
                        pendingInvites.size() == 0 && 
                        state == 1) {
                        state = 0;
                        if (stateListener != null)
                            stateListener.onCallStarted(state);
                        callbacks.onStateChanged(state);
                    }
                }
            } else {
                DebugLog.debug1(2, "CMI: Cannot get call for seq ", seq);
            }
        }

        /**
         * Returns the first pending record whose priority, which holds the sequence number, equals
         * seq, or null.
         */
        private GroupCallState findPendingBySeq(int seq) {
            GroupCallState call = null;
            GroupCallState[] calls = null;
            synchronized(pendingInvites) {
                calls = pendingInvites.toArray(new GroupCallState[pendingInvites.size()]);
            }
            for (GroupCallState c : calls) {
                if (c.priority == seq) {
                    call = c;
                    break;
                }
            }
            return call;
        }

        /**
         * Returns the first pending group invite whose floorState equals gid. Ad hoc records never
         * match.
         */
        private GroupCallState findPendingByGid(int gid) {
            GroupCallState call = null;
            GroupCallState[] calls = null;
            synchronized(pendingInvites) {
                calls = pendingInvites.toArray(new GroupCallState[pendingInvites.size()]);
            }
            for (GroupCallState c : calls) {
                if (c.speaking && c.floorState == gid) {
                    call = c;
                    break;
                }
            }
            return call;
        }

        /**
         * Takes the first free session and moves it into activeCalls. When none are free, every
         * active session with an end pending is stopped, and the last one found is reused. That
         * session stays in activeCalls. Returns null only when nothing is free and no end is
         * pending.
         */
        private CallSession takeFreeCall() {
            CallSession call = null;
            synchronized(activeCalls) {
                if (freeCalls.size() > 0) { // get a call reserved for invite
                    call = freeCalls.firstElement();
                    freeCalls.remove(call);
                    activeCalls.add(call);
                } else {
                    // This snapshot is taken while the lock is already held, because this branch
                    // runs inside the synchronized block.
                    CallSession[] calls = activeCalls.toArray(new CallSession[activeCalls.size()]);
                    for (CallSession c : calls) {
                        if (c.isCallEndPending()) {
                            DebugLog.debug0(2, "CMI: No " +
                                "free calls but found one in pending ended " +
                                "state. Taking it");
                            c.stopCall();
                            call = c;
                        }
                    }
                }
            }
            if (call != null)
                call.isStarted();
            return call;
        }

        /**
         * An invite with updated set is treated as missed from the start. A repeated callId is
         * forwarded to the session that already has it. Otherwise the app's callbacks and the
         * listener decide whether to accept. A rejected invite gets a cancel and, at most once per
         * callId, a missed-call record.
         */
        @Override
        public void onAdhocInvite(int seq, int callId, boolean updated, 
              boolean recording, int cdidx, PacketId pktid, TimerConfig timer,
              int options, String groupname, int callCount, int versionInfo,
              int members[]) {
            // Take a free call for the invite or send back a rejection
            CallSession call = null;
            // missed starts as updated, so an invite flagged as updated skips the accept step
            // entirely.
            boolean missed = updated;
            if (!missed) {
                call = findCallById(callId);
                boolean duplicate = false;
                int flag = 0;
                if (call == null) {
                    // requestFreeCall returning 0 defers the decision to the listener; a negative
                    // value rejects; a positive value accepts without asking the listener. Ad hoc
                    // invites are never requested as priority.
                    flag = callbacks.requestFreeCall(false);
                    // When offline, the invite is always rejected, whatever the callbacks said.
                    if (state == 2)
                        flag = -1;
                    if (flag == 0)
                        flag = stateListener.acceptIncomingCall(false);
                    if (flag >= 0) {
                        if ((call = takeFreeCall()) == null) {
                            DebugLog.debug0(2, "CMI: No free calls. Sending cancel.");
                            flag = -1;
                        }
                    } else {
                        DebugLog.debug0(2, "CMI: Can't start call. Sending cancel.");
                    }
                } else {
                    duplicate = true;
                    DebugLog.debug0(8, "CMI: duplicate invite received");
                }
                // A rejection, or an accepted invite with no free session, is answered with a
                // cancel. Duplicates get no response here.
                if (!duplicate && ((flag < 0) || (call == null))) {
                    // The cancel cause is the negated flag, so a flag of -1 sends cause 1.
                    Packet packetResponse = packetFactory.createCancel(seq, callId, (-1 * flag));
                    if (packetResponse != null) {
                        sender.sendTransactionResponse(null, packetResponse, -1);
                    } else {
                        callbacks.onError(-1, CallProcessor.CallListener.Severity.FATAL, "null packet");
                        return;
                    }
                    // No missed-call record is made for a callId already logged or for a recording
                    // invite.
                    if ((lastMissedCallId == callId) || recording) {
                        return;
                    }
                    DebugLog.debug1(8,
                        "CMI: Missed Call ", callId);
                    missed = true;
                }
            }
            // A missed invite briefly holds a session so handleAdhocInvite can log it. The session
            // is then stopped and put back in freeCalls.
            if (missed) {
                if ((lastMissedCallId != callId) && !recording) {
                    DebugLog.debug1(8,
                        "CMI: Missed Call ", callId);
                    lastMissedCallId = callId;
                    if (call == null) {
                        call = findCallById(callId);
                        if (call != null) {
                            // If a session already owns this callId and the invite was flagged as
                            // updated from the start, the invite is dropped without a record.
                            if (updated) {
                                DebugLog.debug1(2, "CMI: Dropped missed " + 
                                    "invite since call appears to be going, callid=", callId);
                                return;
                            }
                        }
                    }
                    // No call for this invite yet, take a free one
                    if (call == null) {
                        // With no free session, the missed invite is dropped without being logged.
                        if (freeCalls.size() != 0) {
                            synchronized(activeCalls) {
                                call = freeCalls.firstElement();
                                freeCalls.remove(call);
                                activeCalls.add(call);
                            }
                        } else {
                            return;
                        }
                    }
                    call.handleAdhocInvite(recording, cdidx, options, 
                        groupname, callCount, members, true);
                }
                // The session used for logging goes back to freeCalls, so missed invites never
                // leave a session in activeCalls.
                if (call != null) {
                    // Stick call back in free calls list
                    synchronized(activeCalls) {
                        activeCalls.remove(call);
                        call.stopCall();
                        freeCalls.add(call);
                    }
                }
            } else {
                // An accepted or duplicate invite moves an idle manager to state 1 before being
                // forwarded to its session.
                if (state == 0) {
                    state = 1;
                    if (stateListener != null)
                        stateListener.onCallStarted(state);
                    callbacks.onStateChanged(state);
                }
                call.forwardAdhocInvite(seq, callId, 
                    recording, cdidx, pktid, timer, options, 
                    groupname, callCount, versionInfo, members);
            }
        }

        /**
         * Works like onAdhocInvite, with urgent in the role of the missed-from-start flag, plus
         * two group-specific steps. An active session already in a call to the same gid is reused
         * if idle, or treated as a duplicate if busy. A pending outgoing invite for the same group
         * is cancelled in favour of the incoming one.
         */
        @Override
        public void onGroupInvite(int seq, int callId,
            boolean urgent, boolean privileged,
            boolean updated, boolean recording,
            boolean missed, PacketId pktid, TimerConfig timer,
            int options, String groupname, int gid) {
            // Take a free call for the invite or send back a rejection
            CallSession call = null;
            // canceled starts as urgent, so an urgent invite goes straight to the missed-call
            // branch.
            boolean canceled = urgent;
            if (!canceled) {
                call = findCallById(callId);
                boolean duplicate = false;
                int flag = 0;
                if (call == null) {
                    // Privileged or recording invites ask both the callbacks and the listener for
                    // priority handling.
                    flag = callbacks.requestFreeCall(privileged || recording);
                    if (state == 2)
                        flag = -1;
                    if (flag == 0)
                        flag = stateListener.acceptIncomingCall(privileged || recording);
                    if (flag >= 0) {
                        // A session already in a call to this gid under a different callId is
                        // preferred over a new one from the pool.
                        if (findCallByGid(gid) != null) {
                            call = findCallByGid(gid);
                            if (call != null) {
                                DebugLog.debug5(2,
                                    "CMI: We already think we are in a call to gid=",
                                    gid, ", but under a different callid ",
                                    call.getProcessorCallId(), " != ", callId);
                                // An idle session for this gid is reused for the new invite. If it
                                // is the reserved emergency session, its retry timer is restarted.
                                if (call.getState() == 0) {
                                    DebugLog.debug1(2, "CaM: Found " + 
                                        "call is idle. Emergency? ", emergencyCall == call ? "Yes" : "No");
                                    if (emergencyCall == call) {
                                        // Restart the emergency timer on the idle call
                                        emergencyCall = null;
                                        // CallManager.this is needed here because the timer
                                        // parameter shadows the field.
                                        CallManager.this.timer.cancel(emergencyTimer);
                                        startEmergencyTimer(call, gid);
                                    }
                                } else {
                                    // A busy session for this gid counts as a duplicate and
                                    // receives the forwarded invite below without a cancel being
                                    // sent.
                                    duplicate = true;
                                }
                            } else {
                                DebugLog.debug0(2, "CMI: No free calls. Sending cancel.");
                                flag = -1;
                            }
                        } else if ((call = takeFreeCall()) == null) {
                            DebugLog.debug0(2, "CMI: No free calls. Sending cancel.");
                            flag = -1;
                        }
                    } else {
                        DebugLog.debug0(2, "CMI: Can't start call. Sending cancel.");
                    }
                } else {
                    duplicate = true;
                    DebugLog.debug0(8, "CMI: duplicate invite received");
                }
                // Same rejection rule as for ad hoc invites: no session or a negative flag sends a
                // cancel whose cause is the negated flag.
                if (!duplicate && ((flag < 0) || (call == null))) {
                    Packet packetResponse = packetFactory.createCancel(seq, callId, (-1 * flag));
                    if (packetResponse != null) {
                        sender.sendTransactionResponse(null, packetResponse, -1);
                    } else {
                        callbacks.onError(-1, CallProcessor.CallListener.Severity.FATAL, "null packet");
                        return;
                    }
                    // A missed-call record is made only when the invite carries missed, does not
                    // carry updated, and its callId has not been logged already.
                    if ((lastMissedCallId == callId) || updated || !missed) {
                        return;
                    }
                    DebugLog.debug1(8,
                        "CMI: Missed Call ", Integer.toString(callId));
                    canceled = true;
                }
            }

            if (canceled) {
                if ((lastMissedCallId != callId) && !updated && missed) {
                    DebugLog.debug1(8,
                        "CMI: Missed Call ", Integer.toString(callId));
                    lastMissedCallId = callId;
                    if (call == null) {
                        call = findCallById(callId);
                        if (call != null) {
                            if (urgent) {
                                DebugLog.debug1(2, "CMI: Dropped missed " + 
                                    "invite since call appears to be going, callid=", callId);
                                return;
                            }
                        }
                    }
                    // No call for this invite yet, take a free one
                    if (call == null) {
                        if (freeCalls.size() != 0) {
                            synchronized(activeCalls) {
                                call = freeCalls.firstElement();
                                freeCalls.remove(call);
                                activeCalls.add(call);
                            }
                        } else {
                            return;
                        }
                    }
                    // Logs the missed group invite through a session, then stops that session and
                    // puts it back in freeCalls.
                    call.startGroupInvite(privileged, updated, options, groupname, gid, true);
                    // Stick call back in free calls list
                    synchronized(activeCalls) {
                        activeCalls.remove(call);
                        call.stopCall();
                        freeCalls.add(call);
                    }
                }
            } else {
                if (state == 0) {
                    state = 1;
                    if (stateListener != null)
                        stateListener.onCallStarted(state);
                    callbacks.onStateChanged(state);
                }
                // If our own invite to the same group is still pending, its transaction is
                // cancelled and the incoming invite takes its place.
                GroupCallState pending = findPendingByGid(gid);
                if (pending != null) {
                    DebugLog.debug1(2, "CMI: Got an invite for the same group we " + 
                        "sent one for, gid=", gid);
                    sender.cancelTransaction(pending.timeout);
                    synchronized(pendingInvites) {
                        pendingInvites.remove(pending);
                    }
                    if (pending.emergency) {
                        DebugLog.debug0(2,
                            "CMI: The canceled invite was for an emergency. Escalate me.");
                        // If the replaced invite was an emergency, this session becomes the
                        // reserved emergency session and its retry timer starts.
                        startEmergencyTimer(call, gid);
                    }
                }
                // The invite is forwarded either to the new session, the reused idle session for
                // the gid, or the existing session for the same callId.
                call.forwardGroupInvite(seq, callId, privileged, updated, recording, 
                    pktid, timer, options, groupname, gid);
            }
        }
    }

    /**
     * Callbacks from the manager to the application: state changes, fatal errors, the overall PTT
     * indication, and admission of incoming calls.
     */
    public interface CallCallbacks {
        void onStateChanged(int state);

        void onError(int code, CallProcessor.CallListener.Severity severity, String message);

        void onPttStateChanged(boolean pushed);

        /**
         * Returns 0 to leave the decision to the listener, a negative value to reject (its
         * negation becomes the cancel cause), or a positive value to accept.
         */
        int requestFreeCall(boolean priority);
    }
}
