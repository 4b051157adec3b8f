/*
 * Coordinates push-to-talk calls and the emergency-call flow for the core service. It keeps the
 * list of active GroupItem calls and tracks two of them: the floor call, whose floor events drive
 * the PttStateMachine, and the emergency call. An emergency audioMode (NONE, INITIATOR, RECEIVER,
 * AMR, AMR_DELIVERED) is pushed to the VoiceAudioController after it changes. Call and floor
 * events from the call layer update notifications, counters and tones. A held emergency button
 * schedules a timer whose expiry starts, escalates, cancels or acknowledges an emergency. In the
 * AMR path a voice burst is recorded, the floor is requested once the call reaches state 3, and
 * the burst is delivered when the floor goes idle.
 */
package com.milalia.eptt.android.service;

import com.milalia.eptt.android.common.audio.VoiceAudioController;
import com.milalia.eptt.android.common.audio.VoiceAudioController.CallMode;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import app.client.CallManager;
import app.client.CallSession;
import app.ptt.network.TimerService;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.EmergencyVoice;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.util.ArrayList;

public class EmergencyCallManager {
    /**
     * Scheduled by onEmergencyButtonPress with a configured hold time; if cancelEmergencyTimer
     * runs before expiry, no emergency action fires.
     */
    private final TimerService.TimerTask2 emergencyPressTimer = new TimerService.TimerTask2() {
        @Override
        public void expired() {
            Debugger.i(TAG, "emergencyCallPressTimeout: active=" + isEmergencyCallActive());
            onEmergencyActionFired();
        }
    };
    private final static String TAG = "CCM";

    /**
     * Iteration and changes happen under this list's own monitor; createCall uses contains to
     * avoid adding a duplicate.
     */
    private final ArrayList<GroupItem> activeCalls = new ArrayList<>(8);
    private CoreService coreService;

    /**
     * Call whose floor events are forwarded to pttButtonHandler; set for every outgoing call and
     * for an incoming call that is the only active one, and cleared on end, clearActiveCalls and
     * endAllCalls.
     */
    private GroupItem floorCall = null;

    private CallManager callManager;
    private IncomingCallHandler floorHandler;
    private PttStateMachine pttButtonHandler;

    private boolean emergencyEnabled = false;

    /**
     *  Emergency audio mode; NONE when no emergency call is active.
     */
    private CallMode audioMode = CallMode.NONE;

    /**
     * Set on escalation, or by createCall when the session is on hold or the mode is AMR; cleared
     * by endCall, cancel, acknowledge and the AMR cancel path.
     */
    private GroupItem emergencyCall = null;


    /**
     * Non-null only from the start of a burst recording until it is quit in
     * cleanupEmergencyVoiceBurst or after delivery completes.
     */
    private EmergencyVoice emergencyVoice = null;
    private VoiceListener voiceListener = new VoiceListener();
    private VoiceAudioController audioManager;
    private TimerScheduler timerHandler;

    private RecordTimer recordTimer = new RecordTimer();

    private int moCallCount = 0;
    private int mtCallCount = 0;
    /**
     * Indexed by end reason; endCall counts only reasons 1 through 17, while getCallStats prints
     * indices 0 through 17.
     */
    private int[] callEndCounts = new int[18];


    /**
     * pttButtonHandler stays null until setFloorHandler is called, so the floor and PTT methods
     * depend on that call happening first.
     */
    EmergencyCallManager(CoreService coreService) {
        this.coreService = coreService;
        this.callManager = coreService.getClient().getCallManager();

        // Call Handling
        this.floorHandler = new IncomingCallHandler(coreService, this);
        // Session events from the call manager go to the IncomingCallHandler, which reports call
        // and floor changes back to this manager.
        this.callManager.setSessionListener(floorHandler);
        this.audioManager = coreService.voiceAudioController;

        timerHandler = coreService.alarmScheduler;
    }

    /**
     * Resets all the emergency state info.
     */
    private void cleanupEmergencyVoiceBurst() {
        Debugger.i(TAG, "cleanupEmergencyVoiceBurst");
        // Teardown order: stop recording on channel 0, release the floor, detach and quit the
        // burst, then return to NONE; floorHandler is told last while emergencyCall is still set,
        // and cancelAmrEmergencyCall clears it afterwards.
        voiceListener.resetFloorState();

        audioManager.stopRecordingEmergency(0);

        if (emergencyCall != null) {
            emergencyCall.releaseFloor();
        }
        audioManager.setEmergencyVoice(0, null);

        if (emergencyVoice != null) {
            emergencyVoice.quit();
            emergencyVoice = null;
        }

        audioMode = audioMode.NONE;
        audioManager.setCallMode(audioMode);

        if (floorHandler != null) {
            floorHandler.notifyEmergencyBurstComplete(emergencyCall);
        }
    }

