package com.milalia.eptt.android.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.milalia.eptt.android.common.ActiveRegistrar;
import com.milalia.eptt.android.common.BaseButtonReceiver;
import com.milalia.eptt.android.common.BaseFilterHostReceiver;
import com.milalia.eptt.android.common.BaseFilterReceiver;
import com.milalia.eptt.android.common.BasePttButtonReceiver;
import com.milalia.eptt.android.common.BasePttReceiver;
import com.milalia.eptt.android.common.ChannelKey;
import com.milalia.eptt.android.common.ConversationAlt;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.IndividualCallEntry;
import com.milalia.eptt.android.common.IndividualCallEntryAlt;
import com.milalia.eptt.android.common.StartStopRegistrar;
import com.milalia.eptt.android.common.StatusMonitor;
import com.milalia.eptt.android.common.ToggleHost;
import com.milalia.eptt.android.common.audio.HeadsetButtonHandler;
import com.milalia.eptt.android.common.audio.VoiceAudioController;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.location.LocationTracker;
import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import com.milalia.eptt.android.common.permission.PermissionHelper;
import com.milalia.eptt.android.service.display.DisplayController;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import app.client.ClientCore;
import core.engine.api.base.objects.lists.ListBinding;
import java.util.Locale;
import java.util.Set;

public class CoreService extends Service implements CoreBleManager.ScanCompleteListener {

	private TelephonyManager telephonyManager;
	private EmergencyCallManager callController;
	private CoreBleManager bleManager;
	private Object lock;
	private ServiceNotification serviceNotification;
	private NetworkObserver networkObserver;
	private CallStateListener callStateListener;
	private StatusMonitor statusMonitor;
	private int languageIndex;
	private ToggleHost powerListener;
	private int networkState;
	private DisplayStateListener displayListener;
	private int serviceState;
	private StatusMonitorListener statusMonitorListener;
	private StartStopRegistrar startStopRegistrar;
	private ServiceMonitor serviceMonitor;
	private boolean initialized;
	private Set<StatusMonitor> statusMonitors;
	private PowerManager.WakeLock wakeLock;
	private Set<BaseButtonReceiver> buttonReceivers;
	private Set<BaseFilterReceiver> filterReceivers;
	private Set<BaseFilterHostReceiver> filterHostReceivers;
	RealNetwork network;
	private Set<BasePttReceiver> pttReceivers;
	private Set<BasePttButtonReceiver> pttButtonReceivers;
	TimerScheduler alarmScheduler;
	private ChannelKey channelKey;
	ServiceBridge serviceBridge;
	private ComponentName componentName;
	VoiceAudioController subserviceSound;
	private AudioModeListener audioModeListener;
	PttController pttController;
	LocationTracker locationProvider;
	private ListBinding listBinding;
	private ConfigManager configManager;
	SecondaryCallController callController2;
	DisplayController unitAction;
	private PlatformInfo platformInfo;
	private int lastSessionState;
	private ServiceStates serviceStates;

	private CoreServiceBinder binder = new CoreServiceBinder(this);

	ClientCore core = null;
	ListSlots callbacks = new ListSlots();

	private int dvcMode = 1;

	boolean featureLocation = false;

	private MessageManager2 callMonitor = null;
	private GroupCallDispatcher audioController = null;
	private ConversationCache callHistoryRecord = null;
	public RecordedCallPlayer recordedCallPlayer = null;

	private Handler handler = new Handler();
	
	private int bonkCount = 0;

	private int fallbackCallState = TelephonyManager.CALL_STATE_IDLE;

	private ActivationStatus softwareValidity = ActivationStatus.SOFTWARE_VALID;
	private String callerIdentity = null;
	private String lastApkInfo = null;

	private String[] supportedLanguages = {"en", "es"};
	private boolean startPending = false;
	int audioMode = 1;
	private boolean stopRequested = false;

	private class EmergencyActionHandler implements GenericPttButton.EmergencyActionListener {
		@Override
		public void emergencyActionFired() {
			callController.onEmergencyActionFired();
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
			// On a power key on event the core is started only when the lower network layer is up
			// and no client is already running; otherwise both conditions are logged.
			if (network.isLowerLayerUp(true) && !isClientRunning()) {
				Debugger.w("SERV", "Try to start core from power key on event");
				startCoreWithActivationCode(getActivationCode());
			} else {
				Debugger.w("SERV", "Don't start core from power key on event: " + network.isLowerLayerUp(true) + " " + !isClientRunning());
			}
		}
	}

