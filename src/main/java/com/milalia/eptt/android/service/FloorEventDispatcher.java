/*
 * Relays the callbacks of one call session to the shared EmergencyCallManager and to a list of
 * registered CallLeg objects, always naming the GroupItem given at construction. Most callbacks
 * log, call the matching controller method, then walk a snapshot of the listeners taken under the
 * list's lock. onCallUpdate reverses that order, and onCallError ends the call in the controller,
 * informs listeners, then stops the call service. Several callbacks reach listeners under
 * different floor or emergency names; for example, onRinging becomes onFloorDenied. onLocation
 * skips the controller, and onParticipantChanged drops events about the local user.
 */
package com.milalia.eptt.android.service;

import android.os.Handler;
import android.os.Looper;

import app.client.CallSession;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

class FloorEventDispatcher implements CallSession.CallSessionListener {
    private static final String TAG = "CallO";

    /**
     * Guarded by synchronizing on the list itself; listeners are called in the order they were
     * added.
     */
    private final ArrayList<CallLeg> listeners = new ArrayList<>(1);
    private final Handler handler = new Handler(Looper.getMainLooper());

    private GroupItem session;
    private EmergencyCallManager controller;

    public FloorEventDispatcher(final GroupItem session, final EmergencyCallManager controller) {
        this.session = session;
        this.controller = controller;
    }

    /**
     * Throws IllegalArgumentException if an equal listener is already registered; otherwise it
     * returns the list size after adding, so the first registration returns 1.
     */
    public int addListener(final CallLeg listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                throw new IllegalArgumentException("duplicate listener");
            }