    private void updateAllCallStates() {
        // onFlipClosed calls this while it already holds the same lock; Java monitors are
        // reentrant, so that nesting does not block.
        synchronized (activeCalls) {
            for (int i = 0; i < activeCalls.size(); i++) {
                final GroupItem call = activeCalls.get(i);
                final Participant p = call.getLeader();
                coreService.getServiceNotification()
                        .updatePttCall(
                        call.getKind(),
                        p != null ? p.name : null,
                        call.isEmergency(),
                        call.isInitiated());
            }
        }
   }

    // delivers the recorded AMR emergency burst once the floor is available
    private void sendAmrEmergencyCallAudio() {
        Debugger.i(TAG, "sendAmrEmergencyCallAudio: mode=" + audioMode + ", needsDelivery=" +
            (emergencyVoice != null && emergencyVoice.needsDelivery()));
        // Returns silently unless the mode is AMR, there is an emergency call with a group, and a
        // burst still needs delivery; onFloorIdle calls this for every call, so ordinary calls
        // stop here.
        if (audioMode != CallMode.AMR || emergencyCall == null || emergencyCall.getGroup() == null
                || emergencyVoice == null || !emergencyVoice.needsDelivery()) {
            return;
        }

        // Delivery begins by answering on the emergency group; floorHandler is then told that
        // delivery has started.
        emergencyCall.getGroup().answer();
        floorHandler.notifyEmergencyDeliveryStart(emergencyCall);
    }

    /**
     * Safe to call startRecordingEmergencyVoiceBurst() more than once here because it avoids
     * making another burst recording if we already are in the middle of recording one.
     */
    private void startRecordingEmergencyVoiceBurst() {
        Debugger.i(TAG, "startRecordingEmergencyVoiceBurst: " + emergencyVoice);

        if (emergencyVoice == null) {
            voiceListener.resetFloorState();
            // The listener is registered and the burst attached to channel 0 before recording
            // starts, so record and delivery callbacks reach VoiceListener.
            emergencyVoice = new EmergencyVoice(audioManager, timerHandler);

            emergencyVoice.registerListener(voiceListener);
            audioManager.setEmergencyVoice(0, emergencyVoice);
            audioManager.startRecordingEmergency(0);

            // Puts an upper limit on the recording time; see RecordTimer.
            recordTimer.startRecordTimer();
        }
    }

    private boolean hasEmergencyGroupConfigured() {
        final Configuration conf = coreService.getConfiguration();
        // Needs a configuration with an emergency group id that is at least 0 and names an
        // existing group; for example use = -1 gives false without a lookup.
        if (conf != null && conf.emergencyCall != null && conf.emergencyCall.groupId != null) {
            return conf.emergencyCall.groupId.use >= 0 &&
                    coreService.groupExists(conf.emergencyCall.groupId.use, null);
        }

        return false;
    }

    public void startDefaultCall() {
        final List.Entry callee = coreService.getDefaultCallee();
        Debugger.s(TAG, "startDefaultCall: " + (callee == null ? "null" : callee.getFullyQualifiedName()));
        boolean called = false;

        // A group callee gets a non-priority group call; a contact callee is called on session 1
        // when its contact entry is a radio, otherwise on session 0.
        if (callee != null) {
            if (callee instanceof GroupList.Entry && coreService.groupExists(callee.id, callee.getFullyQualifiedName())) {
                startGroupCall((GroupList.Entry) callee, false);
                called = true;
            } else if (callee instanceof ContactList.Entry && coreService.contactExists(callee.id, callee.getFullyQualifiedName())) {
                final ContactList.Entry rc = (ContactList.Entry) callee;
                final ContactList.Entry c = findContact(callee.id, rc.username);
                final boolean alert = ListHelper.isRadio(c);
                startCallForEntry(alert ? 1 : 0, callee);
                called = true;
            }
            // Set only when a call was started for an existing callee; otherwise the fallback
            // group call runs.
        }

        // fallback
        if (!called && coreService.hasAvailableNetwork()) {
            GroupList.Entry g = coreService.getCurrentGroup();
            if (g != null) {
                // The channel is read only for logging.
                final int chan = coreService.getSelectedChannel();
                Debugger.s(TAG, "startDefaultCall chan=" + chan + ", g=" + g.getFullyQualifiedName());
                if (g != null) {
                    coreService.getCallController().startGroupCall(g, false);
                }
            }
        }
    }

