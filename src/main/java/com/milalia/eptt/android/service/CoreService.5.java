package com.milalia.eptt.android.service;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealPim;
import com.milalia.eptt.jcommon.recording.RealVoiceRecorder;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;
import app.client.ClientCore;
import app.ptt.network.DebugLog;
import app.ptt.network.LocationProvider;
import com.milalia.eptt.android.aosp.location.RealLocation;
import com.milalia.eptt.android.gps.location.LocationChecker;
import com.milalia.eptt.android.common.location.LocationTracker;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.BasePttReceiver;
import com.milalia.eptt.android.common.BaseFilterReceiver;
import com.milalia.eptt.android.common.ExternalPttButton;
import com.milalia.eptt.android.service.NetworkListener;
import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.common.ToggleHost;
import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.android.common.audio.VoiceAudioController;
import com.milalia.eptt.android.common.audio.HeadsetButtonHandler;
import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import java.net.InetAddress;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class CoreService extends Service implements CoreBleManager.ScanCompleteListener {
    private static boolean checkingKeyStore = false;
    ClientCore core = null;
    ListSlots callbacks = new ListSlots();
    private AudioController bridge;
    RealNetwork network;
    VoiceAudioController audioController3;
    int attempts = 0;
    private int locationMode = 1;
    private AppInfoProvider appInfo;
    CoreObserver callController2;
    private EmergencyCallManager callController;
    private ExternalPttButton bluetoothButton;
    private Set<BaseFilterReceiver> installerReceivers;
    private ConfigManager configHolder;
    private RealPim pim;
    private PowerManager.WakeLock wakeLock;
    private NetworkChangeReceiver callIdleHandler;
    private StartStopRegistrar talkpodReceiver;
    private ChannelSelector announcer;
    private ServiceStates serviceStates;
    private CoreBleManager bleManager;
    TimerScheduler alarmScheduler;
    TaskScheduler audioRouter;
    private NetworkListener networkListener;
    private ComponentName componentName;
    AudioDevice audioDevice;
    private boolean bluetoothAudioConnected;

    boolean callSetupPending = false;
    boolean bluetoothFlag = false;
    private PlatformTunables audioConfigStore;
    private Set<BasePttReceiver> adminButtonReceivers;
    boolean featureLocation = false;
    LocationTracker locationProvider;

    private MessageManager2 callMonitor = null;
    private int currentChannel = 0;
    private ListManagementProxy deviceMonitor = null;
    private ConversationCache callHistoryRecord = null;
    public RecordedCallPlayer recordedCallPlayer = null;
    public RealVoiceRecorder voiceRecorder = null;
    private Handler handler = new Handler();
    boolean autoNetworkRestore = true;
    boolean flagV0 = false;
    boolean serverError = true;
    int errorBits = 4;
    boolean displayFailureNotification = true;
    private boolean audioRouted = false;
    private boolean pendingRecording = false;
    private String bluetoothAddress = null;
    private String bluetoothAddress2 = null;

    private boolean featureFlag = false;

    @TargetApi (Build.VERSION_CODES.P)
    String buildDiagnosticReport() {
        StringBuilder builder = new StringBuilder();

        Configuration config = configHolder.getConfig();
        ServiceStates ss = getServiceStates();

        String appName = (appInfo != null) ? appInfo.getApplicationName() : "EPTT";
        String[][] stats = (getClient() != null) ? getClient().getLogEntries() : null;
        String filterHex = Integer.toHexString(DebugLog.getFilter()).toUpperCase(Locale.getDefault());
        builder.append("Log filter 0x").append(filterHex)
                .append("\n").append(appName).append(" Android v").append(getVersionName());
        builder.append("\n").append(getPackageInfoAsString());
        builder.append("\nSDK Version:  ").append(getAppVersion());
        builder.append("\nCore Version: ").append(getClientId());

        builder.append("\n\n").append(appName).append(" Configuration:");
        if (config != null) {
            String serverName = getServerName();
            builder.append("\nUsername: ").append(config.username)
                    .append("\nFirst Name: ").append(config.firstname)
                    .append("\nLast Name: ").append(config.lastname)
                    .append("\nEnterprise Server: ").append(serverName)
                    .append("\nserverName: ").append(config.serverName)
                    .append("\nserverPort: ").append(config.serverPort)
                    .append("\nserverUrl: ").append(config.serverUrl)
                    .append("\nlistUrl: ").append(config.listUrl)
                    .append("\nconfigUrl: ").append(config.configUrl)
                    .append("\nuserToken: ").append(config.userToken)
                    .append("\nglobalToken: ").append(config.globalToken)
                    .append("\ncertificate: ").append(config.certificate)
                    .append("\ncertbundle: ").append(config.certBundle);
        } else {
            builder.append("null");
        }
        builder.append("\ncallPriority: ").append((config != null && config.callPriority != null)
                ? config.callPriority : "null");

        // The loops print 22 boolean and 7 integer feature keys; both loops are skipped when there
        // is no config.
        for (int key = 0; config != null && key < 22; key++) {
            builder.append("\n").append(FeatureKey.getName(key)).append(": ").append(config.featureKeys[key]);
        }
        for (int key = 0; config != null && key < 7; key++) {
            builder.append("\n").append(FeatureKeyInt.getName(key)).append(": ").append(config.featureKeyInts[key]);
        }

        // -1 is shown when the zen_mode setting does not exist on the device.
        int zenMode = -1;
        try {
            zenMode = android.provider.Settings.Global.getInt(getContentResolver(), "zen_mode");
        } catch (android.provider.Settings.SettingNotFoundException ignore) {
        }
        builder.append("\n\n").append(appName).append(" Service States:")
                .append("\nUser DnD Mode: ").append(ss.dnd)
                .append("\nSilent Mode: ").append(ss.silent)
                .append("\nDuty Mode: ").append(ss.dutyMode)
                .append("\nLocation State: ").append(ss.location)
                .append("\nLocation Providers Allowed: ").append(getLocationProvidersAllowed())
                .append("\nLocation Providers All: ").append(getLocationProviders())
                .append("\nAndroid Ringer Mode: ").append((getAudioRouter() != null) ? getAudioRouter().getRingerMode() : -1)
                .append("\nAndroid CurrentInterruptionFilter: ").append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter() : -1)
                .append("\nAndroid zen_mode: ").append(zenMode)
                .append("\nApp Suspended: ").append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? getPackageManager().isPackageSuspended() : false);

        builder.append("\n\n").append(appName).append(" Client meta-data:")
                .append("\nrxNewMessageTone: ").append(getMetaDataString("rxNewMessageTone"))
                .append("\nfloorDenyTone: ").append(getMetaDataString("floorDenyTone"))
                .append("\nprovisionActivity: ").append(getMetaDataString("provisionActivity"));

        String localNumber = getPhoneNumber();
        if (localNumber != null) {
            builder.append("\n\nDetectedPhoneNumber: ").append(localNumber);
        }

        DisplayMetrics dm = (getResources() != null) ? this.getResources().getDisplayMetrics() : null;
        builder.append("\n\nPlatform Build:")
                .append("\nMANUFACTURER: ").append(Build.MANUFACTURER)
                .append("\nMODEL: ").append(Build.MODEL)
                .append("\nBRAND: ").append(Build.BRAND)
                .append("\nDEVICE: ").append(Build.DEVICE)
                .append("\nHARDWARE: ").append(Build.HARDWARE)
                .append("\nFINGERPRINT: ").append(Build.FINGERPRINT)
                .append("\nID: ").append(Build.ID)
                .append("\nTAGS: ").append(Build.TAGS)
                .append("\nProduct: ").append(Build.PRODUCT)
                .append("\nBoard: ").append(Build.BOARD)
                .append("\nBOOTLOADER: ").append(Build.BOOTLOADER)
                .append("\nCPU_ABI: ").append(Build.CPU_ABI)
                .append("\nCPU_ABI2: ").append(Build.CPU_ABI2)
                .append("\nDISPLAY: ").append(Build.DISPLAY)
                .append("\nHOST: ").append(Build.HOST)
                .append("\nRADIO: ").append(Build.RADIO)
                .append("\nTIME: ").append(Build.TIME)
                .append("\nTYPE: ").append(Build.TYPE)
                .append("\nUSER: ").append(Build.USER)
                .append("\nRadio version: ").append(Build.getRadioVersion())
                .append("\ndensityDpi: ").append((dm != null) ? dm.densityDpi : -1)
        .append("\nSERIAL: ").append(getSerialNumber());
        builder.append("\n\nPlatform Android Version:")
                .append("\nRelease: ").append(Build.VERSION.RELEASE)
                .append("\nCodename: ").append(Build.VERSION.CODENAME)
                .append("\nIncremental: ").append(Build.VERSION.INCREMENTAL)
                .append("\nSDK: ").append(Build.VERSION.SDK)
                .append("\nAPI Level: ").append(Build.VERSION.SDK_INT);

        builder.append(buildStatusReport(appName, "CoreMain", stats));
        // Everything from here on is appended with no separating newline, so these values run into
        // the end of the preceding status report text on one line.
        builder.append("IsLowerLayerUp: ").append(network.isLowerLayerUp(false));
        builder.append("ServerError: ").append(serverError);
        builder.append("ErrorBits: 0x").append(Integer.toHexString(errorBits));
        builder.append("DisplayFailureNotification: ").append(displayFailureNotification);
        if (callController2 != null) {
            // The guard tests callController2, but the stats come from callController; the two are
            // separate fields and either one can be null by itself.
            stats = callController.getCallStats();
            builder.append(buildStatusReport(appName, "Call Stats", stats));
        }
        if (audioController3 != null) {
            builder.append(buildStatusReport(appName, "Voice", audioController3.getChannelNames()));
        }

        // A null address array leaves out the whole network section; an empty array prints only
        // the section header.
        InetAddress[] addresses = callIdleHandler.getLocalAddresses();
        if (addresses != null) {
            builder.append("\n\nESChat Network status information:");
            for (int i = 0; i < addresses.length; i++) {
                builder.append("\nLocalIP[").append(i).append("]: ").append(addresses[i].toString());
            }
        }

        if (hasAvailableNetwork()) {
            builder.append("\n\nChannel Selection:")
                    .append("\ncurrentSelectedChannel: ").append(currentChannel)
                    .append("\ncurrentGroupName: ").append(getCurrentGroupName())
                    .append("\nchannelCount: ").append(getChannelCount())
                    .append("\nlanguage: ").append(getLanguage3());
        }
        if (bleManager != null) {
            String preferred = bleManager.describeDevice(bleManager.getPreferred());
            String connected = bleManager.describeDevice(bleManager.getConnectedDevice());
            builder.append("\n\nBLE:")
                    .append("\npreferredDevice: ").append(preferred)
                    .append("\nconnectedDevice: ").append(connected)
                    .append("\nisConnected: ").append(bleManager.isConnected())
                    .append("\nisScanning: ").append(bleManager.isScanning());
        }
        // Recorded calls are listed only when both the history and the player exist. Timestamps
        // are in seconds and are multiplied by 1000 to make a Date.
        if (getCallHistoryRecord() != null && recordedCallPlayer != null) {
            TypedCallHistEntry calls[] = getCallHistoryRecord().getCalls();
            builder.append("\n\nRecorded Call Player:")
                    .append("\nCall count: ").append(((calls != null) ? calls.length : 0));
            if (calls != null && calls.length > 0) {
                for (TypedCallHistEntry call : calls) {
                    if (call == null) {
                        continue;
                    }
                    builder.append("\nCall id=").append(call.voiceRecorderUuid)
                            .append(", date=").append(new Date(call.timestamp * 1000L))
                            .append(", dur= ").append(call.duration)
                            .append(" sec, type=").append(call.getCallType())
                            .append(", end=").append(CallEndReason.getName(call.endReason))
                            .append(", missed=").append(call.missed)
                            .append(", mo=").append(call.mobileOriginated)
                            .append(", orig=").append(call.originator != null ? call.originator.username : null)
                            .append("(").append(call.originator != null ? Integer.valueOf(call.originator.userId) : null)
                            .append("), parts=");
                    if (call.participants != null) {
                        for (CallHistEntry.Participant part : call.participants) {
                            if (part == null) {
                                continue;
                            }
                            builder.append(part.username).append("(").append(part.userId).append("), ");
                        }
                    }
                    java.util.List<RecordedTalkBurst> bursts = recordedCallPlayer.getRecordedTalkBursts(call);
                    if (bursts != null) {
                        for (RecordedTalkBurst burst : bursts) {
                            if (burst == null) {
                                continue;
                            }
                            builder.append("\n").append(burst.getFilename());
                        }
                    }
                }
            }
        }
        if (callMonitor != null) {
            builder.append("\n\n").append(callMonitor.getDatabaseName());
        }

        return builder.toString();
    }



    List.Entry getDefaultCallee() {
        List.Entry callee = null;
        Configuration config = configHolder.getConfig();
        // A default callee id of zero or below means there is no default, so null is returned.
        // Type 1 looks the id up as a group id in slot 1; any other type looks it up as a contact
        // id in slot 0.
        if (config == null || config.defaultCalleeId.use <= 0) {
            /* leave callee null */
        } else if (config.defaultCalleeType.use == 1) {
            GroupList groups = (GroupList) callbacks.getSlot(1);
            if (groups != null) {
                callee = groups.getEntryByGid(config.defaultCalleeId.use);
            }
        } else {
            List contacts = (ContactList) callbacks.getSlot(0);
            if (contacts != null) {
                callee = contacts.getEntryById(config.defaultCalleeId.use);
            }
        }
        return callee;
    }

    protected int getDutyMode() {
        return serviceStates.dutyMode;
    }

    String getServerName() {
        Configuration config = configHolder.getConfig();
        String serverName = null;
        if (config != null) {
            serverName = config.serverName;
            String serverUrl = config.serverUrl;
            if (serverUrl != null) {
                final int FIRST_SLASH = 8;
                int firstPos = serverUrl.indexOf('/', FIRST_SLASH);
                if (firstPos > 0) {
                    int secondPos = serverUrl.indexOf('/', firstPos + 1);
                    if (secondPos > 0) {
                        serverName = serverUrl.substring(firstPos + 1, secondPos);
                    }
                }
            }
        }
        return serverName;
    }

    protected boolean getFailureNotifyState() {
        Debugger.i("SERV", "getFailureNotifyState: " + displayFailureNotification);
        return displayFailureNotification;
    }

    boolean getFeatureLocation() {
        Debugger.i("SERV", "getFeatureLocation: " + featureLocation);
        return featureLocation;
    }

    @TargetApi (Build.VERSION_CODES.P)
    void updateImplicitDnd(int ringerMode) {
        AudioManager am = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        // This starts from the live system ringer mode rather than from the passed ringerMode.
        // That way vibrate mode with activateDndInVibrateMode set counts as DnD even when feature
        // key 18 is off.
        boolean systemDnd = getConfiguration4() != null
                && getConfiguration4().activateDndInVibrateMode.use
                && am != null && am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;

        boolean newValue = systemDnd;

        Debugger.i("SERV", "setImplicitDnd: old=" + attempts + ", RM=" + ringerMode);
        Configuration config = configHolder.getConfig();
        if (config != null && config.featureKeys[18]) {
            if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                if (config.activateDndInVibrateMode.use) {
                    Debugger.i("SERV", "setImplictDndOn");
                    newValue = true;
                }
            } else if (ringerMode == AudioManager.RINGER_MODE_SILENT
                    || DoNotDisturbHelper.isDoNotDisturbOn(this)) {
                if (config.activateDndInSilentMode.use) {
                    Debugger.i("SERV", "setImplictDndOn");
                    newValue = true;
                }
            }
        }
        // A suspended package (API 28 and up) forces implicit DnD on no matter what the ringer and
        // config say.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && !newValue && getPackageManager().isPackageSuspended()) {
            Debugger.w("SERV", "setImplicitDndFromRingerMode: suspended");
            newValue = true;
        }

        // attempts holds the last implicit DnD value that was applied, as 0 or 1. It is written
        // only when the computed value changes, so the same ringer mode reported again causes no
        // new call.
        if (attempts != (newValue ? 1 : 0)) {
            setImplicitDndValue(newValue ? 1 : 0);
        }
    }

    /**
     * The mode is stored at once, but location is rebuilt later on the handler's thread, so a
     * caller that reads the location state right after this may still see the old provider.
     */
    protected void setLocationMode(int state) {
        final int S = state;
        locationMode = S;
        handler.post(new Runnable() {
            @Override
            public void run() {
                createLocation();
                updateCoreServiceStates(true);
            }
        });
    }

    void updateLocationMode(final int state) {
        setUserDnd(state);
        updateCoreServiceStates(true);
    }

    @TargetApi (Build.VERSION_CODES.O)
    protected void createLocation() {
        boolean playServicesInstalled = LocationChecker.isPlayServicesInstalled(this);
        boolean supported;
        boolean enabled;

        if (playServicesInstalled) {
            supported = LocationChecker.isPlayServicesAvailable(this);
            enabled = LocationTracker.isLocationEnabled(this);
        } else {
            supported = RealLocation.isLocationServiceAvailable(this);
            enabled = LocationTracker.isLocationEnabled(this);
        }

        Configuration config = configHolder.getConfig();
        Debugger.i("SERV", "createLocation supported=" + featureLocation +
                ", fk=" + ((config != null)
                ? (config.featureKeys[0] || config.featureKeys[1])
                : "false") +
                ", avail=" + supported + ", enabled=" + enabled);

        // A provider is kept only when the location feature is on, key 0 or key 1 is set, the
        // service is available, and location is enabled or the device is special. Otherwise any
        // existing provider is torn down below.
        if (featureLocation
                && config != null
                && (config.featureKeys[0] || config.featureKeys[1])
                && supported && (enabled || isSpecialDevice())) {
            // Key 1 keeps a provider running regardless of mode, while key 0 needs locationMode 1.
            // The provider is created only once and then reused; a new one is made only after it
            // has been destroyed.
            if (config.featureKeys[0] && locationMode == 1
                    || config.featureKeys[1]) {
                if (locationProvider == null) {
                    Debugger.i("SERV", "create real location");
                    activateGps(true);
                    if (playServicesInstalled) {
                        locationProvider = new LocationChecker(this, alarmScheduler);
                    } else {
                        locationProvider = new RealLocation(this, alarmScheduler);
                    }
                    locationProvider.restartLocationRequest();
                    locationProvider.setStateListener(new LocationStateListener());
                }
            } else if (locationProvider != null) {
                Debugger.i("SERV", "destroy real location");
                // The core is detached first so that it never holds a provider that has already
                // been stopped.
                core.setLocationProvider((LocationProvider) null);
                locationProvider.forceStop();
                locationProvider = null;
                activateGps(false);
            }
            // Only key 0 with mode 1 feeds positions into the core; in every other case the core
            // is detached even if a provider still runs for key 1.
            if (config.featureKeys[0] && locationMode == 1) {
                Debugger.i("SERV", "register location with core");
                core.setLocationProvider(locationProvider);
            } else {
                Debugger.i("SERV", "deregister location with core");
                core.setLocationProvider((LocationProvider) null);
            }
            // This is reached only when the provider exists, because key 1 always creates one
            // above.
            if (!config.featureKeys[0] || locationMode == 0) {
                if (config.featureKeys[1]) {
                    Debugger.i("SERV", "stop updating core location");
                    locationProvider.getLocation(true);
                }
            }
        } else if (locationProvider != null) {
            Debugger.i("SERV", "destroy real location");
            // Unlike the branch above, core may be null here, for example after destroyCore, so
            // the call is guarded.
            if (core != null) {
                core.setLocationProvider((LocationProvider) null);
            }
            locationProvider.forceStop();
            locationProvider = null;
            activateGps(false);
        } else if (featureLocation
                && config != null
                && (config.featureKeys[0] || config.featureKeys[1])) {
            // Here nothing is created; the call only logs when Play Services is missing or
            // unusable, to help diagnose why location never starts.
            supported = LocationChecker.isPlayServicesInstalled(this)
                    && LocationChecker.isPlayServicesAvailable(this);
            if (!supported) {
                Debugger.e("SERV", "GooglePlayServices returned " + supported);
            }
        }
    }

    private void activateGps(boolean enable) {
        // The broadcast goes out only on that one device model; everywhere else this method does
        // nothing.
        if (DeviceModels.isAlpsN50()) {
            Intent intent = new Intent("android.intent.action.gpswitch");
            Debugger.i("SERV", "activateGps=" + enable);
            if (enable) {
                intent.putExtra("keycode", 1);
                intent.putExtra("Mode", 0);
            } else {
                intent.putExtra("keycode", 2);
            }
            sendBroadcast(intent);
        }
    }

    /**
     * State changes are posted to the handler so the rebuild runs on the service's handler thread,
     * in the same way as setLocationMode.
     */
    private final class LocationStateListener implements LocationTracker.ServiceStateListener {
        @Override
        public void onServiceStateChanged(boolean running) {
            Debugger.i("SERV", "service listener state change: " + running);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    createLocation();
                    updateCoreServiceStates(true);
                }
            });
        }
    }

    /**
     * Order matters here. The call monitor is reset and the heartbeat stopped before the config is
     * deleted and the core destroyed, and only then is the log filter reset.
     */
    protected void stopCore(boolean initcore) {
        if (callMonitor != null) {
            callMonitor.reset(true);
        }
        stopHeartbeat();
        configHolder.deleteConfig();
        destroyCore(initcore);

        DebugLog.setFilter(31);
    }

    void resetCore() {
        configHolder.deleteConfig();
    }

    public void restartCore() {
        updateNotification();
    }

    void releaseCore() {
        if (core != null) {
            core.disconnect();
        }
    }

    String getActivationCode() {
        // The value is returned only if it passes the activation code format check; a missing or
        // malformed value gives "UNKNOWN".
        SharedPreferences preferences = getSharedPreferences("eschat-prefs", 0);
        String activationCode = preferences.getString("activationCode", null);
        if (Helpers.isStringValidActivationCode(activationCode)) {
            return activationCode;
        }
        return "UNKNOWN";
    }

    String getLocationProviders() {
        StringBuilder builder = new StringBuilder();
        if (locationProvider != null) {
            java.util.List<String> providers = locationProvider.getProviders();
            if (providers != null) {
                // Every entry is followed by ", ", so the text ends with a separator; an empty
                // list gives an empty string, not "None".
                for (String pd : providers) {
                    builder.append(pd).append(", ");
                }
            } else {
                builder.append("None");
            }
        } else {
            builder.append("N/A");
        }
        return builder.toString();
    }

    String getLocationProvidersAllowed() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    }

    /**
     * These two getters return pendingRecording and audioRouted; their names do not match the
     * fields they read.
     */
    public boolean isReady() {
        return pendingRecording;
    }

    public boolean isRunning() {
        return audioRouted;
    }

    CoreBleManager getBleManager() {
        return bleManager;
    }

    boolean isBluetoothConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean bluetoothAdapterEnabled = (adapter != null && adapter.isEnabled());
        // Both conditions are needed: the last recorded audio connection state and an adapter that
        // is currently enabled. Turning Bluetooth off therefore reads as disconnected even if the
        // flag was never cleared.
        boolean connected = this.bluetoothAudioConnected
                && bluetoothAdapterEnabled;
        Debugger.i("SERV", "getBluetoothConnected: " + bluetoothAudioConnected
                + ", " + this.bluetoothAddress
                + ", " + this.bluetoothAddress2
                + ", " + bluetoothAdapterEnabled);
        return connected;
    }

    int getBuildNumber() {
        // -1 means the package lookup failed.
        int buildnumber = -1;
        try {
            String aPackage = new ComponentName(this, CoreService.class).getPackageName();
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(aPackage, 0);
            buildnumber = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Debugger.w("SERV", "Fail getBuildNumber: " + e.toString());
        }
        return buildnumber;
    }

    public EmergencyCallManager getCallController() {
        return callController;
    }

    private class DisplayStateListener implements ToggleHost.ToggleListener {
        @Override
        public void onFirst() {
            actionController.onFirstToggle();
        }

        @Override
        public void onSecond() {
            actionController.onSecondToggle();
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

    private class InCallVolumeStore implements VoiceAudioController.VolumeStore {
        @Override
        public void storeVolume(boolean headsetPlugged, int volume) {
            SharedPreferences prefs = getSharedPreferences("eschat-prefs", 0);
            String key = headsetPlugged ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, volume);
            // commit() writes synchronously, so the volume is stored before the call returns.
            // Headset and speaker volumes are kept under separate keys.
            editor.commit();
        }

        @Override
        public int restoreVolume(boolean headsetPlugged, int inCallStreamVolume) {
            SharedPreferences prefs = getSharedPreferences("eschat-prefs", 0);
            String key = headsetPlugged ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            // When nothing has been stored yet for this route, the current in-call stream volume
            // is returned unchanged.
            int volume = prefs.getInt(key, inCallStreamVolume);
            return volume;
        }
    }
}
