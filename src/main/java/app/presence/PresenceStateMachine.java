/*
 * Runs presence signalling as a six-state machine: each public request goes to whichever BaseState
 * subclass currentState holds, and that state decides whether to build a packet, queue it as a
 * transaction and switch state. Every queued transaction is recorded in pendingTransactions with a
 * message code and sequence, so protocol acks arriving through PacketBuilderCallbacks can complete
 * it and failures arriving through TransactionResponseListener can remove it and notify the state.
 * Call-drop and network-failure reports wait in pendingReports and go out one batch at a time,
 * sitting in sentReports until acknowledged or put back. Keep-alive and initial-location timers
 * share the scheduler, and changeState is the only place that swaps the state object and notifies
 * the listener.
 */
package app.presence;

import app.floor.proto.EpttProtocol;
import app.floor.proto.ExtendedSettings;
import app.floor.proto.LocationState;
import app.floor.proto.PttSettings;
import app.floor.proto.SignalingConnection;
import app.floor.proto.TransactionProcessor;
import app.ptt.network.DebugLog;
import app.ptt.network.LocationProvider;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.TimerService;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Presence state machine implementation.
 */

public final class PresenceStateMachine {

	/**
	 * Presence listener interface.
	 */
	public interface PresenceListener {
		/**
		 * FATAL is reported after a packet builder returned null and the machine was moved to
		 * STOPPED; TRANSACTION_FAILURE is reported when queueing a presence or group-presence
		 * request fails, or when a transaction fails in PRESENCE, GROUP_PRESENCE or UPDATE, which
		 * first moves the machine to OFFLINE.
		 */
		public enum FailureType {
			FATAL,
			TRANSACTION_FAILURE
		}

		/**
		 * Called by changeState after currentState has been swapped, including when the new state
		 * equals the old one.
		 */
		void    onStateChanged(PresenceState2 newState);
		void    onStatus(int status);
		void    onPresenceReady();
		void    onSentMessageState();
		void    onGroupPresence(int contactId, int presence, int[] groupBits, int presenceStatus, int subscriberCount);
		void    onGroupBits(int bufferSize, int[] bits);
		void    onListPresence(int numScanListItems, int scanPresence);
		void    onListComplete(int numScanListItems, int scanPresence, int contactHash);
		void    onContacts(int seqno, int[] contactIds);
		void    onMessage(String from);
		void    onFailure(FailureType type, String key);
		void    onDrainRequired();
		void    onLocationActive(boolean active);
		void    onRedundancy(int sequence, boolean neverNacked, SignalingConnection unused);
		void    onRequestToTalk(boolean unused, String fromId);
	}

	/**
	 * Ordinal order is relied on: sendInitialLocationReport treats every constant strictly between
	 * STOPPED and OFFLINE as an online state.
	 */
	public enum PresenceState2 {
		STOPPED,
		IDLE,
		PRESENCE,
		GROUP_PRESENCE,
		UPDATE,
		OFFLINE
	}

	/**
	 * Dereferenced without a null check by changeState and most failure paths, so it must be set
	 * before any state change.
	 */
	private PresenceListener        listener                                = null;
	private LocationProvider        locationProvider                        = null;
	/**
	 * Each change made through startLocationUpdates, the initial report, a location read or reset
	 * is announced through onLocationActive; clearing the provider resets it silently.
	 */
	private boolean                 locationActive                          = false;

	// Timer state
	private boolean                 initialReportSent                       = false;
	/**
	 * Retries reading an initial fix before the first location report is requested.
	 */
	private InitialLocationTimer    initialLocationTimer                    = new InitialLocationTimer();
	/**
	 * Zero means keep-alive is disabled; KeepAliveTimer only reschedules itself while this is
	 * positive.
	 */
	private int                     keepAliveInterval                       = 0;
	private KeepAliveTimer          keepAliveTimer                          = new KeepAliveTimer();

	// IO state
	private TimerService            scheduler                               = null;
	private NetworkInterface2       network                                 = null;
	private EpttProtocol            packetBuilder                           = null;
	private TransactionProcessor    transactionManager                      = null;
	/**
	 * Guarded by synchronizing on the list itself. Codes in use: 16 presence update, 44 ping, 49
	 * location, report and block packets, 56 group presence.
	 */
	private final ArrayList<PresenceStateMachine.PendingTransaction> pendingTransactions = new ArrayList<>(5);

	// Sequence state
	private int                     sequenceNumber                          = 250;
	/**
	 * Each counter wraps modulo 256 independently; sequenceNumber, starting at 250, is shared by
	 * location updates, report batches and block requests.
	 */
	private int                     presenceSeq                             = 0;
	private int                     groupPresenceSeq                        = 0;
	private int                     pingSeq                                 = 0;
	private int                     locationSeq                             = 0;

	// Reports, etc.
	private boolean                 reportPending                           = false;
	/**
	 * Reports not yet packed; together with sentReports it is capped at 10 entries by the add
	 * methods.
	 */
	private Vector<LocationState>      pendingReports                          = new Vector<LocationState>(10);
	/**
	 * The batch currently in flight; non-empty means sendPendingReports will not build another
	 * packet.
	 */
	private Vector<LocationState>      sentReports                             = new Vector<LocationState>(10);
	/**
	 * Transaction id of the in-flight report batch, or -1 when none; lets a failure of that
	 * transaction put the batch back.
	 */
	private int                     reportTransactionId                     = -1;

	// The current state.
	private StoppedState            stoppedState                            = new StoppedState();
	private IdleState               idleState                               = new IdleState();
	private PresenceState           presenceState                           = new PresenceState();
	private GroupPresenceState      groupPresenceState                      = new GroupPresenceState();
	private UpdateState             updateState                             = new UpdateState();
	private OfflineState            offlineState                            = new OfflineState();
	/**
	 * Starts STOPPED; canStart moves to OFFLINE and goOnline then to IDLE, the state from which
	 * requests are sent.
	 */
	private BaseState               currentState                            = stoppedState;

