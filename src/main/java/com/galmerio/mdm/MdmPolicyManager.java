/*
 * Client-side wrapper for a device-management policy service that is registered with the system
 * ServiceManager under "mdm_policy". Each instance method forwards its arguments over Binder, most
 * of them adding the caller's user id from UserHandle.myUserId(), and hands back the service's
 * answer. The Binder proxy is looked up lazily on first use and cached in mIMdmPolicyManager.
 * Every remote call catches RemoteException and logs a warning; methods with a result then return
 * a fixed fallback (false, 0, -1, null or a method-specific number), and void methods just return.
 * The int constants are bit flags for the masks passed to and returned by the setters and getters,
 * and three static helpers decode the alert mask without the service.
 */
package com.galmerio.mdm;

import android.annotation.SystemApi;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import java.util.List;

public class MdmPolicyManager {

    private static final String TAG = "MdmPolicyManager";
    /**
     * Build.TYPE is "user" on release builds, so the verbose tracing is on only for other build
     * types such as "eng" or "userdebug". The value is fixed once, when the class is loaded.
     */
    private static final boolean DEBUG = !Build.TYPE.equals("user");
    /**
     * Always equal to DEBUG, so methods gated on LOCAL_LOGV and methods gated on DEBUG trace under
     * exactly the same conditions.
     */
    private static final boolean LOCAL_LOGV = DEBUG;
    /**
     * Cached Binder proxy that stays null until getMdmPolicyManager finds the service. Every
     * remote call in this class goes through that method rather than reading the field directly,
     * so the lazy lookup always runs first.
     */
    private IMdmPolicyManager mIMdmPolicyManager;
    /**
     * Returned by getLibraryVersion without any IPC. The service's own number comes from
     * getVersion, which makes a remote call.
     */
    private final int MDM_API_VERSION = 12;

    /**
     * Value 0, the same as a mask in which no flag is set.
     */
    public static final int NOT_ACTIVE = 0;

    /**
     * Bluetooth flags, one bit each from bit 0 to bit 5, combined with bitwise OR into a single
     * mask. For example, BLUETOOTH_DISABLE_ALL | BLUETOOTH_DISABLE_DISCOVERY is 1 | 16 = 17. A
     * returned mask is tested with (mask & flag) != 0.
     */
    public static final int BLUETOOTH_DISABLE_ALL = 1 << 0;
    public static final int BLUETOOTH_DISABLE_TETHER = 1 << 1;
    public static final int BLUETOOTH_HFP_ONLY = 1 << 2;
    public static final int BLUETOOTH_AUDIO_ONLY = 1 << 3;
    public static final int BLUETOOTH_DISABLE_DISCOVERY = 1 << 4;
    public static final int BLUETOOTH_DATA_ONLY = 1 << 5;

    /**
     * One numbering runs through the REQUIRE, DISABLE and SETUP location flags (1, 2, 4, 8, 16,
     * 32), so no two of them share a bit. A mix such as LOCATION_REQUIRE_GPS |
     * LOCATION_DISABLE_NETWORK gives 2 | 4 = 6.
     */
    public static final int LOCATION_REQUIRE_NETWORK = 1 << 0;
    public static final int LOCATION_REQUIRE_GPS = 1 << 1;

    public static final int LOCATION_DISABLE_NETWORK = 1 << 2;
    public static final int LOCATION_DISABLE_GPS = 1 << 3;
    public static final int LOCATION_DISABLE_PASSIVE = 1 << 4;

    public static final int LOCATION_DISABLE_SETUP = 1 << 5;

    /**
     * SD card flags use bits 0 to 2. SDCARD_DISABLE | SDCARD_DISABLE_PORTABLE is 1 | 4 = 5.
     */
    public static final int SDCARD_DISABLE = 1 << 0;
    public static final int SDCARD_ENFORCE_ENCRYPTION = 1 << 1;

    public static final int SDCARD_DISABLE_PORTABLE = 1 << 2;

    /**
     * Internal storage encryption flags are 1 and 2, so setting both gives 3.
     */
    public static final int INTERNAL_ENFORCE_ENCRYPTION = 1 << 0;
    public static final int INTERNAL_ENFORCE_ENCRYPTION_FULL = 1 << 1;

    /**
     * Key flags take the values 1, 2, 4, 16 and 32; bit 3 (value 8) is not used within this run.
     */
    public static final int HOME_KEY_DISABLE = 1 << 0;
    public static final int BACK_KEY_DISABLE = 1 << 1;
    public static final int RECENT_KEY_DISABLE = 1 << 2;
    public static final int VOLUME_UP_KEY_DISABLE = 1 << 4;
    public static final int VOLUME_DOWN_KEY_DISABLE = 1 << 5;
    public static final int CLIPBOARD_DISABLE = 1 << 2;

    /**
     * The two call flags are 1 and 2, so blocking both directions gives 3.
     */
    public static final int INCOMING_CALL_DIABLE = 1 << 0;
    public static final int OUTGOING_CALL_DIABLE = 1 << 1;

    /**
     * Wi-Fi flags use bits 0 to 3. WIFI_DISABLE_OPEN | WIFI_DISABLE_TETHER is 2 | 8 = 10.
     */
    public static final int WIFI_DISABLE_ALL = 1 << 0;
    public static final int WIFI_DISABLE_OPEN = 1 << 1;
    public static final int WIFI_DISABLE_SETUP = 1 << 2;
    public static final int WIFI_DISABLE_TETHER = 1 << 3;

    public static final int WIFI_WHITELIST_ENABLE = 1 << 0;

    public static final int HOTSPOT_TETHER_DISABLE = 1 << 1;

    /**
     * Same string as the platform's hotspot-state broadcast action, so receivers can register for
     * it through this class.
     */
    public static final String WIFI_AP_STATE_CHANGED_ACTION =
        "android.net.wifi.WIFI_AP_STATE_CHANGED";

    /**
     * Cellular flags are 1, 2 and 8; value 4 is not used within this run.
     */
    public static final int CELL_ROAM_VOICE = 1 << 0;
    public static final int CELL_ROAM_DATA = 1 << 1;
    public static final int CELL_DATA_DISABLE = 1 << 3;

    public static final int NFC_DISABLE = 1 << 3;

    public static final int MICROPHONE_DISABLE = 1 << 0;
    public static final int VOICE_DIALER_DISABLE = 1 << 2;
    public static final int MESSAGING_DISABLE = 1 << 2;

    public static final int DEFAULT_BROWSERS_DISABLE = 1 << 1;
    public static final int DEFAULT_LAUNCHER_DISABLE = 1 << 3;
    public static final int DEFAULT_CAMERA_APP_DISABLE = 1 << 5;

