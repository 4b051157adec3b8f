package com.milalia.eptt.android.service;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import app.client.ClientCore;
import com.milalia.eptt.android.common.ChannelKey;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.BaseFilterReceiver;
import com.milalia.eptt.android.common.StartStopRegistrar;
import com.milalia.eptt.android.common.ToggleHost;
import com.milalia.eptt.android.common.audio.HeadsetButtonHandler;
import com.milalia.eptt.android.common.audio.VoiceAudioController;
import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.android.common.platform.TunablesOverride;
import com.milalia.eptt.android.common.tunables.devices.DeviceSpecificTunables;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.location.LocationTracker;
import com.milalia.eptt.android.common.messagecache.EcDsaKeyStore;
import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import com.milalia.eptt.android.service.action.ActionController;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealPim;
import java.util.Set;

public class CoreService extends Service implements CoreBleManager.ScanCompleteListener {

    private static final String TAG = "SERV";

    private static final String TAG_CHAN_LNG = TAG + " CL";

    private static final long LANGUAGE_TIMER_DELAY = 250L;
    private static final long CHANNEL_TIMER_DELAY = 500L;
    private static final long CHANNEL_ANNOUNCE_DELAY = 1000L;
    private static final long DELAYED_RELEASE = 50L;

    ActionController actionController;
    private EmergencyCallManager callController;
    PttStateMachine pttController;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    TimerScheduler alarmScheduler;

    private ConfigManager configHolder;
    private RealPim pim;

    CoreObserver callController2;
    private MessageManager2 callMonitor = null;
    private MessageManager groupSelector;

    private int currentChannel = 0;
    private String[] supportedLanguages = { "en", "es" };
    private int languageIndex;
    private boolean audioReady = false;
    private int audioRouteIndex;

    private HeadsetButtonHandler audioButtonManager;

    private StartStopRegistrar talkpodReceiver;

    private TelephonyManager telephonyManager;

    AudioController bridge;
    VoiceAudioController audioController3;
    private PlatformTunables audioConfigStore;

    TaskScheduler audioRouter;

    private RealJsonParser jsonParser;
    ClientCore core = null;
    private int callState;

    ListSlots callbacks = new ListSlots();

    private ServiceStates serviceStates;
    private AppInfoProvider appInfo;

    int attempts = 0;

    private Set<ChannelKey> buttonListeners;
    boolean callSetupPending = false;

    boolean bluetoothFlag = false;

    EcDsaKeyStore mediaController;
    RealNetwork network;
    private Set<BaseFilterReceiver> installerReceivers;

    boolean pttPressed = false;

    boolean autoNetworkRestore = true;
    boolean displayFailureNotification = true;

    private Boolean dndLock = new Boolean(false);

    private ToggleHost displayStateManager;

    private ConnectionManager connectionManager;

    private PowerScheduler powerSaver;

    private ServiceNotification serviceNotification;
    private ChannelSelector channelSelector;
    private Handler handler = new Handler();
    private boolean featureFlag = false;
    private boolean permanentSilent = false;

    // Persists the in-call volume setting
    private class VolumeStore implements VoiceAudioController.VolumeStore {
        @Override
        public void storeVolume(boolean headset, int volume) {
            // Headset and speaker volumes are kept under separate keys in the private
            // "eschat-prefs" file.
            SharedPreferences settings = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
            String key = headset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            SharedPreferences.Editor edit = settings.edit();
            edit.putInt(key, volume);
            // commit writes synchronously, so the value is stored before this method returns.
            edit.commit();
        }

        @Override
        public int restoreVolume(boolean headset, int defaultVolume) {
            SharedPreferences settings = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
            // The caller's default is returned until a volume for that route has been stored.
            return settings.getInt(headset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume", defaultVolume);
        }
    }

    // Forwards toggle events to the action controller
    private class DisplayStateListener implements ToggleHost.ToggleListener {
        @Override
        public void onFirst() {
            actionController.triggerFirst();
        }

        @Override
        public void onSecond() {
            actionController.triggerSecond();
        }
    }