	/**
	 * Registers callbacks on both collaborators, so protocol or transaction events can arrive as
	 * soon as this returns; the listener should be set before they do.
	 */
	public PresenceStateMachine(TimerService scheduler, NetworkInterface2 networkInterface, EpttProtocol protocolHandler, TransactionProcessor transactionProcessor) {
		this.scheduler      =   scheduler;
		this.network        =   networkInterface;
		this.packetBuilder  =   protocolHandler;
		packetBuilder.setPresenceListener(new PacketBuilderCallbacks());
		this.transactionManager = transactionProcessor;
		transactionProcessor.addListener(new TransactionResponseListener());
	}

	/**
	 * Set the listener.
	 * @param listener
	 */
	public void setListener(PresenceListener listener) {
		this.listener = listener;
	}

	/**
	 * Set the location provider.
	 * @param locationProvider
	 */
	public void setLocationProvider(LocationProvider locationProvider) {
		this.locationProvider = locationProvider;
		// Clearing the provider drops locationActive without calling onLocationActive.
		if (locationProvider == null) {
			locationActive = false;
		}
	}

	/**
	 * Set the keep-alive interval; zero or less stops the keep-alive timer.
	 * @param interval
	 */
	public void setKeepAliveInterval(int interval) {
		// A negative interval is stored as zero, which stops rescheduling in KeepAliveTimer.
		if (interval <= 0) {
			keepAliveInterval = 0;
			scheduler.stopTimer(keepAliveTimer);
		} else {
			keepAliveInterval = interval;
			// Scheduled in any state; expired() does nothing in STOPPED or OFFLINE and lets the
			// timer lapse.
			scheduler.schedule(keepAliveTimer, keepAliveInterval);
		}
	}

	/**
	 * Cancel the transactions.
	 * @param currentMessageId
	 */
	private void cancelTransactions(int currentMessageId) {
		// Cancels every pending transaction with the given code, whatever its sequence; used when
		// PRESENCE or GROUP_PRESENCE is abandoned.
		DebugLog.debug1(8,"IP: cancelTransactions for msgid=", currentMessageId);
		synchronized (pendingTransactions) {
			Iterator<PresenceStateMachine.PendingTransaction> transactionIterator = pendingTransactions.iterator();
			while (transactionIterator.hasNext()) {
				PresenceStateMachine.PendingTransaction transaction = transactionIterator.next();
				if (transaction != null && transaction.msgId == currentMessageId) {
					DebugLog.debug1(8,"IP: cancelTransaction for tid=", transaction.transactionId);
					transactionManager.cancelTransaction(transaction.transactionId);
					transactionIterator.remove();
				}
			}
		}
	}

	/**
	 * Complete the transactions.
	 * @param reportAck
	 * @param reportId
	 */
	private void completeTransactions(int reportAck, int reportId) {
		// Both code and sequence must match, so a ping ack with sequence 7 completes only the
		// code-44 entry for sequence 7.
		DebugLog.debug3(8,"IP: completeTransactions for msgid=", reportAck,", seq=", reportId);
		synchronized (pendingTransactions) {
			Iterator<PresenceStateMachine.PendingTransaction> transactionIterator = pendingTransactions.iterator();
			while (transactionIterator.hasNext()) {
				PresenceStateMachine.PendingTransaction transaction = transactionIterator.next();
				if (transaction != null && transaction.msgId == reportAck && transaction.sequence == reportId) {
					DebugLog.debug1(8,"IP: completeTransaction for tid=", transaction.transactionId);
					transactionManager.completeTransaction(transaction.transactionId);
					transactionIterator.remove();
				}
			}
		}
	}

	/**
	 * We can send in this state.
	 * @return true
	 */
	public boolean canSend() {
		// Besides answering, GROUP_PRESENCE uses this call to cancel its outstanding request and
		// return to IDLE.
		return currentState.canSend();
	}

	/**
	 * Indicate we are ready.
	 * @return true
	 */
	public boolean isReady() {
		// In PRESENCE this cancels the code-16 update transactions and returns to IDLE; other
		// states just return true.
		return currentState.isReady();
	}

	/**
	 * Start in this state.
	 * @return true if started
	 */
	public boolean canStart() {
		// Only STOPPED returns true, and it also moves the machine to OFFLINE.
		return currentState.canStart();
	}

	/**
	 * Update presence.
	 * @return updatePresence
	 */
	public boolean updatePresence() {
		// IDLE sends a presence update and moves to PRESENCE; PRESENCE, GROUP_PRESENCE and UPDATE
		// return true without sending; STOPPED and OFFLINE return false.
		return currentState.updatePresence();
	}

	/**
	 * Report going offline in this state.
	 */
	public void goOffline() {
		// Works from any started state, OFFLINE included; pending transactions are left in place.
		if (getState() != PresenceState2.STOPPED) {
			changeState(PresenceState2.OFFLINE);
		}
	}

	/**
	 * Go back to idle when offline.
	 */
	public void goOnline() {
		if (getState() == PresenceState2.OFFLINE) {
			changeState(PresenceState2.IDLE);
		}
	}

	/**
	 * Get the presence of the group.
	 * @param contactId
	 * @param presence
	 * @return true
	 */
	public boolean getGroupPresence(int contactId, int presence) {
		// Only IdleState sends a request; every other state logs and returns false.
		return currentState.getGroupPresence(contactId,presence);
	}

	/**
	 * Set the block states.
	 * @param dndStates
	 * @return true if every state was applied.
	 */
	public boolean setBlockedStates(DndState[] dndStates) {

		// Returns false for null; an empty array returns true.
		if (dndStates == null) {
			return false;
		}
		else {
			boolean blockState = true;

			// The loop stops at the first false, which blockState returns only after a builder
			// gave a null packet and the machine went to STOPPED; later entries are then not sent.
			for (int i = 0; i < dndStates.length && blockState; i++) {
				DndState s = dndStates[i];
				blockState &= currentState.blockState(s);
			}

			return blockState;
		}
	}

	/**
	 * Stop the service in this state.
	 */
	public void stopService() {
		// No state overrides stop, so this resets and enters STOPPED from any state.
		currentState.stop();
	}

