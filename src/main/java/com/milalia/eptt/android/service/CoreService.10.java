package com.milalia.eptt.android.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import app.client.ClientCore;
import com.milalia.eptt.android.common.ActiveRegistrar;
import com.milalia.eptt.android.common.BaseButtonReceiver;
import com.milalia.eptt.android.common.BaseFilterHostReceiver;
import com.milalia.eptt.android.common.BaseFilterReceiver;
import com.milalia.eptt.android.common.BasePttButtonReceiver;
import com.milalia.eptt.android.common.BasePttReceiver;
import com.milalia.eptt.android.common.ChannelKey;
import com.milalia.eptt.android.common.ExternalPttButton;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.StartStopRegistrar;
import com.milalia.eptt.android.common.StringEventReceiver;
import com.milalia.eptt.android.common.ToggleHost;
import com.milalia.eptt.android.common.audio.HeadsetButtonHandler;
import com.milalia.eptt.android.common.audio.VoiceAudioController;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.location.LocationTracker;
import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.android.service.actions.ActionController;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.recording.RealVoiceRecorder;
import java.util.Set;

public class CoreService extends Service implements CoreBleManager.ScanCompleteListener {
    private static final String TAG = "SERV";

    CoreObserver callController2;

    AudioBridge bridge;
    ClientCore core = null;
    int attempts = 0;
    boolean coreStarting = false;

    boolean networkTypeFixed = false;

    public RealVoiceRecorder voiceRecorder = null;

    private Handler handler = new Handler();

    AudioController audioController;
    VoiceAudioController audioController3;
    private PhoneStateReceiver phoneStateReceiver;
    private EmergencyCallManager callController;
    private NetworkObserver networkObserver;
    private ExternalPttButton bluetoothButton;

    private boolean coreStarted2;

    ActionController actionController;
    private DisplayStateListener displayListener;
    private ChannelSelector announcer;
    private Set<BasePttButtonReceiver> genericButtonReceivers;
    private Set<BaseButtonReceiver> eventListeners;
    private Set<BasePttReceiver> adminButtonReceivers;

    private ServiceNotification serviceNotification;
    RealNetwork network;
    private TelephonyManager telephonyManager;
    private NetworkChangeReceiver callIdleHandler;

    private int networkState;
    private int signalStrength;
    private StartStopRegistrar powerKeyRegistrar;
    private int connectRetries;
    private boolean bluetoothAudioConnected;

    private Set<ChannelKey> buttonListeners;
    private ActiveRegistrar audioHandler;
    PttStateMachine pttController;
    private int callState;
    private Set<BaseFilterHostReceiver> dataObservers;
    private Set<BaseFilterReceiver> installerReceivers;
    private PlatformTunables audioConfigStore;
    private SchedulerAccessor schedulerAccessor;
    private RealJsonParser jsonParser;
    private ConfigManager configHolder;
    LocationTracker locationProvider;
    boolean pttPressed = false;
    boolean autoNetworkRestore = true;

    private int audioFocusState = -1;
    /**
     * Starts with bit 4 set; onLowerLayerUp clears bits 1, 2 and 4, while onNetworkDown and the
     * voice-call path set 1 or 2 before updateNotification reads them.
     */
    int errorBits = 4;
    boolean displayFailureNotification = true;
    private int fallbackCallState = TelephonyManager.CALL_STATE_IDLE;

    private String bluetoothAddress = null, bluetoothAddress2 = null;

    private int currentChannel = 0;

    int audioMode = 1;

    private boolean bleConnecting = false;

    boolean firstRun = true;

    /**
     * Telephony listener that decides between the voice call and the EPTT call; onMessage handles
     * an incoming call, onError an answered one, onStart the return to idle.
     */
    private final class PhoneCallStateListener extends PhoneStateListener implements StringEventReceiver.StringEventListener {

