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

public class CoreService extends Service implements CoreBleManager.ScanCompleteListener {

	private ComponentName componentName;

	private PowerManager powerManager;

	private static boolean checkingKeyStore = false;

	private Intent composeIntent = null;
	private Bundle composeBundle = null;

	/**
	 * The state callback may arrive off the main thread, so the location rebuild and state update
	 * are posted to the service handler and run in order there.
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

	private class RingerModeListener implements RingerModeReceiver.RingerModeListener {
		@Override
		public void onRingerModeChanged(int mode) {
			Debugger.i("SERV", "ringerModeChange: " + mode + ", inCall=" + callController.hasActiveCalls());
			// While any call is active, ringer mode changes are only logged and the implicit
			// do-not-disturb state is left unchanged.
			if (!callController.hasActiveCalls()) {
				updateImplicitDnd(mode);
			}
		}
	}

    private class PowerKeyListener implements StartStopRegistrar.StartStopListener {
        @Override
		public void onStart() {
			Debugger.i("SERV", "Destroy core because of power key off event");
			destroyCore(false);
		}
        @Override
		public void onStop() {
			// The core is only started when the lower network layer is up and no client is already
			// running, so a repeated power-key event does not start a second core.
			if (network.isLowerLayerUp(true) && !isClientRunning()) {
				Debugger.w("SERV", "Try to start core from power key on event");
				startCore(getActivationCode());
			} else {
				Debugger.w("SERV", "Don't start core from power key on event: " + network.isLowerLayerUp(true) + " " + !isClientRunning());
			}
		}
    }

    private class VolumeStore implements VoiceAudioController.VolumeStore {
		@Override
		public void storeVolume(boolean headset, int value) {
			// Volumes are kept per route, headset or normal, under separate keys; commit writes
			// synchronously.
			SharedPreferences settings = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
			String key = headset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
			SharedPreferences.Editor ed = settings.edit();
			ed.putInt(key, value);
			ed.commit();
		}
		@Override
		public int restoreVolume(boolean headset, int fallback) {
			SharedPreferences prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
			String key = headset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
			// With no stored value for the route, the caller's fallback is returned.
			return prefs.getInt(key, fallback);
		}
	}

    private class EmergencyActionHandler implements GenericPttButton.EmergencyActionListener {
		@Override
		public void emergencyActionFired() {
			callController.onEmergencyActionFired();
		}
	}
    
    private Object lock;
    
	RealNetwork network;
	TimerScheduler alarmScheduler;
	PttStateMachine pttController;
	ActionController actionController;
	EcDsaKeyStore mediaController;
	private TelephonyManager tm;
	private DatabaseFileStore audioController2;
	VoiceAudioController audioController3;
	VolumeMediator audioRouter;
	AudioRouteManager audioRouter2;
	ConversationCache callHistoryRecord;
	LocationTracker locationProvider;
	private CoreObserver callController2;
	public RecordedCallPlayer recordedCallPlayer = null;
	public RealVoiceRecorder voiceRecorder = null;
	private boolean coreStarted;
	private boolean coreStarted2;
	private boolean wakeLockHeld;
	private PowerManager.WakeLock wakeLock;
	private RealPim pim;
	private InterruptionFilterReceiver bluetoothReceiver;
	private RealJsonParser jsonParser;
	private HeadsetButtonHandler audioButtonManager;
	private PlatformTunables audioConfigStore;
	private GsmPhoneStateListener groupSelector;
	private TelephonyStateListener telephonyStateListener;
	private RingerModeReceiver ringerReceiver;
	private PhoneStateReceiver phoneStateReceiver;
	private StartStopRegistrar talkpodReceiver;
	private CoreBleManager bleManager;
	private Set<ChannelKey> buttonListeners;
	private Set<BasePttButtonReceiver> genericButtonReceivers;
	private Set<BaseButtonReceiver> eventListeners;
	private Set<BasePttReceiver> adminButtonReceivers;
	private Set<BaseFilterReceiver> installerReceivers;
	private Set<BaseFilterHostReceiver> dataObservers;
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
	private RingerModeListener ringerListener;
	private DisplayStateListener displayListener;
	private ConfigAccessor configManager;
	private Handler handler = new Handler();
	ClientCore core = null;
	private AppInfoProvider appInfo;
	private ServiceNotification serviceNotification;
	private ComposeIntentProvider composeMessageHelper;
	ListSlots callbacks = new ListSlots();

	private TimerService.TimerTask2 bonkTimer;

	private void stopAudioIfIdle() {
		// The busy tone only plays when the client state is 0.
		if (audioController3 != null && getClientState() == 0) {
			audioController3.playBusyBonk();
		}
	}
	
	private ConfigManager configHolder;
	// service states
	private ServiceStates serviceStates;
	
	private SchedulerAccessor scheduler;
	private int networkType;
	private int networkState;

	private int clientState;
	private int previousClientState;
	private int connectRetries;
	private long lastNotifyTime;

	int callCount = 0;
	private int channelMode = 1;
	boolean powerOn = false;
	boolean bleConnecting = false;
	boolean callActive = false;
	boolean emergencyActive = false;
	boolean screenOn = false;

    private MessageManager2 callMonitor = null;
    private ListManagementProxy deviceMonitor = null;
    private GroupCallDispatcher audioController = null;
    private CallLogManager callLogManager = null;
    
    private int bonkCount = 0;
	private Boolean dndLock = new Boolean(false);
	
    boolean pttPressed = false;
    boolean coreAllowed = true;
    boolean restartPending = false;
    private int audioFocusState = -1;
    boolean serverError = true;
    int errorBits = 4;
    boolean displayFailureNotification = true;
    private int fallbackCallState = TelephonyManager.CALL_STATE_IDLE;
    private boolean audioRouted = false;
    private boolean pendingRecording = false;

	private boolean dieRequested = false;

	private ActivationStatus softwareValidity = ActivationStatus.SOFTWARE_VALID;

    private String bluetoothAddress = null;
	private String bluetoothAddress2 = null;
	private String callerIdentity = null;
	private String lastApkInfo = null;
	private int currentChannel = 0;
    private String[] supportedLanguages = new String[] {"en", "es"};
    
    private PlatformInfo platformInfo;
    private CoreServiceBinder binder = new CoreServiceBinder(this);
    
    private boolean audioReady = false;

	private int audioRouteIndex;
	private int languageIndex;

	boolean wasInCall = false;
	int audioMode = 1;

	private void applyDutyMode() {
		Configuration config = configHolder.getConfig();
        // With the configuration's feature key 10 off and duty mode still 0, duty mode is forced
        // to 1; setting duty mode is expected to refresh the notification, so the else branch only
        // updates it when no change is made.
        if (config != null && !config.featureKeys[10] && serviceStates.dutyMode == 0) {
            setDutyMode(1);
        } else {
        	updateNotification();
        }
        // With feature key 9 off, location mode is raised from 0 to 1; the state field is set
        // before setLocationMode so the stored state already holds the new value.
        if (config != null && !config.featureKeys[9]) {
        	ServiceStates states = serviceStates;
        	if (states.location == 0) {
        		states.location = 1;
        		setLocationMode(1);
        	}
        }
	}

	private boolean featureFlag = false;
	
    private ExpirableTask expiryListener = new ExpirableTask() {
		@Override
		public void expired() {
			// Purging is posted to the handler so it runs on the service thread; with no
			// configuration loaded, -1 is passed as the age limit.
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

	private String getPermissionStates() {
		return permissionStatus("android.permission.READ_CONTACTS") + permissionStatus("android.permission.WRITE_CONTACTS")
				+ permissionStatus("android.permission.ACCESS_FINE_LOCATION") + permissionStatus("android.permission.RECORD_AUDIO")
				+ permissionStatus("android.permission.READ_PHONE_STATE") + permissionStatus("android.permission.CALL_PHONE")
				+ permissionStatus("android.permission.ANSWER_PHONE_CALLS") + permissionStatus("android.permission.WRITE_EXTERNAL_STORAGE")
				+ permissionStatus("android.permission.READ_EXTERNAL_STORAGE") + permissionStatus("android.permission.ACCESS_BACKGROUND_LOCATION");
	}

	private void stopRecording() {
		String token = getActivationCode();
		Debugger.w("SERV", "quitRecording: " + token);
		if (alarmScheduler != null) {
			// The expiry alarm is cancelled first so a pending purge cannot run against recordings
			// being deleted.
			alarmScheduler.cancel(expiryListener);
		}
		// Talk bursts are only deleted when an activation code exists; the recorder and player are
		// dropped either way.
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
		// Each receiver is removed from the set only after unregistering succeeds, but the whole
		// set is dropped afterwards regardless, so a failed entry is only logged.
		Set<BasePttReceiver> receivers = adminButtonReceivers;
		if (receivers != null) {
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
			// Clearing the flag together with the set lets the generic button receivers be
			// registered again later.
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
					// Only entries that are broadcast receivers are unregistered; other channel
					// keys stay in the set until the set itself is dropped.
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
						// These listeners are not broadcast receivers, so they are only removed
						// from the set; nothing here is unregistered from the system.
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
		// Each receiver is unregistered in its own try block so one that was never registered,
		// which makes unregisterReceiver throw IllegalArgumentException, does not stop the rest.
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
			// The power key and screen objects are only unregistered when they are broadcast
			// receiver types; other implementations were never registered here.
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
		if (network != null) {
			// Offline sets error bit 1 and clears nothing; online clears bit 1 and shows no
			// failure, so the two branches keep the bit and the notification in step.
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
		String appPath = TimerScheduler.getLogPath(this);

		wasInCall = DeviceModels.isGalmerioE4710OrE4610();
		this.audioMode = getResources().getConfiguration().hardKeyboardHidden;
		
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		alarmScheduler = new TimerScheduler(this, AlarmReceiver.class);
		// The alarm receiver reaches the scheduler through this static field, so it must be set
		// before any alarm can fire.
		AlarmReceiver.setScheduler(alarmScheduler);
		
		// initialize the logging subsystem
		Debugger.create(appPath, new TimerTask2());
		DebugLog.setFilter(31);

		if (DeviceModels.isZebraMc40() || DeviceModels.isGalmerioE6782Lollipop()) {
			Debugger.e("SERV", "MC40: increase buffer flush size");
			Debugger.setBufferFlushSize(100);
		}

		audioRouter = new VolumeMediator(this);
		// log the startup.
		Debugger.w("SERV", "ESCHAT: Starting Version " + getVersionName());
		Debugger.w("SERV", "ESCHAT: SDK Version : " + getAppVersion());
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
            // Each chunk ends at i + 2000 or at the string's end, whichever is smaller, so the
            // last chunk can be short; a 4500-character string logs as 0-2000, 2000-4000 and
            // 4000-4500.
            Debugger.s("SERV", "ESCHAT:\n" + lastApkInfo.substring(i, (i + 2000 < lastApkInfo.length()) ? i + 2000 : lastApkInfo.length()));
    	}
		Debugger.w("SERV", "ESCHAT: BuildConfig.DEBUG: false");
        dumpMetaData();

		callIdleHandler = new NetworkChangeReceiver();
		registerReceiver(callIdleHandler, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        networkListener = new NetworkListener();
        callIdleHandler.setListener(networkListener);

		Debugger.i("SERV", "attempt to load generic phone state receivers");
        groupSelector = new GsmPhoneStateListener();
		// The class name comes from manifest meta-data and needs a public no-argument constructor;
		// any failure, including a missing class or wrong type, leaves the receiver null and is
		// ignored.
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
	
		phoneStateReceiver = new PhoneStateReceiver();
		registerReceiver(phoneStateReceiver, phoneStateReceiver.getIntentFilter());
		telephonyStateListener = new TelephonyStateListener();
		phoneStateReceiver.setListener(telephonyStateListener);
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The listen mask widens from API level 28 on; both values are passed to
		// TelephonyManager.listen as a bit mask of the events this listener receives.
		int listeningEvents = Build.VERSION.SDK_INT >= 28 ? 524736 : 448;
		tm.listen(telephonyStateListener, listeningEvents);

		ringerReceiver = new RingerModeReceiver();
		registerReceiver(ringerReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
		ringerListener = new RingerModeListener();
		ringerReceiver.setListener(ringerListener);

		jsonParser = new RealJsonParser();
		// create the config holder first
		configHolder = new ConfigManager(this, jsonParser, callbacks, audioConfigStore);
		configHolder.setCallback(new ConfigListener());

		initComponents();
		
        Debugger.i("SERV", "attempt to load service resources");
        try {
            String serviceReceiverClass = getMetaDataString("serviceResources");
            if (serviceReceiverClass != null) {
                Class<?> reflectionClass = Class.forName(serviceReceiverClass);
                if (reflectionClass != null) {
                	 Constructor<?> constructor = reflectionClass.getConstructor();
                	 appInfo = (AppInfoProvider) constructor.newInstance();
                	 appInfo.setContext(this);
                }
            }
        } catch (Exception e) {
            Debugger.e("SERV", "Failed to load service resources: ", e);
        }

        // Platform info is filled after the resources provider loads, because the brand falls back
        // to "Unknown" when that provider is null.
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
                	 // The notifier starts in the error state until the core reports otherwise.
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
	        // Background location is requested when either feature key 0 or 1 is set.
	        boolean backgroundLocation = (keys[0] || keys[1]);
	        String[] permissions = PermissionHelper.getRequiredPermissions(backgroundLocation, config.featureKeys[0]);
	        requestPermission(permissions, 9);
        }

        if ((DeviceModels.isAlpsN50OrTelo390() || DeviceModels.isAlpsN58OrN59())) {
        String serviceReceiverClass = getMetaDataString("uiCallClass");
        if (serviceReceiverClass != null) {
			try {
				Class<?> activity = Class.forName(serviceReceiverClass);
				Intent emergencyActivityIntent = new Intent(this, activity);
				// The flag value is an Intent flag bit mask; starting an activity from a Service
				// context requires the new-task flag, or startActivity throws.
				emergencyActivityIntent.setFlags(268435460);
				startActivity(emergencyActivityIntent);
			} catch (Exception e) {
			}
		}
        if (DeviceModels.isAlpsN50()) {
            // Only English and Spanish set both indexes; any other language leaves them at their
            // prior values, 0 by default.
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
            // If the package lookup fails, the software version keeps its earlier value and the
            // failure is only logged.
            int v = packageInfo.versionCode;
            platformInfo.softwareVersion = v;
        } catch (PackageManager.NameNotFoundException e) {
            Debugger.w("SERV", "Fail setSoftwareversionString: " + e);
        }
	}
	
}
