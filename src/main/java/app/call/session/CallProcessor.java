/*
 * The session layer drives it through the forward methods, answerCall, requestFloor, releaseFloor
 * and endCall, while DataPathEvents turns server packets into state changes and CallListener
 * callbacks. Four Timer tasks share onTimer: one resends floor requests and releases, one repeats
 * the pending Ok, Cancel or Bye, one sends reports while the floor is held, and one checks the
 * heard flag that incoming packets set. state tracks call setup and floorState tracks the floor.
 * finishCall resets both and brings the processor back to IDLE.
 */
package app.call.session;

import app.floor.proto.PacketId;
import app.floor.proto.TimerConfig;
import app.ptt.network.DebugLog;
import app.ptt.network.LocationProvider;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.TimerService;
import app.voice.datapath.CallStats;
import app.voice.datapath.FloorStats;
import app.voice.datapath.VoiceDataPath;

import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.FloorState;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;

/**
 * Per-call state machine on the call's VoiceDataPath. It answers call setup on the data path
 * (TryingAck, Ringing, Ok), runs floor control (request, grant, deny, taken, idle, release, revoke)
 * with resends, supervises the server and ends calls with Cancel or Bye. Everything runs on the
 * event queue thread: data path callbacks and timer expiries are both delivered there.
 */
public class CallProcessor {

	/**
	 * STOPPED until start; TRYING, RINGING and CONNECTED count as in a call; OFFLINE lasts until
	 * onOnline and makes start report false.
	 */
	public enum CpState { STOPPED, IDLE, TRYING, RINGING, CONNECTED, OFFLINE }

	public interface CallListener {
		enum Severity { FATAL, SUPERVISION_FAILURE }

		void onError(Severity code, String errorStr);
		void onCallEnded(int reason);
		void onFloorRevoked();
		void onCpStateChanged(CpState s);
		void onAdhocInvite(boolean reinvite, int userId, int originator, String originName, int version, int[] contactIds);
		void onGroupInvite(boolean isMonitor, boolean isRecord, int originator, String originName, int groupId);
		void onNotify(int version, int[] states);
		void onFloorGranted(int encryptKeyId);
		void onFloorDenied();
		void onFloorTaken(int talkerIndex, boolean isEmergency, int encryptionId);
		void onFloorIdle();
		void onFloorTakenNamed(int listVersion, int talkerIndex, String name, boolean emergency, int encryptionId);
		void onLocation(int userId, LocationInfo location);
		void onPttStateChanged(boolean downState);
		void onEmergencyState(EmergencyState state, int version, int[] userIds);
		boolean onMediaOffer(PacketId offer);
	}

	/**
	 * Kinds passed to onTimer, so one Timer class serves all four timers.
	 */
	private static final int FLOOR_TIMER = 0;
	private static final int RESEND_TIMER = 1;
	private static final int PING_TIMER = 2;
	private static final int SUPERVISION_TIMER = 3;

	/**
	 * Each task carries its kind and a log name prefixed with this processor's index; expiry calls
	 * onTimer on the event queue thread.
	 */
	private final class Timer extends TimerService.TimerTask2 {
		private final int kind;

		Timer(int kind, String name) {
			this.kind = kind;
			this.name = "CP[" + index + "]: " + name;
		}

		@Override
		public void expired() {
			onTimer(kind);
		}
	}

	/**
	 * Index of this processor, used in this class only for log text.
	 */
	private final int index;
	private final TimerService clock;
	private final VoiceDataPath dataPath;
	private CallListener listener;
	private LocationProvider locationProvider;
	private CpState state = CpState.STOPPED;
	private int floorState = FloorState.IDLE;
	private int callId = -1;
	/**
	 * Last sequence number sent; nextSeq keeps it in 0..255.
	 */
	private int txSeq;
	/**
	 * Sequence of the floor request or release being resent, or of the grant once the floor is
	 * held, which the ping reports reuse.
	 */
	private int floorSeq;
	/**
	 * Resends of the current floor message, also reported as the count in FloorStats.
	 */
	private int floorResends;
	private int resends;
	/**
	 * The Ok, Cancel or Bye waiting for its ack; null means there is nothing to resend.
	 */
	private Packet pendingPacket;
	/**
	 * Reason of a local endCall while its Cancel or Bye is in flight, -1 otherwise; while set, a
	 * second endCall is ignored.
	 */
	private int endReason = -1;
	/**
	 * Set by almost every packet from the server and cleared when a supervision period starts.
	 */
	private boolean heard;
	private TimerConfig timers;
	private long grantTime;
	/**
	 * Counters for CallStats, reset for each call in setupCall.
	 */
	private int packetsReceived;
	private int blobsDropped;
	private final Timer floorTimer, resendTimer, pingTimer, supervisionTimer;

