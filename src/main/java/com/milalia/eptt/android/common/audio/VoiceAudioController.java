/*
 * Connects a push-to-talk voice engine to Android audio. Through the VoiceBuffer callbacks it
 * starts and stops recording and playback per call tag, and it feeds encoded Opus blobs to two
 * VoicePlayer instances and one shared VoiceRecorder. The call player carries live call audio. The
 * default player carries alerts, spoken prompts and recorded-call playback. Construction starts
 * two background threads: one builds the codec, the players, the recorder and the optional
 * Bluetooth manager and then releases initLatch, and the other loads the tone clips. Route, audio
 * mode, focus and stream volume are worked out again in setupAudio and applyCallVolume whenever
 * calls, alerts, focus or headset state change. Shared flags (inCallFlags, recorderIndex,
 * alertPlaying, recordedPlaybackActive) decide whether cleanup restores the saved speaker and
 * volume state or keeps Bluetooth up.
 */
package com.milalia.eptt.android.common.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.Vibrator;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import codec.Codec;
import app.ptt.network.DebugLog;
import app.ptt.network.TimerService;
import app.ptt.network.VoiceBuffer;
import com.milalia.eptt.android.common.StateSource;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.security2.CallActions;
import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.android.common.platform.TunablesOverride;
import com.milalia.eptt.android.common.tunables.device.ScoHandsetTunables;
import com.milalia.eptt.android.common.tunables.device.ScoPhoneTunables;
import com.milalia.eptt.android.common.tunables.device.ScoRadioTunables;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.EmergencyVoice;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayerInterface;
import com.milalia.eptt.opus.Opus;

import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

/**
 * Also registers as the audio focus listener and as the headset StateSource listener, so
 * onAudioFocusChange and onStateChanged are entry points next to the VoiceBuffer callbacks.
 */
