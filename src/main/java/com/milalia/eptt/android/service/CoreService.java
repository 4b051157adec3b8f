package com.milalia.eptt.android.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import app.client.ClientCore;
import app.ptt.network.DebugLog;
import app.ptt.network.TimerService;
import com.milalia.eptt.android.common.ActiveRegistrar;
import com.milalia.eptt.android.common.BaseButtonReceiver;
import com.milalia.eptt.android.common.BaseChannelKeyReceiver;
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
import com.milalia.eptt.android.common.messagecache.DatabaseFileStore;
import com.milalia.eptt.android.common.messagecache.EcDsaKeyStore;
import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import com.milalia.eptt.android.common.messagecache.TimerTask2;
import com.milalia.eptt.android.common.permission.PermissionHelper;
import com.milalia.eptt.android.common.security.KeyStoreHelper;
import com.milalia.eptt.android.common.FilterAware;
import com.milalia.eptt.android.common.talkpod.PowerKeyReceiver;
import com.milalia.eptt.android.common.telo.ScreenReceiver;
import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.android.common.platform.PlatformTunablesRegistry;
import com.milalia.eptt.android.service.action.ActionController;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealPim;
import com.milalia.eptt.jcommon.recording.RealVoiceRecorder;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import android.bluetooth.BluetoothDevice;
import android.preference.PreferenceManager;
import com.milalia.eptt.android.common.BaseChannelKey;
import com.milalia.eptt.android.common.audio.RemoteControlReceiver;
import com.milalia.eptt.android.common.bluebird.BluebirdSelectReceiver;
import com.milalia.eptt.android.common.platform.TunablesOverride;
import java.io.File;
import java.util.HashSet;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.milalia.eptt.android.common.audio.BeepResources;
import com.milalia.eptt.android.common.security.SignatureHelper;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import java.util.ArrayList;
import java.util.Map;
import android.Manifest;
import android.os.IBinder;
import android.util.Log;
import com.milalia.eptt.android.common.IndividualCallEntry;
import com.milalia.eptt.android.common.IndividualCallEntryAlt;
import com.milalia.eptt.core.common.CallHistEntry;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;
import android.util.DisplayMetrics;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;
import app.ptt.network.LocationProvider;
import com.milalia.eptt.android.aosp.location.RealLocation;
import com.milalia.eptt.android.gps.location.LocationChecker;
import com.milalia.eptt.android.common.TypedCallHistEntry;
import java.net.InetAddress;
import java.util.Date;
import android.app.Notification;
import android.telecom.TelecomManager;
import com.milalia.eptt.android.common.satellite.SatelliteStateChecker;
import com.milalia.eptt.core.common.SessionState;
import java.lang.reflect.Method;
import spcc.SpccLibrary;
import spcc.call.SpccCallController;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import com.milalia.eptt.android.common.CallContactResolver;
import com.milalia.eptt.android.common.FilterHost;
import com.milalia.eptt.android.service.PhoneStateReceiver;
import com.milalia.eptt.jcommon.lists.ListHelper;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

public class CoreService extends Service implements CoreBleManager.ScanCompleteListener {

	/**
	 * Component of RemoteControlReceiver, built in initComponents and handed to
	 * voiceAudioController as its media-button component.
	 */
	private ComponentName componentName;

	private PowerManager powerManager;

	/**
	 * Static guard for checkKeyStoreAndStart, so a second call while a key-store task is still
	 * running returns at once instead of starting another task; it is cleared in the task
	 * callback, or straight away when keys already exist.
	 */
	private static boolean checkingKeyStore;

	/**
	 * Intent and extras saved by storeComposeMessageContext; resumeComposeMessageContext starts
	 * the intent and clears both, clearComposeMessageContext just clears them.
	 */
	private Intent composeIntent = null;
	private Bundle composeBundle = null;

	/**
	 * Location tracker callback. The work is posted to handler, so createLocation and
	 * updateCoreServiceStates run on the handler's looper whatever thread the tracker reports
	 * from, and a state change always forces a reconnect (true).
	 */
	private final class ServiceStateListener implements LocationTracker.ServiceStateListener {
		@Override
		public void onServiceStateChanged(final boolean state) {
			Debugger.i("SERV", "service listener state change: " + state);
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
	 * Created only when DeviceModels.isTelo390() holds; screen toggles from ScreenReceiver are
	 * passed straight to actionController.
	 */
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

	/**
	 * Media-button press and release from HeadsetButtonHandler go to pttController with false, the
	 * same calls the plain PTT_PRESS and PTT_RELEASE intents make in onStartCommand.
	 */
	private class HeadsetButtonListener implements com.milalia.eptt.android.common.audio.HeadsetButtonHandler.ButtonListener {
		@Override
		public void buttonPress() {
			pttController.press(false);
		}

		@Override
		public void buttonRelease() {
			pttController.handleRelease(false);
		}
	}

	/**
	 * Skipping the update during an active call keeps the implicit DnD flag (attempts) fixed until
	 * the call ends; the next ringer change or applyConfiguration recomputes it.
	 */
	private class RingerModeListener implements RingerModeReceiver.RingerModeListener {
		@Override
		public void onRingerModeChanged(int newRingerMode) {
			Debugger.i("SERV", "ringerModeChange: " + newRingerMode
					+ ", inCall=" + callController.hasActiveCalls());
			if (!callController.hasActiveCalls()) {
				// Only update when not in a call
				updateImplicitDnd(newRingerMode);
			}
		}
	}

	/**
	 * onStart tears the core down with die=false, so the service and receivers stay alive; onStop
	 * restarts only when a polled connectivity check says the lower layer is up and the client is
	 * not already running, with the stored activation code.
	 */
	private class PowerKeyListener implements StartStopRegistrar.StartStopListener {

		@Override
		public void onStart() {
			Debugger.i("SERV", "Destroy core because of power key off event");
			destroyCore(false);
		}

		@Override
		public void onStop() {
			if (network.isLowerLayerUp(true) && !isClientRunning()) {
				Debugger.w("SERV", "Try to start core from power key on event");
				startCore(getActivationCode());
			} else {
				Debugger.w("SERV", "Don't start core from power key on event: " + network.isLowerLayerUp(true)+ " " + !isClientRunning());
			}
		}
	}

	/**
	 * Persists the last in-call volume index per route in the private "eschat-prefs" file, one key
	 * for headset and one for the normal route. commit writes synchronously; restoreVolume returns
	 * defaultValue until storeVolume has run once for that route.
	 */
	private class VolumeStore implements com.milalia.eptt.android.common.audio.VoiceAudioController.VolumeStore {
		@Override
		public void storeVolume(boolean headset, int index) {
			SharedPreferences prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
			String key = headset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, index);
			editor.commit();
		}

		@Override
		public int restoreVolume(boolean headset, int defaultValue) {
			SharedPreferences prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
			String key = headset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";

			return prefs.getInt(key, defaultValue);
		}
	}

    /**
     * Passed to every button source that reports hasEmergencyAction, and to the BLE manager, so
     * all of them reach the same callController handler.
     */
    private class EmergencyActionHandler implements GenericPttButton.EmergencyActionListener {
		@Override
		public void emergencyActionFired() {
			callController.onEmergencyActionFired();
		}
	}
    
    /**
     * Opaque object set only by setUiState and handed back by getSessionToken; nothing else in
     * this class reads it.
     */
    private Object lock;
    
	RealNetwork network;

	com.milalia.eptt.android.common.messagecache.TimerScheduler alarmScheduler;
	PttStateMachine pttController;
	com.milalia.eptt.android.service.action.ActionController actionController;

	// security
	EcDsaKeyStore mediaController;

	private com.milalia.eptt.android.common.messagecache.DatabaseFileStore fileStore;
	com.milalia.eptt.android.common.audio.VoiceAudioController voiceAudioController;

	/**
	 * Receives submit and cancel calls for the channel and PTT timers; its cancel result decides
	 * whether PttListener schedules or resubmits its release timer.
	 */
	TaskScheduler taskScheduler;

	/**
	 * Built lazily by initRecentsDatabase once a recents key exists; stopCoreRun and destroyCore
	 * set it back to null, so readers such as getCallRecord and purgeOldMessages check for null
	 * first.
	 */
	private ConversationCache callHistoryRecord = null;
	LocationTracker locationProvider;
	private CoreObserver coreObserver;
	public RecordedCallPlayer recordedCallPlayer = null;

	public RealVoiceRecorder voiceRecorder = null;

	/**
	 * Set by onFeatureSupported(2) together with enabling emergency calls; never cleared in this
	 * class.
	 */
	boolean coreStarted = false;

	/**
	 * Set when a voice call ends the PTT calls; takeFirstRxFlag returns it once and resets it to
	 * false.
	 */
	private boolean pttEndedForVoiceCall;
	private boolean wakeLockHeld;

	private PowerManager.WakeLock wakeLock;
	private RealPim pim;
	private InterruptionFilterReceiver bluetoothReceiver;

	private RealJsonParser jsonParser;
	private com.milalia.eptt.android.common.audio.HeadsetButtonHandler audioButtonManager;
	private com.milalia.eptt.android.common.platform.PlatformTunables audioConfigStore;
	private GsmPhoneStateListener groupSelector;
	private TelephonyStateListener telephonyStateListener;
	private RingerModeReceiver ringerReceiver;
	private PhoneStateReceiver phoneStateReceiver;

	private StartStopRegistrar talkpodReceiver;

	private CoreBleManager bleManager;

	/**
	 * Channel-key sources from createGenericChannelKeyReceivers; hasAvailableNetwork scans them,
	 * and unregisterChannelReceivers drops them.
	 */
	private Set<ChannelKey> buttonListeners;

	private Set<BasePttButtonReceiver> genericButtonReceivers;
	private Set<BaseButtonReceiver> eventListeners;
	private Set<BasePttReceiver> adminButtonReceivers;

	private Set<BaseFilterReceiver> installerReceivers;

	private Set<BaseFilterHostReceiver> dataObservers;

	/**
	 * Emergency and call manager built in initComponents; destroyCore(true) sets it to null, so
	 * most users test it for null.
	 */
	private EmergencyCallManager callController;
	private ToggleHost configStore;
	private NetworkListener networkListener;
	private ChannelKey channelKey;
	private ActiveRegistrar audioHandler;
	private StringEventReceiver genericPhoneReceiver;

	private StringEventReceiver genericPhoneReceiver2;
	private ExternalPttButton bluetoothButton;
	private BluetoothListener audioCallbacks;
	private NetworkChangeReceiver callIdleHandler;
	private HeadsetButtonListener audioButtonListener;
	RingerModeListener ringerListener;
	private DisplayStateListener displayListener;

	/**
	 * Created when the service object is constructed, so everything posted here runs on the thread
	 * that built the service; timer callbacks use it to move work off the timer thread.
	 */
	private Handler handler = new Handler();
	app.client.ClientCore core = null;
	private AppInfoProvider appInfo;

	private ServiceNotification serviceNotification;
	private ComposeIntentProvider composeMessageHelper;

	/**
	 * Shared list slots: every cast in this class reads slot 0 as a ContactList and slot 1 as a
	 * GroupList. destroyCore clears them.
	 */
	ListSlots callbacks = new ListSlots();

	/**
	 * Repeating busy-tone task owned by scheduleBonk; non-null while a sequence is running, and
	 * cancelBusyBonkTimer or the sixth expiry set it back to null.
	 */
	private TimerService.TimerTask2 bonkTimer;

	/**
	 * Plays the busy bonk once when getClientState returns 0, which is also its value when no core
	 * exists.
	 */
	private void stopAudioIfIdle() {
		if (voiceAudioController != null && getClientState() == 0) {
			voiceAudioController.playBusyBonk();
		}
	}

	/**
	 * Owns the configuration and provisioning data; initialize creates it before initComponents
	 * because almost every later step reads getConfig.
	 */
	private ConfigManager configHolder;
	// service states
	private ServiceStates serviceStates;
	
	private SchedulerAccessor scheduler;

	/**
	 * networkType, networkState and connectRetries are written only by setNetworkType;
	 * connectRetries holds the subtype passed to it, which onMessage and onNetworkChanged test
	 * against 4 to 7.
	 */
	private int networkType;

	private int networkState;

	private int clientState;
	private int previousClientState;
	private int connectRetries;
	/**
	 * Time of the last screen wake done by startForegroundNotification; compared against
	 * NOTIFY_ONSCREEN_INTERVAL_MILLIS.
	 */
	private long lastNotifyTime;

	int callCount = 0;
	private int channelMode = 1;
	
	private boolean powerOn;

	/**
	 * Satellite state last applied by setSatelliteMode; checkSatelliteState compares each new
	 * result with it and acts only on a change.
	 */
	private boolean bleConnecting = false;
	boolean callActive = false;
	boolean emergencyActive = false;
	boolean screenOn = false;

    private MessageManager2 callMonitor = null;

	private ListManagementProxy deviceMonitor = null;

	private GroupCallDispatcher groupCallDispatcher = null;


	private int bonkCount = 0;

	/**
	 * Used as a monitor and as a flag: while true (during a channel-sound reload in
	 * OtherEventListener event 2), the channel and language timers skip their announcements.
	 */
	private Boolean dndLock = new Boolean(false);
	
    boolean pttPressed = false;
    boolean coreAllowed = true;
    boolean restartPending = false;

	/**
	 * Written only by setPttState; no method in this class reads it.
	 */
	private int audioFocusState = -1;

	/**
	 * Starts true and is set back to true by destroyCore; setServerError(false) clears it and
	 * resets softwareValidity to SOFTWARE_VALID. updateNotification shows ERROR while it is true.
	 */
	boolean serverError = true;
	/**
	 * Starts with bit 4 set; onConnected clears bits 1, 2 and 4, while onDisconnected and the
	 * voice-call path set 1 or 2 before updateNotification reads them.
	 */
	int errorBits = 4;
    /**
     * Gate for the error icon: updateNotification shows ERROR only while this is true;
     * serviceFailureNotify recomputes it and several network paths force it true.
     */
    boolean displayFailureNotification = true;
    /**
     * Phone call state reported by the reflectively loaded generic phone receivers;
     * getPhoneCallState uses it whenever TelephonyManager says the line is idle.
     */
    private int fallbackCallState = TelephonyManager.CALL_STATE_IDLE;

	private boolean audioRouted = false;
	
	private boolean pendingRecording = false;
	
	/**
	 * Set by destroyCore(die); shutdown tears the service down only while it is true and then
	 * clears it, and the 7000 ms de-register timer in destroyCore checks it before calling
	 * shutdown.
	 */
	private boolean dieRequested = false;
	
	/**
	 * Reset to SOFTWARE_VALID by each start path; setServerBusy, handleAuthFailure and a watched
	 * update in notifySoftwareUpdate move it elsewhere, and isConnectedToServer returns false for
	 * anything but SOFTWARE_VALID.
	 */
	private ActivationStatus softwareValidity = ActivationStatus.SOFTWARE_VALID;

	/**
	 * Address and name of the connected Bluetooth audio device, set on connect and cleared only
	 * when a disconnect names the same address; doBluetoothButtonConnect needs both non-null.
	 */
	private String bluetoothAddress = null, bluetoothName = null;

	private String callerIdentity = null;
	private String lastApkInfo = null;

	/**
	 * One-based channel number into the group list; 0 means nothing selected, in which case
	 * getCurrentGroup returns null and the channel timer moves to 1 if the list is non-empty.
	 */
	private int currentChannel = 0;
    /**
     * Every read indexes this with languageIndex modulo its length, so with two entries index 0
     * gives "en" and 1 gives "es".
     */
    private String[] supportedLanguages = new String[] {"en", "es"};
    
    private PlatformInfo platformInfo;
    private CoreServiceBinder binder = new CoreServiceBinder(this);
    
    private boolean audioReady = false;
	/**
	 * audioRouteIndex is the language whose channel sounds were last loaded and languageIndex the
	 * one currently chosen; OtherEventListener event 2 reloads sounds only when they differ, then
	 * makes them equal.
	 */
	private int audioRouteIndex;
	private int languageIndex;

	/**
	 * Set once in initialize from a device-model check; no other method here reads it.
	 */
	boolean wasInCall = false;

	/**
	 * Last Configuration.hardKeyboardHidden value seen; onConfigurationChanged logs 2 as flip
	 * closed and 1 as flip open, and isRegistered returns true when it is 2.
	 */
	int audioMode = 1;

	/**
	 * Called from applyConfiguration. Without feature key 10 a duty mode of 0 is forced to 1
	 * through setDutyMode, which posts its own status update; otherwise the notification is
	 * refreshed here. Without feature key 9 a location state of 0 is forced to 1 as well.
	 */
	private void applyDutyMode() {
		Configuration config = configHolder.getConfig();
        if (config != null && !config.featureKeys[10] && serviceStates.dutyMode == 0) {
            setDutyMode(1);
        } else {
        	updateNotification();
        }
        if (config != null && !config.featureKeys[9]) {
        	ServiceStates states = serviceStates;
        	if (states.location == 0) {
        		states.location = 1;
        		setLocationMode(1);
        	}
        }
	}

	/**
	 * Set by PttListener whenever audioConfigStore is null or exactly PlatformTunables (not a
	 * subclass); cleared when the generic button receivers are unregistered. isFeatureFlagSet
	 * exposes it.
	 */
	private boolean featureFlag = false;
	
    /**
     * Hourly task scheduled by purgeOldMessages(int). It reposts to handler and purges again with
     * the current lifetime from feature int 6, or -1 without a configuration, which only cancels
     * the task and schedules nothing new.
     */
    private ExpirableTask expiryListener = new ExpirableTask() {
		@Override
		public void expired() {
			handler.post(new Runnable() { 
				@Override
				public void run() {
					Configuration config = configHolder.getConfig();
					purgeOldMessages(config != null ? config.featureKeyInts[6] : -1);
				}
			});
		}
	};

	private boolean expiryPending = false;
	boolean firstStart = true;

	private NetworkObserver networkObserver;
	com.milalia.eptt.android.service.AudioController bridge;
	/**
	 * Last cellular strength from onSignalStrengthsChanged: the GSM value on GSM phones, CDMA dBm
	 * on CDMA phones, 0 for any other phone type. NetworkObserver reports it when the network type
	 * is not Wi-Fi.
	 */
	private int signalStrength;
	private ChannelSelector announcer;

	// state variables
	int attempts = 0;
	/**
	 * Holds the implicit DnD flag, 0 or 1: getSilentLevel returns it, setImplicitDndValue and
	 * disableDnd write it, and updateNotification shows DND when it is 1.
	 */
	boolean serviceFlag = false;
	private boolean errorIndicator;
	private int silentMode;
	/**
	 * featuresReceived and callSetupPending are set by onFeatureSupported(0); both must be true
	 * for getFeatureMessaging, and callSetupPending also gates message manager creation and
	 * purging.
	 */
	boolean featuresReceived = false;
	boolean networkInfoKnown = false;
	private int lastErrorCode = -1;
	private int callState = 0;
	private boolean featureMode = false;
	boolean regMap = true;
	private int serviceState;
	private boolean initialized;
	private int lastSessionState;

	private int dvcMode = 1;
	private boolean startPending = false;
	private boolean stopRequested = false;
	private boolean bluetoothAudioConnected;

	boolean callSetupPending = false;
	/**
	 * Turned on once by onFeatureSupported(1) and never turned off here; createLocation builds a
	 * provider only while it is true.
	 */
	boolean featureLocation = false;

	private static final String TAG = "SERV";

	private static final String PREFS = "eschat-prefs";

	private static final String PREF_ACTIVATION_CODE = "activationCode";
	private static final String PREF_LANGUAGE = "language";
	
	private TelephonyManager telephonyManager;

	/**
	 * 1000 * 60 * 12 = 720,000 ms, so startForegroundNotification wakes the screen at most once
	 * every 12 minutes.
	 */
	private static final long NOTIFY_ONSCREEN_INTERVAL_MILLIS = 1000 * 60 * 12;

	/**
	 * User location switch, 1 on and 0 off. initDutyMode, setDutyMode and setLocationMode set it;
	 * updateCoreServiceStates copies it into serviceStates.location while device location is
	 * enabled.
	 */
	private int locationMode = 1;

	/**
	 * True while satellite mode is applied by setSatelliteMode.
	 */
	boolean flagV0 = false;

	/**
	 * Arms the satellite check in onTcpSocketRtt. onNetworkChanged sets it and the
	 * checkSatelliteState callback clears it, so a slow round trip triggers at most one extra
	 * check per network change.
	 */
	boolean firstRun = true;

	/**
	 * These five values are used only by describeCallState, which also labels the data-activity
	 * direction in onDataActivity.
	 */
	private static final int CALL_STATE_NONE = 0;
	private static final int CALL_STATE_IN = 1;
	private static final int CALL_STATE_OUT = 2;
	private static final int CALL_STATE_INOUT = 3;
	private static final int CALL_STATE_DORMANT = 4;
	int startMode = 1;

	private SchedulerAccessor schedulerAccessor;
	int serviceMode = 1;
	private int instanceId;

	private static final String TAG_CHAN_LNG = TAG + " CL";

	/**
	 * Delays in ms: 250 before the language announcement, 500 before the channel selection fires,
	 * 1000 before the channel wake lock is released, 50 before a debounced PTT press is acted on.
	 */
	private static final long LANGUAGE_TIMER_DELAY = 250L;
	private static final long CHANNEL_TIMER_DELAY = 500L;
	private static final long CHANNEL_ANNOUNCE_DELAY = 1000L;
	private static final long DELAYED_RELEASE = 50L;

	boolean bluetoothFlag = false;

	/**
	 * While true, doRegister, onConnected and onNetworkChanged derive the network type from
	 * connectivity data; nothing in this class sets it false.
	 */
	boolean autoNetworkRestore = true;
	private boolean permanentSilent = false;
	boolean coreStarting = false;

