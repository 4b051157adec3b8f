/*
 * Keeps every policy in one HashMap whose keys join the user id and a name as "userId/name", so
 * user 3's launcher is "3/launcher". put always reports success, get falls back to a default when
 * nothing is stored, and set and map create and store an empty collection on first read, so a
 * query alone adds a key. Calls without a user id use the calling user's id. The admin component
 * argument is never checked, and nothing outlives the object.
 */
package mdm.service;

import android.content.ComponentName;
import android.net.Uri;
import android.os.RemoteException;
import android.os.UserHandle;

import com.galmerio.mdm.CCModePrecondition;
import com.galmerio.mdm.IMdmPolicyManager;
import com.galmerio.mdm.KCWifiConfiguration;
import com.galmerio.mdm.VpnProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mdm.observer.aidl.AppSettings;
import mdm.observer.aidl.PackageInstaller;

/**
 * Stand-in for the device's "mdm_policy" system service: a policy store per user that keeps what
 * is set and answers what is asked, installs and removes packages in its own package list and
 * calls the install/delete observers back with the platform's result codes.
 */
public class MdmPolicyService extends IMdmPolicyManager.Stub {

    /** PackageManager.INSTALL_SUCCEEDED / DELETE_SUCCEEDED. */
    public static final int SUCCEEDED = 1;
    /** PackageManager.INSTALL_FAILED_INVALID_URI. */
    public static final int INSTALL_FAILED_INVALID_URI = -3;
    /** PackageManager.DELETE_FAILED_INTERNAL_ERROR / DELETE_FAILED_OWNER_BLOCKED. */
    public static final int DELETE_FAILED_INTERNAL_ERROR = -1;
    public static final int DELETE_FAILED_OWNER_BLOCKED = -4;
    /** The service's API version (MdmPolicyManager's library is 12). */
    private static final int VERSION = 12;

    private final Map<String, Object> policies = new HashMap<String, Object>();

    private static String key(int userId, String name) {
        return userId + "/" + name;
    }

    private boolean put(int userId, String name, Object value) {
        policies.put(key(userId, name), value);
        return true;
    }

    @SuppressWarnings("unchecked")
    private <T> T get(int userId, String name, T fallback) {
        Object value = policies.get(key(userId, name));
        return value != null ? (T) value : fallback;
    }

    private int num(int userId, String name) {
        return get(userId, name, 0);
    }

    @SuppressWarnings("unchecked")
    private <T> Set<T> set(int userId, String name) {
        Set<T> set = (Set<T>) policies.get(key(userId, name));
        if (set == null) {
            set = new LinkedHashSet<T>();
            policies.put(key(userId, name), set);
        }
        return set;
    }

    @SuppressWarnings("unchecked")
    private <T> Map<String, T> map(int userId, String name) {
        Map<String, T> map = (Map<String, T>) policies.get(key(userId, name));
        if (map == null) {
            map = new LinkedHashMap<String, T>();
            policies.put(key(userId, name), map);
        }
        return map;
    }

    /** Calls without a user id act for the calling user. */
    private static int caller() {
        return UserHandle.getCallingUserId();
    }

    /** The packages this service has installed for a user. */
    public Set<String> getInstalledPackages(int userId) {
        return this.<String>set(userId, "packages");
    }

    // PTT application assignment

    @Override
    public boolean setAssignePttApp(ComponentName who, String intentName, String packageName, int userId) {
        put(userId, "pttIntent", intentName);
        return put(userId, "pttPackage", packageName);
    }

    @Override
    public boolean setAssignePttApp(ComponentName who, String packageName, String appName, boolean isPttDefApp, int userId) {
        put(userId, "pttDefault", isPttDefApp);
        return setAssignePttApp(who, appName, packageName, userId);
    }

    @Override
    public String getAssignedPttIntentName(ComponentName who, int userId) {
        return get(userId, "pttIntent", null);
    }

    @Override
    public String getAssignedPttPackageName(ComponentName who, int userId) {
        return get(userId, "pttPackage", null);
    }

    @Override
    public void initializeAssignedPttApp(ComponentName who, int userId) {
        policies.remove(key(userId, "pttIntent"));
        policies.remove(key(userId, "pttPackage"));
        policies.remove(key(userId, "pttDefault"));
    }

