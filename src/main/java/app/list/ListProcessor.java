/*
 * Runs list synchronisation as a state machine. Row bundles and list-complete notices from the
 * protocol layer pass through rowListener to the current state object, and that state decides
 * whether to acknowledge them, forward them or ignore them. Acknowledgements go out through the
 * transaction layer, and rows and state changes reach the registered ProcessorListener. The normal
 * path runs from STOPPED, through start to OFFLINE, goIdle to IDLE, a first new row bundle to
 * LIST_SYNC, and list complete back to IDLE. The two timers, the saved list ids and the complete
 * count are shared by all states. setListener must be called before any state change, because
 * setState calls the listener directly.
 */
package app.list;

import app.floor.proto.EpttProtocol;
import app.floor.proto.EpttProtocol.ListListener.ListEntry;
import app.floor.proto.TransactionProcessor;
import app.ptt.network.DebugLog;
import app.ptt.network.LocationProvider;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.TimerService;

import com.milalia.eptt.core.common.Packet;

public final class ListProcessor {
    public enum ProcState {
        STOPPED, IDLE, LIST_SYNC, OFFLINE
    }

    public interface ProcessorListener {
        public enum ErrorCode2 {
            FATAL, TRANSACTION_FAILURE, LIST_SYNC_TIMEOUT
        }

        public void onError(ErrorCode2 code, String message);

        public void onListComplete(int count);

        public void onRowBundle(ListEntry[] rowArray);

        public void onStateChanged(ProcState newState);

        /**
         * Polled by the expiry timer before the list-complete acknowledgement is sent; returning
         * false delays the acknowledgement by 250 ms, and then it asks again.
         */
        public boolean canAcceptRows();

    }

    private ListRowListener rowListener = new ListRowListener();
    private ProcessorListener callback = null;
    private TimerService timerService = null;
    private StoppedState stoppedState = new StoppedState();
    private IdleState idleState = new IdleState();
    private ListSyncState listSyncState = new ListSyncState();
    private OfflineState offlineState = new OfflineState();
    /**
     * Changed only by setState; the four state objects are created once and reused, so state-local
     * data such as the supervision timer survives between syncs.
     */
    private BaseState currentState = stoppedState;
    /**
     * Id of the last row bundle taken as new. A bundle with the same id is still acknowledged but
     * not forwarded. It is -1 after construction and after resetListIds.
     */
    private int lastListId = -1;
    /**
     * completeListId and completeCount are written by onListComplete and read later by the expiry
     * timer, which may run well after the notice while rows are still being processed.
     */
    private int completeListId = -1;
    private EpttProtocol packetStore = null;
    private TransactionProcessor transactionLayer = null;
    private int completeCount = 0;// number of rows total in list
    private int pendingSlot = -1;

    private ExpiryTimer expiryTimer = new ExpiryTimer();

    /**
     * Registers the row listener with the protocol and a failure handler with the transaction
     * layer, so events arrive from construction on. While STOPPED the states and the failure
     * handler ignore them.
     */
    public ListProcessor(TimerService timer, NetworkInterface2 network,
            EpttProtocol packetStore, TransactionProcessor transactionLayer) {
        this.timerService = timer;
        this.packetStore = packetStore;
        packetStore.setListListener(rowListener);
        this.transactionLayer = transactionLayer;
        transactionLayer.addListener(new FailureHandler());
    }

    /**
     * Makes the next row bundle count as new even if it reuses the previous id; stop also calls
     * this.
     */
    public void resetListIds() {
        lastListId = -1;
        completeListId = -1;
    }

    /**
     * @return <code>true</code> if start succeeded <code>false</code> if start failed
     *         (invalid state transition)
     */
    public boolean start() {
        // only valid to start from STOPPED state
        return currentState.start();
    }

    /**
     * Delegates to the current state; BaseState.stop does the work and does nothing when already
     * STOPPED.
     */
    public void stop() {
        currentState.stop();
    }

