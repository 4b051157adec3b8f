/*
 * Passes service and call events to RecordingActivity by posting each reaction onto the Handler,
 * so activity methods run on the thread that created this observer. The nested call observer,
 * obtained through getCallObserver, answers every call event by scheduling refreshCallState.
 * Service errors lead to the fatal error screen for sub id 18 and to finishOnCode for any other
 * id.
 */
package com.milalia.eptt.android.ui;

import android.os.Handler;

import com.milalia.eptt.android.service.CallListener;
import com.milalia.eptt.android.service.GroupItem;
import com.milalia.eptt.android.service.ServiceListener;
import com.milalia.eptt.jcommon.Debugger;

public class RecordingObserver extends ServiceListener {
    private RecordingActivity activity;
    /**
     * Bound to the looper of the constructing thread, so the observer must be created on a looper
     * thread such as the UI thread.
     */
    public final Handler handler = new Handler();
    private RecordingCallObserver callObserver;

    public RecordingObserver(RecordingActivity activity) {
        this.activity = activity;
        this.callObserver = new RecordingCallObserver();
    }

    @Override
    public boolean isBusy() {
        // Always reports busy and, as a side effect, has the activity register its end-key
        // receiver on the handler thread.
        handler.post(new Runnable() {
            public void run() {
                if (activity != null)
                    activity.registerEndKeyReceiver();
            }
        });
        return true;
    }

    @Override
    public boolean isEnabled() {
        // Always reports disabled.
        return false;
    }

    public RecordingCallObserver getCallObserver() {
        return callObserver;
    }

    class RecordingCallObserver extends CallListener {
        private RecordingCallObserver() {}

        @Override
        public void onCallStart(GroupItem item) {
            scheduleUiRefresh();
        }

        public void onCallEnded(GroupItem item) {
            scheduleUiRefresh();
        }

        public void onCallUpdated(GroupItem item) {
            scheduleUiRefresh();
        }

        @Override
        public void onError(int group, final int errorCode, final String errorText) {
            Debugger.i("ROC", "error: " + errorCode + ":" + (errorText != null ? errorText : ""));
            scheduleUiRefresh();
        }

        public void onCall(GroupItem activeCallGroupId) {
            Debugger.i("ROC", "call: " + activeCallGroupId);
            scheduleUiRefresh();
        }

        private void scheduleUiRefresh() {
            // Every call event ends here, so the activity re-reads its call state on the handler
            // thread instead of receiving event details.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.refreshCallState();
                }
            });
        }

        @Override
        public void onEmergencyRecordStart() {
            Debugger.i("ROC", "emergencyRecordStarted");
            scheduleUiRefresh();
        }
    };

    @Override
    public void onError(final int subId, final String statusText) {
        // The base handler runs first on the calling thread, and the activity reaction is posted.
        // For example, subId 18 with text x shows "RO error: 18:x", and a null text becomes an
        // empty string.
        Debugger.i("RO", "error: " + subId + ":" + (statusText != null ? statusText : ""));
        super.onError(subId, statusText);
        if (subId == 18) {
            handler.post(new Runnable() {
                public void run() {
                    if (activity != null)
                        activity.showFatalError("RO error: " + subId + ":" + (statusText != null ? statusText : ""));
                }
            });
        } else {
            handler.post(new Runnable() {
                public void run() {
                    if (activity != null) {
                        activity.finishOnCode(subId, statusText);
                    }
                }
            });
        }
    }
}