    @Override
    public boolean isCustomCameraKeyIntentEnabled() {
        return get(caller(), "cameraKeyIntent", false);
    }

    @Override
    public void setCustomCameraKeyIntentEnabled(boolean isEnabled) {
        put(caller(), "cameraKeyIntent", isEnabled);
    }

    // Packages

    @Override
    public boolean installPackage(ComponentName who, Uri packageUri, PackageInstaller observer, int installReplaceExisting, String pkgName, int userId) throws RemoteException {
        // Fails for a missing uri or package name, when allowInstallation last stored -1 (an unset
        // value counts as 1), or when the package is already listed and installReplaceExisting is
        // 0; every failure reports INSTALL_FAILED_INVALID_URI.
        boolean ok = packageUri != null && pkgName != null
                && get(userId, "installation", 1) != -1
                && (installReplaceExisting != 0 || !getInstalledPackages(userId).contains(pkgName));
        if (ok) {
            getInstalledPackages(userId).add(pkgName);
        }
        if (observer != null) {
            observer.packageInstalled(pkgName, ok ? SUCCEEDED : INSTALL_FAILED_INVALID_URI);
        }
        return ok;
    }

    @Override
    public boolean uninstallPackage(ComponentName who, String packageName, AppSettings observer, boolean isAllowDataDeletion, int userId) throws RemoteException {
        // The unremovable set is checked first, so a blocked package stays listed and reports
        // DELETE_FAILED_OWNER_BLOCKED; a package this service never installed reports
        // DELETE_FAILED_INTERNAL_ERROR.
        int code = hasUnremovablePackage(who, packageName, userId) ? DELETE_FAILED_OWNER_BLOCKED
                : getInstalledPackages(userId).remove(packageName) ? SUCCEEDED : DELETE_FAILED_INTERNAL_ERROR;
        if (observer != null) {
            observer.packageDeleted(packageName, code);
        }
        return code == SUCCEEDED;
    }

    @Override
    public boolean allowInstallation(ComponentName who, int allow, int reason, int userId) {
        return put(userId, "installation", allow);
    }

    @Override
    public void setUnremovablePackages(ComponentName who, String packageName, int userId) {
        set(userId, "unremovable").add(packageName);
    }

    @Override
    public void clearUnremovablePackages(ComponentName who, int userId) {
        set(userId, "unremovable").clear();
    }

    @Override
    public boolean hasUnremovablePackage(ComponentName who, String packageName, int userId) {
        return set(userId, "unremovable").contains(packageName);
    }

    @Override
    public boolean removeEnterpriseApps(ComponentName who, int userId) {
        // Drops only the installed packages that are also in the unremovable set.
        getInstalledPackages(userId).removeAll(set(userId, "unremovable"));
        return true;
    }

    @Override
    public boolean setApplicationEnabledSetting(ComponentName who, String packageName, boolean enabled, int userId) {
        this.<Boolean>map(userId, "appEnabled").put(packageName, enabled);
        return true;
    }

    @Override
    public boolean getApplicationEnabledSetting(ComponentName who, String packageName, int userId) {
        Boolean enabled = this.<Boolean>map(userId, "appEnabled").get(packageName);
        // A package that was never set counts as enabled.
        return enabled == null || enabled;
    }

    @Override
    public boolean stopProcessByPackage(ComponentName who, String packageName, int userId) {
        // Stops nothing; only reports whether the package is in this service's list.
        return getInstalledPackages(userId).contains(packageName);
    }

    @Override
    public boolean setLauncherApp(ComponentName who, String packageName, int userId) {
        return put(userId, "launcher", packageName);
    }

    @Override
    public boolean releaseLauncherApp(ComponentName who, int userId) {
        return policies.remove(key(userId, "launcher")) != null;
    }

    @Override
    public int getMdmSetLauncherStatus(ComponentName who, int userId) {
        return get(userId, "launcher", null) != null ? 1 : 0;
    }

    // Certificates, VPN, mail

    @Override
    public boolean installCertificate(ComponentName who, int userId, String alias, byte[] data, String password, String packageName, int certType) {
        // Certificates are kept per user and target package by alias only; data and password are
        // not stored, and a repeated alias returns false.
        return alias != null && data != null && this.<String>set(userId, "certs:" + packageName).add(alias);
    }