    private final class ServiceStateListener implements LocationTracker.ServiceStateListener {
        @Override
        public void onServiceStateChanged(final boolean started) {
            Debugger.i(TAG, "service listener state change: " + started);
            // State changes are moved onto the handler thread before the location and core service
            // states are updated.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    createLocation();
                    updateCoreServiceStates(true);
                }
            });
        }
    }

    private class ChannelSelector implements ChannelKey.ChannelKeyListener {
        private PowerManager.WakeLock wakeLock = null;
        private ExpirableTask channelTimer = new ExpirableTask() {
            @Override
            public void expired() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Debugger.i(TAG_CHAN_LNG, "channelSelectTimer Expired, selecting channel " + currentChannel);
                        GroupList groupList = (GroupList) callbacks.getSlot(1);
                        if (groupList != null) {
                            // channel selection
                            if (currentChannel == 0) {
                                // Channel 0 means nothing is selected yet. If the group list has
                                // entries, channel 1 is used instead, so the first expiry with 0
                                // announces channel 1.
                                if (groupList.entries != null && groupList.entries.length > 0) {
                                    currentChannel++;
                                }
                            }
                            Debugger.w(TAG_CHAN_LNG, "channelSelectTimer: check: chan=" + currentChannel);
                            GroupList.Entry entry = groupList.getEntryByChannel(currentChannel);
                            if (entry != null) {
                                callController2.notifyGroupEntry(currentChannel, entry);

                                // Digits are spoken only on these device models, or when the
                                // configuration's defaultCalleeId.use is 0.
                                if (DeviceModels.isAlpsN50() || DeviceModels.isTelo390Device() || getConfiguration4() != null && getConfiguration4().defaultCalleeId.use == 0) {
                                    // dndLock is true while channel sounds are being reloaded for
                                    // a new language. Prompts are skipped during that time.
                                    synchronized (dndLock) {
                                        if (!dndLock) {
                                            Debugger.w(TAG_CHAN_LNG, "channelSelectTimer playCurrentChannel: " + currentChannel);
                                            audioController3.playDigits(currentChannel);
                                        }
                                    }
                                }
                                // The lock is handed off and the field cleared, so a newer
                                // announcement cannot release this one early. It is released
                                // CHANNEL_ANNOUNCE_DELAY (1000 ms) later to let playback finish.
                                final PowerManager.WakeLock lock = wakeLock;
                                wakeLock = null;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        releaseAnnouncementLock(lock);
                                    }
                                }, CHANNEL_ANNOUNCE_DELAY);
                            }
                        } else {
                            Debugger.w(TAG_CHAN_LNG, "Don't have group list yet. Ignore channel selection");
                        }
                    }
                });
            }
        };
        ExpirableTask languageTimer = new ExpirableTask() {

            @Override
            public void expired() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (dndLock) {
                            if (!dndLock) {
                                // The modulo keeps the index inside the array even if
                                // languageIndex ever exceeds it. For example, with 2 languages,
                                // index 3 maps to 1.
                                Debugger.w(TAG_CHAN_LNG, "languageSelectTimer playCurrentLanguage: " + supportedLanguages[languageIndex % supportedLanguages.length]);
                                audioController3.playLanguageSelected(supportedLanguages[languageIndex % supportedLanguages.length]);
                            }
                        }

                        // Same hand-off as for the channel timer, but the lock is held 500 ms
                        // after the language prompt is queued.
                        final PowerManager.WakeLock lock = wakeLock;
                        wakeLock = null;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                releaseAnnouncementLock(lock);
                            }
                        }, 500L);
                    }

                });
            }
        };

        // update the internal values and give audible feedback
        void nextChannel() {
            if (getClientState() == 0) {
                return;
            }
            // The channel stays within 1..getChannelCount(). At either end the value is not
            // changed, but the announcement still restarts, so the current channel is spoken
            // again.
            if (currentChannel < getChannelCount()) {
                // submit is called before the value changes, so a pending selection timer fires
                // now for the previous channel. The new value then gets its own timer from
                // startChannelAnnouncement.
                getSessionManager().submit(channelTimer);
                currentChannel++;
            }
            startChannelAnnouncement();
        }

        // update the internal values and give audible feedback
        void previousChannel() {
            if (getClientState() == 0) {
                return;
            }
            if (currentChannel > 1) {
                getSessionManager().submit(channelTimer);
                currentChannel--;
            }
            startChannelAnnouncement();
        }

        // update the internal value and give audible feedback
        void selectChannel(int channel) {
            // Out-of-range values, including 0 and negatives, are ignored without any
            // announcement.
            if (channel <= 0 || channel > getChannelCount()) {
                return;
            }
            getSessionManager().submit(channelTimer);
            currentChannel = channel;
            startChannelAnnouncement();
        }

        // this method can be used to remind about a channel
        void startChannelAnnouncement() {
            Debugger.i(TAG_CHAN_LNG, "Start announce channel");
            // Any earlier announcement lock is released before a new one replaces it, so at most
            // one announcement lock is held here.
            releaseAnnouncementLock(wakeLock);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ESChat:PlayChannelSelectedWakeLock");
            wakeLock.acquire();

            // Rescheduling restarts the 500 ms delay, so fast repeated key presses result in a
            // single selection once the keys go quiet.
            alarmScheduler.schedule(channelTimer, CHANNEL_TIMER_DELAY);
        }

        private void startLanguageAnnouncement() {
            Debugger.i(TAG_CHAN_LNG, "Start announce language");
            releaseAnnouncementLock(wakeLock);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ESChat:PlayLanguageSelectedWakeLock");
            wakeLock.acquire();
            // Language changes settle after a shorter 250 ms delay.
            alarmScheduler.schedule(languageTimer, LANGUAGE_TIMER_DELAY);
        }

        /**
         * Null or already released locks are ignored, so this is safe to call more than once on
         * the same lock.
         */
        private void releaseAnnouncementLock(PowerManager.WakeLock lock) {
            if (lock != null && lock.isHeld()) {
                Debugger.i(TAG_CHAN_LNG, "Release wakeLock " + lock);
                lock.release();
            }
        }

        @Override
        public void onReleased() {
            // On that model, with audio ready and no active call, the channel key cycles languages
            // instead of channels. On other models the Telo390 check decides between channel
            // stepping and action selection.
            if (DeviceModels.isAlpsN50() && audioReady && !callController.hasActiveCalls()) {
                // Steps backwards with wrap-around. With {"en","es"}, index 0 becomes 1.
                if (languageIndex > 0) {
                    languageIndex--;
                } else {
                    languageIndex = supportedLanguages.length - 1;
                }

                Debugger.i(TAG_CHAN_LNG, "language selected: " + supportedLanguages[languageIndex]);

                startLanguageAnnouncement();
            } else if (!DeviceModels.isTelo390()) {
                previousChannel();
            } else {
                actionController.confirmSelection();
            }
        }

        @Override
        public void onPressed() {
            if (DeviceModels.isAlpsN50() && audioReady && !callController.hasActiveCalls()) {
                // Steps forwards with wrap-around. With 2 languages, index 1 becomes 0.
                if (languageIndex < supportedLanguages.length - 1) {
                    languageIndex++;
                } else {
                    languageIndex = 0;
                }

                Debugger.i(TAG_CHAN_LNG, "language selected: " + supportedLanguages[languageIndex % supportedLanguages.length]);

                startLanguageAnnouncement();
            } else if (!DeviceModels.isTelo390()) {
                nextChannel();
            } else {
                actionController.advanceSelection();
            }
        }

        @Override
        public void onKeyChanged(ChannelKey key, int value) {
            // Sequential keys reporting the current channel cause no reselection. Non-sequential
            // keys always reselect, even for the same value.
            if (currentChannel != value || !key.isSequential()) {
                selectChannel(value);
            }
        }
    }

    private final class ConfigListener implements ConfigManager.ConfigCallback {

        @Override
        public void onConfigLoaded(Configuration configuration) {
            updateErrorBits(0, 4);
            updateNotification();
        }

        // Builds the support message for the debug log
        @Override
        public void onEmailSupportRequested(Configuration configuration) {
            // Missing values are shown as "UNKNOWN" so the report text never contains "null" for
            // them.
            String serverName = getServerName();
            if (serverName == null) serverName = "UNKNOWN";
            String phoneNumber = getPhoneNumber();
            if (phoneNumber == null) phoneNumber = "UNKNOWN";

            String subject = (appInfo != null ? appInfo.getDebugSubject() : "Unknown Android Debug: ")
                    + (configuration != null ? (configuration.username + "@" + serverName)
                    : ("Unconfigured: Phone Number: " + phoneNumber));

            // Each state field is printed as Yes when it equals 1, No for any other value, and
            // "null" when no states are held.
            ServiceStates st = serviceStates;
            String message = "Subject: " + subject
                    + ((configuration != null)
                    ? ("\nCustomer: " + configuration.customer) : "")
                    + ((configuration != null)
                    ? ("\nDepartment: " + configuration.department) : "")
                    + "\nproductName: "
                    + ((appInfo != null) ? appInfo.getApplicationName() : "Unknown")
                    + "\nOSVersion: "
                    + Build.VERSION.RELEASE
                    + " (" + Build.VERSION.SDK_INT
                    + ")\nHardware: "
                    + Build.MANUFACTURER + " " + Build.MODEL
                    + "\nClient Version: "
                    + getVersionName() + " (" + getBuildNumber()
                    + ")\nSDK Version: "
                    + getAppVersion()
                    + "\nCore Version: "
                    + getClientId()
                    + "\nServiceStates: DnD:"
                    + ((st != null)
                    ? (st.dnd == 1 ? "Yes" : "No") : "null")
                    + ", Silent:"
                    + ((st != null)
                    ? (st.silent == 1 ? "Yes" : "No") : "null")
                    + ", Location:"
                    + ((st != null)
                    ? (st.location == 1 ? "Yes" : "No") : "null")
                    + ", DutyMode:"
                    + ((st != null)
                    ? (st.dutyMode == 1 ? "Yes" : "No") : "null")
                    + "\nLocation Providers Allowed: "
                    + getLocationProvidersAllowed()
                    + "\nLocation Providers All: "
                    + getLocationProviders()
                    + "\nMessage: Auto-generated by FK_SEND_DEBUG_LOG\n";
            emailSupport(message, true);
        }

        @Override
        public String getActivationCode() {
            return CoreService.this.getActivationCode();
        }

        @Override
        public void onConfigUpdated(Configuration config) {
            if (audioController3 != null && config != null) {
                String userTunables = config.platformUserTunables;
                TunablesOverride overrideHolder = null;
                // Overrides come from the configuration's platformUserTunables. They fall back to
                // the stored micSource setting when that string is missing or its parse returns
                // null.
                if (userTunables != null) {
                    overrideHolder = TunablesOverride.parse(userTunables);
                }

                if (overrideHolder == null) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CoreService.this);
                    overrideHolder = new TunablesOverride();
                    // The micSource preference, default 0, is carried in the version field of the
                    // override.
                    overrideHolder.version = settings.getInt("micSource", 0);
                    Debugger.i(TAG, "Create user tunables from settings, micSource=" + overrideHolder.version);
                }

                audioController3.setConfiguration(config, overrideHolder);
                audioController3.onConfigChange();
            }

            // Service states are rebuilt and pushed before the configuration is applied and the
            // notification refreshed.
            initServiceStates();
            updateCoreServiceStates(true);
            applyConfiguration();
            updateErrorBits(0, 4);
            updateNotification();
        }

        @Override
        public void onConfigDeleted() {
            stopCore(false);
        }

        @Override
        public void onProvisionDeleted(boolean destroySession) {
            // Keys are cleared only when the session is also being destroyed.
            if (mediaController != null && destroySession) {
                mediaController.clearKeys();
            }
        }

        @Override
        public void onConfigReset() {
            // A reset drops the message filter and stops any recording before the error bits and
            // notification are updated.
            if (callMonitor != null)
                callMonitor.setFilter((String) null);
            stopRecording();

            updateErrorBits(4, 0);

            // After a reset, the failure notification may be shown again.
            displayFailureNotification = true;
            updateNotification();
        }

        @Override
        public void onSettingsApplied(Configuration config, TunablesOverride tunables) {
            if (audioController3 != null) {
                audioController3.setConfiguration(config, tunables);
                audioController3.onConfigChange();
            }
            // Without a configuration, headset type 5 is used.
            audioButtonManager.setHeadsetType((config != null) ? config.headsetSoundProfile.headsetType.use : 5);
            doBluetoothButtonConnect();
            doBleButtonConnect();
        }
    }

    private final class NetworkObserver implements RealNetwork.Observer {
        private boolean enabled = true;

        @Override
        public void error(RealNetwork.Error error) {
            Debugger.e(TAG, "Network error: " + error);
        }

        @Override
        public int getNetworkType() {
            return networkType;
        }

        @Override
        public int getSignalStrength() {
            int rssi = 0;
            // RSSI comes from WifiManager only on Wi-Fi. Every other network type reports the last
            // cellular signalStrength. Any Wi-Fi lookup failure leaves 0.
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                try {
                    WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifi != null) {
                        WifiInfo info = wifi.getConnectionInfo();
                        if (info != null) {
                            rssi = info.getRssi();

                            Debugger.i(TAG, "Got WiFi RSSI=" + rssi);
                        }
                    }
                } catch (Exception e) {
                    Debugger.i(TAG, "Exception getting WiFi RSSI: " + e.toString());
                }
            } else {
                Debugger.i(TAG, "Got Cellular RSSI, type=" + networkType + ", rssi=" + signalStrength);
                rssi = signalStrength;
            }

            return rssi;
        }

        @Override
        public int getInitialResendTimeoutBoost() {
            return 1000;
        }

        @Override
        public boolean isLowerLayerUp(boolean polled) {
            // Only a polled call queries ConnectivityManager. Otherwise the last polled value, or
            // the one set through setEnabled, is returned.
            if (polled) {
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connManager == null) {
                    Debugger.e(TAG, "Could not get ConnectivityManager");
                    // If the connectivity service is unavailable, the network is treated as up
                    // rather than blocking the client.
                    return true;
                }
                NetworkInfo info = connManager.getActiveNetworkInfo();
                if (info != null) {
                    Debugger.s(TAG, "active network: " + info.toString());
                    enabled = info.isConnected();
                } else {
                    Debugger.w(TAG, "no active network");
                    enabled = false;
                }
            }
            return enabled;
        }

        public void setEnabled(boolean value) {
            enabled = value;
        }

        @Override
        public Object acquireWakeLock() {
            // Each call creates a new partial wake lock. The caller owns it and must hand it back
            // to releaseWakeLock.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ESChat:RealNetworkWakeLock");
            wakeLock.acquire();
            Debugger.i(TAG, "Acquire wakeLock " + wakeLock);
            return wakeLock;
        }

        @Override
        public void releaseWakeLock(Object object) {
            // Null or already released locks are ignored.
            if (object != null) {
                PowerManager.WakeLock lock = (PowerManager.WakeLock) object;
                if (lock.isHeld()) {
                    Debugger.i(TAG, "Release wakeLock " + object);
                    lock.release();
                }
            }
        }
    }

    private int networkType;
    private int signalStrength;

    private class PowerKeyListener implements StartStopRegistrar.StartStopListener {
        @Override
        public void onStart() {
            Debugger.i(TAG, "Destroy core because of power key off event");
            destroyCore(false);
        }

        @Override
        public void onStop() {
            // The core starts only when a polled network check reports it up and the client is not
            // already running.
            if (network.isLowerLayerUp(true) && !isClientRunning()) {
                Debugger.w(TAG, "Try to start core from power key on event");
                startCore(getActivationCode());
            } else {
                Debugger.w(TAG, "Don't start core from power key on event: "
                        + network.isLowerLayerUp(true) + " " + !isClientRunning());
            }
        }
    }

    private class PttListener implements GenericPttButton.PttListener {
        private ExpirableTask releaseTimer = new ExpirableTask() {
            @Override
            public void expired() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getClientState() != 0) {
                            Debugger.i(TAG, "expired pttKeyPressed");
                            serviceNotification.pttKeyPressed();
                        } else {
                            serviceNotification.tryAgain();
                        }
                        // Runs on the handler thread after the DELAYED_RELEASE wait. It forwards
                        // the press state captured when this listener was built, not the live
                        // button state.
                        outerService().pttController.press(pressed);
                    }
                });
            }
        };
        private boolean pressed;

        public PttListener(boolean pressed) {
            super();
            this.pressed = pressed;
        }

        @Override
        public void buttonPress() {
            // Any tunables store that is not device-specific sets featureFlag on every press or
            // release.
            if (!(audioConfigStore instanceof DeviceSpecificTunables)) {
                featureFlag = true;
            }

            // Any phone state other than idle (ringing or off-hook) makes PTT presses be ignored.
            if (getCallState2() != TelephonyManager.CALL_STATE_IDLE) {
                return; // not interested during phone call
            }

            if (DeviceModels.isAlpsN50()) {
                if (getChannelCount() <= 0) {
                    stopAudioIfIdle();
                }
            }

            if (getClientState() == 0) {
                if (getConfiguration4() == null) {
                // not provisioned yet
                    if (!getSessionManager().cancel(releaseTimer)) {
                        Debugger.i(TAG, "scheduleTimer pttKeyPressed: app not provisioned");
                        getSessionManager().schedule(releaseTimer, DELAYED_RELEASE);
                    }
                } else {
                    serviceNotification.tryAgain();
                }
            } else if (pressed && (callController == null || !callController.hasActiveCalls())) {
                // Same toggle as the unprovisioned path: scheduling only happens when no release
                // timer was pending.
                if (!getSessionManager().cancel(releaseTimer)) {
                    Debugger.i(TAG, "scheduleTimer pttKeyPressed");
                    getSessionManager().schedule(releaseTimer, DELAYED_RELEASE);
                }
            } else {
                serviceNotification.pttKeyPressed();
            }
            // In non-"pressed" mode, or while calls are active, the press goes straight to the PTT
            // state machine. Otherwise it reaches it only through releaseTimer.
            if (!pressed || (callController != null && callController.hasActiveCalls())) {
                pttController.press(pressed);
            }
        }

        @Override
        public void buttonRelease() {
            if (!(audioConfigStore instanceof DeviceSpecificTunables)) {
                featureFlag = true;
            }

            // Releasing while the delayed press is still pending runs it at once through submit,
            // so a short tap is still delivered before handleRelease.
            if (pressed && getSessionManager().cancel(releaseTimer)) {
                getSessionManager().submit(releaseTimer);
            }

            actionController.releaseAction();
            pttController.handleRelease(pressed);
        }

        final CoreService outerService() {
            return CoreService.this;
        }
    }

    private class EmergencyActionHandler implements GenericPttButton.EmergencyActionListener {
        @Override
        public void emergencyActionFired() {
            callController.onEmergencyActionFired();
        }
    }

    private class EmergencyButtonHandler implements GenericPttButton.EmergencyListener {
        @Override
        public void emergencyButtonPress() {
            actionController.triggerEmergency();
            callController.onEmergencyButtonPress();
        }

        @Override
        public void emergencyButtonRelease() {
            callController.cancelEmergencyTimer();
        }
    }

    private class OtherEventListener implements GenericPttButton.OtherEventListener {
        private ExpirableTask expirationTimer = new ExpirableTask() {
            @Override
            public void expired() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callController.hasActiveCalls()) {
                            callController.endAllCalls(2);
                        }
                    }
                });
            }
        };

        @Override
        public void otherEventFired(int event) {
            Debugger.i(TAG, "otherEventFired=" + event);
            if (event == 0) {
                if (callController.hasActiveCalls()) {
                    Debugger.i(TAG, "end all calls");
                    callController.endAllCalls(2);
                }
            } else if (event == 1) {
                // A second event 1 within 500 ms of the first cancels the pending timer and runs
                // it at once, ending active calls. It also plays the channel digits, or the busy
                // tone when the client state is 0. A single event only schedules the timer.
                if (getSessionManager().cancel(expirationTimer)) {
                    getSessionManager().submit(expirationTimer);

                    if (getClientState() != 0) {
                        audioController3.playDigits(currentChannel);
                    } else {
                        audioController3.playBusyBonk();
                    }
                } else {
                    getSessionManager().schedule(expirationTimer, 500);
                }
            } else if (event == 3) {
                audioReady = true;
                if (DeviceModels.isAlpsN50()) {
                    audioController3.playLanguageSelect();
                }
            } else if (event == 2) {
                audioReady = false;

                if (DeviceModels.isAlpsN50()) {
                    // audioRouteIndex records the language whose sounds are loaded. Sounds are
                    // reloaded only after the selection has changed.
                    if (languageIndex != audioRouteIndex) {
                        synchronized (dndLock) {
                            Debugger.e(TAG, "otherEventFired: loadChannelSounds");
                            dndLock = true;
                            audioController3.loadChannelSounds(supportedLanguages[languageIndex % supportedLanguages.length], false);
                            setLanguage2(supportedLanguages[languageIndex % supportedLanguages.length]);
                            dndLock = false;
                        }
                        // Recorded so later event 2s skip reloading until the language changes
                        // again.
                        audioRouteIndex = languageIndex;
                        audioController3.playLanguageSelect();
                        Debugger.e(TAG, "otherEventFired: playCurrentChannel: " + currentChannel);
                    }
                }
            } else if (event == 4) {
                // Event 4 gives audible feedback only when the client state is 0.
                if (getClientState() == 0) {
                    audioController3.playBusyBonk();
                }
            } else if (event == 5) {
                actionController.triggerFive();
            } else if (event == 6) {
                actionController.triggerSix();
            } else if (event == 7) {
                actionController.triggerSeven();
            } else if (event == 8) {
                actionController.triggerEight();
            } else if (event == 9) {
                actionController.triggerNine();
            }
        }
    }
}
