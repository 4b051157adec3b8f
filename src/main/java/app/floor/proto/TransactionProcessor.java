/*
 * Keeps at most one request in flight over the primary SignalingConnection and queues the rest in
 * FIFO order. Each sent request arms a response timer. completeTransaction() ends the request and
 * sends the next, while a timeout or a failed send closes the primary, then either swaps in a
 * ready secondary and resends or goes OFFLINE. A change into OFFLINE or STOPPED fails and frees
 * the in-flight and queued transactions and reports their ids to every listener. Queuing while
 * OFFLINE asks listeners to bring the link up, and goOnline() then resumes sending.
 */
package app.floor.proto;

import app.ptt.network.DebugLog;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.TimerService;

import com.milalia.eptt.core.common.Packet;

import java.util.Vector;

/**
 * Serialises signaling transactions and manages failover between a primary
 * and secondary SignalingConnection.
 *
 * A "transaction" is one request packet + one response. The processor:
 *   - Queues outbound packets and sends them in FIFO order
 *   - Starts a response timer per transaction; on expiry it closes primary and
 *     swaps to secondary if available
 *   - Marks a transaction complete when the response arrives (transactionComplete)
 *   - Handles offline / stopped states and notifies listeners
 *
 * State machine:
 *   STOPPED → OFFLINE (start) → IDLE ↔ BUSY (sends) → OFFLINE (failover)
 */
public class TransactionProcessor {

    // ── State ─────────────────────────────────────────────────────────────

    public enum TransactionState {
        STOPPED,
        IDLE,
        BUSY,
        OFFLINE
    }

    public interface TransactionListener {
        /**
         * Fired on each enqueue while OFFLINE; only goOnline() leaves that state.
         */
        void onGoOnlineRequested();
        void onStateChanged(TransactionState state);
        void onTransactionFailed(int transactionId);
    }

    // ── Constructor ───────────────────────────────────────────────────────

    private NetworkInterface2 packetFactory;
    private TimerService clock;

    public TransactionProcessor(NetworkInterface2 packetFactory, TimerService clock) {
        this.packetFactory = packetFactory;
        this.clock         = clock;
    }

    private SignalingConnection primary;
    private SignalingConnection secondary;
    /**
     * Unsent transactions in send order; the in-flight one is held in current_txn, not here.
     */
    private final Vector<Transaction> txns = new Vector<Transaction>(10, 1);
    private Transaction current_txn = null;
    private TransactionState state = TransactionState.STOPPED;
    private Vector<TransactionListener> listeners = new Vector<TransactionListener>(5);
    /**
     * A timeout set through setResponseTimeout() applies from the next scheduled timer.
     */
    private int timeout_ms = 6 * 1000;  // 6 seconds
    /**
     * One timer object is reused for every transaction, so scheduling it again serves the request
     * now in flight.
     */
    private ResponseTimerTask response_timer = new ResponseTimerTask();

    // ── Listener registration ─────────────────────────────────────────────

    public void addListener(TransactionListener listener) {
        listeners.add(listener);
    }

    public void setResponseTimeout(int timeoutMs) {
        // Zero or a negative value falls back to 6000.
        this.timeout_ms = timeoutMs > 0 ? timeoutMs : 6000;
    }

    // ── Log tag ───────────────────────────────────────────────────────────

    private String logtag = "STP";

    public void setLogTag(String tag) {
        this.logtag = tag;
    }

    // ── Transaction control ───────────────────────────────────────────────

    public void completeTransaction(int id) {
        DebugLog.debug2(8, logtag, ": transactionComplete: tid=", id);
        // The id is not the in-flight one, so a queued transaction with it is removed before it is
        // sent, without a failure callback; an unknown id does nothing.
        if (current_txn == null || current_txn.id != id) {
            // This transaction has not been sent yet
            for (Transaction txn : txns) {
                if (txn.id == id) {
                    DebugLog.debug1(2, "STP: a transaction is marked complete that has not been sent yet. remove tid=", id);
                    txns.remove(txn);
                    break;
                }
            } // end for
        } else {
            clock.stopTimer(response_timer);
            current_txn.releasePacket();
            // current_txn is cleared before the state change, so leaving BUSY does not report this
            // transaction as failed.
            current_txn = null;
            changeState(TransactionState.IDLE);
            processNextTransaction();
        }
    }

    // ── State control ─────────────────────────────────────────────────────

    public void goOnline(SignalingConnection primary, SignalingConnection secondary) {
        // The connections are replaced in any state, but only OFFLINE moves to IDLE and starts
        // sending.
        this.primary = primary;
        this.secondary = secondary;
        if (state == TransactionState.OFFLINE) {
            DebugLog.debug1(4, logtag, ": online");
            changeState(TransactionState.IDLE);
            processNextTransaction();
        }
    }