	public CallProcessor(int index, TimerService clock, NetworkInterface2 network, VoiceDataPath dataPath) {
		this.index = index;
		this.clock = clock;
		this.dataPath = dataPath;
		floorTimer = new Timer(FLOOR_TIMER, "floor");
		resendTimer = new Timer(RESEND_TIMER, "resend");
		pingTimer = new Timer(PING_TIMER, "floorTakenPing");
		supervisionTimer = new Timer(SUPERVISION_TIMER, "supervision");
		// Every data path event for this call arrives through DataPathEvents.
		dataPath.setListener(new DataPathEvents());
	}

	public void setListener(CallListener listener) {
		this.listener = listener;
	}

	public void setLocationProvider(LocationProvider provider) {
		locationProvider = provider;
	}

	public CpState getState() {
		return state;
	}

	public int getFloorState() {
		return floorState;
	}

	/** The server's id of this call, -1 when there is none. */
	public int getCallId() {
		return callId;
	}

	/** True while the user asks for or holds the floor (PTT down). */
	public boolean isInCall() {
		return floorState == FloorState.REQUEST || floorState == FloorState.GRANTED;
	}

	/**
	 * Readies a session taken from the free pool. Its session already stands idle, so it is not told:
	 * an idle change hands the session back to the free pool.
	 */
	public boolean start() {
		// An OFFLINE processor stays offline and reports false; a processor in any state other
		// than STOPPED is left as it is.
		if (state == CpState.STOPPED)
			state = CpState.IDLE;
		return state != CpState.OFFLINE;
	}

	public void stop() {
		cancelTimers();
		// cancelTimers leaves supervision running, so it is cancelled here on its own.
		cancelSupervision();
		if (dataPath.isStarted())
			dataPath.stop();
		floorState = FloorState.IDLE;
		pendingPacket = null;
		endReason = -1;
		// Unlike finishCall, stop reports no call end; the listener only sees the change to
		// STOPPED.
		changeState(CpState.STOPPED);
	}

	public void resetIds() {
		callId = -1;
		// The next nextSeq after this returns 1.
		txSeq = 0;
	}

	public void resetProtocol() {
		dataPath.onLowerLayerDown();
	}

	public void startProtocol() {
		dataPath.onLowerLayerUp();
	}

	public void onOffline() {
		dataPath.onOffline();
		// A live call ends as dropped first, so the listener hears of the end before the change to
		// OFFLINE.
		if (inCall())
			finishCall(CallEndReason.CALL_DROPPED);
		changeState(CpState.OFFLINE);
	}

	public void onOnline() {
		dataPath.onOnline();
		// Only an offline processor goes back to IDLE; any other state is left alone.
		if (state == CpState.OFFLINE)
			changeState(CpState.IDLE);
	}

	/** Supervision ends the call when nothing is heard from the server for a supervision period. */
	public void startSupervision() {
		heard = false;
		// timers comes from setupCall, so before the first call there is no period and no timer
		// starts.
		if (timers != null)
			clock.schedule(supervisionTimer, timers.supervisionTimer);
	}

	public void cancelSupervision() {
		clock.cancel(supervisionTimer);
	}

	/** Answer of the server to our own invite, repeated until the TryingAck arrives. */
	public void forwardTrying(int seq, int sessionUid, PacketId offer, TimerConfig timerConfig, boolean emergency) {
		// A repeated Trying for the call already set up is only acked again, so the media offer is
		// not made twice.
		if (inCall() && sessionUid == callId) {
			DebugLog.debug2(8, "CP[", index, "]: duplicate trying");
			dataPath.sendTryingAck(seq);
			return;
		}
		// setupCall has already ended the call when it returns false.
		if (!setupCall(sessionUid, offer, timerConfig))
			return;
		DebugLog.debug3(8, "CP[", index, "]: trying, emergency=", emergency);
		changeState(CpState.TRYING);
		dataPath.sendTryingAck(seq);
	}