    public boolean startEmergencyCall() {
        // With emergency disabled, session event 49 with the "External PTT" name is sent on
        // session -1, and the call fails.
        if (!emergencyEnabled) {
            callManager.onSessionEvent(-1, 49, "External PTT");
            return false;
        }

        if (!hasEmergencyGroupConfigured()) {
            Debugger.w(TAG, "Invalid emergency call config");
            return false;
        }

        final Configuration.EmergencyCall emer = coreService.getConfiguration().emergencyCall;
        Debugger.w(TAG, "startEmergencyCall to: " + emer.groupId.use + ":" + emer.groupName.use);
        // Slot 1 holds the group list; an id above 0 is looked up by id, otherwise (including id
        // 0) by the configured group name.
        List list = coreService.callbacks.getSlot(1);

        if (list != null) {
            final int id = emer.groupId.use;
            final List.Entry item = id > 0 ? list.getEntryById(id) : list.getEntry(emer.groupName.use);
            if (item != null && item instanceof GroupList.Entry) {
                // look for an active call on the emergency group that can be escalated
                GroupItem adhoc = null;
                synchronized (activeCalls) {
                    if (!activeCalls.isEmpty()) {
                        GroupItem[] calls = activeCalls.toArray(new GroupItem[activeCalls.size()]);
                        for (int i = 0; i < calls.length; i++) {
                            if (adhoc == null && calls[i].isMuted() && calls[i].getEntry() != null && calls[i].getEntry().id == item.id) {
                                adhoc = calls[i];
                            }
                        }
                    }
                }

                if (adhoc != null) {
                    Debugger.w(TAG, "escalate current call to emergency");
                    emergencyCall = adhoc;
                    emergencyCall.escalateToEmergency();

                    // The mode is set before the legs hear of the escalation and before the audio
                    // controller is told, so they see INITIATOR.
                    audioMode = CallMode.INITIATOR;

                    // Legs are copied under their own lock, and each is told of the escalation
                    // from the copy.
                    final ArrayList<CallLeg> legs = emergencyCall.getItems();
                    if (legs != null) {
                        synchronized (legs) {
                            final CallLeg[] array = legs.toArray(new CallLeg[legs.size()]);
                            for (int i = 0, length = array.length; i < length; i++) {
                                array[i].onEmergencyEscalated();
                            }
                        }
                    }
                    audioManager.setCallMode(audioMode);
                } else {
                    // The mode is already INITIATOR when the new priority call is created, so
                    // createCall keeps it unless the session reports being on hold.
                    audioMode = CallMode.INITIATOR;
                    audioManager.setCallMode(audioMode);
                    final GroupList.Entry ge = (GroupList.Entry) item;
                    startGroupCall(ge, true);
                }

                // True means an escalation or a call request was issued, not that the call has
                // connected.
                return true;
            }
        }
        Debugger.w(TAG, "could not find emergency group: " + emer.groupId.use + ":" + emer.groupName.use);
        return false;
    }

    void onEmergencyButtonPress() {
        Debugger.i(TAG, "Emergency button press");
        if (!emergencyEnabled) {
            return;
        }

        final boolean hadAdhoc;
        final boolean hasCalls;
        // Both flags are read under the lock; hadAdhoc looks only at the first active call.
        synchronized (activeCalls) {
            hasCalls = activeCalls.size() > 0;
            hadAdhoc = hasCalls && activeCalls.get(0).isMuted();
        }

        // An active emergency arms the timer with holdTimeCancel; otherwise holdTimeStart is used
        // when an emergency group is configured or the first call is muted; with neither, nothing
        // is armed.
        if (isEmergencyCallActive()) {
            final int cancel = getConfiguration().emergencyCall.holdTimeCancel.use;
            timerHandler.schedule(emergencyPressTimer, cancel);
        } else if (hasEmergencyGroupConfigured() || hadAdhoc) {
            final int start = getConfiguration().emergencyCall.holdTimeStart.use;
            timerHandler.schedule(emergencyPressTimer, start);
        } else {
            Debugger.i(TAG, "Skip emergencyButtonPress: " + hasCalls + ", " + hadAdhoc);
        }
    }

    void cancelEmergencyTimer() {
        Debugger.i(TAG, "cancel emergency timer");
        // Matches onEmergencyButtonPress, which arms nothing while emergency is disabled.
        if (!emergencyEnabled) {
            return;
        }

        timerHandler.cancel(emergencyPressTimer);
    }