	/**
	 * When true, onNetworkChanged stops updating the network type, although onConnected still does
	 * while autoNetworkRestore is on.
	 */
	boolean networkTypeFixed = false;

	/**
	 * Builds one "\n permission: result" line for each of ten permissions; used in the package
	 * info dump that goes to logs and diagnostic reports.
	 */
	private String getPermissionStatus() {
		return permissionStatus("android.permission.READ_CONTACTS") + permissionStatus("android.permission.WRITE_CONTACTS")
				+ permissionStatus("android.permission.ACCESS_FINE_LOCATION") + permissionStatus("android.permission.RECORD_AUDIO")
				+ permissionStatus("android.permission.READ_PHONE_STATE") + permissionStatus("android.permission.CALL_PHONE")
				+ permissionStatus("android.permission.ANSWER_PHONE_CALLS") + permissionStatus("android.permission.WRITE_EXTERNAL_STORAGE")
				+ permissionStatus("android.permission.READ_EXTERNAL_STORAGE") + permissionStatus("android.permission.ACCESS_BACKGROUND_LOCATION");
	}

	/**
	 * Cancels the hourly expiry task, deletes every file in the recording directory of the current
	 * activation code, and drops the recorder and player, so initRecording must run again before
	 * recording works.
	 */
	private void stopRecording() {
		String token = getActivationCode();
		Debugger.w("SERV", "quitRecording: " + token);
		if (alarmScheduler != null) {
			alarmScheduler.cancel(expiryListener);
		}
		if (token != null) {
			deleteAllTalkBursts();
		}
		voiceRecorder = null;
		recordedCallPlayer = null;
	}

	/**
	 * Unregister all device admin button receivers.
	 */
	private void unregisterDeviceAdminReceivers() {
		Set<BasePttReceiver> receivers = adminButtonReceivers;
		if (receivers != null) {
			// Each receiver leaves the set once it is unregistered; a receiver that throws is
			// logged and left in, but the whole set is discarded afterwards, so
			// createAdminGenericButtonReceivers always builds a fresh one.
			Iterator<BasePttReceiver> ite = receivers.iterator();
			while (ite.hasNext()) {
				BasePttReceiver obj = ite.next();
				if (obj != null) {
					try {
						unregisterReceiver(obj);
						ite.remove();
					} catch (IllegalArgumentException e) {
						Debugger.w("SERV", "Fail unregisterDeviceAdminGenericButtonReceivers: " + obj, e);
					}
				}
			}
			adminButtonReceivers = null;
		}
	}

	/**
	 * Unregister all generic button receivers.
	 */
	private void unregisterGenericButtonReceivers() {
		Set<BasePttButtonReceiver> receivers = genericButtonReceivers;
		if (receivers != null) {
			Iterator<BasePttButtonReceiver> ite = receivers.iterator();
			while (ite.hasNext()) {
				BasePttButtonReceiver obj = ite.next();
				if (obj != null) {
					try {
						unregisterReceiver(obj);
						ite.remove();
					} catch (IllegalArgumentException e) {
						Debugger.w("SERV", "Fail unregisterGenericButtonReceivers: " + obj, e);
					}
				}
			}
			// Clearing featureFlag here means it turns true again only after a PTT listener sees
			// another button event.
			featureFlag = false;
			genericButtonReceivers = null;
		}
	}

    /**
	 * Unregister generic channel receivers.
	 */
	private void unregisterChannelReceivers() {
		Set<ChannelKey> receivers = buttonListeners;
		if (receivers != null) {
			Iterator<ChannelKey> ite = receivers.iterator();
			while (ite.hasNext()) {
				ChannelKey obj = ite.next();
				try {
					// Only BaseChannelKeyReceiver entries were registered with registerReceiver;
					// BaseChannelKey entries were started with init instead and are simply dropped
					// with the set.
					if (obj instanceof BaseChannelKeyReceiver) {
						unregisterReceiver((BaseChannelKeyReceiver) obj);
						ite.remove();
					}
				} catch (IllegalArgumentException e) {
					Debugger.w("SERV", "Fail unregisterGenericChannelReceivers: " + obj, e);
				}
			}
			buttonListeners = null;
		}
	}

    /**
	 * Unregister generic button listeners.
	 */
	private void unregisterButtonListeners() {
		Set<BaseButtonReceiver> receivers = eventListeners;
		if (receivers != null) {
			Iterator<BaseButtonReceiver> ite = receivers.iterator();
			while (ite.hasNext()) {
				BaseButtonReceiver obj = ite.next();
				if (obj != null) {
					try {
						// Intent button receivers are never passed to registerReceiver in
						// createGenericIntentButtonReceivers, so removing them from the set is all
						// that happens here.
						ite.remove();
					} catch (IllegalArgumentException e) {
						Debugger.w("SERV", "Fail unregisterGenericButtonReceivers: " + obj, e);
					}
				}
			}
			eventListeners = null;
		}
	}

    /**
	 * Unregister installer receivers.
	 */
	private void unregisterInstallerReceivers() {
		Set<BaseFilterReceiver> receivers = installerReceivers;
		if (receivers != null) {
			Iterator<BaseFilterReceiver> ite = receivers.iterator();
			while (ite.hasNext()) {
				BaseFilterReceiver obj = ite.next();
				if (obj != null) {
					try {
						unregisterReceiver(obj);
						ite.remove();
					} catch (IllegalArgumentException e) {
						Debugger.w("SERV", "Fail unregisterInstallerReceivers: " + obj, e);
					}
				}
			}
			installerReceivers = null;
		}
	}
	
	/**
	 * Unregister generic keyboard receivers.
	 */
	private void unregisterKeyboardReceivers() {
		Set<BaseFilterHostReceiver> receivers = dataObservers;
		if (receivers != null) {
			Iterator<BaseFilterHostReceiver> ite = receivers.iterator();
			while (ite.hasNext()) {
				BaseFilterHostReceiver obj = ite.next();
				if (obj != null) {
					try {
						unregisterReceiver(obj);
						ite.remove();
					} catch (IllegalArgumentException e) {
						Debugger.w("SERV", "Fail unregisterKeyboardInputReceivers: " + obj, e);
					}
				}
			}
			dataObservers = null;
		}
	}

    /**
	 * Unregister all of our receivers.
	 */
	private void unregisterAllReceivers() {
		// Each call has its own try because Context.unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered; one missing receiver
		// must not stop the rest. The order matters only in that the sets of loaded receivers are
		// handled last.
		try {  
			unregisterReceiver(callIdleHandler);
		} catch (IllegalArgumentException e)  {  
		}
		try {
			unregisterReceiver(phoneStateReceiver);
		} catch (IllegalArgumentException e) {
		}
		try {
			if (genericPhoneReceiver != null)
			unregisterReceiver(genericPhoneReceiver);
		} catch (IllegalArgumentException e)  {  
		}
		try { 
			if (genericPhoneReceiver2 != null)
			unregisterReceiver(genericPhoneReceiver2);
		} catch (IllegalArgumentException e) {
		}
		try {  
			unregisterReceiver(ringerReceiver);
		} catch (IllegalArgumentException e) {
		}
		try {  
			// talkpodReceiver and configStore are typed as interfaces, so the cast is done only
			// when they hold the receiver classes that were registered.
			if (talkpodReceiver instanceof PowerKeyReceiver)
			unregisterReceiver((PowerKeyReceiver) talkpodReceiver);
		} catch (IllegalArgumentException e) {
		}
		try {  
			if (configStore instanceof ScreenReceiver)
			unregisterReceiver((ScreenReceiver) configStore);
		} catch (IllegalArgumentException e) {
		}
		try {  
			unregisterReceiver(bluetoothReceiver);
		} catch (IllegalArgumentException e) {
		}
		unregisterButtonListeners();
		unregisterChannelReceivers();
		unregisterGenericButtonReceivers();
		unregisterDeviceAdminReceivers();
		unregisterInstallerReceivers();
		unregisterKeyboardReceivers();
	}

    private boolean isSpecialDevice() {
		return DeviceModels.isAlpsN50();
	}

    /**
	 * Check initial network status. Handle offline state.
	 * If we are offline we show a network error, otherwise we hide it.
	 */
	private void checkNetworkStatus() {
		// Uses a polled check. Offline: updateErrorBits(1, 0) sets bit 1, so the initial errorBits
		// 4 becomes 5; online: updateErrorBits(0, 1) clears it, 5 back to 4. serviceFailureNotify
		// then decides the failure flag and refreshes the notification.
		if (network != null) {
			if (!network.isLowerLayerUp(true)) {
				Debugger.i("SERV", "checkNetworkStatus: offline");
				updateErrorBits(1, 0);
				serviceFailureNotify(true);
			} else {
				Debugger.i("SERV", "checkNetworkStatus: online");
				updateErrorBits(0, 1);
				serviceFailureNotify(false);
			}
		}
	}