	/**
	 * Request report in this state.
	 */
	public void requestReport() {
		// IDLE sends a location update at once; other started states set reportPending, which
		// changeState replays on the next IDLE entry; STOPPED ignores it.
		currentState.requestReport();
	}

	/**
	 * Get the state.
	 * @return currentState
	 */
	public PresenceState2 getState() {
		return currentState.getState();
	}


	/**
	 * Add a drop issue.
	 * @param causeCode
	 */
	public void addCallDropReport(int causeCode) {

		// The cap counts queued and in-flight reports together: 7 pending plus 3 sent already
		// reaches 10, so this report is dropped.
		if (pendingReports.size() + sentReports.size() >= 10) {
			DebugLog.debug0(2,"IP: drop call drop report");
			return;
		}

		DebugLog.debug0(8,"IP: addCallDropReport");

		PttSettings pttSettings = new PttSettings();
		// Converts the scheduler clock from thousandths to whole seconds, truncating.
		pttSettings.timeSeconds       = (int)(scheduler.currentTime() / 1000L);
		pttSettings.networkType       = network.getNetworkType();
		pttSettings.signalStrength    = network.getSignalStrength();
		// The cause code travels in the helloRetries field.
		pttSettings.helloRetries      = causeCode;

		if (locationProvider != null) {
			pttSettings.locationInfo = locationProvider.getCurrentLocation(false);
		}

		// Only queued here; it is packed the next time sendPendingReports runs on IDLE entry, a
		// server notify request or a report ack.
		pendingReports.add(pttSettings);
	}

	/**
	 * Add a Network failure report.
	 * @param extendedSettings
	 */
	public void addNetworkFailureReport(ExtendedSettings extendedSettings) {
		if (pendingReports.size() + sentReports.size() >= 10) {
			DebugLog.debug0(2,"IP: drop network failure report");
			return;
		}

		DebugLog.debug0(8,"IP: addNetworkFailureReport");

		if (locationProvider != null) {
			// Overwrites any location the caller had already put in the settings.
			extendedSettings.locationInfo = locationProvider.getCurrentLocation(false);
		}

		pendingReports.add(extendedSettings);
	}




	/**
	 * Start the initial location report (if any)
	 */
	public void sendInitialLocationReport() {
		PresenceState2 state = getState();

		// Runs once per reset cycle and only in IDLE, PRESENCE, GROUP_PRESENCE or UPDATE; reset
		// clears initialReportSent so it can run again after a stop.
		if (locationProvider != null && !initialReportSent
				&& state.ordinal() > PresenceState2.STOPPED.ordinal()
				&& state.ordinal() < PresenceState2.OFFLINE.ordinal()) {

			DebugLog.debug0(8,"IP: do initial location report");
			initialReportSent = true;

			if (!locationActive) {
				locationActive = true;
				listener.onLocationActive(true);
			}

			// The report itself is requested by InitialLocationTimer once a valid fix arrives or
			// its attempts run out.
			initialLocationTimer.restartTimer();
		}
	}


	/**
	 * Check to see if the location is active
	 * @return locationActive
	 */
	public boolean isLocationActive() {
		return locationActive;
	}

	/**
	 * Start Location updates.
	 */
	public void startLocationUpdates() {
		// Does nothing without a provider, so locationActive stays false when no location can be
		// read.
		if (locationProvider != null && !locationActive) {
			locationActive = true;
			listener.onLocationActive(true);
		}
	}

	/**
	 * Send a location update.
	 */
	private void sendLocationUpdate() {
		LocationInfo locationInfo = null;

		if (locationProvider != null) {

			locationInfo = locationProvider.getCurrentLocation(false);

			// Location stays active while the initial-location timer is still pending; otherwise
			// this read turns it off and tells the listener.
			if (scheduler.isScheduled(initialLocationTimer)
					|| !locationActive) {
			}
			else {
				locationActive = false;
				listener.onLocationActive(false);
			}
		}

		// Takes the shared sequence; from the initial 250, the sixth packet uses 255 and the
		// seventh wraps to 0.
		int seq = sequenceNumber;
		sequenceNumber = (sequenceNumber + 1) % 256;

		// locationSeq advances even when no location is available, and is already consumed if the
		// builder returns null.
		Packet packet = packetBuilder.createFloorTakenLocation(seq, locationSeq++, locationInfo);

		if (packet == null) {
			changeState(PresenceState2.STOPPED);
			listener.onFailure(PresenceListener.FailureType.FATAL, "null packet");
			return;
		}

		// The deferred request counts as served once a packet exists, whether or not queueing
		// succeeds.
		reportPending = false;
		int transactionId = transactionManager.queueTransaction(packet);

		if (transactionId >= 0) {
			synchronized (pendingTransactions) {
				// Completed by a report ack carrying this sequence, via onIdleUpdateAck and
				// onReportAck.
				pendingTransactions.add(new PresenceStateMachine.PendingTransaction(49, seq, transactionId));
			}

			// Entering UPDATE makes the ack bring the machine back to IDLE through
			// UpdateState.onReportAck.
			if (currentState.getState() == PresenceState2.IDLE) {
				changeState(PresenceState2.UPDATE);
			}
		}

		network.freePacket(packet);
	}

	/**
	 * Put the reports of an unacknowledged batch back at the head of the pending queue.
	 */
	private void requeueSentReports() {
		// The batch goes back in its original order ahead of newer reports: sent [A, B] and
		// pending [C] become pending [A, B, C].
		reportTransactionId = -1;
		pendingReports.addAll(0, sentReports);
		sentReports.clear();
	}