	private class SpeakerModeListener implements ActiveRegistrar.ActiveListener {
		@Override
		public void onActive() {
			// The speaker or earpiece switch applies only on this device model and only once a
			// configuration is loaded.
			if (configManager.getConfig() != null && DeviceModels.isBluebirdRp350()) {
				serviceNotification.notifySpeakerMode();
				setSpeakerphone(true);
			}
		}

		@Override
		public void onInactive() {
			if (configManager.getConfig() != null && DeviceModels.isBluebirdRp350()) {
				serviceNotification.notifyEarpieceMode();
				setSpeakerphone(false);
			}
		}
	}

	private class DisplayStateListener implements ToggleHost.ToggleListener {
		@Override
		public void onFirst() {
			unitAction.showDisplay();
		}

		@Override
		public void onSecond() {
			unitAction.hideDisplay();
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

	private final class ServiceStateListener implements LocationTracker.ServiceStateListener {
		@Override
		public void onServiceStateChanged(boolean started) {
			Debugger.i("SERV", "service listener state change: " + started);
			// The work is posted to the service handler, so the location rebuild and the state
			// update run on the thread that created the handler rather than on the listener's
			// thread.
			handler.post(new Runnable() {
				@Override public void run() {
					createLocation();
					updateCoreServiceStates(true);
				}
			});
		}
	}
	
	private class RingerModeListener implements RingerModeReceiver.RingerModeListener {
		@Override
		public void onRingerModeChanged(int ringerMode) {
			Debugger.i("SERV", "ringerModeChange: " + ringerMode + ", inCall=" + callController.hasActiveCalls());
			// Ringer changes are ignored during an active call, so implicit do-not-disturb is
			// updated only while idle.
			if (!callController.hasActiveCalls()) {
				updateImplicitDnd(ringerMode);
			}
		}
	}

	void updateNotification2() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			if (cm != null && telephonyManager != null) {
				Debugger.w("SERV", "RestrictedBackgroundStatus=" + cm.getRestrictBackgroundStatus()
						+ ", DataActivity=" + describeCallState(telephonyManager.getDataActivity())
						+ ", DataState=" + describeConnectionState(telephonyManager.getDataState()));
			}
		}

		// The session update is skipped until the notification exists; the diagnostic log above
		// runs only on N and later.
		if (serviceNotification != null) {
			serviceNotification.sessionUpdate(getClientState());
		}
	}

	GroupCallDispatcher getAudioController() {
		return audioController;
	}

	void refreshClient() {
		core.refresh();
	}

	protected int getServiceMode() {
		return dvcMode;
	}

	void reloadConfig() {
		configManager.reload();
	}

	MessageManager2 getUiHandler() {
		return callMonitor;
	}

	boolean hasRecentCalls() {
		return callController2.wasConfigUpdated();
	}