    void resetPttCallState() {
        // Resets the notification to kind 0 with no name and both emergency flags false.
        coreService.getServiceNotification().updatePttCall(0, null, false, false);
    }

    void onFlipClosed() {
        synchronized (activeCalls) {
            if (activeCalls.size() > 0) {
                Debugger.i(TAG, "flip closed. send notification to active calls");
                updateAllCallStates();
                for (int i = 0; i < activeCalls.size(); i++) {
                    final GroupItem item = activeCalls.get(i);
                    if (item != null) {
                        // An incoming call with one party whose state is not 3 is set to mode 15;
                        // any other call gets the speakerphone turned on if it is off.
                        if (item.getCount() == 1 && !item.isOutgoing() && item.getState() != 3) {
                            Debugger.i(TAG, "flip closed. reject alert call");
                            item.setMode(15);
                        } else if (!audioManager.isSpeakerphoneDesired()) {
                            Debugger.i(TAG, "Speakerphone is off when flip closed in PTT call. Turn it on.");
                            audioManager.setSpeakerphoneDesired(true);
                        }
                    }
                }
            }
        }
    }

    void releaseFloor() {
        if (floorCall != null) {
            floorCall.releaseFloor();
        }
    }

    public GroupItem[] getActiveCalls() {
        synchronized (activeCalls) {
            // Returns null rather than an empty array when there are no calls, so callers must
            // check for null.
            return activeCalls.isEmpty() ? null : activeCalls.toArray(new GroupItem[0]);
        }
    }

    // 4 header rows followed by one row per call end reason
    public String[][] getCallStats() {
        // 4 header rows plus 18 reason rows (indices 0 to 17) gives 22.
        final int lineCount = 22;
        final String[][] info = new String[lineCount][2];
        int line = 0;

        info[line][0] = "Call Stats";
        info[line++][1] = null;

        info[line][0] = "MO Calls";
        info[line++][1] = Integer.toString(moCallCount);

        info[line][0] = "MT Calls";
        info[line++][1] = Integer.toString(mtCallCount);

        info[line][0] = "Call End Reasons";
        info[line++][1] = null;

        // Reason i goes in row 4 + i, so rows 4 through 21 are filled.
        for (int i = 0; i <= 17; i++)
        {
            final String key = CallEndReason.getName(i);
            info[line + i][0] = key;
            info[line + i][1] = Integer.toString(callEndCounts[i]);
        }

        return info;
    }

    Configuration getConfiguration() {
        return coreService.getConfiguration();
    }

    GroupItem getEmergencyCall() {
        return emergencyCall;
    }

    public CallMode getAudioMode() {
        return audioMode;
    }

    public boolean hasActiveCalls() {
        return !activeCalls.isEmpty();
    }

    Class<?> getFloorControlClass() {
        return floorHandler != null ? floorHandler.getUiCallClass() : null;
    }

    public boolean isChannelEmergency() {
        // Uses session 0's on-hold flag, the same flag createCall treats as marking an emergency
        // call.
        final CallSession s = callManager.getSession(0);
        return s.isOnHold();
    }

    /** PTT starts no call while an emergency voice burst is being recorded. */
    public boolean isPttBlocked() {
        return audioMode == CallMode.AMR;
    }

    public boolean isEmergencyCallActive() {
        Debugger.i(TAG, "isEmergencyCallActive: " + audioMode);
        // Every mode except NONE counts, including RECEIVER, AMR and AMR_DELIVERED.
        return audioMode != CallMode.NONE;
    }

    void onCallServiceReady() {
    }

    public void acquireFloorControl() {
        // Both floor-control methods delegate to the PTT state machine set through
        // setFloorHandler.
        pttButtonHandler.press();
    }

    public void releaseFloorControl() {
        pttButtonHandler.release();
    }

    void enableEmergency() {
        emergencyEnabled = true;
    }

    void startAmrEmergencyCall() {
        Debugger.w(TAG, "startAmrEmergencyCall");
        // Do Not Disturb is turned off first, and AMR mode is set before recording, which makes
        // isPttBlocked true; a call created while in AMR becomes emergencyCall without changing
        // the mode.
        coreService.disableDnd(true);

        audioMode = CallMode.AMR;
        audioManager.setCallMode(audioMode);

        startRecordingEmergencyVoiceBurst();
        floorHandler.notifyEmergencyRecordStart();
    }