	/**
	 * Pack and send pending reports.
	 */
	private void sendPendingReports() {
		// Only one batch of reports is in flight at a time: a new packet is built only after the
		// previous batch's acknowledgement, failure or a stop has emptied sentReports.
		if (sentReports.size() == 0 && pendingReports.size() > 0) {

			// Send the reports
			int seq = sequenceNumber;

			// Consumes the shared sequence even if the packet later holds no reports.
			this.sequenceNumber = (sequenceNumber + 1) % 256;

			// use location seq num 0, because
			// there is no current location record
			Packet packet = packetBuilder.createFloorTakenLocation(seq,
					0, null);

			if (packet == null) {
				changeState(PresenceState2.STOPPED);
				listener.onFailure(
						PresenceListener.FailureType.FATAL, "null packet");
				return;
			}

			// Moves as many head reports as fit from pendingReports into sentReports.
			packReports(packet);

			int transactionId = transactionManager.queueTransaction(packet);
			if (transactionId >= 0) {
				synchronized (pendingTransactions) {
					pendingTransactions.add(new PendingTransaction(49,
							seq, transactionId));
				}
				// Recorded so onTransactionFailed can tell this batch's failure apart from other
				// transactions.
				reportTransactionId = transactionId;

				if (currentState.getState() == PresenceState2.IDLE) {
					changeState(PresenceState2.UPDATE);
				}
			} else {
				// Queueing failed, so the just-packed reports return to the head of the queue for
				// the next attempt.
				requeueSentReports();
			}

			network.freePacket(packet);
		}
	}

	/**
	 * Returns the debug info.
	 * @return
	 */
	public String[][] getDebugInfo(){
		// Two fixed rows: a label with a null value, then the current state name.
		String[][] table;
		String[] row;
		table = new String[2][2];
		row = table[0];
		row[0] = "IdleProc";
		row[1] = null;
		row = table[1];
		row[0] = "State";
		row[1] = getState().toString();
		return table;
	}

	/**
	 * A transaction waiting for a response.
	 */
	private final class PendingTransaction {
		/**
		 * Sequence and msgId together are the key completeTransactions matches against an incoming
		 * ack.
		 */
		public int sequence;
		int transactionId;
		public int msgId;

		public PendingTransaction(int msgId, int sequence, int transactionId) {
			DebugLog.debug5(8,"IP: new Transaction for msgid=", msgId,", seq=", sequence,", tid=", transactionId);
			this.msgId = msgId;
			this.sequence = sequence;
			this.transactionId = transactionId;
		}
	}

	/**
	 * Timer that sends keep-alive pings.
	 */
	private final class KeepAliveTimer extends TimerService.TimerTask2 {
		KeepAliveTimer() {
			this.name = "IpKeepAliveTimer";
		}

		@Override
		public void expired() {
			// Keeps pinging only while enabled and online; once it lapses, it restarts on the next
			// IDLE entry, ping ack or setKeepAliveInterval.
			PresenceState2 currentState = PresenceStateMachine.this.currentState.getState();
			if (keepAliveInterval > 0 && currentState != PresenceState2.OFFLINE && currentState != PresenceState2.STOPPED) {
				// Only IdleState actually sends a ping; other states log and ignore it, though the
				// timer is still rescheduled.
				PresenceStateMachine.this.currentState.ping();
				scheduler.schedule(keepAliveTimer,keepAliveInterval);
			}
		}
	}

	/**
	 * Timer that waits for a valid initial location.
	 */
	private final class InitialLocationTimer extends TimerService.TimerTask2 {
		/**
		 * Number of checks since the last restartTimer call.
		 */
		private int attempts = 0;

		InitialLocationTimer() {
			this.name = "IpInitialLocUpTimer";
		}

		/**
		 * Resets the attempt count so a new initial report gets its full set of checks after the
		 * fixed 20000 delay.
		 */
		public void restartTimer() {
			attempts = 0;
			scheduler.schedule(this, 20000L);
		}

		@Override
		public void expired() {
			// If the provider has been removed, the timer ends without requesting a report.
			if (locationProvider != null) {
				attempts++;
				// The result is dereferenced, so the provider must not return null here.
				LocationInfo locationInfo = locationProvider.getCurrentLocation(false);

				// Both the latitude and the longitude bit must be set for the fix to count as
				// valid.
				if ((locationInfo.valid & LocationInfo.IS_VALID_LATITUDE) != LocationInfo.IS_VALID_LATITUDE
						|| (locationInfo.valid & LocationInfo.IS_VALID_LONGITUDE) != LocationInfo.IS_VALID_LONGITUDE) {
					// Checks 1 and 2 that find no fix reschedule; check 3 gives up, so at most
					// three checks happen before a report.
					if (attempts < 3) {
						DebugLog.debug1(8,"IP: No valid location. Try again. attept=", attempts);
						scheduler.schedule(this, 20000L);
					} else {
						DebugLog.debug2(2,"IP: Failed to get initial location after ", attempts, " tries. Give up.");
						// A report is still requested without a valid fix, so the location packet
						// carries whatever the provider returns.
						currentState.requestReport();
					}
				} else {
					DebugLog.debug0(8, "IP: Got valid initial location.");
					currentState.requestReport();
				}
			}
		}
	}

	/**
	 * Cancel all pending transactions and reset the location state.
	 */
	private void reset() {

		// Called from stop before entering STOPPED; it leaves pendingReports in place so queued
		// reports survive a restart.
		DebugLog.debug0(8,"IP: reset");

		synchronized (pendingTransactions) {
			Iterator<PresenceStateMachine.PendingTransaction> it = pendingTransactions.iterator();

			while (it.hasNext()) {
				PresenceStateMachine.PendingTransaction tr = it.next();
				// Cancels transactions of every code, unlike cancelTransactions which filters by
				// code.
				transactionManager.cancelTransaction(tr.transactionId);
			}

			pendingTransactions.clear();
		}

		scheduler.stopTimer(initialLocationTimer);

		initialReportSent = false;
		reportPending = false;
		// Puts any in-flight batch back at the head so it is resent once the machine runs again.
		requeueSentReports();

		if (locationActive) {
			locationActive = false;
			listener.onLocationActive(false);
		}
	}