    /**
     * @return current state
     */
    public ProcState getState() {
        return currentState.state();
    }

    public void onLocationProvider(LocationProvider locationProvider) {
    }

    public void goOffline() {
        // go into offline state from any state except stopped
        if (getState() != ProcState.STOPPED) setState(ProcState.OFFLINE);
    }

    public void goIdle() {
        // only valid to go back idle from offline state
        if (getState() == ProcState.OFFLINE) setState(ProcState.IDLE);
    }

    public void setListener(ProcessorListener callback) {
        this.callback = callback;
    }

    /**
     * Returns a three-row label/value table; the first row is a heading whose value is null.
     */
    public String[][] getDebugInfo() {
        String[][] table = new String[3][2];
        int index = 0;

        table[index][0] = "ListProc";
        table[index++][1] = null;

        table[index][0] = "State";
        table[index++][1] = getState().toString();

        table[index][0] = "SessionToken";
        table[index++][1] = Integer.toString(listSyncState.sessionToken);

        return table;
    }

    /**
     * Swaps the state object and then notifies the listener. It does not cancel timers or check
     * whether the move is allowed, so callers must do that. Setting the current state again still
     * calls onStateChanged.
     */
    private void setState(ProcState newState) {
        DebugLog.debug3(4, "LP: State change: ", getState(), "->", newState);

        if (newState == ProcState.STOPPED)
            currentState = stoppedState;
        else if (newState == ProcState.IDLE)
            currentState = idleState;
        else if (newState == ProcState.LIST_SYNC)
            currentState = listSyncState;
        else if (newState == ProcState.OFFLINE) currentState = offlineState;

        callback.onStateChanged(newState);
    }

    private final class FailureHandler implements TransactionProcessor.TransactionListener {

        @Override
        public void onTransactionFailed(int status) {
            // A transaction failure forces IDLE from IDLE or LIST_SYNC and is ignored while
            // STOPPED or OFFLINE. The error is reported after the state change.
            if (getState() == ProcState.STOPPED || getState() == ProcState.OFFLINE) return;
            setState(ProcState.IDLE);
            callback.onError(ProcessorListener.ErrorCode2.TRANSACTION_FAILURE, null);
        }

        @Override
        public void onGoOnlineRequested() {
            // no-op
        }

        @Override
        public void onStateChanged(TransactionProcessor.TransactionState newState) {
            // no-op
        }

    }

    /**
     * Sends the list-complete acknowledgement only once the listener reports it can accept rows.
     * Both onListComplete handlers call expired() directly, and it reschedules itself every 250 ms
     * while canAcceptRows is false.
     */
    private final class ExpiryTimer extends TimerService.TimerTask2 {
        public ExpiryTimer() {
            name = "LpWaitListRowProcTimer";
        }

        @Override
        public void expired() {

            if (callback.canAcceptRows() == false) {
                DebugLog.debug0(2, "LP: ListRow processing not complete. Wait.");
                timerService.schedule(expiryTimer, 250);
                return;
            }

            // Uses the id and count saved by the latest onListComplete, so a newer completion that
            // arrives during a wait replaces them.
            Packet p = packetStore.createListCompleteAck(completeListId, completeCount);

            if (p == null) {
                setState(ProcState.IDLE);
                callback.onError(ProcessorListener.ErrorCode2.FATAL, "null packet");
                return;
            }

            transactionLayer.sendTransactionResponse(null, p, pendingSlot);
            pendingSlot = -1;
            // Ends the sync in IDLE whether it was entered from IDLE or from LIST_SYNC.
            setState(ProcState.IDLE);
        }
    }

    private class ListRowListener implements EpttProtocol.ListListener {
        @Override
        public void onListComplete(int listId, int count) {
            DebugLog.debug3(8, "LP: listCompleteMsgInd: ", Integer.toString(listId),
                    ":", Integer.toString(count));
            currentState.onListComplete(listId, count);
        }

