/*
 * Declares the calls of a device-policy binder service, plus a Stub that registers its own object
 * so in-process callers can reach it. Stub.asInterface hands back that same object, so each call
 * is a direct Java call on the caller's thread with no parceling. Every method takes the admin
 * ComponentName first except getBluetoothCod, getVersion and the camera-key pair, and most take a
 * user id, but where userId and the other int arguments sit differs from method to method.
 */
package com.galmerio.mdm;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import mdm.observer.aidl.AppSettings;
import mdm.observer.aidl.PackageInstaller;

/**
 * Binder interface of the "mdm_policy" system service, as MdmPolicyManager and
 * ProgrammableKeySettings call it.
 */
public interface IMdmPolicyManager extends IInterface {
    /**
     * Here userId comes second, before the configuration; the SSID whitelist calls,
     * getInstalledCertificates, setCCMode, setWifiApState and updateBluetoothName use the same
     * order, while most setters put userId last.
     */
    int addNetworkConfig(ComponentName who, int userId, KCWifiConfiguration config) throws RemoteException;
    void addSsidToWhitelist(ComponentName who, int userId, List<String> ssids) throws RemoteException;
    /**
     * allow and reason are both ints ahead of userId, so swapping any two of the three still
     * compiles.
     */
    boolean allowInstallation(ComponentName who, int allow, int reason, int userId) throws RemoteException;
    /**
     * Takes no userId; preconditions is passed as a plain int, and CCModePrecondition declares no
     * members, so a caller can only count or identify the returned entries.
     */
    List<CCModePrecondition> checkCCModePreconditions(ComponentName who, int preconditions) throws RemoteException;
    void clearAllowedIncomingNumber(ComponentName who, int userId) throws RemoteException;
    void clearAllowedOutgoingNumber(ComponentName who, int userId) throws RemoteException;
    void clearBluetoothCod(ComponentName who, int userId) throws RemoteException;
    void clearUnremovablePackages(ComponentName who, int userId) throws RemoteException;
    boolean createVpnProfile(ComponentName who, VpnProfile profile, int userId) throws RemoteException;
    /**
     * One of the calls with no userId, so nothing in its arguments scopes it to one user.
     */
    boolean doFactoryDataReset(ComponentName who, boolean wipeExternalStorage) throws RemoteException;
    boolean doSystemSoftwareUpdate(ComponentName who, int userId) throws RemoteException;
    boolean emergencyCall(ComponentName who, String dialNumber) throws RemoteException;
    int getAlertNotifications(ComponentName who, int userId) throws RemoteException;
    boolean getApplicationEnabledSetting(ComponentName who, String packageName, int userId) throws RemoteException;
    String getAssignedPttIntentName(ComponentName who, int userId) throws RemoteException;
    String getAssignedPttPackageName(ComponentName who, int userId) throws RemoteException;
    long getBluetoothCod(int userId) throws RemoteException;
    int getBluetoothRestricted(ComponentName who, int userId) throws RemoteException;
    int getCaptureRestricted(ComponentName who, int userId) throws RemoteException;
    int getCellularRestricted(ComponentName who, int userId) throws RemoteException;
    String[] getEmergencyCallNumbers(ComponentName who) throws RemoteException;
    int getFeatureForceEnable(ComponentName who, int userId) throws RemoteException;
    int getFeatureRestricted(ComponentName who, int userId) throws RemoteException;
    int getHomeScreenRotationEnable(ComponentName who, int userId) throws RemoteException;
    int getIncorrectAuthForWipe(ComponentName who, int userId) throws RemoteException;
    String[] getInstalledCertificates(ComponentName who, int userId, String packageName) throws RemoteException;
    int getLocationRequired(ComponentName who, int userId) throws RemoteException;
    int getLocationRestricted(ComponentName who, int userId) throws RemoteException;
    int getMdmKeyRestricted(ComponentName who, int userId) throws RemoteException;
    int getMdmSetLauncherStatus(ComponentName who, int userId) throws RemoteException;
    int getMdmUsbRestricted(ComponentName who, int userId) throws RemoteException;
    int getMdmWifiRestricted(ComponentName who, int userId) throws RemoteException;
    boolean getMdmWifiWhitelistEnabled(ComponentName who, int userId) throws RemoteException;
    int getNativeAppRestricted(ComponentName who, int userId) throws RemoteException;
    int getNetworkFunctions(ComponentName who, int userId) throws RemoteException;
    int getPasswordHistoryLength(ComponentName who, int userId) throws RemoteException;
    int getPasswordQuality(ComponentName who, int userId) throws RemoteException;
    int getPhoneCallRestricted(ComponentName who, int userId) throws RemoteException;
    int getSdcardRestricted(ComponentName who, int userId) throws RemoteException;
    int getStorageEncryption(ComponentName who, int userId) throws RemoteException;
    boolean getUnknownSourceEnabledSetting(ComponentName who, int userId) throws RemoteException;
    int getVersion() throws RemoteException;
    List<String> getVpnNames(ComponentName who, int userId) throws RemoteException;
    boolean hasAllowedIncomingNumber(ComponentName who, String phoneNumber, int userId) throws RemoteException;
    boolean hasAllowedOutgoingNumber(ComponentName who, String phoneNumber, int userId) throws RemoteException;
    boolean hasUnremovablePackage(ComponentName who, String packageName, int userId) throws RemoteException;
    void initializeAssignedPttApp(ComponentName who, int userId) throws RemoteException;
    /**
     * alias, password and packageName are three Strings split by the byte array, so the compiler
     * cannot catch them being swapped; certType is a bare int.
     */
    boolean installCertificate(ComponentName who, int userId, String alias, byte[] data, String password, String packageName, int certType) throws RemoteException;
    /**
     * installReplaceExisting is an int, not a boolean, and pkgName comes after the observer, not
     * next to packageUri.
     */
    boolean installPackage(ComponentName who, Uri packageUri, PackageInstaller observer, int installReplaceExisting, String pkgName, int userId) throws RemoteException;
    boolean isCCModeEnabled(ComponentName who, int userId) throws RemoteException;
    boolean isCustomCameraKeyIntentEnabled() throws RemoteException;
    boolean isWhitelistedSsid(ComponentName who, int userId, String ssid) throws RemoteException;
    boolean isWifiApEnabled(ComponentName who, int userId) throws RemoteException;
    boolean lockNow(ComponentName who, int userId) throws RemoteException;
    boolean releaseLauncherApp(ComponentName who, int userId) throws RemoteException;
    boolean removeEnterpriseApps(ComponentName who, int userId) throws RemoteException;
    boolean removeMailAccount(ComponentName who, String email, String accountName) throws RemoteException;
    void removeSsidFromWhitelist(ComponentName who, int userId, List<String> ssids) throws RemoteException;
    boolean removeVpnProfile(ComponentName who, String profileName, int userId) throws RemoteException;
    boolean setAlertNotifications(ComponentName who, int alerts, int userId) throws RemoteException;
    void setAllowedIncomingNumber(ComponentName who, String phoneNumber, int userId) throws RemoteException;
    void setAllowedOutgoingNumber(ComponentName who, String phoneNumber, int userId) throws RemoteException;
    boolean setApplicationEnabledSetting(ComponentName who, String packageName, boolean enabled, int userId) throws RemoteException;
    /**
     * Two overloads share this name: this one takes packageName then appName and a flag, the
     * four-argument form takes intentName then packageName, so packageName is the first String
     * here but the second one there.
     */
    boolean setAssignePttApp(ComponentName who, String packageName, String appName, boolean isPttDefApp, int userId) throws RemoteException;
    boolean setAssignePttApp(ComponentName who, String intentName, String packageName, int userId) throws RemoteException;
    /**
     * hciClass is a boxed Long, so null compiles here, while getBluetoothCod returns a primitive
     * long and takes no ComponentName.
     */
    void setBluetoothCod(ComponentName who, Long hciClass, int userId) throws RemoteException;
    boolean setBluetoothRestricted(ComponentName who, int restrictions, int userId) throws RemoteException;
    /**
     * Returns an int rather than the boolean most setters give, and takes enabled after userId.
     */
    int setCCMode(ComponentName who, int userId, boolean enabled) throws RemoteException;
    boolean setCaptureRestricted(ComponentName who, int restrictions, int userId) throws RemoteException;
    boolean setCellularRestricted(ComponentName who, int restrictions, int userId) throws RemoteException;
    void setCustomCameraKeyIntentEnabled(boolean isEnabled) throws RemoteException;
    boolean setDelayTimeForIncorrectAuth(ComponentName who, int delay) throws RemoteException;
    boolean setFeatureForceEnable(ComponentName who, int enabled, int userId) throws RemoteException;
    boolean setFeatureRestricted(ComponentName who, int restrictions, int userId) throws RemoteException;
    boolean setHomeScreenRotationEnable(ComponentName who, int enable, int userId) throws RemoteException;
    /**
     * This setter, setDelayTimeForIncorrectAuth, setMiniPasswordLength and the password history
     * and quality setters take no userId, although the matching getters for history, quality and
     * incorrect-auth wipe do.
     */
    boolean setIncorrectAuthForWipe(ComponentName who, int count) throws RemoteException;
    boolean setLauncherApp(ComponentName who, String packageName, int userId) throws RemoteException;
    boolean setLocationRequired(ComponentName who, int location, int userId) throws RemoteException;
    boolean setLocationRestricted(ComponentName who, int restrictions, int userId) throws RemoteException;
    /**
     * setMailAccountForExchangeIdCert repeats these eight arguments and appends the certificate
     * password, bytes and name; AcceptCert is a String, not a boolean.
     */
    int setMailAccountForExchange(ComponentName who, String host, String user, String pass, String addr, String domain, int portNumber, String AcceptCert) throws RemoteException;
    int setMailAccountForExchangeIdCert(ComponentName who, String host, String user, String pass, String addr, String domain, int portNumber, String AcceptCert, String IdCertPass, byte[] IdCertBuffer, String IdCertName) throws RemoteException;
    /**
     * setMailAccountForIMAP and setMailAccountForPOP3 share one signature; portNumber and
     * smtpNumber are both ints three places apart, so swapping them still compiles.
     */
    int setMailAccountForIMAP(ComponentName who, String host, String user, String pass, String addr, String Line, String smtpHost, int portNumber, String ssl, String smtpPass, int smtpNumber) throws RemoteException;
    int setMailAccountForPOP3(ComponentName who, String host, String user, String pass, String addr, String Line, String smtpHost, int portNumber, String ssl, String smtpPass, int smtpNumber) throws RemoteException;
    boolean setMdmKeyRestricted(ComponentName who, int disabled, int userId) throws RemoteException;
    boolean setMdmUsbRestricted(ComponentName who, int restrictions, int userId) throws RemoteException;
    boolean setMdmWifiRestricted(ComponentName who, int restrictions, int userId) throws RemoteException;
    boolean setMdmWifiWhitelistEnabled(ComponentName who, int userId, boolean enabled) throws RemoteException;
    boolean setMiniPasswordLength(ComponentName who, int enabled) throws RemoteException;
    boolean setNativeAppRestricted(ComponentName who, int restrictions, int userId) throws RemoteException;
    boolean setNetworkFunctions(ComponentName who, int functions, int userId) throws RemoteException;
    /**
     * Returns void, so the caller gets no success flag here, as with setPasswordQuality and the
     * number, package and SSID list setters.
     */
    void setPasswordHistoryLength(ComponentName who, int length) throws RemoteException;
    void setPasswordQuality(ComponentName who, int quality) throws RemoteException;
    boolean setPhoneCallRestricted(ComponentName who, int restrictions, int userId) throws RemoteException;
    boolean setSdcardRestricted(ComponentName who, int restrictions, int userId) throws RemoteException;
    boolean setStorageEncryption(ComponentName who, int flag, int userId) throws RemoteException;
    boolean setUnknownSourceEnabledSetting(ComponentName who, boolean enabled, int userId) throws RemoteException;
    void setUnremovablePackages(ComponentName who, String packageName, int userId) throws RemoteException;
    void setWifiApState(ComponentName who, int userId, boolean enabled) throws RemoteException;
    boolean stopProcessByPackage(ComponentName who, String packageName, int userId) throws RemoteException;
    /**
     * The observer here is an AppSettings, not the PackageInstaller that installPackage takes, and
     * isAllowDataDeletion sits between it and userId.
     */
    boolean uninstallPackage(ComponentName who, String packageName, AppSettings observer, boolean isAllowDataDeletion, int userId) throws RemoteException;
    boolean updateBluetoothName(ComponentName who, int userId, String name) throws RemoteException;
    boolean wipeProtectedData(ComponentName who, int userId) throws RemoteException;

    /**
     * Abstract: a same-process service extends it and supplies every interface method. It
     * overrides no onTransact, so a transaction from another process reaches Binder's default
     * handler, which only answers the framework's built-in codes.
     */
    abstract class Stub extends Binder implements IMdmPolicyManager {
        /**
         * attachInterface and queryLocalInterface must use this same string, or asInterface finds
         * nothing.
         */
        private static final String DESCRIPTOR = "com.galmerio.mdm.IMdmPolicyManager";

        public Stub() {
            // Without this registration queryLocalInterface would give null and asInterface would
            // fail even inside the service's process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives the service object registered in this process; a binder of another process gives
         * null, as the service's transaction table is the device's own and has no Proxy here.
         */
        public static IMdmPolicyManager asInterface(IBinder obj) {
            // A null binder gives null here rather than throwing.
            IInterface iin = obj != null ? obj.queryLocalInterface(DESCRIPTOR) : null;
            // instanceof also turns away anything registered under the descriptor that does not
            // implement this interface; callers must handle null.
            return iin instanceof IMdmPolicyManager ? (IMdmPolicyManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, so asBinder and asInterface lead back to the same
            // object.
            return this;
        }
    }
}