	/**
	 * Change the state from one to the other.
	 * @param state
	 */
	private void changeState(PresenceState2 state) {
		// Switches the state object, manages the keep-alive timer and flushes deferred work on
		// IDLE entry.
		DebugLog.debug3(4,"IP: StateChange: ", getState(),"->", state);

		// Leaving STOPPED restarts the location sequence at zero for the new session.
		if (currentState.getState() == PresenceState2.STOPPED) {
			locationSeq = 0;
		}

		if (state == PresenceState2.STOPPED) {
			scheduler.stopTimer(keepAliveTimer);	// make sure there is no active timer
			currentState = stoppedState;
		}
		else if (state == PresenceState2.IDLE) {
			currentState = idleState;

			// Each IDLE entry restarts the keep-alive countdown when keep-alive is enabled.
			if (keepAliveInterval > 0) {
				scheduler.schedule(keepAliveTimer,keepAliveInterval);
			}
		}
		else if (state == PresenceState2.PRESENCE) {
			currentState = presenceState;
		}
		else if (state == PresenceState2.GROUP_PRESENCE) {
			currentState = groupPresenceState;
		}
		else if (state == PresenceState2.UPDATE) {
			currentState = updateState;
		}
		else if (state == PresenceState2.OFFLINE) {
			scheduler.stopTimer(keepAliveTimer);	// make sure there is no active timer
			currentState = offlineState;
		}

		// The listener hears of the change before any deferred report is sent, so a send that
		// moves on to UPDATE is reported after this one.
		listener.onStateChanged(state);

		// Send pending reports when we return to idle.
		if (state == PresenceState2.IDLE) {
			// A deferred request goes through IdleState.requestReport, which may send a location
			// update and move straight to UPDATE; otherwise queued reports are flushed if no batch
			// is in flight.
			if (reportPending) {
				requestReport();
			}
			else if ((sentReports.size() == 0) && (pendingReports.size() > 0)) {
				sendPendingReports();
			}
		}
	}

	/**
	 * Pack reports into a packet.
	 * @param packet
	 */
	private void packReports(Packet packet) {

		// Reports are taken strictly from the head so their order is kept across batches.
		int packedSqms = 0;
		boolean packetFull = false;

		// Add new data in the packet while there is room.
		while ((pendingReports.size() > 0) && !packetFull) {
			LocationState locationState = pendingReports.firstElement();

			if (locationState instanceof PttSettings) {
				PttSettings pttSettings = (PttSettings) locationState;

				DebugLog.debug0(8,"IP: pack call drop report");

				// A report without a location uses sequence 0 and does not consume locationSeq.
				int seq = 0;

				if (pttSettings.locationInfo != null) {
					seq = locationSeq++;
				}

				// A false return means the packet has no room; the report stays at the head for
				// the next batch.
				if (!packetBuilder.appendContactInfo(packet, pttSettings, seq)) {
					packetFull = true;
				} else {
					++packedSqms;
					pendingReports.remove(locationState);
					sentReports.add(locationState);
				}

			} else if (locationState instanceof ExtendedSettings) {
				ExtendedSettings gpRequest = (ExtendedSettings) locationState;

				DebugLog.debug0(8,"IP: pack network failure report");

				int seq = 0;

				if (gpRequest.locationInfo != null) {
					seq = locationSeq++;
				}

				// Network failure reports are appended through appendGroupPresence, with the same
				// full-packet handling as call-drop reports.
				if (!packetBuilder.appendGroupPresence(packet, gpRequest, seq)) {
					packetFull = true;
				} else {
					++packedSqms;
					pendingReports.remove(locationState);
					sentReports.add(locationState);
				}

			} else {
				DebugLog.debug1(2,"IP: bad IE type in packSqmIes: ", locationState.getClass());
			}
		}

		// Counts only reports actually added to this packet.
		if (packedSqms > 0) {
			DebugLog.debug2(8,"IP: packed ", packedSqms," sqms into packet");
		}
	}

	/**
	 * Callback class for use with the packet builder.
	 */
	private final class PacketBuilderCallbacks implements EpttProtocol.PresenceListener {

		/**
		 * Events that depend on the current state go to currentState; the rest pass straight to
		 * the listener.
		 */
		@Override
		public void onGroupPresenceAck(int sequence, int contactId, int presence, int[] groupBits, int presenceStatus, int subscriberCount) {
			currentState.onGroupPresence(sequence, contactId, presence, groupBits, presenceStatus, subscriberCount);
		}

		@Override
		public void onListVersion(int numScanListItems, int scanPresence, int contactHash) {
			listener.onListComplete(numScanListItems, scanPresence, contactHash);
		}

		@Override
		public void onMessageNotify(int numOfPresence, int presence) {
			listener.onListPresence(numOfPresence, presence);
		}

		@Override
		public void onGroupStates(int off, int[] bits) {
			listener.onGroupBits(off,bits);
		}

		/**
		 * An incoming update request is answered with the current location by the state's
		 * onNotifyRequest.
		 */
		@Override
		public void onIdleUpdate(SignalingConnection callId, int sequence) {
			currentState.onNotifyRequest(callId, sequence);
		}

		/**
		 * A ping ack completes the matching code-44 transaction and restarts the keep-alive
		 * countdown.
		 */
		@Override
		public void onPingAck(SignalingConnection callId, int sequence) {
			currentState.onPresenceAck(callId, sequence);
		}

		@Override
		public void onConfigUpdate(SignalingConnection callId, int sequence, String from) {
			currentState.onMessage(callId, sequence, from);
		}

		@Override
		public void onSoftwareUpgrade(int status) {
			listener.onStatus(status);
		}

		@Override
		public void onSentMessageStateNotify() {
			listener.onSentMessageState();
		}


		/**
		 * An incoming ping is answered immediately with a list-row ack by the current state.
		 */
		@Override
		public void onPing(SignalingConnection callId, int sequence) {
			currentState.onNotifyAck(callId, sequence);
		}

		@Override
		public void onContacts(int seqno, int[] contactIds) {
			listener.onContacts(seqno, contactIds);
		}

		@Override
		public void onSessionReset() {
			listener.onPresenceReady();
		}

		@Override
		public void onRequestToTalk(boolean bAnswer, String fromId) {
			listener.onRequestToTalk(bAnswer, fromId);
		}