        @Override
        public void onListRowBundle(int listId, ListEntry[] rowArray) {
            DebugLog.debug3(8, "LP: listRowBundleMsgInd: ", Integer.toString(listId),
                    ":", Integer.toString(rowArray.length));
            currentState.onListRowBundle(listId, rowArray);
        }

        @Override
        public void onAdhocListRows(ListEntry[] rowArray) {
            DebugLog.debug1(8, "LP: listRowBundleAdhocIeInd: ",
                    Integer.toString(rowArray.length));
            currentState.onListRowBundleAdhoc(rowArray);
        }
    }

    /**
     * Keeps every BaseState default: rows and completions are logged and dropped, start fails, and
     * stop still tears down.
     */
    private final class OfflineState extends BaseState {
        @Override
        public ProcState state() {
            return ProcState.OFFLINE;
        }
    }

    /**
     * Active while a list arrives in several bundles. Each new bundle schedules the 10 second
     * supervision timer again, and completion hands off to the expiry timer.
     */
    private final class ListSyncState extends BaseState {
        private SupervisionTimer supervisionTimer;// 10s
        public int sessionToken = 0;

        public ListSyncState() {
            supervisionTimer = new SupervisionTimer();
        }

        /**
         * Called by IdleState right after switching to LIST_SYNC, so the wait for the next bundle
         * is supervised from the first one.
         */
        public void armSupervision() {
            timerService.schedule(supervisionTimer, 10 * 1000);
        }

        @Override
        public ProcState state() {
            return ProcState.LIST_SYNC;
        }

        @Override
        public void onListRowBundle(int listId, ListEntry[] rowArray) {
            DebugLog.debug0(8, "LP: ListRows");
            // Every bundle is acknowledged before the duplicate check, so a repeated bundle is
            // answered again but not passed on. A null packet reports FATAL but stays in
            // LIST_SYNC, whereas IDLE stops in the same case.
            Packet p = packetStore.createFloorGrant(listId);

            if (p == null) {
                callback.onError(ProcessorListener.ErrorCode2.FATAL, "null packet");
                return;
            }

            transactionLayer.sendTransactionResponse(null, p, pendingSlot);
            pendingSlot = -1;

            if (listId == lastListId) {
                DebugLog.debug1(8, "LP: listRowBundleInd dup: ",
                        Integer.toString(listId));
                return;
            }
            lastListId = listId;// save last list Id
            // Only new bundles schedule the supervision timer again; duplicates returned above
            // leave it as it was.
            timerService.schedule(supervisionTimer, 10 * 1000);
            callback.onRowBundle(rowArray);
        }

        @Override
        public void onListComplete(int listId, int count) {
            // Order matters here. The supervision timer is cancelled first so it cannot raise a
            // timeout. The id and count are saved for the expiry timer. expired() then sends the
            // ack and sets IDLE at once if the listener is ready, so in that case
            // onStateChanged(IDLE) reaches the listener before onListComplete.
            timerService.cancel(supervisionTimer);
            completeListId = listId;
            completeCount = count;
            expiryTimer.expired();
            callback.onListComplete(count);
        }

        private final class SupervisionTimer extends TimerService.TimerTask2 {
            public SupervisionTimer() {
                name = "LpSupervisionTimer";
            }

            @Override
            public void expired() {// LIST_SYNC timer expiry
                // Ignores a late expiry once the state has left LIST_SYNC, for example after
                // goOffline, which does not cancel timers.
                if (currentState.state() != ProcState.LIST_SYNC) {
                    DebugLog.debug0(2, "LP: Not in LIST_SYNC state in timeout");
                    return;
                }

                setState(ProcState.IDLE);
                callback.onError(ProcessorListener.ErrorCode2.LIST_SYNC_TIMEOUT, null);
            }
        }

    }