    public void start(SignalingConnection primary, SignalingConnection secondary) {
        // Ignored unless STOPPED, so the connections are not replaced while running.
        if (state == TransactionState.STOPPED) {
            this.primary = primary;
            this.secondary = secondary;
            changeState(TransactionState.OFFLINE);
        }
    }

    public void stop() {
        // Entering STOPPED fails and frees every transaction; from STOPPED it does nothing.
        changeState(TransactionState.STOPPED);
    }

    public void goOffline() {
        // Leaving IDLE or BUSY fails the in-flight and queued transactions.
        if (state != TransactionState.OFFLINE && state != TransactionState.STOPPED) {
            DebugLog.debug1(4, logtag, ": offline");
            changeState(TransactionState.OFFLINE);
        }
    }

    public void swapSockets(boolean doswap, SignalingConnection sock) {
        // Swaps whenever sock is not the primary, including a sock that is neither connection;
        // nothing is resent.
        if (doswap && primary != sock) {
            DebugLog.debug1(4, logtag, ": swap sockets");
            SignalingConnection t = primary;
            primary = secondary;
            secondary = t;
        }
    }

    // ── Transmit ──────────────────────────────────────────────────────────

    public boolean cancelTransaction(int id) {
        DebugLog.debug2(8, logtag, ": cancelTransaction: tid=", id);
        if (current_txn != null && current_txn.id == id) {
            // Cleared before the state change so the move from BUSY to IDLE does not report a
            // failure.
            current_txn.releasePacket();
            current_txn = null;
            if (state == TransactionState.BUSY) {
                changeState(TransactionState.IDLE);
                processNextTransaction();
            }
            return true;
        }
        // A queued transaction is removed without a failure callback.
        for (Transaction txn : txns) {
            if (txn.id == id) {
                txns.remove(txn);
                return true;
            }
        }
        return false;
    }

    public int queueTransaction(Packet packet) {
        // Returns the new id, or -1 when STOPPED.
        return enqueueTransaction(packet, false, null);
    }

    public boolean sendTransactionResponse(SignalingConnection sock, Packet packet, int txnId) {
        DebugLog.debug2(8, logtag, ": sendTransactionResponse: tid=", txnId);
        boolean rv = false;
        if (sock == null) {
            DebugLog.debug1(8, logtag, ": conn null. send to primary");
            sock = primary;
        }
        // When ready, the response goes out at once and the packet is freed whether or not the
        // send succeeded.
        if ((state == TransactionState.IDLE || state == TransactionState.BUSY) && sock.isReady(true)) {
            rv = sock.sendPacket(packet);
            packetFactory.freePacket(packet);
        } else if (state == TransactionState.OFFLINE) {
            DebugLog.debug1(8, logtag, ": need to queue response since we are offline right now.");
            // The response is queued as a complete transaction and later sent on whatever
            // connection is primary then; rv is true when it was queued.
            rv = enqueueTransaction(packet, true, sock) >= 0;
        } else {
            DebugLog.debug5(2, logtag, ": transaction response in state=", state, ", socket state=", sock.getState(), ". Dropping.");
            packetFactory.freePacket(packet);
        }
        // Runs in every branch, finishing the in-flight transaction or dropping a queued one with
        // this id.
        completeTransaction(txnId);
        return rv;
    }

    // ── Status ────────────────────────────────────────────────────────────

    private void failPrimarySocket() {
        DebugLog.debug1(2, logtag, ": failPrimarySocket");
        // Closing with notification tells the primary's listener it is DISCONNECTED.
        primary.closeSocket(true);

        // The in-flight request is resent on the new primary, staying BUSY with the timer
        // rescheduled. If that send fails too, the closed former primary is now the secondary and
        // not ready, so the next failover goes OFFLINE.
        if (secondary.isReady(true)) {
            SignalingConnection temp = primary;
            primary = secondary;
            secondary = temp;
            if (current_txn != null) {
                current_txn.connection = null;
                startTransaction(current_txn);
            } else {
                changeState(TransactionState.IDLE);
                processNextTransaction();
            }
        } else {
            // Going OFFLINE fails the in-flight and queued transactions.
            changeState(TransactionState.OFFLINE);
        }
    }

    private int enqueueTransaction(Packet packet, boolean complete, SignalingConnection sock) {
        if (state != TransactionState.STOPPED) {
            Transaction txn = new Transaction(packet, complete, sock);
            DebugLog.debug2(8, logtag, ": queueTransaction: tid=", txn.id);
            txns.addElement(txn);
            DebugLog.debug2(8, logtag, ": queued transaction, tid=", txn.id);
            // IDLE sends at once; when BUSY the transaction waits for the current one to finish.
            if (state == TransactionState.IDLE) {
                processNextTransaction();
            } else if (state == TransactionState.OFFLINE) {
                DebugLog.debug1(8, logtag, ": offline. request go online.");
                for (TransactionListener listener : listeners) {
                    listener.onGoOnlineRequested();
                }
            } else {
                DebugLog.debug2(8, logtag, ": not calling process in state ", state);
            }
            return txn.id;
        } else {
            DebugLog.debug2(2, logtag, ": ignore queue transaction in state ", state);
            return -1;
        }
    }

