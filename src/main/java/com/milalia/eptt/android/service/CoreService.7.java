package com.milalia.eptt.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import com.milalia.eptt.android.common.ChannelKey;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.common.audio.VoiceAudioController;
import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import com.milalia.eptt.android.common.StartStopListener;
import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealPim;
import app.client.ClientCore;
import app.ptt.network.DebugLog;
import app.ptt.client.core.util.timer.TimerTask2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CoreService extends Service implements CoreBleManager.ScanCompleteListener {
	private class EmergencyButtonHandler implements GenericPttButton.EmergencyListener {
		@Override
		public void emergencyButtonPress() {
			actionController.notifyEmergencyPress();
			callController.onEmergencyButtonPress();
		}
		@Override
		public void emergencyButtonRelease() {
			callController.cancelEmergencyTimer();
		}
	}

	private class PowerKeyListener implements StartStopListener {
		@Override
		public void onStart() {
			Debugger.i("SERV", "Destroy core because of power key off event");
			destroyCore(false);
		}
		@Override
		public void onStop() {
			// A core is started on power-on only when the lower network layer is up and no client
			// is already running.
			if (network.isLowerLayerUp(true) && !isClientRunning()) {
				Debugger.w("SERV", "Try to start core from power key on event");
				startCore(getActivationCode());
			} else {
				Debugger.w("SERV", "Don't start core from power key on event: " +
						network.isLowerLayerUp(true) + " " + !isClientRunning());
			}
		}
	}

	private class PrefsVolumeStore implements VoiceAudioController.VolumeStore {
		@Override
		public void storeVolume(boolean hasHs, int index) {
			SharedPreferences sp =
					getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE);
			String key = hasHs ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(key, index);
			editor.commit();
		}
		@Override
		public int restoreVolume(boolean hasHs, int defaultIndex) {
			SharedPreferences sp =
					getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE);
			return sp.getInt(hasHs ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume", defaultIndex);
		}
	}

	ClientCore core = null;
    RealNetwork network;
	
	private ServiceNotification serviceNotification;
	TimerScheduler alarmScheduler;

    private RealJsonParser jsonParser;
	CoreObserver callController2;

    ListSlots callbacks = new ListSlots();

	private Handler handler = new Handler();
	
	private Object lock;

	TaskScheduler audioRouter;
    private PlatformTunables audioConfigStore;

	VoiceAudioController audioController3;
	int attempts = 0;
	private TimerTask2 bonkTimer;

	boolean featuresReceived = false;
	boolean callSetupPending = false;

	boolean bluetoothFlag = false;
	private Set<ChannelKey> buttonListeners;
	
	private int currentChannel = 0;

	AudioController bridge;

	private RealPim pim;

	private ConversationCache callHistoryRecord = null;
	private CallController2 callController;
	private ConfigManager configHolder;
	boolean featureLocation = false;
	
	private boolean powerOn;

	boolean coreStarted = false;

	private int callState;
	private int networkType;
	private int networkState;
	private int connectRetries;
	private MessageManager2 callMonitor = null;
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	boolean serverError = true;
	private ActivationStatus softwareValidity = ActivationStatus.SOFTWARE_VALID;
	int startMode = 1;
	private boolean stopRequested = false;

	void scheduleMissedCallNotify(final CallHistEntry entry) {
		if (serviceNotification != null) { 
			// Show the missed call notification after one second
			alarmScheduler.schedule(new TimerTask2() {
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
	 * Builds an in-memory zip of the message, diagnostics, config and contact files, and
	 * optionally the stored logs and logcat captures. Returns the zip bytes, or null if an
	 * IOException aborted the build.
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
			// This check resolves against the process working directory, not getFilesDir().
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
			// listFiles returns null when the directory cannot be read, hence the null check.
			File[] group_pledges = getFilesDir().listFiles(filter);
			if (group_pledges != null) {
				for (File f : group_pledges) {
					addFileToZip(wrt, f.getName());
				}
			}


			// Add the stored log file(s)
			if (includeStored) {
				// Keyed by lastModified, so entries come out oldest first and are numbered
				// debug-0, debug-1... in that order; two files with the same modification time
				// collide and only the later put survives.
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
							
							// Read stops at the first zero byte as well as at end of stream (-1),
							// so a stored log containing a NUL is cut short at that byte.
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

		// The bytes are only read after the stream is closed in the finally block, because closing
		// flushes the buffered stream and writes the zip central directory; reading baos earlier
		// would give a truncated archive.
		if (result) {
			return baos.toByteArray();
		}

		Debugger.e("SERV", "error creating debug.zip");

		return null;
	}

	void onFeatureSupported(int id) {
		Debugger.i("SERV", "featureSupported: " + id);

		switch (id) {
		case 0:
			Configuration config = configHolder.getConfig();
			// Calls count as enabled only when a config is loaded and its feature key 7 is set.
			boolean callsEnabled = (config != null && config.featureKeys[7]);
			featuresReceived = true;
			
			if (callSetupPending != callsEnabled) {
				callSetupPending = callsEnabled;
			}
			
			refreshFeatureState();
			// Once the feature is off, the existing monitor is reset and dropped so a later enable
			// starts fresh.
			if (!callSetupPending && callMonitor != null) {
				Debugger.i("SERV", "featureSupported: messaging disabled: reset");
				callMonitor.reset(true);
				callMonitor = null;
			}
			break;
		case 1:
			// Guard keeps createLocation from being posted more than once however often feature 1
			// arrives.
			if (!featureLocation) {
				featureLocation = true;
				// Posted to the handler so createLocation runs on the thread that created this
				// service, not the caller's.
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
	 * Maps (state, subtype) to a speed class in callState and a type code in networkType, then
	 * pushes the speed class to the audio controller. Example: state 0, subtype 13 gives callState
	 * 2 and networkType 2.
	 */
	void setNetworkType(int state, int subtype) {
		this.networkState = state;
		this.connectRetries = subtype;

		// Defaults used when no branch below matches, e.g. state 0 with subtype 16 leaves speed
		// class 6 and type 0.
		this.callState = 6;
		this.networkType = 0;

		// Map the network state and subtype to a speed class and a network type
		int currentState = this.networkState;
		// State 99, or the alternate route tunable, overrides the subtype mapping with speed class
		// 7 and type 20.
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
		VoiceAudioController vaCtlr = audioController3;
		if (vaCtlr != null) {
			vaCtlr.setQualityIndex(callState);
		}
	}

	private void storeLogcatFile(String filename) {
		int filter = DebugLog.getFilter();
		// Capture only happens when bit 8 of the debug log filter is set; otherwise logcat.txt is
		// left as it was.
		if ((filter & 8) != 8) {
			Debugger.w("SERV", "skip storeLogcatFile because filter=" + filter);
			return;
		}
		Debugger.s("SERV", "storeLogcatFile: f=" + filename);

		File outputFile = new File(getFilesDir(), filename);

		try {
			// -d dumps and exits, -t 10000 keeps only the last 10000 lines.
			String cmd = "logcat -d -t 10000 -f " + outputFile.getAbsolutePath();
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			Debugger.w("SERV", "Fail storeLogcatFile: " + filename + ": " + e);
			e.printStackTrace();
		}
	}

	void setUserDnd(int flag) {
		Debugger.i("SERV", "setUserDnd " + flag);
		if (getActivationCode() != null) {
			ServiceStatePrefs.setDnd(this, getActivationCode(), flag);
		}
	}
	void resetCoreMonitor() {
		callController2.notifyStarted();
	}

	/**
	 * Any failure reading the manifest metadata, including a missing metadata bundle, falls back
	 * to defVal.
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
	 * Notification is refreshed only on a change, but the network status is rechecked on every
	 * call. Clearing the error also restores the software validity to valid.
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

	private static void startCoreService(Context ctx, boolean alertFlag) {
		Log.w("ESCHAT", "Start CoreService");
		Intent intent = new Intent(ctx, CoreService.class);
		if (alertFlag) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		// From API 26 a background start must use startForegroundService, and the service must
		// then go foreground promptly.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			ctx.startForegroundService(intent);
		} else {
			ctx.startService(intent);
		}
	}

	/**
	 * Returns null when the key is absent or metadata cannot be read.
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
	
	public boolean contactExists(int id, String address) {
		boolean result = false;
		ContactList list = (ContactList) callbacks.getSlot(0);
		
		// A positive id takes priority; the address is consulted only when the id is zero or
		// negative.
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

	void submitSupportRequest(String id, Hashtable<String, String> data, Hashtable<String, String> rawJson) {
		core.removeContact(id, data, rawJson);
	}

	void cancelBusyBonkTimer() {
		Debugger.i("SERV", "Cancel busy bonk timer");
		// Copied to a local so the check and cancel act on one reference.
		TimerTask2 timer = bonkTimer;
		if (timer != null) {
			alarmScheduler.cancel(timer);
			bonkTimer = null;
		}
	}

	/**
	 * Returns null when there is no entry, no recorder UUID or no recording directory; otherwise
	 * the files whose names start with the UUID.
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
	
	void emailSupport(final String message, final boolean includeLogs) {
		new Thread(new Runnable() {
			@SuppressLint("Wakelock")
			@Override
			public void run() {
				// Runs on its own thread because building the zip reads files and the send is a
				// network call; the partial wake lock keeps the CPU running until the send
				// returns.
				if (core != null) {
					powerOn = true;
					PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ESChat:EmailSupportWakeLock");
					wl.acquire();
					Debugger.i("SERV", "Acquire wakeLock " + wl);
					byte[] zip = buildDebugZip(message, includeLogs);
					// The provisioning URL from metadata is only used when no configuration is
					// loaded; otherwise null is passed.
					String url = (getConfiguration4() == null ? getMetaDataString("provisionUrl") : null);
					// If the send throws, the wake lock is not released and powerOn stays true.
					core.sendData(url, zip);
					Debugger.i("SERV", "Release wakeLock " + wl);
					wl.release();
					powerOn = false;
					CoreObserver cb = callController2;
					if (cb != null) {
						cb.onEmailSupportCompleted();
					}
				} else {
					Debugger.e("SERV", "Fail emailSupport: " + includeLogs + ", message: " + message);
				}
			}}).start();
	}
}
