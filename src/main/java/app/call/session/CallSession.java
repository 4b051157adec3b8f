/*
 * Keeps the state of one push-to-talk call. A CallProcessor handles signalling and floor control,
 * a VoiceDataPath carries the media, and this class turns the processor's callbacks (received
 * through the inner CallEvents class) into GroupCallState updates, UI callbacks and call history
 * entries. Most UI actions are posted onto the EventQueue and run later, while processor and
 * list-cache callbacks change the fields directly. Group and adhoc calls need a member or contact
 * list at the server's version. Until that list arrives, notifies, emergency states, locations,
 * invites and a call end are kept in pending fields, and onListLoaded and doPendingUpdates replay
 * them. resetCall puts the session back to its idle baseline so it can be reused.
 */
package app.call.session;

import app.client.CallManager;
import app.eventqueue.EventQueue;
import app.floor.proto.EpttProtocol;
import app.floor.proto.PacketId;
import app.floor.proto.TimerConfig;
import app.listcache.ListCache;
import app.ptt.network.CallService;
import app.ptt.network.CryptoService;
import app.ptt.network.DebugLog;
import app.ptt.network.LocationProvider;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.TimerService;
import app.ptt.network.VoiceBuffer;
import app.voice.datapath.VoiceDataPath;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class CallSession implements app.client.CallSession {

	/**
	 * Receives every CallProcessor callback; it is registered on the processor in the constructor.
	 */
	private CallEvents				machineListener;
	private CallProcessor			callProcessor;
	/**
	 * Receives only processor errors, forwarded from CallEvents.onError.
	 */
	private app.call.session.CallManager.CallCallbacks				statusListener = null;
	/**
	 * Receives onCallStart when a call is first shown, and onEvent codes (36 when an action
	 * arrives with no call data, 33 when the action does not fit the call).
	 */
	private CallManager.CallManagerListener	callStartListener = null;
	private CallObserver							observer = null;
	/**
	 * UI listener attached through setListener; it is dropped when the call ends with an error or
	 * when resetCall runs, so every use checks it for null.
	 */
	private app.client.CallSession.CallSessionListener 		callUi = null;

	/**
	 * Session state reported upward: 0 idle, 1 trying, 2 ringing, 3 connected, mapped from the
	 * processor state in onCpStateChanged.
	 */
	private int					state = 0;
	private ContactList			contacts = null;
	private GroupList			groups = null;
	private GroupMemberList		groupMembers = null;
	/**
	 * Null until an invite or a trying indication arrives; posted actions report code 36 and
	 * callbacks drop their event while it is null.
	 */
	private GroupCallState		callData = null;
	/**
	 * Offer taken by onMediaOffer; its key and token are stored with the history entry so a
	 * recorded secure call can be decrypted later.
	 */
	private PacketId			mediaOffer = null;
	private int					myUserId = 0;
	private String				myName = null;
	private String				myFirstName = null;
	private String				myLastName = null;
	/**
	 * Index of the current talker in callData.participants; -1 when the floor is idle or revoked.
	 */
	private int					floorHolderIndex = -1;
	private Participant			floorHolder = null;
	/**
	 * Participant states from a notify that is waiting for the member list at
	 * pendingNotifyVersion; -1 means no notify is waiting.
	 */
	private int[]				pendingNotifyStates = null;
	private int					pendingNotifyVersion = -1;
	/**
	 * Locations that arrived while a list was out of date, keyed by user id, so a newer location
	 * for the same user replaces the older one.
	 */
	private HashMap<Integer, LocationInfo> pendingLocations = new HashMap<>();
	private ListListener		listListener = new ListListener();
	/**
	 * True once onCallStart has been delivered for this call; onCallEnded defers its work until
	 * this is set.
	 */
	private boolean				callStarted = false;
	/**
	 * Set by forwardTrying; a joined group call waits for it before running doPendingUpdates.
	 */
	private boolean				callInfoSet = false;
	/**
	 * Passed to callAudio.start when the next media offer is accepted.
	 */
	private int					callFlags = 0;

	/**
	 * Adhoc invite parked until a contact list at the needed version loads; a non-null list means
	 * an invite is waiting, and onListLoaded replays and clears it.
	 */
	private int[]					pendingInviteList = null;
	private int						pendingInviteOriginator = -1;
	private String					pendingInviteOriginName = null;
	private int						pendingInviteFlags;
	private boolean					pendingInviteNoReply = false;
	private boolean					pendingInviteReinvite = false;
	/**
	 * A call end, and the idle change that follows it, deferred until onCallStart has been sent.
	 */
	private boolean					pendingCallEnd;
	private int						pendingEndReason;
	private	boolean					pendingIdleChange;
	/**
	 * Emergency participant indexes waiting for the member list at this version; -1 means none.
	 */
	private int						pendingEmergencyVersion = -1;
	private int[]					pendingEmergencyStates = null;
	/**
	 * Recording service and the id of the recording it opened for the current media offer; bursts
	 * and the call end are reported under that id.
	 */
	private CallService				voiceRecorder = null;
	private UUID					voiceRecordingId = null;

	private int callId;
	private EventQueue eventQueue;
	private TimerService clock;
	private VoiceBuffer	voiceBuffer;
	private EpttProtocol protocol;
	private CryptoService voicePrivacy;
	private ListCache callListControl;
	private VoiceDataPath callAudio;

	/**
	 * Builds the media path and the call processor around the shared event queue and network
	 * interface, and registers the list listener so contact and group lists loaded at any time are
	 * stored here.
	 */
	CallSession (int callId,
				 EventQueue eventQueue,
				 TimerService clock,
				 NetworkInterface2 networkInterface,
				 VoiceBuffer voiceBuffer,
				 EpttProtocol protocol,
				 CryptoService voicePrivacy,
				 ListCache callListControl) {

		this.callId = callId;
		this.eventQueue = eventQueue;
		this.clock = clock;
		this.voiceBuffer = voiceBuffer;
		this.protocol = protocol;
		this.voicePrivacy = voicePrivacy;
		this.callListControl = callListControl;
		callListControl.addListener(listListener);

		this.callAudio = new VoiceDataPath(callId,
				eventQueue,
				networkInterface,
				voiceBuffer,
				voicePrivacy);

		// The processor is given callAudio so its call handling can drive the media path.
		this.callProcessor = new CallProcessor(callId,
				clock,
				networkInterface,
				callAudio);
		this.machineListener = new CallEvents();
		callProcessor.setListener(machineListener);
	}

	@Override
	public int getState() {
		return state;
	}


	/**
	 * Returns the group name, or "Unknown" when the call has no name yet; returns null when there
	 * is no call data.
	 */
	@Override
	public String getTitle() {
		if (callData == null) {
			DebugLog.debug2(2, "CI[", callId, "]: null call data");
			return null;
		}

		String title = callData.groupName;
		if (title == null) {
			DebugLog.debug2(2, "CI[", callId, "]: null call title");
			title = "Unknown";
		}
		return title;
	}

	/**
	 * Updates that can only be made if the list or list version is up to date.
	 */
	private void doPendingUpdates() {
		// Runs once the needed list is present (called from onListLoaded, forwardTrying and a
		// replayed adhoc invite) and replays deferred work in a fixed order: floor holder marking,
		// emergency states, notify states, the first onCallStart or a UI refresh, buffered
		// locations, then a deferred call end and the idle change after it.
		DebugLog.debug2(8, "CI[", callId, "]: doPendingUpdates");
		boolean mapLoaded = false;
		int floorState = callProcessor.getFloorState();

		// In floor state 3 the talker index may have arrived before the participants array
		// existed; now that it exists the talker is marked joined (2) and becomes the floor
		// holder.
		if (floorState == 3) {
			if (callData.participants != null && floorHolderIndex >= 0
					&& floorHolderIndex < callData.participants.length
					&& callData.participants[floorHolderIndex] != null) {
				callData.participants[floorHolderIndex].state = 2;
				floorHolder = callData.participants[floorHolderIndex];
			}
		}

		// A pending emergency is applied only when its version equals the loaded member list
		// version; the greater-than-zero test skips the -1 meaning none.
		if (pendingEmergencyVersion > 0
				&& pendingEmergencyVersion == groupMembers.version) {
			int[] states = pendingEmergencyStates;
			int version = pendingEmergencyVersion;
			pendingEmergencyVersion = -1;
			pendingEmergencyStates = null;
			DebugLog.debug2(2, "CI[", callId, "]: process pending emergency states");
			applyEmergencyStates(version, states);
		}

		// This device flagged emergency locally, but its own entry (at index memberCount) lacks
		// the emergency mark, so EMERGENCY is sent to the processor again.
		if (callData.emergency && callData.memberCount >= 0
				&& ! callData.participants[callData.memberCount].isEmergency) {
			DebugLog.debug2(2, "CI[",
					callId,
					"]: I think I am under emergency but server doesn't. Make it so.");
			callProcessor.setEmergencyState(EmergencyState.EMERGENCY);
		}

		// For a group call the notify must match the member list version. Example: list 8 and
		// notify 7 means the notify is stale and is dropped; list 5 and notify 7 asks for version
		// 7 of list type 3 and keeps the notify waiting. Adhoc calls, or equal versions, apply it
		// at once.
		if (pendingNotifyStates != null) {
			int plv = -1;
			if (groupMembers != null) {
				plv = groupMembers.version;
			}
			if (callData.speaking && pendingNotifyVersion != plv) {
				DebugLog.debug2(8,
						"CI[",
						callId,
						"]: can't process pending notify yet");
				if (plv > pendingNotifyVersion) {
					DebugLog.debug4(2, "CI[",
							callId,
							"]: list version new than notify version. dump notify. ",
							plv,
							pendingNotifyVersion);
					pendingNotifyStates = null;
					pendingNotifyVersion = -1;
				}
				else {
					DebugLog.debug5(2,
							"CI[",
							callId,
							"]: list version out of date. Get new copy. ",
							plv, " != ", pendingNotifyVersion);
					callListControl.fetchIfStale(3,
							groupMembers.id,
							pendingNotifyVersion);
				}
			}
			else {
				DebugLog.debug2(2, "CI[", callId, "]: process pending notify");
				int[] states = pendingNotifyStates;
				int version = pendingNotifyVersion;
				pendingNotifyStates = null;
				pendingNotifyVersion = -1;
				// Locations are flushed below only when notify states were applied in this pass.
				mapLoaded = true;
				processNotify(version, states, false);
			}
		}

		// The first pass announces the call through onCallStart; later passes refresh the UI and
		// announce the current talker again.
		if (! callStarted) {
			callStarted = true;
			callStartListener.onCallStart(this);
		} else if (callUi != null) {
			callUi.onCallUpdate();
			if (floorState == 3
					&& floorHolder != null) {
				callUi.onParticipantChanged(floorHolder, false);
			}
		}

		if (mapLoaded && groupMembers != null) {
			flushPendingLocations(groupMembers.version);
		}

		// onCallEnded parked this end because onCallStart had not been sent; callStarted is now
		// true, so the replay runs in full.
		if (pendingCallEnd) {
			DebugLog.debug2(8, "CI[", callId, "]: process pending call end");

			pendingCallEnd = false;
			machineListener.onCallEnded(pendingEndReason);
		}

		if (pendingIdleChange) {
			// changeState defers idle while pendingCallEnd is set; that flag was cleared above, so
			// the idle change now goes through.
			DebugLog.debug2(8, "CI[", callId, "]: process pending idle state change");
			pendingIdleChange = false;
			this.changeState(0);
		}
	}

	void goOffline() {
		callProcessor.onOffline();
	}

	void goOnline() {
		callProcessor.onOnline();
	}

	/**
	 * Ends the processor call only if it is in a live state, then stops supervision and clears
	 * every per-call and pending field. Contacts, groups, identity, listeners, callFlags, the
	 * recorder and state are kept. An open recording is closed, burst first and then call.
	 */
	void resetCall() {
		CallProcessor.CpState cpState = callProcessor.getState();
		if (cpState != CallProcessor.CpState.STOPPED &&
				cpState != CallProcessor.CpState.IDLE &&
				cpState != CallProcessor.CpState.OFFLINE)
			callProcessor.endCall(0);

		callProcessor.cancelSupervision();

		callData = null;
		mediaOffer = null;
		pendingNotifyStates = null;
		pendingNotifyVersion = -1;
		pendingLocations.clear();
		callUi = null;
		groupMembers = null;
		floorHolder = null;
		floorHolderIndex = -1;
		pendingInviteList = null;
		pendingInviteOriginator = -1;
		pendingInviteOriginName = null;
		pendingInviteNoReply = false;
		pendingInviteReinvite = false;
		callStarted = false;
		callInfoSet = false;
		pendingCallEnd = false;
		pendingIdleChange = false;
		pendingEmergencyVersion = -1;
		pendingEmergencyStates = null;

		if (voiceRecorder != null && voiceRecordingId != null) {
			voiceRecorder.stopVoiceBurst(voiceRecordingId);
			voiceRecorder.endCall(voiceRecordingId);
		}

		voiceRecordingId = null;
	}

	/**
	 * Calling this starts the processor; the result is whatever start() returns.
	 */
	boolean isStarted() {
		return callProcessor.start();
	}

	/**
	 * The processor is stopped first, so the state check in resetCall sees the stopped state.
	 */
	void stopCall() {
		callProcessor.stop();
		resetCall();
	}

	/**
	 * Returns this session's callId.
	 */
	@Override
	public int getDuration() {
		return callId;
	}

	/**
	 * Reports callData.muted, which a group invite sets from its monitor flag and an adhoc invite
	 * clears.
	 */
	@Override
	public boolean isIncoming() {
		return (callData != null && callData.muted);
	}

	/**
	 * Reports callData.pending, which is set from the rxMessages flag of the group or of an
	 * invited contact.
	 */
	@Override
	public boolean isEmergency() {
		return (callData != null && callData.pending);
	}

	/**
	 * Reports callData.updated, the listen-only flag of the group or of this user's member entry;
	 * answer refuses to request the floor while it is set.
	 */
	@Override
	public boolean isRecording() {
		return (callData != null && callData.updated);
	}

	@Override
	public Participant getOwner() {
		return floorHolder;
	}

	/**
	 * Posts an event that answers the call through the processor and clears the missed flag of the
	 * history entry; code 36 is reported when there is no call and 28 when answering fails.
	 */
	@Override
	public void mute() {
		eventQueue.post(new EventQueue.Event() {
			@Override
			public void process() {
				if (callData == null) {
					callStartListener.onEvent(callId, 36, "AnswerCall");
					return;
				}
				if (callData.callHistory != null) {
					callData.callHistory.missed = false;
				}
				if (! callProcessor.answerCall()) {
					callStartListener.onEvent(callId, 28, null);
				}
			} });
	}

	/**
	 * Returns callCount: 0 for group invites, and the userId argument for adhoc invites.
	 */
	@Override
	public int getStartTime() {
		if (callData != null) {
			return callData.callCount;
		}
		return 0;
	}

	/**
	 * Only group calls (speaking) keep a group id in floorState, so other calls return null.
	 */
	@Override
	public GroupList.Entry getGroup() {
		if (callData != null && groups != null && callData.speaking && callData.floorState > 0) {
			return groups.getEntryByGid(callData.floorState);
		}

		return null;
	}

	@Override
	public boolean isActive() {
		return (callData != null && callData.emergency);
	}

	/**
	 * Reports callData.listening, taken from the record flag of a group invite or the reinvite
	 * flag of an adhoc invite.
	 */
	@Override
	public boolean isRinging() {
		return (callData != null && callData.listening);
	}

	/**
	 * speaking is true only for group calls.
	 */
	@Override
	public boolean isConnected() {
		return (callData != null && callData.speaking);
	}

	void resetAndSupervise() {
		callProcessor.resetIds();
		callProcessor.startSupervision();
	}

	int getProcessorCallId() {
		return callProcessor.getCallId();
	}

	/**
	 * Same rule as getGroup, returning -1 when there is no group.
	 */
	int getGroupId() {
		if (callData != null && callData.speaking && callData.floorState > 0) {
			return callData.floorState;
		}
		return -1;
	}

	boolean isInCall() {
		return callProcessor.isInCall();
	}

	boolean isCallEndPending() { return pendingCallEnd; }

	void resetProtocol() {
		callProcessor.resetProtocol();
	}

	void startProtocol() {
		callProcessor.startProtocol();
	}

	@Override
	public boolean isMuted() {
		return (callData != null && callData.joined);
	}

	/**
	 * Returns the processor's floor state.
	 */
	@Override
	public int getCallId() {
		return callProcessor.getFloorState();
	}

	@Override
	public Participant[] getParticipants() {
		return (callData != null) ? callData.participants : null;
	}

	/**
	 * Posts an event that clears emergency only if this session raised it, and otherwise reports
	 * code 33. If the session is already idle, the UI gets error 2 and is dropped, and the history
	 * entry is closed here with end reason 2, its duration and the recording key before the
	 * observer is told the idle state.
	 */
	@Override
	public void cancelEmergency() {
		eventQueue.post(new EventQueue.Event() {
			@Override
			public void process() {
				if (callData == null) {
					callStartListener.onEvent(callId, 36, "CancelEmergency");
					return;
				}
				DebugLog.debug3(8, "CI[", callId, "]: cancelEmergency=", callData.emergency);
				if (callData.emergency) {
					observer.onEmergencyCancelled(CallSession.this);
					callData.emergency = false;
					callProcessor.setEmergencyState(EmergencyState.NO_EMERGENCY);

					if (state == 0) {
						DebugLog.debug2(8, "CI[", callId, "]: tell upper layer emergency call ended");
						if (callUi != null) {
							callUi.onCallError(2);
							callUi = null;
						}

						if (callData.callHistory != null) {
							if (voiceRecorder != null && voiceRecordingId != null && mediaOffer != null) {
								callData.callHistory.voiceRecorderUuid = voiceRecordingId;
								// The key of a secure call is re-wrapped so the history entry can
								// decrypt the recording later.
								if (mediaOffer.keyBytes != null) {
									callData.callHistory.voiceRecorderKey = voicePrivacy.reWrapRecordedCallKey(mediaOffer.keyBytes);
									callData.callHistory.voiceRecorderNonce = mediaOffer.tokenBytes;
								}
							}
							callData.callHistory.endReason = 2;
							// Duration in seconds from the stored epoch-second timestamp; for
							// example, 1045 now minus 1000 at start gives 45.
							callData.callHistory.duration = (int) ((System.currentTimeMillis() / 1000) - callData.callHistory.timestamp);
							observer.onCallHistory(callData.callHistory);
							callData.callHistory = null;
						}
						observer.onSessionStateChanged(CallSession.this, state);
					}
				} else {
					callStartListener.onEvent(callId, 33,
							"CancelEmergency");
				}
			} });
	}

	@Override
	public void escalateToEmergency() {
		escalateToEmergency(false);
	}

	/**
	 * Delivers buffered locations only when the list for the call type (members for a group call,
	 * contacts otherwise) is at the given version; on a mismatch they stay buffered, and without a
	 * UI they are discarded.
	 */
	private void flushPendingLocations (int version) {
		if (callUi == null) {
			pendingLocations.clear();
			return;
		}

		boolean onGroup = (callData != null && callData.speaking);
		if (! (onGroup && groupMembers != null && groupMembers.version == version
				|| onGroup == false && contacts != null && contacts.version == version))
			return;

		// good to go
		for (Integer userId : pendingLocations.keySet()) {
			LocationInfo info = pendingLocations.get(userId);
			if (info != null) {
				callUi.onLocation(userId, info);
			}
		}

		pendingLocations.clear();
	}

	/**
	 * Applies and announces a session state. An emergency call going idle still has
	 * callData.emergency set, because onCallEnded returns early for it, so the observer is asked
	 * to restart the call to group floorState instead of being told the idle state.
	 */
	private void changeState(int newState) {
		// defer the idle transition until the pending call end has been processed
		if (newState == 0 && pendingCallEnd) {
			DebugLog.debug2(2,
					"CI[",
					callId,
					"]: Don't change to idle state until pendingCallEnded called");
			pendingIdleChange = true;
			return;
		}

		DebugLog.debug5(4,
				"CI[",
				callId,
				"]: State Change: ",
				CallState.getName(state),
				"->",
				CallState.getName(newState));
		state = newState;

		if (callUi != null) {
			callUi.onStateChanged(state);
		}

		if (observer != null) {
			if (newState == 0 && callData != null && callData.emergency) {
				DebugLog.debug3(1,
						"CI[",
						callId,
						"]: Restart emergency call to gid=",
						callData.floorState);
				DebugLog.debug3(32, "CI[", callId, "]: Restart emergency call to title=", callData.groupName);
				observer.onEmergencyRestart(this, callData.floorState);
			} else {
				observer.onSessionStateChanged(this, state);
			}
		}
	}

	void setCallFlags(int flags) {
		callFlags = flags;
	}

	@Override
	public boolean isOnHold() {
		return (callData != null && callData.recording);
	}

	/**
	 * Scans the current participants array, before onListLoaded replaces it, so emergency marks
	 * carry over to the rebuilt array; false when the user is not present.
	 */
	private boolean isParticipantEmergency(int userId) {
		if (callData != null && callData.participants != null) {
			for (Participant p : callData.participants) {
				if (p.userId == userId) {
					return p.isEmergency;
				}
			}
		}
		return false;
	}

	/**
	 * Posts an event that clears the missed flag and requests the floor. For a listen-only call,
	 * or when requestFloor returns false, the UI gets onRinging instead.
	 */
	@Override
	public void answer() {
		eventQueue.post(new EventQueue.Event() {
			@Override
			public void process() {
				if (callData == null) {
					callStartListener.onEvent(callId, 36, "FloorRequest");
					return;
				}
				if (callData.callHistory != null) {
					callData.callHistory.missed = false;
				}
				if (callData.updated) {
					DebugLog.debug2(8, "CI[", callId, "]: cannot request floor in listenOnly call");
					if (callUi != null) {
						callUi.onRinging();
					}
					return;
				}
				boolean supervisionReset = callProcessor.requestFloor();
				if (supervisionReset == false) {
					if (callUi != null) {
						callUi.onRinging();
					}
				}
			} });
	}

	void setStatusListener(app.call.session.CallManager.CallCallbacks listener) {
		statusListener = listener;
	}

	void setCallStartListener(CallManager.CallManagerListener listener) {
		callStartListener = listener;
	}

	void setObserver(CallObserver observer) {
		this.observer = observer;
	}

	/**
	 * Replays the current state to a newly attached UI: a non-idle state, the emergency indication
	 * (onMuted), own progress in floor state 2, or the current talker in floor state 3.
	 */
	@Override
	public void setListener(app.client.CallSession.CallSessionListener l) {
		callUi = l;
		if (state != 0) {
			callUi.onStateChanged(state);
		}

		if (isOnHold()) {
			callUi.onMuted();
		}
		int fstate = callProcessor.getFloorState();
		if (fstate == 2) {
			callUi.onProgress(callData.memberCount);
		}
		else if (fstate == 3) {
			callUi.onParticipantChanged(floorHolder, false);
		}
	}

	void setLocationProvider(LocationProvider provider) {
		callProcessor.setLocationProvider(provider);
	}

	/**
	 * The same service records the call and receives voice from the media path.
	 */
	void setCallService(CallService service) {
		voiceRecorder = service;
		callAudio.setVoiceListener(service);
	}

	void setUserIdentity(int userId, String name, String fName, String lName) {
		myUserId = userId;
		myName = name;
		myFirstName = fName;
		myLastName = lName;
	}

	/**
	 * Creates callData before forwarding so that later callbacks, which drop events when callData
	 * is null, have an object to update.
	 */
	void forwardAdhocInvite(int userId, int gid, boolean joinOnly, int endPoint, PacketId offer, TimerConfig timerConfig, int originator, String originName, int listVersion, int callCount, int[] pcgIds) {
		if (callData == null) {
			callData = new GroupCallState();
		}

		callProcessor.forwardAdhocInvite(userId,
										 gid,
										 joinOnly,
										 endPoint,
										 offer,
										 timerConfig,
										 originator,
										 originName,
										 listVersion,
										 callCount,
										 pcgIds);
	}

	void forwardGroupInvite(int userId, int gid, boolean continuousTx, boolean continuousRx, boolean cwEnabled, PacketId offer, TimerConfig timerConfig, int callCount, String groupName, int endPoint) {
		if (callData == null) {
			callData = new GroupCallState();
		}
		callProcessor.forwardGroupInvite(userId,
										 gid,
										 continuousTx,
										 continuousRx,
										 cwEnabled,
										 offer,
										 timerConfig,
										 callCount,
										 groupName,
										 endPoint);

	}

	/**
	 * Takes the given call data if present and marks call info as received. Once the processor is
	 * TRYING, a group call replays its member list through onListLoaded, and an adhoc call runs
	 * doPendingUpdates only if the call was not started yet and participants exist.
	 */
	void forwardTrying (GroupCallState info, int userId, int callType, PacketId offer, TimerConfig timerConfig, boolean isTransient) {
		if (info != null) {
			callData = info;
		}
		callProcessor.forwardTrying(userId, callType, offer, timerConfig, isTransient);
		callInfoSet = true;
		if (callProcessor.getState() == CallProcessor.CpState.TRYING) {
			if (callData.speaking) {
				// get the call list
				if (callData.members != null) {
					listListener.onListLoaded(callData.members);
				}
			} else {
				if (callStarted ||
						callData.participants == null) {
					DebugLog.debug7(8, "CI[", callId, "]: don't call doPendingUpdates, callStartCalled=",
							callStarted, ", groupCall=", callData.speaking, ", participants=",
							callData.participants != null);
				}
				else {
					doPendingUpdates();
				}
			}
		}
	}

	/**
	 * Posts an event that ends the call with the given reason and clears the missed flag; the code
	 * also calls it with 7 and 0 to reject invites.
	 */
	@Override
	public void setCallType(int errorReason) {
		eventQueue.post(new EventQueue.Event() {
			@Override
			public void process () {
				if (callData == null) {
					callStartListener.onEvent(callId, 36, "EndCall");

					return;
				}
				if (callData.callHistory != null) {
					callData.callHistory.missed = false;
				}
				callProcessor.endCall(errorReason);
			} });
	}

	/**
	 * Posts an event that stops local capture if it is active (recorder state 1) and releases the
	 * floor.
	 */
	@Override
	public void hangUp() {
		eventQueue.post(new EventQueue.Event() {
			@Override
			public void process () {
				if (callData == null) {
					callStartListener.onEvent(callId, 36, "FloorRelease");
					return;
				}

				// Recorder state 1 means local capture is active, so it is released before the floor is
				// let go.
				if (voiceBuffer.getRecorderState(callId) == 1) {
					voiceBuffer.stopVoiceRecord(callId);
				}
				callProcessor.releaseFloor();
			} });
	}

	/**
	 * Allowed only in group calls (code 33 otherwise). It sets the emergency and recording flags,
	 * marks this user's entry and informs the processor; the participant variant also signals the
	 * UI through onMuted.
	 */
	void escalateToEmergency(final boolean participantEmergency) {
		eventQueue.post(new EventQueue.Event() {
			@Override
			public void process() {
				if (callData == null) {
					callStartListener.onEvent(callId, 36, "EscalateToEmergency");
					return;
				}

				if (!callData.speaking) {
					callStartListener.onEvent(callId, 33,
							"EscalateToEmergency");
					return;
				}

				if (!callData.emergency) {
					callData.recording = true;
					callData.emergency = true;
					if (callData.participants != null &&
							callData.memberCount >= 0 &&
							callData.memberCount < callData.participants.length) {
						callData.participants[callData.memberCount].isEmergency = true;
					}
					callProcessor.setEmergencyState(EmergencyState.EMERGENCY);
					if (participantEmergency) {
						callUi.onMuted();
					}
				}
			} });
	}

	/**
	 * Applies the participant states of a notify, or keeps them pending until the list is current.
	 */
	private void processNotify(int version, int[] states, boolean loadData) {
		// Group calls whose member list is older than the notify fetch the list and park the
		// notify, and so do calls with no participants yet. The state count must match the
		// participants array, with one state less expected when the array length is odd. Example:
		// 5 participants and 6 states gives count 5, so all 5 are applied; 4 participants and 5
		// states is dropped.
		DebugLog.debug5(8,
				"CI[",
				Integer.toString(callId),
				"]: processNotify version=",
				version,
				", count=",
				states.length);
		if (callData != null) {
			if (callData.speaking && groupMembers != null
					&& version > groupMembers.version) {
				DebugLog.debug5(2,
						"CI[",
						callId,
						"]: list version out of date. ",
						version, " > ",
						groupMembers.version);
				callListControl.fetchIfStale(3,
						groupMembers.id,
						version);
				pendingNotifyVersion = version;
				pendingNotifyStates = states;
				return;
			}

			if (callData.participants == null) {
				DebugLog.debug2(2,
						"CI[",
						Integer.toString(callId),
						"]: processNotify null participants. set pending");
				pendingNotifyVersion = version;
				pendingNotifyStates = states;
				return;
			}


			int count = states.length;
			if (callData.participants.length % 2 != 0)
				count--;

			if (callData.participants.length != count) {
				DebugLog.debug5(2,
						"CI[",
						callId,
						"]: participants/entries length mismatch: ",
						callData.participants.length,
						" != ",
						states.length);
				return;
			}

			for (int i = 0; i < count; ++i) {
				callData.participants[i].state = states[i];
				if (callData.participants[i].state != 0) {
					DebugLog.debug5(8, "CI[",
							callId,
							"]: participant[",
							i,
							"]: state=",
							Participant.State.getName(callData.participants[i].state));
				}

				// load call history participants for joined participants
				if (states[i] == 2) {
					addCallHistParticipant(callData.participants[i]);
				}
			}

			if (callUi != null) {
				// doPendingUpdates passes false because it refreshes the UI itself afterwards.
				if (loadData) {
					callUi.onCallUpdate();
				}
			}
		}
	}

	/**
	 * Adds a joined participant to the call history entry unless it is already listed.
	 * @param participant
	 */
	private void addCallHistParticipant(Participant participant) {
		// The list is created on first use; duplicates are matched by user id when it is positive,
		// and by username otherwise.
		if (callData.callHistory.participants == null)
			callData.callHistory.participants =
					new ArrayList<>(2);

		for (CallHistEntry.Participant p : callData.callHistory.participants) {
			if (participant.userId > 0 && p.userId == participant.userId
					|| participant.userId == 0 && p.username.equals(participant.name))
				return;
		}

		DebugLog.debug3(32,
				"CI[",
				callId,
				"]: add call hist participant entry for ",
				participant.name);
		callData.callHistory.participants.add(
				new CallHistEntry.Participant(participant.userId,
						participant.name,
						participant.firstName,
						participant.lastName));
	}

	/**
	 * applyEmergencyStates
	 * -- mark the participants that are under emergency.
	 * @param version
	 * @param states
	 */
	private void applyEmergencyStates (int version, int[] states) {
		// version sanity
		if (groupMembers == null || groupMembers.version != version
				|| this.callData.participants == null) {
			return;
		}

		// reset all points of emergency
		for (int j = 0; j < this.callData.participants.length; ++j) {
			this.callData.participants[j].isEmergency = false;
		}

		// mark 'whose emergency' information on participants
		for (int state : states) {
			// Each value is a participant index, not a user id; values out of range are skipped.
			int i = state;
			// bounds check
			if (i >= 0 && i < callData.participants.length) {
				DebugLog.debug6(32,
						"CI[",
						callId,
						"]: Participant[",
						i,
						"] = ",
						callData.participants[i].name,
						" is under emergency");

				callData.participants[i].isEmergency = true;

				// A server-side emergency at this user's own index while callData.emergency is
				// false is only logged, and local state is left unchanged.
				if (i == callData.memberCount && ! callData.emergency) {
					DebugLog.debug2(2,
							"CI[",
							callId,
							"]: Server thinks I am under emergency but I don't. Make it so. Psych! Bug10494");

				}
			}
		}

		if (callUi != null) {
			callUi.onCallUpdate();
		}
	}

	/**
	 * Builds an adhoc call from contact ids. A local contact list newer than the invite rejects it
	 * with reason 7. A missing or older list asks for a fetch and parks the invite for
	 * onListLoaded. An equal version builds the participants. With skipCall, only a history entry
	 * is written, and rejections do not end a call.
	 */
	void handleAdhocInvite (boolean reinvite, int userId, int originator,
							String originName, int version, int[] contactIds,
							boolean skipCall) {
		// The originator is matched by user id when it is positive, and by name when it is 0.
		boolean reinvitingSelf = reinvite && (originator > 0
				&& originator == myUserId
				|| originator == 0 && originName != null
				&& originName.equals(myName));

		if (reinvitingSelf) {
			DebugLog.debug2(8, "CI[", callId, "]: This is a re-invite for a call I started.");
		}

		if (contacts != null && contacts.version > version) {
			DebugLog.debug6(1, "CI[", callId, "]: Our contact list is newer than servers. ", contacts.version, " > ", version, ". Reject call.");
			if (! skipCall) {
				callStarted = true;
				// callStarted is set before ending the call so the resulting onCallEnded is
				// processed at once instead of being deferred.
				setCallType(7);
			}
			return;
		}

		// Newer local lists returned above, so this branch runs only when the versions are equal.
		if (contacts != null && contacts.version >= version) {
			// get contact names for invite list
			// sanity.
			if (contactIds == null) {
				DebugLog.debug2(2,
								"CI[",
								Integer.toString(callId),
								"]: Failed adhocInvite null contacts");
				if (! skipCall) {
					callStarted = true;
					setCallType(0);
				}
				return;
			}

			// construct transient callData structures
			if (callData == null) {
				callData = new GroupCallState();
			}
			callData.callId = originator;
			callData.groupId = originName;
			// Ids of 895 and above are looked up in this adhoc list.
			groupMembers = callListControl.getAdhocList();
			callData.callHistory = new CallHistEntry();
			callData.callHistory.timestamp = System.currentTimeMillis()/1000;
			callData.callHistory.callType = 0;
			callData.callHistory.mobileOriginated = reinvitingSelf || callData.joined;
			// An invite with exactly two ids starts out as missed; answering, requesting the floor
			// or ending the call clears the flag.
			callData.callHistory.missed = (contactIds.length == 2) ? true : false;

			// add originator as list entry if v11
			if (originator <= 0 && originName != null) {
				DebugLog.debug3(32, "CI[", callId, "]: Set V11 originator to ", originName);
				callData.callHistory.originator =
						new CallHistEntry.Participant(originator,
								originName,
								null,
								null);
			}

			// memberCount holds this user's index and is set when id 1023 is found; it stays 0 if
			// that id is absent.
			callData.memberCount = 0;

			callData.participants = new Participant[contactIds.length];

			for (int i = 0; i < contactIds.length; ++i) {
				DebugLog.debug3(32,
						"CI[",
						Integer.toString(callId),
						"]: Lookup contact ",
						Integer.toString(contactIds[i]));

				if (contactIds[i] == 1023) {	// 1023 refers to this user
					DebugLog.debug2(8,
							"CI[",
							Integer.toString(callId),
							"]: Adding myself");
					callData.participants[i] = new Participant();
					callData.participants[i].index = i;
					callData.participants[i].userId = myUserId;
					callData.participants[i].name = myName;
					callData.participants[i].firstName = myFirstName;
					callData.participants[i].lastName = myLastName;
					callData.participants[i].state = 2;

					callData.memberCount = i;
				}
				else {
					// ref a contact or otherlist person
					String plusname = null;
					int memberId = -1;
					String firstName = null;
					String lastName = null;
					// Ids below 895 are contact ids; higher ids index the other list at id minus
					// 895, so 900 reads entry 5.
					if (contactIds[i] < 895) {
						if (contacts == null) {
							DebugLog.debug2(2,
									"CI[",
									Integer.toString(callId),
									"]: contact list null");
							if (! skipCall) {
								callStarted = true;
								setCallType(0);
							}
							// Any lookup failure ends the call with reason 0 (unless skipCall),
							// leaving the participants array partly filled.
							return;
						}
						ContactList.Entry c = contacts.getEntry(contactIds[i]);
						if (c == null) {
							DebugLog.debug4(32,
									"CI[",
									Integer.toString(callId),
									"]: Contact ",
									Integer.toString(contactIds[i]),
									" not found in contact list");
							if (! skipCall) {
								callStarted = true;
								setCallType(0);
							}
							return;
						}

						// setup participant for callData
						plusname = c.username;
						memberId = c.id;
						firstName = c.firstName;
						lastName = c.lastName;

						// A contact with rxMessages marks the call pending, which isEmergency
						// reports.
						if (c.rxMessages)
							callData.pending = true;
					}
					else {	// ids from 895 index the other list
						if (groupMembers == null) {
							DebugLog.debug2(2,
									"CI[",
									Integer.toString(callId),
									"]: other list is null");
							if (! skipCall) {
								callStarted = true;
								setCallType(0);
							}
							return;
						}
						GroupMemberList.Entry other = groupMembers.getEntry(contactIds[i] - 895);
						if (other == null) {
							DebugLog.debug4(2,
									"CI[",
									Integer.toString(callId),
									"]: Contact ",
									Integer.toString(contactIds[i]),
									" not found in other list");
							if (! skipCall) {
								callStarted = true;
								setCallType(0);
							}
							return;
						}

						plusname = other.username;
						memberId = other.userId;
						firstName = other.firstName;
						lastName = other.lastName;
					}

					// setup participant, by name
					callData.participants[i] = new Participant();
					callData.participants[i].index = i;
					callData.participants[i].name = plusname;
					callData.participants[i].userId = memberId;
					callData.participants[i].firstName = firstName;
					callData.participants[i].lastName = lastName;
					callData.participants[i].state = 1;

					// if no originator (v11) or originator is this participant, mark it.
					if (originator <= 0 && originName == null && contactIds.length == 2
							|| originator > 0 && memberId == originator) {
						DebugLog.debug5(32, "CI[",
								callId,
								"]: ",
								originator <= 0 ? "infering": "setting",
								" originator to be ", plusname);
						callData.callId = memberId;
						callData.groupId = plusname;

						callData.callHistory.originator =
								new CallHistEntry.Participant(memberId,
										plusname,
										firstName,
										lastName);
					}
				}
			}

			// No call is set up: the history entry is sent at once with end reason 0 and duration
			// 0.
			if (skipCall) {
				callData.callHistory.endReason = 0;
				callData.callHistory.duration = 0;
				if (observer != null) {
					observer.onCallHistory(callData.callHistory);
				}
				callData.callHistory = null;
			}
			else {
				// setup call data
				callData.speaking = false;
				callData.floorState = -1;
				callData.muted = false;
				callData.listening = reinvite;
				callData.recording = false;
				callData.joined = false;
				callData.emergency = false;
				callData.callCount = userId;
				// initialized follows whether the media path is encrypted.
				callData.initialized = callAudio.isEncrypted();
				callData.groupName = "Adhoc";

				callStartListener.onCallStart(this);
				callStarted = true;
			}
		}
		else {
			// contact list is out of date
			DebugLog.debug6(2, "CI[", callId, "]: Contact list out of date. ", contacts != null ? contacts.version : -1, " < ", version, ". Re-fetch");
			// Asks for the contact list (type 0) at the invite's version; the invite is replayed
			// with the loaded list's version.
			callListControl.fetchIfStale(0,
					0,
					version);

			// save invite info for later processing
			pendingInviteFlags = userId;
			pendingInviteList = contactIds;
			pendingInviteOriginator = originator;
			pendingInviteOriginName = originName;
			pendingInviteNoReply = skipCall;
			pendingInviteReinvite = reinvite;
		}
	}

	/**
	 * Fills group call data from an invite, taking the title and history name from the cached
	 * group list and falling back to "Group". With skipCall only a history entry is sent;
	 * otherwise the member list is requested and setup continues in onListLoaded.
	 */
	void startGroupInvite (boolean isMonitor, boolean isRecord,
						   int originator, String originName,
						   int groupId, boolean skipCall) {
		if (callData == null)
			callData = new GroupCallState();
		// speaking marks a group call, and floorState holds its group id for getGroup and
		// getGroupId.
		callData.speaking = true;
		callData.floorState = groupId;
		callData.muted = isMonitor;
		callData.listening = isRecord;
		callData.callCount = 0;
		callData.joined = false;
		callData.emergency = false;
		callData.callId = originator;
		callData.groupId = originName;
		GroupList.Entry group = (groups != null) ?
				groups.getEntryByGid(groupId) :
				null;
		String callTitle = "Group";
		String historyGroupName = "Group";
		if (group != null) {
			callTitle = group.name;
			historyGroupName = group.getFullyQualifiedName();
			callData.pending = group.rxMessages;
			callData.updated= group.listenOnly;
		}

		if (skipCall) {
			// are we the originating party for this call
			boolean dialedCall = (isRecord && (originator > 0 && originator == myUserId
					|| originator == 0 && originName != null
					&& originName.equals(myName))) ? true : false;

			if (dialedCall) {
				DebugLog.debug2(8,
						"CI[",
						callId,
						"]: This is a re-invite for a call I started.");
			}

			// create new callHist event
			callData.callHistory = new CallHistEntry();
			callData.callHistory.timestamp = System.currentTimeMillis() / 1000;
			callData.callHistory.callType = 1;
			callData.callHistory.mobileOriginated = (dialedCall) ? true : false;
			callData.callHistory.missed = false;
			callData.callHistory.groupId = groupId;
			callData.callHistory.groupName = historyGroupName;
			callData.callHistory.endReason = 0;
			callData.callHistory.duration = 0;

			// v11 originator if available
			if (originator <= 0 && originName != null) {
				DebugLog.debug3(32, "CI[", callId, "]: Set V11 originator to ", originName);
				callData.callHistory.originator =
						new CallHistEntry.Participant(originator,
								originName,
								null,
								null);
			}

			observer.onCallHistory(callData.callHistory);
			callData.callHistory = null;
		}
		else {
			// setup call data
			callData.groupName = callTitle;
			// joined was cleared above, so this follows the media path's encryption flag.
			if (! callData.joined && callAudio.isEncrypted()) {
				callData.initialized = true;
			}
			callData.participants = null;
			groupMembers = null; // have to reload members

			// to be continued when list is loaded and we have contact data for members
			DebugLog.debug3(8, "CI[", callId, "]: Call to group gid=", groupId);
			boolean success = callListControl.loadList(3, groupId);
			if (! success) {
				DebugLog.debug5(2,
						"CI[",
						callId,
						"]: Fail groupInvite gid=", groupId,
						" lcState=", callListControl.getState());
				// Marks the call started so the end caused by setCallType is not deferred.
				callStarted = true;
				setCallType(0);
			}
		}
	}

	/**
	 * Translates processor callbacks into session updates; most of them drop the event when there
	 * is no call data.
	 */
	private final class CallEvents implements CallProcessor.CallListener {

		@Override
		public void onError(Severity code, String errorStr) {
			// Voice buffers are released before the error is reported; a supervision failure
			// before the call was shown also fails the session.
			voiceBuffer.cleanupCall(callId);
			statusListener.onError(callId, code, errorStr);

			if (code == Severity.SUPERVISION_FAILURE && ! callStarted) {
				DebugLog.debug2(2, "CI[", callId, "]: supervision timeout before call start");
				observer.onSessionFailed(CallSession.this);
			}
		}

		/**
		 * Finishes a call: it is deferred until onCallStart has run, then pending data is cleared
		 * and any recording is closed. For an emergency call it returns early, keeping the
		 * emergency flag so the idle change restarts the call, unless the reason is 3, 4 or 9.
		 * Finally the UI gets the reason and the history entry is completed.
		 */
		@Override
		public void onCallEnded(int reason) {
			if (callData == null) {
				DebugLog.debug2(2,
								"CI[",
								callId,
								"]: Drop call ended on invalid call");
				return;
			}
			if (! callStarted) {
				// the call has not been started yet; defer until it is
				DebugLog.debug2(2,
								"CI[",
								callId,
								"]: got callEnded when callStart has not been called yet. Wait.");
				pendingCallEnd = true;
				pendingEndReason = reason;
				return;
			}

			DebugLog.debug2(8, "CI[", Integer.toString(callId), "]: callEndedInd, reason: " + reason);
			// dispose
			callData.memberCount = -1;
			pendingNotifyStates = null;
			pendingNotifyVersion = -1;
			pendingLocations.clear();
			callData.ownerIndex = -1;
			callStarted = false;
			pendingEmergencyVersion = -1;
			pendingEmergencyStates = null;
			callInfoSet = false;

			if (voiceRecorder != null && voiceRecordingId != null) {
				voiceRecorder.stopVoiceBurst(voiceRecordingId);
				voiceRecorder.endCall(voiceRecordingId);
			}

			if (callData.emergency) {
				if (reason != 3 &&
						reason != 4 &&
						reason != 9){
					DebugLog.debug3(1,
									"CI[",
									callId,
									"]: mobile originated emergency call ended. Will restart call to ",
									callData.groupName);

					// make sure we dont have copies of old data
					groupMembers = null;

					return;
				}
				DebugLog.debug2(2,
								"CI[",
								callId,
								"]: no one to tell about our emergency");

				callData.recording = false;
				callData.emergency = false;
			}

			if (callUi != null) {
				callUi.onCallError(reason);
				callUi = null;
			}

			if (callData.callHistory != null) {
				// A dialled call counts as missed for reasons 1, 3 to 11, 14 and 22, and a
				// received call for reason 16; for example, a dialled call ending with reason 5 is
				// missed and one ending with reason 2 is not.
				if ((callData.callHistory.mobileOriginated &&
						(reason == 3
								|| reason == 4
								|| reason == 5
								|| reason == 6
								|| reason == 11
								|| reason == 10
								|| reason == 14
								|| reason == 1
								|| reason == 7
								|| reason == 8
								|| reason == 9
								|| reason == 22))
						|| (! callData.callHistory.mobileOriginated && reason == 16)) {
					callData.callHistory.missed = true;
				}

				if (voiceRecorder != null && voiceRecordingId != null && mediaOffer != null) {
					callData.callHistory.voiceRecorderUuid = voiceRecordingId;
					if (mediaOffer.keyBytes != null) {
						callData.callHistory.voiceRecorderKey = voicePrivacy.reWrapRecordedCallKey(mediaOffer.keyBytes);
						callData.callHistory.voiceRecorderNonce = mediaOffer.tokenBytes;
					}
				}
				else {
					DebugLog.debug5(8,
									"CI: no recorder: ",
									(voiceRecorder != null) ? "true" : "false",
									",",
									voiceRecordingId,
									",",
									(mediaOffer != null) ? "true" : "false");
				}

				callData.callHistory.endReason = reason;
				callData.callHistory.duration = (int) ((System.currentTimeMillis() / 1000) - callData.callHistory.timestamp);
				observer.onCallHistory(callData.callHistory);
				callData.callHistory = null;
			} else {
				DebugLog.debug2(2, "CI[", Integer.toString(callId), "]: CallHist entry was null");
			}
		}

		/**
		 * Stops local capture and the media recording, restarts the packet sequence and clears the
		 * floor holder.
		 */
		@Override
		public void onFloorRevoked() {
			if (callData == null) {
				DebugLog.debug2(2,
								"CI[",
								callId,
								"]: Drop floor taken named on invalid call");
				return;
			}
			DebugLog.debug2(8, "CI[", Integer.toString(callId), "]: floorRevokeInd");

			if (voiceBuffer.getRecorderState(callId) == 1) {
				voiceBuffer.stopVoiceRecord(callId);
			}
			callAudio.stopRecording();
			callAudio.resetSequence();
			floorHolderIndex = -1;
			floorHolder = null;
			if (callUi != null) {
				callUi.onFloorRevoked();
			}
		}

		/**
		 * STOPPED, IDLE and OFFLINE all map to idle (0); TRYING, RINGING and CONNECTED map to 1, 2
		 * and 3.
		 */
		@Override
		public void onCpStateChanged(CallProcessor.CpState s) {
			if (s == CallProcessor.CpState.STOPPED) {
				changeState(0);
			}
			else if (s == CallProcessor.CpState.IDLE) {
				changeState(0);
			}
			else if (s == CallProcessor.CpState.TRYING) {
				changeState(1);
			}
			else if (s == CallProcessor.CpState.RINGING) {
				changeState(2);
			}
			else if (s == CallProcessor.CpState.CONNECTED) {
				changeState(3);
			}
			else if (s == CallProcessor.CpState.OFFLINE) {
				changeState(0);
			}
		}

		@Override
		public void onAdhocInvite (boolean reinvite, int userId, int originator, String originName, int version, int[] contactIds) {
			handleAdhocInvite(reinvite, userId, originator, originName, version, contactIds, false);
		}

		@Override
		public void onGroupInvite (boolean isMonitor, boolean isRecord, int originator, String originName, int groupId) {
			startGroupInvite(isMonitor, isRecord, originator, originName, groupId, false);
		}

		@Override
		public void onNotify(int version, int[] states) {
			processNotify(version, states, true);
		}

		/**
		 * This user now holds the floor: the UI gets its own index, its entry becomes the floor
		 * holder, a recorded burst starts under its user id (0 if there are no participants) and
		 * capture starts with the key id.
		 */
		@Override
		public void onFloorGranted (int encryptKeyId) {
			if (callData == null) {
				DebugLog.debug2(2,
								"CI[",
								callId,
								"]: Drop floor grant on invalid call");
				return;
			}

			DebugLog.debug2(8, "CI[", Integer.toString(callId), "]: floorGrantInd");

			if (callUi != null) {
				callUi.onProgress(callData.memberCount);
			}

			int userId = 0;
			if (callData.participants != null && callData.memberCount < callData.participants.length) {
				floorHolderIndex = callData.memberCount;
				floorHolder = callData.participants[callData.memberCount];
				userId = floorHolder.userId;
			}

			if (voiceRecorder != null && voiceRecordingId != null) {
				voiceRecorder.startNewVoiceBurst(voiceRecordingId,
						clock.currentTime() / 1000,
						userId,
						encryptKeyId);
			}

			voiceBuffer.startVoiceRecord(callId);
			callAudio.startRecording(encryptKeyId);
		}

		/**
		 * Stops local capture if it is active and returns the UI to onRinging.
		 */
		@Override
		public void onFloorDenied () {
			if (callData == null) {
				DebugLog.debug2(2,
								"CI[",
								callId,
								"]: Drop floor deny on invalid call");
				return;
			}
			DebugLog.debug2(8, "CI[", Integer.toString(callId), "]: floorDenyInd");

			if (voiceBuffer.getRecorderState(callId) == 1) { voiceBuffer.stopVoiceRecord(callId); }
			if (callUi != null) {
				callUi.onRinging();
			}
		}

		/**
		 * Another party took the floor. Any local capture and sending stop, the talker is marked
		 * joined and becomes the floor holder, or a placeholder named "Unknown" is used when the
		 * index is unknown. A burst is recorded unless the talker is this user, and playback
		 * starts only when the talker index differs from this user's own index.
		 */
		@Override
		public void onFloorTaken (int talkerIndex, boolean isEmergency, int encryptionId) {
			if (callData == null) {
				DebugLog.debug2(2,
								"CI[",
								callId,
								"]: Drop floor taken on invalid call");
				return;
			}
			DebugLog.debug2(8, "CI[", Integer.toString(callId), "]: floorTakenInd");

			// stop any local recording
			boolean emergencyCall = false;
			if (voiceBuffer.getRecorderState(callId) == 1) {
				DebugLog.debug2(8, "CI[", Integer.toString(callId), "]: stopping record in floor taken");
				voiceBuffer.stopVoiceRecord(callId);
			}

			int mode = callAudio.getState();
			if (mode == 1
					|| mode == 3
					|| mode == 4
					|| mode == 2) {
				DebugLog.debug2(8, "CI[", callId, "]: stop data protocol record mode");
				callAudio.stopRecording();
				callAudio.stopSending();
			}

			// update floor state
			floorHolderIndex = talkerIndex;

			// update participant state
			int userId = 0;
			if (callData.participants != null &&
					talkerIndex >= 0 &&
					talkerIndex < callData.participants.length &&
					callData.participants[talkerIndex] != null) {
				if (callData.participants[talkerIndex].state != 2) {
					DebugLog.debug4(32, "CI[", callId, "]: marking participant ", callData.participants[talkerIndex].name, " as joined");
					callData.participants[talkerIndex].state = 2;
				}
				floorHolder = callData.participants[talkerIndex];
				userId = floorHolder.userId;
			} else {
				DebugLog.debug5(1, "CI[",
						callId,
						"]: floorTakenInd null participants",
						callData.participants,
						", ",
						callId);
				// placeholder talker when the participant is unknown
				floorHolder = new Participant();
				floorHolder.index = talkerIndex;
				floorHolder.name = "Unknown";
				floorHolder.firstName = null;
				floorHolder.lastName = null;
				floorHolder.state = 2;
				userId = 0;
				// The placeholder case also forces a recorded burst below even when the index
				// equals this user's own.
				emergencyCall = true;
			}

			if (voiceRecorder != null && voiceRecordingId != null && (emergencyCall || ! (talkerIndex == callData.memberCount))) {
				voiceRecorder.startNewVoiceBurst(voiceRecordingId, clock.currentTime() / 1000, userId, encryptionId);
			}

			// start listening.
			callAudio.resetSequence();
			if (talkerIndex != callData.memberCount) {
				callAudio.startPlaying(encryptionId);
				voiceBuffer.startPlayback(callId);
			}
			else {
				DebugLog.debug2(8, "CI[", Integer.toString(callId), "]: early media taken");
			}

			if (callUi != null) {
				callUi.onParticipantChanged(floorHolder, isEmergency);
			}
		}

		/**
		 * Stops whichever direction is active (recorder state 1 means capture, 2 means playback),
		 * then clears the floor holder and tells the UI.
		 */
		@Override
		public void onFloorIdle () {
			if (callData == null) {
				DebugLog.debug2(2,
								"CI[",
								callId,
								"]: Drop floor idle on invalid call");
				return;
			}
			DebugLog.debug2(8, "CI[", Integer.toString(callId), "]: floorIdleInd");

			// update state
			if (voiceBuffer.getRecorderState(callId) == 1) {
				voiceBuffer.stopVoiceRecord(callId);
			}
			else if (voiceBuffer.getRecorderState(callId) == 2) {
				callAudio.stopPlaying();
				try {
					voiceBuffer.stopPlayback(callId);
				}
				catch (IllegalStateException e) {
					DebugLog.debug2(2, "CI[", Integer.toString(callId), "]: floorIdleInd: stopVoicePlayback: ISE");
					DebugLog.exception(e);
				}
			}
			callAudio.resetSequence();
			floorHolderIndex = -1;
			floorHolder = null;

			if (callUi != null) {
				callUi.onDisconnected();
			}
		}

		/**
		 * Like onFloorTaken, but it also checks the member list version and requires the entry's
		 * name to equal plusName. An unmatched talker gets a placeholder with that name, and
		 * playback always starts, even for this user's own index.
		 */
		@Override
		public void onFloorTakenNamed (int listVersion, int talkerIndex, String plusName, boolean emergency, int encryptionId) {
			if (callData == null) {
				DebugLog.debug2(2,
								"CI[",
								callId,
								"]: Drop floor taken named on invalid call");
				return;
			}
			DebugLog.debug2(8, "CI[", Integer.toString(callId), "]: floorTakenNameInd");

			// stop any local recording
			boolean emergencyCall = false;
			if (voiceBuffer.getRecorderState(callId) == 1) {
				DebugLog.debug2(8, "CI[", Integer.toString(callId), "]: stopping record in floor taken");
				voiceBuffer.stopVoiceRecord(callId);
			}

			int mode = callAudio.getState();
			if (mode == 1
					|| mode == 3
					|| mode == 4
					|| mode == 2) {
				DebugLog.debug2(2,
								"CI[",
								callId,
								"]: stop data protocol record mode");
				callAudio.stopRecording();
				callAudio.stopSending();
			}

			// refresh the group member list if the server has a newer version
			if (callData.speaking && groupMembers != null && listVersion > groupMembers.version) {
				DebugLog.debug2(2,
								"CI[",
								callId,
								"]: list version out of date. Get new copy");
				callListControl.fetchIfStale(3,
										          groupMembers.id,
											      listVersion);
				pendingNotifyVersion = listVersion;		// only the version is recorded; no notify states are pending
			}

			// update floor state
			floorHolderIndex = talkerIndex;

			// update participant state
			int userId = 0;
			if (callData.participants != null && talkerIndex >= 0 && talkerIndex < callData.participants.length &&
					(callData.participants[talkerIndex] != null) &&
					(callData.participants[talkerIndex].name.equals(plusName))) {
				if (callData.participants[talkerIndex].state != 2) {
					DebugLog.debug4(32, "CI[", callId, "]: marking participant ", callData.participants[talkerIndex].name, " as joined");
					callData.participants[talkerIndex].state = 2;
				}

				floorHolder = callData.participants[talkerIndex];

				userId = floorHolder.userId;
			} else {
				// unknown talker: use a placeholder participant
				DebugLog.debug3(32, "CI[", callId, "]: no list. make fake talker for ", plusName);

				floorHolder = new Participant();
				floorHolder.index = talkerIndex;
				floorHolder.name = plusName;
				floorHolder.firstName = null;
				floorHolder.lastName = null;
				floorHolder.state = 2;
				emergencyCall = true;
				userId = 0;
			}

			if (voiceRecorder != null && voiceRecordingId != null && (emergencyCall || ! (talkerIndex == callData.memberCount))) {
				voiceRecorder.startNewVoiceBurst(voiceRecordingId,
						clock.currentTime() / 1000,
						userId,
						encryptionId);
			}

			// start listening.
			callAudio.resetSequence();
			callAudio.startPlaying(encryptionId);
			voiceBuffer.startPlayback(callId);

			if (callUi != null) {
				callUi.onParticipantChanged(floorHolder, emergency);
			}
		}

		/**
		 * Buffers a location while a group call waits on a notify or an adhoc call waits on an
		 * invite list, because the user id may not be resolvable yet; otherwise it is passed
		 * straight to the UI.
		 */
		@Override
		public void onLocation(int userId, LocationInfo location) {
			// sanity
			if (callData == null) {
				DebugLog.debug2(2,
								"CI[",
								callId,
								"]: Drop locationInd on invalid call");
				return;
			}

			if (callData.speaking && pendingNotifyStates != null || ! callData.speaking && pendingInviteList != null) {
				// save the location info and handle it later
				DebugLog.debug2(2,
								"CI[",
								callId,
								"]: list version out of date. Waiting for new list to process locations");
				pendingLocations.put(userId, location);
			}
			else {
				// good to go.
				if (callUi != null) {
					callUi.onLocation(userId, location);
				}
			}
		}

		@Override
		public void onPttStateChanged(boolean downState) {
			observer.onPttStateChanged(downState);
		}

		/**
		 * callData.recording carries the emergency flag here. A change is detected against the old
		 * value; for example, old false with EMERGENCY gives a change and onMuted. Emergency user
		 * indexes wait for a member list at the given version, fetched by group id; cancellation
		 * clears every mark and calls onConnected on a change.
		 */
		@Override
		public void onEmergencyState (EmergencyState state, int version, int[] userIds) {
			if (callData == null) {
				DebugLog.debug2(2, "CI[", callId, "]: Drop emergencyStateInd on invalid call");
				return;
			}

			boolean emergencyChange = (state == EmergencyState.EMERGENCY) != callData.recording;
			callData.recording = (state == EmergencyState.EMERGENCY);
			DebugLog.debug5(8, "CI[", callId, "]: EmergencyStateInd: emergency=", callData.recording, ", change=", emergencyChange);

			if (callData.recording) {
				DebugLog.debug4(8, "CI[", callId, "]: Emergency active: ", (userIds != null) ? userIds.length : 0, " users in emergency state");
				if (emergencyChange && callUi != null) {
					callUi.onMuted();
				}

				if (userIds != null) {
					// is the list version ok? if not, refresh the list first.
					if (groupMembers == null || groupMembers.version < version) {
						DebugLog.debug6(2,
								"CI[",
								callId,
								"]: Group member list out of date. ",
								groupMembers != null ? groupMembers.version: -1,
								" < ",
								version, ". Re-fetch");
						callListControl.fetchIfStale(3,
								callData.floorState,
								version);
						pendingEmergencyVersion = version;
						pendingEmergencyStates = userIds;
					}
					else {
						applyEmergencyStates(version, userIds);
					}
				}
			}
			else {
				DebugLog.debug2(2, "CI[", callId, "]: Emergency canceled");
				// clear all points of emergency
				if (callData.participants != null) {
					for (int i = 0; i < callData.participants.length; ++i) {
						callData.participants[i].isEmergency = false;
					}
				}

				if (emergencyChange && callUi != null) {
					callUi.onConnected();
				}
			}
		}

		/**
		 * Only the first offer, while the media path is not started, configures it. Session 0 is
		 * insecure and 2 is secure, and any other type is refused. A key is installed for secure
		 * offers or when voice privacy version 3 is in use. The recording is opened before
		 * callAudio.start so its id can be passed in. An already running path returns true.
		 */
		@Override
		public boolean onMediaOffer (PacketId offer) {
			boolean retval = false;

			if (! callAudio.isStarted()) {
				mediaOffer = offer;

				if (offer.session != 0 && offer.session != 2) {
					DebugLog.debug3(2,
									"CI[", 
									callId,
									"]: Unsupported media type received: ",
									Integer.toString(offer.session));
					return false;
				}

				if (offer.session == 2 || (voicePrivacy != null && voicePrivacy.getVoicePrivacyVersion() == 3)) {
					if (voicePrivacy != null) {
						voicePrivacy.setKey(callId, offer.keyBytes, offer.tokenBytes);
					} else {
						DebugLog.debug2(1, "CI[", callId, "]: Tried to start secure call with no VP layer");
						return false;
					}
				}

				if (offer.session == 2) {
					DebugLog.debug2(4, "CI[", callId, "]: This is a secure call");
					if (callData != null) {
						callData.initialized = true;
					}
					callAudio.setEncrypted(true);
				}
				else {
					DebugLog.debug2(1, "CI[",
													  		callId,
													  		"]: This is an insecure call");
					callAudio.setEncrypted(false);
				}

				if (voiceRecorder != null) {
					voiceRecordingId = voiceRecorder.startNewCall();
				}

				retval = callAudio.start(offer,
										 callProcessor.getCallId(),
										 protocol.isEncrypted(),
										 protocol.getServerVersion() >= 12,
										 callFlags,
										 voiceRecordingId);
			}
			else {
				// the media path is already running
				retval = true;
			}

			return retval;
		}
	}

	/**
	 * Stores contact and group lists and builds call participants when the current group's member
	 * list loads.
	 */
	private final class ListListener implements ListCache.ListListener {

		@Override
		public void onStateChanged(int state) { }

		/**
		 * When fetching the current group's member list fails with status 0, 1 or 5, a list named
		 * from the group list (or "Unknown") is passed through onListLoaded so the call is not
		 * left waiting for the list.
		 */
		@Override
		public void onFetchFailed(int status, int listType, int entity) {
			if (listType == 3 && callData != null &&
					callData.floorState > 0 && entity == callData.floorState &&
					(status == 0 ||
							status == 1 ||
							status == 5)) {
				DebugLog.debug5(2,
								"CI[",
								Integer.toString(callId),
							    "]: LCO: asyncStatusInd: Fail to fetch call list: ",
							    String.valueOf(entity),
							    ", status=",
							    Integer.toString(status));

				// make a fake list so we don't ignore the event
				GroupMemberList list = new GroupMemberList();
				list.id = entity;
				if (groups != null) {
					GroupList.Entry g = groups.getEntryByGid(list.id);
					if (g != null) {
						list.name = g.name;
					} else {
						list.name = "Unknown";
					}
				} else {
					list.name = "Unknown";
				}
				list.dirtyState = 0;

				onListLoaded(list);
			}
		}

		/**
		 * Type 0 stores contacts and replays a parked adhoc invite, type 1 stores groups, and any
		 * other list is used only if its id is the current group. A repeat of the same id and
		 * version is dropped once participants exist; type 2 is stored but builds nothing.
		 */
		@Override
		public void onListLoaded(List list) {
			int groupCallId = (callData != null) ? callData.floorState : -1;
			int version = list.version;
			DebugLog.debug5(32,
							"CI[",
							callId,
							"]: ListData: ",
							list.name,
							", callWaitList=",
							groupCallId);

			if (list.type == 0) {
				contacts = (ContactList) list;

				// an adhoc invite was waiting for this contact list
				if (pendingInviteList != null) {
					DebugLog.debug2(8, "CI[", callId, "]: reprocess invite");
					int userId = pendingInviteFlags;
					int[] contactIds = pendingInviteList;
					int originator = pendingInviteOriginator;
					String originName = pendingInviteOriginName;
					boolean skipCall = pendingInviteNoReply;
					boolean reinvite = pendingInviteReinvite;

					pendingInviteFlags = 0;
					pendingInviteList = null;
					pendingInviteOriginator = -1;
					pendingInviteOriginName = null;
					pendingInviteNoReply = false;
					pendingInviteReinvite = false;

					handleAdhocInvite(reinvite,
									  userId,
									  originator,
									  originName,
									  list.version,
									  contactIds,
									  skipCall);
					// The replay itself runs no pending updates, so they are run here unless the
					// invite only produced a history entry.
					if (! skipCall) {
						doPendingUpdates();
					}
				}
			} else if (list.type == 1) {
				groups = (GroupList) list;
			} else if (groupCallId > 0 && ((GroupMemberList) list).id == groupCallId) {

				// already have this list, dont reload it
				if (groupMembers != null
						&& groupMembers.id == groupCallId
						&& groupMembers.version == version) {
					DebugLog.debug7(2,
							"CI[",
							callId,
							"]: ListData. Got same list ",
							groupCallId,
							" and version ",
							version,
							". Drop this one? ",
							callData.participants != null);

					if (callData.emergency) {
						DebugLog.debug2(2,
							"CI[",
							callId,
							"]: ListData. Emergency.");
						callStarted = true;
					}

					if (callData.participants != null) {
						return;
					}
				}

				groupMembers = (GroupMemberList) list;
				if (list.type == 2) {
					return;
				}

				callData.groupName = list.name;
				callData.memberCount = -1;

				// One extra slot is made for a dispatch caller when ownerIndex is positive; for
				// example, 4 members with ownerIndex 900 gives 5 slots, with adhoc entry 5 placed
				// at index 4.
				int memberCount = groupMembers.getEntryCount();
				if (callData.ownerIndex > 0) {
					DebugLog.debug0(8, "CM: Make room for dispatch caller");
					++memberCount;
				}

				boolean reinvitingSelf = callData.listening &&
						(callData.callId > 0 && callData.callId == myUserId
								|| callData.callId == 0 && callData.groupId != null
								&& callData.groupId.equals(myName));

				if (reinvitingSelf) {
					DebugLog.debug2(8, "CI[", callId, "]: This is a re-invite for a call I started.");
				}

				// create new callHist event
				callData.callHistory = new CallHistEntry();
				callData.callHistory.timestamp = System.currentTimeMillis()/1000;
				callData.callHistory.callType = 1;
				callData.callHistory.mobileOriginated = reinvitingSelf || callData.joined;
				callData.callHistory.missed = false;
				callData.callHistory.groupId = groupCallId;
				callData.callHistory.groupName = callData.groupName;

				Participant[] participants = new Participant[memberCount];
				GroupMemberList.GroupMemberListIterator iterator = groupMembers.iterator();
				int cntr = 0;
				while (iterator.hasNext()) {
					GroupMemberList.Entry entry = iterator.next();
					participants[cntr] = new Participant();
					participants[cntr].index = cntr;
					participants[cntr].name = entry.username;
					participants[cntr].userId = entry.userId;
					participants[cntr].firstName = entry.firstName;
					participants[cntr].lastName = entry.lastName;

					// find myself, i need to know my index on this list.
					if (myUserId > 0 && entry.userId == myUserId
							|| myUserId <= 0 && entry.username.compareTo(myName) == 0) {
						if (callData.emergency) {
							DebugLog.debug2(8,
											"CI[",
											callId,
											"]: Setting myself in emergency state");
							participants[cntr].isEmergency = true;
						}
						callData.memberCount = cntr;			// mobile's own index in callData.participants... not userId as it looks like
						callData.updated = entry.listenOnly;	// listen-only flag of this user
					}

					participants[cntr].state = 1;
					participants[cntr].listenOnly = entry.listenOnly;
					// Emergency marks are copied from the previous participants array by user id.
					participants[cntr].isEmergency = isParticipantEmergency(entry.userId);
					// A positive callId is the originator's user id; the matching member's name
					// replaces groupId and is recorded as the history originator.
					if (callData.callId > 0 && participants[cntr].userId == callData.callId) {
						DebugLog.debug3(32,
										"CI[",
										callId,
										"]: setting originator to be ",
										participants[cntr].name);
						// v12 originator
						callData.groupId = participants[cntr].name;
						callData.callHistory.originator =
								new CallHistEntry.Participant(participants[cntr].userId,
										participants[cntr].name,
										participants[cntr].firstName,
										participants[cntr].lastName);
					}

					++cntr;
				}

				if (callData.ownerIndex > 0) {
					DebugLog.debug3(8,
									"CI[",
									Integer.toString(callId),
									"]: Adding originator ",
									Integer.toString(callData.ownerIndex));
					GroupMemberList list2 = callListControl.getAdhocList();
					if (list2 != null) {
						GroupMemberList.Entry dispatchCallee = list2.getEntry(callData.ownerIndex - 895);
						if (dispatchCallee == null) {
							DebugLog.debug4(8,
											"CI[",
											Integer.toString(callId),
											"]: Contact ",
											Integer.toString(callData.ownerIndex),
											" not found in other list");
							// Without the dispatch caller the call cannot be built, so it ends
							// with reason 0, marked started so the end is not deferred.
							callData.memberCount = -1;
							callData.ownerIndex = -1;
							callStarted = true;
							setCallType(0);
							return;
						}

						DebugLog.debug3(32, "CI[", Integer.toString(callId), "]: Dispatch caller is ", dispatchCallee.username);
						// the dispatch caller takes the last slot
						int dispatchIndex = memberCount - 1;
						participants[dispatchIndex] = new Participant();
						participants[dispatchIndex].index = dispatchIndex;
						participants[dispatchIndex].name = dispatchCallee.username;
						participants[dispatchIndex].userId = dispatchCallee.userId;
						participants[dispatchIndex].firstName = dispatchCallee.firstName;
						participants[dispatchIndex].lastName = dispatchCallee.lastName;
						participants[dispatchIndex].state = 1;
						participants[dispatchIndex].listenOnly = dispatchCallee.listenOnly;
						participants[dispatchIndex].isEmergency = isParticipantEmergency(dispatchCallee.userId);
						if (callData.callId > 0 && participants[cntr].userId == callData.callId) {
							DebugLog.debug3(32,
											"CI[",
											callId,
											"]: setting originator to be ",
											participants[dispatchIndex].name);
							// v12 originator
							callData.groupId = participants[dispatchIndex].name;
							callData.callHistory.originator =
									new CallHistEntry.Participant(participants[dispatchIndex].userId,
											participants[dispatchIndex].name,
											participants[dispatchIndex].firstName,
											participants[dispatchIndex].lastName);
						}
					}
					else {
						DebugLog.debug2(8,
										"CI[",
										Integer.toString(callId),
										"]: adhoc list is null");
						callData.memberCount = -1;
						callData.ownerIndex = -1;
						callStarted = true;
						setCallType(0);
						return;
					}
				}

				// was i found? if not add me
				if (callData.memberCount == -1) {
					DebugLog.debug2(8, "CI[", Integer.toString(callId), "]: Add myself to group list");
					Participant participants2[] = new Participant[participants.length + 1];
					for (int i = 0; i < participants.length; ++i) {
						participants2[i] = participants[i];
					}
					int myIndex = participants.length;
					participants2[myIndex] = new Participant();
					participants2[myIndex].index = myIndex;
					participants2[myIndex].name = myName;
					participants2[myIndex].userId = myUserId;
					participants2[myIndex].firstName = myFirstName;
					participants2[myIndex].lastName = myLastName;
					participants2[myIndex].state = 2;
					if (callData.emergency) {
						DebugLog.debug2(8,
										"CI[",
										callId,
										"]: Setting myself in emergency state");
						participants2[myIndex].isEmergency = true;
					}
					participants = participants2;

					callData.memberCount = myIndex;			// mobile's own index in callData.participants
				}
				callData.participants = participants;

				// A joined call waits for forwardTrying, which sets callInfoSet and replays the
				// member list through this method.
				if 	(callData.joined && ! callInfoSet) {
					// call info from the server has not arrived yet
					DebugLog.debug2(2, "CI[", callId, "]: waiting for server, don't call doPendingUpdates");
				}
				else {
					doPendingUpdates();
				}
			}
			// else ignore, this is not a list we care about
		}
	}

	/**
	 * Upper-layer callbacks for session state, failure, history entries and emergency handling.
	 */
	interface CallObserver {
		/**
		 * @param session
		 * @param state 0/idle - 1/trying, 2/ringing 3/connected
		 */
		void onSessionStateChanged (CallSession session, int state);

		/**
		 * Called when supervision times out before the call was started.
		 * @param session
		 */
		void onSessionFailed (CallSession session);

		/**
		 * @param entry
		 * @return success
		 */
		boolean onCallHistory (CallHistEntry entry);

		/**
		 * Called when an emergency call went idle and is to be restarted.
		 * @param call
		 * @param gid
		 */
		void onEmergencyRestart (CallSession call, int gid);

		/**
		 * Called from cancelEmergency before the session clears its emergency flag.
		 */
		void onEmergencyCancelled(CallSession session);

		/**
		 * Receives the processor's PTT state change unchanged.
		 */
		void onPttStateChanged(boolean downState);
	}
}