    private void processNextTransaction() {
        DebugLog.debug2(2, logtag, ": ProcessTransactions in state=", state);

        if (state != TransactionState.IDLE) {
            // Cannot send while offline or busy
            DebugLog.debug2(2, logtag, ": Transaction processor is ", state);
            return;
        }

        // With the primary not ready, going OFFLINE fails all queued transactions, including one
        // just queued.
        if (!primary.isReady(true)) {
            DebugLog.debug3(2, logtag, ": Primary socket in state ", primary.getState(), ". Going offline");
            changeState(TransactionState.OFFLINE);
            return;
        }

        Transaction txn = null;
        try {
            // firstElement() throws on an empty queue; that is caught, txn stays null and the
            // state stays IDLE.
            txn = txns.firstElement();
            txns.removeElement(txn);
        } catch (Exception e) {
        }

        if (txn == null) return;

        // BUSY is set first so that a complete transaction's immediate completeTransaction() can
        // move back to IDLE and send the next one.
        changeState(TransactionState.BUSY);
        startTransaction(txn);
    }

    private void startTransaction(Transaction txn) {
        DebugLog.debug4(4, logtag, ": doTransaction: tid=", txn.id, ", timeout=", timeout_ms);

        current_txn = txn;
        Packet packet = current_txn.packet;

        if (primary.sendPacket(packet)) {
            if (txn.complete) {
                // Send and then immediately mark as complete. Used for
                // transaction responses.
                completeTransaction(txn.id);
            } else {
                // Only requests that expect a response arm the timer.
                clock.schedule(response_timer, timeout_ms);
            }
        } else {
            failPrimarySocket();
        }
    }

    /**
     * Shared by every processor instance, so ids increase across all of them starting at 0.
     */
    private static int nextTid = 0;

    private class Transaction {
        private Packet packet;
        private int id;
        boolean complete;
        SignalingConnection connection;

        public Transaction(Packet packet, boolean complete, SignalingConnection connection) {
            this.packet = packet;
            this.id = nextTid++;
            this.complete = complete;
        }

        public void releasePacket() {
            // Returns the packet to the factory; the transaction must not send it afterwards.
            TransactionProcessor.this.packetFactory.freePacket(packet);
        }
    }

    private final class ResponseTimerTask extends TimerService.TimerTask2 {
        ResponseTimerTask() {
            name = "STP: ResponseTimer";
        }

        @Override
        public void expired() {
            DebugLog.debug1(8, logtag, ": ResponseTimer expired");
            onResponseTimeout();
        }
    }

    private void onResponseTimeout() {
        // A timer that expires outside BUSY is ignored.
        if (state == TransactionState.BUSY) {
            failPrimarySocket();
        }
    }

    private void changeState(TransactionState newState) {
        DebugLog.debug4(4, logtag, ": StateChange: ", state, "->", newState);
        // No change means listeners are not called.
        if (newState == state) return;

        // Leaving BUSY with a transaction still set counts as an abort, and its failure is
        // reported.
        if (state == TransactionState.BUSY) {
            clock.stopTimer(response_timer);
            if (current_txn != null) {
                // Transaction aborted
                DebugLog.debug2(1, logtag, ": failTransaction: tid=", current_txn.id);
                for (TransactionListener listener : listeners) {
                    listener.onTransactionFailed(current_txn.id);
                }
                current_txn.releasePacket();
                current_txn = null;
            }
        }
        state = newState;
        // The reset runs before the listeners are told, so they see an empty queue.
        if (state == TransactionState.OFFLINE || state == TransactionState.STOPPED) resetTransactions();

        for (TransactionListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Called only from changeState() once the state is already OFFLINE or STOPPED, so the closing
     * state check does not fire from there.
     */
    private void resetTransactions() {
        DebugLog.debug1(8, logtag, ": reset");
        // Fail the current transaction.
        if (current_txn != null) {
            DebugLog.debug2(1, logtag, ": failTransaction: tid=", current_txn.id);
            for (TransactionListener listener : listeners) {
                listener.onTransactionFailed(current_txn.id);
            }
            current_txn.releasePacket();
            current_txn = null;
        }
        // Each queued transaction is reported as failed and its packet freed before the queue is
        // emptied.
        synchronized (txns) {
            for (Transaction txn : txns) {
                DebugLog.debug2(1, logtag, ": failTransaction: tid=", txn.id);
                for (TransactionListener listener : listeners) {
                    listener.onTransactionFailed(txn.id);
                }
                txn.releasePacket();
            }
            txns.clear();
        }
        if (state != TransactionState.STOPPED && state != TransactionState.OFFLINE) {
            changeState(TransactionState.OFFLINE);
        }
    }
}