            try {
                listeners.add(listener);
            } catch (final Exception e) {
            }
        }

        return listeners.size();
    }

    public boolean containsListener(final CallLeg listener) {
        boolean result = false;
        synchronized (listeners) {
            result = listeners.contains(listener);
        }
        return result;
    }

    /**
     * Throws IllegalArgumentException for a listener that is not registered, and returns true once
     * the last listener has been removed.
     */
    public boolean removeListener(final CallLeg listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                throw new IllegalArgumentException("no such listener: " + listener);
            }

            try {
                listeners.remove(listener);
            } catch (final Exception e) {
            }
        }
        return listeners.isEmpty();
    }

    @Override
    public void onFloorRevoked() {
        Debugger.i(TAG, "floorRevoke");

        controller.onFloorRevoked(session);

        synchronized (listeners) {
            // The array is sized exactly, so toArray fills and returns it. Looping over this copy
            // lets a callback add or remove listeners on the same thread (the lock is reentrant)
            // without the list's iterator failing with ConcurrentModificationException.
            final CallLeg[] ls = new CallLeg[listeners.size()];
            final CallLeg[] current = listeners.toArray(ls);
            for (final CallLeg listener : current) {
                listener.onFloorRevoked();
            }
        }
    }

    @Override
    public void onCallUpdate() {
        Debugger.i(TAG, "callUpdate");

        synchronized (listeners) {
            final CallLeg[] ls = new CallLeg[listeners.size()];
            final CallLeg[] current = listeners.toArray(ls);
            for (final CallLeg listener : current) {
                listener.onCallUpdated();
            }
        }

        // The controller is told only after every listener has handled the update.
        controller.updateCallStatus(session);
    }

    @Override
    public void onMuted() {
        // This callback marks the controller's call service as ready and reaches listeners as
        // onEmergencyCall.
        controller.onCallServiceReady();

        synchronized (listeners) {
            final CallLeg[] ls = new CallLeg[listeners.size()];
            final CallLeg[] current = listeners.toArray(ls);
            for (final CallLeg listener : current) {
                listener.onEmergencyCall();
            }
        }
    }

    /**
     * Returns the live list object that the lock guards, not a copy.
     */
    ArrayList<CallLeg> getListeners() {
        return listeners;
    }

    @Override
    public void onCallError(final int reason) {
        Debugger.i(TAG, "callEnded, reason=" + reason);

        // The controller ends the call before listeners hear onCallEnded with the same reason, and
        // the call service is stopped only after all of them return.
        controller.endCall(session, reason);

        synchronized (listeners) {
            final CallLeg[] ls = new CallLeg[listeners.size()];
            final CallLeg[] current = listeners.toArray(ls);
            for (final CallLeg listener : current) {
                listener.onCallEnded(reason);
            }
        }

        controller.stopCallService();
    }

    @Override
    public void onStateChanged(final int state) {
        Debugger.i(TAG, "callStateChange: " + state);

        controller.onCallStateChanged(session, state);

        synchronized (listeners) {
            final CallLeg[] ls = new CallLeg[listeners.size()];
            final CallLeg[] current = listeners.toArray(ls);
            for (final CallLeg listener : current) {
                listener.onCallStateChanged(state);
            }
        }
    }

    @Override
    public void onRinging() {
        Debugger.i(TAG, "floorDeny");

        controller.onFloorDenied(session);

        synchronized (listeners) {
            final CallLeg[] ls = new CallLeg[listeners.size()];
            final CallLeg[] current = listeners.toArray(ls);
            for (final CallLeg listener : current) {
                listener.onFloorDenied();
            }
        }
    }

    @Override
    public void onDisconnected() {
        Debugger.i(TAG, "floorIdle");

        controller.onFloorIdle(session);

        synchronized (listeners) {
            final CallLeg[] ls = new CallLeg[listeners.size()];
            final CallLeg[] current = listeners.toArray(ls);
            for (final CallLeg listener : current) {
                listener.onFloorIdle();
            }
        }
    }

    @Override
    public void onParticipantChanged(final Participant p, final boolean isTx) {
        Debugger.i(TAG, "floorTaken");

        // Example: configuration userId 42 and participant userId 42 returns here, so neither the
        // controller nor the listeners hear of it. Participant userId 0 with a name equal to the
        // configured username is dropped too, while participant userId 7 is passed on. With no
        // configuration or a null participant, the event is passed on, possibly with p null.
        final Configuration cfg = controller.getConfiguration();
        if (cfg != null) {
            if (p != null) {
                if ((p.userId > 0) && (p.userId == cfg.userId)) {
                    Debugger.i(TAG, "floorTaken for myself");
                    return;
                } else if (p.userId <= 0) {
                    final String username = cfg.username;
                    if ((username != null) && (p.name.equals(username))) {
                        Debugger.i(TAG, "floorTaken for myself");
                        return;
                    }
                }
            }
        }

        controller.onFloorTaken(session, p, isTx);

        synchronized (listeners) {
            final CallLeg[] ls = new CallLeg[listeners.size()];
            final CallLeg[] current = listeners.toArray(ls);
            for (final CallLeg listener : current) {
                listener.onFloorTaken(p, isTx);
            }
        }
    }

    @Override
    public void onProgress(final int percent) {
        Debugger.i(TAG, "floorGrant");

        // Reported to the controller and the listeners as a floor grant; the percent value goes
        // only to the listeners.
        controller.onFloorGranted(session);

        synchronized (listeners) {
            final CallLeg[] ls = new CallLeg[listeners.size()];
            final CallLeg[] current = listeners.toArray(ls);
            for (final CallLeg listener : current) {
                listener.onFloorGranted(percent);
            }
        }
    }

    @Override
    public void onLocation(final int type, final LocationInfo info) {
        // Location updates go only to the listeners, with no controller call and no log line.
        synchronized (listeners) {
            final CallLeg[] ls = new CallLeg[listeners.size()];
            final CallLeg[] current = listeners.toArray(ls);
            for (final CallLeg listener : current) {
                listener.onFloorLocation(type, info);
            }
        }
    }

    @Override
    public void onConnected() {
        Debugger.i(TAG, "emergencyCancel");
        // The controller's PTT call state is reset before the listeners receive onEmergencyCancel.
        controller.resetPttCallState();
        synchronized (listeners) {
            final CallLeg[] ls = new CallLeg[listeners.size()];
            final CallLeg[] current = listeners.toArray(ls);
            for (final CallLeg listener : current) {
                listener.onEmergencyCancel();
            }
        }
    }
}