    public boolean checkCallRequest(CallListener listener) {
        return floorHandler.containsListener(listener);
    }

    public void cancelCallRequest(CallListener listener) {
        floorHandler.removeListener(listener);
    }

    public void cancelEmergencyCall() {
        // No emergency call yet means one is still being set up: the mode is cleared and the
        // pending emergency is cancelled in the call manager.
        if (emergencyCall == null) {
            Debugger.w(TAG, "null emergencyCall. assume we are canceling one we are trying to set up");
            audioMode = CallMode.NONE;
            audioManager.setCallMode(audioMode);
            callManager.cancelPendingEmergency();
            floorHandler.notifyEmergencyCallCanceled();
            coreService.resetCoreMonitor();
        } else if (emergencyCall.isInitiated()) {
            Debugger.w(TAG, "cancel emergency");
            emergencyCall.getGroup().cancelEmergency();

            emergencyCall = null;

            audioMode = CallMode.NONE;
            audioManager.setCallMode(audioMode);

            coreService.resetCoreMonitor();
        } else {
            // A received emergency is left unchanged here; acknowledgeEmergency handles it.
            Debugger.w(TAG, "not initiated emergency call");
        }

        // On the device models matched here, the notification for every active call is refreshed
        // after the change.
        if (DeviceModels.isAlpsN50N58N59()) {
            updateAllCallStates();
        }
    }

    public void acknowledgeEmergency() {
        // Applies only to a received emergency; an initiated call goes through
        // cancelEmergencyCall.
        if (emergencyCall == null || emergencyCall.isInitiated()) {
            Debugger.w(TAG, "null emergencyCall or initiated emergency call");
            return;
        }

        // The emergency call is checked before the enabled flag, so a disabled manager with no
        // received emergency only logs a warning.
        if (!emergencyEnabled) {
            callManager.onSessionEvent(-1, 49, "External PTT");
            return;
        }

        Debugger.w(TAG, "acknowledgeEmergency: " + audioMode);
        // Only the local emergency state is cleared; the received call stays in activeCalls.
        audioMode = CallMode.NONE;
        audioManager.setCallMode(audioMode);

        emergencyCall = null;
        if (DeviceModels.isAlpsN50N58N59()) {
            updateAllCallStates();
        }
    }

    void onFloorRevoked(GroupItem call) {
        Debugger.i(TAG, "floorRevoke");
        // Only a revoke on the floor call unlocks the PTT state machine; the notification is
        // updated for any call.
        if (call == floorCall) {
            pttButtonHandler.onUnlockChange();
        }

        coreService.getServiceNotification().updatePttCall(0, null, call.isEmergency(), call.isInitiated());
        // A floor revoke during AMR discards the pending burst and clears emergencyCall.
        if (audioMode == CallMode.AMR) {
            cancelAmrEmergencyCall();
        }
    }

    void clearActiveCalls() {
        // Forgets the calls without ending them; emergencyCall and audioMode are left unchanged.
        synchronized (activeCalls) {
            activeCalls.clear();
        }
        floorCall = null;
    }

    void onEmergencyActionFired() {
        Debugger.i(TAG, "Emergency action fired");
        if (!emergencyEnabled) {
            return;
        }

        // Decision: no active emergency starts one; RECEIVER with a call escalates to INITIATOR;
        // an initiated call is cancelled; any other mode with a call is acknowledged; an active
        // mode with no call goes to cancelEmergencyCall's setup branch.
        if (isEmergencyCallActive()) {
            if (emergencyCall != null) {
                if (getAudioMode() == CallMode.RECEIVER) {
                    Debugger.w(TAG, "Escalate me into existing emergency");

                    emergencyCall.escalateToEmergency();

                    // The mode is set before the legs are notified and pushed to the audio
                    // controller afterwards, the same order as startEmergencyCall.
                    audioMode = CallMode.INITIATOR;

                    final ArrayList<CallLeg> legs = emergencyCall.getItems();
                    if (legs != null) {
                        synchronized (legs) {
                            final CallLeg[] array = legs.toArray(new CallLeg[legs.size()]);
                            for (final CallLeg leg: array) {
                                leg.onEmergencyEscalated();
                            }
                        }
                    }
                    audioManager.setCallMode(audioMode);
                } else {
                    if (emergencyCall.isInitiated()) {
                        Debugger.w(TAG, "Cancel emergency");
                        cancelEmergencyCall();
                    } else {
                        Debugger.w(TAG, "Acknowledge emergency");
                        acknowledgeEmergency();
                    }
                }
            } else {
                Debugger.e(TAG, "Emergency call active but no emergency call");
                cancelEmergencyCall();
            }
        } else {
            startEmergencyCall();
        }
    }

