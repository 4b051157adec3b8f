/*
 * Handles the call manager's callbacks for the service: it decides whether an incoming PTT call
 * may be accepted, and turns each new session into a GroupItem through the controller. That item
 * goes to the registered CallListeners or, when there are none, the call activity may be launched;
 * errors and cancellations are forwarded as well. Emergency recording and delivery notifications
 * that arrive while no listener is registered are kept as four pending flags. Later stages clear
 * the earlier stage's flag, and the next addListener replays whatever remains to that one
 * listener. The call activity class is loaded from the service metadata entry uiCallClass, and
 * launches are skipped when it cannot be loaded.
 */
package com.milalia.eptt.android.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.client.CallManager;
import app.client.CallSession;

import com.milalia.eptt.android.common.audio.VoiceAudioController;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

/** Wrapper for a set of CallListeners */
class IncomingCallHandler implements CallManager.CallManagerListener {
    private static final String TAG = "CMO";

    /**
     * Guarded by synchronizing on the list itself; delivery follows registration order.
     */
    private final ArrayList<CallListener> listeners = new ArrayList<>(1);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null when the metadata entry is absent or names no loadable class; startCallActivity then
     * does nothing.
     */
    private Class<?> uiCallClass = null;

    private CoreService service;
    private EmergencyCallManager controller;

    IncomingCallHandler(final CoreService aServiceCore, final EmergencyCallManager aController) {
        this.service = aServiceCore;

        controller = aController;

        final String uiCallClassName = service.getMetaDataString("uiCallClass");
        if (uiCallClassName != null) {
            try {
                uiCallClass = Class.forName(uiCallClassName);
            } catch (final ClassNotFoundException e) {
                // reported below
            }
        }
        if (uiCallClass == null) {
            Debugger.e(TAG, "uiCallClass not specified or class not found");
        }
    }

    /**
     * Each flag is set only when its notify method finds no listeners. Each later stage clears the
     * previous stage's flag (record complete clears record start, delivery start clears record
     * complete, burst complete clears delivery start), so after the stages run in order only the
     * newest one remains.
     */
    private boolean recordStartPending = false;
    private boolean recordCompletePending = false;
    private boolean deliveryStartPending = false;
    private boolean burstCompletePending = false;

    public boolean addListener(final CallListener aListener) {
        synchronized (listeners) {
            if (listeners.contains(aListener)) {
                throw new IllegalArgumentException("duplicate listener");
            }

            try {
                listeners.add(aListener);
            } catch (final Exception e) {
            }
        }

        // Replays run outside the lock and reach only the listener just added; each flag is
        // cleared so a later listener does not get it again. The record-complete, delivery and
        // burst replays pass the controller's current emergency call, not the item given to the
        // original notify call.
        if (recordStartPending) {
            Debugger.i(TAG, "process amrEmergencyRecordStartPending");
            recordStartPending = false;
            aListener.onEmergencyRecordStart();
        }

        if (recordCompletePending) {
            Debugger.i(TAG, "process amrEmergencyRecordCompletePending");
            recordCompletePending = false;
            aListener.onEmergencyRecordComplete(controller.getEmergencyCall());
        }

        if (deliveryStartPending) {
            Debugger.i(TAG, "process amrEmergencyDeliveryStartPending");
            deliveryStartPending = false;
            aListener.onEmergencyDeliveryStart(controller.getEmergencyCall());
        }

        if (burstCompletePending) {
            Debugger.i(TAG, "process amrEmergencyBurstCompletePending");
            burstCompletePending = false;
            aListener.onEmergencyBurstComplete(controller.getEmergencyCall());
        }

        return listeners.size() == 1;
    }

    public boolean containsListener(final CallListener aListener) {
        return listeners.contains(aListener);
    }

    /**
     * Throws IllegalArgumentException for an unregistered listener, and returns true once no
     * listener remains.
     */
    public boolean removeListener(final CallListener aListener) {
        synchronized (listeners) {
            if (!listeners.contains(aListener)) {
                throw new IllegalArgumentException("no such listener: " + aListener);
            }

            try {
                listeners.remove(aListener);
            } catch (final Exception e) {
            }
        }
        return listeners.isEmpty();
    }