	public void forwardAdhocInvite(int seq, int sessionUid, boolean reInvite, int messageType, PacketId offer,
			TimerConfig timerConfig, int originatorId, String originator, int listVersion, int memberCount, int[] members) {
		if (!setupCall(sessionUid, offer, timerConfig))
			return;
		listener.onAdhocInvite(reInvite, messageType, originatorId, originator, listVersion, members);
		// messageType 1 is an alerting call that waits for answerCall; any other type is answered
		// at once inside ring.
		ring(seq, messageType == 1);
	}

	public void forwardGroupInvite(int seq, int sessionUid, boolean override, boolean reInvite, boolean emergency,
			PacketId offer, TimerConfig timerConfig, int originatorId, String originator, int groupId) {
		if (!setupCall(sessionUid, offer, timerConfig))
			return;
		listener.onGroupInvite(override, reInvite, originatorId, originator, groupId);
		// Group calls never alert, so they are answered straight away.
		ring(seq, false);
	}

	/** Accepts an alerting call: Ok is resent until the server acks it. */
	public boolean answerCall() {
		if (state != CpState.RINGING)
			return false;
		// The Ok takes our own next sequence and stays as pendingPacket until onAck clears it.
		pendingPacket = dataPath.sendOk(nextSeq());
		startResend();
		// CONNECTED is entered without waiting for the ack, so a floor request held back while
		// ringing goes out now through changeState.
		changeState(CpState.CONNECTED);
		return true;
	}

	/**
	 * Returns false when the floor cannot be asked for in this state. While the call rings the
	 * request waits: it goes out once the call is connected.
	 */
	public boolean requestFloor() {
		if (!inCall())
			return false;
		// A second press while requesting or holding the floor is accepted without sending
		// anything.
		if (isInCall())
			return true;
		floorState = FloorState.REQUEST;
		// While RINGING only floorState changes; changeState sends the request on the move to
		// CONNECTED.
		if (state != CpState.RINGING)
			sendFloorRequest();
		listener.onPttStateChanged(true);
		return true;
	}

	private void sendFloorRequest() {
		// Each new request takes a fresh sequence and restarts the resend count.
		floorSeq = nextSeq();
		floorResends = 0;
		dataPath.sendFloorRequest(floorSeq);
		// the first (quick) request waits resendTimer, the resends floorResendTimer
		clock.schedule(floorTimer, timers.resendTimer);
	}

	public void releaseFloor() {
		if (!isInCall())
			return;
		// Ping reports stop; a release while still requesting is also sent, with no duration in
		// its stats.
		clock.cancel(pingTimer);
		FloorStats stats = new FloorStats();
		stats.type = floorState;
		if (floorState == FloorState.GRANTED) {
			// Duration counts clock units since the grant; the timestamp is grantTime / 1000, e.g.
			// a grant at 5000000 gives 5000.
			stats.duration = (int) (clock.currentTime() - grantTime);
			stats.timestamp = (int) (grantTime / 1000);
		}
		stats.count = floorResends;
		floorState = FloorState.RELEASE;
		floorSeq = nextSeq();
		floorResends = 0;
		dataPath.sendFloorRelease(floorSeq, stats);
		// Unlike a request, a release waits floorResendTimer from the start; onTimer resends it
		// or, once the resends run out, goes idle.
		clock.schedule(floorTimer, timers.floorResendTimer);
		listener.onPttStateChanged(false);
	}

	public void setEmergencyState(EmergencyState emergency) {
		// Outside a call the change is dropped, and this packet is never resent.
		if (inCall())
			dataPath.sendEmergencyState(nextSeq(), emergency);
	}

	/** Ends the call with Cancel before it is connected or Bye after; both are resent until acked. */
	public void endCall(int reason) {
		// endReason >= 0 means a Cancel or Bye is already in flight.
		if (!inCall() || endReason >= 0)
			return;
		DebugLog.debug3(8, "CP[", index, "]: endCall reason=", reason);
		endReason = reason;
		// Floor, resend and ping timers stop; supervision keeps running, so a silent server still
		// ends the call.
		cancelTimers();
		// TRYING and RINGING send a Cancel with the reason as is, while CONNECTED sends a Bye in
		// which reason 3 goes out as 6.
		if (state == CpState.CONNECTED)
			// same layout as a Bye from the server: reason above a one-bit flag
			pendingPacket = dataPath.sendBye(nextSeq(), reason << 1);
		else
			pendingPacket = dataPath.sendCancel(nextSeq(), reason);
		// The call ends only when the ack arrives or the resends run out; both paths reach
		// finishCall with endReason.
		startResend();
	}