    public int getCallState(int channel) {
        final CallSession session = callManager.getSession(channel);
        // Returns 0 when the channel has no session.
        return session == null ? 0 : session.getState();
    }

    public void cancelAmrEmergencyCall() {
        Debugger.i(TAG, "cancelAmrEmergencyCall: " + emergencyCall);
        // emergencyCall is cleared only after cleanup, because cleanup releases its floor and
        // passes it to floorHandler.
        cleanupEmergencyVoiceBurst();
        emergencyCall = null;
    }

    void setFloorHandler(PttStateMachine ptt) {
        this.pttButtonHandler = ptt;
    }

    public void submitCallRequest(CallListener listener) {
        floorHandler.addListener(listener);
    }

    public void updateContacts(ContactList.Entry[] contacts) {
        callManager.setContacts(contacts);
    }

    void onCallStateChanged(GroupItem call, int newState) {
        Debugger.i(TAG, "stateChange: " + audioMode + ", " + emergencyCall + ", " + emergencyVoice + ", " + newState);
        // When the AMR emergency call reaches state 3 with a burst pending, the floor is
        // requested; onFloorIdle later starts delivery through sendAmrEmergencyCallAudio.
        if (audioMode == CallMode.AMR && emergencyCall == call && emergencyVoice != null &&
            newState == 3) {
            Debugger.i(TAG, "Request floor to deliver emergency burst");
            call.requestFloor();
        }
    }

    void onFloorGranted(GroupItem call) {
        Debugger.i(TAG, "floorGrant call=" + call.getCallIndex());
        // For the floor call, the state machine is told of the grant and duty mode 0 is raised to
        // 1; the notification shows kind 2 for any call.
        if (call == floorCall) {
            pttButtonHandler.onFloorGranted();
            if (coreService.getDutyMode() == 0) {
                coreService.setDutyMode(1);
            }
        }
        coreService.getServiceNotification().updatePttCall(2, null, call.isEmergency(), call.isInitiated());
    }

    private void setFloorCall(GroupItem newCall) {
        floorCall = newCall;
        // Requires pttButtonHandler to be set; it receives the index of the new floor call.
        pttButtonHandler.setCallId(newCall.getCallIndex());
    }

    public void startCallForEntry(int session, final List.Entry e) {
        callManager.onListEntry(session, e);
    }

    public void sendCallCommand(int cmd, int value, String name) {
        callManager.onSessionEvent(cmd, value, name);
    }

    /**
     * Call group.
     */
    public void startGroupCall(GroupList.Entry entry, boolean priority) {
        callManager.startGroupCall(entry, priority);
    }

    void onFloorDenied(GroupItem call) {
        Debugger.i(TAG, "floorDeny call=" + call.getCallIndex());
        // Only a denial on the floor call reaches the PTT state machine.
        if (call == floorCall) {
            pttButtonHandler.onFloorDenied();
        }
    }

    public void stopCallService() {
        coreService.checkRecordingStorage();
    }

    void onBluetoothDisconnected() {
        // Acts only when the floor call is in state 3 and the PTT button is still pressed: it
        // releases the button and the floor and plays the revoke tone.
        if (floorCall != null && floorCall.getState() == 3 &&
                pttButtonHandler != null && pttButtonHandler.getState() == PttStateMachine.PttState.PRESSED) {
            Debugger.i(TAG, "bluetoothDeviceDisconnected: releaseFloor");
            pttButtonHandler.release();
            floorCall.releaseFloor();
            audioManager.playFloorRevoke(floorCall.getCallIndex());
        }
    }

    void onFloorIdle(GroupItem call) {
        Debugger.w(TAG, "FloorIdle");
        // The floor call frees the PTT state machine; any call updates the notification to kind 0.
        if (call == floorCall) {
            pttButtonHandler.onFloorReleased();
        }
        coreService.getServiceNotification().updatePttCall(0, null, call.isEmergency(), call.isInitiated());

        // Runs on every floor idle and returns early unless an AMR burst is waiting for delivery.
        sendAmrEmergencyCallAudio();
    }

    // ============= Call lifetime =============