    @Override
    public String[] getInstalledCertificates(ComponentName who, int userId, String packageName) {
        return this.<String>set(userId, "certs:" + packageName).toArray(new String[0]);
    }

    @Override
    public boolean createVpnProfile(ComponentName who, VpnProfile profile, int userId) {
        // put returns the previous profile, so a second profile with the same name replaces the
        // first yet returns false.
        return profile != null && profile.getVpnName() != null
                && this.<VpnProfile>map(userId, "vpn").put(profile.getVpnName(), profile) == null;
    }

    @Override
    public boolean removeVpnProfile(ComponentName who, String profileName, int userId) {
        return map(userId, "vpn").remove(profileName) != null;
    }

    @Override
    public List<String> getVpnNames(ComponentName who, int userId) {
        return new ArrayList<String>(map(userId, "vpn").keySet());
    }

    /**
     * Keyed by address for the calling user, so a later account with the same address overwrites
     * the earlier one; passwords are not kept and 0 is always returned.
     */
    private int mail(String addr, String... settings) {
        this.<String[]>map(caller(), "mail").put(addr, settings);
        return 0;
    }

    @Override
    public int setMailAccountForExchange(ComponentName who, String host, String user, String pass, String addr, String domain, int portNumber, String AcceptCert) {
        return mail(addr, host, user, domain);
    }

    @Override
    public int setMailAccountForExchangeIdCert(ComponentName who, String host, String user, String pass, String addr, String domain, int portNumber, String AcceptCert, String IdCertPass, byte[] IdCertBuffer, String IdCertName) {
        return mail(addr, host, user, domain, IdCertName);
    }

    @Override
    public int setMailAccountForIMAP(ComponentName who, String host, String user, String pass, String addr, String Line, String smtpHost, int portNumber, String ssl, String smtpPass, int smtpNumber) {
        return mail(addr, host, user, smtpHost);
    }

    @Override
    public int setMailAccountForPOP3(ComponentName who, String host, String user, String pass, String addr, String Line, String smtpHost, int portNumber, String ssl, String smtpPass, int smtpNumber) {
        return mail(addr, host, user, smtpHost);
    }

    @Override
    public boolean removeMailAccount(ComponentName who, String email, String accountName) {
        return map(caller(), "mail").remove(email) != null;
    }

    // Wi-Fi and Bluetooth

    @Override
    public int addNetworkConfig(ComponentName who, int userId, KCWifiConfiguration config) {
        // The list is stored back before adding because get returns a fresh list when none exists;
        // the returned index counts from 0, so the third network added returns 2.
        List<KCWifiConfiguration> networks = get(userId, "networks", new ArrayList<KCWifiConfiguration>());
        put(userId, "networks", networks);
        networks.add(config);
        return networks.size() - 1;
    }

    @Override
    public void addSsidToWhitelist(ComponentName who, int userId, List<String> ssids) {
        set(userId, "ssids").addAll(ssids);
    }

    @Override
    public void removeSsidFromWhitelist(ComponentName who, int userId, List<String> ssids) {
        set(userId, "ssids").removeAll(ssids);
    }

    @Override
    public boolean isWhitelistedSsid(ComponentName who, int userId, String ssid) {
        return set(userId, "ssids").contains(ssid);
    }

    @Override
    public void setWifiApState(ComponentName who, int userId, boolean enabled) {
        put(userId, "wifiAp", enabled);
    }

    @Override
    public boolean isWifiApEnabled(ComponentName who, int userId) {
        return get(userId, "wifiAp", false);
    }

    @Override
    public void setBluetoothCod(ComponentName who, Long hciClass, int userId) {
        put(userId, "cod", hciClass);
    }

    @Override
    public void clearBluetoothCod(ComponentName who, int userId) {
        policies.remove(key(userId, "cod"));
    }

    @Override
    public long getBluetoothCod(int userId) {
        return get(userId, "cod", 0L);
    }

    @Override
    public boolean updateBluetoothName(ComponentName who, int userId, String name) {
        return name != null && put(userId, "btName", name);
    }

    // Phone numbers

    @Override
    public void setAllowedIncomingNumber(ComponentName who, String phoneNumber, int userId) {
        set(userId, "incoming").add(phoneNumber);
    }