    private final class IdleState extends BaseState {
        @Override
        public ProcState state() {
            return ProcState.IDLE;
        }

        /**
         * A bundle with a new id starts a sync: it is acknowledged with slot -1, its id is
         * recorded, the state becomes LIST_SYNC with supervision armed, and the rows are
         * forwarded. A null acknowledgement packet stops the processor and reports FATAL.
         */
        @Override
        public void onListRowBundle(int listId, ListEntry[] rowArray) {
            Packet p = packetStore.createFloorGrant(listId);

            if (p == null) {
                setState(ProcState.STOPPED);
                callback.onError(ProcessorListener.ErrorCode2.FATAL, "null packet");
                return;
            }

            transactionLayer.sendTransactionResponse(null, p, -1);
            if (listId == lastListId) {
                DebugLog.debug1(8, "LP: listRowBundleInd dup: ",
                        Integer.toString(listId));
                return;
            }
            lastListId = listId;// save last list Id
            setState(ProcState.LIST_SYNC);
            listSyncState.armSupervision(); // start supervision timer
            callback.onRowBundle(rowArray);
        }

        /**
         * Ad hoc rows are forwarded without an acknowledgement, an id check or a state change;
         * every other state drops them.
         */
        @Override
        public void onListRowBundleAdhoc(ListEntry[] rowArray) {
            callback.onRowBundle(rowArray);
        }

        /**
         * A completion with no sync in progress is still acknowledged through the expiry timer,
         * which sets IDLE again and so reports onStateChanged(IDLE). The listener's onListComplete
         * is not called in this state.
         */
        @Override
        public void onListComplete(int listId, int count) {
            // save completeListId, completeCount !
            DebugLog.debug3(8, "LP: listCompleteInd in IDLE state: ",
                    Integer.toString(listId), ": ", Integer.toString(count));
            completeListId = listId;
            completeCount = count;
            expiryTimer.expired();
        }
    }

    private final class StoppedState extends BaseState {
        @Override
        public ProcState state() {
            return ProcState.STOPPED;
        }

        /**
         * start succeeds only from this state and leads to OFFLINE, not IDLE; goIdle is needed
         * before rows are handled.
         */
        @Override
        public boolean start() {
            DebugLog.debug0(8, "LP: start");
            setState(ProcState.OFFLINE);
            return true;
        }
    }

    /**
     * Defaults shared by all states: start fails, incoming list events are logged and dropped, and
     * stop tears down.
     */
    private abstract class BaseState {
        public abstract ProcState state();

        public boolean start() {
            // default: invalid state transition
            return false;
        }

        /**
         * Clears the list ids and cancels both timers before switching, so no pending timer fires
         * into STOPPED. Stopping in the middle of a sync reports LIST_SYNC_TIMEOUT before
         * onStateChanged(STOPPED).
         */
        public void stop() {
            if (state() != ProcState.STOPPED) {
                DebugLog.debug0(8, "LP: stop");
                pendingSlot = -1;
                resetListIds();// on shutdown reset list ids

                // cancel all timers
                timerService.cancel(listSyncState.supervisionTimer);
                timerService.cancel(expiryTimer);

                if (state() == ProcState.LIST_SYNC) {// we're shutting down in LIST SYNC state
                    callback.onError(ProcessorListener.ErrorCode2.LIST_SYNC_TIMEOUT, null);
                }

                setState(ProcState.STOPPED);
            }
        }

        public void onListRowBundle(int listId, ListEntry[] rowArray) {
            DebugLog.debug1(8, "LP: Ignore listRowBundle in state ", state());
        }

        public void onListRowBundleAdhoc(ListEntry[] rowArray) {
            DebugLog.debug1(8, "LP: Ignore listRowBundleAdhoc in state ", state());
        }

        public void onListComplete(int listId, int count) {
            DebugLog.debug1(8, "LP: Ignore listComplete in state ", state());
        }
    }
}