	private boolean inCall() {
		return state == CpState.TRYING || state == CpState.RINGING || state == CpState.CONNECTED;
	}

	private int nextSeq() {
		// e.g. txSeq 255 gives 0, then 1.
		txSeq = (txSeq + 1) % 256;
		return txSeq;
	}

	private boolean setupCall(int sessionUid, PacketId offer, TimerConfig timerConfig) {
		// Per-call state is reset here, before the listener is asked about the media.
		callId = sessionUid;
		timers = timerConfig;
		floorState = FloorState.IDLE;
		endReason = -1;
		packetsReceived = 0;
		blobsDropped = 0;
		// A refused offer ends the call as NOT_SUPPORTED without sending anything, and the
		// processor lands in IDLE.
		if (!listener.onMediaOffer(offer)) {
			DebugLog.debug2(1, "CP[", index, "]: media offer refused");
			listener.onError(CallListener.Severity.FATAL, "media offer refused");
			finishCall(CallEndReason.NOT_SUPPORTED);
			return false;
		}
		// Supervision starts only for an accepted call.
		startSupervision();
		return true;
	}

	private void ring(int seq, boolean alert) {
		// RINGING is entered before answerCall can run, since answerCall needs that state.
		changeState(CpState.RINGING);
		dataPath.sendRinging(seq);
		// only alerting calls wait for the user to answer
		if (!alert)
			answerCall();
	}

	private void startResend() {
		resends = 0;
		// Nothing is scheduled without a packet, and each new packet starts again at zero resends.
		if (pendingPacket != null)
			clock.schedule(resendTimer, timers.resendTimer);
	}

	private void cancelTimers() {
		// Supervision is not among these; callers cancel it separately.
		clock.cancel(floorTimer);
		clock.cancel(resendTimer);
		clock.cancel(pingTimer);
	}

	private void changeState(CpState newState) {
		// A change to the same state neither logs nor notifies.
		if (state == newState)
			return;
		DebugLog.debug5(4, "CP[", index, "]: State Change: ", state, "->", newState);
		// Whether the old state was RINGING must be read before state is overwritten.
		boolean rang = state == CpState.RINGING;
		state = newState;
		// The listener may still be unset for an early stop.
		if (listener != null)
			listener.onCpStateChanged(newState);
		// This sends the floor request that requestFloor held back while the call rang.
		if (rang && newState == CpState.CONNECTED && floorState == FloorState.REQUEST)
			sendFloorRequest();
	}

	/** Local end of the call: the data path stops and the session hears the reason. */
	private void finishCall(int reason) {
		cancelTimers();
		cancelSupervision();
		// Read before floorState is reset, so PTT up is reported only if the user was requesting
		// or holding the floor.
		boolean talking = isInCall();
		floorState = FloorState.IDLE;
		pendingPacket = null;
		endReason = -1;
		if (dataPath.isStarted())
			dataPath.stop();
		if (talking)
			listener.onPttStateChanged(false);
		// The end is reported before the change to IDLE.
		listener.onCallEnded(reason);
		changeState(CpState.IDLE);
	}

	private LocationInfo location() {
		// Gives null when there is no provider or stopTracking returns false.
		return (locationProvider != null && locationProvider.stopTracking()) ? locationProvider.getCurrentLocation(false) : null;
	}

	private CallStats callStats() {
		CallStats stats = new CallStats();
		stats.mode = floorState;
		stats.sampleCount = packetsReceived;
		stats.loss = blobsDropped;
		// Talk duration is filled in only while the floor is held.
		if (floorState == FloorState.GRANTED)
			stats.durationMs = (int) (clock.currentTime() - grantTime);
		return stats;
	}