    @Override
    public void clearAllowedIncomingNumber(ComponentName who, int userId) {
        set(userId, "incoming").clear();
    }

    @Override
    public boolean hasAllowedIncomingNumber(ComponentName who, String phoneNumber, int userId) {
        return set(userId, "incoming").contains(phoneNumber);
    }

    @Override
    public void setAllowedOutgoingNumber(ComponentName who, String phoneNumber, int userId) {
        set(userId, "outgoing").add(phoneNumber);
    }

    @Override
    public void clearAllowedOutgoingNumber(ComponentName who, int userId) {
        set(userId, "outgoing").clear();
    }

    @Override
    public boolean hasAllowedOutgoingNumber(ComponentName who, String phoneNumber, int userId) {
        return set(userId, "outgoing").contains(phoneNumber);
    }

    @Override
    public boolean emergencyCall(ComponentName who, String dialNumber) {
        if (dialNumber == null) {
            return false;
        }
        set(caller(), "emergency").add(dialNumber);
        return true;
    }

    @Override
    public String[] getEmergencyCallNumbers(ComponentName who) {
        return this.<String>set(caller(), "emergency").toArray(new String[0]);
    }

    // Device actions

    @Override
    public boolean lockNow(ComponentName who, int userId) {
        return put(userId, "locked", true);
    }

    @Override
    public boolean doFactoryDataReset(ComponentName who, boolean wipeExternalStorage) {
        // Clears every user's policies, including installed packages and certificates; the
        // external storage flag is ignored.
        policies.clear();
        return true;
    }

    @Override
    public boolean wipeProtectedData(ComponentName who, int userId) {
        // Matches the id followed by a slash, so wiping user 1 leaves user 12's "12/..." keys in
        // place.
        policies.keySet().removeIf(k -> k.startsWith(userId + "/"));
        return true;
    }

    @Override
    public boolean doSystemSoftwareUpdate(ComponentName who, int userId) {
        return put(userId, "updateRequested", true);
    }

    @Override
    public int getVersion() {
        return VERSION;
    }

    // CC mode

    @Override
    public List<CCModePrecondition> checkCCModePreconditions(ComponentName who, int preconditions) {
        // Always reports no unmet preconditions.
        return new ArrayList<CCModePrecondition>();
    }

    @Override
    public int setCCMode(ComponentName who, int userId, boolean enabled) {
        put(userId, "ccMode", enabled);
        return 0;
    }

    @Override
    public boolean isCCModeEnabled(ComponentName who, int userId) {
        return get(userId, "ccMode", false);
    }

    // Restriction flags: each setter keeps its value for its getter.