		@Override
		public void onRedundancyStatus(int sequence, boolean neverNacked, SignalingConnection callConnection) {
			listener.onRedundancy(sequence, neverNacked, callConnection);
		}

		/**
		 * A report ack clears the in-flight batch and, in UPDATE, returns to IDLE.
		 */
		@Override
		public void onIdleUpdateAck(int sequence) {
			currentState.onReportAck(sequence);
		}
	}

	/**
	 * Callback Class for the transcaction processor.
	 */
	private final class TransactionResponseListener implements TransactionProcessor.TransactionListener {

		@Override
		public void onStateChanged(TransactionProcessor.TransactionState newState) {
		}

		/**
		 * Removes the failed transaction, puts the report batch back if it was that one, then lets
		 * the state react; PRESENCE, GROUP_PRESENCE and UPDATE go OFFLINE.
		 */
		@Override
		public void onTransactionFailed(int transactionId) {
			synchronized (pendingTransactions) {

				Iterator<PresenceStateMachine.PendingTransaction> it = pendingTransactions.iterator();

				while (it.hasNext()) {
					PresenceStateMachine.PendingTransaction tr = it.next();
					if (tr != null && tr.transactionId == transactionId) {
						if (tr.transactionId == reportTransactionId) {
							requeueSentReports();
						}
						currentState.transactionFailure();
						it.remove();
					}
				}
			}
		}

		@Override
		public void onGoOnlineRequested() {
		}
	}

	/**
	 * The base presence state.
	 */
	private abstract class BaseState {

		/**
		 * Defaults used by any state that does not override them; OFFLINE and STOPPED rely on them
		 * almost entirely.
		 */
		public boolean canSend() {
			return true;
		}

		public boolean getGroupPresence(int serviceCode, int contextParameter) {
			DebugLog.debug2(8,"IP: Wrong state(", getState(),") in getGroupPresence");
			return false;
		}

		public boolean canStart() {
			return false;
		}

		public boolean isReady() {
			return true;
		}

		public boolean updatePresence() {
			DebugLog.debug2(8,"IP: Wrong state(", getState(),") in updatePresnce");
			return false;
		}

		public abstract PresenceState2 getState();

		void ping() {
			DebugLog.debug1(8,"IP: Ignore doPing in state=", getState());
		}

		public void stop() {
			DebugLog.debug0(8,"IP: stop");
			reset();
			changeState(PresenceState2.STOPPED);
		}

		/**
		 * Defers the report to the next IDLE entry; only IdleState sends at once.
		 */
		public void requestReport() {
			if (currentState.getState() != PresenceState2.STOPPED) {
				reportPending = true;
			}
		}

		/**
		 * Completes the code-44 ping transaction with this sequence and restarts the keep-alive
		 * countdown from the ack.
		 */
		void onPresenceAck(SignalingConnection callId, int sequence) {
			completeTransactions(44, sequence);
			scheduler.schedule(keepAliveTimer, keepAliveInterval);
		}

		public void transactionFailure() {
			DebugLog.debug1(8,"IP: Transaction Failure in state ", getState());
		}

		/**
		 * Not overridden, so any started state, OFFLINE included, sends block requests; STOPPED
		 * returns true without sending. Returns false only when a builder returns null.
		 */
		public boolean blockState(DndState dndState) {

			if (currentState.getState() != PresenceState2.STOPPED) {
				// Each call consumes one shared sequence number, even when the packet is later not
				// queued.
				int sequence = sequenceNumber;
				sequenceNumber = (sequenceNumber + 1) % 256;

				if (dndState.entry instanceof ContactList.Entry) {
					DebugLog.debug3(32,"IP: ", (dndState.state ? "" : "un"),"block contact ",dndState.entry.getFullyQualifiedName());

					// Servers at version 12 or later take the entry id; older ones take the fully
					// qualified name.
					if (packetBuilder.getServerVersion() >= 12) {
						Packet packet = packetBuilder.createMessageStatusEx(sequence, dndState.state, dndState.entry.id);
						if (packet == null) {
							changeState(PresenceState2.STOPPED);
							listener.onFailure(PresenceListener.FailureType.FATAL, "null packet");
							return false;
						}
						int transid = transactionManager.queueTransaction(packet);

						if (transid >= 0) {
							synchronized (pendingTransactions) {
								pendingTransactions.add(new PendingTransaction(49, sequence, transid));
							}

							if (currentState.getState() == PresenceState2.IDLE) {
								changeState(PresenceState2.UPDATE);
							}
						}
						network.freePacket(packet);
					} else {
						Packet packet = packetBuilder.createMessageTextEx(sequence, dndState.state, dndState.entry.getFullyQualifiedName());
						if (packet == null) {
							changeState(PresenceState2.STOPPED);
							listener.onFailure(PresenceListener.FailureType.FATAL, "null packet");
							return false;
						}
						int transid = transactionManager.queueTransaction(packet);

						if (transid >= 0) {
							synchronized (pendingTransactions) {
								pendingTransactions.add(new PendingTransaction(49, sequence, transid));
							}

							if (currentState.getState() == PresenceState2.IDLE) {
								changeState(PresenceState2.UPDATE);
							}
						}
						network.freePacket(packet);
					}
				} else {
					DebugLog.debug3(32,"IP: ", (dndState.state ? "" : "un"),"block group ", dndState.entry.getFullyQualifiedName());

					if (packetBuilder.getServerVersion() >= 12) {
						Packet packet = packetBuilder.createStatusMessage(sequence, dndState.state, dndState.entry.id);
						if (packet == null) {
							changeState(PresenceState2.STOPPED);
							listener.onFailure(PresenceListener.FailureType.FATAL, "null packet");
							return false;
						}
						int transid = transactionManager.queueTransaction(packet);

						if (transid >= 0) {
							synchronized (pendingTransactions) {
								pendingTransactions.add(new PendingTransaction(49, sequence, transid));
							}

							if (currentState.getState() == PresenceState2.IDLE) {
								changeState(PresenceState2.UPDATE);
							}
						}
						network.freePacket(packet);
					} else {
						Packet packet = packetBuilder.createTextMessage(sequence, dndState.state, dndState.entry.getFullyQualifiedName());
						if (packet == null) {
							changeState(PresenceState2.STOPPED);
							listener.onFailure(PresenceListener.FailureType.FATAL, "null packet");
							return false;
						}
						int transid = transactionManager.queueTransaction(packet);
						if (transid >= 0) {
							synchronized (pendingTransactions) {
								pendingTransactions.add(new PendingTransaction(49, sequence, transid));
							}

							if (currentState.getState() == PresenceState2.IDLE) {
								changeState(PresenceState2.UPDATE);
							}
						}
						network.freePacket(packet);
					}
				}
			}

			return true;
		}