    private void initialize() {
		// Startup sequence. alarmScheduler exists before logging starts and before initComponents,
		// because the headset handler, audio controller, core and BLE manager all take it;
		// configHolder must exist before initComponents, which reads the configuration.
		String appPath = TimerScheduler.getDebugDirectoryName(this);

		wasInCall = DeviceModels.isGalmerioE4710OrE4610();
		this.audioMode = getResources().getConfiguration().hardKeyboardHidden;
		
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		alarmScheduler = new TimerScheduler(this, AlarmReceiver.class);
		AlarmReceiver.setListener(alarmScheduler);
		
		// initialize the logging subsystem
		Debugger.create(appPath, new TimerTask2());
		// Default log filter 31; applyConfiguration later replaces it with feature int 5. 31 & 8
		// is 8, so storeLogcatFile runs under this default.
		DebugLog.setFilter(31);

		if (DeviceModels.isZebraMc40() || DeviceModels.isGalmerioE6782Lollipop()) {
			Debugger.e("SERV", "MC40: increase buffer flush size");
			Debugger.setBufferFlushSize(100);
		}

		taskScheduler = new TaskScheduler(this);
		// log the startup.
		Debugger.w("SERV", "ESCHAT: Starting Version " + getVersionName());
		Debugger.w("SERV", "ESCHAT: SDK Version : " + getSdkVersion());
		Debugger.w("SERV", "ESCHAT: This is a " + Build.MANUFACTURER + " " + Build.MODEL);
		Debugger.w("SERV", "ESCHAT: " + Build.FINGERPRINT);
		Debugger.w("SERV", "ESCHAT: SERIAL: " + getSerialNumber());
		Debugger.w("SERV", "ESCHAT: package=" + getPackageName());
		Debugger.w("SERV", "ESCHAT: Log filter 0x" + Integer.toHexString(DebugLog.getFilter()).toUpperCase(Locale.getDefault()));
		PlatformTunablesRegistry.detectBuildVersion();
		audioConfigStore = PlatformTunablesRegistry.forDevice();
		KeyStoreHelper.init(this);
		serviceStates = new ServiceStates();
		this.platformInfo = new PlatformInfo();
		this.platformInfo.platformId = 2147483644;
		this.platformInfo.locationOsDriven = getMetaDataFlag("locationOsDriven");
        this.platformInfo.clientId = "YOUR_OAUTH_CLIENT_ID";
        Debugger.s("SERV", "ESCHAT: oauthClientId " + this.platformInfo.clientId);
        String lastApkInfo = getPackageInfoAsString();
        Debugger.s("SERV", "ESCHAT: getApkInfoAsString len: " + lastApkInfo.length());
        // log the apk info in chunks of 2000 characters
    	for (int i = 0; i < lastApkInfo.length(); i += 2000) {
            Debugger.s("SERV", "ESCHAT:\n" + lastApkInfo.substring(i, (i + 2000 < lastApkInfo.length()) ? i + 2000 : lastApkInfo.length()));
    	}
		Debugger.w("SERV", "ESCHAT: BuildConfig.DEBUG: false");
        dumpMetaData();

		// Connectivity broadcasts go through NetworkChangeReceiver to NetworkListener; diagnostics
		// also read its local addresses.
		callIdleHandler = new NetworkChangeReceiver();
		registerReceiver(callIdleHandler, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        networkListener = new NetworkListener();
        callIdleHandler.setListener(networkListener);

		Debugger.i("SERV", "attempt to load generic phone state receivers");
        // One GsmPhoneStateListener instance serves both optional phone receivers loaded below, so
        // both update the same fallbackCallState.
        groupSelector = new GsmPhoneStateListener();
		// The class name comes from manifest meta-data and is built with its public no-argument
		// constructor; a missing key, a missing class or a wrong type is swallowed and the
		// receiver just stays null.
		try {
            String serviceReceiverClass = getMetaDataString("genericPhoneStateReceiver");
            if (serviceReceiverClass != null) {
                Class<?> reflectionClass = Class.forName(serviceReceiverClass);
                if (reflectionClass != null) {
                	 Constructor<?> constructor = reflectionClass.getConstructor();
                	 genericPhoneReceiver = (StringEventReceiver) constructor.newInstance();
                	 registerReceiver(genericPhoneReceiver, genericPhoneReceiver.getIntentFilter());
                	 genericPhoneReceiver.setListener(groupSelector);
                	 Debugger.i("SERV", "registered generic phone state receiver: " + serviceReceiverClass);
                }
            }
        } catch (Exception e) {
            // ignore
        }
		try {
            String serviceReceiverClass = getMetaDataString("genericPhoneStateReceiver2");
            if (serviceReceiverClass != null) {
                Class<?> reflectionClass = Class.forName(serviceReceiverClass);
                if (reflectionClass != null) {
                	 Constructor<?> constructor = reflectionClass.getConstructor();
                	 genericPhoneReceiver2 = (StringEventReceiver) constructor.newInstance();
                	 registerReceiver(genericPhoneReceiver2, genericPhoneReceiver2.getIntentFilter());
                	 genericPhoneReceiver2.setListener(groupSelector);
                	 Debugger.i("SERV", "registered generic phone state receiver2: " + serviceReceiverClass);
                }
            }
        } catch (Exception e) {
            // ignore
        }
	
		// The built-in phone receiver and the TelephonyManager listener share one
		// TelephonyStateListener; the event mask depends on whether the SDK level is at least 28.
		phoneStateReceiver = new PhoneStateReceiver();
		registerReceiver(phoneStateReceiver, phoneStateReceiver.getIntentFilter());
		telephonyStateListener = new TelephonyStateListener();
		phoneStateReceiver.setListener(telephonyStateListener);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int listeningEvents = Build.VERSION.SDK_INT >= 28 ? 524736 : 448;
		telephonyManager.listen(telephonyStateListener, listeningEvents);

		ringerReceiver = new RingerModeReceiver();
		registerReceiver(ringerReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
		ringerListener = new RingerModeListener();
		ringerReceiver.setListener(ringerListener);

		jsonParser = new RealJsonParser();
		// create the config holder first
		configHolder = new ConfigManager(this, jsonParser, callbacks, audioConfigStore);
		configHolder.setCallback(new ConfigListener());

		// Builds the audio, key store, network, core and controllers; everything after it in
		// initialize may use callController and core.
		initComponents();
		
        Debugger.i("SERV", "attempt to load service resources");
        try {
            String serviceReceiverClass = getMetaDataString("serviceResources");
            if (serviceReceiverClass != null) {
                Class<?> reflectionClass = Class.forName(serviceReceiverClass);
                if (reflectionClass != null) {
                	 Constructor<?> constructor = reflectionClass.getConstructor();
                	 // Optional app resources; when absent, fillPlatformInfo and the reports fall
                	 // back to "Unknown" or a fixed name.
                	 appInfo = (AppInfoProvider) constructor.newInstance();
                	 appInfo.setContext(this);
                }
            }
        } catch (Exception e) {
            Debugger.e("SERV", "Failed to load service resources: ", e);
        }

        // Runs after appInfo is loaded so brand can take the application name.
        fillPlatformInfo();
        
        Debugger.i("SERV", "attempt to load service notifier");
        try {
            String serviceReceiverClass = getMetaDataString("serviceNotification");
            if (serviceReceiverClass != null) {
                Class<?> reflectionClass = Class.forName(serviceReceiverClass);
                if (reflectionClass != null) {
                	 Constructor<?> constructor = reflectionClass.getConstructor();
                	 serviceNotification = (ServiceNotification) constructor.newInstance();
                	 serviceNotification.setCoreService(this);
                	 // The notifier starts in ERROR state with the current duty mode, matching
                	 // serverError and errorBits, which also start in an error state.
                	 serviceNotification.statusUpdate(ServiceNotification.Status.ERROR, serviceStates.dutyMode);
                }
            }
        } catch (Exception e) {
            Debugger.e("SERV", "Failed to load service notifier", e);
        }
 
        Debugger.i("SERV", "attempt to load serviceIntent");
        try {
            String serviceReceiverClass = getMetaDataString("serviceIntent");
            if (serviceReceiverClass != null) {
                Class<?> reflectionClass = Class.forName(serviceReceiverClass);
                if (reflectionClass != null) {
                	 Constructor<?> constructor = reflectionClass.getConstructor();
                	 composeMessageHelper = (ComposeIntentProvider) constructor.newInstance();
                	 composeMessageHelper.setCoreService(this);
                }
            }
        } catch (Exception e) {
            Debugger.e("SERV", "Failed to load serviceIntent", e);
        }

        // request the permissions that the configured features need
        Configuration config = configHolder.getConfig();
        if (config != null) {
	        boolean[] keys = config.featureKeys;
	        boolean backgroundLocation = (keys[0] || keys[1]);
	        String[] permissions = PermissionHelper.getRequiredPermissions(backgroundLocation, config.featureKeys[0]);
	        requestPermission(permissions, 9);
        }

        // On the listed device models the activity named by uiCallClass meta-data is started at
        // once; any failure to find or start it is ignored.
        if ((DeviceModels.isAlpsN50OrTelo390() || DeviceModels.isAlpsN58OrN59())) {
        String serviceReceiverClass = getMetaDataString("uiCallClass");
        if (serviceReceiverClass != null) {
			try {
				Class<?> activity = Class.forName(serviceReceiverClass);
				Intent emergencyActivityIntent = new Intent(this, activity);
				emergencyActivityIntent.setFlags(268435460);
				startActivity(emergencyActivityIntent);
			} catch (Exception e) {
			}
		}
        // Sets languageIndex and audioRouteIndex to the same value so the first language-select
        // end event does not reload channel sounds.
        if (DeviceModels.isAlpsN50()) {
            if (getLanguage().equals("en")) {
            	languageIndex = 0;
            	audioRouteIndex = 0;
            } else if (getLanguage().equals("es")) {
            	languageIndex = 1;
            	audioRouteIndex = 1;
            }
        }
		}
	}

	/**
	 * Fills make, model, OS fields, brand and the package versionCode; if the package lookup
	 * fails, softwareVersion keeps its old value and notifySoftwareUpdate compares against that.
	 */
	private void fillPlatformInfo() {
		// populate platform specific data
        platformInfo.make = Build.MANUFACTURER;
        platformInfo.model = Build.MODEL;
        platformInfo.os = "Android";
        platformInfo.osVer = Build.VERSION.RELEASE;
        platformInfo.brand = (appInfo != null) ? appInfo.getApplicationName() : "Unknown";
        try {
            ComponentName componentNameX = new ComponentName(this, CoreService.class);
            PackageInfo packageInfo = getPackageManager().getPackageInfo(componentNameX.getPackageName(), 0);
            int v = packageInfo.versionCode;
            platformInfo.softwareVersion = v;
        } catch (PackageManager.NameNotFoundException e) {
            Debugger.w("SERV", "Fail setSoftwareversionString: " + e);
        }
	}

	/**
	 * Rocker-switch callbacks; they act only with a configuration present and on isBluebirdRp350
	 * devices, updating the notifier and persisting the speakerphone choice through
	 * setSpeakerphone.
	 */
	private class SpeakerModeListener implements ActiveRegistrar.ActiveListener {
		@Override
		public void onActive() {
			if (configHolder.getConfig() != null && DeviceModels.isBluebirdRp350()) {
				serviceNotification.notifySpeakerMode();
				setSpeakerphone(true);
			}
		}

		@Override
		public void onInactive() {
			if (configHolder.getConfig() != null && DeviceModels.isBluebirdRp350()) {
				serviceNotification.notifyEarpieceMode();
				setSpeakerphone(false);
			}
		}
	}

	/**
	 * Press starts the emergency path in both actionController and callController; release only
	 * cancels the emergency timer, so a short press can be cancelled before the timer fires.
	 */
	private class EmergencyButtonHandler implements GenericPttButton.EmergencyListener {
		@Override
		public void emergencyButtonPress() {
			actionController.onEmergencyPressed();
			callController.onEmergencyButtonPress();
		}

		@Override
		public void emergencyButtonRelease() {
			callController.cancelEmergencyTimer();
		}
	}

	/**
	 * Each meta-data key starting with "genericDeviceAdminButtonReceiver" names a receiver class.
	 * It is instantiated, kept only if isManufacturerMatch, given a context, registered, and wired
	 * to listeners for each capability it reports. A failure on one key is logged and the others
	 * still load; refreshOnReady reruns this after unregistering the old set.
	 */
	private void createAdminGenericButtonReceivers() {

		Set<String> receivers = getMetaDataKeys("genericDeviceAdminButtonReceiver");
		if (receivers != null) {
			Debugger.i("SERV", "createAdminGenericButtonReceivers count: " + receivers.size());
			adminButtonReceivers = new HashSet<>(0);
			for (String key : receivers) {

				try {
					Debugger.i("SERV", "createAdminGenericButtonReceivers: load: " + key);
					String name = getMetaDataString(key);
					if (name != null) {
						Class<?> cls = Class.forName(name);
						if (cls != null) {
							BasePttReceiver buttonReceiver = (BasePttReceiver) cls.getConstructor().newInstance();
							if (buttonReceiver != null) {
								if (buttonReceiver.isManufacturerMatch()) {
									buttonReceiver.setContext(this);
									registerReceiver(buttonReceiver, buttonReceiver.getIntentFilter());
									if (buttonReceiver.hasPttButton()) {
										buttonReceiver.registerPttListener(new PttListener(
												buttonReceiver.debounceEvents()));
									}
									if (buttonReceiver.hasEmergencyButton()) {
										buttonReceiver.registerEmergencyListener(new EmergencyButtonHandler());
									}
									if (buttonReceiver.hasEmergencyAction()) {
										buttonReceiver.registerEmergencyActionListener(new EmergencyActionHandler());
									}
									if (buttonReceiver.hasOtherEvents()) {
										buttonReceiver.registerOtherEventListener(new OtherEventListener());
									}
									adminButtonReceivers.add(buttonReceiver);
									Debugger.i("SERV", "createAdminGenericButtonReceivers: add: " + buttonReceiver);
								} else {
									Debugger.i("SERV", "createAdminGenericButtonReceivers: skip " + Build.MANUFACTURER
											+ " vs " + buttonReceiver);
								}
							}
						}
					}
				} catch (Exception e) {
					Debugger.e("SERV", "Fail createAdminGenericButtonReceivers: load: " + key, e);
				}
			}
		}
	}

	/**
	 * Build order matters: voiceAudioController, fileStore, pim, mediaController, network and
	 * jsonParser must exist before CallFactory.createSession, and pttController needs
	 * core.getCallManager(), so these steps cannot be reordered.
	 */
	private void initComponents() {
		audioButtonManager = new com.milalia.eptt.android.common.audio.HeadsetButtonHandler();
		audioButtonListener = new HeadsetButtonListener();
		audioButtonManager.setButtonListener(audioButtonListener);

		audioButtonManager.setTimer(alarmScheduler);
		fileStore = new com.milalia.eptt.android.common.messagecache.DatabaseFileStore(this);
		pim = new RealPim();

		// audio callbacks
		Debugger.i("SERV", "create voice: " + configHolder.getConfig());
		audioCallbacks = new BluetoothListener();
		// Tone names come from getAudioTones, so manifest overrides for the floor-deny and message
		// tones take effect here.
		voiceAudioController = com.milalia.eptt.android.common.audio.BeepResources.create(this, getAudioTones(),
				new VolumeStore(), alarmScheduler, 1, audioConfigStore);
		voiceAudioController.setEventListener(audioCallbacks);
		// At this point the configuration may be null, so only the vibrate-mode rule and
		// suspension can set the implicit DnD flag.
		updateImplicitDnd(getAudioRouter().getRingerMode());
		bridge = new AudioController(this);

		// audio routing manager
		Debugger.i("SERV", "register media button");
		componentName = new ComponentName(this.getPackageName(), RemoteControlReceiver.class.getName());
		RemoteControlReceiver.setKeyListener(audioButtonManager);
		voiceAudioController.setMediaButtonHandler(audioButtonManager);
		voiceAudioController.setMediaComponent(componentName);

		if (DeviceModels.isBluebird()) {
			// bluebird has additional speakerphone switch
			Debugger.i("SERV", "Attempt to load bluebird rocker switch");
			try {
				BluebirdSelectReceiver receiver = new BluebirdSelectReceiver();
				registerReceiver(receiver, receiver.getIntentFilter());
				audioHandler = receiver;
			} catch (Exception e) {
				Debugger.i("SERV", "Failed to load bluebird rocker switch");
			}
			// Stays null if construction or registration failed, so the speaker listener is
			// attached only to a working receiver.
			if (audioHandler != null) {
				audioHandler.register(new SpeakerModeListener());
			}
		}

		if (DeviceModels.isTelo390()) {
			try {
				displayListener = new DisplayStateListener();
				ScreenReceiver receiver = new ScreenReceiver();
				receiver.registerScreenListener(displayListener);
				registerReceiver(receiver, receiver.getIntentFilter());
				configStore = receiver;
			} catch (Exception e) {
				Debugger.e("SERV", "Failed to load ScreenReceiver", e);
			}
		}
		// Power key events drive PowerKeyListener, which destroys the core on one event and
		// restarts it on the other.
		if (DeviceModels.isAlpsN50N58N59()) {
			Debugger.i("SERV", "Attempt to load Talkpod power key");
			try {
				PowerKeyReceiver receiver = new PowerKeyReceiver();
				registerReceiver(receiver, receiver.getIntentFilter());
				talkpodReceiver = receiver;
				talkpodReceiver.register(new PowerKeyListener());
			} catch (Exception e) {
				Debugger.e("SERV", "Attempt to load Talkpod power key failed: ", e);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Debugger.i("SERV", "Attempt to register ZenModeReceiver");
			try {
				bluetoothReceiver = new InterruptionFilterReceiver();
				// Maps the interruption filter to a ringer-mode value only while the ringer is not
				// 0: filter 1 passes 2 and filters 2, 3 and 4 pass 0, which updateImplicitDnd
				// compares with RINGER_MODE_SILENT; other values do nothing.
				bluetoothReceiver.addListener( (filter) -> {
					if (getAudioRouter() != null && getAudioRouter().getRingerMode() != 0) {
						switch (filter) {
							case 1:
								updateImplicitDnd(2);
								break;
							case 2:
							case 3:
							case 4:
								updateImplicitDnd(0);
								break;
						}
					}
				});
				registerReceiver(bluetoothReceiver, bluetoothReceiver.getFilter());
			} catch (Exception e) {
				Debugger.e("SERV", "Attempt to register ZenModeReceiver failed: ", e);
			}
		}
		// Generic ptt buttons
		createGenericButtonReceivers();
		// Device admin generics
		createAdminGenericButtonReceivers();
		// channel select buttons
		createGenericChannelKeyReceivers();
		// intents
		createGenericIntentButtonReceivers();
		// bluetooth button
		Debugger.i("SERV", "attempt to load generic bluetooth button");
		// Optional Bluetooth PTT button; it is only wired here and gets started or stopped later
		// by doBluetoothButtonConnect.
		try {
			String name = getMetaDataString("genericBluetoothButton");
			if (name != null) {
				Class<?> cls = Class.forName(name);
				if (cls != null) {
					bluetoothButton = (ExternalPttButton) cls.getConstructor().newInstance();
					bluetoothButton.setContext(this);
					if (bluetoothButton.hasPttButton()) {
						bluetoothButton.registerPttListener(
								new PttListener(bluetoothButton.debounceEvents()));
					}
					if (bluetoothButton.hasEmergencyButton()) {
						bluetoothButton.registerEmergencyListener(new EmergencyButtonHandler());
					}
					if (bluetoothButton.hasEmergencyAction()) {
						bluetoothButton.registerEmergencyActionListener(new EmergencyActionHandler());
					}

				}
			}
		} catch (Exception e) {
			Debugger.e("SERV", "Failed to load generic bluetooth button", e);
		}

		// security library
		Debugger.e("SERV", "using voice privacy");
		// Loads the native library before the key store is created, where the platform has one;
		// without it the Java implementation of the same class runs.
		try {
			System.loadLibrary("jnivp");
		} catch (UnsatisfiedLinkError e) {
			Debugger.i("SERV", "no native voice privacy library, using the Java one");
		}

		mediaController = new EcDsaKeyStore(this);
		// killMe asks the UI to show a fatal message and closes actionController, but
		// initComponents still carries on and builds the core.
		if (!loadVpKey()) {
			Debugger.e("SERV", "Failed to load/generate ECDSA key. Die");
			killMe("Failed to generate key pair");
		}

		coreObserver = new CoreObserver(this, callbacks);
		// Both controller classes are cast to FilterHostListener and FilterListener below, so each
		// must implement both interfaces or these casts throw.
		actionController = DeviceModels.isTelo390()
				? new com.milalia.eptt.android.service.action.TeloActionController()
				: new com.milalia.eptt.android.service.action.DefaultActionController();
		this.createKeyboardInputReceivers((com.milalia.eptt.android.common.FilterHost.FilterHostListener) actionController);
		this.createInstallerReceivers((com.milalia.eptt.android.common.FilterAware.FilterListener) actionController);

		// Create the network and register its observer
		Debugger.i("SERV", "createNetwork: ");
		// If construction throws, network stays null and that null is passed to createSession;
		// later code such as checkNetworkStatus tests network for null.
		try {
			this.network = new RealNetwork();
			this.networkObserver = new NetworkObserver();
			this.network.registerObserver(networkObserver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Create the Core Service instance
		this.core = app.client.CallFactory.createSession(
				coreObserver,
				fileStore,
				network,
				pim,
				alarmScheduler,
				voiceAudioController,
				mediaController,
				jsonParser,
				1);
		this.core.setCallback(coreObserver);
		// The core starts muted.
		core.setMuted(true);

		Debugger.w("SERV", "ESCHAT: Core Version: " + getCoreVersion());

		callController = new EmergencyCallManager(this);
		pttController = new PttStateMachine(this, core.getCallManager(), voiceAudioController);
		pttController.setListener(new PttButtonListener());
		// set floor handler to buttons
		callController.setFloorHandler(pttController);

		Configuration config = configHolder.getConfig();
		// User tunables come from the config's platformUserTunables; if absent or unparsable they
		// are built from the "micSource" preference, the same fallback onConfigUpdated uses.
		if (config != null) {
			TunablesOverride override = null;
			if (config.platformUserTunables != null) {
				override = TunablesOverride.parse(
						config.platformUserTunables);
			}

			// fallback to settings
			if (override == null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				override = new TunablesOverride();
				override.version = prefs.getInt("micSource", 0);
				Debugger.i("SERV", "Create user tunables from settings, micSource=" + override.version);
			}
			// push config to volume handler
			voiceAudioController.setConfiguration(config, override);

			voiceAudioController.configChange();
		}

		// BLE buttons use a non-debounced PttListener(false), so presses reach pttController at
		// once.
		bleManager = new CoreBleManager(this, alarmScheduler, new PttListener(false), new EmergencyButtonHandler(),
				new EmergencyActionHandler(), this);
		if (!bleManager.initAdapter()) {
			Debugger.i("SERV", "Failed to create BLE manager");
		}

		// Replaces the ServiceStates made in initialize; serviceNotification is created later and
		// reads this instance.
		serviceStates = new ServiceStates();
		initServiceStates();
	}

	/**
	 * Same loading scheme as createAdminGenericButtonReceivers for keys starting with
	 * "genericButtonReceiver", except these receivers get no context.
	 */
	private void createGenericButtonReceivers() {

		Set<String> receivers = getMetaDataKeys("genericButtonReceiver");
		if (receivers != null) {
			Debugger.i("SERV", "createGenericButtonReceivers count: " + receivers.size());
			genericButtonReceivers = new HashSet<>(0);
			for (String key : receivers) {

				try {
					Debugger.i("SERV", "createGenericButtonReceivers: load: " + key);
					String name = getMetaDataString(key);
					if (name != null) {
						Class<?> cls = Class.forName(name);
						if (cls != null) {
							BasePttButtonReceiver buttonReceiver = (BasePttButtonReceiver) cls.getConstructor().newInstance();
							if (buttonReceiver != null) {
								if (buttonReceiver.isManufacturerMatch()) {
									registerReceiver(buttonReceiver, buttonReceiver.getIntentFilter());
									if (buttonReceiver.hasPttButton()) {
										buttonReceiver.registerPttListener(new PttListener(
												buttonReceiver.debounceEvents()));
									}
									if (buttonReceiver.hasEmergencyButton()) {
										buttonReceiver.registerEmergencyListener(new EmergencyButtonHandler());
									}
									if (buttonReceiver.hasEmergencyAction()) {
										buttonReceiver.registerEmergencyActionListener(new EmergencyActionHandler());
									}
									if (buttonReceiver.hasOtherEvents()) {
										buttonReceiver.registerOtherEventListener(new OtherEventListener());
									}
									genericButtonReceivers.add(buttonReceiver);
									Debugger.i("SERV", "createGenericButtonReceivers: add: " + buttonReceiver);
								} else {
									Debugger.i("SERV", "createGenericButtonReceivers: skip " + Build.MANUFACTURER
											+ " vs " + buttonReceiver);
								}
							}
						}
					 }
				} catch (Exception e) {
					Debugger.e("SERV", "Fail createGenericButtonReceivers: load: " + key, e);
				}
			}
		}
	}

	/**
	 * Keys starting with "genericChannelKeyReceiver" load channel sources; receiver types are
	 * registered for broadcasts, plain BaseChannelKey types are started with init(this). Each
	 * matching source gets its own ChannelSelector and the field announcer keeps the last one
	 * created.
	 */
	private void createGenericChannelKeyReceivers() {

		Set<String> receivers = getMetaDataKeys("genericChannelKeyReceiver");
		if (receivers != null) {
			Debugger.i("SERV", "createGenericChannelSelectReceivers: " + receivers.size());
			buttonListeners = new HashSet<>(0);
			for (String key : receivers) {

				try {
					Debugger.i("SERV", "createGenericChannelReceivers: load: " + key);
					String name = getMetaDataString(key);
					if (name != null) {
						Class<?> cls = Class.forName(name);
						if (cls != null) {
							ChannelKey channelListener = (ChannelKey) cls.getConstructor().newInstance();
							if (channelListener.isManufacturerMatch()) {
								if (channelListener instanceof BaseChannelKeyReceiver) {
									BaseChannelKeyReceiver buttonReceiver = (BaseChannelKeyReceiver) channelListener;
									registerReceiver(buttonReceiver, buttonReceiver.getIntentFilter());

								} else if (channelListener instanceof BaseChannelKey) {
									BaseChannelKey baseListener = (BaseChannelKey) channelListener;
									baseListener.init(this);
								}
								announcer = new ChannelSelector();
								channelListener.registerChannelKeyListener(announcer);
								buttonListeners.add(channelListener);
								Debugger.i("SERV", "createGenericChannelReceivers: add: " + channelListener);
							} else {
								Debugger.i("SERV", "createGenericChannelReceivers: skip " + Build.MANUFACTURER
										+ " vs " + channelListener);
							}
						}
					}
				} catch (Exception e) {
					Debugger.e("SERV", "Fail createGenericChannelReceivers: load: " + key, e);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Intent button sources are never registered for broadcasts here; they are only given
	 * listeners and kept in eventListeners.
	 */
	private void createGenericIntentButtonReceivers() {

		Set<String> receivers = getMetaDataKeys("genericIntentButtonReceiver");
		if (receivers != null) {
			Debugger.i("SERV", "createGenericIntentReceivers count: " + receivers.size());
			eventListeners = new HashSet<>(0);
			for (String key : receivers) {

				try {
					Debugger.i("SERV", "createGenericIntentButtonReceivers: load: " + key);
					String name = getMetaDataString(key);
					if (name != null) {
						Class<?> cls = Class.forName(name);
						if (cls != null) {
							BaseButtonReceiver buttonReceiver = (BaseButtonReceiver) cls.getConstructor().newInstance();
							if (buttonReceiver.isManufacturerMatch()) {
								if (buttonReceiver.hasPttButton()) {
									buttonReceiver.registerPttListener(new PttListener(buttonReceiver.debounceEvents()));
								}
								if (buttonReceiver.hasEmergencyButton()) {
									buttonReceiver.registerEmergencyListener(new EmergencyButtonHandler());
								}
								if (buttonReceiver.hasEmergencyAction()) {
									buttonReceiver.registerEmergencyActionListener(new EmergencyActionHandler());
								}
								if (buttonReceiver.hasOtherEvents()) {
									buttonReceiver.registerOtherEventListener(new OtherEventListener());
								}
								eventListeners.add(buttonReceiver);
							} else {
								Debugger.i("SERV", "createGenericButtonReceivers: skip " + Build.MANUFACTURER
										+ " vs " + buttonReceiver);
							}
						}
					}
				} catch (Exception e) {
					Debugger.e("SERV", "Fail createGenericButtonReceivers: load: " + key, e);
				}
			}
		}
	}

	/**
	 * check the key, if not found create, and load after
	 */
	private void initRecentsDatabase() {

		// Opens the recents store once. A missing "RECENTS_KEY" is generated and stored first, and
		// update=true tells ConversationCache that the key is new. If the key cannot be read back,
		// callHistoryRecord stays null and recents features stay off.
		if (callHistoryRecord == null) {
			boolean update = false;
			// check key and generate if required
			if (!KeyStoreHelper.hasKey("RECENTS_KEY")) {
				String uuid = KeyStoreHelper.generatePassword();
				KeyStoreHelper.storeKey(uuid, "RECENTS_KEY");
				update = true;
			}

			String key = KeyStoreHelper.retrieveKey("RECENTS_KEY");
			if (key != null) {
				callHistoryRecord = new ConversationCache(this, getActivationCode().toUpperCase(Locale.getDefault()), key, update, audioConfigStore);
			} else {
				Debugger.e("SERV", "error getting recents db password");
			}
		}
	}

	/**
	 * clear the talk burst folder.
	 */
	private void deleteAllTalkBursts() {
		// Deletes every file in the recording directory for the current activation code; each
		// failed delete is logged and the loop goes on.
		File dir = getRecordingDir(getActivationCode());
		File[] bursts = (dir != null) ? dir.listFiles() : null;
		Debugger.w("SERV", "deleteAllTalkBursts: " + (bursts != null ? bursts.length : null));
		if (bursts != null) {
			int len = bursts.length;
			for (int i = 0; i < len; i++) {
				File file = bursts[i];
				try {
					file.delete();
				} catch (SecurityException e) {
					Debugger.w("SERV", "Fail deleteAllTalkBursts: " + file.getName() + ", " + e);
				}
			}
		}
	}

	/**
	 * Runs only for headset type 4. With a preferred address saved under "bleButton" and no
	 * current connection, it scans for that device only and stops the scan after 30,000 ms;
	 * onScanFinished can then fall back to any device.
	 */
	private void doBleButtonConnect() {
		Configuration config = configHolder.getConfig();
		Debugger.i("SERV", "doBleButtonConnect: h=" + (config != null ? config.headsetSoundProfile.headsetType.use : null));
		if (config != null && config.headsetSoundProfile.headsetType.use == 4) {
			SharedPreferences prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
			String bleButton = prefs.getString("bleButton", "");
			Debugger.w("SERV", "doBleButtonConnect bleButton="
					+ (bleButton.isEmpty() ? "null" : bleButton));
			if (!bleButton.isEmpty() && bleManager != null && bleManager.isConnected() == false) {
				// preferred button available
				BluetoothDevice preferred = bleManager.getDeviceByAddress(bleButton);
				if (preferred != null) {
					Debugger.w("SERV", "doBleButtonConnect preferred=" + preferred);
					bleManager.setPreferred(preferred);
					bleManager.setPreferredOnly(true);
					bleManager.startScan(false);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							bleManager.stopScan();
						}
					}, 30000L);
				}
			}
		}
	}

	/**
	 * Fallback scan that accepts any button when none is connected, again stopped after 30,000 ms.
	 */
	private void doBleButtonConnectToAny() {
		Configuration config = configHolder.getConfig();
		Debugger.i("SERV", "doBleButtonConnectToAny: h=" + (config != null ? config.headsetSoundProfile.headsetType.use : null));
		if (config != null && config.headsetSoundProfile.headsetType.use == 4) {
			Debugger.w("SERV", "doBleButtonConnectToAny: " + (bleManager != null ? bleManager.isConnected() : null));
			if (bleManager != null && bleManager.isConnected() == false) {
				Debugger.w("SERV", "doBleButtonConnectToAny");
				// any button
				bleManager.setPreferredOnly(false);
				bleManager.startScan(false);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						bleManager.stopScan();
					}
				}, 30000L);
			}

		}
	}

	/**
	 * Starts the Bluetooth button only when Bluetooth is allowed, the headset type is 3, a device
	 * address and name are known and the button supports that name; every other case stops it, so
	 * calling this after any relevant change brings the button to the right state.
	 */
	private void doBluetoothButtonConnect() {
		Configuration config = configHolder.getConfig();
		Debugger.i("SERV", "doBluetoothButtonConnect headsetType=" + (config != null ? config.headsetSoundProfile.headsetType.use : -1)
				+ ", bluetoothAddress=" + (bluetoothAddress != null ? bluetoothAddress : "null")
				+ ", bluetoothName=" + (bluetoothName != null ? bluetoothName : "null")
				+ ", genericBluetoothButton=" + bluetoothButton);
		if (bluetoothButton != null) {
			boolean active = false;

			if (config != null && config.allowBluetooth.use
					&& config.headsetSoundProfile.headsetType.use == 3) {
				if (bluetoothAddress != null && bluetoothName != null
						&& bluetoothButton.isDeviceSupported(bluetoothName)) {
					active = true;
				}
			}

			if (active) {
				bluetoothButton.start(bluetoothAddress);
			} else {
				bluetoothButton.stop();
			}
		}
	}

	/**
	 * Used when provisioning data exists. The recents store and configuration are set up before
	 * provisioning, and the recorder from initRecording is given to the core last.
	 */
	private void doRegister() {
		Debugger.i("SERV", "doRegister");
		initRecentsDatabase();
		applyConfiguration(); // ensure config is applied before some startup steps

		// Seeds the network type from the active network when nothing has reported it yet.
		if (autoNetworkRestore && !networkInfoKnown) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = null;
			if (connectivityManager != null) {
				info = connectivityManager.getActiveNetworkInfo();
			}
			if (info != null) {
				setNetworkType(info.getType(), info.getSubtype());
			}
		}
		bluetoothFlag = false;
		initRecording();
		// With a stored configuration the core is provisioned from it; with only provisioning data
		// it is provisioned from that alone.
		if (configHolder.getConfig() != null && configHolder.getProvisionInfo() != null) {
			core.provisionFrom(configHolder.getConfig(), platformInfo, serviceStates, configHolder.getProvisionInfo());
		} else if (configHolder.getProvisionInfo() != null) {
			core.provision(configHolder.getProvisionInfo(), platformInfo, serviceStates);
		}

		core.setCallService(voiceRecorder);
	}

	/**
	 * Logs every manifest meta-data entry; a missing bundle or lookup failure ends with a single
	 * warning.
	 */
	private void dumpMetaData() {
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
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

	/**
	 * Assembles a text dump of app name, package, signing SHA-1, directories, all meta-data,
	 * permission results, battery-optimisation status and every value in both the default and the
	 * "eschat-prefs" preference files. Each section has its own try, so a failure in one still
	 * leaves the others in the output.
	 */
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

		out += "\nDebugDir: " + TimerScheduler.getRootDirectory(this);

		// ApplicationInfo: source and data dir. Metadata (manifest Values)
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			out += "\nDataDir: " + ai.dataDir;
			out += "\nSourceDir: " + ai.sourceDir;
			out += "\n\nMetadata: ";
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

	/**
	 * Reads the saved language from "eschat-prefs", "en" when none was saved.
	 */
	private String getSavedLanguage() {
		// Shared Prefs Internal
		SharedPreferences prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
		prefs.edit().commit();
		String external = prefs.getString("language", "en");
		return external;
	}

	/**
	 * Starts from the default tone names and replaces the FLOOR_DENY and CUSTOM_TONE slots, found
	 * by ToneType ordinal, with the manifest's floorDenyTone and rxNewMessageTone when present.
	 */
	private String[] getAudioTones() {
		String[] BeepFileNames = BeepResources.getBeepFileNames();

		String floorDenyName = getMetaDataString("floorDenyTone");
		if (floorDenyName != null) {
			BeepFileNames[VoiceAudioController.ToneType.FLOOR_DENY.ordinal()] = floorDenyName;
		}

		String imNotification = getMetaDataString("rxNewMessageTone");
		if (imNotification != null) {
			BeepFileNames[VoiceAudioController.ToneType.CUSTOM_TONE.ordinal()] = imNotification;
		}

		return BeepFileNames;
	}

	/**
	 * Loads stored duty and location states for the current activation code, or starts both at 1.
	 * Without feature key 10 duty mode is forced to 1; without key 9, or with key 10 and duty mode
	 * 1, location is forced to 1. locationMode then follows duty mode when key 10 is set, the
	 * stored location when only key 9 is set, and is 1 otherwise.
	 */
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

	/**
	 * Recording runs only with a positive lifetime in feature int 6, feature key 13 and an
	 * activation code. Example: lifetime 24 builds the recorder for 24 hours of storage and the
	 * player, purges older recordings and returns true; lifetime 0 returns false, which makes
	 * applyConfiguration call stopRecording.
	 */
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
		if (lifetime > 0 && feature && identity != null) {
			File recordingDir = getRecordingDir(identity);
			voiceRecorder = new RealVoiceRecorder(recordingDir);
			voiceRecorder.setStorageHours(configHolder.featureKeyInts[6]);
			recordedCallPlayer = new RecordedCallPlayer(recordingDir, voiceAudioController, mediaController);
			if (lifetime > 0) {
				purgeOldMessages(lifetime);
			}
			return true;
		}
		return false;
	}

	/**
	 * Clears the four states, reloads the per-user copy, then the global one, and saves the merge.
	 * initDutyMode then reconciles duty and location with the feature keys, silent is taken from
	 * the implicit DnD flag only under feature key 18, and the result is saved again.
	 */
	private void initServiceStates() {
		Configuration configHolder = this.configHolder.getConfig();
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

		ServiceStatePrefs.loadGlobalStates(this, serviceStates);
		// Update user
		if (getActivationCode() != null) {
			ServiceStatePrefs.saveStates(this, getActivationCode(), serviceStates);
		}

		Debugger.i("SERV", "initServiceStates: getPrevServiceStates: " + serviceStates.dnd + ", " + serviceStates.silent + ", " + serviceStates.location + ", " + serviceStates.dutyMode + ", " + configHolder);

		initDutyMode();

		serviceStates.silent = (configHolder != null && configHolder.featureKeys[18]) ? getSilentLevel() : 0;

		// Update user
		if (getActivationCode() != null) {
			ServiceStatePrefs.saveStates(this, getActivationCode(), serviceStates);
		}

		Debugger.i("SERV", "initServiceStates: " + serviceStates.dnd + ", " + serviceStates.silent + ", " + serviceStates.location + ", " + serviceStates.dutyMode + ", " + configHolder);
	}

	/**
	 * True when Build.PRODUCT is either of the two emulator product names.
	 */
	private boolean isEmulator() {
		return "google_sdk".equals(Build.PRODUCT) || "generic".equals(Build.PRODUCT);
	}

	/**
	 * True when Wi-Fi is on but WifiInfo reports network id -1, that is Wi-Fi enabled but not
	 * joined to a network.
	 */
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

	/**
	 * Reports whether KeyStoreHelper finds its signing key; checkKeyStoreAndStart creates the key
	 * store first when this is false.
	 */
	public static boolean isDeviceRooted() {
		return KeyStoreHelper.isSigningKeyPresent();
	}

	/**
	 * Tries to load the voice key, then to generate one. If both fail it destroys the key store
	 * through KeyStoreHelper.destroy() and returns false, which makes initComponents call killMe;
	 * with no mediaController it just returns false.
	 */
	private boolean loadVpKey() {
		boolean keyPresent = false;

		if (mediaController != null) {
			Debugger.i("SERV", "load vp key");
			try {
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
					if (mediaController.generateKey()) {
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

	/**
	 * True when the last seen hardKeyboardHidden value was 2.
	 */
	boolean isRegistered() {
		return audioMode == 2;
	}

	boolean isFeatureFlagSet() {
		return featureFlag;
	}

	public void stopCoreClient() {
		if (core != null) {
			core.shutdown();
		}
	}

	/**
	 * Creates the screen wake lock once, then, if it is not held, acquires it for 1000 ms and asks
	 * alarmScheduler to call undoMainScreenTurnOn after 2000 ms. Holding the lock's monitor keeps
	 * this and the release from interleaving.
	 */
	protected void mainScreenTurnOn() {
		Debugger.i("SERV", "mainScreenTurnOn: " + (wakeLock != null ? wakeLock.isHeld() : null));
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "eptt:CoreServiceWakeLock");
		}
		if (wakeLock != null) {
			synchronized (wakeLock) {
				if (!wakeLock.isHeld()) {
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

	/**
	 * Pushes the stored configuration into the service and core, and returns false without a
	 * configuration or a core. A null result from initRecording stops recording, and the recorder
	 * (possibly null) is always handed to the core afterwards.
	 */
	boolean applyConfiguration() {
		Configuration userConfig = configHolder.getConfig();

		if (userConfig != null && core != null) {
			DebugLog.setFilter(userConfig.featureKeyInts[5]);
			if (callMonitor != null) {
				callMonitor.setFilter(userConfig.username);
			}
			// Location setup is posted rather than run inline, so it happens after this method and
			// any caller finish on the handler thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					createLocation();
				}
			});
			// Implicit DnD is recomputed only under feature key 18; otherwise disableDnd(false)
			// clears user and implicit DnD without unblocking lists.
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
			if (!initRecording()) {
				stopRecording();
			}
			core.setCallService(voiceRecorder);
			configHolder.applyDisplayName(userConfig);
			return true;
		}
		return false;
	}

	/**
	 * On API 28 and up, a suspended package ends all active calls with reason 14 and forces
	 * implicit DnD on; an unsuspended one recomputes implicit DnD from the ringer. Returns the
	 * suspension state so onStartCommand can ignore intents.
	 */
	@TargetApi(28)
	boolean processSuspensionState() {
		boolean isSuspended = false;

		if (Build.VERSION.SDK_INT >= 28) {
			isSuspended = getPackageManager().isPackageSuspended();
			Debugger.w("SERV", "processSuspensionState: suspended=" + isSuspended + ", extras=" + getPackageManager().getSuspendedPackageAppExtras());
			if (isSuspended) {
				if (callController != null && callController.hasActiveCalls()) {
					Debugger.w("SERV", "processSuspensionState: endAllCalls");
					callController.endAllCalls(14);
				}
			}
			setImplicitDnd(isSuspended);
		}
		return isSuspended;
	}

	/**
	 * Purges messages only when the message manager exists, messaging is allowed, bluetoothFlag is
	 * set and feature int 4 is positive; that value is passed as the purge time.
	 */
	void purgeOldMessages() {
		Configuration userConfig = configHolder.getConfig();
		Debugger.i("SERV", "purgeOldMessages: mm=" + callMonitor + ", allowed=" + callSetupPending + ", firstRx=" + bluetoothFlag + ", purgeTime=" + (userConfig != null ? Integer.valueOf(userConfig.featureKeyInts[4]) : null));
		if (callMonitor != null && callSetupPending && bluetoothFlag && userConfig != null && userConfig.featureKeyInts[4] > 0) {
			callMonitor.purgeOldMessages((long) userConfig.featureKeyInts[4]);
		}
	}

	void refreshStatus() {
		if (locationProvider != null) {
			locationProvider.reconnect();
		}
	}

	protected void stopHeartbeat() {
		if (fileStore != null) {
			fileStore.clearFiles();
		}
	}

	void resumeComposeMessageContext() {
		Debugger.i("SERV", "resumeComposeMessageContext: " + composeIntent);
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

	/**
	 * Restarts from stored data: resets software validity, waits for the audio controller, and
	 * registers only if provisioning data exists; otherwise the core is left alone.
	 */
	@SuppressLint("DefaultLocale")
	protected void startCore() {
		Debugger.i("SERV", "startCore");
		storeLogcatFile("logcat-startcore.txt");
		softwareValidity = ActivationStatus.SOFTWARE_VALID;
		if (voiceAudioController != null) {
			voiceAudioController.waitForInit();
		}
		configHolder.getConfig();
		if (configHolder.getProvisionInfo() != null) {
			doRegister();
		}
	}

	/**
	 * Like startCore but always calls doRegister, without checking the provisioning data.
	 */
	void startCoreWithProvisionConfig() {
		Debugger.i("SERV", "startCore with provisionConfig");
		storeLogcatFile("logcat-startcore.txt");
		softwareValidity = ActivationStatus.SOFTWARE_VALID;
		if (voiceAudioController != null) {
			voiceAudioController.waitForInit();
		}
		configHolder.getProvisionInfo();
		doRegister();
	}

	/**
	 * Needs both the location feature from the server and map or location feature key 0 or 1;
	 * false without a configuration.
	 */
	public boolean isMapFeatureEnabled() {
		Configuration config = configHolder.getConfig();
		if (config == null) {
			return false;
		}
		Debugger.i("SERV", "getFeatureLocationOrMap: " + config.featureKeys[0] + ", " + config.featureKeys[1]);

		return (getFeatureLocation() && (config.featureKeys[0] || config.featureKeys[1]));
	}

	/**
	 * Drops the recents store and disables the core if it is running; the core object itself is
	 * kept.
	 */
	void stopCoreRun() {
		Debugger.i("SERV", "stopCore");
		callHistoryRecord = null;
		if (core.isRunning()) {
			core.setEnabled(false);
		}
	}

	boolean getFeatureMessaging() {
		Debugger.i("SERV", "getFeatureMessaging: " + featuresReceived + ", " + callSetupPending);
		return featuresReceived && callSetupPending;
	}

	/**
	 * Collects every blocked contact (slot 0) and group (slot 1) as an unblock DndState and sends
	 * them in one setDndStates call; with none blocked nothing is sent.
	 */
	void unblockAll() {
		ArrayList<DndState> updates = new ArrayList<DndState>(0);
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
	 * With a die request pending, stops location, the Bluetooth button, audio and timers,
	 * unregisters all receivers, stops the service, drops the core and clears the request. Without
	 * one it only rechecks the network status. It is synchronized because both destroyCore and the
	 * de-register timer call it.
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
			if (voiceAudioController != null) {
				voiceAudioController.release();
			}

			alarmScheduler.stopAllTimers();
			unregisterAllReceivers();
			stopSelf();
			core = null;
			dieRequested = false;
		} else {
			checkNetworkStatus();
		}
	}

	boolean isConnected() {
		return coreObserver.allListenersReady();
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

	ListManagementProxy getListManager() {
		return deviceMonitor;
	}

	/**
	 * Picks one status in priority order: ERROR when failure display is on and the server is in
	 * error, the lower layer is down or any errorBits are set; else DND when user or implicit DnD
	 * is 1 and no emergency call is active; else NORMAL. The lower layer counts as up when the
	 * network says so or Wi-Fi is not in the on-but-not-joined state.
	 */
	void updateNotification() {
		if (serviceNotification != null) {
			boolean isLowerLayerUp = false;
			if (network != null && network.isLowerLayerUp(false) || !isWifiWithoutNetwork()) {
				isLowerLayerUp = true;
			}

			Debugger.i("SERV", "Update Notification: serverError: " + serverError + ", lowerLayerUp: " + isLowerLayerUp + ", errorBits: 0x" + Integer.toHexString(errorBits) + ", display: " + displayFailureNotification);
			ServiceNotification.Status status = ServiceNotification.Status.NORMAL;
			if (displayFailureNotification && (serverError || !isLowerLayerUp || errorBits > 0)) {
				Debugger.i("SERV", "set error status icon");

				status = ServiceNotification.Status.ERROR;
			} else if (getDndState() == 1
					|| getSilentLevel() == 1) {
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

	/**
	 * Returns whether a voice call ended the PTT calls and clears that flag, so each such ending
	 * is reported once.
	 */
	boolean takeFirstRxFlag() {
		boolean x = pttEndedForVoiceCall;
		pttEndedForVoiceCall = false;
		return x;
	}

	/**
	 * Logs background-restriction and data state on Android N and up, then sends the client's
	 * current status to the notifier.
	 */
	void updateNotificationSessionState() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			if (cm != null && telephonyManager != null) {
				Debugger.w("SERV", "RestrictedBackgroundStatus=" + cm.getRestrictBackgroundStatus()
						+ ", DataActivity=" + describeCallState(telephonyManager.getDataActivity())
						+ ", DataState=" + describeConnectionState(telephonyManager.getDataState()));
			}
		}

		if (serviceNotification != null) {
			serviceNotification.sessionUpdate(getClientState());
		}
	}

	GroupCallDispatcher getGroupCallDispatcher() {
		return groupCallDispatcher;
	}

	void refreshClient() {
		core.initialize();
	}

	protected int getServiceMode() {
		return dvcMode;
	}

	void reloadConfig() {
		configHolder.loadConfig("reload");
	}

	MessageManager2 getUiHandler() {
		return callMonitor;
	}

	boolean hasRecentCalls() {
		return coreObserver.wasConfigUpdated();
	}

	/**
	 * Needs READ_PHONE_STATE, a real device and a TelephonyManager. Numbers of 10 or more digits
	 * keep only their last 10, so "123456789012" becomes "3456789012"; shorter numbers are
	 * returned as they are.
	 */
	String getPhoneNumber() {
		String number = null;
		if (PermissionHelper.checkPermission(this, Manifest.permission.READ_PHONE_STATE)
				&& !isEmulator()
				&& telephonyManager != null) {
			number = telephonyManager.getLine1Number();

			if ((number != null) && (number.length() >= 10)) {
				number = number.substring(number.length() - 10, number.length());
			}
		}
		return number;
	}

	String getSoftwareVersion() {
		return lastApkInfo;
	}

	String getCallerIdentity() {
		return callerIdentity;
	}

	/**
	 * When TelephonyManager reports idle, the state from the generic phone receivers is used, so a
	 * call seen only by those receivers still counts as busy.
	 */
	int getPhoneCallState() {
		int callState = telephonyManager.getCallState();
		if (callState == TelephonyManager.CALL_STATE_IDLE) {
			callState = fallbackCallState;
		}
		return callState;
	}
	
	PlatformInfo getPlatformInfo() {
		return platformInfo;
	}
	
	Configuration.ProvisionInfo getProvisionInfo() {
		return configHolder.getProvisionInfo();
	}

	ConversationCache getCallHistoryRecord() {
		return callHistoryRecord;
	}

	RecordedCallPlayer getRecordedCallPlayer() {
		return recordedCallPlayer;
	}

	/**
	 * Returns "2.9.7." followed by 1536.
	 */
	String getSdkVersion() {
		return "2.9.7." + Integer.toString(1536);
	}

	/**
	 * Uses Build.getSerial on Android O and up when READ_PHONE_STATE is granted, otherwise
	 * Build.SERIAL; a SecurityException leaves null, which is returned as is, and any other result
	 * is upper-cased.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.O) @SuppressLint("DefaultLocale") String getSerialNumber() {
		String serialNumber = null;
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
					PermissionHelper.checkPermission(this, Manifest.permission.READ_PHONE_STATE)) {
				serialNumber = android.os.Build.getSerial();
			} else {
				serialNumber = android.os.Build.SERIAL;
			}
		} catch (SecurityException e) {
			Debugger.w("SERV", "Fail getSerialNumber: SERIAL=" + android.os.Build.SERIAL
					+ ", e=" + e);
		}
		if (serialNumber != null) {
			serialNumber = serialNumber.toUpperCase();
		}
		return serialNumber;
	}

	ServiceNotification getServiceNotification() {
		return serviceNotification;
	}

	ServiceStates getServiceStates() {
		return serviceStates;
	}

	/**
	 * Without a core this returns 0, which callers treat as not started.
	 */
	int getClientState() {
		return core != null ? core.getStatus() : 0;
	}

	int getSoftwareUpdateNotifyVersion() {
		return getSharedPreferences("eschat-prefs", 0).getInt("softwareUpdateNotifyVersion", 0);
	}

	/**
	 * Every bind gets the same CoreServiceBinder made with this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Debugger.i("SERV", "onBind: " + intent);
		return binder;
	}

	/**
	 * Reloads channel sounds for the selected language on isAlpsN50 devices, else for the system
	 * language when it is "es" and "en" otherwise. A hardKeyboardHidden change to 2 calls
	 * onFlipClosed after 250 ms.
	 */
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (DeviceModels.isAlpsN50()){
			voiceAudioController.loadChannelSounds(supportedLanguages[languageIndex % supportedLanguages.length], false);
		} else {
			setLanguage(Locale.getDefault().getLanguage().equals("es") ? Locale.getDefault().getLanguage(): "en");
		}
		if(audioMode != newConfig.hardKeyboardHidden) {
			audioMode = newConfig.hardKeyboardHidden;
			if (audioMode == 2) {
				Debugger.i("SERV", "Flip is closed");
				handler.postDelayed(new Runnable() {
					public void run() {
						callController.onFlipClosed();		
					}
				}, 250);
			} else if(audioMode == 1) {
				Debugger.i("SERV", "Flip is open");
			}
		}
	}
	
	/**
	 * All setup happens in initialize; onStartCommand calls onCreate again after destroyCore(true)
	 * has dropped the core.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.w("ESCHAT", "SERV onCreate");
		initialize();
	}
	
	/**
	 * Unregisters receivers, stops BLE, location and timers and clears the call mode; logging is
	 * torn down last so earlier steps can still log.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Debugger.i("SERV", "onDestroy");
		unregisterAllReceivers();
		if (bleManager != null) bleManager.quit();

		if (locationProvider != null) {
			locationProvider.forceStop();
			locationProvider = null;
		}
		if(voiceAudioController != null) {
			voiceAudioController.setCallMode(VoiceAudioController.CallMode.NONE); 
		}
		alarmScheduler.stopAllTimers();
		
		Debugger.destroy();
	}

	/**
	 * A Telo390 foreground extra only moves actionController to the foreground. Otherwise
	 * suspension is checked first, the notification is refreshed, the service is rebuilt if the
	 * core is gone, location is reconnected, and the intent action is handled unless suspended. A
	 * core that exists but is not running is started at the end.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Debugger.i("SERV", "onStartCommand: Intent: " + (intent != null ? (intent.getPackage() + "/" + intent.getAction()) : "null"));
		if(DeviceModels.isTelo390() && intent != null && intent.getExtras() != null && intent.getExtras().
				containsKey("com.milalia.eptt.android.TE390_FOREGROUND_OLED_EXTRA") && actionController!= null){
			actionController.moveToForeground();
			return START_REDELIVER_INTENT;
		}
		boolean ignore = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			ignore = processSuspensionState();
		}
		restartCore();
		// destroyCore(true) sets core to null, so a later start command rebuilds everything
		// through onCreate.
		if(core == null) {
			onCreate();
		}

		if (locationProvider != null) {
			locationProvider.connectLocClient();
		}

		if (!ignore) {
			// Starts an emergency call only with a core and none active; the BUFFER_MODE extra
			// chooses the AMR variant.
			if (intent != null && "com.milalia.eptt.android.START_EMERGENCY_CALL".equals(intent.getAction())) {
				Debugger.i("SERV", "onStartCommand: start emergency call: " + getClient() + ", " + callController.isEmergencyCallActive());
				if (getClient() != null && !callController.isEmergencyCallActive()) {
					Bundle extras = intent.getExtras();
					if (extras != null && extras.getBoolean("com.milalia.eptt.android.BUFFER_MODE")) {
						callController.startAmrEmergencyCall();
					} else {
						callController.startEmergencyCall();
					}
				}

			} else if (intent != null && "com.milalia.eptt.android.CANCEL_EMERGENCY_CALL".equals(intent.getAction())) {
				Debugger.i("SERV", "onStartCommand: cancel emergency call: " + getClient() + ", " + callController.isEmergencyCallActive());
				// Cancellation picks the AMR variant when the current audio mode is AMR or
				// AMR_DELIVERED.
				if (getClient() != null && callController.isEmergencyCallActive()) {
					VoiceAudioController.CallMode mode = callController.getAudioMode();
					if (mode == VoiceAudioController.CallMode.AMR || mode == VoiceAudioController.CallMode.AMR_DELIVERED) {
						callController.cancelAmrEmergencyCall();
					} else {
						callController.cancelEmergencyCall();
					}
				}

			} else if (intent != null && "com.milalia.eptt.android.PTT_PRESS".equals(intent.getAction())) {
				Debugger.i("SERV", "onStartCommand: PTT_PRESS");
				if (core != null && core.isRunning()) {
					Bundle extras = intent.getExtras();
					// With RESTART_LAST_CALL and an active conversation, the last group or
					// individual call target is applied before handlePress; without a conversation
					// it falls back to a plain press.
					if (extras != null && extras.getBoolean("com.milalia.eptt.android.RESTART_LAST_CALL")) {
						TypedCallHistEntry call = null;
						if (callHistoryRecord != null) {
							call = callHistoryRecord.getActiveConversation();
						}
						if (call != null) {
							if (call instanceof IndividualCallEntryAlt) {
								CallHistEntry alt = (IndividualCallEntryAlt) call;
								Debugger.i("SERV", "restart last group call to " + alt.groupName);
								// Slot 1 holds the group list, as in getChannelCount and
								// getCurrentGroup; the entry is used only when the lookup by id
								// yields a group entry.
								List list = callbacks.getSlot(1);
								if (list != null) {
									List.Entry groupEntry = list.getEntryById(alt.groupId);
									if (groupEntry instanceof GroupList.Entry) {
										callController.startGroupCall((GroupList.Entry) groupEntry, true);
									}
								}
							} else {
								Debugger.i("SERV", "restart last adhoc call result=" + applyCallEntry((IndividualCallEntry) call));
							}
							pttController.handlePress(false, false);
						} else {
							pttController.press(false);
						}
					} else {
						pttController.press(false);
					}
				}
			} else if (intent != null && "com.milalia.eptt.android.PTT_RELEASE".equals(intent.getAction())) {
				Debugger.i("SERV", "onStartCommand: PTT_RELEASE");
				if (core != null && core.isRunning()) {
					pttController.handleRelease(false);
				}

			} else if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				voiceAudioController.handleMediaIntent(intent);
			}
		} else {
			Debugger.i("SERV", "onStartCommand: Suspended: Ignored Intent: "
					+ (intent != null ? (intent.getPackage() + "/" + intent.getAction()) : "null"));
		}

		if (core != null && !core.isRunning()) {
			startCore();
		}
		// START_REDELIVER_INTENT makes the system restart the service with the last intent if its
		// process is killed.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Debugger.i("SERV", "onUnbind: " + intent);
		return true;
	}
	
	ActivationStatus getSoftwareValidity() {
		return softwareValidity;
	}
	
	/**
	 * Uses the uiCallClass meta-data or the built-in default class name; returns null when the
	 * class cannot be loaded.
	 */
	public Class<?> getUiCallClass() {
		String className = getMetaDataString("uiCallClass");
		if (className == null) {
			className = "com.milalia.eptt.android.ui.ViewHandlerActivity";
		}
		
		Class<?> awaker = null;
		try {
			awaker = Class.forName(className);
		} catch (ClassNotFoundException e) {
		}
		Debugger.i("SERV", "getUiCallClass: " + className + ", " + awaker);
		return awaker;
	}

	protected Object getSessionToken() {
		return lock;
	}

	TimerScheduler getTimerScheduler() {
		return alarmScheduler;
	}

	String getVersionName() {
		String versionName = "Unknown";
		try {
			ComponentName comp = new ComponentName(this, CoreService.class);
			PackageInfo pinfo = null;
			pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			versionName = pinfo.versionName + " (Build " + pinfo.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			Debugger.w("SERV", "Fail getVersionName: " + e.toString());
			e.printStackTrace();
		}
		return versionName;
	}

	VoiceAudioController getAudioRouter() {
		return voiceAudioController;
	}
	
	public boolean isHistoryAvailable() {
		return coreObserver.allListenersReady();
	}

	/**
	 * Only client states 4 to 8 count, and only while softwareValidity is SOFTWARE_VALID; a
	 * missing core gives false with status -1 in the log.
	 */
	boolean isConnectedToServer() {
		boolean connectedToServer = false;
		int status = -1;
		if (core != null) {
			status = core.getStatus();
			// client states 4 to 8 mean the server has been reached
			connectedToServer = (status == 4 || status == 5 || status == 6 || status == 7 || status == 8);
		}
		connectedToServer &= (softwareValidity == ActivationStatus.SOFTWARE_VALID);
		Debugger.w("SERV", "isConnectedToServer: " + connectedToServer + ", " + softwareValidity + ", " + status);
		return connectedToServer;
	}

	public boolean isClientRunning() {
		return (core != null) && core.isRunning();
	}

	boolean isInitialized() {
		return initialized;
	}

	/**
	 * The Runnable is run directly on the calling thread, not posted.
	 */
	private void setLanguage(final String language) {
		new Runnable() {
			public void run() {
				voiceAudioController.loadChannelSounds(language, false);
			}
		}.run();
	}

	private void saveSoftwareUpdateNotifyVersion(int version) {
		SharedPreferences.Editor editor = getSharedPreferences("eschat-prefs", 0).edit();
		editor.putInt("softwareUpdateNotifyVersion", version);
		editor.commit();
	}

	/**
	 * Updates the in-memory config, applies it at once only during an active call, and stores it
	 * in the "startWithSpeakerphone" preference; without a configuration nothing changes.
	 */
	private void setSpeakerphone(boolean use) {
		Configuration config = configHolder.getConfig();
		if (config != null) {
			config.startCallWithSpeaker.use = use;
			if (callController != null && voiceAudioController != null && callController.hasActiveCalls()) {
				voiceAudioController.setSpeakerphoneDesired(use);
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("startWithSpeakerphone", use);
				editor.commit();
			}
		}
	}
	
	/**
	 * Defaults to priority 2 without a configuration; the telephony listeners treat 2 as voice
	 * calls winning over PTT.
	 */
	protected int getCallPriority() {
		Configuration config = configHolder.getConfig();
		return (config != null) ? config.callPriority.use : 2;
	}
	
	int getChannelCount() {
		GroupList groupList = (GroupList) callbacks.getSlot(1);
		return (groupList != null) ? groupList.getChannelCount() : 0;
	}

	public Configuration getConfiguration() {
		return configHolder.getConfig();
	}

	ClientCore getClient() {
		return core;
	}

	public SchedulerAccessor getConfigStore() {
		if (scheduler == null) {
			scheduler = new SchedulerAccessor(this);
		}
		return scheduler;
	}

	String getCoreVersion() {
		return core.getVersion();
	}

	/**
	 * Looks the group up by channel number; null when no list exists or no channel is selected.
	 */
	GroupList.Entry getCurrentGroup() {
		GroupList groupList = (GroupList) callbacks.getSlot(1);
		if (groupList != null && currentChannel > 0) {
			return groupList.getEntryByChannel(currentChannel);
		}
		return null;
	}

	public String getCurrentGroupName() {
		GroupList.Entry entry = getCurrentGroup();
		return entry != null ? entry.name : "";
	}

	public String getLanguage() {
		return supportedLanguages[languageIndex % supportedLanguages.length];
	}

	public int getSelectedChannel() {
		return currentChannel;
	}

	/**
	 * Builds the plain-text diagnostic report for debug zips: configuration values including
	 * tokens and certificate, feature keys, service and DnD states, platform data, status tables
	 * from the core, calls and audio, network addresses, channel, BLE and recorded-call details.
	 */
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
		builder.append("\nSDK Version:  ").append(getSdkVersion());
		builder.append("\nCore Version: ").append(getCoreVersion());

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

		// Prints the first 22 feature keys and first 7 integer keys, so both arrays must be at
		// least that long when a configuration exists.
		for (int key = 0; config != null && key < 22; key++) {
			builder.append("\n").append(FeatureKey.getName(key)).append(": ").append(config.featureKeys[key]);
		}
		for (int key = 0; config != null && key < 7; key++) {
			builder.append("\n").append(FeatureKeyInt.getName(key)).append(": ").append(config.featureKeyInts[key]);
		}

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
		builder.append("IsLowerLayerUp: ").append(network.isLowerLayerUp(false));
		builder.append("ServerError: ").append(serverError);
		builder.append("ErrorBits: 0x").append(Integer.toHexString(errorBits));
		builder.append("DisplayFailureNotification: ").append(displayFailureNotification);
		if (callController != null) {
			stats = callController.getCallStats();
			builder.append(buildStatusReport(appName, "Call Stats", stats));
		}
		if (voiceAudioController != null) {
			builder.append(buildStatusReport(appName, "Voice", voiceAudioController.getChannelNames()));
		}

		InetAddress[] addresses = callIdleHandler.getLocalAddresses();
		if (addresses != null) {
			builder.append("\n\nESChat Network status information:");
			for (int i = 0; i < addresses.length; i++) {
				builder.append("\nLocalIP[").append(i).append("]: ").append(addresses[i].toString());
			}
		}

		// The channel section appears only when some channel key reports itself available.
		if (hasAvailableNetwork()) {
			builder.append("\n\nChannel Selection:")
					.append("\ncurrentSelectedChannel: ").append(currentChannel)
					.append("\ncurrentGroupName: ").append(getCurrentGroupName())
					.append("\nchannelCount: ").append(getChannelCount())
					.append("\nlanguage: ").append(getSavedLanguage());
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
		if (getCallHistoryRecord() != null && recordedCallPlayer != null) {
			TypedCallHistEntry calls[] = getCallHistoryRecord().getConversations();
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



	/**
	 * Returns null without a configuration or with a default id of 0 or less; type 1 looks the id
	 * up as a group id in slot 1, any other type as a contact id in slot 0.
	 */
	List.Entry getDefaultCallee() {
		List.Entry callee = null;
		Configuration config = configHolder.getConfig();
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

	/**
	 * Starts with config.serverName and, if the URL holds two slashes after index 8, uses the text
	 * between them. For "abcdefgh/srv/x", firstPos is 8 and secondPos 12, giving "srv"; without
	 * such slashes serverName stays.
	 */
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

	/**
	 * Recomputes the implicit DnD flag. Under feature key 18, vibrate mode sets it when
	 * activateDndInVibrateMode is on, and silent mode or system DnD when activateDndInSilentMode
	 * is on; vibrate with that setting also counts without key 18. A suspended package on API 28+
	 * forces it on. Only a change reaches setImplicitDndValue, which forces a core update.
	 */
	@TargetApi (Build.VERSION_CODES.P)
	void updateImplicitDnd(int ringerMode) {
		AudioManager am = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		boolean systemDnd = getConfiguration() != null
				&& getConfiguration().activateDndInVibrateMode.use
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
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				&& !newValue && getPackageManager().isPackageSuspended()) {
			Debugger.w("SERV", "setImplicitDndFromRingerMode: suspended");
			newValue = true;
		}

		if (attempts != (newValue ? 1 : 0)) {
			setImplicitDndValue(newValue ? 1 : 0);
		}
	}

	/**
	 * Stores the mode and posts location setup and a forced state update to the handler.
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

	/**
	 * Writes the given value as the per-user DnD flag, then forces a state update.
	 */
	void updateLocationMode(final int state) {
		setUserDnd(state);
		updateCoreServiceStates(true);
	}

	/**
	 * Creates or destroys the location provider. A provider exists only with the server location
	 * feature, key 0 or 1, location supported and enabled (or isSpecialDevice), and either key 1
	 * or key 0 with locationMode 1. The core gets the provider only under key 0 with locationMode
	 * 1; otherwise its location option is cleared.
	 */
	@TargetApi (Build.VERSION_CODES.O)
	protected void createLocation() {
		boolean playServicesInstalled = LocationChecker.isGooglePlayServicesInstalled(this);
		boolean supported;
		boolean enabled;

		if (playServicesInstalled) {
			supported = LocationChecker.isLocationAvailable(this);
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

		if (featureLocation
				&& config != null
				&& (config.featureKeys[0] || config.featureKeys[1])
				&& supported && (enabled || isSpecialDevice())) {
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
					locationProvider.setStateListener(new ServiceStateListener());
				}
			} else if (locationProvider != null) {
				Debugger.i("SERV", "destroy real location");
				core.setOptions((LocationProvider) null);
				locationProvider.forceStop();
				locationProvider = null;
				activateGps(false);
			}
			if (config.featureKeys[0] && locationMode == 1) {
				Debugger.i("SERV", "register location with core");
				core.setOptions(locationProvider);
			} else {
				Debugger.i("SERV", "deregister location with core");
				core.setOptions((LocationProvider) null);
			}
			if (!config.featureKeys[0] || locationMode == 0) {
				if (config.featureKeys[1]) {
					Debugger.i("SERV", "stop updating core location");
					// Under key 1 without core location, the provider still runs and
					// getCurrentLocation(true) is called.
					locationProvider.getCurrentLocation(true);
				}
			}
		} else if (locationProvider != null) {
			Debugger.i("SERV", "destroy real location");
			if (core != null) {
				core.setOptions((LocationProvider) null);
			}
			locationProvider.forceStop();
			locationProvider = null;
			activateGps(false);
		} else if (featureLocation
				&& config != null
				&& (config.featureKeys[0] || config.featureKeys[1])) {
			// When conditions fail for lack of support or enablement and no provider exists, only
			// logs whether the service check failed.
			supported = LocationChecker.isGooglePlayServicesInstalled(this)
					&& LocationChecker.isLocationAvailable(this);
			if (!supported) {
				Debugger.e("SERV", "GooglePlayServices returned " + supported);
			}
		}
	}

	/**
	 * Only on isAlpsN50 devices: broadcasts the gpswitch intent with keycode 1 and Mode 0 to
	 * enable, or keycode 2 to disable.
	 */
	private void activateGps(boolean enable) {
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
	 * Resets the message manager, clears stored files, deletes the configuration and destroys the
	 * core, then restores the default log filter 31.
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

	/**
	 * Only refreshes the notification; starting the core is left to onStartCommand.
	 */
	public void restartCore() {
		updateNotification();
	}

	void releaseCore() {
		if (core != null) {
			core.disconnect();
		}
	}

	/**
	 * Never returns null: an absent or invalid stored code yields "UNKNOWN", so recording
	 * directories and stored states fall back to that name.
	 */
	String getActivationCode() {
		SharedPreferences preferences = getSharedPreferences("eschat-prefs", 0);
		String activationCode = preferences.getString("activationCode", null);
		if (Helpers.isStringValidActivationCode(activationCode)) {
			return activationCode;
		}
		return "UNKNOWN";
	}

	/**
	 * Lists provider names joined by ", ", "None" when the provider returns none, "N/A" without a
	 * provider.
	 */
	String getLocationProviders() {
		StringBuilder builder = new StringBuilder();
		if (locationProvider != null) {
			java.util.List<String> providers = locationProvider.getProviders();
			if (providers != null) {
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
	 * isReady returns the value set by setPttEnabled and isRunning the one set by setAudioRouted;
	 * requestPermission passes isReady to the permission filter.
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

	/**
	 * True only while Bluetooth audio has been reported connected and the default adapter is
	 * enabled.
	 */
	boolean isBluetoothConnected() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		boolean bluetoothAdapterEnabled = (adapter != null && adapter.isEnabled());
		boolean connected = this.bluetoothAudioConnected
				&& bluetoothAdapterEnabled;
		Debugger.i("SERV", "getBluetoothConnected: " + bluetoothAudioConnected
				+ ", " + this.bluetoothAddress
				+ ", " + this.bluetoothName
				+ ", " + bluetoothAdapterEnabled);
		return connected;
	}

	int getBuildNumber() {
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

	/**
	 * Entering satellite mode gives the core state 10000 and level 15000 and forces network type
	 * 99, which setNetworkType maps to speed class 7 and type 20. Leaving resets both to 0 and
	 * re-derives the type from the active network. Either way the core is disconnected so it
	 * reconnects with the new settings.
	 */
	private void setSatelliteMode(boolean connecting) {
		Debugger.i(TAG, "setSatelliteMode: " + connecting);
		bleConnecting = connecting;
		if (connecting) {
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
		core.disconnect();
	}

	/**
	 * Saves the states before dutyMode changes, so the stored copy holds the old value until the
	 * posted updateCoreServiceStates saves again. locationMode follows the duty mode when key 10
	 * is set or key 9 is not.
	 */
	void setDutyMode(int mode) {
		if (getActivationCode() != null) {
			ServiceStatePrefs.saveStates(this, getActivationCode(), serviceStates);
		}
		
		serviceStates.dutyMode = mode;
		
		Configuration conf = configHolder.getConfig();
		
		if (conf != null) {
			boolean[] opts = conf.featureKeys;
			if (opts[10] || !opts[9]) {
				locationMode = (mode == 1) ? 1 : 0;
			}
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				createLocation();
				updateCoreServiceStates(true);
			}
		});
	}

	/**
	 * Rejects an invalid code with error 45. Otherwise stores the upper-cased code and either
	 * registers from provisioning data or logs in with the provision URL, branded domain and code
	 * from meta-data, after setting up recents and recording.
	 */
	void startCore(String code) {
		Debugger.i(TAG, "startCore");
		if (!Helpers.isStringValidActivationCode(code)) {
			coreObserver.error(45, "invalid activation code");
			return;
		}
		
		storeLogcatFile("logcat-startcore.txt");
		
		softwareValidity = ActivationStatus.SOFTWARE_VALID;
		
		if (voiceAudioController != null) {
			voiceAudioController.waitForInit();
		}

		configHolder.getConfig();

		setActivationCode(code);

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
			core.setCallService(voiceRecorder);
		}
	  
	}

	void setPttState(int state) {
		audioFocusState = state;
	}
	
	public void  setAudioRouted(boolean s) {
		this.audioRouted = s;
	}

	/**
	 * Turning on sets the flag directly when it changed; turning off recomputes it from the ringer
	 * mode, since DnD may still be on for other reasons.
	 */
	void setImplicitDnd(boolean dnd) {
		int old = attempts;
		Debugger.w(TAG, "setImplicitDnd: oldImplicitDnd=" + old + ", suspended=" + dnd);
		if (!dnd) {
			updateImplicitDnd(getAudioRouter().getRingerMode());
		} else if (old != (dnd?1:0)) {
			setImplicitDndValue(dnd ? 1 : 0);
		}
	}

	boolean hasRequest(ServiceListener listener) {
		return coreObserver.hasListener(listener);
	}

	void queueRequest(ServiceListener listener) {
		coreObserver.addListener(listener);
	}

	public void setPttEnabled(boolean enabled) {
		pendingRecording = enabled;
	}

	void connectBleButtonIfNeeded() {
		if (bleManager != null) {
			bleManager.connectIfNeeded();
		}
	}

	void deleteProvisionConfig(boolean data) {
		configHolder.deleteProvisionConfig(data);
	}

	/**
	 * Puts the service in an error state, clears calls, caches and list data, and records the die
	 * request. A core in status 4 to 8 is told setEnabled(true) and a 7000 ms timer calls shutdown
	 * if the die is still pending then; any other running core is disabled and shut down now, and
	 * a stopped core is shut down at once.
	 */
	protected void destroyCore(boolean die) {
		Debugger.i(TAG, "destroyCore, die=" + die);
		serverError = true;
		// 1 << 2 is 4, the same bit onConnected clears, so the error icon stays until a connection
		// is reported.
		errorBits = 1 << 2;

		cancelNotifications();

		if (callController != null) {
			callController.clearActiveCalls();
		}

		deviceMonitor = null;
		groupCallDispatcher = null;
		callMonitor = null;
		callHistoryRecord = null;

		dieRequested = die;

		if (voiceAudioController != null) {
			voiceAudioController.setCallMode(VoiceAudioController.CallMode.NONE);
		}

		if (core != null && core.isRunning()) {
			int ss = core.getStatus();
			switch (ss) {
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					// Schedule a fallback timeout to cleanup in case we lose
					// the de-registration ack.
					alarmScheduler.schedule(new TimerService.TimerTask2() {
						@Override
						public void expired() {
							// The timer only cleans up if a die is still requested, so a later
							// destroyCore(false) or a completed shutdown turns it into a no-op.
							if (dieRequested) {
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

		// With die, callController and core are dropped here even if shutdown is still waiting for
		// the de-register timer.
		if (dieRequested) {
			callController = null;
			core = null;
		}

		callbacks.clear();
		if (coreObserver != null) {
			coreObserver.reset();
		}
	}

	void clearComposeMessageContext() {
		Debugger.i(TAG, "clearComposeMessageContext");
		composeIntent = null;
		composeBundle = null;
	}

	/**
	 * Creates the message manager once messaging is allowed, a username exists and the core has a
	 * message handler. With useHardwareKeys the database password comes from "MESSAGES_KEY",
	 * generated and stored on first use; if it cannot be read back, no manager is made. Old
	 * messages are purged on every call with a message handler.
	 */
	void createMessageManager() {
		Configuration conf = configHolder.getConfig();
		
		if (core != null && core.getMessageHandler() != null) {
			if (callSetupPending && callMonitor == null && conf != null && conf.username != null) {
				if (audioConfigStore.useHardwareKeys) {
					boolean addToList;
					if (!KeyStoreHelper.hasKey("MESSAGES_KEY")) {
						KeyStoreHelper.storeKey(KeyStoreHelper.generatePassword(), "MESSAGES_KEY");
						addToList = true;
					} else {
						addToList = false;
					}
					String dbPass = KeyStoreHelper.retrieveKey("MESSAGES_KEY");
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
			purgeOldMessages();
		}
		Debugger.i(TAG, "createMessageManager: cmm=" + callMonitor + " mm=" + (core != null ? core.getMessageHandler() : null) + ", allowed=" + callSetupPending);
	}

	private String permissionStatus(String permission) {
		return "\n " + permission + ": " + PermissionHelper.checkPermission(this, permission);
	}

	/**
	 * Clears the mask bits, then sets n. From 4, updateErrorBits(1, 0) gives 5 and
	 * updateErrorBits(0, 4) then gives 1.
	 */
	protected void updateErrorBits(int n, int mask) {
		errorBits &= ~mask; // clear
		errorBits |= n; // set
		Debugger.i(TAG, "updateErrorBits: 0x" + errorBits + ", set 0x" + Integer.toHexString(n) + ", clear 0x" + Integer.toHexString(mask));
	}
  
	/**
	 * cancelAll already removes id 1, so the extra cancel only repeats it.
	 */
	protected void cancelNotifications() {
		Debugger.i(TAG, "Cancel Notifications");
		NotificationManager man = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		man.cancel(1);
		man.cancelAll();
	}
	
	private void saveLanguage(String language) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PREF_LANGUAGE, language);
		edit.commit();
	}

	void removeRequest(ServiceListener listener) {
		coreObserver.removeListener(listener);
	}

	/**
	 * Builds the group call dispatcher once the core has a location handler and feature key 1 is
	 * set; it is never removed here except by destroyCore.
	 */
	void createSessionMonitor() {
		Configuration conf = configHolder.getConfig();

		if (core != null && core.getLocationHandler() != null && groupCallDispatcher == null
				&& conf != null && conf.featureKeys[1]) {
			groupCallDispatcher = new GroupCallDispatcher(this);
		}
	}

	void selectGroup(GroupList.Entry entry) {
		core.selectGroup(entry);
	}

	void setDndStates(DndState[] targets) {
		core.setDndStates(targets);
	}

	/**
	 * Below API 28 reflection reaches the hidden getITelephony and its endCall; on API 28+
	 * TelecomManager.endCall is used; isSonimXpPremium devices use their own call library. Any
	 * exception is logged and the method returns its current success value.
	 */
	boolean endCsCall() {
		boolean success = false;
		try {
			if (!DeviceModels.isSonimXpPremium()) {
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
					Object telephonyService = m.invoke(telephonyManager);
					success = (Boolean) telephonyService.getClass().getMethod("endCall").invoke(telephonyService);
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

	/**
	 * Cancels the hourly task, then with a recents store, a player and hours of 0 or more deletes
	 * recordings of calls older than the cutoff. Example: hours 24 gives now minus 86,400,000 ms,
	 * compared with each entry's seconds timestamp times 1000. The task is rescheduled for one
	 * hour only in that branch.
	 */
	private void purgeOldMessages(int hours) {
		if (alarmScheduler != null) {
			alarmScheduler.cancel(expiryListener);
		}

		if (getCallHistoryRecord() != null && recordedCallPlayer != null && hours >= 0) {
			TypedCallHistEntry[] entries = getCallHistoryRecord().getConversations();
			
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

	/**
	 * A null configuration is ignored; otherwise configHolder stores it and persist decides
	 * whether it is saved.
	 */
	void applyConfiguration(Configuration data, boolean persist) {
		if (data == null) {
			return;
		}
		configHolder.setConfig(data, persist);
	}
	
	/**
	 * Clears user DnD and the implicit flag when set and sends one forced update if either
	 * changed; clearAll also unblocks every blocked contact and group.
	 */
	void disableDnd(boolean clearAll) {
		int currentAudioDevice = getDndState();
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
		// Requires a core with a contact list handler and a configuration; with neither key 3 nor
		// key 4 the proxy is dropped.
		Configuration conf = configHolder.getConfig();

		if (core != null && core.getContactListHandler() != null && conf != null) {
			boolean[] opts = conf.featureKeys;
			// The list proxy is there while feature key 3 or 4 is set.
			if (!opts[3] && !opts[4]) {
				deviceMonitor = null;
			} else if (deviceMonitor == null) {
				deviceMonitor = new ListManagementProxy(this);
			}
		}
	}

	void setDefaultCallee(List.Entry entry) {
		configHolder.setDefaultCallee(entry);
	}

	/**
	 * Accepts only an existing group the user can start calls to; the channel number comes from
	 * the list's own mapping.
	 */
	public void setCurrentChannel(GroupList.Entry entry) {
		if (entry != null && groupExists(entry.id, entry.name) && entry.canInitiate) {
			GroupList groups = (GroupList)callbacks.getSlot(1);
			currentChannel = groups.getChannelByEntry(entry);
			Debugger.s(TAG, "setCurrentChannel: curChan=" + currentChannel + ", " + " e=" + entry.name);
		}
	}

	/**
	 * Failure display is on when the start failed or the client is not connected to the server,
	 * then the notification is refreshed.
	 */
	protected void serviceFailureNotify(boolean startFailed) {
		boolean online = isConnectedToServer();
		Debugger.w(TAG, "serviceFailureNotify: " + startFailed + ", " + online);
		displayFailureNotification = startFailed || !online;
		updateNotification();
	}
	
	/**
	 * Starts foreground with notification id 1. Under feature key 0 on Android O and up it also
	 * wakes the screen at most once per 12 minutes.
	 */
	public void startForegroundNotification(Notification note) {
		Configuration conf = configHolder.getConfig();

		startForeground(1, note);

		if (conf != null && conf.featureKeys[0] && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& System.currentTimeMillis() - lastNotifyTime > NOTIFY_ONSCREEN_INTERVAL_MILLIS) {
			lastNotifyTime = System.currentTimeMillis();
			mainScreenTurnOn();
		}
	}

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
	
	/**
	 * Null removes the stored code; an invalid code leaves the old one. commit writes
	 * synchronously, so getActivationCode sees the change at once.
	 */
	protected void setActivationCode(String code) {
		Debugger.i(TAG, "setActivationCode");
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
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

	/**
	 * Returns every meta-data key starting with prefix, or null when none match, the prefix is
	 * null or the lookup fails; callers treat null as nothing to load.
	 */
	Set<String> getMetaDataKeys(String prefix) {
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

	/**
	 * Opens the floor-control activity with the FATAL flag and message when one is known, then
	 * closes actionController; the service itself keeps running.
	 */
	public void killMe(String msg) {
		Class<?> activityClass = null;

		if (callController != null) {
			activityClass = callController.getFloorControlClass();
		}

		Debugger.e(TAG, "killMe: ui=" + activityClass + ", lo=" + actionController);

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

	/**
	 * Only a settings change rebuilds the device admin button receivers.
	 */
	void refreshOnReady(boolean settingsChanged) {
		// Check again on the state of the admin receivers
		if (settingsChanged) {
			unregisterDeviceAdminReceivers();
			createAdminGenericButtonReceivers();
		}
	}
	
	/**
	 * A watched update always notifies and marks the software invalid. Otherwise the update must
	 * be newer than both the installed version and the last notified one: installed 100, notified
	 * 105, update 106 notifies and stores 106; a later 106 is silent.
	 */
	void notifySoftwareUpdate(int updateVersion, boolean watch) {
		boolean shouldNotify = false;
		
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

	/**
	 * Each activation code gets its own private app directory named code plus "-recording".
	 */
	private File getRecordingDir(String dirName) {
		return this.getDir(dirName + "-recording", MODE_PRIVATE);
	}

	public void checkRecordingStorage() {
		if (voiceRecorder != null) {
			voiceRecorder.checkStorage(true);
		}
	}

	/**
	 * Copies DnD, silent and location into serviceStates, saves them and refreshes the
	 * notification. An active emergency call reports DnD and silent as 0. Location is locationMode
	 * while device location is on, else 0, and any change forces a connect. With a forced connect
	 * the core reconnects unless its state is 0, 1 or 14.
	 */
	void updateCoreServiceStates(boolean forceConnect) {
		Debugger.i(TAG, "updateCoreServiceStates: " + forceConnect + ", " + serviceStates);
		if (serviceStates == null) {
			return;
		}
		
		Configuration conf = configHolder.getConfig();
		
		boolean emergencyCallActive = (callController != null && callController.isEmergencyCallActive());
		
		serviceStates.dnd = !emergencyCallActive ? getDndState() : 0;
		serviceStates.silent = conf != null && conf.featureKeys[18] && !emergencyCallActive ? getSilentLevel() : 0;

		Debugger.w(TAG, "updateCoreServiceStates: dnd=" + serviceStates.dnd + ", silent=" + serviceStates.silent + ", emergencyCallActive=" + emergencyCallActive);

		boolean gpsLocation = LocationTracker.isLocationEnabled(this);
		Debugger.i(TAG, "location provider state: " + serviceStates.location);
		if (gpsLocation) {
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
				// coreObserver.onDone() is skipped whenever a connect was forced.
				if ((!features[10] && !features[9] || locationMode != 0) && conf.featureKeys[0]) {
					Debugger.i(TAG, "updateCoreServiceStates: registerLocation");
					core.setOptions(locationProvider);
					return;
				}
			}
			return;
		}

		if (coreObserver != null) {
			coreObserver.onDone();
		}
	}

	/**
	 * Every write of the flag forces a core update so the server learns of it.
	 */
	void setImplicitDndValue(int n) {
		attempts = n;
		updateCoreServiceStates(true);
	}

	/**
	 * True when any channel key reports available; otherwise falls back to channelKey, which is
	 * never set in this class.
	 */
	public boolean hasAvailableNetwork() {
		if (buttonListeners != null) {
			for (ChannelKey l : buttonListeners) {
				if (l.isAvailable()) {
					return true;
				}
			}
		}
		if (channelKey != null) {
			return channelKey.isAvailable();
		}
		return false;
	}

	/**
	 * Calls setSatelliteMode only when the result differs from the state already applied, so
	 * repeated checks do not reconnect the core.
	 */
	void checkSatelliteState() {
		SatelliteStateChecker.check(this, network, satellites -> {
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

	/**
	 * Stops recording and marks the software state AUTH_FAILURE, which makes isConnectedToServer
	 * return false.
	 */
	void handleAuthFailure() {
		stopRecording();
		softwareValidity = ActivationStatus.AUTH_FAILURE;
	}

	/**
	 * A positive id is looked up by id; otherwise the name is used. Failures are logged.
	 */
	public boolean groupExists(int id, String name) {
		GroupList groups = (GroupList)callbacks.getSlot(1);
		boolean result = false;
		if (id > 0 && groups != null) {
			result = groups.getEntryById(id) != null;
		} else {
			result = name != null && groups != null && groups.getEntry(name) != null;
		}
		if (!result) Debugger.w(TAG, "groupExists: Fail: " + id + ", " + name + ", " + groups);
		return result;
	}

	/**
	 * The missed-call notification is delayed by 1000 ms on alarmScheduler, while the status icon
	 * is refreshed at once.
	 */
	void scheduleMissedCallNotify(final CallHistEntry entry) {
		if (serviceNotification != null) { 
			// Show the missed call notification after one second
			alarmScheduler.schedule(new TimerService.TimerTask2() {
				@Override
				public void expired() {
					serviceNotification.missedCallNotify(entry);
				}
			}, 1000L);
			updateNotification();
		}
	}

	protected void setUiState(Object state) {
		this.lock = state;
		Debugger.s("SERV", "setUiState: " + state);
	}
	
	/**
	 * Builds the support zip in memory: message, diagnostic report, config and list files, member
	 * files and, with includeStored, up to ten log files and logcat captures. Returns null if an
	 * IOException stops it before the end.
	 */
	byte[] buildDebugZip(String message, boolean includeStored) {
		boolean result = false;
		ZipOutputStream wrt = null;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Debugger inst = Debugger.getInstance();
		
		// Flush the log file
		inst.flush();
		
		try {
			int idx = 0;
			
			// Capture the current logcat output
			storeLogcatFile("logcat.txt");
			
			// Open it
			wrt = new ZipOutputStream(new BufferedOutputStream(baos));
			
			// Add the message to the zip
			Debugger.i("SERV", "add mesg.txt to debug.zip");
			wrt.putNextEntry(new ZipEntry("mesg.txt"));
			wrt.write(message.getBytes());
			try {
				wrt.closeEntry();
			} catch(IOException e) {}
			
			// Add the diagnostic information to the result
			String info = buildDiagnosticReport();
			
			if (info != null) {
				Debugger.i("SERV", "add info.txt to debug.zip");
				wrt.putNextEntry(new ZipEntry("info.txt"));
				wrt.write(info.getBytes());
				try {
					wrt.closeEntry();
				} catch(IOException e) {}
			}
			
			addFileToZip(wrt, "config.enc");
			if (new File("provision.enc").exists()) {
				addFileToZip(wrt, "provision.enc");
			}
			addFileToZip(wrt, "contacts.txt");
			addFileToZip(wrt, "groups.txt");

			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith("members-");
				}
			};
			File[] group_pledges = getFilesDir().listFiles(filter);
			if (group_pledges != null) {
				for (File f : group_pledges) {
					addFileToZip(wrt, f.getName());
				}
			}


			// Add the stored log file(s)
			if (includeStored) {
				// Files are keyed by last-modified time, so debug-0 is the oldest; two files with
				// the same time keep only the later one inserted.
				SortedMap<Long, File> fns = new TreeMap<Long, File>();
				
				// Create map from modification date to file
				for(int i = 0; i < 10; i++) {
					File f = inst.getDebugFile(i);
					
					if (f.exists())
						fns.put(f.lastModified(), f);
				}
				
				for(Map.Entry<Long, File> i : fns.entrySet()) {
					File f = i.getValue();
					
					Debugger.i("SERV", "add debug-" + idx + ".txt to debug.zip: " + f.getName());
					
					if (f.exists()) {
						BufferedInputStream fis = new BufferedInputStream(new FileInputStream(f));
						wrt.putNextEntry(new ZipEntry("debug-" + idx + ".txt"));
						
						try {
							int b = fis.read();
							
							while(b > 0) {
								wrt.write(b);
								b = fis.read();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Debugger.e("SERV", "Error adding debug-" + idx + ".txt to zip file");
						} finally {
							try {
								fis.close();
							} catch (Exception e) {}
							try {
								wrt.closeEntry();
							} catch (Exception e) {}
						}
						idx++;
					}
				}
				
				addFileToZip(wrt, "logcat.txt");
				addFileToZip(wrt, "logcat-startcore.txt");
			}
			result = true;
		} catch (IOException e) {
			Debugger.e("SERV", "Error creating debug.zip");
			e.printStackTrace();
		} finally {
			if (wrt != null) {
				try {
					wrt.close();
				} catch (Exception e) {}
			}
		}

		if (result) {
			return baos.toByteArray();
		}

		Debugger.e("SERV", "error creating debug.zip");

		return null;
	}

	/**
	 * Case 0 sets messaging from feature key 7 and drops the message manager when messaging is
	 * off; case 1 enables the server location feature once and posts location setup; case 2 marks
	 * the core started and enables emergency calls.
	 */
	void onFeatureSupported(int id) {
		Debugger.i("SERV", "featureSupported: " + id);

		switch (id) {
		case 0:
			Configuration config = configHolder.getConfig();
			boolean callsEnabled = (config != null && config.featureKeys[7]);
			featuresReceived = true;
			
			if (callSetupPending != callsEnabled) {
				callSetupPending = callsEnabled;
			}
			
			createMessageManager();
			if (!callSetupPending && callMonitor != null) {
				Debugger.i("SERV", "featureSupported: messaging disabled: reset");
				callMonitor.reset(true);
				callMonitor = null;
			}
			break;
		case 1:
			if (!featureLocation) {
				featureLocation = true;
				handler.post(new Runnable() {
					@Override
					public void run() {
						createLocation();
					}
				});
			}
			break;
		case 2:
			coreStarted = true;
			callController.enableEmergency();
			break;
		}
	}

	/**
	 * Labels data connection states 0 to 3; any other value is returned as its number.
	 */
	String describeConnectionState(int type) {
		switch(type) {
		case 1:
			return "CONNECTING";
		case 2:
			return "CONNECTED";
		case 3:
			return "SUSPENDED";
		case 0:
			return "DISCONNECTED";
		}
		return Integer.toString(type);
	}

	/**
	 * Maps state and subtype to a speed class (callState) and network type, then passes the speed
	 * class to the audio controller. State 1 gives 1/1, state 6 gives 2/17, state 0 uses the
	 * subtype table (for example 13 gives 2/2, 2 gives 4/13), and an unknown subtype leaves the
	 * defaults 6/0. State 99 or useAlternateRoute gives 7/20.
	 */
	void setNetworkType(int state, int subtype) {
		this.networkState = state;
		this.connectRetries = subtype;

		this.callState = 6;
		this.networkType = 0;

		// Map the network state and subtype to a speed class and a network type
		int currentState = this.networkState;
		if (currentState != 99 && !audioConfigStore.useAlternateRoute) {
			if (currentState == 1) {
				this.callState = 1;
				this.networkType = 1;
			} else if (currentState == 0) {
				switch(connectRetries) {
				case 1:
					this.callState = 5;
					this.networkType = 15;
					break;
				case 2:
					this.callState = 4;
					this.networkType = 13;
					break;
				case 3:
					this.callState = 3;
					this.networkType = 10;
					break;
				case 4:
					this.callState = 5;
					this.networkType = 14;
					break;
				case 5:
					this.callState = 3;
					this.networkType = 8;
					break;
				case 6:
					this.callState = 3;
					this.networkType = 9;
					break;
				case 7:
					this.callState = 4;
					this.networkType = 12;
					break;
				case 8:
					this.callState = 3;
					this.networkType = 5;
					break;
				case 9:
					this.callState = 3;
					this.networkType = 7;
					break;
				case 10:
					this.callState = 3;
					this.networkType = 6;
					break;
				case 11:
					this.callState = 5;
					this.networkType = 16;
					break;
				case 12:
					this.callState = 3;
					this.networkType = 3;
					break;
				case 13:
				case 19:
					this.callState = 2;
					this.networkType = 2;
					break;
				case 14:
					this.callState = 3;
					this.networkType = 11;
					break;
				case 15:
					this.callState = 3;
					this.networkType = 4;
					break;
				case 18:
					this.callState = 1;
					this.networkType = 1;
					break;
				case 20:
					this.callState = 2;
					this.networkType = 2;
					break;
				default:
					break;
				}
			} else if (currentState == 6) {
				this.callState = 2;
				this.networkType = 17;
			}
		} else {
			this.callState = 7;
			this.networkType = 20;
		}

		Debugger.w("SERV", "setNetworkType: type: " + networkType + ", lastNetworkSpeedType: " + callState);
		VoiceAudioController vaCtlr = voiceAudioController;
		if (vaCtlr != null) {
			vaCtlr.setQualityIndex(callState);
		}
	}

	/**
	 * Runs only when filter bit 8 is set. exec starts logcat without waiting for it, so the file
	 * may still be growing when it is read.
	 */
	private void storeLogcatFile(String filename) {
		int filter = DebugLog.getFilter();
		if ((filter & 8) != 8) {
			Debugger.w("SERV", "skip storeLogcatFile because filter=" + filter);
			return;
		}
		Debugger.s("SERV", "storeLogcatFile: f=" + filename);

		File outputFile = new File(getFilesDir(), filename);

		try {
			String cmd = "logcat -d -t 10000 -f " + outputFile.getAbsolutePath();
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			Debugger.w("SERV", "Fail storeLogcatFile: " + filename + ": " + e);
			e.printStackTrace();
		}
	}

	/**
	 * DnD is stored per activation code, so switching codes switches the DnD state too.
	 */
	void setUserDnd(int flag) {
		Debugger.i("SERV", "setUserDnd " + flag);
		if (getActivationCode() != null) {
			ServiceStatePrefs.setDnd(this, getActivationCode(), flag);
		}
	}

	int getDndState() {
		return getActivationCode() != null ? ServiceStatePrefs.getDnd(this, getActivationCode()) : 0;
	}
	void resetCoreMonitor() {
		coreObserver.notifyStarted();
	}

	/**
	 * Any lookup failure returns defVal.
	 */
	boolean getMetaDataBoolean(String key, boolean defVal) {
		boolean ret = defVal;
		try {
			ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			ret = bundle.getBoolean(key, defVal);
		} catch (Exception e) {}

		Debugger.i("SERV", "getMetaDataBoolean: " + key + ": " + ret);

		return ret;
	}
	/**
	 * Only a change updates state and the notification, but the network status is rechecked on
	 * every call.
	 */
	void setServerError(boolean val) {
		if (this.serverError != val) {
			this.serverError = val;
			Debugger.i("SERV", "setServerError: " + val);
			if (val == false) {
				this.softwareValidity = ActivationStatus.SOFTWARE_VALID;
			}
			updateNotification();
		}
		checkNetworkStatus();
	}

	/**
	 * From Android O on the service must be started with startForegroundService; alertFlag adds
	 * NEW_TASK and INCLUDE_STOPPED_PACKAGES flags to the intent.
	 */
	private static void startCoreService(Context ctx, boolean alertFlag) {
		Log.w("ESCHAT", "Start CoreService");
		Intent intent = new Intent(ctx, CoreService.class);
		if (alertFlag) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			ctx.startForegroundService(intent);
		} else {
			ctx.startService(intent);
		}
	}

	/**
	 * Returns null for a missing key, a missing bundle or any lookup failure.
	 */
	String getMetaDataString(String key) {
		String ret = null;
		try {
			ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			ret = bundle.getString(key);
		} catch (Exception e) {}

		Debugger.i("SERV", "getMetaDataString: " + key + ": " + ret);

		return ret;
	}
	boolean getMetaDataFlag(String key) {
		return getMetaDataBoolean(key, false);
	}
	
	/**
	 * A positive id is looked up by id, otherwise a non-null address is used.
	 */
	public boolean contactExists(int id, String address) {
		boolean result = false;
		ContactList list = (ContactList) callbacks.getSlot(0);
		
		if (id > 0 && list != null) {
			result = (list.getEntryById(id) != null);
		} else if (address != null && list != null) {
			result = (list.getEntry(address) != null);
		}
		
		if (result == false) {
			Debugger.w("SERV", "contactExists: Fail: " + id + ", " + address + ", " + list);
		}
		
		return result;
	}

	/**
	 * Each non-null pair becomes "key: value"; a pair with a null value gets an extra blank line
	 * and no value, so it reads as a section header.
	 */
	private String buildStatusReport(String component, String address, String[][] pairs) {
		String result = "";

		if (pairs != null) {
			int count = pairs.length;
			int i;

			result += "\n\n" + component + " " + address + " status information:";

			for (i = 0; i < count; i++) {
				if (pairs[i] != null) {
					// Print/show each
					result += (pairs[i][1] != null ? "" : "\n") + "\n" + pairs[i][0] + ": " + (pairs[i][1] != null ? pairs[i][1] : "");
				}
			}
		} else {
			result += "\n\nNo " + component + " " + address + " status information available.";
		}

		return result;
	}

	/**
	 * Hands the id and both tables straight to core.removeContact.
	 */
	void submitSupportRequest(String id, Hashtable<String, String> data, Hashtable<String, String> rawJson) {
		core.removeContact(id, data, rawJson);
	}

	/**
	 * Cancels the busy-tone task and clears the field so the next scheduleBonk starts a fresh
	 * sequence.
	 */
	void cancelBusyBonkTimer() {
		Debugger.i("SERV", "Cancel busy bonk timer");
		TimerService.TimerTask2 timer = bonkTimer;
		if (timer != null) {
			alarmScheduler.cancel(timer);
			bonkTimer = null;
		}
	}

	/**
	 * Returns the files in the recording directory whose names start with the entry's recorder
	 * UUID, or null without an entry or UUID.
	 */
	private File[] listVoiceRecordingFiles(TypedCallHistEntry entry) {
		File[] result = null;
		
		UUID vru = (entry == null ? null : entry.voiceRecorderUuid);
		final String vruString = (vru == null ? null : vru.toString());
		File recordingDir = getRecordingDir(getActivationCode());

		if (recordingDir != null && vruString != null) {
			result = recordingDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith(vruString);
				}
			});
		}
		
		return result;
	}
	
	/**
	 * Runs on a new thread holding a partial wake lock while the zip is built and sent. A URL is
	 * passed only when no configuration exists, and coreObserver is told when the send call
	 * returns.
	 */
	void emailSupport(final String message, final boolean includeLogs) {
		new Thread(new Runnable() {
			@SuppressLint("Wakelock")
			@Override
			public void run() {
				if (core != null) {
					powerOn = true;
					PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ESChat:EmailSupportWakeLock");
					wl.acquire();
					Debugger.i("SERV", "Acquire wakeLock " + wl);
					byte[] zip = buildDebugZip(message, includeLogs);
					String url = (getConfiguration() == null ? getMetaDataString("provisionUrl") : null);
					core.sendData(url, zip);
					Debugger.i("SERV", "Release wakeLock " + wl);
					wl.release();
					powerOn = false;
					CoreObserver cb = coreObserver;
					if (cb != null) {
						cb.onEmailSupportCompleted();
					}
				} else {
					Debugger.e("SERV", "Fail emailSupport: " + includeLogs + ", message: " + message);
				}
			}}).start();
	}

	/**
	 * Writes one zip entry. Config and provision files come from configHolder; logcat files are
	 * copied line by line; other files are decrypted with "dbkey" when that key exists, or copied
	 * as text without it. Any failure is logged, and the entry is always closed.
	 */
	private void addFileToZip(ZipOutputStream zout, String fileName) {
		if (zout != null && fileName != null && fileName.length() > 0) {
			Debugger.i("SERV", "add " + fileName + " to debug.zip");

			InputStream in = null;
			BufferedOutputStream bos = null;
			BufferedReader reader = null;
			ByteArrayOutputStream blist = null;
			try {
				StringBuilder content = new StringBuilder();

				zout.putNextEntry(new ZipEntry(fileName));

				if ("config.enc".equals(fileName)) {
					// this is the large config json
					Debugger.i("SERV", ":addToZipFIle CONFIG_FILE_JSON " + fileName);
					byte[] bytes = this.configHolder.loadConfig(fileName).getBytes();
					zout.write(bytes);
				} else if ("provision.enc".equals(fileName)) {
					Debugger.i("SERV", ":addToZipFIle PROVISION_CONFIG_FILE_JSON " + fileName);
					zout.write(this.configHolder.loadProvisionConfig().getBytes());
				} else {
					try {
						in = this.openFileInput(fileName);
					} catch (FileNotFoundException e) {
						Debugger.w("SERV", "Skip addFileToZipfile: not found: " + fileName + ": " + e);
					} catch (Throwable e) {
						// logged below as invalid
					}

					if (in == null) {
						Debugger.w("SERV", "Skip addFileToZipfile: invalid: " + zout + ", " + fileName);
					} else {
						if ("logcat.txt".equals(fileName) || "logcat-startcore.txt".equals(fileName)) {
							bos = new BufferedOutputStream(zout);

							reader = new BufferedReader(new InputStreamReader(in));
							String line;
							while ((line = reader.readLine()) != null) {
								bos.write(line.getBytes());
								bos.write('\n');
							}
							bos.flush();
							Debugger.i("SERV", ":addToZipFile LOGCAT_FILE " + fileName);

						} else {
							Debugger.i("SERV", ":addToZipFile must be a DB FILE " + fileName);
							if (KeyStoreHelper.hasKey("dbkey")) {
								Debugger.i("SERV", ":addToZipFile decrypt for " + fileName);
								int num = -1;
								boolean somethingRead = false;
								blist = new ByteArrayOutputStream();
								num = in.read();
								while (num >= 0) {
									somethingRead = true;
									blist.write((byte) num);
									num = in.read();
								}
								// now we have the bytes can decrypt
								if (somethingRead) {
									byte[] bytes = KeyStoreHelper.decryptAesBytes(blist.toByteArray(), "dbkey");
									if (bytes != null) {
										Debugger.i("SERV", "addToZipFIle bytes len = " + bytes.length);
										zout.write(bytes);
									} else {
										Debugger.e("SERV", "Failed to decrypt " + fileName);
									}
								}
							} else {
								// upgrade case
								reader = new BufferedReader(new InputStreamReader(in));
								String line;
								while ((line = reader.readLine()) != null) {
									content.append(line);
								}
								Debugger.i("SERV", ":addToZipFIle upgrade case for " + fileName);
								zout.write(content.toString().getBytes());
							}
						}
					}
				}
			} catch (Exception e) {
				Debugger.e("SERV", "Fail addFileToZipfile: add: " + fileName + ": " + e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ignore) {
						// ignore
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {

					}
				}
				if (blist != null) {
					try {
						blist.close();
					} catch (Exception ignore) {

					}
				}

				if (zout != null) {
					try {
						zout.closeEntry();
					} catch (Exception ignore) {
						// ignore
					}
				}
			}
		} else {
			Debugger.w("SERV", "Skip addFileToZipfile: invalid: " + zout + ", " + fileName);
		}
	}

	/**
	 * Makes sure the key store exists, then starts the core.
	 *
	 * @param ctx   the context
	 * @param start passed on to startCoreService
	 */
	static void checkKeyStoreAndStart(final Context ctx, final boolean start) {
		if (checkingKeyStore) {
			Log.w("ESCHAT", "already checking key store");
			return;
		}

		// Set before either branch so a second call during the asynchronous key task returns
		// early.
		checkingKeyStore = true;

		if (!isDeviceRooted()) {
			Log.w("ESCHAT", "No key store yet. Create it");
			// Create the keys first, then start the core.
			KeyStoreHelper.KeyStoreInitTask task = new KeyStoreHelper.KeyStoreInitTask(ctx, new KeyStoreHelper.KeyStoreInitTask.Callback() {
				@Override
				public void onComplete(Context ctx) {
					Log.e("ESCHAT", "Done creating keys. Start core");
					checkingKeyStore = false;
					startCoreService(ctx, start);
				}
			});

			task.execute("");
		} else {
			checkingKeyStore = false;
			startCoreService(ctx, start);
		}
	}

	/**
	 * Only a round trip over 300 ms while firstRun is set starts a satellite check.
	 */
	void onTcpSocketRtt(long rtt) {
		Debugger.i("SERV", "tcpSocketRtt: " + rtt);
		if (this.firstRun && rtt > 300) {
			this.checkSatelliteState();
		}
	}

	/**
	 * Suspension changes restart the service so onStartCommand can reapply the suspended state.
	 */
	@TargetApi(28)
	static void onSuspensionStateChanged(Context ctx) {
		if (Build.VERSION.SDK_INT >= 28) {
			Debugger.i("SERV", "suspensionStateChanged ctx=" + ctx);
			CoreService.startCoreService(ctx, false);
		}
	}

	/**
	 * Restores the log filter to 31 and stores the tag and value that getCallerIdentity and
	 * getSoftwareVersion return.
	 */
	void setPendingTagAndValue(String tag, String value) {
		DebugLog.setFilter(31);
		this.callerIdentity = tag;
		this.lastApkInfo = value;
	}

	void sendWithParams(String dest, Hashtable<String, String> fields, Hashtable<String, String> ids) {
		this.core.updateContact(dest, fields, ids);
	}

	/**
	 * The intent comes from the loaded compose helper when present; the extras are copied into a
	 * new Bundle so later changes to the caller's bundle do not affect the saved copy.
	 */
	void storeComposeMessageContext(Bundle bundle) {
		Debugger.i("SERV", "storeComposeMessageContext: " + composeMessageHelper);
		Debugger.s("SERV", "storeComposeMessageContext: bundle=" + bundle);

		// Save data for compose message intent.
		if (composeMessageHelper != null) {
			this.composeIntent = composeMessageHelper.getComposeMessageIntent(bundle);
		}

		this.composeBundle = new Bundle(bundle);
	}

	/**
	 * Loads "keyboardInputReceiver" classes only on isTelo390Device devices, registers matching
	 * ones and connects them to the given listener.
	 */
	private void createKeyboardInputReceivers(FilterHost.FilterHostListener listener) {
		Set<String> receivers = getMetaDataKeys("keyboardInputReceiver");
		if (receivers == null) {
			return;
		}

		if (!DeviceModels.isTelo390Device()) {
			return;
		}

		BaseFilterHostReceiver filterReceiver = null;
		Debugger.i("SERV", "createKeyboardInputReceivers count: " + receivers.size());
		dataObservers = new HashSet<>(0);
		for (String receiver : receivers) {
			try {
				Debugger.i("SERV", "createKeyboardInputReceivers: load: " + receiver);

				String loadClassName = getMetaDataString(receiver);
				Class<?> clazz = null;
				if (loadClassName != null) {
					clazz = Class.forName(loadClassName);
				}

				if (clazz != null) {
					Constructor<?> ctor = clazz.getConstructor();
					filterReceiver = (BaseFilterHostReceiver) ctor.newInstance();

					if (filterReceiver != null) {
						if (filterReceiver.isManufacturerMatch()) {
							IntentFilter filter = filterReceiver.getIntentFilter();
							this.registerReceiver(filterReceiver, filter);
							filterReceiver.registerFilterHostListener(listener);
							dataObservers.add(filterReceiver);
							Debugger.i("SERV", "createKeyboardInputReceivers: add: " + filterReceiver);
						} else {
							Debugger.i("SERV", "createKeyboardInputReceivers: skip " + Build.MANUFACTURER + " vs " + filterReceiver);
						}
					}
				}
			} catch (Exception e) {
				Debugger.e("SERV", "Fail createKeyboardInputReceivers: load: " + receiver, e);
			}
		}
	}

	/**
	 * Same loading scheme for "installerReceiver" classes, also only on isTelo390Device devices.
	 */
	private void createInstallerReceivers(FilterAware.FilterListener listener) {
		Set<String> receivers = getMetaDataKeys("installerReceiver");
		if (receivers == null) {
			return;
		}

		if (!DeviceModels.isTelo390Device()) {
			return;
		}

		BaseFilterReceiver filterReceiver = null;
		Debugger.i("SERV", "createInstallerReceivers count: " + receivers.size());
		installerReceivers = new HashSet<>(0);
		for (String receiver : receivers) {
			try {
				Debugger.i("SERV", "createInstallerReceivers: load: " + receiver);
				String loadClassName = getMetaDataString(receiver);
				Class<?> clazz = null;
				if (loadClassName != null) {
					clazz = Class.forName(loadClassName);
				}

				if (clazz != null) {
					Constructor<?> ctor = clazz.getConstructor();
					filterReceiver = (BaseFilterReceiver) ctor.newInstance();
					if (filterReceiver != null) {
						if (filterReceiver.isManufacturerMatch()) {
							IntentFilter filter = filterReceiver.getIntentFilter();
							this.registerReceiver(filterReceiver, filter);
							filterReceiver.registerFilterListener(listener);
							installerReceivers.add(filterReceiver);
							Debugger.i("SERV", "createInstallerReceivers: add: " + filterReceiver);
						} else {
							Debugger.i("SERV", "createInstallerReceivers: skip " + Build.MANUFACTURER + " vs " + filterReceiver);
						}
					}
				}
			} catch (Exception e) {
				Debugger.e("SERV", "Fail createInstallerReceivers: load: " + receiver, e);
			}
		}
	}


	/**
	 * Only playNow starts a sequence, and only when none is running. The first bonk comes after
	 * period; each expiry posts to handler, plays and reschedules while bonkCount is under 5, so
	 * five bonks play and the sixth expiry clears the timer.
	 */
	void scheduleBonk(boolean playNow, final long period) {
		if (playNow) {
			if (bonkTimer == null) {
				bonkCount = 0;
				bonkTimer = new TimerService.TimerTask2() {
					@Override
					public void expired() {
						Debugger.i("SERV", "expired at " + System.currentTimeMillis());
						// we're in the timer thread!

						// must post to CoreService thread:
						handler.post(new Runnable() {
							@Override
							public void run() {
								Debugger.i("SERV", "count: " + bonkCount);
								if (bonkCount < 5) {
									bonkCount++;
									voiceAudioController.playBusyBonk();

									alarmScheduler.schedule(bonkTimer, period);
								} else {
									bonkTimer = null;
								}
							}
						});
					}
				};
				alarmScheduler.schedule(bonkTimer, period);
			} else {
				Debugger.w("SERV", "Busy bonk already scheduled.");
				// noop, already scheduled
			}
		}
	}


	/**
	 * Completes a pending default callee upgrade once a list of the old default's type
	 * (group or contact) is entered. A missing or malformed old default drops the pending upgrade.
	 */
	void checkDefaultCalleeUpgrade(List group) {
		// "G:" marks a group default; for example "G:12" upgrades once a group list (type 1)
		// arrives, any other prefixed value waits for a contact list (type 0).
		if (configHolder.defaultCalleePending) {
			Configuration config = configHolder.getConfig();
			final String calleeDisplay = config != null ? config.defaultCallee.use : null;

			if (calleeDisplay == null || !calleeDisplay.contains(":")) {
				Debugger.w("SERV", "Had needDefaultCalleeUpgrade but lost old defaultCallee");
				// Bad or missing old default: ignore
				configHolder.defaultCalleePending = false;
			} else {
				final boolean isGroup = calleeDisplay.startsWith("G:");
				if (isGroup && group.type == 1 || (!isGroup && group.type == 0)) {
					configHolder.upgradeDefaultCallee();
					configHolder.defaultCalleePending = false;
				}
			}
		}
	}

	/**
	 * Asks the UI to request only when some permissions are still denied after filtering and a
	 * floor-control activity exists; the full list and request code are passed along.
	 */
	public void requestPermission(String[] permissions, int requestCode) {
		Class<?> clazz = callController != null ? callController.getFloorControlClass() : null;
		String[] denied = PermissionHelper.getDeniedPermissionsFiltered(this, permissions, isReady(), isMapFeatureEnabled());
		Debugger.i("SERV", "requestPermission: " + denied.length + ", " + isReady() + ", " + isMapFeatureEnabled() + ", " + clazz);
		if (denied.length > 0 && clazz != null) {
			Debugger.i("SERV", "pttButtonRelease: requestPerm " + clazz);
			Intent in = new Intent(this, clazz)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND)
					.setAction(Intent.ACTION_VIEW)
					.putExtra("com.milalia.eptt.android.REQUEST_PERMISSION", true)
					.putExtra("com.milalia.eptt.android.EXTRA_PERMISSIONS", permissions)
					.putExtra("com.milalia.eptt.android.EXTRA_PERMISSIONS_REQUEST_CODE", requestCode);
			startActivity(in);
		}
	}

	public TypedCallHistEntry getCallRecord(long id) {
		ConversationCache temp = this.callHistoryRecord;
		if (temp != null) {
			return temp.getConversationById(id);
		} else {
			return null;
		}
	}

	/**
	 * Deletes every recording file of the call; failed deletes are logged and skipped.
	 */
	void deleteTalkBurstsForCall(TypedCallHistEntry callRecord) {
		File[] allTalkBursts = this.listVoiceRecordingFiles(callRecord);
		if (allTalkBursts != null) {
			Debugger.i("SERV", "deleteTalkBurstsForCall: count=" + allTalkBursts.length + ", " + callRecord);
			for (File talkBurst : allTalkBursts) {
				try {
					talkBurst.delete();
				} catch (SecurityException se) {
					Debugger.w("SERV", "Fail deleteTalkBurstsForCall: " + talkBurst.getName() + ", " + se);
				}
			}
		}
	}


	/**
	 * Applies the other side of a call entry: the resolved contacts, else the first participant
	 * that is not us, else the originator if it is not us.
	 *
	 * @return if a contact or call was applied
	 */
	private boolean applyCallEntry(IndividualCallEntry item) {
		Configuration config = configHolder.getConfig();
		if (item != null && config != null) {
			if (callbacks != null && callController != null) {
				ContactList.Entry[] editedContacts = CallContactResolver.getContacts(item, config, callbacks.getSlot(0));
				if (editedContacts != null) {
					callController.updateContacts(editedContacts);
					return true;
				} else if (item.participants != null && item.participants.size() != 0) {
					if (item.participants != null) {
						for (CallHistEntry.Participant participant : item.participants) {
							// Skip ourselves.
							if (!ListHelper.isSameUser(participant, config.userId, config.username)) {
								callController.sendCallCommand(0, participant.userId, participant.username);
								return true;
							}
						}
					}
				} else if (item.originator != null && !ListHelper.isSameUser(item.originator.userId, item.originator.username, config.userId, config.username)) {
					callController.sendCallCommand(0, item.originator.userId, item.originator.username);
					return true;
				}
			}
		}
		return false;
	}


	//--------------------------------------------------------------------------------------------
	// Configuration Maintenance Helpers
	//--------------------------------------------------------------------------------------------

	public static void resetKeys(Context ctx) {
		// Only calls KeyStoreHelper.init with the given context.
		KeyStoreHelper.init(ctx);
	}

	/**
	 * After a scan with noIgnore, falls back to scanning for any button when there is no preferred
	 * device or its address is not valid.
	 */
	@Override
	public void onScanFinished(boolean noIgnore) {

		if (noIgnore) {
			if (this.bleManager != null && (this.bleManager.getPreferred() == null ||
					!BluetoothAdapter.checkBluetoothAddress(this.bleManager.getPreferred().getAddress()))) {
				this.doBleButtonConnectToAny();
			}
		}
	}

	/**
	 * Handles channel keys. Each change updates currentChannel at once and restarts a 500 ms timer
	 * while holding a partial wake lock; when it fires, the group for the channel is reported and,
	 * on some devices, announced, and the lock is released 1000 ms later. On isAlpsN50 devices in
	 * language mode the keys cycle languages instead.
	 */
	private class ChannelSelector implements ChannelKey.ChannelKeyListener {
		private PowerManager.WakeLock wakeLock = null;
		/**
		 * Runs on handler after the delay, so only the last change in a burst of key presses is
		 * reported; missing lists or entries release the lock at once.
		 */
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
								if (groupList.entries != null && groupList.entries.length > 0) {
									currentChannel++;
								}
							}
							Debugger.w(TAG_CHAN_LNG, "channelSelectTimer: check: chan=" + currentChannel);
							GroupList.Entry entry = groupList.getEntryByChannel(currentChannel);
							if (entry != null) {
								coreObserver.notifyGroupEntry(currentChannel, entry);

								if (DeviceModels.isAlpsN50() || DeviceModels.isTelo390Device() || getConfiguration() != null && getConfiguration().defaultCalleeId.use == 0) {
									synchronized (dndLock) {
										if (!dndLock) {
											Debugger.w(TAG_CHAN_LNG, "channelSelectTimer playCurrentChannel: " + currentChannel);
											voiceAudioController.playChannelNumber(currentChannel);
										}
									}
								}
								final PowerManager.WakeLock lock = wakeLock;
								wakeLock = null;
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										releaseAnnouncementLock(lock);
									}
								}, CHANNEL_ANNOUNCE_DELAY);
							} else {
								releaseAnnouncementLock(wakeLock);
								wakeLock = null;
							}
						} else {
							Debugger.w(TAG_CHAN_LNG, "Don't have group list yet. Ignore channel selection");
							releaseAnnouncementLock(wakeLock);
							wakeLock = null;
						}
					}
				});
			}
		};
		/**
		 * Announces the selected language unless sounds are being reloaded, and releases the lock
		 * 500 ms later.
		 */
		ExpirableTask languageTimer = new ExpirableTask() {

			@Override
			public void expired() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (dndLock) {
							if (!dndLock) {
								Debugger.w(TAG_CHAN_LNG, "languageSelectTimer playCurrentLanguage: " + supportedLanguages[languageIndex % supportedLanguages.length]);
								voiceAudioController.playLanguageSelected(supportedLanguages[languageIndex % supportedLanguages.length]);
							}
						}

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
			// Nothing happens before the client is started; at the last channel the number stays
			// but the current one is announced again.
			if (getClientState() == 0) {
				return;
			}
			if (currentChannel < getChannelCount()) {
				taskScheduler.submit(channelTimer);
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
				taskScheduler.submit(channelTimer);
				currentChannel--;
			}
			startChannelAnnouncement();
		}

		// update the internal value and give audible feedback
		void selectChannel(int channel) {
			// Out-of-range numbers, including 0, are ignored.
			if (channel <= 0 || channel > getChannelCount()) {
				return;
			}
			taskScheduler.submit(channelTimer);
			currentChannel = channel;
			startChannelAnnouncement();
		}

		// this method can be used to remind about a channel
		void startChannelAnnouncement() {
			// Any previous lock is released first, so at most one announcement lock is held.
			Debugger.i(TAG_CHAN_LNG, "Start announce channel");
			releaseAnnouncementLock(wakeLock);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ESChat:PlayChannelSelectedWakeLock");
			wakeLock.acquire();

			alarmScheduler.schedule(channelTimer, CHANNEL_TIMER_DELAY);
		}

		private void startLanguageAnnouncement() {
			Debugger.i(TAG_CHAN_LNG, "Start announce language");
			releaseAnnouncementLock(wakeLock);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ESChat:PlayLanguageSelectedWakeLock");
			wakeLock.acquire();
			alarmScheduler.schedule(languageTimer, LANGUAGE_TIMER_DELAY);
		}

		private void releaseAnnouncementLock(PowerManager.WakeLock lock) {
			if (lock != null && lock.isHeld()) {
				Debugger.i(TAG_CHAN_LNG, "Release wakeLock " + lock);
				lock.release();
			}
		}

		/**
		 * Release steps back a language on isAlpsN50 in language mode (wrapping from 0 to the
		 * last), a channel on other non-Telo390 devices, and confirms the selection on Telo390.
		 */
		@Override
		public void onReleased() {
			if (DeviceModels.isAlpsN50() && audioReady && !callController.hasActiveCalls()) {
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

		/**
		 * Same-value reports are ignored only for sequential keys; absolute keys always reselect
		 * and announce.
		 */
		@Override
		public void onKeyChanged(ChannelKey key, int value) {
			if (currentChannel != value || !key.isSequential()) {
				selectChannel(value);
			}
		}
	}

	/**
	 * Receives configHolder events and keeps the audio controller, service states, error bits and
	 * notification in step with the stored configuration.
	 */
	private final class ConfigListener implements ConfigManager.ConfigCallback {

		@Override
		public void onConfigLoaded(Configuration configuration) {
			updateErrorBits(0, 4);
			updateNotification();
		}

		// Builds the support message for the debug log
		@Override
		public void onEmailSupportRequested(Configuration configuration) {
			// Missing server name or phone number appear as "UNKNOWN"; the message is sent with
			// stored logs through emailSupport.
			String serverName = getServerName();
			if (serverName == null) serverName = "UNKNOWN";
			String phoneNumber = getPhoneNumber();
			if (phoneNumber == null) phoneNumber = "UNKNOWN";

			String subject = (appInfo != null ? appInfo.getDebugSubject() : "Unknown Android Debug: ")
					+ (configuration != null ? (configuration.username + "@" + serverName)
					: ("Unconfigured: Phone Number: " + phoneNumber));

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
					+ getSdkVersion()
					+ "\nCore Version: "
					+ getCoreVersion()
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

		/**
		 * Order matters: audio is configured first, then service states are rebuilt and sent, then
		 * the rest of the configuration is applied, and the configuration error bit 4 is cleared
		 * before the notification refresh.
		 */
		@Override
		public void onConfigUpdated(Configuration config) {
			if (voiceAudioController != null && config != null) {
				String userTunables = config.platformUserTunables;
				TunablesOverride overrideHolder = null;
				if (userTunables != null) {
					overrideHolder = TunablesOverride.parse(userTunables);
				}

				if (overrideHolder == null) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CoreService.this);
					overrideHolder = new TunablesOverride();
					overrideHolder.version = settings.getInt("micSource", 0);
					Debugger.i(TAG, "Create user tunables from settings, micSource=" + overrideHolder.version);
				}

				voiceAudioController.setConfiguration(config, overrideHolder);
				voiceAudioController.configChange();
			}

			initServiceStates();
			updateCoreServiceStates(true);
			applyConfiguration();
			updateErrorBits(0, 4);
			updateNotification();
		}

		@Override
		public void onConfigDeleted() {
			// A deleted configuration stops the core without killing the service.
			stopCore(false);
		}

		@Override
		public void onProvisionDeleted(boolean destroySession) {
			// Key files are removed only when the session is also to be destroyed.
			if (mediaController != null && destroySession) {
				mediaController.deleteKeyFiles();
			}
		}

		@Override
		public void onConfigReset() {
			if (callMonitor != null)
				callMonitor.setFilter((String) null);
			stopRecording();

			updateErrorBits(4, 0);

			displayFailureNotification = true;
			updateNotification();
		}

		@Override
		public void onSettingsApplied(Configuration config, TunablesOverride tunables) {
			if (voiceAudioController != null) {
				voiceAudioController.setConfiguration(config, tunables);
				voiceAudioController.configChange();
			}
			audioButtonManager.setHeadsetType((config != null) ? config.headsetSoundProfile.headsetType.use : 5);
			doBluetoothButtonConnect();
			doBleButtonConnect();
		}
	}

	/**
	 * Connectivity view given to RealNetwork: reports the mapped network type, signal strength, a
	 * fixed 1000 resend boost and wake locks for network work.
	 */
	private final class NetworkObserver implements RealNetwork.Observer {
		/**
		 * Cached lower-layer state; polled checks refresh it from the active network, and the
		 * network listeners set it directly.
		 */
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
			// Wi-Fi RSSI is read when the mapped type equals ConnectivityManager.TYPE_WIFI, which
			// setNetworkType produces from state 1; other types use the cellular strength.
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

		/**
		 * Returns true when no ConnectivityManager exists; otherwise a polled check updates the
		 * cached value from the active network's connected state.
		 */
		@Override
		public boolean isLowerLayerUp(boolean polled) {
			if (polled) {
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connManager == null) {
					Debugger.e(TAG, "Could not get ConnectivityManager");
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
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ESChat:RealNetworkWakeLock");
			wakeLock.acquire();
			Debugger.i(TAG, "Acquire wakeLock " + wakeLock);
			return wakeLock;
		}

		@Override
		public void releaseWakeLock(Object object) {
			if (object != null) {
				PowerManager.WakeLock lock = (PowerManager.WakeLock) object;
				if (lock.isHeld()) {
					Debugger.i(TAG, "Release wakeLock " + object);
					lock.release();
				}
			}
		}
	}

	/**
	 * PTT listener for one button source. With pressed true (debounced sources) and no active
	 * call, a press waits DELAYED_RELEASE (50 ms) before pttController.press runs; other presses
	 * reach pttController at once.
	 */
	private class PttListener implements GenericPttButton.PttListener {
		/**
		 * Runs on handler after the delay: notifies a key press when the client runs or asks to
		 * try again otherwise, then presses with the stored debounce flag.
		 */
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

		/**
		 * Ignored during a phone call. An unstarted client either schedules the release timer when
		 * not yet provisioned or shows try again. A repeated press while the timer is pending
		 * cancels it instead of scheduling it again.
		 */
		@Override
		public void buttonPress() {
			if ((audioConfigStore == null || audioConfigStore.getClass() == PlatformTunables.class)) {
				featureFlag = true;
			}

			if (getPhoneCallState() != TelephonyManager.CALL_STATE_IDLE) {
				return; // not interested during phone call
			}

			if (DeviceModels.isAlpsN50()) {
				if (getChannelCount() <= 0) {
					stopAudioIfIdle();
				}
			}

			if (getClientState() == 0) {
				if (getConfiguration() == null) {
				// not provisioned yet
					if (!taskScheduler.cancel(releaseTimer)) {
						Debugger.i(TAG, "scheduleTimer pttKeyPressed: app not provisioned");
						getTimerScheduler().schedule(releaseTimer, DELAYED_RELEASE);
					}
				} else {
					serviceNotification.tryAgain();
				}
			} else if (pressed && (callController == null || !callController.hasActiveCalls())) {
				if (!taskScheduler.cancel(releaseTimer)) {
					Debugger.i(TAG, "scheduleTimer pttKeyPressed");
					getTimerScheduler().schedule(releaseTimer, DELAYED_RELEASE);
				}
			} else {
				serviceNotification.pttKeyPressed();
			}
			if (!pressed || (callController != null && callController.hasActiveCalls())) {
				pttController.press(pressed);
			}
		}

		/**
		 * For debounced sources a release while the timer is pending hands it to
		 * taskScheduler.submit; release is then always passed to actionController and
		 * pttController.
		 */
		@Override
		public void buttonRelease() {
			if ((audioConfigStore == null || audioConfigStore.getClass() == PlatformTunables.class)) {
				featureFlag = true;
			}

			if (pressed && taskScheduler.cancel(releaseTimer)) {
				taskScheduler.submit(releaseTimer);
			}

			actionController.releaseAction();
			pttController.handleRelease(pressed);
		}

		final CoreService outerService() {
			return CoreService.this;
		}
	}

	/**
	 * Extra button events: 0 ends calls, 1 announces the channel on a quick second press, 3 and 2
	 * enter and leave language mode, 4 bonks when offline, 5 to 9 go to actionController.
	 */
	private class OtherEventListener implements GenericPttButton.OtherEventListener {
		/**
		 * Fires 500 ms after a single event 1 and ends all calls if any are active, so a lone
		 * event 1 acts as end-call.
		 */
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
				// A second event 1 within 500 ms cancels the pending end and announces the
				// channel, or bonks when offline.
				if (taskScheduler.cancel(expirationTimer)) {
					taskScheduler.submit(expirationTimer);

					if (getClientState() != 0) {
						voiceAudioController.playChannelNumber(currentChannel);
					} else {
						voiceAudioController.playBusyBonk();
					}
				} else {
					getTimerScheduler().schedule(expirationTimer, 500);
				}
			} else if (event == 3) {
				audioReady = true;
				if (DeviceModels.isAlpsN50()) {
					voiceAudioController.playLanguageSelect();
				}
			} else if (event == 2) {
				audioReady = false;

				if (DeviceModels.isAlpsN50()) {
					if (languageIndex != audioRouteIndex) {
						synchronized (dndLock) {
							Debugger.e(TAG, "otherEventFired: loadChannelSounds");
							dndLock = true;
							voiceAudioController.loadChannelSounds(supportedLanguages[languageIndex % supportedLanguages.length], false);
							saveLanguage(supportedLanguages[languageIndex % supportedLanguages.length]);
							dndLock = false;
						}
						audioRouteIndex = languageIndex;
						voiceAudioController.playLanguageSelect();
						Debugger.e(TAG, "otherEventFired: playCurrentChannel: " + currentChannel);
					}
				}
			} else if (event == 4) {
				if (getClientState() == 0) {
					voiceAudioController.playBusyBonk();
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

	/**
	 * Phone state handler for both the phone receiver and TelephonyManager. Answered and incoming
	 * calls settle the conflict with PTT calls by priority (ending the voice call, ending PTT
	 * calls, or releasing the floor); an idle state plays the ended tone. Each path reports a code
	 * (2, 1 or 0) to coreObserver.
	 */
	private final class TelephonyStateListener extends PhoneStateListener implements StringEventReceiver.StringEventListener {

		/**
		 * Answered call: PTT wins when the call manager reports ready or priority is 1 or 3, voice
		 * wins at priority 2, otherwise only the floor is released. Emergency calls are never
		 * touched.
		 */
		@Override
		public void onError(String unusedIncomingNumber) {
			if (voiceAudioController != null) {
				voiceAudioController.setVoiceCallActive(true);
			}
			if (callController != null
					&& callController.hasActiveCalls()
					&& (callController.getEmergencyCall() == null
					|| !callController.getEmergencyCall().isActive())) {
				int callPriority = getCallPriority();
				Debugger.i(TAG + " PSL", "answeredCall CallPriority = " + callPriority);

				if (core.getCallManager().isReady() || callPriority == 1
						|| callPriority == 3) {
					Debugger.i(TAG + " PSL", "EPTT has priority. End voice call");
					boolean result = endCsCall();
					if (result != true) {
						Debugger.e(TAG + " PSL", "Fail: answeredCall: endCsCall");
					}
				} else if (callPriority == 2) {
					Debugger.i(TAG + " PSL", "Voice has priority. Ending EPTT call");
					callController.endAllCalls(11);
					pttEndedForVoiceCall = true;
				} else {
					Debugger.i(TAG + " PSL", "No preference. Keep voice call. Leave EPTT alone");
					callController.releaseFloor();
				}
			} else {
				Debugger.e(TAG + " PSL", "answeredCall callManager=" + callController + ", core=" + core);
			}

			if (coreObserver != null) {
				coreObserver.broadcastCode(2);
			}

		}

		/**
		 * Incoming call: same priority rules, but voice wins at 2 only when the line is off hook,
		 * or ringing on isKnownSpecialModel devices.
		 */
		@Override
		public void onMessage(String unimportant) {
			if (voiceAudioController != null) {
				voiceAudioController.setVoiceCallActive(true);
			}
			int callPriority;

			// Data is dropped only when the phone is in service and connectRetries is 4, 5, 6 or
			// 7; onNetworkChanged checks the same four values, so the two lists must stay in step.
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
				// and coreObserver gets no broadcastCode(1) for this call.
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
				if (core.getCallManager().isReady() || callPriority == 1
						|| callPriority == 3) {
					Debugger.i(TAG + " PSL", "EPTT has priority. Rejecting voice call");

					boolean result = endCsCall();
					if (result != true) {
						Debugger.e(TAG + " PSL", "Fail: incomingCall: endCsCall");
					}
				} else if (callPriority == 2 && (callState == TelephonyManager.CALL_STATE_OFFHOOK || (DeviceModels.isKnownSpecialModel() && callState == TelephonyManager.CALL_STATE_RINGING))) {
					Debugger.i(TAG + " PSL", "Voice has priority. Ending EPTT call");
					callController.endAllCalls(11);
					pttEndedForVoiceCall = true;
				} else {
					Debugger.i(TAG + " PSL", "No preference. Accept voice call. Leave EPTT alone");
					callController.releaseFloor();
				}
			}
			if (coreObserver != null) {
				coreObserver.broadcastCode(1);
			}
		}

		/**
		 * Call idle: reports current connectivity again, so a network blocked during the call can
		 * come back.
		 */
		@Override
		public void onStart() {
			Debugger.i(TAG + " PSL", "call idle: " + callIdleHandler + ", " + voiceAudioController
					+ ", " + coreObserver);
			if (callIdleHandler != null) {
				callIdleHandler.notifyCurrent();
			}
			if (voiceAudioController != null) {
				voiceAudioController.playVoiceCallEnded();
			}
			if (coreObserver != null) {
				coreObserver.broadcastCode(0);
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

		/**
		 * Stores the latest strength for the phone type; only a change is logged.
		 */
		@Override
		public void onSignalStrengthsChanged(SignalStrength strength) {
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
	 * Handles phone events from the reflectively loaded receivers. Each sets fallbackCallState,
	 * and answered or incoming calls always end non-emergency PTT calls.
	 */
	private final class GsmPhoneStateListener implements StringEventReceiver.StringEventListener {

		@Override
		public void onError(String unusedIncomingNumber) {
			fallbackCallState = TelephonyManager.CALL_STATE_OFFHOOK;
			if (voiceAudioController != null) {
				voiceAudioController.setVoiceCallActive(true);
			}
			if (callController != null
					&& callController.hasActiveCalls()
					&& (callController.getEmergencyCall() == null
					|| !callController.getEmergencyCall().isActive())) {
				Debugger.i(TAG + " GPSL", "Voice has priority. Ending EPTT call");
				callController.endAllCalls(11);
				pttEndedForVoiceCall = true;
			} else {
				Debugger.e(TAG + " GPSL", "answeredCall callManager=" + callController);
			}

			if (coreObserver != null) {
				coreObserver.broadcastCode(2);
			}
		}

		@Override
		public void onMessage(String unusedIncomingNumber) {
			fallbackCallState = TelephonyManager.CALL_STATE_RINGING;
			if (voiceAudioController != null) {
				voiceAudioController.setVoiceCallActive(true);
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
				pttEndedForVoiceCall = true;
			}

			if (coreObserver != null) {
				coreObserver.broadcastCode(1);
			}
		}

		@Override
		public void onStart() {
			Debugger.i(TAG + " GPSL", "call idle: " + callIdleHandler + ", " + voiceAudioController
					+ ", " + coreObserver);
			fallbackCallState = TelephonyManager.CALL_STATE_IDLE;
			if (callIdleHandler != null) {
				callIdleHandler.notifyCurrent();
			}
			if (voiceAudioController != null) {
				voiceAudioController.playVoiceCallEnded();
			}
			if (coreObserver != null) {
				coreObserver.broadcastCode(0);
			}
		}

	}

	/**
	 * Bluetooth audio events: connect stores the device and updates the button, disconnect clears
	 * it only for the same address, and state changes are forwarded to coreObserver.
	 */
	private class BluetoothListener implements VoiceAudioController.AUDIO_EVENTListener {

		@Override
		public void onStatusDetail(String address, String name) {
			Debugger.i(TAG, "bluetoothDeviceConnected: " + address + ", " + name);
			// The disconnect check matches on the address.
			bluetoothAddress = address;
			bluetoothName = name;

			doBluetoothButtonConnect();
		}

		@Override
		public void onStatus(String address) {
			Debugger.i(TAG, "bluetoothDeviceDisconnected: " + address + ", " + bluetoothName);

			// Clears stored state only when the disconnected address matches the one saved on
			// connect; other devices leave it alone.
			if (bluetoothAddress != null && bluetoothAddress.equals(address)) {
				bluetoothAudioConnected = false;
				bluetoothAddress = null;
				bluetoothName = null;
				if (bluetoothButton != null) {
					bluetoothButton.stop();
				}
			}
			callController.onBluetoothDisconnected();
		}

		@Override
		public void onBluetoothStateChanged(boolean connected) {
			bluetoothAudioConnected = connected;
			Debugger.i("SERV", "bluetoothAudioConnected: " + bluetoothAudioConnected);
			if (coreObserver != null) {
				coreObserver.notifyBooleanState(bluetoothAudioConnected);
			}
		}
	}

	/**
	 * Connectivity changes: each change rechecks satellite state, updates the network type and, if
	 * the lower layer is down and no voice call blocks data, treats the change as a new
	 * connection.
	 */
	private class NetworkListener implements NetworkChangeReceiver.NetworkListener {
		@Override
		public void onNetworkChanged(int type, int subtype) {
			firstRun = true;
			checkSatelliteState();

			// The type is not updated when networkTypeFixed is set, while onConnected updates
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
				onConnected(type, subtype);
			}
		}

		/**
		 * Clears error bits 1, 2 and 4, enables the network and brings the lower layer up; legacy
		 * and special devices also start the core if it is not running.
		 */
		@Override
		public void onConnected(int type, int subtype) {
			if (autoNetworkRestore) {
				setNetworkType(type, subtype);
			}

			errorBits &= ~1;
			errorBits &= ~2;
			errorBits &= ~4;
			networkObserver.setEnabled(true);
			updateNotification();
			network.lowerLayerUp();

			if (DeviceModels.isLegacyHandset() || DeviceModels.isSpecialDevice()) {
				if (!isClientRunning()) {
					startCore(getActivationCode());
				}
			}
		}

		/**
		 * Airplane mode sets bit 2, shows the failure status and reports cause 2; otherwise bit 1
		 * is set, failure is shown only for Wi-Fi without a network, and cause 0 is reported.
		 */
		@Override
		public void onDisconnected() {
			boolean enabled = Settings.System.getInt(getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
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
			if (enabled) {
				network.lowerLayerDown(2);
			} else {
				network.lowerLayerDown(0);
			}
		}

	}

	/**
	 * Floor callbacks from pttController: grants press only outside phone calls and suspension,
	 * broadcasting PTT_PRESS and PTT_RELEASE for other apps.
	 */
	private class PttButtonListener implements PttStateMachine.FloorListener {
		/**
		 * Package name that startUi compares with this app's own package.
		 */
		private String packageName = "com.novatek.eptt.android";

		/**
		 * Returns coreObserver's result, or false when ignored; startUi runs either way.
		 */
		@Override
		@TargetApi(28)
		public boolean onFloorRequest() {
			boolean suspended = false;
			if (Build.VERSION.SDK_INT >= 28) {
				suspended = getPackageManager().isPackageSuspended();
			}
			boolean result = false;
			if (getPhoneCallState() == TelephonyManager.CALL_STATE_IDLE && !suspended) {
				Debugger.i(TAG, "PTT pressed");
				pttPressed = true;
				result = coreObserver.sendPttPress();
				Intent intent = new Intent();
				intent.setAction("com.milalia.eptt.android.PTT_PRESS");
				sendBroadcast(intent);
			} else {
				Debugger.w(TAG, "PTT pressed: Ignored suspended=" + suspended);
			}
			startUi();
			return result;
		}

		/**
		 * Brings up the floor-control activity only on isKnownSpecialModel devices at API 22+
		 * running under the packageName above.
		 */
		private void startUi() {
			boolean fg = false;
			if (DeviceModels.isKnownSpecialModel() && Build.VERSION.SDK_INT >= 22 && getPackageName().equals(packageName)) {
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

		/**
		 * A suspended package ignores the release entirely, so pttPressed stays as it was.
		 */
		@Override
		@TargetApi(28)
		public void onFloorRelease() {
			boolean suspended = false;
			if (Build.VERSION.SDK_INT >= 28) {
				suspended = getPackageManager().isPackageSuspended();
			}
			if (suspended) {
				Debugger.w(TAG, "PTT released: Ignored suspended");
				return;
			}
			Debugger.i(TAG, "PTT released");
			pttPressed = false;
			coreObserver.onPttButtonRelease();
			Intent intent = new Intent();
			intent.setAction("com.milalia.eptt.android.PTT_RELEASE");
			sendBroadcast(intent);
		}
	}
}
