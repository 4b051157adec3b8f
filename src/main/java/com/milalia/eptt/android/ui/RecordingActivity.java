/*
 * Builds its screen in code. Once CoreService is bound, it registers a RecordingObserver with the
 * service and the call manager, takes the service's current MessageState, and adds a
 * RecordingFragment that calls back through the RecordingHost methods. Most playback callbacks are
 * empty; only errors and live calls change the screen. onDestroy undoes both registrations before
 * unbinding.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.ids.ResStrings;

import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.service.AudioController;
import com.milalia.eptt.android.service.ConversationCache;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.CoreServiceBinder;
import com.milalia.eptt.android.service.TaskScheduler;
import com.milalia.eptt.android.ui.compose.RecordingFragment;
import com.milalia.eptt.android.ui.status.MessageState;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayerInterface;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;

/**
 * Plays the recording of one call outside the main screen: the recents entry with the timestamp of
 * the intent's CALL extra, or without one the service's active conversation. RecordingObserver
 * reports call and error events to it.
 */
public class RecordingActivity extends BaseCallActivity implements RecordingFragment.RecordingHost {
    /** The played call's timestamp (long), as the recents list keeps it. */
    public static final String CALL = "com.milalia.eptt.android.RECORDED_CALL";

    /**
     * Created only when the service connects and null until then, which onDestroy checks before
     * unregistering.
     */
    private RecordingObserver observer;
    private RecordingFragment fragment;
    /**
     * The state handed to the fragment by getRecordingState; it starts from the service's state
     * and is replaced by onStateChanged.
     */
    private MessageState recordingState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishOnHomeUp = true;
        final FrameLayout container = new FrameLayout(this);
        // A generated id lets the fragment transaction target this container, which has no layout
        // resource.
        container.setId(View.generateViewId());
        setContentView(container);
        setTitleWithUpIcon(getString(ResStrings.app_name));
        // Everything that needs the service waits for this callback, because bindService below is
        // asynchronous.
        connectionListener = new ServiceBoundActivity.ConnectionListener() {
            @Override
            public void onConnected() {
                observer = new RecordingObserver(RecordingActivity.this);
                service.sendMessage(observer);
                if (getCallManager() != null) {
                    getCallManager().submitCallRequest(observer.getCallObserver());
                }
                // If the service's current state is not a MessageState, a new one built with false
                // is used instead.
                recordingState = service.getCurrentStateObject() instanceof MessageState
                        ? (MessageState) service.getCurrentStateObject() : new MessageState(false);
                fragment = new RecordingFragment();
                // commitAllowingStateLoss lets the fragment be added even when the connection
                // arrives after the activity's state was saved.
                getSupportFragmentManager().beginTransaction()
                        .add(container.getId(), fragment).commitAllowingStateLoss();
            }
        };
        bindService(new Intent(this, CoreService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Only a bound activity has anything to undo; observer can still be null if onConnected
        // has not run.
        if (bound) {
            if (observer != null) {
                service.removeMessage(observer);
                if (getCallManager() != null) {
                    getCallManager().cancelCallRequest(observer.getCallObserver());
                }
            }
            unbindService(serviceConnection);
            bound = false;
        }
        super.onDestroy();
    }

    /** A call started or ended: a live call stops the playback. */
    public void refreshCallState() {
        // stopPlayback requires an attached fragment, so a callback that arrives before the
        // service connects finds fragment null and does nothing.
        if (fragment != null && fragment.isAdded() && isSessionBusy()) {
            fragment.stopPlayback();
        }
    }

    /** The observer reports the service busy: the end key closes the screen from now on. */
    public void registerEndKeyReceiver() {
        // Only devices reporting an end key get the receiver; on other devices the call does
        // nothing.
        if (com.milalia.eptt.android.common.sonim.SonimEndKeyReceiver.isEndKeyDevice()) {
            registerSonimReceiver();
        }
    }

    /** The service reported an error: the screen closes with its text. */
    public void finishOnCode(int code, String text) {
        Debugger.w("RA", "finishOnCode: " + code + ", " + text);
        // A null text still closes the screen, only without a toast.
        if (text != null) {
            showToast(this, text);
        }
        finish();
    }

    @Override
    public void onFragmentSelected(Fragment f) {
    }

    @Override
    public void onPlaybackStarted(RecordedTalkBurst t, int duration, int offset) {
    }

    @Override
    public void onPlaybackError(RecordedTalkBurst t, RecordedCallPlayerInterface.Listener.Error errorCode, String data) {
        // Every error kind leads to the same failure notice.
        showActionFailed();
    }

    @Override
    public void onPlaybackPaused(RecordedTalkBurst t) {
    }

    @Override
    public void onPlaybackComplete(RecordedTalkBurst t) {
    }

    @Override
    public boolean isBound() {
        return bound;
    }

    @Override
    public TaskScheduler getTimer() {
        // Null while unbound, so callers must check for it; getCallService returns service without
        // this guard.
        return bound ? service.getTaskScheduler() : null;
    }

    @Override
    public CoreServiceBinder getCallService() {
        return service;
    }

    @Override
    public Object getRecordingState() {
        return recordingState;
    }

    @Override
    public void onSkipForward() {
    }

    @Override
    public void onSkipBackward() {
    }

    @Override
    public void onPlaybackProgress(RecordedTalkBurst t, int total, int speaker) {
    }

    @Override
    public Configuration getConfiguration() {
        return super.getConfiguration();
    }

    @Override
    public void onStateChanged(MessageState state) {
        // Only the field changes; the fragment reads the new state through getRecordingState when
        // it next asks.
        recordingState = state;
    }

    @Override
    public AudioController getAudioController() {
        return getVoice();
    }

    @Override
    public boolean isFragmentVisible() {
        return fragment != null && fragment.isVisible();
    }

    @Override
    public RecordedCallPlayer getCallPlayer() {
        return bound ? service.getRecordedCallPlayer() : null;
    }

    @Override
    public TypedCallHistEntry getCallInfo() {
        ConversationCache cache = getServiceApi();
        // The default of -1 marks a missing extra. Any timestamp from 0 up is looked up in the
        // recents, and a negative value falls back to the active conversation.
        long call = getIntent().getLongExtra(CALL, -1);
        // Null whenever getServiceApi yields no cache.
        return cache == null ? null : call >= 0 ? cache.getConversationById(call) : cache.getActiveConversation();
    }
}