		/**
		 * Answers on the incoming connection with -1 as the transaction id, unlike
		 * PresenceState.onNotifyRequest, which passes the pending update's id.
		 */
		void onNotifyAck(SignalingConnection callId, int sequence) {
			Packet packet = packetBuilder.createListRowAck(sequence);
			if (packet == null) {
				changeState(PresenceState2.STOPPED);
				listener.onFailure(PresenceListener.FailureType.FATAL, "null packet");
				return;
			}
			transactionManager.sendTransactionResponse(callId, packet, -1);
			network.freePacket(packet);
		}

		/**
		 * The response is sent before the listener learns of the message.
		 */
		void onMessage(SignalingConnection callId, int sequence, String key) {
			Packet packet = packetBuilder.createNotifyAck(sequence);
			if (packet == null) {
				changeState(PresenceState2.STOPPED);
				listener.onFailure(PresenceListener.FailureType.FATAL, "null packet");
				return;
			}
			transactionManager.sendTransactionResponse(callId, packet, -1);
			listener.onMessage(key);
		}

		/**
		 * Uses the same location-active rule as sendLocationUpdate, then flushes queued reports if
		 * no batch is in flight.
		 */
		public void onNotifyRequest(SignalingConnection callId, int sequence) {
			LocationInfo locationInfo = null;

			if (locationProvider != null) {
				locationInfo = locationProvider.getCurrentLocation(false);

				if (scheduler.isScheduled(initialLocationTimer)
						|| !locationActive) {
				}
				else {
					locationActive = false;
					listener.onLocationActive(false);
				}
			}

			// The server's sequence is echoed back, while locationSeq numbers the location record.
			Packet packet = packetBuilder.createFloorTaken(sequence, locationSeq++, locationInfo);

			if (packet == null) {
				changeState(PresenceState2.STOPPED);
				listener.onFailure(PresenceListener.FailureType.FATAL, "null packet");
				return;
			}

			transactionManager.sendTransactionResponse(callId, packet, -1);

			// Send pending reports.
			if (currentState.getState() != PresenceState2.PRESENCE
					&& sentReports.size() == 0
					&& pendingReports.size() > 0) {
				sendPendingReports();
			}
		}

		/**
		 * The in-flight batch is dropped on any report ack, whether or not its sequence matched a
		 * pending transaction.
		 */
		public void onReportAck(int sequence) {
			completeTransactions(49, sequence);

			// Remove the reports.
			reportTransactionId = -1;
			sentReports.clear();

			// Check if there are more reports to send.
			if (pendingReports.size() > 0) {
				sendPendingReports();
			}
		}

		/**
		 * Ignored outside GROUP_PRESENCE.
		 */
		public void onGroupPresence(int sequence, int contactId, int presence, int[] groupBits, int presenceStatus, int subscriberCount) {
		}
	}

	/**
	 * The stopped state
	 */
	private final class StoppedState extends BaseState {

		@Override
		public PresenceState2 getState() {
			return PresenceState2.STOPPED;
		}

		/**
		 * Starting lands in OFFLINE; goOnline must follow before requests are sent from IDLE.
		 */
		@Override
		public boolean canStart() {
			DebugLog.debug0(8,"IP: start");
			changeState(PresenceState2.OFFLINE);
			return true;
		}
	}

	/**
	 * The idle state.
	 */
	private final class IdleState extends BaseState {

		@Override
		public PresenceState2 getState() {
			return PresenceState2.IDLE;
		}

		/**
		 * Sends a code-16 presence update and waits in PRESENCE for the server's notify request to
		 * answer it.
		 */
		@Override
		public boolean updatePresence() {
			int seqno = presenceSeq;
			presenceSeq = (presenceSeq + 1) % 256;

			Packet presence = packetBuilder.createKeepAlive(seqno);

			if (presence == null) {
				changeState(PresenceState2.STOPPED);
				listener.onFailure(PresenceListener.FailureType.FATAL, "null packet");
				return false;
			}

			boolean okToSent = false;
			int transactionId = transactionManager.queueTransaction(presence);

			if (transactionId >= 0) {
				okToSent = true;
				synchronized (pendingTransactions) {
					pendingTransactions.add(new PendingTransaction(16, seqno, transactionId));
				}
			}

			network.freePacket(presence);

			// On queue failure the machine stays in IDLE and reports TRANSACTION_FAILURE.
			if (!okToSent) {
				listener.onFailure(PresenceListener.FailureType.TRANSACTION_FAILURE, "Offline");
				return false;
			}

			changeState(PresenceState2.PRESENCE);

			return true;
		}

		@Override
		public boolean getGroupPresence(int serviceCode, int contextParameter) {
			// groupPresenceSeq is not advanced here, only on the ack, so a request cancelled
			// through canSend is retried with the same sequence.
			Packet packet = packetBuilder.createCallSetup(groupPresenceSeq, serviceCode, contextParameter);

			if (packet == null) {
				changeState(PresenceState2.STOPPED);
				listener.onFailure(PresenceListener.FailureType.FATAL, "null packet");
				return false;
			}

			boolean okToSent = false;
			int transactionId = transactionManager.queueTransaction(packet);

			if (transactionId >= 0) {
				okToSent = true;
				synchronized (pendingTransactions) {
					pendingTransactions.add(new PresenceStateMachine.PendingTransaction(56, groupPresenceSeq,
							transactionId));
				}
			}

			network.freePacket(packet);

			if (!okToSent) {
				listener.onFailure(PresenceListener.FailureType.TRANSACTION_FAILURE, "Offline");
				return false;
			}

			changeState(PresenceState2.GROUP_PRESENCE);

			return true;
		}

