package com.milalia.eptt.android.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import app.client.ClientCore;
import app.ptt.network.DebugLog;
import app.ptt.network.TimerService;
import com.milalia.eptt.android.common.ActiveRegistrar;
import com.milalia.eptt.android.common.ExternalPttButton;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.StringEventReceiver;
import com.milalia.eptt.android.common.audio.BeepResources;
import com.milalia.eptt.android.common.audio.HeadsetButtonHandler;
import com.milalia.eptt.android.common.audio.VoiceAudioController;
import com.milalia.eptt.android.common.location.LocationTracker;
import com.milalia.eptt.android.common.messagecache.DatabaseFileStore;
import com.milalia.eptt.android.common.messagecache.EcDsaKeyStore;
import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import com.milalia.eptt.android.common.security.KeyStoreHelper;
import com.milalia.eptt.android.common.security.SignatureHelper;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealPim;
import com.milalia.eptt.jcommon.recording.RealVoiceRecorder;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class CoreService extends Service implements CoreBleManager.ScanCompleteListener {
    private Intent composeIntent;
    private Bundle composeBundle;
    private TelephonyManager telephonyManager;
    private EmergencyCallManager callController;
    private boolean coreStarted2;
    private Object stateLock;
    private AppInfoProvider appInfo;
    private ServiceNotification serviceNotification;
    private PttStateMachine pttStateMachine;
    private NetworkObserver networkObserver;
    private PhoneStateReceiver phoneStateReceiver;
    private GsmPhoneStateListener groupSelector;
    private boolean errorIndicator;
    private HeadsetReceiver headsetReceiver;
    private StringEventReceiver genericPhoneReceiver;
    private StringEventReceiver genericPhoneReceiver2;
    private RingerModeReceiver ringerReceiver;
    private BluetoothPreferences blePrefs;
    private PowerManager powerManager;
    private NetworkListener networkListener;
    private ActiveRegistrar audioHandler;
    private int silentMode;
    private int signalStrength;
    private PowerManager.WakeLock wakeLock;
    private DatabaseFileStore audioController2;
    RealNetwork network;
    private RealPim pim;
    TimerScheduler alarmScheduler;
    private ExternalPttButton bluetoothButton;
    BiTimerProvider composeMessageHelper;
    private ComponentName receiverComponent;
    RingerModeListener ringerListener;
    private HeadsetButtonHandler audioButtonManager;
    VoiceAudioController audioController3;
    EcDsaKeyStore mediaController;
    LocationTracker locationProvider;
    private ConfigManager configHolder;
    CoreObserver callController2;
    private PlatformInfo platformInfo;
    private ServiceStates serviceStates;
    ClientCore core = null;
    ListSlots callbacks = new ListSlots();
    int attempts = 0;
    private int locationMode = 1;
    boolean featuresReceived = false;
    boolean callSetupPending = false;
    boolean bluetoothFlag = false;
    private MessageManager2 callMonitor = null;
    private ListManagementProxy deviceMonitor = null;
    private ConversationHistory callHistoryRecord = null;
    public RecordedCallPlayer recordedCallPlayer = null;
    public RealVoiceRecorder voiceRecorder = null;
    private Handler handler = new Handler();
    private Boolean dndLock = new Boolean(false);
    boolean autoNetworkRestore = true;
    boolean networkInfoKnown = false;
    private int lastErrorCode = -1;
    boolean serverError = true;
    int errorBits = 4;
    boolean displayFailureNotification = true;
    private int fallbackCallState = 0;
    private boolean audioRouted = false;
    private boolean pendingRecording = false;
    private boolean dieRequested = false;
    private ActivationStatus softwareValidity = ActivationStatus.SOFTWARE_VALID;
    private String bluetoothAddress = null;
    private String bluetoothAddress2 = null;
    private String callerIdentity = null;
    private String lastApkInfo = null;
    private int callState = 0;
    int audioMode = 1;
    private boolean featureFlag = false;
    private boolean featureMode = false;
    boolean regMap = true;

    private class HeadsetButtonListener implements HeadsetButtonHandler.ButtonListener {
        @Override
        public void buttonPress() {
            pttController.pressPtt(false);
        }

        @Override
        public void buttonRelease() {
            pttController.releasePtt(false);
        }
    }

    private class EmergencyButtonHandler implements GenericPttButton.EmergencyListener {
        @Override
        public void emergencyButtonPress() {
            actionController.onEmergencyPress();
            callController.onEmergencyButtonPress();
        }

        @Override
        public void emergencyButtonRelease() {
            callController.cancelEmergencyTimer();
        }
    }

    private class EmergencyActionHandler implements GenericPttButton.EmergencyActionListener {
        @Override
        public void emergencyActionFired() {
            callController.onEmergencyActionFired();
        }
    }

    private void doRegister() {
        Debugger.i("SERV", "doRegister");
        initRecentsDatabase();
        // Configuration is applied before network detection and provisioning so that filters, DnD
        // and duty mode are in place first.
        applyConfiguration(); // ensure config is applied before some startup steps

        // The network type is read from the active connection only once, while automatic restore
        // is on and no network info is known yet.
        if (autoNetworkRestore && !networkInfoKnown) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = null;
            if (connectivityManager != null) {
                info = connectivityManager.getActiveNetworkInfo();
            }
            if (info != null) {
                updateNetworkType(info.getType(), info.getSubtype());
            }
        }
        // The first-receive flag is cleared before provisioning, so purgeOldMessages does nothing
        // until it is set again.
        bluetoothFlag = false;
        initRecording();
        // With both a configuration and provision info the core is provisioned from the saved
        // configuration; with provision info alone it provisions from scratch; with neither
        // nothing is provisioned.
        if (configHolder.getConfig() != null && configHolder.getProvisionInfo() != null) {
            core.provisionFrom(configHolder.getConfig(), platformInfo, serviceStates, configHolder.getProvisionInfo());
        } else if (configHolder.getProvisionInfo() != null) {
            core.provision(configHolder.getProvisionInfo(), platformInfo, serviceStates);
        }

        core.setCallback(voiceRecorder);
    }

    private void dumpMetaData() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // No null check here: a null metaData throws, and the catch below logs it.
            Set<String> keyset = ai.metaData.keySet();
            Debugger.i("SERV", "Dump metdata key count=" + keyset.size());
            for (String k : keyset) {
                Object valObj = ai.metaData.get(k);
                String val = (valObj != null) ? valObj.toString() : null;
                Debugger.i("SERV", "Metadata: " + k + "=" + val);
            }
        } catch (Exception e) {
            Debugger.w("SERV", "Fail dumpMetaData: " + e);
        }
    }

    @TargetApi(23)
    private String getPackageInfoAsString() {
        String out = "\n";

        String appName;
        if (appInfo == null) {
            appName = "Unknown";
        } else {
            appName = appInfo.getApplicationName();
        }
        out += appName;
        String packageName = getPackageName();
        out += "Package: " + packageName;
        out += "\nFingerprint SHA1: " + SignatureHelper.getSignatureSha1(this);

        out += "\nDebugDir: " + TimerScheduler.getDebugDir(this);

        // ApplicationInfo: source and data dir. Metadata (manifest Values)
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            out += "\nDataDir: " + ai.dataDir;
            out += "\nSourceDir: " + ai.sourceDir;
            out += "\n\nMetadata: ";
            // metaData can be null when the manifest declares none, so it is checked here.
            if (ai.metaData != null) {
                for (String k : ai.metaData.keySet()) {
                    out += "\n " + k + " = " + ai.metaData.get(k);
                }
            }
        } catch (Exception e) {
            Debugger.w("SERV", "Fail getPackageInfoAsString: ApplicationInfo: " + e);
        }

        // Permissions and battery optimization state
        out += "\n\nPermissions:";
        out += getPermissionStatus();

        String ignoreBatteryOptimization = "N/A";
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // isIgnoringBatteryOptimizations exists only from API 23, so older devices report "N/A".
        if (Build.VERSION.SDK_INT >= 23) {
            ignoreBatteryOptimization = "" + pm.isIgnoringBatteryOptimizations(packageName);
        }
        out += "\nisIgnoringBatteryOptimizations: " + ignoreBatteryOptimization;

        // SharedPreferences: User Settings
        try {
            String keyPrefix = "User";
            SharedPreferences prefs;
            Map<String, ?> map;
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            out += "\n\n" + keyPrefix + " SharedPreferences:";
            if (prefs != null) {
                map = prefs.getAll();
                for (Map.Entry<String, ?> entry : map.entrySet()) {
                    if (entry != null) {
                        String valStr = (entry.getValue() != null) ? entry.getValue().toString() : null;
                        out += "\n " + entry.getKey() + ": " + valStr;
                    }
                }
            }
        } catch (Exception e) {
            Debugger.w("SERV", "Fail getPackageInfoAsString: User: " + e);
        }

        // SharedPreferences: Internal Settings
        try {
            String keyPrefix = "Internal";
            SharedPreferences prefs;
            Map<String, ?> map;
            prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
            out += "\n\n" + keyPrefix + " SharedPreferences:";
            if (prefs != null) {
                map = prefs.getAll();
                for (Map.Entry<String, ?> entry : map.entrySet()) {
                    if (entry != null) {
                        String valStr = (entry.getValue() != null) ? entry.getValue().toString() : null;
                        out += "\n " + entry.getKey() + ": " + valStr;
                    }
                }
            }
        } catch (Exception e) {
            Debugger.w("SERV", "Fail getPackageInfoAsString: Internal: " + e);
        }

        out += "\n";
        return out;
    }

    private String getLanguage2() {
        // Shared Prefs Internal
        SharedPreferences prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
        // An empty commit runs before the read; the language defaults to "en" when none is stored.
        prefs.edit().commit();
        String external = prefs.getString("language", "en");
        return external;
    }

    private String[] getAudioTones() {
        String[] BeepFileNames = BeepResources.getBeepFileNames();

        // Manifest metadata may replace the floor-deny and new-message tones in the default tone
        // table, at the index given by each tone's ordinal.
        String floorDenyName = getMetaDataString("floorDenyTone");
        if (floorDenyName != null) {
            BeepFileNames[VoiceAudioController.Tone.FLOOR_DENY.ordinal()] = floorDenyName;
        }

        String imNotification = getMetaDataString("rxNewMessageTone");
        if (imNotification != null) {
            BeepFileNames[VoiceAudioController.Tone.CUSTOM_TONE.ordinal()] = imNotification;
        }

        return BeepFileNames;
    }

    private void initDutyMode() {
        // Load states for user
        if (getActivationCode() != null && ServiceStatePrefs.hasStates(this, getActivationCode())) {
            ServiceStatePrefs.loadStates(this, getActivationCode(), serviceStates);
        } else {
            // None, initial states
            serviceStates.dutyMode = 1;
            serviceStates.location = 1;
        }
        Configuration userConfig = configHolder.getConfig();

        boolean featureDutyStatus = false;
        boolean featureLocation = false;
        if (userConfig != null) {
            featureDutyStatus = userConfig.featureKeys[10];
            featureLocation = userConfig.featureKeys[9];
        }
        // Enforce when features not set
        if (!featureDutyStatus) {
            serviceStates.dutyMode = 1;
        }
        // Location is forced on whenever the location feature is off, or when duty status is
        // enabled and the user is on duty (dutyMode 1), so location always follows on-duty.
        if (!featureLocation || (featureDutyStatus && serviceStates.dutyMode == 1)) {
            // Tied to Onduty
            serviceStates.location = 1;
        }

        // User state from service states
        if (featureDutyStatus) {
            // Override location feature
            locationMode = (serviceStates.dutyMode == 1) ? 1 : 0;
        } else if (featureLocation) {
            // Single location feature
            locationMode = serviceStates.location;
        } else {
            locationMode = 1;
        }

        Debugger.i("SERV", "Init DutyMode=" + serviceStates.dutyMode + ", Location=" + serviceStates.location + ", userLocation=" + locationMode);
    }

    private boolean initRecording() {
        Configuration configHolder = this.configHolder.getConfig();
        int lifetime = -1;
        if (configHolder != null) {
            lifetime = configHolder.featureKeyInts[6];
        }
        boolean feature = false;
        if (configHolder != null && configHolder.featureKeys[13]) {
            feature = configHolder.featureKeys[13];
        }
        String identity = getActivationCode();

        Debugger.i("SERV", "initRecording: " + lifetime + ", " + feature + ", " + identity);
        // Recording needs a positive storage lifetime, feature key 13 and an activation code; if
        // any is missing no recorder is created and false is returned.
        if (lifetime > 0 && feature && identity != null) {
            File recordingDir = getRecordingDir(identity);
            voiceRecorder = new RealVoiceRecorder(recordingDir);
            // Storage hours come from the same feature int 6 used for the lifetime, for example 24
            // keeps recordings for 24 hours.
            voiceRecorder.setStorageHours(configHolder.featureKeyInts[6]);
            recordedCallPlayer = new RecordedCallPlayer(recordingDir, audioController3, mediaController);
            if (lifetime > 0) {
                purgeRecordings(lifetime);
            }
            return true;
        }
        return false;
    }

    private void initServiceStates() {
        Configuration configHolder = this.configHolder.getConfig();
        // All four states are zeroed first so that nothing from a previous user survives when the
        // activation code has no saved states.
        serviceStates.dnd = 0;
        serviceStates.silent = 0;
        serviceStates.location = 0;
        serviceStates.dutyMode = 0;

        // Reload
        if (getActivationCode() != null) {
            ServiceStatePrefs.loadStates(this, getActivationCode(), serviceStates);
        } else {
            serviceStates.dnd = 0;
        }

        Debugger.i("SERV", "initServiceStates: getServiceStates: " + serviceStates.dnd + ", " + serviceStates.silent + ", " + serviceStates.location + ", " + serviceStates.dutyMode + ", " + configHolder);

        // Global states are layered over the per-user states loaded above, and the merged result
        // is written back under the activation code.
        ServiceStatePrefs.loadGlobalStates(this, serviceStates);
        // Update user
        if (getActivationCode() != null) {
            ServiceStatePrefs.saveStates(this, getActivationCode(), serviceStates);
        }

        Debugger.i("SERV", "initServiceStates: getPrevServiceStates: " + serviceStates.dnd + ", " + serviceStates.silent + ", " + serviceStates.location + ", " + serviceStates.dutyMode + ", " + configHolder);

        initDutyMode();

        // Silent level is only kept when feature key 18 is set; otherwise silent is reset to 0
        // here, after initDutyMode, and the result is saved below.
        serviceStates.silent = (configHolder != null && configHolder.featureKeys[18]) ? getSilentLevel() : 0;

        // Update user
        if (getActivationCode() != null) {
            ServiceStatePrefs.saveStates(this, getActivationCode(), serviceStates);
        }

        Debugger.i("SERV", "initServiceStates: " + serviceStates.dnd + ", " + serviceStates.silent + ", " + serviceStates.location + ", " + serviceStates.dutyMode + ", " + configHolder);
    }

    private boolean isEmulator() {
        return "google_sdk".equals(Build.PRODUCT) || "generic".equals(Build.PRODUCT);
    }

    private boolean isWifiWithoutNetwork() {
        WifiManager mng = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (mng != null) {
            boolean isWifiEnabled = mng.isWifiEnabled();
            if (isWifiEnabled) {
                WifiInfo info = mng.getConnectionInfo();
                if (info != null && info.getNetworkId() == -1) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isDeviceRooted() {
        return KeyStoreHelper.isSigningKeyPresent();
    }

    private boolean loadVpKey() {
        boolean keyPresent = false;

        if (mediaController != null) {
            Debugger.i("SERV", "load vp key");
            try {
                // If the stored key can't be loaded, a new key is generated; if that also fails,
                // the key store is destroyed and false is returned.
                keyPresent = mediaController.loadKey();
            } catch (Exception e) {
                Debugger.e("SERV", "Failed to load VP key: " + e.toString());
                keyPresent = false;
            }
            if (keyPresent) {
                return true;
            } else {
                Debugger.i("SERV", "could not read key. try to make new one");

                try {
                    if (mediaController.generateAndSaveKey()) {
                        return true;
                    } else {
                        Debugger.e("SERV", "could not generate and save key");
                    }
                } catch (Exception e) {
                    DebugLog.exception(e);
                }
                KeyStoreHelper.destroy();
            }
        } else {
            Debugger.i("SERV", "no vp");
        }
        return false;
    }

    boolean isRegistered() {
        return audioMode == 2;
    }

    boolean isFeatureFlagSet() {
        return featureFlag;
    }

    public void stopCoreClient() {
        if (core != null) {
            core.stopClient();
        }
    }

    protected void mainScreenTurnOn() {
        Debugger.i("SERV", "mainScreenTurnOn: " + (wakeLock != null ? wakeLock.isHeld() : null));
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The lock is created once and then reused; ON_AFTER_RELEASE keeps the screen on for a
            // while after release.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "eptt:CoreServiceWakeLock");
        }
        if (wakeLock != null) {
            // Synchronising on the lock object keeps the held check and acquire or release from
            // interleaving with undoMainScreenTurnOn.
            synchronized (wakeLock) {
                if (!wakeLock.isHeld()) {
                    // The lock is acquired with a 1000 ms timeout, and a 2000 ms timer also
                    // releases it, so the lock is always released even if one path does not run.
                    wakeLock.acquire(1000L);
                    TimerService.TimerTask2 task = new TimerService.TimerTask2() {
                        @Override
                        public void expired() {
                            undoMainScreenTurnOn();
                        }
                    };
                    alarmScheduler.schedule(task, 2000L);
                }
            }
        }
    }

    boolean applyConfiguration() {
        Configuration userConfig = configHolder.getConfig();

        // Returns false and does nothing until both a configuration and a core exist.
        if (userConfig != null && core != null) {
            DebugLog.setFilter(userConfig.featureKeyInts[5]);
            if (callMonitor != null) {
                callMonitor.setFilter(userConfig.username);
            }
            // Location setup is posted to the handler rather than run inline on the calling
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    createLocation();
                }
            });
            // Implicit DnD follows the ringer mode only when feature key 18 is set and an audio
            // router exists; otherwise DnD is turned off.
            if (userConfig.featureKeys[18] && getAudioRouter() != null) {
                updateImplicitDnd(getAudioRouter().getRingerMode());
            } else {
                disableDnd(false);
            }
            audioButtonManager.setHeadsetType(userConfig.headsetSoundProfile.headsetType.use);
            doBluetoothButtonConnect();
            doBleButtonConnect();
            applyDutyMode();
            purgeOldMessages();
            // When recording is not set up the recorder is stopped, and voiceRecorder is then
            // passed to the core as its callback.
            if (!initRecording()) {
                stopRecording();
            }
            core.setCallback(voiceRecorder);
            configHolder.applyDisplayName(userConfig);
            return true;
        }
        return false;
    }

    @TargetApi(28)
    boolean processSuspensionState() {
        boolean isSuspended = false;

        // Package suspension can only be checked on API 28 and later; on older devices this always
        // returns false and DnD is left unchanged.
        if (Build.VERSION.SDK_INT >= 28) {
            isSuspended = getPackageManager().isPackageSuspended();
            Debugger.w("SERV", "processSuspensionState: suspended=" + isSuspended + ", extras=" + getPackageManager().getSuspendedPackageAppExtras());
            if (isSuspended) {
                if (callController != null && callController.hasActiveCalls()) {
                    Debugger.w("SERV", "processSuspensionState: endAllCalls");
                    // Active calls are ended before DnD is applied so that a suspended package
                    // keeps no call open.
                    callController.endAllCalls(14);
                }
            }
            setImplicitDnd(isSuspended);
        }
        return isSuspended;
    }

    void purgeOldMessages() {
        Configuration userConfig = configHolder.getConfig();
        Debugger.i("SERV", "purgeOldMessages: mm=" + callMonitor + ", allowed=" + callSetupPending + ", firstRx=" + bluetoothFlag + ", purgeTime=" + (userConfig != null ? Integer.valueOf(userConfig.featureKeyInts[4]) : null));
        // Old messages are only purged once messaging is allowed, the first receive has happened
        // and feature int 4 gives a positive purge time.
        if (callMonitor != null && callSetupPending && bluetoothFlag && userConfig != null && userConfig.featureKeyInts[4] > 0) {
            callMonitor.purgeOldMessages((long) userConfig.featureKeyInts[4]);
        }
    }

    void refreshStatus() {
        if (locationProvider != null) {
            locationProvider.onSuspend();
        }
    }

    protected void stopHeartbeat() {
        if (audioController2 != null) {
            audioController2.stop();
        }
    }

    void resumeComposeMessageContext() {
        Debugger.i("SERV", "resumeComposeMessageContext: " + composeIntent);
        // The saved compose intent is started once and then cleared, so a later resume does
        // nothing.
        if (composeIntent != null) {
            startActivity(composeIntent, composeBundle);
            composeIntent = null;
            composeBundle = null;
        }
    }

    void suspendProvisioning() {
        configHolder.saveConfig();
    }

    void resumeProvisioning() {
        configHolder.saveConfigIfDirty();
    }

    void restartRegistration() {
        configHolder.saveProvisionConfigIfDirty();
    }

    void setServerBusy() {
        softwareValidity = ActivationStatus.SERVER_BUSY;
    }

    @SuppressLint("DefaultLocale")
    protected void startCore() {
        Debugger.i("SERV", "startCore");
        storeLogcatFile("logcat-startcore.txt");
        softwareValidity = ActivationStatus.SOFTWARE_VALID;
        if (audioController3 != null) {
            audioController3.waitForInit();
        }
        configHolder.getConfig();
        if (configHolder.getProvisionInfo() != null) {
            doRegister();
        }
    }

    void startCoreWithProvisionConfig() {
        Debugger.i("SERV", "startCore with provisionConfig");
        storeLogcatFile("logcat-startcore.txt");
        softwareValidity = ActivationStatus.SOFTWARE_VALID;
        if (audioController3 != null) {
            audioController3.waitForInit();
        }
        configHolder.getProvisionInfo();
        doRegister();
    }

    public boolean isMapFeatureEnabled() {
        Configuration config = configHolder.getConfig();
        if (config == null) {
            return false;
        }
        Debugger.i("SERV", "getFeatureLocationOrMap: " + config.featureKeys[0] + ", " + config.featureKeys[1]);

        return (getFeatureLocation() && (config.featureKeys[0] || config.featureKeys[1]));
    }

    void stopCoreRun() {
        Debugger.i("SERV", "stopCore");
        callHistoryRecord = null;
        // The core is only disabled while it runs; the recent call record is always dropped.
        if (core.isRunning()) {
            core.setEnabled(false);
        }
    }

    boolean getFeatureMessaging() {
        Debugger.i("SERV", "getFeatureMessaging: " + featuresReceived + ", " + callSetupPending);
        return featuresReceived && callSetupPending;
    }

    void unblockAll() {
        ArrayList<DndState> updates = new ArrayList<DndState>(0);
        // Slot 0 holds the contact list and slot 1 holds the group list; the casts below rely on
        // that.
        for (List.Entry cl : ((ContactList) callbacks.getSlot(0)).entries) {
            if (cl.isBlocked()) {
                updates.add(new DndState(cl, false));
            }
        }
        for (List.Entry cl : ((GroupList) callbacks.getSlot(1)).entries) {
            if (cl.isBlocked()) {
                updates.add(new DndState(cl, false));
            }
        }
        // setDndStates is only called when at least one entry was blocked.
        if (updates.size() > 0) {
            Debugger.i("SERV", "unblockAll: " + updates.size());
            DndState[] array = updates.toArray(new DndState[updates.size()]);
            setDndStates(array);
        }
    }

    int getProcessingState() {
        return fallbackCallState;
    }

    protected void undoMainScreenTurnOn() {
        Debugger.i("SERV", "undoMainScreenTurnOn: " + (wakeLock != null ? wakeLock.isHeld() : null));
        if (wakeLock != null) {
            synchronized (wakeLock) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    int getSilentLevel() {
        return attempts;
    }

    /**
     * Tears the service down only when a stop was requested; otherwise it only rechecks the
     * network.
     */
    synchronized void shutdown() {
        if (dieRequested) {
            Debugger.w("SERV", "EPTT core service going away");
            if (locationProvider != null) {
                locationProvider.forceStop();
                locationProvider = null;
            }
            if (bluetoothButton != null) {
                bluetoothButton.stop();
                bluetoothButton = null;
            }
            if (audioController3 != null) {
                audioController3.release();
            }

            alarmScheduler.cancelAll();
            cleanup();
            stopSelf();
            // The core reference and the request flag are cleared last, so a second call does
            // nothing until a new stop is requested.
            core = null;
            dieRequested = false;
        } else {
            checkNetworkStatus();
        }
    }

    boolean isConnected() {
        return callController2.allListenersReady();
    }

    void updateRegistration() {
        configHolder.updateConfigFromSettings();
    }

    int getLastErrorCode() {
        return lastErrorCode;
    }

    void refreshCoreServiceStates() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                createLocation();
                updateCoreServiceStates(false);
            }
        });
    }

    ListManagementProxy getCallState() {
        return deviceMonitor;
    }

    void updateNotification() {
        if (serviceNotification != null) {
            boolean isLowerLayerUp = false;
            // The lower layer counts as up when the network reports it, or when Wi-Fi is not
            // enabled but unassociated.
            if (network != null && network.isLowerLayerUp(false) || !isWifiWithoutNetwork()) {
                isLowerLayerUp = true;
            }

            Debugger.i("SERV", "Update Notification: serverError: " + serverError + ", lowerLayerUp: " + isLowerLayerUp + ", errorBits: 0x" + Integer.toHexString(errorBits) + ", display: " + displayFailureNotification);
            ServiceNotification.Status status = ServiceNotification.Status.NORMAL;
            // Error status takes priority over DnD: any server error, a down lower layer or
            // nonzero errorBits shows an error when failure display is on.
            if (displayFailureNotification && (serverError || !isLowerLayerUp || errorBits > 0)) {
                Debugger.i("SERV", "set error status icon");

                status = ServiceNotification.Status.ERROR;
            } else if (getDndState() == 1
                    || getSilentLevel() == 1) {
                // During an active emergency call the status stays NORMAL even if DnD or silent is
                // set.
                if (callController != null && callController.isEmergencyCallActive()) {
                    // do not switch emergency call to silent until its actually terminated
                } else {
                    Debugger.i("SERV", "set dnd status icon");
                    status = ServiceNotification.Status.DND;
                }
            }
            serviceNotification.statusUpdate(status, serviceStates.dutyMode);
        } else {
            Debugger.e("SERV", "serviceNotification is null");
        }
    }

    boolean takeFirstRxFlag() {
        // Reads and clears the flag in one step, so only the first caller after it is set sees
        // true.
        boolean x = coreStarted2;
        coreStarted2 = false;
        return x;
    }
}