        @Override
        public void onError(String unusedIncomingNumber) {
            if (audioController3 != null) {
                audioController3.setVoiceCallActive(true);
            }
            // Priority is weighed only when EPTT calls are active and no emergency call is active;
            // an active emergency call is never ended here.
            if (callController != null
                    && callController.hasActiveCalls()
                    && (callController.getEmergencyCall() == null
                    || !callController.getEmergencyCall().isActive())) {
                int callPriority = getCallPriority();
                Debugger.i(TAG + " PSL", "answeredCall CallPriority = " + callPriority);

                // Priorities 1 and 3, or core priority, end the voice call; 2 ends all EPTT calls;
                // any other value keeps both and only drops the floor.
                if (core.getCallManager().hasPriority() || callPriority == 1
                        || callPriority == 3) {
                    Debugger.i(TAG + " PSL", "EPTT has priority. End voice call");
                    boolean result = endCall3();
                    if (result != true) {
                        Debugger.e(TAG + " PSL", "Fail: answeredCall: endCsCall");
                    }
                } else if (callPriority == 2) {
                    Debugger.i(TAG + " PSL", "Voice has priority. Ending EPTT call");
                    callController.endAllCalls(11);
                    // Set after EPTT calls are ended for a voice call; the GSM listener sets it on
                    // the same path.
                    coreStarted2 = true;
                } else {
                    Debugger.i(TAG + " PSL", "No preference. Keep voice call. Leave EPTT alone");
                    callController.endFloorCall();
                }
            } else {
                Debugger.e(TAG + " PSL", "answeredCall callManager=" + callController + ", core=" + core);
            }

            if (callController2 != null) {
                callController2.broadcastCode(2);
            }

        }

        @Override
        public void onMessage(String unimportant) {
            if (audioController3 != null) {
                audioController3.setVoiceCallActive(true);
            }
            int callPriority;

            // Data is dropped only when the phone is in service and connectRetries is 4, 5, 6 or
            // 7; onNetworkUp checks the same four values, so the two lists must stay in step.
            if ((networkState == ServiceState.STATE_IN_SERVICE) &&
                    (connectRetries == 7 ||
                            connectRetries == 4 ||
                            connectRetries == 5 ||
                            connectRetries == 6)) {
                Debugger.i(TAG + " PSL", "Voice call. Network (" + connectRetries + ") does not support simultaneous voice/data");
                errorBits |= 2;
                displayFailureNotification = true;
                if (networkObserver != null) {
                    networkObserver.setEnabled(false);
                }
                updateNotification();
                // Returns early: with the lower layer down, the priority logic below never runs
                // and callController2 gets no broadcastCode(1) for this call.
                network.lowerLayerDown(1);
                return;
            }
            if (!(callController != null
                    && callController.hasActiveCalls()
                    && (callController.getEmergencyCall() == null
                    || !callController.getEmergencyCall().isActive()))) {
                Debugger.e(TAG + " PSL", "incomingCall callManager="
                        + callController + ", core=" + core);
            } else {
                callPriority = getCallPriority();
                int callState = telephonyManager.getCallState();
                Debugger.i(TAG + " PSL", "incomingCall callPriority=" + callPriority + ", callState=" + callState);
                if (core.getCallManager().hasPriority() || callPriority == 1
                        || callPriority == 3) {
                    Debugger.i(TAG + " PSL", "EPTT has priority. Rejecting voice call");

                    boolean result = endCall3();
                    if (result != true) {
                        Debugger.e(TAG + " PSL", "Fail: incomingCall: endCsCall");
                    }
                } else if (callPriority == 2 && (callState == TelephonyManager.CALL_STATE_OFFHOOK || (DeviceModels.endsPttOnRinging() && callState == TelephonyManager.CALL_STATE_RINGING))) {
                    Debugger.i(TAG + " PSL", "Voice has priority. Ending EPTT call");
                    callController.endAllCalls(11);
                    coreStarted2 = true;
                } else {
                    Debugger.i(TAG + " PSL", "No preference. Accept voice call. Leave EPTT alone");
                    callController.endFloorCall();
                }
            }
            if (callController2 != null) {
                callController2.broadcastCode(1);
            }
        }

        @Override
        public void onStart() {
            Debugger.i(TAG + " PSL", "call idle: " + callIdleHandler + ", " + audioController3
                    + ", " + callController2);
            if (callIdleHandler != null) {
                callIdleHandler.notifyCurrent();
            }
            if (audioController3 != null) {
                audioController3.playVoiceCallEnded();
            }
            if (callController2 != null) {
                callController2.broadcastCode(0);
            }
        }

        @Override
        public void onDataActivity(int direction) {
            Debugger.w(TAG + " PSL", "onDataActivity direction=" + describeCallState(direction));
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            Debugger.w(TAG + " PSL", "onDataConnectionStateChanged type="
                    + networkType + ", state=" + describeConnectionState(state));
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength strength) {
            // Logs only when the reading differs from the last stored value; the stored value is
            // updated either way.
            boolean changed = false;

            final int phoneType = telephonyManager.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    int gsmSignalStrength = strength.getGsmSignalStrength();
                    if (gsmSignalStrength != signalStrength) {
                        changed = true;
                    }
                    signalStrength = gsmSignalStrength;
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    int cdmaSignalStrength = strength.getCdmaDbm();
                    if (cdmaSignalStrength != signalStrength) {
                        changed = true;
                    }
                    signalStrength = cdmaSignalStrength;
                    break;
                default:
                    // Phone types other than GSM and CDMA reset the value to 0 without logging.
                    signalStrength = 0;
                    break;
            }
            if (changed) {
                Debugger.i(TAG + " PSL", "onSignalStrengthsChanged: " + signalStrength);
            }
        }