		@Override
		void ping() {
			int seq = pingSeq;
			pingSeq = (pingSeq + 1) % 256;
			Packet packet = packetBuilder.createListRequest(seq);

			if (packet == null) {
				changeState(PresenceState2.STOPPED);
				listener.onFailure(PresenceListener.FailureType.FATAL, "null packet");
				return;
			}

			int transactionId = transactionManager.queueTransaction(packet);

			if (transactionId >= 0) {
				synchronized (pendingTransactions) {
					pendingTransactions.add(new PendingTransaction(44, seq, transactionId));
				}
			}

			network.freePacket(packet);
		}

		@Override
		public void requestReport() {
			// Servers above version 10 get a location update; older ones make the listener drain
			// instead.
			if (packetBuilder.getServerVersion() > 10) {
				sendLocationUpdate();
			} else {
				listener.onDrainRequired();
			}
		}
	}

	/**
	 * The presence state.
	 */
	private final class PresenceState extends BaseState {

		@Override
		public PresenceState2 getState() {
			return PresenceState2.PRESENCE;
		}

		@Override
		public boolean updatePresence() {
			// An update is already outstanding, so the caller is told it is in progress.
			return true;
		}

		@Override
		public boolean isReady() {
			// Abandons the outstanding update before returning to IDLE.
			cancelTransactions(16);
			changeState(PresenceState2.IDLE);
			return true;
		}

		@Override
		public void transactionFailure() {
			DebugLog.debug0(2,"IP: Transaction Failure in Presence State");
			changeState(PresenceState2.OFFLINE);
			listener.onFailure(PresenceListener.FailureType.TRANSACTION_FAILURE, null);
		}

		/**
		 * The server's notify request answers the pending presence update: the location response
		 * is sent against each code-16 transaction, which is then dropped, and the machine returns
		 * to IDLE.
		 */
		@Override
		public void onNotifyRequest(SignalingConnection callId, int sequence) {
			LocationInfo locationInfo = null;
			if (locationProvider != null) {
				locationInfo = locationProvider.getCurrentLocation(false);

				if (scheduler.isScheduled(initialLocationTimer)
						|| !locationActive) {
				}
				else {
					locationActive = false;
					listener.onLocationActive(false);
				}
			}

			Packet packet = packetBuilder.createFloorTaken(sequence, locationSeq++, locationInfo);
			if (packet == null) {
				changeState(PresenceState2.STOPPED);
				listener.onFailure(PresenceListener.FailureType.FATAL, "null packet");
				return;
			}

			synchronized (pendingTransactions) {
				Iterator<PresenceStateMachine.PendingTransaction> transactionIterator = pendingTransactions.iterator();
				while (transactionIterator.hasNext()) {
					PresenceStateMachine.PendingTransaction transaction = transactionIterator.next();
					if (transaction != null && transaction.msgId == 16) {
						DebugLog.debug1(8,"IP: send transaction response for tid=", transaction.transactionId);
						// If several code-16 entries are pending, the same response packet is sent
						// once for each.
						transactionManager.sendTransactionResponse(callId, packet, transaction.transactionId);
						transactionIterator.remove();
					}
				}
			}

			// The IDLE entry also replays any deferred report request or queued reports.
			changeState(PresenceState2.IDLE);
		}

	}

	/**
	 * The group presence state.
	 */
	private final class GroupPresenceState extends BaseState {

		@Override
		public PresenceState2 getState() {
			return PresenceState2.GROUP_PRESENCE;
		}

		@Override
		public boolean updatePresence() {
			return true;
		}

		@Override
		public boolean canSend() {
			// Abandons the group-presence request before returning to IDLE.
			cancelTransactions(56);
			changeState(PresenceState2.IDLE);
			return true;
		}

		@Override
		public void onGroupPresence(int sequence, int contactId, int presence, int[] groupBits, int presenceStatus, int subscriberCount) {
			// The sequence advances on the ack, so a request sent with sequence 5 and acked moves
			// groupPresenceSeq to 6 for the next one.
			groupPresenceSeq = (groupPresenceSeq + 1) % 256;
			completeTransactions(56, sequence);
			// IDLE is entered before the listener gets the result, so the listener can issue a new
			// request from IDLE.
			changeState(PresenceState2.IDLE);
			listener.onGroupPresence(contactId, presence, groupBits, presenceStatus, subscriberCount);
		}

		@Override
		public void transactionFailure() {
			DebugLog.debug0(2,"IP: Transaction Failure in GroupPresence State");
			changeState(PresenceState2.OFFLINE);
			listener.onFailure(PresenceListener.FailureType.TRANSACTION_FAILURE, null);
		}
	}

	/**
	 * The update state.
	 */
	private final class UpdateState extends BaseState {

		@Override
		public PresenceState2 getState() {
			return PresenceState2.UPDATE;
		}

		@Override
		public boolean updatePresence() {
			return true;
		}

		@Override
		public void onReportAck(int sequence) {
			// If the base call already sent the next batch, sentReports is non-empty, so the IDLE
			// entry below does not send it again.
			super.onReportAck(sequence);
			changeState(PresenceState2.IDLE);
		}

		@Override
		public void transactionFailure() {
			DebugLog.debug0(2,"IP: Transaction Failure in Update State");
			changeState(PresenceState2.OFFLINE);
			listener.onFailure(PresenceListener.FailureType.TRANSACTION_FAILURE, null);
		}
	}

	/**
	 * The offline state.
	 */
	private final class OfflineState extends BaseState {

		/**
		 * Uses the base defaults: canSend and isReady return true, updatePresence returns false,
		 * and block requests are still sent.
		 */
		@Override
		public PresenceState2 getState() {
			return PresenceState2.OFFLINE;
		}
	}
}