public class VoiceAudioController implements VoiceBuffer,
        RecordedCallPlayerInterface.Voice, StateSource.StateListener,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Codec quality per qualityIndex. getVocoderFormat maps these values to vocoder formats
     * (2->6, 5->4, 10->3, 11->11). Quality 11 selects narrowband in callStart.
     */
    private static final int[] qualityTable = {
            10, 10, 10, 5, 2, 2, 2, 11
    };
    /**
     * Index into qualityTable, set through setQualityIndex. callStart, getVocoderFormat and
     * getVbrMaxQuality read it, and getVbrMaxQuality treats index 7 on its own.
     */
    private int qualityIndex = 0;

    /**
     * Used both as a monitor and as a flag. The init thread sets ready and calls notifyAll under
     * its lock, waitForInit waits on it, and configChange reads ready to ignore changes that
     * arrive before the players exist.
     */
    private final InitLatch initLatch = new InitLatch();
    /**
     * rxNewMessageTask compares rxNewMessageIndex against this value and plays customTone instead
     * of callStartTone when they match.
     */
    int noChannelIndex = 255;

    /**
     * Starts below zero, so no focus constant matches it: the first gain or loss callback counts
     * as a change, and the "> 0" check in releaseAudioFocus treats it as not holding focus.
     */
    private int audioFocusState = AudioManager.AUDIOFOCUS_NONE - 99;
    /**
     * Preferred route when no headset is present. callStart and configureRecordedVoicePlayback set
     * it from configuration, setSpeakerphoneDesired sets it on demand, and emergency recording and
     * a first endless alert force it to true.
     */
    private boolean speakerphoneDesired = true;
    /**
     * Set while transmitting without a headset when tunables.forceEarpieceDuringTx is on. It is
     * cleared again when recording finishes, when a non-transmitting player stops, or when
     * playback starts.
     */
    private boolean forceEarpiece = false;

    /**
     * Only carries the ready flag; waiting and notifying are done on the latch object itself.
     */
    private static final class InitLatch {
        private boolean ready = false;

        public void setReady(boolean ready) {
            this.ready = ready;
        }
    }

    private TimerService timer;
    private Context context;
    private AudioManager audioManager;
    private Vibrator vibrator;
    /**
     * Created on the thread that builds the controller, so that thread needs a Looper. Bluetooth
     * callbacks, alert repeats and cleanup steps are posted here and so run one at a time on that
     * looper.
     */
    private Handler handler = new Handler();

    /**
     * True means no speaker state is saved. The first setupAudio after a restore records the
     * current speakerphone setting in speakerphoneWasOn and clears this flag, and
     * restoreAudioState puts it back and sets the flag again.
     */
    private boolean speakerphoneSaved = true;
    private boolean speakerphoneWasOn;
    /**
     * Set when an endless alert starts. restoreAudioState then runs setupSpeakerphone once and
     * clears it, unless Bluetooth is being kept up.
     */
    private boolean doSetupSpeakerphone;
    /**
     * Set from outside through setVoiceCallActive and cleared by playVoiceCallEnded. While true,
     * rx-new-message and endless-alert tones are not played, and restoreAudioState leaves speaker
     * and volume alone.
     */
    private boolean voiceCallActive = false;
    /**
     * Cleared by startPlayback so that the first playBlob of each received burst adds a jitter
     * buffer sized from the QoS settings.
     */
    private boolean jitterBufferSet = false;
    /**
     * Set by playVoiceCallEnded when tunables.forceReconnect is on. The next player stop while
     * still in a call consumes it by cycling the audio mode.
     */
    private boolean callEndHackPending = false;
    /**
     * Set by one-shot tone and prompt methods and cleared when the default player stops. While
     * set, scheduleCleanup keeps postponing and Bluetooth is not disconnected.
     */
    private boolean alertPlaying = false;
    /**
     * True between startRecordedVoicePlayback and cleanupTask. It blocks cleanup and keeps
     * Bluetooth up.
     */
    private boolean recordedPlaybackActive = false;
    private VolumeStore volumeStore;

    /**
     * Null when Bluetooth is not allowed by configuration or after release. It is created either
     * by the init thread or by configChange.
     */
    private BluetoothHeadsetManager bluetoothHelper = null;
    private BluetoothListener bluetoothListener = new BluetoothListener();
    /**
     * Wired-headset state source. A state of 1 is read as a connected headset. Null if
     * registration failed.
     */
    private StateSource headsetReceiver = null;
    private MediaSessionHolder mediaSessionHolder = null;

    private AUDIO_EVENTListener eventListener = null;
    private Configuration configuration;
    /**
     * When present, its version field replaces tunables.sampleOffset as the microphone source in
     * configChange.
     */
    private TunablesOverride audioConfigOverride;
    /**
     * AMR sends recording through emergencyVoice. INITIATOR and RECEIVER select the emergency
     * sound profiles. Any mode other than NONE makes playCallStart ignore the ringer mode.
     */
    private CallMode callMode = CallMode.NONE;
    private EmergencyVoice emergencyVoice = null;

    private PlatformTunables tunables;
    /**
     * Callbacks are invoked from runnables posted to handler, never directly from the Bluetooth
     * manager's thread.
     */
    public interface AUDIO_EVENTListener {
        void onStatus(String status);
        void onStatusDetail(String status, String detail);
        void onBluetoothStateChanged(boolean connected);
    }

    /**
     * The index is the slot in waitingToStart and recorderStates that this player reports for. The
     * default player uses -1 and the call player uses 0.
     */
    private final class PlayerListener implements VoicePlayer.PlayerListener {
        private int playerIndex;

        PlayerListener(int index) {
            playerIndex = index;
        }

        /**
         * Any player starting asks for focus with force, so focus is requested even without a
         * two-pin headset.
         */
        @Override
        public void onStart(final VoicePlayer player) {
            requestAudioFocus(true);
        }

        /**
         * Carries out the deferred recorder start set up by startRecording: after the floor-grant
         * tone and its silence, the recorder switches on once an underflow reports more queued
         * audio than tunables.queueDepth. For example, with queueDepth 200 a report of 120 keeps
         * waiting and a later report of 240 starts capture.
         */
        @Override
        public void onUnderflow(final VoicePlayer player, int queuedMillis) {
            // The default player has no slot in the per-tag arrays.
            if (playerIndex < 0) {
                return;
            }
            Debugger.i("RV", "SilenceStarted[" + playerIndex + "]: " + queuedMillis);
            int maxQueuedMillis = tunables.queueDepth;
            if (waitingToStart[playerIndex]) {
                if (queuedMillis > maxQueuedMillis) {
                    waitingToStart[playerIndex] = false;
                    // The earpiece is forced only when no headset route exists. setupAudio then
                    // applies the new route before capture starts.
                    if (tunables.forceEarpieceDuringTx && !isHeadsetRouted()) {
                        Debugger.i("RV", "Activate force earpirce during record");
                        forceEarpiece = true;
                        setupAudio(isInCall(), false);
                    }
                    recorder.setDeliverAudio(true);
                    // With recorderAlwaysOn or Bluetooth the recorder is already running with delivery
                    // off, so only delivery is switched on.
                    if (!tunables.recorderAlwaysOn && !isBluetoothConnected()) {
                        recorder.startRecord();
                    }
                }
            }
        }

        @Override
        public void onStop(final VoicePlayer player) {
            // Stopping may end an alert, undo a forced earpiece and decide whether Bluetooth stays
            // connected.
            Debugger.i("RV", "player [" + playerIndex + "] stopped");
            // Clearing alertPlaying lets a pending scheduleCleanup go on to restoreAudioState.
            if (player == defaultPlayer && alertPlaying) {
                alertPlaying = false;
            }
            // Cycling the mode from NORMAL back to IN_COMMUNICATION runs once, after the call-end
            // beep, and only while another call is still active.
            if (callEndHackPending && isInCall()) {
                Debugger.i("RV", "End voice call mode hack");
                callEndHackPending = false;
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else if (forceEarpiece && playerIndex >= 0 && recorderStates[playerIndex] != TYPE_TX) {
                forceEarpiece = false;
                setupAudio(isInCall(), false);
            }
            // Called on every stop so that Bluetooth is dropped once nothing is left to play
            // outside a call.
            switchToBluetoothHeadset();
        }
    }

    /**
     * Every callback is posted to handler before it touches any state. bluetoothAudioConnected
     * holds the last state reported to eventListener, so only changes are reported.
     */
    private final class BluetoothListener implements BluetoothHeadsetManager.AudioListener {
        private boolean bluetoothAudioConnected;

        @Override
        public void onAudioDisconnected() {
            handler.post(() -> {
                Debugger.i("RV","Bluetooth Audio Disconnected: " + isInCall() + ", " + bluetoothHelper + ", , " + bluetoothAudioConnected);
                // If no tag is transmitting, the warm-mic recorder is stopped and delivery is
                // turned back on, ready for the next startRecording. The route then falls back to
                // speaker or earpiece.
                if (isInCall()) {
                    if (recorderIndex < 0) {
                        if (recorder != null) {
                            recorder.stopRecord();
                            recorder.setDeliverAudio(true);
                        }
                    }
                    setupSpeakerphone();
                }
                if (bluetoothAudioConnected) {
                    bluetoothAudioConnected = false;
                    if (eventListener != null){
                        eventListener.onBluetoothStateChanged(bluetoothAudioConnected);
                    }
                }
            });
        }

        @Override
        public void onAudioConnected() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Debugger.i("RV", "Bluetooth Audio Connected"
                            + ", inCall=" + isInCall()
                            + ", newMsg=" + rxNewMessageEnabled
                            + ", endlessAlert=" + endlessAlertActive
                            + ", isBluetoothAudioConnected=" + bluetoothAudioConnected);
                    // Ignores the callback unless the manager says the link is ready, because the
                    // branches below start players that startPlayerIfNeeded would otherwise hold
                    // back.
                    if (bluetoothHelper != null && bluetoothHelper.isReady()) {
                        boolean inCall = isInCall();
                        if (inCall) {
                            // In a call, the microphone starts warm (delivery off unless a tag is
                            // transmitting). The call player, which was held back while Bluetooth
                            // connected, is started, and the initial volume is applied.
                            if (recorder != null && recorder.getRecorderState() != VoiceRecorder.RecorderState.RECORDING) {
                                if (recorderIndex < 0) {
                                    recorder.setDeliverAudio(false);
                                }
                                recorder.startRecord();
                            }
                            if (callPlayer != null) {
                                startPlayerIfNeeded(callPlayer);
                            }
                            applyCallVolume(true);
                        } else if (isBluetoothAlwaysOn()) {
                            if (recorder != null && recorder.getRecorderState() != VoiceRecorder.RecorderState.RECORDING) {
                                recorder.setDeliverAudio(false);
                                recorder.startRecord();
                                timer.schedule(new TimerService.TimerTask2() {
                                    @Override
                                    public void expired() {
                                        if (recorder != null && !isInCall()) {
                                            Debugger.i("RV", "Stop recorder after bluetooth always on warm up");
                                            synchronized (recorder) {
                                                recorder.stopRecord();
                                                recorder.setDeliverAudio(true);
                                            }
                                        }
                                    }
                                }, 5000L);
                            }
                            // Alerts that were waiting for the link get 16 units of silence ahead
                            // of them before the default player starts.
                            if (rxNewMessageEnabled || endlessAlertActive) {
                                defaultPlayer.insertSilence(16);
                                startPlayerIfNeeded(defaultPlayer);
                                applyCallVolume(true);
                            }
                        } else if (rxNewMessageEnabled || endlessAlertActive || alertPlaying || recordedPlaybackActive) {
                            Debugger.i("RV", "Got beeps to play. Keep bluetooth on when not in call.");
                            defaultPlayer.insertSilence(16);
                            startPlayerIfNeeded(defaultPlayer);
                            applyCallVolume(true);
                        } else if (bluetoothHelper != null){
                            Debugger.i("RV", "Nothing to do. Turn off bluetooth");
                            bluetoothHelper.disconnect();
                        }
                        // Reports the connection only on the change from disconnected to
                        // connected.
                        if (!bluetoothAudioConnected) {
                            bluetoothAudioConnected = true;
                            if (eventListener != null) {
                                eventListener.onBluetoothStateChanged(bluetoothAudioConnected);
                            }
                        }
                    } else {
                        Debugger.w("RV", "something went wrong and bluetooth is not ready. ignore this indication.");
                    }
                }
            });
        }

        @Override
        public void onAvailabilityChanged(boolean deviceAvailable) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Debugger.i("RV", "Bluetooth deviceAvailable=" + deviceAvailable);
                    // A newly available device is connected only in always-on mode or during a
                    // call. A lost device goes through the same path as an audio disconnect, which
                    // posts again to handler.
                    if (deviceAvailable && (isBluetoothAlwaysOn() || isInCall())) {
                        if (bluetoothHelper != null) {
                            bluetoothHelper.connect();
                        }
                    } else if (!deviceAvailable) {
                        bluetoothListener.onAudioDisconnected();
                    }
                }
            });
        }

        @Override
        public void onHeadsetConnected(String status, String detail) {
            // Passes headset status text to eventListener on the handler thread.
            handler.post( () -> {
                if (eventListener != null) {
                    eventListener.onStatusDetail(status, detail);
                }
            });
        }

        @Override
        public void onHeadsetDisconnected(String status) {
            handler.post( () -> {
                if (eventListener != null) {
                    eventListener.onStatus(status);
                }
            });
        }
    }

    /**
     * Keeps the microphone warm across transmissions and works around recorder failures.
     */
    private final class RecorderListener implements VoiceRecorder.RecorderListener {

        @Override
        public void onRecordingFinished() {
            Debugger.i("RV", "recorderStopped");
            synchronized (recorder) {
                // Done under the recorder lock because getRecorderObserver and startRecording read
                // and write recorderIndex under the same lock.
                recorderIndex = -1;
            }
            // Undoes any earpiece forced for the transmission and reroutes before Bluetooth is
            // reconsidered.
            if (forceEarpiece) {
                forceEarpiece = false;
                setupAudio(isInCall(), false);
            }
            switchToBluetoothHeadset();
            if (isInCall()) {
                // In warm-mic modes (recorderAlwaysOn, or Bluetooth ready) the recorder restarts at once
                // with delivery off, so the mic stays hot for the rest of the call.
                if (recorder != null && (tunables.recorderAlwaysOn || (isBluetoothConnected() && bluetoothHelper.isReady()))) {
                    // Restarting with delivery off means captured audio is dropped until the next
                    // startRecording turns delivery on.
                    recorder.setDeliverAudio(false);
                    recorder.startRecord();
                }
            }
        }

        @Override
        public void onRecorderFailed() {
            // Recovery is only the audio mode cycle, and only when tunables.forceReconnect is set.
            if (tunables.forceReconnect) {
                Debugger.i("RV", "End voice call mode hack");
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }
    }

    /**
     * Per-tag state: TYPE_IDLE, TYPE_TX or TYPE_RX. Sized by numRecorders, so every tag passed in
     * must be below that count.
     */
    private final int[] recorderStates;

    /**
     * Per-tag receiver of recorded audio and of recordComplete. Filled through
     * setRecorderObserver.
     */
    private final VoiceBuffer.VoiceBufferListener[] recorderObservers;
    /**
     * Created by the init thread and null until then. Both players share opusCodec.
     */
    private VoicePlayer callPlayer;
    private VoicePlayer defaultPlayer = null;
    private Codec opusCodec;
    private VoiceRecorder recorder = null;

    /**
     * Filled by the beep-loading thread. A tone stays null until loaded or if its file fails to
     * load, and every play method checks for null before use.
     */
    private byte[] callStartTone = null;
    private byte[] floorDenyTone = null;
    private byte[] floorTakenTone = null;
    private byte[] floorRevokeTone = null;
    private byte[] floorIdleTone = null;
    private byte[] floorGrantTone = null;
    private byte[] callLostTone = null;
    private byte[] busyBonkTone = null;
    private byte[] customTone = null;
    private byte[] lowBatteryTone;

    /**
     * Narrowband tone variants, chosen whenever callPlayer.isNarrowband() is true.
     */
    private byte[] callStartNbTone = null;
    private byte[] floorDenyNbTone = null;
    private byte[] floorTakenNbTone = null;
    private byte[] floorRevokeNbTone = null;
    private byte[] floorIdleNbTone = null;
    private byte[] floorGrantNbTone = null;

    /**
     * One clip per digit 0 to 9, indexed by digit value and loaded for the current language by
     * loadChannelSounds.
     */
    private byte[][] digitTones = new byte[10][];
    private byte[] channelPrompt = null;
    private byte[] languageSelectTone = null;
    /**
     * Tag passed to setRxNewMessageAlert. Only its equality with noChannelIndex matters.
     */
    private int rxNewMessageIndex = 1;
    private boolean endlessAlertActive;
    /**
     * True when the alert was started through startEndlessAlert. playEndlessAlert then forces the
     * speakerphone whatever the configuration says.
     */
    private boolean endlessAlertInitial;
    /**
     * One flag per tag. isInCall is true when any of them is set.
     */
    private boolean[] inCallFlags;
    /**
     * Per tag: a grant tone is playing and the recorder start waits for onUnderflow.
     */
    private boolean[] waitingToStart;
    private boolean rxNewMessageEnabled;
    private AudioFocusRequest focusRequest;
    /**
     * Reposts itself every 5000 ms while endlessAlertActive is true. toggleEndlessAlert removes it
     * when the alert is disabled.
     */
    private Runnable endlessAlertTask = new Runnable() {
        @Override
        public void run() {
            Debugger.i("RV", "playEndlessAlert, enabled=" + endlessAlertActive);
            if (endlessAlertActive) {
                playEndlessAlert();
                handler.postDelayed(this, 5000);
            }
        }
    };

    /**
     * Reposts itself every 3000 ms while rxNewMessageEnabled is true. While a voice call is active
     * the tone is skipped but the repeat continues.
     */
    private Runnable rxNewMessageTask = new Runnable() {
        @Override
        public void run() {
            Debugger.i("RV", "playRxNewMessageTask, enabled=" + rxNewMessageEnabled);
            if (rxNewMessageEnabled) {
                Configuration.SoundProfile sp = getSoundProfile();
                boolean alertInactive = !voiceCallActive;
                Debugger.i("RV", "playRxNewMessage: " + defaultPlayer + ", " + customTone + ", play=" + alertInactive);
                byte[] toneToPlay = callStartTone;
                if (rxNewMessageIndex == noChannelIndex && customTone != null) {
                    toneToPlay = customTone;
                }
                if (defaultPlayer != null && toneToPlay != null && alertInactive) {
                    Debugger.i("RV", "playing rxNewMessage");
                    // Passing true for playerIsStartingUp makes setupAudio apply the initial
                    // volume rule before the beep.
                    setupAudio(isInCall(), true);
                    defaultPlayer.writeBeep();
                    startPlayerIfNeeded(defaultPlayer);
                    defaultPlayer.playBeep(toneToPlay, sp.toneGain.use);
                }
                handler.postDelayed(this, 3000);
            }
        }
    };

    /**
     * Scratch stack used by playChannelNumber to reverse digit order. It is created by the
     * beep-loading thread and is null before that.
     */
    private Stack<Integer> pendingDigits;

    /**
     * Runs 2000 ms after stopRecordedVoicePlayback. If the default player still expects data it
     * marks alertPlaying, so scheduleCleanup waits, then it stops the player and checks cleanup
     * after another 500 ms.
     */
    private Runnable cleanupTask = () -> {
        recordedPlaybackActive = false;
        storeCurrentVolume();
        if (defaultPlayer != null) {
            if (defaultPlayer.isPlaying() && defaultPlayer.isExpectData()) {
                alertPlaying = true;
            }
            defaultPlayer.stop(false);
            defaultPlayer.setContinuousPlayback(false);
        }
        handler.postDelayed(() -> scheduleCleanup(), 500);
    };

    /**
     * Polls every 500 ms while alertPlaying is set. It gives up entirely if a call or recorded
     * playback is active, so the next cleanup path has to run it again.
     */
    private void scheduleCleanup() {
        Debugger.w("RV", "post cleanup task, doSetupSpeakerphone=" + doSetupSpeakerphone
                + ", voiceCallActive=" + voiceCallActive);
        if (!isInCall() && !recordedPlaybackActive) {
            if (alertPlaying) {
                Debugger.i("RV", "Delaying audio cleanup");
                handler.postDelayed(this::scheduleCleanup, 500);
            } else {
                restoreAudioState();
            }
        } else {
            Debugger.w("RV", "We're in another call. Skip cleanup.");
        }
    }

    /**
     * The ordinal of each value indexes the tone file name array, so the order must match
     * BeepResources.getBeepFileNames or the supplied toneFiles. Index 0 is not loaded by the
     * constructor.
     */
    public enum ToneType {
        END_OF_THE_WORLD,
        CALL_START,
        FLOOR_DENY,
        FLOOR_TAKEN,
        FLOOR_REVOKE,
        FLOOR_IDLE,
        FLOOR_GRANT,
        CALL_LOST,
        CUSTOM_TONE,
        BUSY_BONK,
        LANGUAGE_SELECT,
        LOW_BATTERY,
        CALL_START_NB,
        FLOOR_DENY_NB,
        FLOOR_TAKEN_NB,
        FLOOR_REVOKE_NB,
        FLOOR_IDLE_NB,
        FLOOR_GRANT_NB
    }

    public enum CallMode {
        NONE,
        INITIATOR,
        RECEIVER,
        AMR,
        AMR_DELIVERED
    }

    /**
     * Volumes pass as percentages from 0 to 100, kept apart for headset and non-headset routes.
     * restoreVolume receives the current percentage and returns the one to apply.
     */
    public interface VolumeStore {
        void storeVolume(boolean isHeadset, int volume);
        int restoreVolume(boolean isHeadset, int oldVolume);
    }

    private boolean isBluetoothAlwaysOn() {
        // Null-safe against both a missing configuration and a missing setting, in which case
        // Bluetooth always-on is off.
        boolean flag = configuration != null && configuration.bluetoothAlwaysOn != null && configuration.bluetoothAlwaysOn.use;
        Debugger.i("RV", "isBluetoothAlwaysOn: " + flag);
        return flag;
    }

    private boolean isBluetoothConnected() {
        // Availability of a device, not readiness of its audio link. isReady is checked separately
        // where the link must actually be up.
        boolean flag = bluetoothHelper != null && bluetoothHelper.isAvailable();
        return flag;
    }

    /**
     * Applies only when headsetType is 3; then checks whether the connected Bluetooth headset
     * name, lowercased with the default locale, starts with a fixed prefix.
     */
    @SuppressLint("DefaultLocale")
    private boolean isDellKingHeadset() {
        if (configuration == null || configuration.headsetSoundProfile == null
                || configuration.headsetSoundProfile.headsetType == null
                || configuration.headsetSoundProfile.headsetType.use != 3) {
            return false;
        }

        return bluetoothHelper != null
            && bluetoothHelper.getConnectedHeadsetName()
                .toLowerCase().startsWith("dellking");
    }

    private boolean isWiredHeadsetConnected() {
        // Reports false whenever tunables.useEchoCancel is set, whatever the receiver's state.
        boolean flag = headsetReceiver != null && !tunables.useEchoCancel && headsetReceiver.getState() == 1;
        return flag;
    }

    /**
     * Only configuration with headsetType 1 and a wired headset present count. This decides focus
     * handling in requestAudioFocus and restoreAudioState.
     */
    private boolean isTwoPinHeadsetActive() {
        return isWiredHeadsetConnected() && configuration != null
                && configuration.headsetSoundProfile != null
                && configuration.headsetSoundProfile.headsetType != null
                && configuration.headsetSoundProfile.headsetType.use == 1;
    }
    /**
     * Returns before the players, recorder and tones exist. Users must call waitForInit, or
     * otherwise wait for initLatch, before anything that touches defaultPlayer, callPlayer or
     * recorder.
     */
    public VoiceAudioController(Context context, String[] toneFiles,
                                VolumeStore store, TimerService timer,
                                int numRecorders, PlatformTunables tunables) {
        this.context = context;
        this.timer = timer;
        this.volumeStore = store;
        this.tunables = tunables;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Starts with the microphone unmuted, since capture later relies on it.
        audioManager.setMicrophoneMute(false);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // The headset receiver and media session are created on the calling thread, so both exist
        // when the constructor returns.
        registerHeadsetReceiver();
        createMediaSession();

        // All four per-tag arrays share numRecorders as their length, and tags index them
        // directly.
        recorderStates = new int[numRecorders];
        recorderObservers = new VoiceBuffer.VoiceBufferListener[numRecorders];
        waitingToStart = new boolean[numRecorders];
        inCallFlags = new boolean[numRecorders];
        // Observers are filled in later through setRecorderObserver. Until then, stopRecording cannot
        // notify the tag.
        for (int i = 0; i < numRecorders; i++) {
            recorderObservers[i] = null;
        }

        // Wake up codec and player as early as possible
        Thread initThread = new Thread() {
            @Override
            public void run() {
                // A missing native library is not fatal: the log reports a Java fallback and
                // construction continues with new Opus().
                try {
                    System.loadLibrary("jniopus");
                } catch (UnsatisfiedLinkError e) {
                    Debugger.i("RV", "no native Opus library, using the Java one");
                }
                opusCodec = new Opus();
                opusCodec.init();

                // Only the call player's listener has slot 0, so the deferred recorder start in
                // onUnderflow reads waitingToStart[0].
                defaultPlayer = new VoicePlayer("dflt", opusCodec, tunables);
                defaultPlayer.setListener(new PlayerListener(-1));
                callPlayer = new VoicePlayer("call", opusCodec, tunables);
                callPlayer.setListener(new PlayerListener(0));
                recorder = new VoiceRecorder(VoiceAudioController.this, opusCodec);
                recorder.setListener(new RecorderListener());
                recorder.setAudioSource(tunables.sampleOffset);
                // Alternate routing fixes narrowband and quality 11 for good. callStart and
                // startRecordingEmergency then leave the codec quality unchanged.
                if (tunables.useAlternateRoute) {
                    callPlayer.setNarrowband(true);
                    recorder.setNarrowband(true);
                    opusCodec.setQuality(11);
                }

                // Depends on configuration. If setConfiguration has not run yet, no manager is
                // created here and configChange creates it later.
                if (isBluetoothAllowed()) {
                    synchronized (this) {
                        if (bluetoothHelper == null) {
                            bluetoothHelper = new BluetoothHeadsetManager(context, timer);
                            bluetoothHelper.init();
                            bluetoothHelper.setListener(bluetoothListener);
                        }
                    }
                }

                // With skipProbe the mode is set to communication once here, and setupAudio keeps
                // it there from then on.
                if (tunables.skipProbe) {
                    Debugger.i("RV", "Change audio mode to communication: " + audioManager.getMode());
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
                Debugger.i("RV", "ready");
                // Published last, after every object above is assigned, so waiters see fully built
                // players and recorder.
                synchronized (initLatch) {
                    initLatch.setReady(true);
                    try {
                        initLatch.notifyAll();
                    } catch (Exception e) {}
                }
            }
        };
        initThread.start();

        // Background load beep files
        Thread loadBeepThread = new Thread() {
            @Override
            public void run() {
                // Caller-supplied names take precedence over the built-in list. Either array must
                // hold an entry for each ToneType ordinal used below.
                String[] names;
                if (toneFiles != null) {
                    names = toneFiles;
                } else {
                    names = BeepResources.getBeepFileNames();
                }
                callStartTone = BeepResources.loadBeep(names[ToneType.CALL_START.ordinal()]);
                floorDenyTone = BeepResources.loadBeep(names[ToneType.FLOOR_DENY.ordinal()]);
                floorTakenTone = BeepResources.loadBeep(names[ToneType.FLOOR_TAKEN.ordinal()]);
                floorRevokeTone = BeepResources.loadBeep(names[ToneType.FLOOR_REVOKE.ordinal()]);
                floorIdleTone = BeepResources.loadBeep(names[ToneType.FLOOR_IDLE.ordinal()]);
                floorGrantTone = BeepResources.loadBeep(names[ToneType.FLOOR_GRANT.ordinal()]);
                callLostTone = BeepResources.loadBeep(names[ToneType.CALL_LOST.ordinal()]);
                customTone = BeepResources.loadBeep(names[ToneType.CUSTOM_TONE.ordinal()]);
                busyBonkTone = BeepResources.loadBeep(names[ToneType.BUSY_BONK.ordinal()]);
                languageSelectTone = BeepResources.loadBeep(names[ToneType.LANGUAGE_SELECT.ordinal()]);
                lowBatteryTone = BeepResources.loadBeep(names[ToneType.LOW_BATTERY.ordinal()]);

                callStartNbTone = BeepResources.loadBeep(names[ToneType.CALL_START_NB.ordinal()]);
                floorDenyNbTone = BeepResources.loadBeep(names[ToneType.FLOOR_DENY_NB.ordinal()]);
                floorTakenNbTone = BeepResources.loadBeep(names[ToneType.FLOOR_TAKEN_NB.ordinal()]);
                floorRevokeNbTone = BeepResources.loadBeep(names[ToneType.FLOOR_REVOKE_NB.ordinal()]);
                floorIdleNbTone = BeepResources.loadBeep(names[ToneType.FLOOR_IDLE_NB.ordinal()]);
                floorGrantNbTone = BeepResources.loadBeep(names[ToneType.FLOOR_GRANT_NB.ordinal()]);

                pendingDigits = new Stack<>();

                // Loads the spoken channel clips for the device's default language, with force so
                // the initial "en" does not suppress loading.
                loadChannelSounds(null, true);
            }
        };
        loadBeepThread.start();
    }

    /**
     * Loops on the flag to cope with spurious wakeups. Interrupts are swallowed, so the caller
     * keeps waiting until init completes.
     */
    public void waitForInit() {
        synchronized (initLatch) {
            while (!initLatch.ready) {
                Debugger.i("RV", "wait for voice to init");
                try {
                    initLatch.wait();
                } catch (InterruptedException ignored) {
                }
                Debugger.i("RV", "voice finished init=" + initLatch);
            }
        }
    }

    /**
     * True only when the channel word clip and all ten digit clips are loaded. One missing digit
     * disables channel announcements.
     */
    private boolean isDigitTonesReady() {
        if (channelPrompt != null && digitTones != null) {
            for (byte[] tone : digitTones) {
                if (tone == null) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Uses tunables.handlerClass, which must have a public constructor taking a Context, or
     * otherwise registers the standard plug receiver for ACTION_HEADSET_PLUG. Any failure leaves
     * headsetReceiver null, so wired headsets then read as absent.
     */
    private void registerHeadsetReceiver() {
        if (headsetReceiver == null) {
            try {
                Debugger.i("RV", "registerHeadsetReceiver");
                if (tunables.handlerClass != null) {
                    headsetReceiver = (StateSource)
                        tunables.handlerClass.getConstructor(Context.class).newInstance(context);
                    headsetReceiver.setListener(this);
                } else {
                    HeadsetPlugReceiver plugReceiver = new HeadsetPlugReceiver(context);
                    context.registerReceiver(plugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                    headsetReceiver = plugReceiver;
                    headsetReceiver.setListener(this);
                }
            } catch (Exception e) {
                Debugger.e("RV", "exception in registerHeadsetReceiver: " + e.toString());
                headsetReceiver = null;
            }
        }
    }

    /**
     * Starts the repeating alert with initial set, which forces the speakerphone on each ring.
     */
    public void startEndlessAlert() {
        toggleEndlessAlert(true, true);
    }

    /**
     * Ringing needs normal ringer mode, the profile's ring setting and no active voice call.
     * Vibration happens in normal mode when the profile asks for it, and always in vibrate mode.
     * For example, in vibrate mode the phone vibrates for 2000 ms and no tone plays.
     */
    private void playEndlessAlert() {
        int rm = getRingerMode();
        Configuration.SoundProfile sp = getSoundProfile();
        boolean playFlag = rm == AudioManager.RINGER_MODE_NORMAL
                && sp.ringOnIncomingCall.use
                && !voiceCallActive;
        boolean vibrateFlag = (rm == AudioManager.RINGER_MODE_NORMAL && sp.vibrateOnIncomingCall.use)
                || rm == AudioManager.RINGER_MODE_VIBRATE;
        Debugger.i("RV", "playEndlessAlert: rm=" + rm + ", play=" + playFlag
                + ", vib=" + vibrateFlag);
        if (vibrateFlag) {
            vibrator.vibrate(2000);
        }
        if (defaultPlayer != null && callStartTone != null && playFlag) {
            Debugger.i("RV", "playing endlessAlert");
            // A first alert forces the speaker. A later alert follows the configured
            // start-with-speaker setting.
            speakerphoneDesired = endlessAlertInitial
                    || configuration.startCallWithSpeaker.use;
            setupAudio(isInCall(), true);
            defaultPlayer.writeBeep();
            startPlayerIfNeeded(defaultPlayer);
            defaultPlayer.playBeep(callStartTone, sp.ringGain.use);
        }
    }

    private boolean isBluetoothAllowed() {
        // Null-safe; with no configuration Bluetooth is treated as not allowed.
        boolean flag = configuration != null && configuration.allowBluetooth != null && configuration.allowBluetooth.use;
        Debugger.i("RV", "isBluetoothAllowed: " + flag);
        return flag;
    }

    /**
     * Converts the current step into a percentage rounded up, asks the store for the saved
     * percentage and sets the matching step. For example, step 7 of 15 gives 46, and since
     * 46*15/100 is 6 rather than 7 it rises to 47; 47 maps back to 47*15/100 = 7.
     */
    private void restoreCurrentVolume() {
        if (tunables.forceSpeaker || audioManager == null || volumeStore == null) {
            return;
        }
        int stream = tunables.voiceStream;
        boolean isBluetoothActive = bluetoothHelper != null && bluetoothHelper.isAvailable();
        if (isBluetoothActive) {
            stream = tunables.bluetoothStream;
        }
        // Bluetooth and wired headsets share the headset slot in the volume store.
        boolean useMediaStream = isWiredHeadsetConnected() || isBluetoothActive;
        int volume = audioManager.getStreamVolume(stream);
        int max = audioManager.getStreamMaxVolume(stream);
        int volPercent = volume * 100 / max;
        if (volPercent * max / 100 != volume) {
            volPercent++;
        }
        int newPercent = volumeStore.restoreVolume(useMediaStream, volPercent);
        Debugger.i("RV", "restoreCurrentVolume(), stream=" + stream + ", isHeadset=" + useMediaStream + ", volume=" + volPercent + "->" + newPercent);
        audioManager.setStreamVolume(stream, newPercent * max / 100, 0);
    }

    /**
     * Marking alertPlaying keeps cleanup and Bluetooth alive until the default player stops.
     */
    public void playLanguageSelect() {
        Configuration.SoundProfile sp = getSoundProfile();
        if (defaultPlayer != null && languageSelectTone != null) {
            Debugger.i("RV", "playing languageSelectMode");
            alertPlaying = true;
            // Routed as not in a call even if a call is active, with initial volume applied.
            setupAudio(false, true);
            defaultPlayer.writeBeep();
            startPlayerIfNeeded(defaultPlayer);
            defaultPlayer.playBeep(languageSelectTone, sp.toneGain.use);
        }
    }

    /**
     * Run when focus is gained, either by callback or by a granted request. It takes the media
     * session, then in a call reroutes and restarts the microphone warm or live without forcing
     * the initial volume. Outside a call it reconnects always-on Bluetooth.
     */
    private void setupAudioForFocusGain() {
        Debugger.i("RV", "setupAudioForFocusGain, inCall=" + isInCall()
                + ", " + (recorder != null ? recorder.getRecorderState() : "null")
                + ", " + isWiredHeadsetConnected() + ", " + isBluetoothConnected()
                + ", " + (bluetoothHelper != null ? bluetoothHelper.isReady() : "null"));
        // The silent AudioTrack burst in takeMediaButton is played only when neither player is
        // busy.
        takeMediaSession(!isPlayerBusy());
        if (isInCall()) {
            setupAudio(true, false);
            if (recorder != null && recorder.getRecorderState() != VoiceRecorder.RecorderState.RECORDING) {
                // Starts the mic when a tag is transmitting, or as a warm mic in recorderAlwaysOn mode
                // or with Bluetooth ready.
                if (recorderIndex >= 0 || tunables.recorderAlwaysOn || (isBluetoothConnected() && bluetoothHelper.isReady())) {
                    if (recorderIndex < 0) {
                        recorder.setDeliverAudio(false);
                    }
                    recorder.startRecord();
                }
            }
            applyCallVolume(false);
        } else if (isBluetoothConnected() && isBluetoothAlwaysOn()){
            bluetoothHelper.connect();
        }
    }

    /**
     * Chooses the speaker only when no earpiece is forced, no wired headset is present and the
     * speaker is wanted. Unlike setupAudio, it ignores Bluetooth.
     */
    private void setupSpeakerphone() {
        Debugger.i("RV", "setupSpeakerphone: path: " + (headsetReceiver != null ? headsetReceiver.getState() : "null")
                + ", " + speakerphoneDesired
                + ", " + forceEarpiece);
        if (!forceEarpiece && !isWiredHeadsetConnected() && speakerphoneDesired) {
            audioManager.setSpeakerphoneOn(true);
            Debugger.i("RV", "setupSpeakerphone: speakerphone: getMode: " + audioManager.getMode());
        } else {
            audioManager.setSpeakerphoneOn(false);
            Debugger.i("RV", "setupSpeakerphone: earpiece: getMode: " + audioManager.getMode());
        }
    }

    /**
     * Needs both players, so it may only be called after init has finished.
     */
    private boolean isPlayerBusy() {
        return defaultPlayer.isPlaying() || callPlayer.isPlaying();
    }

    /**
     * The repeat tasks are not removed. They stop on their next run because the flags are now
     * false. The media session is only deactivated, not released.
     */
    public void release() {
        endlessAlertActive = false;
        rxNewMessageEnabled = false;
        if (bluetoothHelper != null) {
            bluetoothHelper.quit();
            bluetoothHelper = null;
        }
        if (recorder != null) {
            recorder.quit();
        }
        if (headsetReceiver instanceof HeadsetPlugReceiver) {
            try {
                context.unregisterReceiver((HeadsetPlugReceiver) headsetReceiver);
            } catch (Exception e) {
            }
        }
        unregisterMediaButton();
    }

    /**
     * With force false, nothing is reloaded when the requested or default language matches the one
     * already loaded. A null langCode means the device's default language.
     */
    public void loadChannelSounds(String langCode, boolean force) {
        String oldCode = languageCode;

        if (langCode == null) {
            langCode = Locale.getDefault().getLanguage();
        }

        if (!force && oldCode != null && oldCode.equals(langCode)) {
            Debugger.i("RV", "loadChannelSounds: curr: "+ languageCode + " = req: " + langCode + ", so skip loading.");
            return;
        }

        channelPrompt = BeepResources.loadChannelClip("word_channel.pcm", langCode);
        HashMap<Integer, String>numNames = BeepResources.getNumberPromptNames();
        // Digit clip names come from a map keyed 0 to 9. A missing clip stays null and turns
        // announcements off through isDigitTonesReady.
        for (int i = 0; i < digitTones.length; i++) {
            digitTones[i] = BeepResources.loadChannelClip(numNames.get(i), langCode);
        }
        languageCode = langCode;
    }

    /**
     * Starts as "en" and is updated only after a load in loadChannelSounds.
     */
    private String languageCode = "en";

    public boolean isRxNewMessageEnabled() {
        return rxNewMessageEnabled;
    }

    public int getRingerMode() {
        return audioManager.getRingerMode();
    }

    /**
     * Loads the confirmation clip for the given language on every call, on the caller's thread.
     */
    public void playLanguageSelected(String langCode) {
        byte[] langSelectedTone =
            BeepResources.loadChannelClip("language_selected.pcm", langCode);
        Configuration.SoundProfile sp = getSoundProfile();
        if (defaultPlayer != null && langSelectedTone != null) {
            alertPlaying = true;
            setupAudio(false, true);
            defaultPlayer.writeBeep();
            startPlayerIfNeeded(defaultPlayer);
            defaultPlayer.playBeep(langSelectedTone, sp.toneGain.use);
        }
    }

    public String[][] getChannelNames() { return null; }

    public void startAlertTask() {
        toggleEndlessAlert(true, false);
    }

    /**
     * Repeated callbacks with the same value are ignored. Loss releases focus and media buttons
     * and stops a warm microphone unless a tag is transmitting. Other values, such as ducking, are
     * only recorded.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Debugger.i("RV", "onAudioFocusChange: " + audioFocusState + " -> " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                if (audioFocusState != focusChange) {
                    audioFocusState = focusChange;
                    setupAudioForFocusGain();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (audioFocusState != focusChange) {
                    audioFocusState = focusChange;
                    Debugger.i("RV", "onAudioFocusChange: AUDIOFOCUS_LOSS: " + isInCall() + ", " + bluetoothHelper);
                    unregisterMediaButton();
                    int result = releaseAudioFocus(true);
                    Debugger.i("RV", "onAudioFocusChange: releaseAudioFocus result: " + result);
                    // Delivery is turned back on so the next startRecording does not begin with
                    // capture muted.
                    if (isInCall() && recorderIndex < 0) {
                        recorder.stopRecord();
                        recorder.setDeliverAudio(true);
                    }
                }
                break;
            default:
                Debugger.w("RV", "onAudioFocusChange: IGNORED " + focusChange);
                audioFocusState = focusChange;
        }
    }

    @Override
    public VoiceBuffer.VoiceBlob allocateVoiceBlob() {
        // Fixed 255-byte buffer. The length field is set by the codec or by the caller that fills
        // it.
        VoiceBuffer.VoiceBlob v = new VoiceBuffer.VoiceBlob();
        v.data = new byte[255];
        return v;
    }

    @Override
    public int playRecordedVoiceBlob(VoiceBuffer.VoiceBlob blob) {
        // Invalid recorded blobs are replaced with codec fill for the current frame count instead
        // of being dropped, so playback timing is kept.
        if (!opusCodec.isBlobValid(blob.data, blob.length)) {
            DebugLog.debug0(2, "RV: recorded blob invalid, fill with silence");
            blob.length = opusCodec.fillHole(blob.data, opusCodec.getNumFrames());
        }
        return defaultPlayer.enqueueBlob(blob, blob.length < 18);
    }

    /**
     * In AMR mode with an emergency voice, the tag is marked transmitting and delivery is handed
     * to emergencyVoice. The local recorder is not started.
     */
    @Override
    public int startVoiceRecord(int tag) {
        Debugger.i("RV", "StartVoiceRecord[" + tag + "], " + callMode);
        if (callMode == CallMode.AMR && emergencyVoice != null) {
            recorderStates[tag] = TYPE_TX;
            return emergencyVoice.startVoiceDelivery();
        } else {
            return startRecording(tag);
        }
    }

    private static final int TYPE_IDLE = 0;
    private static final int TYPE_TX = 1;
    private static final int TYPE_RX = 2;
    /**
     * Only one tag can transmit at a time. -1 means the recorder is free.
     */
    private int recorderIndex = -1;

    /**
     * Returns 4 when another tag holds the recorder, 2 when no recorder exists and 0 on success.
     * The tag is claimed under the recorder lock before any tone plays.
     */
    private int startRecording(int tag) {
        // Simple reject, no concept of channel priority
        if (recorderIndex != -1) {
            Debugger.e("RV",
                "startVoiceRecordInternal[" + tag + "]: Recorder already in use");
            return 4;
        }
        synchronized(recorder) {
            recorderIndex = tag;
            recorderStates[tag] = TYPE_TX;
        }

        // When a grant tone was queued, capture is deferred to PlayerListener.onUnderflow so the
        // tone is not picked up by the microphone.
        if (callMode != CallMode.AMR && playFloorGrant(tag)) {
            // Start recorder once we have jitter worth of silence
            Debugger.i("RV", "Waiting to start recorder");
            waitingToStart[tag] = true;
        } else {
            if (recorder == null) {
                return 2;
            } else {
                // In recorderAlwaysOn or Bluetooth mode the recorder already runs warm, so turning
                // delivery on is enough.
                recorder.setDeliverAudio(true);
                if (!tunables.recorderAlwaysOn && !isBluetoothConnected()) {
                    recorder.startRecord();
                }
            }
        }
        return 0;
    }

    @Override
    public int getRecorderState(int tag) {
        return recorderStates[tag];
    }

    @Override
    public int stopVoiceRecord(int tag) {
        Debugger.i("RV", "StopVoiceRecord[" + tag + "]: recorderIndex=" + recorderIndex);
        if (callMode == CallMode.AMR && emergencyVoice != null) {
            return emergencyVoice.stopVoiceDelivery();
        } else {
            return stopRecording(tag);
        }
    }

    /**
     * Acts only for the tag that owns the recorder while it is transmitting. In warm-mic modes the
     * recorder keeps running, so delivery is cut and the tag freed here. Otherwise stopRecord is
     * called and onRecordingFinished frees the tag.
     */
    private int stopRecording(int tag) {
        if (recorder != null && recorderStates[tag] == TYPE_TX) {
            if (recorderIndex == tag) {
                if (tunables.recorderAlwaysOn || isBluetoothConnected()) {
                    // Discard recorded audio, but keep mic hot
                    synchronized(recorder) {
                        recorder.setDeliverAudio(false);
                        recorderIndex = -1;
                    }
                    // A tag that is still waiting never produced audio, and the waiting branch
                    // below reports completion, so reporting here too would notify twice.
                    if (!waitingToStart[tag]) {
                        recorderObservers[tag].recordComplete();
                    }
                } else {
                    recorder.stopRecord();
                }
                recorderStates[tag] = TYPE_IDLE;
                // A stop that arrives before onUnderflow started capture still has to free the
                // recorder and send recordComplete.
                if (waitingToStart[tag]) {
                    Debugger.w("RV", "Stop record[" + tag + "] while waiting to start. Tell core");
                    // Don't leave without telling the core that recording is complete
                    synchronized(recorder) {
                        recorderIndex = -1;
                    }
                    waitingToStart[tag] = false;
                    recorderObservers[tag].recordComplete();
                }
            }
        }
        return 0;
    }

    /**
     * Outside a call without always-on mode, the link is kept only while alerts, beeps or recorded
     * playback are pending. Otherwise an available but not ready device is connected.
     */
    private void switchToBluetoothHeadset() {
        if (bluetoothHelper != null) {
            if (!isInCall() && !isBluetoothAlwaysOn()) {
                if (rxNewMessageEnabled || endlessAlertActive || alertPlaying || recordedPlaybackActive) {
                    Debugger.i("RV", "Got audio to play. Keep bluetooth on when not in call.");
                } else {
                    Debugger.i("RV", "Nothing to do. Turn off bluetooth");
                    bluetoothHelper.disconnect();
                }
            } else {
                boolean available = bluetoothHelper.isAvailable();
                Debugger.i("RV", "switchToBluetoothHeadset: avail=" + available);
                if (available && !bluetoothHelper.isReady()) {
                    bluetoothHelper.connect();
                }
            }
        }
    }

    public boolean isSpeakerphoneDesired() {
        return speakerphoneDesired;
    }

    public boolean isCallDisabled() {
        return tunables.useNoiseFilter;
    }

    /**
     * Bluetooth counts only when configuration allows it and a device is available. A wired
     * headset counts when isWiredHeadsetConnected is true.
     */
    public boolean isHeadsetRouted() {
        return (isBluetoothAllowed() && isBluetoothConnected()) || isWiredHeadsetConnected();
    }

    public void setEventListener(AUDIO_EVENTListener listener) {
        eventListener = listener;
    }

    @Override
    public int getFramesPerBlob() {
        // Based on the VBR maximum quality, not on the quality chosen in qualityTable.
        return opusCodec.getNumFramesForQuality(getVbrMaxQuality());
    }

    @Override
    public int getVocoderFormat() {
        int vocoderFormat;
        switch (qualityTable[qualityIndex]) {
            case 2:
                vocoderFormat = 6;
                break;
            case 5:
                vocoderFormat = 4;
                break;
            case 10:
                vocoderFormat = 3;
                break;
            case 11:
                vocoderFormat = 11;
                break;
            default:
                vocoderFormat = 3;
                break;
        }
        return vocoderFormat;
    }

    /**
     * Frame count used for generated fill. It is set from the first byte of each blob passed to
     * playBlob and reset from the codec at call or emergency start.
     */
    int fillFrameCount;

    @Override
    public VoiceBuffer.VoiceBlob createFillBlob(int tag, int seqNumber) {
        Debugger.i("RV", "fillHole: " + fillFrameCount);
        if (callPlayer != null) {
            VoiceBuffer.VoiceBlob blob = allocateVoiceBlob();
            if (blob == null) {
                return null;
            } else {
                // Fill has the same frame count as the last received blob, so a filled gap lasts
                // as long as a real one.
                blob.length = opusCodec.fillHole(blob.data, fillFrameCount);
                return blob;
            }
        }
        return null;
    }

    @Override
    public int stopPlayback(int tag) {
        Debugger.i("RV", "StopVoicePlayback[" + tag + "]");
        // Clears the waiting flag too, so a late underflow cannot start the recorder for this tag.
        recorderStates[tag] = TYPE_IDLE;
        waitingToStart[tag] = false;
        return 0;
    }

    @Override
    public int getFrameCount(VoiceBuffer.VoiceBlob blob, boolean valid) {
        // With valid false, frames are counted from any non-null blob without checking it. With
        // valid true, only blobs the codec accepts are counted, and the rest count as 0.
        if ((!valid && blob != null) ||
                (valid && opusCodec.isBlobValid(blob.data, blob.length))) {
            return opusCodec.getFrameCount(blob.data, blob.length);
        }
        return 0;
    }

    @Override
    public int getVocoderFormat(VoiceBuffer.VoiceBlob blob) {
       int quality = opusCodec.getQualityForBlob(blob.data, blob.length);
       switch (quality) {
           case 2:
               return 6;
           case 5:
               return 4;
           case 10:
               return 3;
           case 11:
               return 11;
           default:
               return 0;
       }
    }

    @Override
    public int playBlob(int tag, VoiceBuffer.VoiceBlob blob) {
        if (callPlayer != null) {
            fillFrameCount = blob.data[0];
            // Only the first blob of each burst adds a jitter buffer. The size is
            // jitterBufferDuration divided by 20, clamped from 2 to 32, and 16 without QoS info.
            // For example, 300 gives 15, 20 gives 1 which becomes 2, and 1000 gives 50 which
            // becomes 32.
            if (!jitterBufferSet) {
                jitterBufferSet = true;

                int jitterFrames = 16;
                if (configuration.qosInfo != null) {
                    jitterFrames = configuration.qosInfo.jitterBufferDuration / 20;
                    if (jitterFrames < 2) {
                        jitterFrames = 2;
                    } else if (jitterFrames > 32) {
                        jitterFrames = 32;
                    }
                    Debugger.i("RV", "Set jitter frames to " + jitterFrames);
                }
                callPlayer.addJitterBuffer(jitterFrames);
            }
            // While Bluetooth is connecting, the player is not started but blobs are still queued.
            // onAudioConnected starts the player later.
            if (!isBluetoothConnected() || bluetoothHelper.isReady()) {
                // Start player if needed
                startPlayerIfNeeded(callPlayer);
            }
            // The flag passed is true for blobs shorter than 18 bytes. The return value is the
            // player's enqueue result, and 2 means there is no call player.
            return callPlayer.enqueueBlob(blob, blob.length < 18);
        }
        return 2;
    }

    /**
     * Enabling again while already active changes nothing. Disabling returns to the configured
     * speaker preference, reroutes if in a call, and otherwise drops Bluetooth unless always-on or
     * rx alerts still need it.
     */
    private void toggleEndlessAlert(boolean enable, boolean initial) {
        if (enable) {
            if (!endlessAlertActive) {
                Debugger.i("RV", "start endless alert task");
                endlessAlertActive = true;
                endlessAlertInitial = initial;
                doSetupSpeakerphone = true;
                handler.post(endlessAlertTask);
            }
        } else {
            if (endlessAlertActive) {
                Debugger.i("RV", "stop endless alert task");
                handler.removeCallbacks(endlessAlertTask);
                endlessAlertActive = false;
                speakerphoneDesired = configuration.startCallWithSpeaker.use;
                if (isInCall()) {
                    setupAudio(true, false);
                } else if (bluetoothHelper != null
                        && !isBluetoothAlwaysOn() && !rxNewMessageEnabled) {
                    bluetoothHelper.disconnect();
                }
            }
        }
    }

    /**
     * Preparing for a call means ending any endless alert first, so callStart can apply the call's
     * speaker choice.
     */
    public void setupAudioForCall() {
        toggleEndlessAlert(false, false);
    }

    /**
     * Marks the tag as receiving, undoes any forced earpiece, arms a new jitter buffer for the
     * coming burst and queues the floor-taken tone.
     */
    @Override
    public int startPlayback(int tag) {
        Debugger.i("RV", "StartVoicePlayback[" + tag + "]");
        if (forceEarpiece) {
            forceEarpiece = false;
            setupAudio(true, false);
        }
        recorderStates[tag] = TYPE_RX;
        jitterBufferSet = false;
        playFloorTaken(tag);
        return 0;
    }

    /**
     * Returns qualityTable[7] when that index is selected, otherwise qualityTable[4]; with the
     * table as shown, 11 or 2.
     */
    private int getVbrMaxQuality() {
        if (qualityIndex == 7) {
            return qualityTable[qualityIndex];
        } else {
            return qualityTable[4];
        }
    }

    @Override
    public void release(VoiceBuffer.VoiceBlob blob) {

    }

    private boolean isInCall() {
        // True as soon as any tag is flagged, so one active call keeps the controller in call
        // mode.
        for (boolean flag : inCallFlags) {
            if (flag) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the listener that encoded microphone audio should go to: emergencyVoice in AMR mode,
     * otherwise the transmitting tag's observer, or null when no tag transmits. Runs under the
     * recorder lock so it does not race with tag changes.
     */
    VoiceBuffer.VoiceBufferListener getRecorderObserver() {
        synchronized(recorder) {
            if (callMode == CallMode.AMR && emergencyVoice != null) {
                Debugger.i("RV", "use emergency voice recorder");
                return emergencyVoice;
            }
            if (recorderIndex >= 0 && recorderIndex < recorderObservers.length) {
                Debugger.i("RV", "getRecorderObserver recorderIndex=" + recorderIndex
                        + ", observer=" + recorderObservers[recorderIndex]);
                return recorderObservers[recorderIndex];
            } else {
                Debugger.w("RV", "No call set to record");
                return null;
            }
        }
    }

    /**
     * Precedence is emergency initiator, then emergency receiver, then headset, then default. A
     * missing configuration is replaced with a default Configuration instance kept for later
     * calls.
     */
    private Configuration.SoundProfile getSoundProfile() {
        if (configuration == null) {
            Debugger.e("RV", "no config. create default one");
            configuration = new Configuration();
        }
        if (callMode == CallMode.INITIATOR) {
            return configuration.emergencyInitiatorSoundProfile;
        } else if (callMode == CallMode.RECEIVER) {
            return configuration.emergencyReceiverSoundProfile;
        } else if (isHeadsetRouted()) {
            return configuration.headsetSoundProfile;
        } else {
            return configuration.defaultSoundProfile;
        }
    }

    private int getVolumeBoost() {
        // The profile boost is clamped to 0..120 before being passed to player.start.
        int volBoost = getSoundProfile().volumeBoost.use;
        if (volBoost < 0) {
            volBoost = 0;
        } else if (volBoost > 120) {
            volBoost = 120;
        }
        Debugger.i("RV", "Got VolumeBoost=" + volBoost);
        return volBoost;
    }

    /**
     * Sets up routing and stored volume for recorded playback. When Bluetooth is not ready yet,
     * startDelay silence is queued so the start is not clipped while the link comes up.
     */
    private void configureRecordedVoicePlayback() {
        speakerphoneDesired = configuration.startCallWithSpeaker.use;
        Debugger.i("RV", "configureRecordedVoicePlayback speakerPhoneDesired: " + speakerphoneDesired);
        restoreCurrentVolume();
        setupAudio(true,false);
        if (isBluetoothConnected() && !bluetoothHelper.isReady()) {
            Debugger.i("RV", "wait for bluetooth to start recorder and player");
            defaultPlayer.writeSilence(tunables.startDelay);
        }
    }

    @Override
    public int startRecordedVoicePlayback() {
        int returnStatus = 0;
        DebugLog.debug0(8, "RV: StartRecordedVoicePlayback");
        // Cancels a cleanup pending from an earlier recording, so back-to-back recordings keep the
        // same audio setup.
        handler.removeCallbacks(cleanupTask);
        recordedPlaybackActive = true;
        // If player is busy, then enqueue into existing player, otherwise
        // configure audio
        if (defaultPlayer.isPlaying()) {
            DebugLog.debug0(8, "RV: Default player already playing. Add new jitter buffer");
            defaultPlayer.addJitterBuffer(4);
        } else {
            configureRecordedVoicePlayback();
            startPlayerIfNeeded(defaultPlayer);
        }
        return returnStatus;
    }

    @Override
    public int stopRecordedVoicePlayback() {
        DebugLog.debug0(8, "RV: StopRecordedVoicePlayback, voiceCallActive=" + voiceCallActive);
        // Cleanup waits 2000 ms so a following startRecordedVoicePlayback can cancel it.
        handler.postDelayed((cleanupTask), 2000);
        return 0;
    }

    @Override
    public VoiceBuffer.VoiceBlob recordSamples(short[] pcmSamples) {
        // Encoding is left to the recorder, which must exist.
        return recorder.encodePcm(pcmSamples);
    }

    private void restoreAudioState() {
        // Runs a model-specific on-hook action, paired with the off-hook action in callStart.
        if (DeviceModels.isSurelink()) {
            CallActions.onHook.run();
        }

        // Restore speakerphone state
        if (!speakerphoneSaved) {
            Debugger.i("RV", "restoreAudioState, spkr " + audioManager.isSpeakerphoneOn() + " -> " + speakerphoneWasOn);
            speakerphoneSaved = true;
            if (!voiceCallActive && !rxNewMessageEnabled && !endlessAlertActive && !alertPlaying && !recordedPlaybackActive) {
                audioManager.setSpeakerphoneOn(speakerphoneWasOn);
            }
        }

        boolean doRestoreVolume = true;
        // Bluetooth is kept in always-on mode or while audio is pending, and then the speaker
        // reset and volume restore are skipped too.
        if (bluetoothHelper != null) {
            if (isBluetoothAlwaysOn()) {
                doSetupSpeakerphone = false;
                doRestoreVolume = false;
            } else if (rxNewMessageEnabled || endlessAlertActive || alertPlaying || recordedPlaybackActive) {
                Debugger.i("RV", "Got beeps to play. Keep bluetooth on when not in call.");
                doSetupSpeakerphone = false;
                doRestoreVolume = false;
            } else {
                Debugger.i("RV", "Nothing to do. Turn off bluetooth");
                bluetoothHelper.disconnect();
            }
        }

        if (doSetupSpeakerphone) {
            doSetupSpeakerphone = false;
            if (!voiceCallActive) {
                setupSpeakerphone();
            }
        }

        if (tunables.useLegacyCodec) {
            Debugger.i("RV", "Restore audio mode to normal");
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        // Focus is kept while a two-pin wired headset or the name-matched Bluetooth headset is in
        // use.
        if (!isTwoPinHeadsetActive() && !isDellKingHeadset()) {
            releaseAudioFocus(false);
        }
        if (!voiceCallActive && doRestoreVolume) {
            restoreCurrentVolume();
        }
    }

    /**
     * Sets the audio mode, saves the prior speaker state once, then routes. If Bluetooth is
     * available but not ready, it only starts the connection and returns without setting volume,
     * and onAudioConnected applies volume later. playerIsStartingUp selects the initial-volume
     * rule in applyCallVolume.
     */
    @SuppressLint("InlinedApi")
    private void setupAudio(boolean inCall, boolean playerIsStartingUp) {
        Debugger.i("RV", "setupAudio: forCall=" + inCall
                + ", initial=" + playerIsStartingUp
                + ", btAvailable=" + ((bluetoothHelper != null) ? bluetoothHelper.isAvailable() : "false")
                + ", btReady=" + ((bluetoothHelper != null) ? bluetoothHelper.isReady() : "false"));
        // In legacy-codec mode the mode is changed only when a player starts: communication for
        // calls, normal otherwise. With skipProbe, communication mode is only enforced.
        if (playerIsStartingUp && tunables.useLegacyCodec) {
            if (inCall) {
                Debugger.i("RV", "Change audio mode to communication: " + audioManager.getMode());
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                Debugger.i("RV", "Change audio mode to normal: " + audioManager.getMode());
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } else if (tunables.skipProbe) {
            if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                Debugger.i("RV", "Change audio mode to communication: " + audioManager.getMode());
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }
        if (speakerphoneSaved) {
            speakerphoneWasOn = audioManager.isSpeakerphoneOn();
            speakerphoneSaved = false;
        }
        if (bluetoothHelper != null && bluetoothHelper.isAvailable()) {
            if (!bluetoothHelper.isReady()) {
                bluetoothHelper.connect();
                return;
            }
        } else {
            Debugger.i("RV", "setupAudio: path: " + (headsetReceiver != null ? headsetReceiver.getState() : "null")
                    + ", " + speakerphoneDesired
                    + ", " + forceEarpiece);
            // Earpiece wins over the speaker when it is forced, when a wired headset is present or
            // when the speaker is not wanted.
            boolean useEarpiece = forceEarpiece || isWiredHeadsetConnected() || !speakerphoneDesired;
            if (useEarpiece) {
                audioManager.setSpeakerphoneOn(false);
                Debugger.i("RV", "setupAudio: earpiece: mode: " + audioManager.getMode()
                        + ", stream: " + tunables.voiceStream);
            } else {
                audioManager.setSpeakerphoneOn(true);
                Debugger.i("RV", "setupAudio: speakerphone: mode: " + audioManager.getMode()
                        + ", stream: " + tunables.voiceStream);
            }
        }
        applyCallVolume(playerIsStartingUp);
    }

    /**
     * Volume uses steps despite the name configPercent, which holds the profile minimum scaled to
     * the stream maximum. For example, with max 15 and callVolume 60 the minimum is 9. Current
     * step 4 becomes 27 percent and is stored back as step 4, so an initial call raises the volume
     * to 9.
     */
    private void applyCallVolume(boolean isInitial) {
        if (tunables.forceSpeaker) {
            return;
        }
        int stream = tunables.voiceStream;
        boolean isBluetoothActive = bluetoothHelper != null && bluetoothHelper.isAvailable();
        if (isBluetoothActive) {
            stream = tunables.bluetoothStream;
        }
        Configuration.SoundProfile sp = getSoundProfile();
        boolean rc = isWiredHeadsetConnected() || isBluetoothActive;
        int max = audioManager.getStreamMaxVolume(stream);
        int configPercent = sp.callVolume.use * max / 100;
        int cur = audioManager.getStreamVolume(stream);
        Debugger.i("RV", "volume = min:" + configPercent + ", cur:" + cur + ", max:" + max);
        int volPercent = cur * 100 / max;
        if (volPercent * max / 100 != cur) {
            volPercent++;
        }
        int volumeFromStore = volumeStore.restoreVolume(rc, volPercent);
        int target = volumeFromStore * max / 100;
        if (isInitial && target < configPercent) {
            Debugger.i("RV", "set stream(" + stream + ") volume (min) to " + configPercent + "/" + max);
            // On Bluetooth or with muteOnStart, the volume is first set one step lower, so the
            // final call changes the value whenever the target is above zero.
            if (isBluetoothActive || tunables.muteOnStart) {
                if (configPercent > 0) {
                    audioManager.setStreamVolume(stream, configPercent - 1, 0);
                }
            }
            audioManager.setStreamVolume(stream, configPercent, 0);
        } else if (isInitial) {
            Debugger.i("RV", "set stream(" + stream + ") volume (stored) to " + target + "/" + max);
            if (isBluetoothActive || tunables.muteOnStart) {
                if (target > 0) {
                    audioManager.setStreamVolume(stream, target - 1, 0);
                }
            }
            audioManager.setStreamVolume(stream, target, 0);
        } else {
            Debugger.i("RV", "leave stream(" + stream + ") volume as " + cur + "/" + max);
            if (isBluetoothActive || tunables.muteOnStart) {
                if (cur > 0) {
                    audioManager.setStreamVolume(stream, cur - 1, 0);
                }
            }
            audioManager.setStreamVolume(stream, cur, 0);
        }
    }

    /**
     * Does nothing while GAIN or GAIN_TRANSIENT is held. Otherwise it requests focus only when not
     * holding exclusive focus and either forced or a two-pin headset is active. Two-pin or
     * fast-path setups ask for full GAIN, others transient exclusive. A granted request does not
     * trigger the listener, so the state is recorded and setupAudioForFocusGain runs here.
     */
    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.O)
    private void requestAudioFocus(boolean force) {
        boolean twoPinHeadsetActive = isTwoPinHeadsetActive();
        Debugger.i("RV", "requestAudioFocus force=" + force + ", is2PHeadset="
            + twoPinHeadsetActive + ", currentAudioFocus=" + audioFocusState);
        if (audioFocusState == AudioManager.AUDIOFOCUS_GAIN
                || audioFocusState == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
            return;
        }
        if (audioFocusState != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
                && (force || twoPinHeadsetActive)) {
            try {
                int requestType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
                int result;
                if (twoPinHeadsetActive || tunables.useFastPath) {
                    requestType = AudioManager.AUDIOFOCUS_GAIN;
                }
                // From API 26 an AudioFocusRequest is built and kept in focusRequest for
                // abandoning later. Older releases use the stream-based call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes clientAttrs = new AudioAttributes.Builder()
                        .setLegacyStreamType(tunables.voiceStream).build();
                    focusRequest = new AudioFocusRequest.Builder(requestType)
                        .setAudioAttributes(clientAttrs)
                        .setOnAudioFocusChangeListener(this, handler)
                        .build();
                    result = audioManager.requestAudioFocus(focusRequest);
                } else {
                    result = audioManager.requestAudioFocus(this,
                        tunables.voiceStream, requestType);
                }
                Debugger.i("RV", "requestAudioFocus result: " + result
                    + ", focusRequest="
                    + focusRequest);
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        audioFocusState = requestType;
                        setupAudioForFocusGain();
                    }
            } catch (Exception e) {
                Debugger.e("RV", "Fail requestAudioFocus: " + e.toString());
            }
        }
    }

    /**
     * Acts when holding focus or when forced. The state is reset before abandoning, so a failed
     * abandon still leaves the controller treating focus as released. The stored request is used
     * when there is one.
     */
    private int releaseAudioFocus(boolean force) {
        Debugger.i("RV", "releaseAudioFocus, currentAudioFocus="
            + audioFocusState
            + ", force=" + force
            + ", focusRequest=" + focusRequest);
        int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        if (audioFocusState > 0 || force) {
            try {
                audioFocusState = AudioManager.AUDIOFOCUS_NONE - 99;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || focusRequest == null) {
                    result = audioManager.abandonAudioFocus(this);
                } else {
                    result = audioManager.abandonAudioFocusRequest(focusRequest);
                    focusRequest = null;
                }
            } catch (Exception e) {
                return result;
            }
        }
        return result;
    }

    /**
     * A plugged headset (state 1) with two-pin configuration asks for focus. Rerouting for an
     * active call runs on a new thread, not on handler.
     */
    @Override
    public void onStateChanged(int intentState, boolean micAvailable) {
        Debugger.i("RV", "headsetState: " + intentState + ", " + micAvailable);
        if (intentState == 1) {
            if (configuration != null
                && configuration.headsetSoundProfile != null
                && configuration.headsetSoundProfile.headsetType != null
                && configuration.headsetSoundProfile.headsetType.use == 1) {
                requestAudioFocus(false);
            }
        }
        new Thread() {
            @Override
            public void run() {
                if (isInCall()) {
                    setupAudio(true, false);
                }
            }
        }.start();
    }

    public void enterBackground() {
        Debugger.i("RV", "enterBackground");
    }

    /**
     * Focus is taken back on return to the foreground only for fast-path setups, active calls or
     * headsets whose focus restoreAudioState keeps.
     */
    public void onLeaveBackground() {
        Debugger.i("RV", "leaveBackground");
        if (tunables.useFastPath || isInCall() || isTwoPinHeadsetActive() || isDellKingHeadset()) {
            requestAudioFocus(true);
        }
    }

    @Override
    public void setRecorderObserver(int tag, VoiceBuffer.VoiceBufferListener listener) {
        Debugger.i("RV", "registerObserver[" + tag + "]: " + listener);
        // Must be set before setEmergencyVoice for the same tag, since that method registers the
        // observer stored here.
        recorderObservers[tag] = listener;
    }

    public void setCallMode(CallMode mode) {
        callMode = mode;
    }

    /**
     * A null override keeps the previous one, so it cannot be cleared through this method.
     */
    public void setConfiguration(Configuration config, TunablesOverride override) {
        configuration = config;
        if (override != null) {
            audioConfigOverride = override;
        }
    }

    /**
     * Ignored until init has finished, because recorder may not exist before then. It then applies
     * the mic source and creates, connects, disconnects or shuts down the Bluetooth manager to
     * match configuration.
     */
    public void configChange() {
        if (!initLatch.ready) {
            Debugger.i("RV", "configChange when not initialized. ignoring");
            return;
        }
        int micSource;
        if (audioConfigOverride != null) {
            micSource = audioConfigOverride.version;
        } else {
            micSource = tunables.sampleOffset;
        }
        recorder.setAudioSource(micSource);
        boolean btAllowed = isBluetoothAllowed();
        boolean btAlwaysOn = isBluetoothAlwaysOn();
        Debugger.i("RV", "configChange: micSource=" + micSource + ", btAllowed=" + btAllowed
                + ", btAlwaysOn=" + btAlwaysOn + ", " + bluetoothHelper);
        if (btAllowed) {
            synchronized (this) {
                if (bluetoothHelper == null) {
                    bluetoothHelper = new BluetoothHeadsetManager(context, timer);
                    bluetoothHelper.init();
                    bluetoothHelper.setListener(bluetoothListener);
                } else if (btAlwaysOn) {
                    if (bluetoothHelper.isAvailable()) {
                        bluetoothHelper.connect();
                    }
                } else {
                    bluetoothHelper.disconnect();
                }
            }
        } else if (bluetoothHelper != null) {
            bluetoothHelper.quit();
            bluetoothHelper = null;
        }
    }

    /**
     * Acts only if the tag is in a call. The volume is stored before the players stop, so the
     * user's in-call level is kept. An emergency burst still being recorded returns early and
     * leaves the recorder and cleanup alone.
     */
    @Override
    public void cleanupCall(int tag) {
        Debugger.i("RV", "cleanup[" + tag + "], inCall=" + inCallFlags[tag] + ", voiceCallActive="
                + voiceCallActive + ", recorderIndex=" + recorderIndex);
        if (inCallFlags[tag]) {
            storeCurrentVolume();
            inCallFlags[tag] = false;
            waitingToStart[tag] = false;
            callEndHackPending = false;
            if (callPlayer != null) {
                callPlayer.stop(true);
                callPlayer.setContinuousPlayback(false);
            }
            if (emergencyVoice != null) {
                emergencyVoice.stopVoiceDelivery();
                if (emergencyVoice.isRecording()) {
                    Debugger.w("RV", "Skip reset of cleanup since we are recording emergency burst");
                    return;
                }
            }
            if (recorder != null) {
                // The recorder is stopped only if this tag owns it or no tag does, so another
                // tag's transmission keeps running.
                if (recorderIndex == tag || recorderIndex == -1) {
                    synchronized (recorder) {
                        recorder.stopRecord();
                        recorderIndex = -1;
                    }
                }
            }
            // scheduleCleanup checks again after 500 ms and skips if another call is active by
            // then.
            handler.postDelayed(this::scheduleCleanup, 500);
        }
    }

    /**
     * Starts a stopped player on the Bluetooth stream when a device is available and ready,
     * otherwise on the voice stream. While Bluetooth is connecting, the start is left for
     * onAudioConnected.
     */
    private void startPlayerIfNeeded(VoicePlayer player) {
        String name = (player == callPlayer) ? "call" : "dflt";
        if (!player.isPlaying()) {
            Debugger.i("RV", "startPlayerIfNeededAndAble[" + name + "]");
            if (!isBluetoothConnected() || bluetoothHelper.isReady()) {
                int stream = isBluetoothConnected()
                            ? tunables.bluetoothStream
                            : tunables.voiceStream;
                Debugger.i("RV", "Starting player[" + name + "] on stream " + tunables.voiceStream);
                player.start(stream, getVolumeBoost());
            } else {
                Debugger.i("RV", "Not starting player[" + name + "] yet");
            }
        }
    }

    public void setVoiceCallActive(boolean active) {
        voiceCallActive = active;
    }

    /**
     * Vibrates for 100 ms if the profile asks for it. Returns true only when the grant tone and
     * startDelay silence were queued, which tells startRecording to defer capture.
     */
    public boolean playFloorGrant(int tag) {
        Configuration.SoundProfile sp = getSoundProfile();
        byte[] tone = callPlayer.isNarrowband() ? floorGrantNbTone : floorGrantTone;
        if (sp.vibrateOnGrant.use) {
            vibrator.vibrate(100);
        }
        if (callPlayer != null && tone != null && sp.playGrantTone.use) {
            Debugger.i("RV", "playing floorGrant");
            callPlayer.writeBeep();
            startPlayerIfNeeded(callPlayer);
            callPlayer.playBeep(tone, sp.toneGain.use);
            callPlayer.writeSilence(tunables.startDelay);
            return true;
        }
        return false;
    }

    public void playFloorTaken(int tag) {
        Configuration.SoundProfile sp = getSoundProfile();
        // The narrowband or wideband tone is picked from the call player's current mode, and
        // nothing plays if that tone is not loaded.
        if (callPlayer != null && sp.playTakenTone.use
                && (callPlayer.isNarrowband() ? floorTakenNbTone : floorTakenTone) != null) {
            Debugger.i("RV", "playing floorTaken");
            callPlayer.writeBeep();
            startPlayerIfNeeded(callPlayer);
            callPlayer.playBeep(callPlayer.isNarrowband() ? floorTakenNbTone : floorTakenTone, sp.toneGain.use);
        }
    }

    public void playFloorDeny(int tag) {
        Configuration.SoundProfile sp = getSoundProfile();
        // Plays only when the profile enables deny tones and the variant for the current band is
        // loaded.
        if (callPlayer != null && sp.playDenyTone.use) {
            byte[] tone = callPlayer.isNarrowband() ? floorDenyNbTone : floorDenyTone;
            if (tone != null) {
                Debugger.i("RV", "playing floorDeny");
                callPlayer.writeBeep();
                startPlayerIfNeeded(callPlayer);
                callPlayer.playBeep(tone, sp.toneGain.use);
            }
        }
    }

    public void playFloorIdle(int tag) {
        Configuration.SoundProfile sp = getSoundProfile();
        if (callPlayer != null && sp.playIdleTone.use
                && (callPlayer.isNarrowband() ? floorIdleNbTone : floorIdleTone) != null) {
            Debugger.i("RV", "playing floorIdle");
            callPlayer.writeBeep();
            startPlayerIfNeeded(callPlayer);
            callPlayer.playBeep(callPlayer.isNarrowband() ? floorIdleNbTone : floorIdleTone, sp.toneGain.use);
        }
    }

    public void playFloorRevoke(int tag) {
        Configuration.SoundProfile sp = getSoundProfile();
        if (callPlayer != null && sp.playRevokeTone.use
                && (callPlayer.isNarrowband() ? floorRevokeNbTone : floorRevokeTone) != null) {
            Debugger.i("RV", "playing floorRevoke");
            callPlayer.writeBeep();
            startPlayerIfNeeded(callPlayer);
            callPlayer.playBeep(callPlayer.isNarrowband() ? floorRevokeNbTone : floorRevokeTone, sp.toneGain.use);
        }
    }

    /**
     * Plays the channel word then one clip per digit in reading order. For example, 305 pushes 5,
     * 0, 3 and pops 3, 0, 5. Channel 0 is pushed on its own because the loop does not run for it.
     * Negative channels play nothing.
     */
    public void playChannelNumber(int channel) {
        Configuration.SoundProfile sp = getSoundProfile();
        if (defaultPlayer != null && isDigitTonesReady() && channel >= 0) {
            alertPlaying = true;
            setupAudio(isInCall(), true);
            defaultPlayer.writeBeep();
            startPlayerIfNeeded(defaultPlayer);
            defaultPlayer.playBeep(channelPrompt, sp.toneGain.use);
            if (channel == 0) {
                pendingDigits.push(0);
            }
            // Push digits least significant first so they pop in reading order
            for (int remaining = channel; remaining > 0; remaining /= 10) {
                pendingDigits.push(remaining % 10);
            }
            while (!pendingDigits.empty()) {
                defaultPlayer.playBeep(digitTones[pendingDigits.pop()], sp.toneGain.use);
            }
        }
    }

    /**
     * Ends the voice call and plays the end beep only while another call is still active. After
     * 5000 ms it reroutes and forces a focus request. The beep is skipped when a player is busy,
     * unless enableAudioFocus is set.
     */
    public void playVoiceCallEnded() {
        voiceCallActive = false;
        if (tunables.forceReconnect) {
            callEndHackPending = true;
        }
        if (defaultPlayer != null && callStartTone != null) {
            Debugger.i("RV", "voiceCallEnded: playing voice call ended beep: " + isInCall());
            if (isInCall()) {
                setupAudio(true, true);
                TimerService.TimerTask2 t2 = new TimerService.TimerTask2() {
                    @Override
                    public void expired() {
                        Debugger.w("RV", "voiceCallEnded requestAudioFocus");
                        setupAudio(true, false);
                        requestAudioFocus(true);
                    }
                };
                timer.schedule(t2, 5000L);
                if (tunables.enableAudioFocus || !isPlayerBusy()) {
                    defaultPlayer.writeBeep();
                    startPlayerIfNeeded(defaultPlayer);
                    defaultPlayer.playBeep(callStartTone, 0);
                }
            }
        }
    }

    public void playBusyBonk() {
        Configuration.SoundProfile sp = getSoundProfile();
        // Skipped during an active voice call and when the profile disables busy tones.
        if (defaultPlayer != null && busyBonkTone != null && sp.playBusyBonk.use && !voiceCallActive) {
            Debugger.i("RV", "playing busyBonk");
            alertPlaying = true;
            setupAudio(false, true);
            defaultPlayer.writeBeep();
            startPlayerIfNeeded(defaultPlayer);
            defaultPlayer.playBeep(busyBonkTone, sp.toneGain.use);
        }
    }

    /**
     * Skipped during an active voice call and when the profile disables call-lost tones.
     */
    public void playCallLost() {
        Configuration.SoundProfile sp = getSoundProfile();
        if (defaultPlayer != null && callLostTone != null && sp.playCallLostTone.use && !voiceCallActive) {
            Debugger.i("RV", "playing callLost");
            alertPlaying = true;
            setupAudio(false, true);
            defaultPlayer.writeBeep();
            startPlayerIfNeeded(defaultPlayer);
            defaultPlayer.playBeep(callLostTone, sp.toneGain.use);
        }
    }

    /**
     * In emergency or AMR modes the profile alone decides ring and vibration. In NONE mode the
     * ringer mode also applies, and vibrate mode always vibrates.
     */
    public void playCallStart(int tag) {
        boolean playFlag;
        boolean vibrateFlag;
        int rm = getRingerMode();
        Configuration.SoundProfile sp = getSoundProfile();
        if (callMode != CallMode.NONE) {
            playFlag = sp.ringOnIncomingCall.use;
            vibrateFlag = sp.vibrateOnIncomingCall.use;
        } else {
            playFlag = rm == AudioManager.RINGER_MODE_NORMAL && sp.ringOnIncomingCall.use;
            vibrateFlag = ((rm == AudioManager.RINGER_MODE_NORMAL && sp.vibrateOnIncomingCall.use)
                    || rm == AudioManager.RINGER_MODE_VIBRATE);
        }
        Debugger.i("RV", "playCallStart: rm=" + rm + ", play=" + playFlag + ", vib=" + vibrateFlag);
        if (vibrateFlag) {
            vibrator.vibrate(2000);
        }
        if (callPlayer != null && playFlag) {
            byte[] tone = callPlayer.isNarrowband() ? callStartNbTone : callStartTone;
            if (tone != null) {
                callPlayer.writeBeep();
                startPlayerIfNeeded(callPlayer);
                callPlayer.playBeep(tone, sp.ringGain.use);
            }
        }
    }

    /**
     * Registers the tag's current observer with the emergency voice, so setRecorderObserver must
     * come first.
     */
    public void setEmergencyVoice(int tag, EmergencyVoice eVoice) {
        emergencyVoice = eVoice;
        if (eVoice != null) {
            eVoice.registerObserver(recorderObservers[tag]);
        }
    }

    /**
     * Marks the tag in call, stops alerts, restores volume and routes with the initial-volume
     * rule, then sets codec quality and band. If Bluetooth is connecting, delivery is cut and
     * silence queued. Otherwise a warm microphone starts where configured, and the call player
     * starts after startDelay silence.
     */
    public void callStart(int tag) {
        int qualityForUse;
        if (callMode == CallMode.AMR) {
            qualityForUse = getVbrMaxQuality();
        } else {
            qualityForUse = qualityTable[qualityIndex];
        }

        speakerphoneDesired = configuration.startCallWithSpeaker.use;
        Debugger.i("RV", "callStart[" + tag + "] using vbrMaxQuality: "
                + qualityForUse + ", speakerPhoneDesired: " + speakerphoneDesired);
        inCallFlags[tag] = true;
        if (DeviceModels.isSurelink()) {
            CallActions.offHook.run();
        }
        setRxNewMessageAlert(false, 0);
        setupAudioForCall();
        restoreCurrentVolume();
        setupAudio(true, true);
        if (!tunables.useAlternateRoute) {
            opusCodec.setQuality(qualityForUse);
            // Quality 11 selects narrowband for both player and recorder, and every other quality
            // selects wideband.
            if (qualityForUse == 11) {
                callPlayer.setNarrowband(true);
                recorder.setNarrowband(true);
            } else {
                callPlayer.setNarrowband(false);
                recorder.setNarrowband(false);
            }
        }
        fillFrameCount = opusCodec.getNumFrames();
        if (isBluetoothConnected() && !bluetoothHelper.isReady()) {
            Debugger.i("RV", "wait for bluetooth to start recorder and player");
            if (recorder != null) {
                recorder.setDeliverAudio(false);
            }
            if (callPlayer != null) {
                callPlayer.writeSilence(tunables.startDelay);
            }
        } else {
            // The warm microphone starts with delivery off, so nothing is sent until
            // startRecording turns delivery on.
            if (tunables.recorderAlwaysOn || (isBluetoothConnected() && bluetoothHelper.isReady())) {
                Debugger.i("RV", "Recorder always on or bluetooth ready. Start recorder now");
                if (recorder != null) {
                    recorder.setDeliverAudio(false);
                    if (!tunables.recorderAlwaysOn) {
                        if (bluetoothHelper == null || bluetoothHelper.isReady()) {
                            recorder.startRecord();
                        }
                    } else {
                        recorder.startRecord();
                    }
                }
            }
            if (callPlayer != null) {
                callPlayer.writeSilence(tunables.startDelay);
                startPlayerIfNeeded(callPlayer);
                // Adds minRetries units of extra silence after the start delay when configured
                // above zero.
                int minRetries = tunables.minRetries;
                if (minRetries > 0) {
                    callPlayer.insertSilence(minRetries);
                }
            }
        }
    }

    /**
     * Applies the new preference at once, using the call or non-call routing as appropriate.
     */
    public void setSpeakerphoneDesired(boolean desired) {
        speakerphoneDesired = desired;
        setupAudio(isInCall(), false);
    }

    /**
     * Emergency recording always uses the speaker and VBR maximum quality, starts emergencyVoice
     * recording, then claims the recorder through the normal startRecording path.
     */
    public int startRecordingEmergency(int tag) {
        Debugger.i("RV", "StartVoiceRecordEmergency: " + speakerphoneDesired);
        speakerphoneDesired = true;
        setupAudio(true, true);
        int qualityForUse = getVbrMaxQuality();
        if (!tunables.useAlternateRoute) {
            opusCodec.setQuality(qualityForUse);
            if (qualityForUse == 11) {
                recorder.setNarrowband(true);
            } else {
                recorder.setNarrowband(false);
            }
        }
        fillFrameCount = opusCodec.getNumFrames();
        if (emergencyVoice != null) {
            emergencyVoice.startRecord();
        }
        return startRecording(tag);
    }

    /**
     * Stops emergencyVoice recording first, then releases the tag like a normal stop.
     */
    public int stopRecordingEmergency(int tag) {
        Debugger.i("RV", "StopVoiceRecordEmergency[" + tag + "], " + callMode);
        if (emergencyVoice != null) {
            emergencyVoice.stopRecord();
        }
        return stopRecording(tag);
    }

    public void setMediaButtonHandler(HeadsetButtonHandler mbHandler) {
        mediaSessionHolder.setButtonHandler(mbHandler);
    }

    /**
     * Not range-checked here. Callers must pass a valid qualityTable index.
     */
    public void setQualityIndex(int qualityIndex) {
        this.qualityIndex = qualityIndex;
    }

    /**
     * With Bluetooth available, the Sco tunables report stream 6 and the others report
     * bluetoothStream.
     */
    public int getAudioStream() {
        boolean isBluetoothActive = bluetoothHelper != null && bluetoothHelper.isAvailable();
        if (isBluetoothActive) {
            return tunables instanceof ScoRadioTunables
                    || tunables instanceof ScoPhoneTunables
                    || tunables instanceof ScoHandsetTunables
                    ? 6 : tunables.bluetoothStream;
        } else {
            return tunables.voiceStream;
        }
    }

    private void createMediaSession() {
        mediaSessionHolder = new MediaSessionHolder();
    }

    /**
     * Wraps a MediaSessionCompat so headset media buttons reach buttonHandler. The controller
     * callback only logs playback state changes.
     */
    private final class MediaSessionHolder {
        private MediaSessionCompat ms;
        private final MediaControllerCompat controller;
        private HeadsetButtonHandler buttonHandler = null;

        private final MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {
            @Override
            public void onCommand(String command, Bundle extras, ResultReceiver cb) {
                Debugger.i("RV", "onCommand");
            }

            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                // The key event comes from the intent's EXTRA_KEY_EVENT. With no handler set, the
                // default session handling applies.
                KeyEvent ke = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                Debugger.i("RV", "onMediaButtonEvent " + ke.getKeyCode());
                if (buttonHandler != null) {
                    return buttonHandler.handleKeyEvent(ke);
                }
                return super.onMediaButtonEvent(intent);
            }
        };

        /**
         * The session is tied to MediaButtonReceiver, and media-button broadcasts are delivered
         * through a PendingIntent aimed at that receiver.
         */
        MediaSessionHolder() {
            Debugger.i("RV", "Create media session");

            // Create a MediaSessionCompat
            ms = new MediaSessionCompat(context, "PTTCLIENT",
                    new ComponentName(context, MediaButtonReceiver.class), null);
            ms.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            // Create a MediaControllerCompat
            controller = ms.getController();
            controller.registerCallback(
                new MediaControllerCompat.Callback() {
                    @Override
                    public void onPlaybackStateChanged(PlaybackStateCompat state) {
                        Debugger.i("RV", "onPlaybackStateChanged newState=" + state);
                    }
                }, handler);

            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setClass(context, MediaButtonReceiver.class);
            PendingIntent mbrIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);
            ms.setMediaButtonReceiver(mbrIntent);
        }

        public void setButtonHandler(HeadsetButtonHandler mbHandler) {
            buttonHandler = mbHandler;
        }

        public void setComponent(ComponentName component) {
        }

        /**
         * Deactivates and releases the session when the holder is garbage collected.
         */
        @Override
        public void finalize() {
            unregisterMediaButton();
            if (ms != null) {
                ms.release();
                ms = null;
            }
        }

        /**
         * Installs the callback, activates the session and publishes a playback state built from
         * fixed action and state values.
         */
        void registerMediaButton() {
            if (ms != null) {
                Debugger.i("RV", "registerMediaButton");
                ms.setCallback(callback, handler);
                ms.setActive(true);
                PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
                builder.setActions(1590L);
                builder.setState(3, -1L, 1.0F);
                PlaybackStateCompat state = builder.build();
                ms.setPlaybackState(state);
            }
        }

        /**
         * With playMore, briefly plays and stops a 48 kHz stereo AudioTrack on the music stream
         * before activating the session.
         */
        void takeMediaButton(boolean playMore) {
            if (ms != null) {
                Debugger.i("RV", "takeMediaButton, doPlay=" + playMore);
                if (playMore) {
                    int sampleRate = 48000;
                    AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(sampleRate,
                            AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
                    at.play();
                    at.stop();
                    at.release();
                }
                ms.setActive(true);
            }
        }

        /**
         * Publishes a stopped-style playback state built from fixed values, removes the callback
         * and deactivates the session.
         */
        void unregisterMediaButton() {
            Debugger.i("RV", "unregisterMediaButton");
            if (ms != null) {
                PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
                builder.setActions(1L);
                builder.setState(1, -1L, 0.0F);
                PlaybackStateCompat state = builder.build();
                ms.setPlaybackState(state);
                ms.setCallback((MediaSessionCompat.Callback) null);
                ms.setActive(false);
            }
        }

        /**
         * Passes a received media-button intent to the session through MediaButtonReceiver.
         */
        void handleIntent(Intent intent) {
            if (ms != null) {
                Debugger.i("RV", "handleIntent: " + intent);
                MediaButtonReceiver.handleIntent(ms, intent);
            }
        }
    }

    /**
     * Registers the callback first, then activates, optionally after the AudioTrack burst.
     */
    private void takeMediaSession(boolean playMore) {
        mediaSessionHolder.registerMediaButton();
        mediaSessionHolder.takeMediaButton(playMore);
    }

    private void unregisterMediaButton() {
        mediaSessionHolder.unregisterMediaButton();
    }

    /**
     * Skipped when no media session holder exists.
     */
    public void handleMediaIntent(Intent intent) {
        if (mediaSessionHolder != null) {
            mediaSessionHolder.handleIntent(intent);
        }
    }
    public void setMediaComponent(ComponentName component) {
        mediaSessionHolder.setComponent(component);
    }

    /**
     * Saves the current step as a percentage rounded up, in the headset slot for Bluetooth or
     * wired routes. For example, step 7 of 15 is stored as 47.
     */
    public void storeCurrentVolume() {
        if (audioManager == null || volumeStore == null) {
            return;
        }
        int stream = tunables.voiceStream;
        boolean isHeadset = false;
        boolean isBluetoothActive = bluetoothHelper != null && bluetoothHelper.isAvailable();
        if (isBluetoothActive) {
            stream = tunables.bluetoothStream;
        }
        if (isWiredHeadsetConnected() || isBluetoothActive) {
            isHeadset = true;
        }
        int volume = audioManager.getStreamVolume(stream);
        int max = audioManager.getStreamMaxVolume(stream);
        // Rounded up the same way as in restoreCurrentVolume, so a stored value maps back to the
        // same step.
        int promille = volume * 100 / max;
        if (max * promille / 100 != volume) {
            promille++;
        }
        Debugger.i("RV", "storeCurrentVolume() stream=" + stream + ", isHeadset=" + isHeadset + ", volume=" + promille);
        volumeStore.storeVolume(isHeadset, promille);
    }

    /**
     * Enabling while already enabled does not update the index. The first tone follows after 100
     * ms. Disabling does not remove the task: it stops on its next run, and Bluetooth is dropped
     * when nothing else needs it.
     */
    public void setRxNewMessageAlert(boolean enabled, int tag) {
        Debugger.i("RV", "playRxNewMessageAlert: enable=" + enabled + ", index=" + tag + "rxNewMessageAlertEnabled=" + rxNewMessageEnabled);
        if (enabled) {
            if (!rxNewMessageEnabled) {
                rxNewMessageEnabled = true;
                rxNewMessageIndex = tag;
                handler.removeCallbacks(rxNewMessageTask);
                handler.postDelayed(rxNewMessageTask, 100);
            }
        } else {
            rxNewMessageEnabled = false;
            if (bluetoothHelper != null
                    && !isInCall() && !isBluetoothAlwaysOn()
                    && !endlessAlertActive) {
                bluetoothHelper.disconnect();
            }
        }
    }
}