    public static final int USB_DISABLE_TETHER = 1 << 0;
    public static final int USB_DISABLE_DEBUG = 1 << 1;
    public static final int USB_DISABLE_MASS_STORAGE = 1 << 2;
    public static final int USB_DISABLE_MEDIA_PLAYER = 1 << 3;

    /**
     * Alert "disable" flags occupy bits 0 to 2 (1, 2, 4). They share one int with the "enable"
     * flags below.
     */
    public static final int ALERT_DISABLE_AMBER = 1 << 0;
    public static final int ALERT_DISABLE_SEVERE = 1 << 1;
    public static final int ALERT_DISABLE_EXTREME = 1 << 2;

    /**
     * Alert "enable" flags sit at bits 16 to 18 (65536, 131072, 262144), clear of the disable
     * bits, so one mask can hold both states. For example, ALERT_ENABLE_AMBER |
     * ALERT_DISABLE_SEVERE is 65536 + 2 = 65538; getAlertStateAmber reads that as ENABLE and
     * getAlertStateSevere reads it as DISABLE.
     */
    public static final int ALERT_ENABLE_AMBER = 1 << 16;
    public static final int ALERT_ENABLE_SEVERE = 1 << 17;
    public static final int ALERT_ENABLE_EXTREME = 1 << 18;

    /**
     * A zero alert mask, which makes each getAlertState* helper return MDM_GET_ALERT_STATE_NONE.
     */
    public static final int ALERT_NO_RESTRICTION = 0;

    public static final int GOOGLE_BACKUP_DISABLE = 1 << 0;
    public static final int VPN_DISABLE = 1 << 0;
    public static final int OTA_UPDATES_DISABLE = 1 << 4;

    public static final int POWER_KEY_DISABLE = 1 << 3;
    public static final int CAMERA_KEY_DISABLE = 1 << 7;
    public static final int EXTERNAL_SPEAKER_KEY_DISABLE = 1 << 9;
    public static final int EMERGENCY_ALERT_DISABLE = 1 << 8;
    public static final int EMERGENCY_ALERT_APPLICATION_DISABLE = 1 << 4;
    public static final int LONG_HOME_PREESS_DISABLE = 1 << 6;
    public static final int SIMCARD_LOCK_DISABLE = 1 << 6;
    public static final int SCREENSHOT_DISABLE = 1 << 1;
    public static final int PROGRAMMABLE_KEY_DISABLE = 1 << 8;
    public static final int NOTIFICATION_PANEL_DISABLE = 1 << 9;
    public static final int BATTERY_EXCHANGE_DIALOG_DISABLE = 1 << 10;
    public static final int ALL_SYSTEM_DIALOG_DISABLE = 1 << 11;
    public static final int KEYGUARD_SECURITY_DISABLE = 1 << 12;
    public static final int ALL_VIBRATE_DISABLE = 1 << 13;
    public static final int FACTORY_RESET_DISABLE = 1 << 5;
    public static final int TIME_DATE_DISABLE = 1 << 7;
    public static final int MDM_HOMESCREEN_ROTATION_ENABLE = 1 << 0;
    public static final int EXCHANGED_KEY_EVENT_ENABLE = 1 << 1;
    public static final int DEVEDLOPER_OPTION_ENABLE = 1 << 0;
    /**
     * Connection security values. USE_NON_SECURITY is 0 (no bit set), and the SSL and TLS choices
     * are the single bits 1, 2, 4 and 8.
     */
    public static final int USE_NON_SECURITY = 0;
    public static final int USE_SSL_ONLY = 1 << 0;
    public static final int USE_SSL_TRUST_ALL = 1 << 1;
    public static final int USE_TLS_ONLY = 1 << 2;
    public static final int USE_TLS_TRUST_ALL = 1 << 3;
    /**
     * Two install decision values, -1 and 1.
     */
    public static final int MDM_INSTALL_REJECT = -1;
    public static final int MDM_INSTALL_ALLOW = 1;

    public static final int MDM_LAUNCHER_SET = 1;

    public static final String ACCOUNT_EXCHANGE = "com.android.exchange";
    public static final String ACCOUNT_EMAIL = "jp.galmerio.email";

    public static final String ACTION_GALMERIO_KEYCODE = "com.galmerio.intent.action.EXCHANGED_KEY_CODE";
    public static final String ACTION_PACKAGE_NEEDS_VERIFICATION = "com.galmerio.action.PACKAGE_NEEDS_VERIFICATION";

    public static final int USAGE_TYPE_WIFI = 1010;
    public static final int USAGE_TYPE_SYSTEM = -1;

    /**
     * Results of the getAlertState* helpers: 0 when neither bit of a type is set, 1 for the
     * disable bit alone, and 2 whenever the enable bit is set.
     */
    public static final int MDM_GET_ALERT_STATE_NONE = 0;
    public static final int MDM_GET_ALERT_STATE_DISABLE = 1 << 0;
    public static final int MDM_GET_ALERT_STATE_ENABLE = 1 << 1;

    /**
     * Fetches the Binder for "mdm_policy" on first use and wraps it with the generated
     * Stub.asInterface. If no service is registered under that name, getService returns null,
     * asInterface returns null and the field stays null, so the lookup repeats on the next call.
     * Once a proxy is cached it is reused for the life of this object.
     */
    private IMdmPolicyManager getMdmPolicyManager() {
        if (mIMdmPolicyManager == null) {
            IBinder b = ServiceManager.getService("mdm_policy");
            mIMdmPolicyManager = IMdmPolicyManager.Stub.asInterface(b);
        }
        return mIMdmPolicyManager;
    }

    /**
     * Does no work: the service is not contacted until the first method call, so an instance can
     * be created even before the service is up.
     */
    @SystemApi
    public MdmPolicyManager() {
    }

    /**
     * Passes the caller's user id second, before the config, and returns the service's int
     * unchanged. A failed IPC yields -1. The verbose trace prints the config's toString().
     */
    @SystemApi
    public int addNetworkConfig(ComponentName who, KCWifiConfiguration config) {
        if (LOCAL_LOGV)
            Log.v(TAG, "addNetworkConfig : config :" + config);
        try {
            return getMdmPolicyManager().addNetworkConfig(who, UserHandle.myUserId(), config);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return -1;
        }
    }