	private void onTimer(int kind) {
		switch (kind) {
			case FLOOR_TIMER:
				// With maxFloorResends 3 a floor message goes out 4 times in all before the floor
				// timer gives up.
				if (floorResends < timers.maxFloorResends) {
					floorResends++;
					DebugLog.debug3(2, "CP[", index, "]: floor resend ", floorResends);
					if (floorState == FloorState.REQUEST)
						dataPath.sendFloorRequest(floorSeq);
					else if (floorState == FloorState.RELEASE)
						dataPath.sendFloorRelease(floorSeq, null);
					clock.schedule(floorTimer, timers.floorResendTimer);
				} else if (floorState == FloorState.REQUEST) {
					DebugLog.debug2(2, "CP[", index, "]: no answer to floor request");
					floorState = FloorState.IDLE;
					listener.onFloorDenied();
					listener.onPttStateChanged(false);
				} else if (floorState == FloorState.RELEASE) {
					floorState = FloorState.IDLE;
					listener.onFloorIdle();
				}
				break;
			case RESEND_TIMER:
				// An Ok that was already acked leaves nothing to resend.
				if (pendingPacket == null)
					break;
				if (resends < timers.maxResends) {
					resends++;
					dataPath.resendPacket(pendingPacket);
					clock.schedule(resendTimer, timers.resendTimer);
				} else if (endReason >= 0) {
					finishCall(endReason);
				} else {
					// An Ok that is never acked ends the call as NOT_RESPONDING.
					pendingPacket = null;
					finishCall(CallEndReason.NOT_RESPONDING);
				}
				break;
			case PING_TIMER:
				// Pings stop by themselves once the floor is no longer held, even if the timer was
				// never cancelled.
				if (floorState == FloorState.GRANTED) {
					dataPath.sendFloorTakenPing(floorSeq, location(), callStats());
					clock.schedule(pingTimer, timers.floorTakenPingTimer);
				}
				break;
			case SUPERVISION_TIMER:
				// Anything heard during the period starts a new one; silence ends a live call.
				if (heard) {
					startSupervision();
				} else if (inCall()) {
					DebugLog.debug2(1, "CP[", index, "]: supervision timeout");
					listener.onError(CallListener.Severity.SUPERVISION_FAILURE, "supervision timeout");
					finishCall(CallEndReason.NOT_RESPONDING);
				}
				break;
		}
	}

	/**
	 * Nearly every event sets heard, which the supervision timer checks.
	 */
	private final class DataPathEvents implements VoiceDataPath.DataPathListener {

		@Override
		public void onAck(int seq) {
			heard = true;
			// the Ok of an answered call is acked
			if (endReason < 0 && pendingPacket != null) {
				// A plain ack never clears a pending Cancel or Bye; those wait for their own
				// CancelAck or ByeAck.
				clock.cancel(resendTimer);
				pendingPacket = null;
			}
		}

		@Override
		public void onAudioReceived() {
			heard = true;
		}

		@Override
		public void onBlobsDropped(int count) {
			blobsDropped += count;
		}

		@Override
		public void onBye(int seq, boolean reasonFlag, int reason) {
			heard = true;
			// The Bye is acked even outside a call, so the server stops resending it.
			dataPath.sendByeAck(seq);
			if (inCall())
				finishCall(reason);
		}

		@Override
		public void onByeAck(int seq) {
			// A ByeAck with no local end in flight is ignored.
			if (endReason >= 0)
				finishCall(endReason);
		}

		@Override
		public void onCancel(int seq, int reason) {
			heard = true;
			dataPath.sendCancelAck(seq);
			if (inCall())
				finishCall(reason);
		}

		@Override
		public void onCancelAck(int seq) {
			if (endReason >= 0)
				finishCall(endReason);
		}

		@Override
		public void onEmergencyState(int seq, EmergencyState emergencyState, int extra, int[] users) {
			heard = true;
			dataPath.sendEmergencyStateAck(seq);
			listener.onEmergencyState(emergencyState, extra, users);
		}

		@Override
		public void onEmergencyStateAck(int seq) {
			heard = true;
		}

		@Override
		public void onError(int code) {
			// 0 is the hello sent when the socket (re)connects; 2 a cipher failure
			DebugLog.debug3(2, "CP[", index, "]: data path error ", code);
			if (code == 2)
				listener.onError(CallListener.Severity.FATAL, "data path crypto failure");
		}

		@Override
		public void onFloorDeny(int seq) {
			heard = true;
			dataPath.sendFloorDenyAck(seq);
			// A deny is acked in any floor state but acted on only while requesting.
			if (floorState != FloorState.REQUEST)
				return;
			clock.cancel(floorTimer);
			floorState = FloorState.IDLE;
			listener.onFloorDenied();
			listener.onPttStateChanged(false);
		}