    Class<?> getUiCallClass() {
        return uiCallClass;
    }

    public void notifyEmergencyRecordStart() {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                final CallListener[] ls = new CallListener[listeners.size()];
                final CallListener[] current = listeners.toArray(ls);
                for (final CallListener listener : current) {
                    listener.onEmergencyRecordStart();
                }
            } else {
                Debugger.i(TAG, "amrEmergencyRecordStart pending");
                recordStartPending = true;
            }
        }
    }

    /**
     * Nothing is kept for later when no listener is registered, unlike the record and delivery
     * notifications.
     */
    void notifyEmergencyCallCanceled() {
        Debugger.i(TAG, "emergencyCallCanceled");
        synchronized (listeners) {
            final CallListener[] ls = new CallListener[listeners.size()];
            final CallListener[] current = listeners.toArray(ls);
            for (final CallListener listener : current) {
                listener.onEmergencyCallCanceled();
            }
        }
    }

    void notifyEmergencyDeliveryStart(final GroupItem aCall) {
        // A delivery start supersedes a record completion that no listener has seen yet.
        recordCompletePending = false;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                final CallListener[] ls = new CallListener[listeners.size()];
                final CallListener[] current = listeners.toArray(ls);
                for (final CallListener listener : current) {
                    listener.onEmergencyDeliveryStart(aCall);
                }
            } else {
                deliveryStartPending = true;
            }
        }
    }

    @Override
    public void onEvent(final int sessionId, final int event, final String message) {
        // Event 36 for a session whose controller call state is 0, carrying FloorRequest or
        // FloorRelease, is dropped entirely. The server error flag, the busy tone and the
        // listeners are all left untouched.
        if (event == 36
                && controller.getCallState(sessionId) == 0
                && message != null
                && (message.equals("FloorRequest") || message.equals("FloorRelease"))) {
            Debugger.i(TAG, "Ignore " + message + " error");
            return;
        }

        // Events 33, 35, 15, 16 and 49 clear the service's server error flag, and every other
        // event sets it. For example, event 35 clears it and also plays the busy tone below, while
        // event 19 sets it and plays the tone.
        if (event == 33
                || event == 35
                || event == 15
                || event == 16
                || event == 49) {
            service.setServerError(false);
        } else {
            service.setServerError(true);
        }

        // Busy-type errors play the busy tone
        if (event == 19
                || event == 35
                || event == 15
                || event == 16) {
            final VoiceAudioController audioController = service.getAudioRouter();
            if (audioController != null) {
                audioController.playBusyBonk();
            }
        }

        synchronized (listeners) {
            final CallListener[] ls = new CallListener[listeners.size()];
            final CallListener[] current = listeners.toArray(ls);
            for (final CallListener listener : current) {
                listener.onError(sessionId, event, message);
            }
        }
    }

    // Returns 0 to accept the call, -10 when rejected by DND or suspension, -11 when a voice call has priority
    @Override
    public int acceptIncomingCall(final boolean ignoreStatus) {
        final Configuration configuration = service.getConfiguration();
        final VoiceAudioController audioRouter = service.getAudioRouter();
        // Without an audio router the ringer counts as normal, so client-side DND cannot trigger.
        final int ringerMode = audioRouter != null
                ? audioRouter.getRingerMode()
                : AudioManager.RINGER_MODE_NORMAL;
        final boolean isEmergencyCallActive = controller.isEmergencyCallActive();
        Debugger.i(
                TAG,
                "acceptIncomingCall: override="
                        + ignoreStatus
                        + ", emergencyCallActive="
                        + isEmergencyCallActive);

        // Check ringer mode: Use Do-not-disturb feature if ringer is silent or vibrating
        boolean clientSideDnd = false;
        // Client-side DND is considered only when feature key 18 is enabled. Vibrate and silent
        // modes each have their own enabling setting, and normal mode never enables it.
        if (service != null
                && service.getConfiguration() != null
                && service.getConfiguration().featureKeys[18]) {
            if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                if (configuration != null && configuration.activateDndInVibrateMode.use) {
                    Debugger.i(TAG, "Ringer mode is vibrate and DndOnVibrate is enabled");
                    clientSideDnd = true;
                }
            } else if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                if (configuration != null && configuration.activateDndInSilentMode.use) {
                    Debugger.i(TAG, "Ringer mode is silent and DndOnSilent is enabled");
                    clientSideDnd = true;
                }
            }
        }

        // DND and suspension do not apply when overridden or while an emergency call is active
        final boolean noCall = service != null && service.processSuspensionState();
        // Example: with a silent ringer, DndOnSilent on and no override, this returns -10. The
        // same case with ignoreStatus true goes on to the voice call checks.
        if (!ignoreStatus && !isEmergencyCallActive) {
            if (clientSideDnd || noCall) {
                Debugger.w(TAG, "acceptIncomingCall: Reject: clientSideDnd="
                        + clientSideDnd
                        + ", suspended="
                        + noCall);
                return -10;
            }
        }

        // With no configuration the priority defaults to 3. That rejects the PTT call whenever the
        // cellular call state is not idle and neither the override nor an emergency call applies.
        final int callPriority = configuration != null ? configuration.callPriority.use : 3;

        try {
            final String serviceName = Context.TELEPHONY_SERVICE;
            final TelephonyManager manager = (TelephonyManager) service.getSystemService(serviceName);
            final int callState = manager.getCallState();
            Debugger.i(TAG, "CallPriority = " + callPriority + ", " + callState);
            if (callState != TelephonyManager.CALL_STATE_IDLE) {
                // Any non-idle state marks the voice call active in the audio controller before
                // the priority decision, even when the PTT call then wins and the voice call is
                // ended.
                if (service.voiceAudioController != null) {
                    service.voiceAudioController.setVoiceCallActive(true);
                }
                // An override, an active emergency call or priority 1 ends the voice call through
                // endCsCall and accepts. Priorities 2 and 3 reject with -11, and any other
                // priority accepts and leaves the voice call running.
                if (ignoreStatus || isEmergencyCallActive
                    || callPriority == 1) {
                    Debugger.i(
                            TAG,
                            "We has priority. Ending voice call: result=" + service.endCsCall());
                    return 0;
                } else {
                    switch (callPriority) {
                        case 2:
                        case 3:
                            Debugger.i(TAG, "Voice has priority. Rejecting PTT call");
                            return -11;
                        default:
                            Debugger.i(TAG, "No preference. Accept PTT call. Leave voice call alone");
                            return 0;
                    }
                }
            }
        } catch (final Exception e) {
            // A failure reading the telephony state is logged and falls through to the generic
            // check.
            Debugger.e(TAG, "ERROR: could not connect to telephony subsystem");
            Debugger.e(TAG, "Exception object: " + e);
        }

        // Generic voice call check
        try {
            // Reached only when the telephony state was idle or could not be read. A non-idle
            // processing state rejects with -11 regardless of override, emergency or priority; an
            // exception here is ignored and the call is accepted.
            final int voiceCallState = service.getProcessingState();
            Debugger.i(TAG, "Generic: CallPriority = " + callPriority + ", " + voiceCallState);
            if (voiceCallState != TelephonyManager.CALL_STATE_IDLE) {
                Debugger.i(
                        TAG, "Generic: Voice has priority. Rejecting PTT call: " + voiceCallState);

                // Inform the audio controller there is an active voice call
                if (service.voiceAudioController != null) {
                    service.voiceAudioController.setVoiceCallActive(true);
                }
                return -11;
            }
        } catch (final Exception e) {
            // ignored
        }

        // Inform the audio controller there is no active voice call
        final VoiceAudioController audioController = service.voiceAudioController;
        if (audioController != null) {
            audioController.setVoiceCallActive(false);
        }

        return 0;
    }

    @Override
    public void onCallStart(final CallSession session) {
        Debugger.i(TAG, "callStart");

        // The BLE button is connected, if needed, before the call item is created.
        service.connectBleButtonIfNeeded();

        // The controller creates the GroupItem before anyone is told, and that same item is passed
        // to every listener.
        final GroupItem item = controller.createCall(session);

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                Debugger.i(TAG, "Deliver call to " + listeners.size() + " listeners");
                final CallListener[] ls = new CallListener[listeners.size()];
                final CallListener[] current = listeners.toArray(ls);
                for (final CallListener listener : current) {
                    listener.onCallStart(item);
                }
            } else {
                final Configuration configuration = service.getConfiguration();
                boolean startCallActivity = false;

                // With no listener, the activity is launched whenever getStartTime returns 1;
                // otherwise a configuration is required. An on-hold session uses the wakeLock
                // setting of the initiator sound profile when muted, or of the receiver profile
                // when not, and any other session uses foregroundAppOnIncomingCall. With no
                // configuration and another start time, nothing is launched.
                if (session.getStartTime() == 1) {
                    startCallActivity = true;
                } else if (configuration != null) {
                    boolean useTriggers = false;

                    if (session.isOnHold()) {
                        useTriggers = (session.isMuted()
                                ? configuration.emergencyInitiatorSoundProfile
                                : configuration.emergencyReceiverSoundProfile).wakeLock.use;
                    } else {
                        useTriggers = configuration.foregroundAppOnIncomingCall.use;
                    }

                    startCallActivity = useTriggers;
                }

                Debugger.i(TAG, "call: " + uiCallClass + ", " + startCallActivity);
                if (startCallActivity) {
                    // Cause -1 keeps the end-reason extra off the intent, while isOnHold decides
                    // whether the emergency extra is added.
                    startCallActivity(session.isOnHold(), -1);
                }
            }
        }

        // Runs after the listeners or the activity launch, so the controller gets state 3 for an
        // item already handed out.
        if (session.getState() == 3) {
            controller.onCallStateChanged(item, 3);
        }
    }

    @Override
    public void onFlagChanged(final int reason, final boolean localEmergency) {
        Debugger.i(TAG, "callCanceled, reason=" + reason + ", ear=" + localEmergency);

        // The controller ends the call with no specific item, and then the listeners hear the
        // reason. The call activity is started afterwards whether or not any listener exists,
        // carrying the reason as an extra when it is 0 or more.
        controller.endCall(null, reason);

        synchronized (listeners) {
            final CallListener[] ls = new CallListener[listeners.size()];
            final CallListener[] current = listeners.toArray(ls);

            for (final CallListener listener : current) {
                listener.onCallCanceled(reason, localEmergency);
            }
        }

        startCallActivity(localEmergency, reason);
    }

    void notifyEmergencyRecordComplete() {
        recordStartPending = false;
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                final CallListener[] ls = new CallListener[listeners.size()];
                final CallListener[] current = listeners.toArray(ls);

                for (final CallListener listener : current) {
                    listener.onEmergencyRecordComplete(controller.getEmergencyCall());
                }
            } else {
                Debugger.i(TAG, "amrEmergencyRecordCompletePending pending");
                recordCompletePending = true;
            }
        }
    }

    void notifyEmergencyBurstComplete(final GroupItem aCall) {
        // A burst completion supersedes a pending delivery start; burstCompletePending itself is
        // cleared only by addListener.
        deliveryStartPending = false;
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                final CallListener[] ls = new CallListener[listeners.size()];
                final CallListener[] current = listeners.toArray(ls);

                for (final CallListener listener : current) {
                    listener.onEmergencyBurstComplete(aCall);
                }
            } else {
                burstCompletePending = true;
            }
        }
    }

    @Override
    public void onCallStarted(final int serviceState) {
    }

    /**
     * Does nothing when no activity class was resolved. FLAG_ACTIVITY_NEW_TASK is required because
     * the intent is started from the service context rather than from an activity. Example:
     * localEmergency false and cause 4 add only the end-reason extra, and cause -1 adds none.
     */
    private void startCallActivity(final boolean localEmergency, final int cause) {
        if (uiCallClass != null) {
            final Intent intent = new Intent(service, uiCallClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
            intent.setAction("com.milalia.eptt.android.PTT_CALL");
            if (localEmergency) {
                intent.putExtra("com.milalia.eptt.android.IS_EMERGENCY_CALL", true);
            }
            if (cause >= 0) {
                intent.putExtra("com.milalia.eptt.android.CALL_END_REASON", cause);
            }
            service.startActivity(intent);
        }
    }
}