    /**
     * Returns true as soon as the remote call completes without a RemoteException; the service's
     * own outcome is not consulted, so true does not confirm that the SSIDs were stored. The list
     * goes over as one argument, and false means only that the IPC failed.
     */
    @SystemApi
    public boolean addSsidToWhitelist(ComponentName who, List<String> ssids) {
        if (LOCAL_LOGV)
            Log.v(TAG, "addSsidToWhitelist()");
        try {
            getMdmPolicyManager().addSsidToWhitelist(who, UserHandle.myUserId(), ssids);
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Both allow and reason are forwarded as plain ints with no range check on this side, and the
     * user id goes last. False covers both a refusal by the service and a failed IPC.
     */
    @SystemApi
    public boolean allowInstallation(ComponentName who, int allow, int reason) {
        if (LOCAL_LOGV)
            Log.v(TAG, "allowInstallation");
        try {
            return getMdmPolicyManager().allowInstallation(who, allow, reason,
                    UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Unlike most methods here, no user id is sent; only the admin component and the preconditions
     * mask are passed. On IPC failure the result is null, so callers must handle null separately
     * from an empty list.
     */
    @SystemApi
    public List<CCModePrecondition> checkCCModePreconditions(ComponentName who, int preconditions) {
        if (LOCAL_LOGV)
            Log.v(TAG, "checkCCModePreconditions # ");
        try {
            return getMdmPolicyManager().checkCCModePreconditions(who, preconditions);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return null;
        }
    }

    /**
     * A void call, so a RemoteException is only logged and the caller gets no signal that the
     * clear failed. setBluetoothCod also routes here when it is given a null value.
     */
    @SystemApi
    public void clearBluetoothCod (ComponentName who) {
        if (DEBUG) Log.v(TAG, "clearBluetoothCod");
        try {
            getMdmPolicyManager().clearBluetoothCod(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
    }

    /**
     * The profile object is forwarded as is, with the user id last. False means either the service
     * declined or the IPC failed.
     */
    @SystemApi
    public boolean createVpnProfile(ComponentName who, VpnProfile profile) {
        if (DEBUG) Log.v(TAG, "createVpnProfile");
        try {
            return getMdmPolicyManager().createVpnProfile(who, profile, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * No user id is sent, and wipeExternalStorage goes to the service unchanged. A true result is
     * whatever the service reports; false may also mean the request never reached the service.
     */
    @SystemApi
    public boolean doFactoryDataReset(ComponentName who, boolean wipeExternalStorage) {
        if (DEBUG) Log.v(TAG, "doFactoryDataReset");
        try {
            return getMdmPolicyManager().doFactoryDataReset(who, wipeExternalStorage);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Sends only the admin component and the user id. A RemoteException turns into false, the same
     * value the service may return for a refusal.
     */
    @SystemApi
    public boolean doSystemSoftwareUpdate(ComponentName who) {
        if (DEBUG) Log.v(TAG, "doSystemSoftwareUpdate");
        try {
            return getMdmPolicyManager().doSystemSoftwareUpdate(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * The dial number is forwarded without validation and without a user id. Any RemoteException
     * is reported as false.
     */
    @SystemApi
    public boolean emergencyCall(ComponentName who, String dialNumber) {
        if (DEBUG) Log.v(TAG, "emergencyCall");
        try {
            return getMdmPolicyManager().emergencyCall(who, dialNumber);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * The returned mask is meant for getAlertStateAmber, getAlertStateSevere and
     * getAlertStateExtreme. On IPC failure it is -1, which has every bit set; passed to those
     * helpers it reads as enabled for all three types (for example, -1 & 65536 == 65536 gives
     * MDM_GET_ALERT_STATE_ENABLE).
     */
    @SystemApi
    public int getAlertNotifications(ComponentName who) {
        if (DEBUG) Log.v(TAG, "getAlertNotifications");
        try {
            return getMdmPolicyManager().getAlertNotifications(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return -1;
        }
    }

    /**
     * Answers for the given package under the caller's user. A failed IPC also returns false, so
     * "disabled" and "could not ask" look the same.
     */
    @SystemApi
    public boolean getApplicationEnabledSetting(ComponentName who,String packageName) {
        if (LOCAL_LOGV) Log.v(TAG, "getApplicationEnabledSetting");
        try {
            return getMdmPolicyManager().getApplicationEnabledSetting(who, packageName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Returns null on IPC failure. Pairs with getAssignedPttPackageName; both read what
     * setAssignePttApp stored.
     */
    @SystemApi
    public String getAssignedPttIntentName(ComponentName who) {
        if (DEBUG) Log.v(TAG, "getAssignePttIntentName");
        try {
            return getMdmPolicyManager().getAssignedPttIntentName(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return null;
        }
    }

    /**
     * Returns null on IPC failure, and a null result is also what callers see if the service
     * returns null.
     */
    @SystemApi
    public String getAssignedPttPackageName(ComponentName who) {
        if (DEBUG) Log.v(TAG, "getAssignePttPackageName");
        try {
            return getMdmPolicyManager().getAssignedPttPackageName(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return null;
        }
    }

    /**
     * Takes no admin component, only the caller's user id. 0 stands for both "no value" and a
     * failed IPC.
     */
    @SystemApi
    public long getBluetoothCod () {
        if (DEBUG) Log.v(TAG, "getBluetoothCod");
        try {
            return getMdmPolicyManager().getBluetoothCod(UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Returns the Bluetooth flag mask; 0 on IPC failure looks the same as "no restriction".
     */
    @SystemApi
    public int getBluetoothRestricted(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getBluetoothRestricted");
        try {
            return getMdmPolicyManager().getBluetoothRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Same pattern as the other restriction getters: the user id is appended, and 0 is returned if
     * the service cannot be reached.
     */
    @SystemApi
    public int getCaptureRestricted(ComponentName who) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getCaptureRestricted");
        try {
            return getMdmPolicyManager().getCaptureRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Returns the cellular flag mask (CELL_* values); a failed IPC gives 0, which has none of
     * those bits set.
     */
    @SystemApi
    public int getCellularRestricted(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getCellularRestricted");
        try {
            return getMdmPolicyManager().getCellularRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * No user id is sent. The array comes straight from the service, or null when the IPC fails.
     */
    @SystemApi
    public String[] getEmergencyCallNumbers(ComponentName who) {
        if (DEBUG) Log.v(TAG, "getEmergencyCallNumbers");
        try {
            return getMdmPolicyManager().getEmergencyCallNumbers(who);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return null;
        }
    }

    /**
     * Returns a mask from the service, or 0 on IPC failure. setFeatureForceEnable writes the same
     * setting.
     */
    @SystemApi
    public int getFeatureForceEnable(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getFeatureForceEnable");
        try {
            return getMdmPolicyManager().getFeatureForceEnable(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Reads the mask that setFeatureRestricted writes; 0 when the IPC fails.
     */
    @SystemApi
    public int getFeatureRestricted(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getFeatureRestricted");
        try {
            return getMdmPolicyManager().getFeatureRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Returns the value stored by setHomeScreenRotationEnable, or 0 on failure. A set
     * MDM_HOMESCREEN_ROTATION_ENABLE bit shows as 1.
     */
    @SystemApi
    public int getHomeScreenRotationEnable(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getHomeScreenRotationEnable");
        try {
            return getMdmPolicyManager().getHomeScreenRotationEnable(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * On IPC failure this returns 10 rather than 0 or -1, so callers receive a plausible-looking
     * count even when the service was not reached.
     */
    @SystemApi
    public int getIncorrectAuthForWipe(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "addToWhitelist()");
            try {
                return getMdmPolicyManager().getIncorrectAuthForWipe(who, UserHandle.myUserId());
            } catch (RemoteException e) {
                Log.w(TAG, "Failed talking with mdm policy service", e);
                return 10;
            }
    }

    /**
     * On IPC failure this returns a one-element array holding "unspecified" instead of null or an
     * empty array, so a caller that only checks the length sees one entry.
     */
    @SystemApi
    public String[] getInstalledCertificates(ComponentName who, String packageName) {
        if (LOCAL_LOGV) Log.v(TAG, "getInstalledCertificates()");
            try {
                return getMdmPolicyManager().getInstalledCertificates(who, UserHandle.myUserId(),
                        packageName);
            } catch (RemoteException e) {
                Log.w(TAG, "Failed talking with mdm policy service", e);
                return new String[] {
                    "unspecified"
                };
            }
    }

    /**
     * Returns the LOCATION_REQUIRE_* style mask; 0 on failure means no requirement bit is set.
     */
    @SystemApi
    public int getLocationRequired (ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getLocationRequired");
        try {
            return getMdmPolicyManager().getLocationRequired(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Returns the location restriction mask; 0 on failure.
     */
    @SystemApi
    public int getLocationRestricted(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getLocationRestricted");
        try {
            return getMdmPolicyManager().getLocationRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Returns the key restriction mask that setMdmKeyRestricted writes; 0 on failure.
     */
    @SystemApi
    public int getMdmKeyRestricted(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getMdmKeyRestricted");
        try {
            return getMdmPolicyManager().getMdmKeyRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Returns the launcher status from the service, or 0 on IPC failure. MDM_LAUNCHER_SET has the
     * value 1.
     */
    @SystemApi
    public int getMdmSetLauncherStatus (ComponentName who) {
        if (DEBUG) Log.v(TAG, "getMdmSetLauncherStatus");
        try {
            return getMdmPolicyManager().getMdmSetLauncherStatus(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Returns the USB restriction mask (USB_DISABLE_* values) for the caller's user; 0 on IPC
     * failure.
     */
    @SystemApi
    public int getMdmUsbRestricted(ComponentName who) {
            if (LOCAL_LOGV) Log.v(TAG, "getMdmUsbRestricted");
        try {
                return getMdmPolicyManager().getMdmUsbRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
                Log.w(TAG, "Failed talking with mdm policy service", e);
                return 0;
        }
    }

    /**
     * Returns the Wi-Fi restriction mask; 0 on IPC failure, which has none of the WIFI_DISABLE_*
     * bits set.
     */
    @SystemApi
    public int getMdmWifiRestricted(ComponentName who) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getMdmWifiRestricted");
        try {
            return getMdmPolicyManager().getMdmWifiRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Reads the flag written by setMdmWifiWhitelistEnabled; false on IPC failure.
     */
    @SystemApi
    public boolean getMdmWifiWhitelistEnabled(ComponentName who) {
        if (LOCAL_LOGV)
            Log.v(TAG, "getMdmWifiWhitelistEnabled()");
        try {
            return getMdmPolicyManager().getMdmWifiWhitelistEnabled(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Returns the native app restriction mask; 0 on IPC failure.
     */
    @SystemApi
    public int getNativeAppRestricted(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getNativeAppRestricted");
        try {
            return getMdmPolicyManager().getNativeAppRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Returns the mask written by setNetworkFunctions, or 0 if the service cannot be reached.
     */
    @SystemApi
    public int getNetworkFunctions(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getNetworkFunction");
        try {
            return getMdmPolicyManager().getNetworkFunctions(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Reads per user, while setPasswordHistoryLength sends no user id. A failed IPC returns 0.
     */
    @SystemApi
    public int getPasswordHistoryLength(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getPasswordHistoryLength()");
        try {
            return getMdmPolicyManager().getPasswordHistoryLength(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Per-user read that pairs with setPasswordQuality, which sends no user id. 0 on IPC failure.
     */
    @SystemApi
    public int getPasswordQuality(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getPasswordQuality()");
        try {
            return getMdmPolicyManager().getPasswordQuality(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Returns the call restriction mask; 0 on failure. For example, a result of 3 means both
     * INCOMING_CALL_DIABLE and OUTGOING_CALL_DIABLE are set.
     */
    @SystemApi
    public int getPhoneCallRestricted(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getPhoneCallRestricted");
        try {
            return getMdmPolicyManager().getPhoneCallRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Returns the SD card mask; 0 on IPC failure means no SDCARD_* bit is set.
     */
    @SystemApi
    public int getSdcardRestricted(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getSdcardRestricted");
        try {
            return getMdmPolicyManager().getSdcardRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Returns the storage encryption flags that setStorageEncryption writes; 0 on failure.
     */
    @SystemApi
    public int getStorageEncryption(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getStorageEncryption");
        try {
            return getMdmPolicyManager().getStorageEncryption(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Returns false both when the setting is off and when the IPC fails.
     */
    @SystemApi
    public boolean getUnknownSourceEnabledSetting(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getUnknownSourceEnabledSetting");
        try {
            return getMdmPolicyManager().getUnknownSourceEnabledSetting(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Asks the service for its version with no arguments and no trace log; -1 on failure.
     * getLibraryVersion, by contrast, reports this class's own constant.
     */
    @SystemApi
    public int getVersion() {
        try {
            return getMdmPolicyManager().getVersion();
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with policy service", e);
            return -1;
        }
    }

    /**
     * Returns the service's list of profile names, or null on IPC failure.
     */
    @SystemApi
    public List<String> getVpnNames(ComponentName who) {
        if (DEBUG) Log.v(TAG, "getVpnNames");
        try {
            return getMdmPolicyManager().getVpnNames(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return null;
        }
    }

    /**
     * The certificate bytes and password are forwarded as given, with the user id placed second
     * after the admin component. False means either the install was refused or the IPC failed.
     */
    public boolean installCertificate(ComponentName who, String alias, byte[] data, String password,
            String packageName, int certType) {
        if (LOCAL_LOGV) Log.v(TAG, "installCertificate()");
            try {
                return getMdmPolicyManager().installCertificate(who, UserHandle.myUserId(), alias, data,
                        password, packageName, certType);
            } catch (RemoteException e) {
                Log.w(TAG, "Failed talking with mdm policy service", e);
                return false;
            }
    }

    /**
     * The observer goes to the service with the URI, so the install outcome may be reported
     * through it, separate from this boolean. The user id is appended last.
     */
    @SystemApi
    public boolean installPackage(ComponentName who, Uri packageUri, PackageInstallObserver observer,
            int installReplaceExisting, String pkgName) {
        if (LOCAL_LOGV) Log.v(TAG, "installPackage");
        try {
            return getMdmPolicyManager().installPackage(who, packageUri, observer, installReplaceExisting,
                    pkgName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Maps to the service's hasAllowedIncomingNumber. False covers both "number not in the list"
     * and a failed IPC.
     */
    @SystemApi
    public boolean isAllowedIncomingPhoneNumber(ComponentName who, String phoneNumber) {
        if (LOCAL_LOGV) Log.v(TAG, "isAllowedIncomingPhoneNumber");
        try {
            return getMdmPolicyManager().hasAllowedIncomingNumber(who, phoneNumber, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Maps to hasAllowedOutgoingNumber, checking against the list that
     * setAllowedOutgoingPhoneNumbers fills.
     */
    @SystemApi
    public boolean isAllowedOutgoingPhoneNumber(ComponentName who, String phoneNumber) {
        if (LOCAL_LOGV) Log.v(TAG, "isAllowedOutgoingPhoneNumber");
        try {
            return getMdmPolicyManager().hasAllowedOutgoingNumber(who, phoneNumber, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * After a caught exception, control falls through to the final return, which gives the same
     * false the other getters return from inside the catch.
     */
    @SystemApi
    public boolean isCCModeEnabled(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "isCCModeEnabled");
        try {
            return getMdmPolicyManager().isCCModeEnabled(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
    }

    /**
     * Backed by the service's hasUnremovablePackage, which checks against the list that
     * setUnremovablePackages writes.
     */
    @SystemApi
    public boolean isUnremovablePackage(ComponentName who, String packageName) {
        if (LOCAL_LOGV) Log.v(TAG, "isUnremovablePackage");
        try {
            return getMdmPolicyManager().hasUnremovablePackage(who, packageName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Checks one SSID against the list built by addSsidToWhitelist and removeSsidFromWhitelist;
     * false on IPC failure.
     */
    @SystemApi
    public boolean isWhitelistedSsid(ComponentName who, String ssid) {
        if (LOCAL_LOGV)
            Log.v(TAG, "isWhitelistedSsid() : ssid :" + ssid);
        try {
            return getMdmPolicyManager().isWhitelistedSsid(who, UserHandle.myUserId(), ssid);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Returns the service's hotspot state for the caller's user, or false if the service cannot be
     * reached.
     */
    @SystemApi
    public boolean isWifiApEnabled(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "isWifiApEnabled()");
        try {
            return getMdmPolicyManager().isWifiApEnabled(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        return false;
        }
    }

    /**
     * Sends the lock request with the user id, and returns the service's result or false on IPC
     * failure.
     */
    @SystemApi
    public boolean lockNow(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "lockNow()");
        try {
            return getMdmPolicyManager().lockNow(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * The same remote call that setLauncherApp makes when it is given a null package name.
     */
    @SystemApi
    public boolean releaseLauncherApp (ComponentName who) {
        if (DEBUG) Log.v(TAG, "releaseLauncherApp");
        try {
            return getMdmPolicyManager().releaseLauncherApp(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Sends a single request with the user id, with no package list on this side. False on refusal
     * or IPC failure.
     */
    @SystemApi
    public boolean removeEnterpriseApps(ComponentName who) {
        if (DEBUG) Log.v(TAG, "removeEnterpriseApps");
        try {
            return getMdmPolicyManager().removeEnterpriseApps(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Sends the address and account name without a user id. False on refusal or IPC failure.
     */
    @SystemApi
    public boolean removeMailAccount(ComponentName who, String email, String accountName) {
        if (DEBUG) Log.v(TAG, "removeMailAccount");
        try {
            return getMdmPolicyManager().removeMailAccount(who, email, accountName);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Like addSsidToWhitelist, this returns true once the IPC completes, without checking whether
     * the service removed anything.
     */
    @SystemApi
    public boolean removeSsidFromWhitelist(ComponentName who, List<String> ssids) {
        if (LOCAL_LOGV)
            Log.v(TAG, "removeSsidFromWhitelist() # SSIDs # " + ssids);
        try {
            getMdmPolicyManager().removeSsidFromWhitelist(who, UserHandle.myUserId(), ssids);
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Removes by profile name, as listed by getVpnNames. False on refusal or IPC failure.
     */
    @SystemApi
    public boolean removeVpnProfile(ComponentName who, String profileName) {
        if (DEBUG) Log.v(TAG, "removeVpnProfile");
        try {
            return getMdmPolicyManager().removeVpnProfile(who, profileName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Pass a mask built from the ALERT_ENABLE_* and ALERT_DISABLE_* flags, for example
     * ALERT_DISABLE_AMBER | ALERT_ENABLE_EXTREME = 1 + 262144 = 262145. ALERT_NO_RESTRICTION (0)
     * sets neither bit for any type.
     */
    @SystemApi
    public boolean setAlertNotifications (ComponentName who, int alerts) {
        if (DEBUG) Log.v(TAG, "setAlertNotifications");
        try {
            return getMdmPolicyManager().setAlertNotifications(who, alerts, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Replaces the whole list: it clears first, then adds each number in order with one IPC per
     * entry. An empty list leaves it cleared, and duplicates are sent twice. The per-number
     * results are not checked, so true means only that no IPC failed. A RemoteException partway
     * through leaves the list cleared or partly filled and returns false. A null list throws
     * NullPointerException after the clear has already run.
     */
    @SystemApi
    public boolean setAllowedIncomingPhoneNumbers(ComponentName who, List<String> numbers) {
        if (LOCAL_LOGV) Log.v(TAG, "setAllowedIncomingPhoneNumbers");
        try {
            getMdmPolicyManager().clearAllowedIncomingNumber(who, UserHandle.myUserId());
            int size = numbers.size();
            for (int index = 0; index < size; ++index) {
                String phoneNumber = numbers.get(index);
                getMdmPolicyManager().setAllowedIncomingNumber(who, phoneNumber, UserHandle.myUserId());
            }
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Same clear-then-add replacement as the incoming variant. With two numbers this makes three
     * remote calls (one clear, two adds), and a failure after the clear leaves the outgoing list
     * shorter than requested.
     */
    @SystemApi
    public boolean setAllowedOutgoingPhoneNumbers(ComponentName who, List<String> numbers) {
        if (LOCAL_LOGV) Log.v(TAG, "setAllowedOutgoingPhoneNumbers");
        try {
            getMdmPolicyManager().clearAllowedOutgoingNumber(who, UserHandle.myUserId());
            int size = numbers.size();
            for (int index = 0; index < size; ++index) {
                String phoneNumber = numbers.get(index);
                getMdmPolicyManager().setAllowedOutgoingNumber(who, phoneNumber, UserHandle.myUserId());
            }
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Sends the package, the enabled flag and the user id. The result reflects the service's
     * answer, or false if the IPC failed.
     */
    @SystemApi
    public boolean setApplicationEnabledSetting(ComponentName who,String packageName, boolean enabled) {
        if (LOCAL_LOGV) Log.v(TAG, "setApplicationEnabledSetting");
        try {
            return getMdmPolicyManager().setApplicationEnabledSetting(who, packageName, enabled, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Returns false without contacting the service when either name is null, so a partial
     * assignment is never sent. Both values can be read back through the getAssignedPtt* methods.
     */
    @SystemApi
    public boolean setAssignePttApp(ComponentName who, String intentName, String packageName) {
        if (DEBUG) Log.v(TAG, "setAssignePttApp");
        if (intentName != null && packageName != null) {
            try {
                return getMdmPolicyManager().setAssignePttApp(who, intentName, packageName,
                        UserHandle.myUserId());
            } catch (RemoteException e) {
                Log.w(TAG, "Failed talking with mdm policy service", e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A non-null value is sent to the service. A null value becomes a call to clearBluetoothCod,
     * so null means "clear" rather than an error. Failures are only logged, since the method is
     * void.
     */
    @SystemApi
    public void setBluetoothCod (ComponentName who, Long hciClass) {
        if (DEBUG) Log.v(TAG, "setBluetoothCod");
        if (hciClass != null) {
            try {
                if (DEBUG) Log.v(TAG, "hciClass : " + hciClass.toString());
                getMdmPolicyManager().setBluetoothCod(who, hciClass, UserHandle.myUserId());
            } catch (RemoteException e) {
                Log.w(TAG, "Failed talking with mdm policy service", e);
            }
        } else {
            if (DEBUG) Log.v(TAG, "hciClass : null");
            clearBluetoothCod(who);
        }
    }

    /**
     * Takes a mask of BLUETOOTH_* flags, for example 1 | 16 = 17 to disable everything and
     * discovery. False on refusal or IPC failure.
     */
    @SystemApi
    public boolean setBluetoothRestricted(ComponentName who, int restrictions) {
        if (LOCAL_LOGV) Log.v(TAG, "setBluetoothRestricted");
        try {
            return getMdmPolicyManager().setBluetoothRestricted(who,restrictions, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Passes the user id before the enabled flag and returns the service's int code. On IPC
     * failure it returns 2000, which callers must treat as this method's failure value.
     */
    @SystemApi
    public int setCCMode(ComponentName who, boolean enabled) {
        if (LOCAL_LOGV) Log.v(TAG, "setCCModeEnable");
        try {
            return getMdmPolicyManager().setCCMode(who, UserHandle.myUserId(), enabled);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 2000;
        }
    }

    /**
     * Writes the mask that getCaptureRestricted reads back; false on refusal or IPC failure.
     */
    @SystemApi
    public boolean setCaptureRestricted(ComponentName who, int restrictions) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setCaptureRestricted");
        try {
            return getMdmPolicyManager().setCaptureRestricted(who, restrictions,
                  UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Takes CELL_* flags, for example CELL_ROAM_DATA | CELL_DATA_DISABLE = 2 | 8 = 10.
     */
    @SystemApi
    public boolean setCellularRestricted(ComponentName who, int restrictions) {
        if (LOCAL_LOGV) Log.v(TAG, "setCellularRestricted");
        try {
            return getMdmPolicyManager().setCellularRestricted(who, restrictions, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Sends no user id; the delay value is forwarded unchecked. False on refusal or IPC failure.
     */
    @SystemApi
    public boolean setDelayTimeForIncorrectAuth(ComponentName who, int delay) {
        if (DEBUG) Log.v(TAG, "setMiniPasswordLength");
        try {
            return getMdmPolicyManager().setDelayTimeForIncorrectAuth(who, delay);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Writes the int read back by getFeatureForceEnable; false on failure.
     */
    @SystemApi
    public boolean setFeatureForceEnable(ComponentName who, int enabled) {
        if (LOCAL_LOGV) Log.v(TAG, "setFeatureForceEnable");
        try {
            return getMdmPolicyManager().setFeatureForceEnable(who, enabled, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Writes the mask read back by getFeatureRestricted; false on failure.
     */
    @SystemApi
    public boolean setFeatureRestricted(ComponentName who, int restrictions) {
        if (LOCAL_LOGV) Log.v(TAG, "setFeatureRestricted");
        try {
            return getMdmPolicyManager().setFeatureRestricted(who, restrictions, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Writes the value getHomeScreenRotationEnable returns, for example
     * MDM_HOMESCREEN_ROTATION_ENABLE (1).
     */
    @SystemApi
    public boolean setHomeScreenRotationEnable(ComponentName who, int enable) {
        if (DEBUG) Log.v(TAG, "setHomeScreenRotationEnable");
        try {
            return getMdmPolicyManager().setHomeScreenRotationEnable(who, enable, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Sends no user id, while getIncorrectAuthForWipe reads per user. The count is forwarded
     * unchecked.
     */
    @SystemApi
    public boolean setIncorrectAuthForWipe(ComponentName who, int count) {
        if (DEBUG) Log.v(TAG, "setAuthenticationsFailuresForWipe");
        try {
            return getMdmPolicyManager().setIncorrectAuthForWipe(who, count);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * A null package name makes this call the service's releaseLauncherApp instead of
     * setLauncherApp, so null undoes a previous assignment.
     */
    @SystemApi
    public boolean setLauncherApp (ComponentName who, String packageName) {
        if (DEBUG) Log.v(TAG, "setLauncherApp");

        try {
            if (packageName != null) {
                return getMdmPolicyManager().setLauncherApp(who, packageName, UserHandle.myUserId());
            } else {
                return getMdmPolicyManager().releaseLauncherApp(who, UserHandle.myUserId());
            }
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Takes LOCATION_REQUIRE_* bits, for example LOCATION_REQUIRE_NETWORK | LOCATION_REQUIRE_GPS =
     * 3.
     */
    @SystemApi
    public boolean setLocationRequired(ComponentName who, int location) {
        if (LOCAL_LOGV) Log.v(TAG, "setLocationRequired");
        try {
            return getMdmPolicyManager().setLocationRequired(who, location, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Takes the LOCATION_DISABLE_* and LOCATION_DISABLE_SETUP bits, for example
     * LOCATION_DISABLE_GPS | LOCATION_DISABLE_PASSIVE = 8 | 16 = 24.
     */
    @SystemApi
    public boolean setLocationRestricted(ComponentName who, int restrictions) {
        if (LOCAL_LOGV) Log.v(TAG, "setLocationRestricted");
        try {
            return getMdmPolicyManager().setLocationRestricted(who, restrictions, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Every argument goes to the service unchanged, with no user id. The returned int is the
     * service's code, and 400 is returned when the IPC fails.
     */
    @SystemApi
    public int setMailAccountForExchange(ComponentName who, String host, String user, String pass, String addr,
            String domain, int portNumber, String AcceptCert) {
        if (DEBUG) Log.v(TAG, "setMailAccountForExchange");
        try {
            return getMdmPolicyManager().setMailAccountForExchange(who,host, user, pass, addr, domain, portNumber, AcceptCert);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 400;
        }
    }

    /**
     * Like setMailAccountForExchange, but it also carries the client certificate's bytes, password
     * and name. It returns 400 on IPC failure.
     */
    public int setMailAccountForExchangeIdCert(ComponentName who, String host, String user, String pass, String addr,
            String domain, int portNumber, String AcceptCert, String IdCertPass, byte[] IdCertBuffer, String IdCertName) {
        if (DEBUG) Log.v(TAG, "setMailAccountForExchange");
        try {
            return getMdmPolicyManager().setMailAccountForExchangeIdCert(who, host, user, pass, addr, domain, portNumber, AcceptCert, IdCertPass, IdCertBuffer, IdCertName);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 400;
        }
    }

    /**
     * Forwards the incoming and SMTP server settings in one call with no user id; 400 on IPC
     * failure.
     */
    @SystemApi
    public int setMailAccountForIMAP(ComponentName who, String host, String user, String pass, String addr,
            String Line, String smtpHost, int portNumber, String ssl, String smtpPass, int smtpNumber) {
        if (DEBUG) Log.v(TAG, "setMailAccountForIMAP");
        try {
            return getMdmPolicyManager().setMailAccountForIMAP(who, host, user, pass, addr, Line, smtpHost, portNumber, ssl, smtpPass, smtpNumber);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 400;
        }
    }

    /**
     * Same argument layout as the IMAP variant. Its "start" and "fail" verbose lines sit outside
     * the DEBUG check, so they are emitted whatever the build type, subject to the log level.
     */
    @SystemApi
    public int setMailAccountForPOP3(ComponentName who, String host, String user, String pass, String addr, String Line, String smtpHost,
            int portNumber, String ssl, String smtpPass, int smtpNumber) {
        if (DEBUG) Log.v(TAG, "setMailAccountForPOP3");
        try {
            Log.v(TAG, "setMailAccountForPOP3: start");
            return getMdmPolicyManager().setMailAccountForPOP3(who, host, user, pass, addr, Line, smtpHost, portNumber, ssl, smtpPass, smtpNumber);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            Log.v(TAG, "setMailAccountForPOP3: fail");
            return 400;
        }
    }

    /**
     * Takes a mask of key flags, for example HOME_KEY_DISABLE | BACK_KEY_DISABLE = 3. False on
     * refusal or IPC failure.
     */
    public boolean setMdmKeyRestricted(ComponentName who, int disabled) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setMdmKeyRestricted");
        try {
            return getMdmPolicyManager().setMdmKeyRestricted(who, disabled,
                  UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Takes USB_DISABLE_* bits, for example USB_DISABLE_DEBUG | USB_DISABLE_MASS_STORAGE = 2 | 4 =
     * 6.
     */
    public boolean setMdmUsbRestricted(ComponentName who, int restrictions) {
            if (LOCAL_LOGV)
                Log.v(TAG, "setMdmUsbRestricted");
            try {
                return getMdmPolicyManager().setMdmUsbRestricted(who, restrictions,
                        UserHandle.myUserId());
            } catch (RemoteException e) {
                Log.w(TAG, "Failed talking with mdm policy service", e);
                return false;
            }
    }

    /**
     * Takes WIFI_DISABLE_* bits, which getMdmWifiRestricted returns later.
     */
    @SystemApi
    public boolean setMdmWifiRestricted(ComponentName who, int restrictions) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setMdmWifiRestricted");
        try {
            return getMdmPolicyManager().setMdmWifiRestricted(who, restrictions,
                    UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Passes the user id before the flag; the on/off state is what getMdmWifiWhitelistEnabled
     * reports.
     */
    @SystemApi
    public boolean setMdmWifiWhitelistEnabled(ComponentName who, boolean enabled) {
        if (LOCAL_LOGV)
            Log.v(TAG, "setMdmWifiWhitelistEnabled()");
        try {
            return getMdmPolicyManager().setMdmWifiWhitelistEnabled(who, UserHandle.myUserId(), enabled);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * The int argument is forwarded unchanged without a user id. False on refusal or IPC failure.
     */
    @SystemApi
    public boolean setMiniPasswordLength(ComponentName who, int enabled) {
        if (DEBUG) Log.v(TAG, "setMiniPasswordLength");
        try {
        return getMdmPolicyManager().setMiniPasswordLength(who, enabled);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Writes the mask that getNativeAppRestricted returns.
     */
    @SystemApi
    public boolean setNativeAppRestricted(ComponentName who, int restrictions) {
        if (LOCAL_LOGV) Log.v(TAG, "setNativeAppRestricted");
        try {
            return getMdmPolicyManager().setNativeAppRestricted(who, restrictions, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Writes the mask that getNetworkFunctions returns; false on refusal or IPC failure.
     */
    @SystemApi
    public boolean setNetworkFunctions(ComponentName who, int functions) {
        if (LOCAL_LOGV) Log.v(TAG, "setNetworkFunction");
        try {
            return getMdmPolicyManager().setNetworkFunctions(who, functions, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * A void call with no user id, so a failed IPC is invisible to the caller apart from the log.
     */
    @SystemApi
    public void setPasswordHistoryLength(ComponentName who, int length) {
        if (LOCAL_LOGV) Log.v(TAG, "setPasswordHistoryLength()");
        try {
            getMdmPolicyManager().setPasswordHistoryLength(who, length);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
    }

    /**
     * Like setPasswordHistoryLength, this is void and sends no user id, so failure is only logged.
     */
    @SystemApi
    public void setPasswordQuality(ComponentName who, int quality) {
        if (LOCAL_LOGV) Log.v(TAG, "setPasswordQuality()");
        try {
            getMdmPolicyManager().setPasswordQuality(who, quality);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
    }

    /**
     * Takes call flags; 3 blocks both directions.
     */
    @SystemApi
    public boolean setPhoneCallRestricted(ComponentName who, int restrictions) {
        if (LOCAL_LOGV) Log.v(TAG, "setPhoneCallRestricted");
        try {
            return getMdmPolicyManager().setPhoneCallRestricted(who, restrictions, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Takes SDCARD_* bits, for example SDCARD_DISABLE | SDCARD_ENFORCE_ENCRYPTION = 3.
     */
    @SystemApi
    public boolean setSdcardRestricted(ComponentName who, int restrictions) {
        if (LOCAL_LOGV) Log.v(TAG, "setSdcardRestricted");
        try {
            return getMdmPolicyManager().setSdcardRestricted(who, restrictions, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Takes INTERNAL_ENFORCE_ENCRYPTION* bits; getStorageEncryption reads them back.
     */
    @SystemApi
    public boolean setStorageEncryption(ComponentName who, int flag) {
        if (LOCAL_LOGV) Log.v(TAG, "setStorageEncryption");
        try {
            return getMdmPolicyManager().setStorageEncryption(who, flag, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Writes the per-user flag that getUnknownSourceEnabledSetting reads back.
     */
    @SystemApi
    public boolean setUnknownSourceEnabledSetting(ComponentName who, boolean enabled) {
        if (LOCAL_LOGV) Log.v(TAG, "setUnknownSourceEnabledSetting");
        try {
            return getMdmPolicyManager().setUnknownSourceEnabledSetting(who, enabled, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Same clear-then-add replacement as the phone number setters: each name costs one remote call
     * after the clear. A failure midway leaves a partial list and returns false, and a null list
     * throws after the clear.
     */
    @SystemApi
    public boolean setUnremovablePackages(ComponentName who, List<String> packageNames) {
        if (LOCAL_LOGV) Log.v(TAG, "setUnremovablePackage");
        try {
            getMdmPolicyManager().clearUnremovablePackages(who, UserHandle.myUserId());
            int size = packageNames.size();
            for (int index = 0; index < size; ++index) {
                String packageName = packageNames.get(index);
                getMdmPolicyManager().setUnremovablePackages(who, packageName, UserHandle.myUserId());
            }
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * A void call whose failure is only logged; callers can confirm the state with
     * isWifiApEnabled.
     */
    @SystemApi
    public void setWifiApState(ComponentName who, boolean enabled) {
        if (LOCAL_LOGV) Log.v(TAG, "setWifiApState()");
        try {
            getMdmPolicyManager().setWifiApState(who, UserHandle.myUserId(), enabled);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
    }

    /**
     * Forwards the package name with the user id; false on refusal or IPC failure.
     */
    @SystemApi
    public boolean stopProcessByPackage(ComponentName who, String packageName) {
        if (LOCAL_LOGV) Log.v(TAG, "stopProcessByPackage");
        try {
            return getMdmPolicyManager().stopProcessByPackage(who, packageName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * The observer is forwarded with the data-deletion choice, so the final outcome may arrive
     * through it separately from this boolean.
     */
    @SystemApi
    public boolean uninstallPackage(ComponentName who, String packageName, PackageDeleteObserver observer,
            boolean isAllowDataDeletion) {
        if (LOCAL_LOGV) Log.v(TAG, "uninstallPackage");
        try {
            return getMdmPolicyManager().uninstallPackage(who, packageName, observer, isAllowDataDeletion,
                    UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Passes the user id before the name; false on refusal or IPC failure.
     */
    @SystemApi
    public boolean updateBluetoothName(ComponentName who, String name) {
        if (LOCAL_LOGV)
            Log.v(TAG, "updateBluetoothName()");
        try {
            return getMdmPolicyManager().updateBluetoothName(who, UserHandle.myUserId(), name);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Sends only the admin component and the user id; false on refusal or IPC failure.
     */
    @SystemApi
    public boolean wipeProtectedData(ComponentName who) {
        if (DEBUG) Log.v(TAG, "wipeProtectedData");
        try {
            return getMdmPolicyManager().wipeProtectedData(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Pure bit test with no IPC. The enable bit wins over the disable bit, so 65537 (both bits)
     * gives MDM_GET_ALERT_STATE_ENABLE, 1 gives DISABLE, and 0 gives NONE.
     */
    public static int getAlertStateAmber(int settings) {
        if ((settings & ALERT_ENABLE_AMBER) == ALERT_ENABLE_AMBER) {
            return MDM_GET_ALERT_STATE_ENABLE;
        } else {
            if ((settings & ALERT_DISABLE_AMBER) == ALERT_DISABLE_AMBER) {
                return MDM_GET_ALERT_STATE_DISABLE;
            } else {
                return MDM_GET_ALERT_STATE_NONE;
            }
        }
    }

    /**
     * Same precedence using bits 17 and 1. For example, 2 gives DISABLE and 131074 gives ENABLE.
     */
    public static int getAlertStateSevere(int settings) {
        if ((settings & ALERT_ENABLE_SEVERE) == ALERT_ENABLE_SEVERE) {
            return MDM_GET_ALERT_STATE_ENABLE;
        } else {
            if ((settings & ALERT_DISABLE_SEVERE) == ALERT_DISABLE_SEVERE) {
                return MDM_GET_ALERT_STATE_DISABLE;
            } else {
                return MDM_GET_ALERT_STATE_NONE;
            }
        }
    }

    /**
     * Same precedence using bits 18 and 2. For example, 4 gives DISABLE, 262144 gives ENABLE and 0
     * gives NONE.
     */
    public static int getAlertStateExtreme(int settings) {
        if ((settings & ALERT_ENABLE_EXTREME) == ALERT_ENABLE_EXTREME) {
            return MDM_GET_ALERT_STATE_ENABLE;
        } else {
            if ((settings & ALERT_DISABLE_EXTREME) == ALERT_DISABLE_EXTREME) {
                return MDM_GET_ALERT_STATE_DISABLE;
            } else {
                return MDM_GET_ALERT_STATE_NONE;
            }
        }
    }

    /**
     * Returns the local constant 12 with no IPC, so it works even when the service is absent.
     */
    @SystemApi
    public int getLibraryVersion() {
        return MDM_API_VERSION;
    }

}