		@Override
		public void onFloorGrant(int seq, int ttl) {
			heard = true;
			// An unrequested grant is still acked, without location or stats, and is otherwise
			// ignored.
			if (floorState != FloorState.REQUEST) {
				DebugLog.debug3(2, "CP[", index, "]: floor grant in floor state ", floorState);
				dataPath.sendFloorGrantAck(seq, null, null);
				return;
			}
			clock.cancel(floorTimer);
			// A grant that arrives before the Ok counts as the connection.
			if (state == CpState.TRYING)
				changeState(CpState.CONNECTED);
			FloorStats stats = new FloorStats();
			stats.type = FloorState.GRANTED;
			stats.count = floorResends;
			floorState = FloorState.GRANTED;
			// From here the ping reports use the grant's sequence.
			floorSeq = seq;
			grantTime = clock.currentTime();
			dataPath.sendFloorGrantAck(seq, location(), stats);
			listener.onFloorGranted(seq);
			dataPath.startSending(seq);
			// Reports repeat every floorTakenPingTimer while the floor is held.
			clock.schedule(pingTimer, timers.floorTakenPingTimer);
		}

		@Override
		public void onFloorIdle(int seq) {
			heard = true;
			dataPath.sendFloorIdleAck(seq, location(), callStats());
			// While our own request is pending, an idle is acked but ignored, so the request's
			// resends keep running.
			if (floorState == FloorState.REQUEST)
				return;
			clock.cancel(floorTimer);
			clock.cancel(pingTimer);
			if (floorState == FloorState.GRANTED)
				listener.onPttStateChanged(false);
			floorState = FloorState.IDLE;
			int mode = dataPath.getState();
			if (mode >= 1 && mode <= 4)
				dataPath.stopRecording();
			listener.onFloorIdle();
		}

		@Override
		public void onFloorRevoke(int seq) {
			heard = true;
			dataPath.sendFloorRevokeAck(seq);
			// A revoke is acted on only while the floor is held.
			if (floorState != FloorState.GRANTED)
				return;
			clock.cancel(pingTimer);
			floorState = FloorState.IDLE;
			listener.onFloorRevoked();
			listener.onPttStateChanged(false);
		}

		@Override
		public void onFloorTaken(int seq, int silenceOk, int queuePosition, boolean sifted) {
			taken(seq);
			listener.onFloorTaken(queuePosition, sifted, seq);
		}

		@Override
		public void onFloorTakenName(int seq, int silenceOk, int queuePosition, String username, int type, boolean sifted) {
			taken(seq);
			listener.onFloorTakenNamed(silenceOk, queuePosition, username, sifted, seq);
		}

		private void taken(int seq) {
			heard = true;
			dataPath.sendFloorTakenAck(seq);
			clock.cancel(floorTimer);
			clock.cancel(pingTimer);
			// Someone else has the floor, so PTT up is reported if the user was requesting or
			// holding it.
			if (isInCall())
				listener.onPttStateChanged(false);
			floorState = FloorState.TAKEN;
			// A floor taken while trying also counts as the connection.
			if (state == CpState.TRYING)
				changeState(CpState.CONNECTED);
		}

		@Override
		public void onLocation(int sent, LocationInfo locationInfo) {
			heard = true;
			listener.onLocation(sent, locationInfo);
		}

		@Override
		public void onNotify(int seq, int extra, int[] codes) {
			heard = true;
			dataPath.sendNotifyAck(seq);
			listener.onNotify(extra, codes);
		}

		@Override
		public void onOk(int seq) {
			heard = true;
			dataPath.sendAck(seq);
			// A repeated Ok in CONNECTED is acked again with no state change.
			if (state == CpState.TRYING || state == CpState.RINGING)
				changeState(CpState.CONNECTED);
		}

		@Override
		public void onPacketReceived() {
			heard = true;
			packetsReceived++;
		}

		@Override
		public void onPacketSent() { }

		@Override
		public void onRinging(int seq) {
			heard = true;
			dataPath.sendRingingAck(seq);
			// Ringing only advances a call from TRYING.
			if (state == CpState.TRYING)
				changeState(CpState.RINGING);
		}

		@Override
		public void onRingingAck(int seq) {
			heard = true;
		}

		@Override
		public void onStopped() {
			DebugLog.debug2(8, "CP[", index, "]: data path stopped");
		}
	}
}