	String getPhoneNumber() {
		String number = null;
		if (PermissionHelper.checkPermission(this, Manifest.permission.READ_PHONE_STATE)
				&& !isEmulator()
				&& telephonyManager != null) {
			number = telephonyManager.getLine1Number();

			// Numbers of ten digits or more are cut to their last ten, so a leading country code
			// is dropped; for example "15551234567" becomes "5551234567". Shorter numbers are
			// returned unchanged.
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

	int getCallState2() {
		int callState = telephonyManager.getCallState();
		// A telephony IDLE result is replaced by the locally held fallback state, so a call this
		// service tracks still reports as active when the platform sees no call; any non-idle
		// platform state wins over the fallback.
		if (callState == TelephonyManager.CALL_STATE_IDLE) {
			callState = fallbackCallState;
		}
		return callState;
	}
	
	PlatformInfo getPlatformInfo() {
		return platformInfo;
	}
	
	Configuration.ProvisionInfo getProvisionInfo() {
		return configManager.getProvisionInfo();
	}

	ConversationCache getCallHistoryRecord() {
		return callHistoryRecord;
	}

    RecordedCallPlayer getRecordedCallPlayer() {
        return recordedCallPlayer;
    }

	String getAppVersion() {
		return "2.9.7." + Integer.toString(1536);
	}

	@TargetApi(android.os.Build.VERSION_CODES.O) @SuppressLint("DefaultLocale") String getSerialNumber() {
		String serialNumber = null;
		// From O on, the serial comes from getSerial only when phone-state permission is held;
		// otherwise the older field is read. A SecurityException leaves the result null, and any
		// value found is upper-cased.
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

	int getClientState() {
		// 0 is reported when no core exists yet.
		return core != null ? core.getStatus() : 0;
	}

	int getSoftwareUpdateNotifyVersion() {
		return getSharedPreferences("eschat-prefs", 0).getInt("softwareUpdateNotifyVersion", 0);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Debugger.i("SERV", "onBind: " + intent);
		return binder;
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This model loads sounds from the stored language index, wrapping with modulo so any
		// index picks one of the supported languages. Other devices follow the system locale,
		// using Spanish only for "es" and English for everything else.
		if (DeviceModels.isAlpsN50()){
			subserviceSound.loadChannelSounds(supportedLanguages[languageIndex % supportedLanguages.length], false);
		} else {
			setLanguage(Locale.getDefault().getLanguage().equals("es") ? Locale.getDefault().getLanguage(): "en");
		}
		// The hard-keyboard-hidden value is used to track the flip: 2 is taken as closed and 1 as
		// open. The closed handler runs 250 ms later on the service handler, and only on a change
		// of value.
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
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.w("ESCHAT", "SERV onCreate");
		initialize();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Debugger.i("SERV", "onDestroy");
		unregisterAllReceivers();
		// Receivers are unregistered before the other parts are stopped, so no broadcast reaches a
		// part that is being torn down.
		if (bleManager != null) bleManager.quit();

		if (locationProvider != null) {
			locationProvider.forceStop();
			locationProvider = null;
		}
		if(subserviceSound != null) {
			subserviceSound.setAudioState(0); 
		}
		alarmScheduler.shutdown();
		
		Debugger.destroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Debugger.i("SERV", "onStartCommand: Intent: " + (intent != null ? (intent.getPackage() + "/" + intent.getAction()) : "null"));
		// This extra only brings the display forward and returns at once; the core is not
		// restarted and no other action in the intent is handled.
		if(DeviceModels.isTelo390() && intent != null && intent.getExtras() != null && intent.getExtras().
				containsKey("com.milalia.eptt.android.TE390_FOREGROUND_OLED_EXTRA") && unitAction!= null){
			unitAction.moveToForeground();
			return START_REDELIVER_INTENT;
		}
		// On P and later, an intent that arrives while the app is suspended is logged and its
		// action ignored, but the core is still restarted and started below.
		boolean ignore = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			ignore = isSuspendedBeforeStart();
		}
		// The core is restarted before the action is handled, and onCreate is run again if that
		// leaves no core, so the emergency and PTT branches below see a core where one can be
		// built.
		restartCore();
		if(core == null) {
			onCreate();
		}

		if (locationProvider != null) {
			locationProvider.onStart();
		}

		if (!ignore) {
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
				if (getClient() != null && callController.isEmergencyCallActive()) {
					VoiceAudioController.CallMode mode = callController.getAudioMode();
					// Both AMR modes are cancelled by the AMR cancel path, and every other mode
					// takes the normal cancel.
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
					// With the restart flag set, the active conversation decides the target: a
					// group entry reselects its group before the press, and any other entry is
					// only logged. With no active conversation this falls back to a plain press.
					if (extras != null && extras.getBoolean("com.milalia.eptt.android.RESTART_LAST_CALL")) {
						ConversationAlt call = null;
						if (callHistoryRecord != null) {
							call = callHistoryRecord.getActiveConversation();
						}
						if (call != null) {
							if (call instanceof IndividualCallEntryAlt) {
								CallHistEntry alt = (IndividualCallEntryAlt) call;
								Debugger.i("SERV", "restart last group call to " + alt.groupName);
								// Slot 1 holds the group list, as in getChannelCount and
								// getSelectedGroup; the entry is used only when the lookup by id
								// yields a group entry.
								List list = callbacks.getSlot(1);
								if (list != null) {
									List.Entry groupEntry = list.getEntryById(alt.groupId);
									if (groupEntry instanceof GroupList.Entry) {
										callController.startGroupCall((GroupList.Entry) groupEntry, true);
									}
								}
							} else {
								Debugger.i("SERV", "restart last adhoc call result=" + describeIndividualCall((IndividualCallEntry) call));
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
				subserviceSound.handleMediaIntent(intent);
			}
		} else {
			Debugger.i("SERV", "onStartCommand: Suspended: Ignored Intent: "
					+ (intent != null ? (intent.getPackage() + "/" + intent.getAction()) : "null"));
		}

		// A core that exists but is not running is started after the action, so a delivered PTT or
		// emergency intent also brings the client up.
		if (core != null && !core.isRunning()) {
			startCore();
		}
		// Redelivery is requested so that the system resends the last intent if the process is
		// killed before the command finishes.
		return START_REDELIVER_INTENT;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Debugger.i("SERV", "onUnbind: " + intent);
		return true;
	}
	
	ActivationStatus getSoftwareValidity() {
		return softwareValidity;
	}
	
	public Class<?> getUiCallClass() {
		String className = getMetaDataString("uiCallClass");
		// Without the meta-data entry the default activity class is used; an unknown class name is
		// logged and gives null.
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

	int getActivationCodeIndex() {
		// With no activation code the index is 0.
		return getActivationCode() != null ? ActivationCodeStore.getIndex(this, getActivationCode()) : 0;
	}

	TimerScheduler getAlarmScheduler() {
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

	VoiceAudioController getSubserviceSound() {
		return subserviceSound;
	}
	
	public boolean isHistoryAvailable() {
		return callController2.allListenersReady();
	}

	boolean isConnectedToServer() {
		boolean connectedToServer = false;
		int status = -1;
		if (core != null) {
			status = core.getStatus();
			// client states 4 to 8 mean the server has been reached
			connectedToServer = (status == 4 || status == 5 || status == 6 || status == 7 || status == 8);
		}
		// A reachable server still counts as not connected unless the software is valid, so every
		// caller gating on this also respects the activation state.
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

	private void setLanguage(final String language) {
		// The runnable is called directly, so the sounds load on the calling thread before this
		// method returns.
		new Runnable() {
			public void run() {
				subserviceSound.loadChannelSounds(language, false);
			}
		}.run();
	}

	private void setSoftwareUpdateNotifyVersion(int version) {
		SharedPreferences.Editor editor = getSharedPreferences("eschat-prefs", 0).edit();
		editor.putInt("softwareUpdateNotifyVersion", version);
		editor.commit();
	}

	private void setSpeakerphone(boolean use) {
		Configuration config = configManager.getConfig();
		if (config != null) {
			config.startCallWithSpeaker.use = use;
			// The configured value and the stored preference always change, but the live audio
			// route switches only while a call is active.
			if (callController != null && subserviceSound != null && callController.hasActiveCalls()) {
				subserviceSound.setSpeakerphoneOn(use);
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("startWithSpeakerphone", use);
				editor.commit();
			}
		}
	}
	
	protected int getCallPriority() {
		Configuration config = configManager.getConfig();
		// With no configuration loaded the priority defaults to 2.
		return (config != null) ? config.callPriority.use : 2;
	}
	
	int getChannelCount() {
		GroupList groupList = (GroupList) callbacks.getSlot(1);
		return (groupList != null) ? groupList.getChannelCount() : 0;
	}

	public Configuration getConfiguration() {
		return configManager.getConfig();
	}

	ClientCore getClient() {
		return core;
	}

	public SchedulerAccessor getConfigStore() {
		if (configStore == null) {
			configStore = new SchedulerAccessor(this);
		}
		return configStore;
	}

	String getClientId() {
		return core.getVersion();
	}

	GroupList.Entry getSelectedGroup() {
		GroupList groupList = (GroupList) callbacks.getSlot(1);
		// Channel numbers of 0 or below mean no group is selected.
		if (groupList != null && currentChannel > 0) {
			return groupList.getEntryByChannel(currentChannel);
		}
		return null;
	}

	public String getSelectedGroupName() {
		GroupList.Entry entry = getSelectedGroup();
		// No selected group gives an empty name, not null.
		return entry != null ? entry.name : "";
	}

	public String getLanguage() {
		return supportedLanguages[languageIndex % supportedLanguages.length];
	}

	public int getSelectedChannel() {
		return currentChannel;
	}
}
