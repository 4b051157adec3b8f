package com.milalia.eptt.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.milalia.eptt.android.common.BasePttButtonReceiver;
import com.milalia.eptt.android.common.BasePttReceiver;
import com.milalia.eptt.android.common.ChannelKey;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.StartStopRegistrar;
import com.milalia.eptt.android.common.StringEventReceiver;
import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.common.audio.VoiceAudioController;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.security.KeyStoreHelper;
import com.milalia.eptt.android.common.location.LocationTracker;
import com.milalia.eptt.android.common.permission.PermissionHelper;
import com.milalia.eptt.android.common.satellite.SatelliteStateChecker;
import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.android.gps.location.LocationChecker;
import com.milalia.eptt.android.service.action.ActionHandler;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealPim;
import com.milalia.eptt.jcommon.recording.RealVoiceRecorder;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.client.ClientCore;
import lib.eptt.core.base.util.timer.TimerTask2;
import spcc.SpccLibrary;
import spcc.call.SpccCallController;

public class CoreService extends Service implements CoreBleManager.ScanCompleteListener {

    private static final String TAG = "SERV";

    private static final String PREFS = "eschat-prefs";

    private static final String PREF_ACTIVATION_CODE = "activationCode";
    private static final String PREF_LANGUAGE = "language";
    
    private Intent composeIntent;
    private Bundle composeBundle;
    
    private TelephonyManager telephonyManager;
    private EmergencyCallManager callController;

    private CoreBleManager bleManager;

    private boolean coreStarted2;

    private ServiceNotification serviceNotification;

    private StringEventReceiver genericPhoneReceiver2;

    private ChannelKey channelRegistry;

    private int callState;
    private int signalStrength;

    private Set<ChannelKey> buttonListeners;

    private PowerManager.WakeLock wakeLock;

    private SchedulerAccessor configManager;

    private static final long NOTIFY_ONSCREEN_INTERVAL_MILLIS = 1000 * 60 * 12;
    private Set<BasePttButtonReceiver> genericButtonReceivers;
    private long lastNotifyTime;
    private Set<BasePttReceiver> adminButtonReceivers;
    RealNetwork network;
    private RealPim pim;
    TimerScheduler alarmScheduler;
    TaskScheduler audioRouter;
    AudioController bridge;
    VoiceAudioController audioController3;
    private BluetoothListener audioCallbacks;
    private RealJsonParser jsonParser;
    LocationTracker locationProvider;
    private ConfigManager configHolder;

    private PlatformTunables audioConfigStore;

    CoreObserver callController2;

    ActionHandler actionController;

    private PlatformInfo platformInfo;
    private ServiceStates serviceStates;

    ClientCore core = null;

    ListSlots callbacks = new ListSlots();

    int attempts = 0;

    private int locationMode = 1;

    boolean callSetupPending = false;
    boolean bluetoothFlag = false;

    private MessageManager2 callMonitor = null;

    private ListManagementProxy deviceMonitor = null;

    private GroupCallDispatcher audioController = null;

    private ConversationCache callHistoryRecord = null;
    public RecordedCallPlayer recordedCallPlayer = null;
    public RealVoiceRecorder voiceRecorder = null;

    private Handler handler = new Handler();

    private Boolean dndLock = new Boolean(false);

    boolean flagV0 = false;

    private int audioFocusState = -1;

    boolean serverError = true;
    int errorBits = 1 << 2;
    boolean displayFailureNotification = true;

    private boolean audioRouted = false;
    
    private boolean pendingRecording = false;
    
    private boolean dieRequested = false;
    
    private ActivationStatus softwareValidity = ActivationStatus.SOFTWARE_VALID;

    private String bluetoothAddress = null;

    private String callerIdentity = null;

    private int currentChannel = 0;

    private boolean featureFlag = false;

    private boolean bleConnecting = false;

    boolean firstRun = true;

    private class EmergencyActionHandler implements GenericPttButton.EmergencyActionListener {

        @Override
        public void emergencyActionFired() {
            callController.onEmergencyActionFired();
        }
        
    }
    