    /**
     * Registers a new call for the given session and starts its audio and notification.
     */
    GroupItem createCall(CallSession session) {
        final GroupItem item = new GroupItem(session);

        synchronized (activeCalls) {
            // A duplicate is only logged; the dispatcher, audio start and notification below still
            // run for it.
            if (!activeCalls.contains(item)) {
                activeCalls.add(item);
            } else {
                Debugger.w(TAG, "already had call index=" + item.getCallIndex() + " in activeCalls");
            }
        }

        item.attach(new FloorEventDispatcher(item, this));

        Debugger.w(TAG, "callStart: emerMode=" + audioMode + ", isEmer=" + session.isOnHold() + ", isMO=" + item.isOutgoing() + ", ec=" + emergencyCall + ", cc=" + item);
        // A session that is on hold, or any call created in AMR mode, becomes the emergency call;
        // AMR is kept, otherwise an active session gives INITIATOR and an inactive one RECEIVER
        // (for example an incoming on-hold session with mode NONE becomes RECEIVER).
        if (session.isOnHold() || audioMode == CallMode.AMR) {
            emergencyCall = item;

            if (audioMode != CallMode.AMR) {
                audioMode = session.isActive() ? CallMode.INITIATOR : CallMode.RECEIVER;
            }
        }

        audioManager.setCallMode(audioMode);
        audioManager.callStart(item.getCallIndex());

        if (!item.isOutgoing()) {
            mtCallCount++;

            // An incoming call takes the floor only when it is the sole active call.
            if (activeCalls.size() == 1) {
                setFloorCall(item);
            }

            if (!item.isReinvite()) {
                // A single-party call rings with an endless alert; others play the call-start
                // tone, except in AMR modes, where the burst is attached to this call's index
                // instead.
                if (item.getCount() == 1) {
                    audioManager.startEndlessAlert();
                } else if (audioMode != CallMode.AMR && audioMode != CallMode.AMR_DELIVERED) {
                    audioManager.playCallStart(item.getCallIndex());
                } else {
                      Debugger.i(TAG, "callStart: AMR emergency: " + emergencyCall + ", " + audioMode + ", " + item.getCallIndex());
                      audioManager.setEmergencyVoice(item.getCallIndex(), emergencyVoice);
                }
            } else {
                Debugger.i(TAG, "This is a re-invite call. Don't ring");
            }
        } else { // MO (Mobile Originated) Call
            moCallCount++;
            setFloorCall(item);

            // request if button still down
            if (pttButtonHandler.getState() == PttStateMachine.PttState.PRESSED) {
                Debugger.i(TAG, "callStart MO floorRequest");
                pttButtonHandler.setRequesting();
                item.requestFloor();
            }
        }

        final Participant owner = session.getOwner();
        // Notification kind: 0 for an unconnected two-party session, 1 for other unconnected
        // sessions, and 2 once connected.
        coreService.getServiceNotification().startPttCall(
            !session.isConnected() ?
                (session.getParticipants().length == 2 ? 0 : 1) :
                2,
            session.getTitle(),
            session.getCallId(),
            owner != null ? owner.name : null,
            session.isOnHold(),
            session.isActive());

        return item;
    }

    void updateCallStatus(GroupItem call) {
        // Single-call version of updateAllCallStates.
        final Participant lead = call.getLeader();
        coreService.getServiceNotification()
                .updatePttCall(
                call.getKind(),
                lead != null ? lead.name : null,
                call.isEmergency(),
                call.isInitiated());
    }

    /**
     * Removes an ended call, updates the statistics and plays the end tone for the reason.
     */
    void endCall(GroupItem call, int reason) {
        Debugger.i(TAG, "callEnded: " + audioMode);

        // Reasons outside 1 through 17 are not counted but still choose a tone below.
        if (reason > 0 && reason <= 17) {
            callEndCounts[reason]++;
        }

        if (call != null) {
            synchronized (activeCalls) {
                if (activeCalls.contains(call)) {
                    activeCalls.remove(call);
                } else {
                    Debugger.w(TAG, "Did not have call index=" + call.getCallIndex() + " in active calls");
                }
            }
            if (floorCall == call) {
                floorCall = null;
            }
            if (emergencyCall == call) {
                emergencyCall = null;
            }
            // RECEIVER and AMR_DELIVERED return to NONE when a call ends; INITIATOR and AMR stay
            // in effect after the call is gone.
            if (audioMode != CallMode.NONE &&
                audioMode != CallMode.INITIATOR &&
                audioMode != CallMode.AMR) {
                audioManager.setCallMode(CallMode.NONE);
                audioMode = CallMode.NONE;
            }
            // Used whenever a call is given, so setFloorHandler must have run.
            pttButtonHandler.onSessionChanged(call.getGroup());
        }

        // The audio is reset for every end, even with a null call.
        audioManager.setupAudioForCall();

        // Reasons 0, 12, 13 and 17 reset PTT and play the call-lost tone; the busy list plays the
        // busy tone; any other reason (for example 2, 15 or 16) plays no tone.
        if (reason == 12 ||
                reason == 0 ||
                reason == 17 ||
                reason == 13) {
            pttButtonHandler.reset();
            audioManager.playCallLost();
        } else if (reason == 1 ||
            reason == 3 ||
            reason == 4 ||
            reason == 5 ||
            reason == 6 ||
            reason == 7 ||
            reason == 8 ||
            reason == 9 ||
            reason == 10 ||
            reason == 11 ||
            reason == 14 ||
            reason == 20 ||
            reason == 22 ||
            reason == 23) {
            pttButtonHandler.reset();
            audioManager.playBusyBonk();
        }

        // The end notification is sent for every reason, including uncounted ones.
        coreService.getServiceNotification().endPttCall(reason);
    }