    @Override
    public boolean setAlertNotifications(ComponentName who, int alerts, int userId) { return put(userId, "alerts", alerts); }
    @Override
    public int getAlertNotifications(ComponentName who, int userId) { return num(userId, "alerts"); }
    @Override
    public boolean setBluetoothRestricted(ComponentName who, int restrictions, int userId) { return put(userId, "bluetooth", restrictions); }
    @Override
    public int getBluetoothRestricted(ComponentName who, int userId) { return num(userId, "bluetooth"); }
    @Override
    public boolean setCaptureRestricted(ComponentName who, int restrictions, int userId) { return put(userId, "capture", restrictions); }
    @Override
    public int getCaptureRestricted(ComponentName who, int userId) { return num(userId, "capture"); }
    @Override
    public boolean setCellularRestricted(ComponentName who, int restrictions, int userId) { return put(userId, "cellular", restrictions); }
    @Override
    public int getCellularRestricted(ComponentName who, int userId) { return num(userId, "cellular"); }
    @Override
    public boolean setFeatureForceEnable(ComponentName who, int enabled, int userId) { return put(userId, "forceEnable", enabled); }
    @Override
    public int getFeatureForceEnable(ComponentName who, int userId) { return num(userId, "forceEnable"); }
    @Override
    public boolean setFeatureRestricted(ComponentName who, int restrictions, int userId) { return put(userId, "feature", restrictions); }
    @Override
    public int getFeatureRestricted(ComponentName who, int userId) { return num(userId, "feature"); }
    @Override
    public boolean setHomeScreenRotationEnable(ComponentName who, int enable, int userId) { return put(userId, "rotation", enable); }
    @Override
    public int getHomeScreenRotationEnable(ComponentName who, int userId) { return num(userId, "rotation"); }
    /**
     * The setter stores under the calling user but the getter reads the user id it is given, so
     * the two meet only when those ids match.
     */
    @Override
    public boolean setIncorrectAuthForWipe(ComponentName who, int count) { return put(caller(), "authWipe", count); }
    @Override
    public int getIncorrectAuthForWipe(ComponentName who, int userId) { return num(userId, "authWipe"); }
    @Override
    public boolean setDelayTimeForIncorrectAuth(ComponentName who, int delay) { return put(caller(), "authDelay", delay); }
    @Override
    public boolean setLocationRequired(ComponentName who, int location, int userId) { return put(userId, "locationRequired", location); }
    @Override
    public int getLocationRequired(ComponentName who, int userId) { return num(userId, "locationRequired"); }
    @Override
    public boolean setLocationRestricted(ComponentName who, int restrictions, int userId) { return put(userId, "location", restrictions); }
    @Override
    public int getLocationRestricted(ComponentName who, int userId) { return num(userId, "location"); }
    @Override
    public boolean setMdmKeyRestricted(ComponentName who, int disabled, int userId) { return put(userId, "keys", disabled); }
    @Override
    public int getMdmKeyRestricted(ComponentName who, int userId) { return num(userId, "keys"); }
    @Override
    public boolean setMdmUsbRestricted(ComponentName who, int restrictions, int userId) { return put(userId, "usb", restrictions); }
    @Override
    public int getMdmUsbRestricted(ComponentName who, int userId) { return num(userId, "usb"); }
    @Override
    public boolean setMdmWifiRestricted(ComponentName who, int restrictions, int userId) { return put(userId, "wifi", restrictions); }
    @Override
    public int getMdmWifiRestricted(ComponentName who, int userId) { return num(userId, "wifi"); }
    @Override
    public boolean setMdmWifiWhitelistEnabled(ComponentName who, int userId, boolean enabled) { return put(userId, "wifiWhitelist", enabled); }
    @Override
    public boolean getMdmWifiWhitelistEnabled(ComponentName who, int userId) { return get(userId, "wifiWhitelist", false); }
    @Override
    public boolean setMiniPasswordLength(ComponentName who, int enabled) { return put(caller(), "passwordLength", enabled); }
    @Override
    public boolean setNativeAppRestricted(ComponentName who, int restrictions, int userId) { return put(userId, "nativeApps", restrictions); }
    @Override
    public int getNativeAppRestricted(ComponentName who, int userId) { return num(userId, "nativeApps"); }
    @Override
    public boolean setNetworkFunctions(ComponentName who, int functions, int userId) { return put(userId, "network", functions); }
    @Override
    public int getNetworkFunctions(ComponentName who, int userId) { return num(userId, "network"); }
    @Override
    public void setPasswordHistoryLength(ComponentName who, int length) { put(caller(), "passwordHistory", length); }
    @Override
    public int getPasswordHistoryLength(ComponentName who, int userId) { return num(userId, "passwordHistory"); }
    @Override
    public void setPasswordQuality(ComponentName who, int quality) { put(caller(), "passwordQuality", quality); }
    @Override
    public int getPasswordQuality(ComponentName who, int userId) { return num(userId, "passwordQuality"); }
    @Override
    public boolean setPhoneCallRestricted(ComponentName who, int restrictions, int userId) { return put(userId, "calls", restrictions); }
    @Override
    public int getPhoneCallRestricted(ComponentName who, int userId) { return num(userId, "calls"); }
    @Override
    public boolean setSdcardRestricted(ComponentName who, int restrictions, int userId) { return put(userId, "sdcard", restrictions); }
    @Override
    public int getSdcardRestricted(ComponentName who, int userId) { return num(userId, "sdcard"); }
    @Override
    public boolean setStorageEncryption(ComponentName who, int flag, int userId) { return put(userId, "encryption", flag); }
    @Override
    public int getStorageEncryption(ComponentName who, int userId) { return num(userId, "encryption"); }
    @Override
    public boolean setUnknownSourceEnabledSetting(ComponentName who, boolean enabled, int userId) { return put(userId, "unknownSources", enabled); }
    @Override
    public boolean getUnknownSourceEnabledSetting(ComponentName who, int userId) { return get(userId, "unknownSources", false); }
}