    private class EmergencyButtonHandler implements GenericPttButton.EmergencyListener {

        @Override
        public void emergencyButtonPress() {
            actionController.onPress();
            callController.onEmergencyButtonPress();
        }

        @Override
        public void emergencyButtonRelease() {
            callController.cancelEmergencyTimer();
        }
    }

    private class PowerKeyListener implements StartStopRegistrar.StartStopListener {

        @Override
        public void onStart() {
            Debugger.i(CoreService.TAG, "Destroy core because of power key off event");
            destroyCore(false);
        }

        @Override
        public void onStop() {
            if (network.isLowerLayerUp(true) && !isClientRunning()) {
                Debugger.w(CoreService.TAG, "Try to start core from power key on event");
                startCore(getActivationCode());
            } else {
                Debugger.w(CoreService.TAG, "Don't start core from power key on event: " + network.isLowerLayerUp(true) + " " + !isClientRunning());
            }
        }
    }

    private class VolumeStore implements VoiceAudioController.VolumeStorage {

        @Override
        public void storeVolume(boolean channelHeadphones, int volInd) {
            // commit() writes synchronously, so the volume is on disk before this method returns.
            SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String key = channelHeadphones ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(key, volInd);
            edit.commit();
         }

        @Override
        public int restoreVolume(boolean channelHeadphones, int defaultValue) {
            SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String key = channelHeadphones ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            int cachedValue = prefs.getInt(key, defaultValue);
            return cachedValue;
        }
    }

    private void setSatelliteMode(boolean connecting) {
        Debugger.i(TAG, "setSatelliteMode: " + connecting);
        bleConnecting = connecting;
        if (connecting) {
            // On the satellite link the core gets fixed state and level values and network type
            // 99/99. On leaving it, the type comes back from the active network, and stays
            // unchanged if there is none.
            core.setState(10000);
            core.setLevel(15000);

            flagV0 = true;
            setNetworkType(99, 99);
        } else {
            core.setState(0);
            core.setLevel(0);

            flagV0 = false;
            ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = null;
            if (conman != null) info = conman.getActiveNetworkInfo();
            if (info != null) {
                setNetworkType(info.getType(), info.getSubtype());
            }
        }
        // The core is disconnected after every mode switch, so it reconnects with the new network
        // settings.
        core.disconnect();
    }