    /**
     * End all active calls except an initiated emergency call.
     */
    void endAllCalls(int callEnded) {
        synchronized (activeCalls) {
            if (!activeCalls.isEmpty()) {
                // Iterates over a copy so removal is allowed inside the loop. Initiated calls stay in
                // the list.
                for (GroupItem call : activeCalls.toArray(new GroupItem[0])) {
                    if (!call.isInitiated()) {
                        // Each non-initiated call is given callEnded as its mode and is removed
                        // right away; the iteration runs over a copy.
                        call.setMode(callEnded);
                        activeCalls.remove(call);
                    } else {
                        Debugger.w(TAG, "No ending call because its a MO emergency call");
                    }
                }
            }
        }
        // Cleared even if an initiated call that was the floor call is kept.
        floorCall = null;
    }

    void onFloorTaken(GroupItem call, Participant p, boolean revoke) {
        Debugger.i(TAG, "floorTaken");
        if (call == floorCall) {
            // Only the floor call clears the state machine's has-floor flag; the notification
            // shows kind 3 with the talker's name when one is given.
            pttButtonHandler.clearHasFloor();
        }

        coreService.getServiceNotification().updatePttCall(3, p != null ? p.name : null, call.isEmergency(), call.isInitiated());
    }

    // ========================================================
    //                       Helpers
    // ========================================================

    private ContactList.Entry findContact(int id, String username) {
        // Slot 0 holds the contact list searched by id and username.
        final List list = coreService.callbacks.getSlot(0);
        return ListHelper.getContact(list, id, username);
    }


    // ============== Listener Inner Classes =================

    private final class VoiceListener implements EmergencyVoice.Listener
    {
        public void resetFloorState() {
            // Resets the PTT debounce; called before each new burst and during cleanup.
            pttButtonHandler.resetDebounce();
        }

        @Override
        public void voiceDeliveryComplete()
        {
            Debugger.i(TAG, "Emergency voice delivery complete. Release floor");
            // With an emergency call, its floor is released and the burst is quit and detached
            // from that call's index.
            if (emergencyCall != null) {
                emergencyCall.releaseFloor();
                if (emergencyVoice != null) {
                    emergencyVoice.quit();
                    audioManager.setEmergencyVoice(emergencyCall.getCallIndex(), null);
                    emergencyVoice = null;
                }
            }

            // AMR_DELIVERED is set even when there is no emergency call; endCall later resets this
            // mode to NONE.
            audioMode = CallMode.AMR_DELIVERED;
            audioManager.setCallMode(audioMode);

            floorHandler.notifyEmergencyBurstComplete(emergencyCall);
        }

        @Override
        public void voiceRecordComplete() {
            Debugger.i(TAG, "voiceRecordComplete");
            // Only forwards the event; recording stopped on its own or through RecordTimer.
            floorHandler.notifyEmergencyRecordComplete();
        }

        @Override
        public void voiceRecordError(int error) {
            // Only logged; the mode and the burst stay as they are.
            Debugger.w(TAG, "voiceRecordError: " + error);
        }
    }

    private final class RecordTimer extends TimerService.TimerTask2 {
        @Override
        public void expired() {
            Debugger.i(TAG, "emergency record timer expired");
            // Stops channel 0 recording when the limit is reached; delivery is handled separately.
            audioManager.stopRecordingEmergency(0);
        }

        public void startRecordTimer() {
            // Expires after 30 * 1000 = 30000 timer units, counted from the start of recording.
            timerHandler.schedule(RecordTimer.this, 30 * 1000);
        }
    }
}