        @Override
        public void onUserMobileDataStateChanged(boolean underlyingDataEnabled) {
            Debugger.w(TAG + " PSL", "onUserMobileDataStateChanged" + underlyingDataEnabled);
        }
    }

    /**
     * Listener with no priority choice: any voice call, incoming or answered, ends all
     * non-emergency EPTT calls. It also tracks fallbackCallState.
     */
    private final class GsmPhoneStateListener implements StringEventReceiver.StringEventListener {

        @Override
        public void onError(String unusedIncomingNumber) {
            // Keeps a call state of its own, set OFFHOOK here, RINGING on incoming and IDLE on
            // end.
            fallbackCallState = TelephonyManager.CALL_STATE_OFFHOOK;
            if (audioController3 != null) {
                audioController3.setVoiceCallActive(true);
            }
            if (callController != null
                    && callController.hasActiveCalls()
                    && (callController.getEmergencyCall() == null
                    || !callController.getEmergencyCall().isActive())) {
                Debugger.i(TAG + " GPSL", "Voice has priority. Ending EPTT call");
                callController.endAllCalls(11);
                coreStarted2 = true;
            } else {
                Debugger.e(TAG + " GPSL", "answeredCall callManager=" + callController);
            }

            if (callController2 != null) {
                callController2.broadcastCode(2);
            }
        }

        @Override
        public void onMessage(String unusedIncomingNumber) {
            fallbackCallState = TelephonyManager.CALL_STATE_RINGING;
            if (audioController3 != null) {
                audioController3.setVoiceCallActive(true);
            }
            if (!(callController != null
                    && callController.hasActiveCalls()
                    && (callController.getEmergencyCall() == null
                    || !callController.getEmergencyCall().isActive()))) {
                Debugger.e(TAG + " GPSL", "incomingCall callManager="
                        + callController);
            } else {
                Debugger.i(TAG + " GPSL", "Voice has priority. Ending EPTT call");
                callController.endAllCalls(11);
                coreStarted2 = true;
            }

            if (callController2 != null) {
                callController2.broadcastCode(1);
            }
        }

        @Override
        public void onStart() {
            Debugger.i(TAG + " GPSL", "call idle: " + callIdleHandler + ", " + audioController3
                    + ", " + callController2);
            fallbackCallState = TelephonyManager.CALL_STATE_IDLE;
            if (callIdleHandler != null) {
                callIdleHandler.notifyCurrent();
            }
            if (audioController3 != null) {
                audioController3.playVoiceCallEnded();
            }
            if (callController2 != null) {
                callController2.broadcastCode(0);
            }
        }

    }

    private class BluetoothListener implements VoiceAudioController.AudioEventListener {

        @Override
        public void onStatusDetail(String name, String address) {
            Debugger.i(TAG, "bluetoothDeviceConnected: " + name + ", " + address);
            // Stores name in bluetoothAddress and address in bluetoothAddress2; the disconnect
            // check matches on the name.
            bluetoothAddress = name;
            bluetoothAddress2 = address;

            doBluetoothButtonConnect();
        }

        @Override
        public void onStatus(String name) {
            Debugger.i(TAG, "bluetoothDeviceDisconnected: " + name + ", " + bluetoothAddress2);

            // Clears stored state only when the disconnected name matches the one saved on
            // connect; other devices leave it alone.
            if (bluetoothAddress != null && bluetoothAddress.equals(name)) {
                bluetoothAudioConnected = false;
                bluetoothAddress = null;
                bluetoothAddress2 = null;
                if (bluetoothButton != null) {
                    bluetoothButton.stop();
                }
            }
            // Called for every disconnect, matched or not; callController must be non-null here.
            callController.onBluetoothDisconnected();
        }

        @Override
        public void onBluetoothStateChanged(boolean connected) {
            bluetoothAudioConnected = connected;
            Debugger.i("SERV", "bluetoothAudioConnected: " + bluetoothAudioConnected);
            if (callController2 != null) {
                callController2.notifyBooleanState(bluetoothAudioConnected);
            }
        }
    }

    private class RingerModeListener implements RingerModeReceiver.RingerModeListener {
        @Override
        public void onRingerModeChanged(int newRingerMode) {
            Debugger.i("SERV", "ringerModeChange: " + newRingerMode
                    + ", inCall=" + callController.hasActiveCalls());
            // Ringer changes during a call are ignored and not replayed when the call ends.
            if (!callController.hasActiveCalls()) {
                // Only update when not in a call
                updateImplicitDnd(newRingerMode);
            }
        }
    }

    private class NetworkListener implements NetworkChangeReceiver.NetworkListener {
        @Override
        public void onNetworkUp(int type, int subtype) {
            // Reset on every network-up before the satellite check and network-type update.
            firstRun = true;
            checkSatelliteState();

            // The type is not updated when networkTypeFixed is set, while onLowerLayerUp updates
            // it whenever autoNetworkRestore is on.
            if (autoNetworkRestore && !networkTypeFixed) {
                setNetworkType(type, subtype);
            }

            network.networkChanged();

            // Bring the lower layer up unless a voice call blocks data on this network type
            if (!network.isLowerLayerUp(false)
                    && (networkState != ServiceState.STATE_IN_SERVICE ||
                    connectRetries != 7 &&
                            connectRetries != 4 &&
                            connectRetries != 5 &&
                            connectRetries != 6)) {
                onLowerLayerUp(type, subtype);
            }
        }

        @Override
        public void onLowerLayerUp(int type, int subtype) {
            if (autoNetworkRestore) {
                setNetworkType(type, subtype);
            }

            // Clears all three error bits at once, so the notification shows no network error
            // after the link comes back, whatever set them.
            errorBits &= ~1;
            errorBits &= ~2;
            errorBits &= ~4;
            // Must run before network.lowerLayerUp() so the observer is live when the network
            // layer starts reporting.
            networkObserver.setEnabled(true);
            updateNotification();
            network.lowerLayerUp();

            // Starts the core only when no client is running, so repeated lower-layer-up events do
            // not start it twice.
            if (DeviceModels.autoStartsCore() || DeviceModels.autoStartsCoreOnNetwork()) {
                if (!isClientRunning()) {
                    startCore(getActivationCode());
                }
            }
        }

        @Override
        public void onNetworkDown() {
            // Reads the global airplane-mode key through Settings.System; a missing value counts
            // as 0, treated as airplane mode off.
            boolean enabled = Settings.System.getInt(getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            // Airplane mode sets bit 2 and always shows the failure notification; any other loss
            // sets bit 1 and shows it only for Wi-Fi without a network.
            if (enabled) {
                errorBits |= 2;
                displayFailureNotification = true;
            } else {
                errorBits |= 1;
                if (isWifiWithoutNetwork()) {
                    displayFailureNotification = true;
                }
            }
            networkObserver.setEnabled(false);
            updateNotification();
            // Reason code 2 marks airplane mode and 0 any other loss; the voice-call path passes
            // 1.
            if (enabled) {
                network.lowerLayerDown(2);
            } else {
                network.lowerLayerDown(0);
            }
        }

    }

    private final class ServiceStateListener implements LocationTracker.ServiceStateListener {
        @Override
        public void onServiceStateChanged(boolean serviceAvailable) {
            Debugger.i(TAG, "service listener state change: " + serviceAvailable);
            // Posted to the service handler so location and state updates run on the thread that
            // created it, not the tracker's callback thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    createLocation();
                    updateCoreServiceStates(true);
                }
            });
        }
    }

    private class DisplayStateListener implements ToggleHost.ToggleListener {
        @Override
        public void onFirst() {
            actionController.handleFirstToggle();
        }

        @Override
        public void onSecond() {
            actionController.handleSecondToggle();
        }
    }

    private class HeadsetButtonListener implements HeadsetButtonHandler.ButtonListener {
        @Override
        public void buttonPress() {
            pttController.press(false);
        }

        @Override
        public void buttonRelease() {
            pttController.handleRelease(false);
        }
    }

    private class SpeakerModeListener implements ActiveRegistrar.ActiveListener {
        @Override
        public void onActive() {
            // No change until a config is loaded; later speaker events are not replayed.
            if (configHolder.getConfig() == null) {
                return;
            }
            if (DeviceModels.supportsSpeakerToggle()) {
                serviceNotification.notifySpeakerMode();
                setSpeakerphone(true);
            }
        }

        @Override
        public void onInactive() {
            if (configHolder.getConfig() == null) {
                return;
            }
            if (DeviceModels.supportsSpeakerToggle()) {
                serviceNotification.notifyEarpieceMode();
                setSpeakerphone(false);
            }
        }
    }

    private class VolumeStore implements VoiceAudioController.VolumeStorage {

        @Override
        public void storeVolume(boolean forHeadset, int volume) {
            // Volumes for headset and normal output are kept under separate keys in one private
            // preferences file; commit() writes before returning.
            SharedPreferences prefs = CoreService.this.getSharedPreferences("eschat-prefs", MODE_PRIVATE);
            String key = forHeadset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, volume);
            editor.commit();
        }

        @Override
        public int restoreVolume(boolean forHeadset, int defaultVolume) {
            SharedPreferences prefs = CoreService.this.getSharedPreferences("eschat-prefs", MODE_PRIVATE);
            String key = forHeadset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            // Returns defaultVolume until storeVolume has saved a value for that output.
            return prefs.getInt(key, defaultVolume);
        }
    }

    private class EmergencyButtonHandler implements GenericPttButton.EmergencyListener {
        @Override
        public void emergencyButtonPress() {
            actionController.handleEmergencyPress();
            callController.onEmergencyButtonPress();
        }

        @Override
        public void emergencyButtonRelease() {
            // Release only cancels the emergency timer; the press path also notifies
            // actionController.
            callController.cancelEmergencyTimer();
        }
    }

    private class PowerKeyListener implements StartStopRegistrar.StartStopListener {
        @Override
        public void onStart() {
            Debugger.i(TAG, "Destroy core because of power key off event");
            destroyCore(false);
        }

        @Override
        public void onStop() {
            // Starts the core only when the lower layer is up and no client is running; otherwise
            // it logs both conditions.
            if (network.isLowerLayerUp(true) && !isClientRunning()) {
                Debugger.w(TAG, "Try to start core from power key on event");
                startCore(getActivationCode());
            } else {
                Debugger.w(TAG, "Don't start core from power key on event: " + network.isLowerLayerUp(true) + " " + !isClientRunning());
            }
        }
    }

    private class PttButtonListener implements PttStateMachine.FloorListener {
        private String packageName = "com.novatek.eptt.android";

        @Override
        @TargetApi(28)
        public boolean onPttPressed() {
            boolean suspended = false;
            // isPackageSuspended() needs API 28; on older releases the app counts as not
            // suspended.
            if (Build.VERSION.SDK_INT >= 28) {
                suspended = getPackageManager().isPackageSuspended();
            }
            boolean result = false;
            // A press is sent only when the phone is idle and the app is not suspended; an ignored
            // press returns false.
            if (getCallState2() == TelephonyManager.CALL_STATE_IDLE && !suspended) {
                Debugger.i(TAG, "PTT pressed");
                pttPressed = true;
                result = callController2.sendPttPress();
                Intent intent = new Intent();
                intent.setAction("com.milalia.eptt.android.PTT_PRESS");
                sendBroadcast(intent);
            } else {
                Debugger.w(TAG, "PTT pressed: Ignored suspended=" + suspended);
            }
            // Called for handled and ignored presses alike, so the UI can wake even when the press
            // was rejected.
            startUi();
            return result;
        }

        private void startUi() {
            boolean fg = false;
            // Brings the UI forward only when the model wakes UI on PTT, the API is at least 22
            // and the package name equals packageName.
            if (DeviceModels.wakesUiOnPtt() && Build.VERSION.SDK_INT >= 22 && getPackageName().equals(packageName)) {
                fg = true;
            }
            Class<?> floorControlClass = null;
            if (callController != null) {
                floorControlClass = callController.getFloorControlClass();
            }
            Debugger.i(TAG, "startUi: " + fg + ", " + floorControlClass);
            if (floorControlClass != null && fg) {
                Debugger.i(TAG, "startUi: fg " + floorControlClass);
                startActivity(new Intent(CoreService.this,
                        floorControlClass).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND)
                        .setAction(Intent.ACTION_VIEW)
                        .putExtra("com.milalia.eptt.android.EXTRA_WAKE", true));
            }
        }

        @Override
        @TargetApi(28)
        public void onPttReleased() {
            boolean suspended = false;
            if (Build.VERSION.SDK_INT >= 28) {
                suspended = getPackageManager().isPackageSuspended();
            }
            // A suspended release returns before pttPressed is cleared, so it stays true if the
            // press got through before suspension.
            if (suspended) {
                Debugger.w(TAG, "PTT released: Ignored suspended");
                return;
            }
            Debugger.i(TAG, "PTT released");
            pttPressed = false;
            callController2.onPttButtonRelease();
            Intent intent = new Intent();
            intent.setAction("com.milalia.eptt.android.PTT_RELEASE");
            sendBroadcast(intent);
        }
    }
}