    void setDutyMode(int mode) {
        // The states are saved before dutyMode changes, so the stored copy keeps the old mode
        // until updateCoreServiceStates saves again.
        if (getActivationCode() != null) {
            ServiceStatePrefs.saveStates(this, getActivationCode(), serviceStates);
        }
        
        serviceStates.dutyMode = mode;
        
        Configuration conf = configHolder.getConfig();
        
        if (conf != null) {
            boolean[] opts = conf.featureKeys;
            // Duty mode drives location only when key 10 is set or key 9 is clear; otherwise
            // locationMode is left as it is.
            if (opts[10] || !opts[9]) {
                locationMode = (mode == 1) ? 1 : 0;
            }
        }
        
        // Location setup and the state push are posted to the handler, so they run on the
        // handler's thread after this call returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                createLocation();
                updateCoreServiceStates(true);
            }
        });
    }

    void startCore(String code) {
        Debugger.i(TAG, "startCore");
        // The code is checked before any state changes, so an invalid code leaves the stored code
        // and software validity as they were.
        if (!Helpers.isStringValidActivationCode(code)) {
            callController2.error(45, "invalid activation code");
            return;
        }
        
        storeLogcatFile("logcat-startcore.txt");
        
        softwareValidity = ActivationStatus.SOFTWARE_VALID;
        
        if (audioController3 != null) {
            audioController3.waitForInit();
        }

        configHolder.getConfig();

        setActivationCode(code);

        // If provisioning info is already stored, registration runs directly; a login with the
        // provision URL happens only when none is stored.
        if (configHolder.getProvisionInfo() != null) {
            doRegister();
        } else {
            bluetoothFlag = false;

            initRecentsDatabase();
            initRecording();

            core.login(getMetaDataString("provisionUrl"),
                    getMetaDataString("brandedDomain"),
                    code.toUpperCase(Locale.getDefault()),
                    platformInfo,
                    serviceStates);
            core.setCallback(voiceRecorder);
        }
      
    }

    void setPttState(int state) {
        audioFocusState = state;
    }
    
    public void  setAudioRouted(boolean s) {
        this.audioRouted = s;
    }

    void setImplicitDnd(boolean dnd) {
        int old = attempts;
        Debugger.w(TAG, "setImplicitDnd: oldImplicitDnd=" + old + ", suspended=" + dnd);
        if (!dnd) {
            updateImplicitDnd(getAudioRouter().getRingerMode());
        } else if (old != (dnd?1:0)) {
            setImplicitDndValue(dnd ? 1 : 0);
        }
    }

    boolean hasRequest(RequestListener listener) {
        return callController2.hasListener(listener);
    }

    /**
     * This removes the listener even though the name says queue; removeRequest below adds it.
     */
    void queueRequest(RequestListener listener) {
        callController2.removeListener(listener);
    }

    public void setPttEnabled(boolean enabled) {
        pendingRecording = enabled;
    }

    void shutdownCoreCallbacks() {
        if (bleManager != null) {
            bleManager.connectIfNeeded();
        }
    }

    void setProvisioned(boolean data) {
        configHolder.deleteProvisionConfig(data);
    }

    protected void destroyCore(boolean die) {
        Debugger.i(TAG, "destroyCore, die=" + die);
        // Error state is reset to its starting values: serverError true and only bit 2 set in
        // errorBits, the same as at construction.
        serverError = true;
        errorBits = 1 << 2;

        cancelNotifications();

        if (callController != null) {
            callController.clearActiveCalls();
        }

        deviceMonitor = null;
        audioController = null;
        callMonitor = null;
        callHistoryRecord = null;

        dieRequested = die;

        if (audioController3 != null) {
            audioController3.setMode(0);
        }

        // Only a running core can be de-registered; otherwise shutdown() runs at once below.
        if (core != null && core.isRunning()) {
            int ss = core.getStatus();
            // For statuses 4 to 8 the core is left to de-register with the server, and shutdown()
            // waits for the ack or for the 7-second timer. Every other status is torn down at
            // once.
            switch (ss) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // Schedule a fallback timeout to cleanup in case we lose
                    // the de-registration ack.
                    alarmScheduler.schedule(new TimerTask2() {
                        @Override
                        public void expired() {
                            // The timer only cleans up if a die was requested and the core still
                            // exists, so a later destroyCore(false) or a nulled core turns it into
                            // a no-op.
                            if (dieRequested && core != null) {
                                Debugger.w(TAG, "De-register timer expired. Cleanup.");
                                shutdown();
                            }
                        }
                    }, 7000L);
                    core.setEnabled(true);
                    break;
                default:
                    core.setEnabled(false);
                    shutdown();
                    break;
            }
        } else {
            shutdown();
        }

        // The core and the call manager are dropped only when dying. A plain destroy keeps them so
        // startCore can log in again on the same core.
        if (dieRequested) {
            callController = null;
            core = null;
        }

        callbacks.clear();
        if (callController2 != null) {
            callController2.reset();
        }
    }

    void clearComposeMessageContext() {
        Debugger.i(TAG, "clearComposeMessageContext");
        composeIntent = null;
        composeBundle = null;
    }

    void createMessageManager() {
        Configuration conf = configHolder.getConfig();
        
        if (core != null && core.getMessageHandler() != null) {
            if (callSetupPending && callMonitor == null && conf != null && conf.username != null) {
                if (audioConfigStore.useHardwareKeys) {
                    boolean addToList;
                    // The messages database key is made on first use. addToList tells the manager
                    // whether the key is new.
                    if (!KeyStoreHelper.hasKey("MESSAGES_KEY")) {
                        KeyStoreHelper.storeKey(KeyStoreHelper.generatePassword(), "MESSAGES_KEY");
                        addToList = true;
                    } else {
                        addToList = false;
                    }
                    String dbPass = KeyStoreHelper.retrieveKey("MESSAGES_KEY");
                    // If the key cannot be read, no message manager is created and the next call
                    // tries again.
                    if (dbPass != null) {
                        callMonitor = new MessageManager2(this, alarmScheduler, getActivationCode(), dbPass, addToList);
                        callMonitor.setFilter(conf.username);
                    } else {
                        Debugger.e(TAG, "error getting messages db password");
                    }
                } else {
                    callMonitor = new MessageManager2(this, alarmScheduler, getActivationCode());
                    callMonitor.setFilter(conf.username);
                }
            }
            // The purge runs whenever the core has a message handler, even if no manager was
            // created.
            purgeOldMessages();
        }
        Debugger.i(TAG, "createMessageManager: cmm=" + callMonitor + " mm=" + (core != null ? core.getMessageHandler() : null) + ", allowed=" + callSetupPending);
    }

    private String formatStatusLine(String permission) {
        return "\n " + permission + ": " + PermissionHelper.checkPermission(this, permission);
    }

    protected void updateErrorBits(int n, int mask) {
        // The mask is cleared before n is set, so bits in both take the value from n. For example,
        // errorBits 0x4 with n 0x1 and mask 0x4 gives 0x1. The log prints errorBits in decimal
        // after the "0x" prefix.
        errorBits &= ~mask; // clear
        errorBits |= n; // set
        Debugger.i(TAG, "updateErrorBits: 0x" + errorBits + ", set 0x" + Integer.toHexString(n) + ", clear 0x" + Integer.toHexString(mask));
    }
  
    protected void cancelNotifications() {
        Debugger.i(TAG, "Cancel Notifications");
        NotificationManager man = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        man.cancel(1);
        man.cancelAll();
    }
    
    private void setLanguage2(String language) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREF_LANGUAGE, language);
        edit.commit();
    }

    void removeRequest(RequestListener listener) {
        callController2.addListener(listener);
    }

    void createSessionMonitor() {
        Configuration conf = configHolder.getConfig();

        if (core != null && core.getFloorControl() != null && audioController == null
                && conf != null && conf.featureKeys[1]) {
            audioController = new GroupCallDispatcher(this);
        }
    }

    void selectGroup(GroupList.Entry entry) {
        core.selectGroup(entry);
    }

    void setDndStates(DndState[] targets) {
        core.setDndStates(targets);
    }

    boolean endCall3() {
        boolean success = false;
        try {
            if (!DeviceModels.isSonimXpPremium()) {
                // On Android P and later, TelecomManager.endCall is used, and success stays false
                // even when the call ends. Earlier versions reach ITelephony by reflection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Debugger.i(TAG, "Use TelecomManager to end call");
                    TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                    if (tm != null) {
                        tm.endCall();
                    }
                } else {
                    Debugger.i(TAG, "Use ITelephony to end call");
                    Class c = Class.forName(telephonyManager.getClass().getName());
                    Method m = c.getDeclaredMethod("getITelephony");
                    m.setAccessible(true);
                    ITelephony telephonyService = (ITelephony) m.invoke(telephonyManager);
                    success = telephonyService.endCall();
                }
            } else {
                Debugger.i(TAG, "Use Sonim API to end call");
                SpccLibrary spcc = SpccLibrary.getInstance(this);
                SpccCallController callfeature = (SpccCallController) spcc.createFeature(5);
                success = callfeature.endCall();
            }
        } catch (Exception e) {
            Debugger.e(TAG, "Fail: endCsCall: " + DeviceModels.isSonimXpPremium() + ", " + e);
        }

        return success;
    }

    private void purgeOldMessages(int hours) {
        // Any pending expiry timer is cancelled first, so each call leaves at most one hourly
        // check scheduled.
        if (alarmScheduler != null) {
            alarmScheduler.cancel(expiryListener);
        }

        // A negative hours value turns off both purging and rescheduling, because the timer was
        // cancelled above and is not scheduled again.
        if (getCallHistoryRecord() != null && recordedCallPlayer != null && hours >= 0) {
            TypedCallHistEntry[] entries = getCallHistoryRecord().getConversations();
            
            // The cutoff is measured in milliseconds, and entry timestamps are in seconds, hence
            // the *1000 below. For hours = 24 the cutoff is now minus 86,400,000 ms. The 60L keeps
            // the product in long.
            long oldest = System.currentTimeMillis() - (hours * 60L * 60 * 1000);
            
            if (entries != null) {
                for (TypedCallHistEntry e : entries) {
                    if (e != null && (e.timestamp * 1000L) < oldest) {
                        deleteTalkBurstsForCall(e);
                    }
                }
            }
            checkRecordingStorage();
            
            // check every hour
            if (alarmScheduler != null) {
                alarmScheduler.schedule(expiryListener, 60 * 60 * 1000L);
            }
        }
    }

    void applyConfiguration(Configuration data, boolean persist) {
        if (data == null) {
            return;
        }
        configHolder.setConfig(data, persist);
    }
    
    void disableDnd(boolean clearAll) {
        int currentAudioDevice = getAudioDeviceIndex();
        int curMode = getSilentLevel();
        Debugger.i(TAG, "disableDnd: " + currentAudioDevice + ", " + curMode);
        // clear user dnd if necessary
        if (currentAudioDevice == 1) {
            setUserDnd(0);
        }
        
        // clear implicit dnd if necessary
        if (curMode == 1) {
            attempts = 0;
        }

        // send triggers update if any changed
        if (currentAudioDevice == 1 || curMode == 1) {
            updateCoreServiceStates(true);
        }

        if (clearAll) {
            unblockAll();
        }
    }

    void applyProvision(Configuration.ProvisionInfo prov, boolean reset) {
        configHolder.setProvisionInfo(prov, reset);
    }

    void createDeviceMonitor() {
        Configuration conf = configHolder.getConfig();

        if (core != null && core.getPlatformInfo() != null && deviceMonitor == null && conf != null) {
            boolean[] opts = conf.featureKeys;
            // The list proxy is created if feature key 3 or 4 is set.
            if (opts[3] || opts[4]) {
                deviceMonitor = new ListManagementProxy(this);
            }
        }
    }

    void setDefaultCallee(List.Entry entry) {
        configHolder.setDefaultCallee(entry);
    }

    public void setCurrentChannel(GroupList.Entry entry) {
        // The channel changes only for an existing group that the user can start calls in;
        // otherwise the current channel is kept.
        if (entry != null && groupExists(entry.id, entry.name) && entry.canInitiate) {
            GroupList groups = (GroupList)callbacks.getSlot(1);
            currentChannel = groups.getChannelByEntry(entry);
            Debugger.s(TAG, "setCurrentChannel: curChan=" + currentChannel + ", " + " e=" + entry.name);
        }
    }

    protected void serviceFailureNotify(boolean startFailed) {
        boolean online = isConnectedToServer();
        Debugger.w(TAG, "serviceFailureNotify: " + startFailed + ", " + online);
        // The failure notice is shown if the start failed or the server is not reachable.
        displayFailureNotification = startFailed || !online;
        updateNotification();
    }
    
    public void startForegroundNotification(Notification note) {
        Configuration conf = configHolder.getConfig();

        startForeground(1, note);

        // When feature key 0 is set on Android O and later, the screen is turned on at most once
        // every 12 minutes (720,000 ms) when the foreground notification is posted.
        if (conf != null && conf.featureKeys[0] && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && System.currentTimeMillis() - lastNotifyTime > NOTIFY_ONSCREEN_INTERVAL_MILLIS) {
            lastNotifyTime = System.currentTimeMillis();
            mainScreenTurnOn();
        }
    }

    private static final int CALL_STATE_NONE = 0;
    private static final int CALL_STATE_IN = 1;
    private static final int CALL_STATE_OUT = 2;
    private static final int CALL_STATE_INOUT = 3;
    private static final int CALL_STATE_DORMANT = 4;

    String describeCallState(int callState) {
        switch (callState) {
        case CALL_STATE_NONE: return "NONE";
        case CALL_STATE_IN: return "IN";
        case CALL_STATE_OUT: return "OUT";
        case CALL_STATE_INOUT: return "INOUT";
        case CALL_STATE_DORMANT: return "DORMANT";
        default: return Integer.toString(callState);
        }
    }
    
    protected void setActivationCode(String code) {
        Debugger.i(TAG, "setActivationCode");
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // A null code removes the stored code. A code that fails validation after upper-casing is
        // not stored, and the old value is kept.
        if (code == null) {
            edit.remove(PREF_ACTIVATION_CODE);
        } else {
            String upperCode = code.toUpperCase(Locale.getDefault());
            if (Helpers.isStringValidActivationCode(upperCode)) {
                edit.putString(PREF_ACTIVATION_CODE, upperCode);
            }
        }
        edit.commit();
    }

    Set<String> getMetaDataKeys(String prefix) {
        // Returns null, not an empty set, when nothing matches, when the prefix is null, or when
        // the metadata cannot be read.
        Set<String> result = null;
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            Set<String> keySet = metaData.keySet();
            if (prefix != null) for (String key : keySet) {
                if (key != null) {
                    if (key.startsWith(prefix)) {
                        if (result == null) result = new HashSet<String>();
                        result.add(key);
                    }
                }
            }
        } catch (Exception e) {
            Debugger.w(TAG, "Fail getMetaDataKeys: " + prefix + ", " + e);
        }
        Debugger.i(TAG, "getMetaDataKeys: " + prefix + ": " + result);
        return result;
    }

    public void killMe(String msg) {
        Class<?> activityClass = null;

        if (callController != null) {
            activityClass = callController.getFloorControlClass();
        }

        Debugger.e(TAG, "killMe: ui=" + activityClass + ", lo=" + actionController);

        // The UI is started with FATAL extras so it can show the message; then the action handler
        // is closed.
        if (activityClass != null) {
            startActivity(new Intent(this, activityClass)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND)
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra("com.milalia.eptt.android.FATAL", true)
                    .putExtra("com.milalia.eptt.android.FATAL_MESSAGE", msg));
        }

        if (actionController != null) {
            actionController.close();
        }
    }

    void refreshOnReady(boolean settingsChanged) {
        // Check again on the state of the admin receivers
        if (settingsChanged) {
            unregisterDeviceAdminReceivers();
            createAdminGenericButtonReceivers();
        }
    }
    
    void notifySoftwareUpdate(int updateVersion, boolean watch) {
        boolean shouldNotify = false;
        
        // watch forces the notice and marks the software invalid. Otherwise the notice is shown
        // only if the version is newer than both the installed one and the last one notified,
        // which is then saved so it is not shown twice.
        if (watch || updateVersion > getPlatformInfo().softwareVersion) {
            if (watch || updateVersion > getSoftwareUpdateNotifyVersion()) {
                shouldNotify = true;
            }
        }
        if (shouldNotify) {
            if (watch) {
                softwareValidity = ActivationStatus.SOFTWARE_INVALID;
            } else {
                saveSoftwareUpdateNotifyVersion(updateVersion); 
            }
            if (serviceNotification != null) {
                serviceNotification.softwareUpdateNotify(updateVersion, watch);
                updateNotification();
            }
        }
    }

    private File getRecordingDir(String dirName) {
        return this.getDir(dirName + "-recording", MODE_PRIVATE);
    }

    public void checkRecordingStorage() {
        if (voiceRecorder != null) {
            voiceRecorder.checkStorage(true);
        }
    }

    void updateCoreServiceStates(boolean forceConnect) {
        Debugger.i(TAG, "updateCoreServiceStates: " + forceConnect + ", " + serviceStates);
        if (serviceStates == null) {
            return;
        }
        
        Configuration conf = configHolder.getConfig();
        
        boolean emergencyCallActive = (callController != null && callController.isEmergencyCallActive());
        
        // During an emergency call dnd and silent are reported as 0, so the server does not
        // suppress it.
        serviceStates.dnd = !emergencyCallActive ? getAudioDeviceIndex() : 0;
        serviceStates.silent = conf != null && conf.featureKeys[18] && !emergencyCallActive ? getSilentLevel() : 0;

        Debugger.w(TAG, "updateCoreServiceStates: dnd=" + serviceStates.dnd + ", silent=" + serviceStates.silent + ", emergencyCallActive=" + emergencyCallActive);

        // Both branches call isLocationEnabled, so the GPS check has no effect on the result.
        boolean gpsLocation = LocationChecker.isGpsEnabled(this) ? LocationTracker.isLocationEnabled(this) : LocationTracker.isLocationEnabled(this);
        Debugger.i(TAG, "location provider state: " + serviceStates.location);
        if (gpsLocation) {
            // A change in the reported location state forces a reconnect so the server sees the
            // new value.
            if (serviceStates.location != locationMode) {
                forceConnect = true;
            }
            Debugger.w(TAG, "location provider on: " + forceConnect);
            serviceStates.location = locationMode;
        } else {
            if (serviceStates.location != 0) {
                forceConnect = true;
            }
            Debugger.w(TAG, "location provider off: " + forceConnect);
            serviceStates.location = 0;
        }

        if (getActivationCode() != null) {
            ServiceStatePrefs.saveStates(this, getActivationCode(), serviceStates);
        }
        
        updateNotification();
        
        if (forceConnect && core != null) {
            int ss = core.getStatus();
            // Statuses 14, 0 and 1 are treated as unregistered, so no connect is sent. The states
            // are still saved locally above.
            switch (ss) {
            case 14:
            case 0:
            case 1:
                Debugger.i(TAG, "Not doing updateServiceStates since unregistered, ss=" + SessionState.getName(ss));
                break;
            default:
                core.connect();
                break;
            }

            if (conf != null) {
                boolean[] features = conf.featureKeys;
                // The core gets the location callback when feature key 0 is set and either
                // location mode is on or neither key 9 nor key 10 is set. The two returns mean
                // callController2.onDone() is skipped whenever a connect was forced.
                if ((!features[10] && !features[9] || locationMode != 0) && conf.featureKeys[0]) {
                    Debugger.i(TAG, "updateCoreServiceStates: registerLocation");
                    core.setCallback(locationProvider);
                    return;
                }
            }
            return;
        }

        if (callController2 != null) {
            callController2.onDone();
        }
    }

    void setImplicitDndValue(int n) {
        attempts = n;
        updateCoreServiceStates(true);
    }

    public boolean hasAvailableNetwork() {
        // Any available button listener counts; the channel registry is checked only if none is
        // available.
        if (buttonListeners != null) {
            for (ChannelKey l : buttonListeners) {
                if (l.isAvailable()) {
                    return true;
                }
            }
        }
        if (channelRegistry != null) {
            return channelRegistry.isAvailable();
        }
        return false;
    }

    void checkSatelliteState() {
        SatelliteStateChecker.check(this, network, satellites -> {
            // The mode is switched only when the reported satellite state differs from the current
            // one, which avoids needless disconnects.
            boolean stateChanged = satellites != bleConnecting;
            firstRun = false;
            if (stateChanged) {
                Debugger.w(TAG, "On Satellite with MissionLINK? " + (!satellites ? "No" : "Yes"));
                setSatelliteMode(satellites);
            } else {
                Debugger.i(TAG, "On Satellite with MissionLINK? " + (!satellites ? "No" : "Yes"));
            }
        });
    }

    void handleAuthFailure() {
        stopRecording();
        softwareValidity = ActivationStatus.AUTH_FAILURE;
    }

    public boolean groupExists(int id, String name) {
        GroupList groups = (GroupList)callbacks.getSlot(1);
        boolean result = false;
        // A positive id is looked up by id only; otherwise the name is used. With no group list,
        // the result is false.
        if (id > 0 && groups != null) {
            result = groups.getEntryById(id) != null;
        } else {
            result = name != null && groups != null && groups.getEntry(name) != null;
        }
        if (!result) Debugger.w(TAG, "groupExists: Fail: " + id + ", " + name + ", " + groups);
        return result;
    }

}
