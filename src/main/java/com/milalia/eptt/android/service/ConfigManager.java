/*
 * Keeps the client Configuration and ProvisionInfo in memory, loads them lazily from AES-encrypted
 * private files through KeyStoreHelper, and writes them back either at once or later when marked
 * dirty. Server-sent configurations enter through setConfig, which merges them with
 * copyWithVersionCompare, applies device-model overrides and mirrors user-facing fields into the
 * default shared preferences via saveSettings. updateConfigFromSettings runs the other way,
 * reading those preferences back into the configuration. Each load path falls back to a legacy
 * unencrypted JSON file and rewrites it encrypted, and it drops the encrypted file when its key is
 * gone or it fails to parse. A build number and version string in a separate private preferences
 * file detect upgrades, and changes are reported through ConfigCallback, which setCallback must
 * install before getConfig, setConfig or the delete methods run.
 */
package com.milalia.eptt.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.android.common.platform.TunablesOverride;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.security.KeyStoreHelper;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;

import app.ptt.network.DebugLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Loads, stores and merges the client configuration and the provision info.
 * Both are kept encrypted in the app's private files; user settings are mirrored
 * in the default shared preferences.
 */
class ConfigManager {

    /**
     * Backups made by backupConfig append a dot and the activation code to this name, e.g.
     * activation code ABC gives config.enc.ABC.
     */
    private static final String CONFIG_FILENAME = "config.enc";
    private static final String PROVISION_FILENAME = "provision.enc";

    /**
     * The config alias also encrypts the per-activation-code backups, so when this key is missing
     * restoreConfig deletes the backup it tries to read.
     */
    private static final String CONFIG_KYESTORE_ALIAS = "config_key_json";
    private static final String PROVISION_KEYSTORE_ALIAS = "config_key_json_provision";

    /**
     * Android context used for private files, both preference stores and the package manager.
     */
    private CoreService service;
    private RealJsonParser jsonParser;
    /**
     * Supplies the contact list from slot 0 and the group list from slot 1, which
     * upgradeDefaultCallee resolves names against; either slot may still be null.
     */
    private ListSlots listProvider;
    /**
     * Only its forceSpeaker flag is read, and only during the first activation in setConfig.
     */
    private PlatformTunables appState;

    /**
     * Null until getConfig loads it or setConfig creates it, and again after deleteConfig;
     * saveSettings, setDefaultCallee, upgradeDefaultCallee and checkConfigVersion dereference it
     * without a null check.
     */
    private Configuration config;
    private Configuration.ProvisionInfo provisionInfo;

    /**
     * Set when setConfig or setProvisionInfo is told not to save, and cleared only after a
     * successful encrypted write, so a failed write leaves the flag set for the IfDirty methods to
     * retry.
     */
    private boolean configDirty = false;
    private boolean provisionDirty = false;
    /**
     * Set by upgradeDefaultCallee when the list it needs is not loaded yet; it is package-visible
     * and is never reset in this class.
     */
    boolean defaultCalleePending = false;

    private ConfigCallback callback;

    /**
     * Only stores its collaborators; nothing is read from disk until getConfig or getProvisionInfo
     * is first called.
     */
    ConfigManager(CoreService service, RealJsonParser jsonParser, ListSlots listProvider,
                  PlatformTunables appState) {
        this.service = service;
        this.jsonParser = jsonParser;
        this.listProvider = listProvider;
        this.appState = appState;
    }

    /**
     * Copies the saved config file, not the in-memory object, to a file named after
     * config.password with both tokens zeroed, the same reset checkConfigVersion applies when it
     * forces an update. Requires config to be non-null; deleteConfig calls it only then.
     */
    private void backupConfig() {
        Debugger.w("CH", "Attempt backupConfig");
        Debugger.s("CH", "Attempt backupConfig for activationCode: " + config.password);
        // Passing true means only the encrypted file is read; the legacy plain file is not
        // migrated here.
        Configuration savedConfig = loadConfigFile(CONFIG_FILENAME, true);
        if (savedConfig != null) {
            savedConfig.userToken = 0;
            savedConfig.globalToken = 0;
            String json = jsonParser.getConfigurationParser().asJsonString(savedConfig);
            if (json != null) {
                // Written under the shared config alias, e.g. activation code ABC gives
                // config.enc.ABC, the name restoreConfig later reads.
                boolean result = writeEncryptedFile(CONFIG_FILENAME + "." + config.password, json, CONFIG_KYESTORE_ALIAS);
                if (!result) {
                    Debugger.e("CH", "error backing up config file, save failed.");
                }
            } else {
                Debugger.e("CH", "error backing up config file, json packer failed.");
            }
        } else {
            Debugger.e("CH", "error backing up config file, no config.");
        }
    }

    /**
     * Compares the version string stored by the last successful saveConfig with the one this build
     * writes; any difference, in either direction, zeroes both tokens in the loaded config. Only
     * when the separately stored build number lies in 1..999 does it also record the current build
     * number and version and ask the callback to reset. Must run with config already assigned
     * because it dereferences the field.
     */
    private void checkConfigVersion() {
        // check version change against config file & update as needed
        int configVersion = getStoredBuildNumber();
        int newVersion = getNewBuildNumber();
        String configVersionString = getNewBuildVersion();
        String newVersionString = VersionUtils.appendVersionComponent("2.9.7", 1332);
        // An absent stored string makes getNewBuildVersion return null, which is passed straight
        // to compareVersions.
        boolean doVersionCheck = VersionUtils.compareVersions(configVersionString, newVersionString) != 0;
        if (doVersionCheck) {
            Debugger.w("CH", "Version number mismatch. Force config update. " + configVersionString + " != " + newVersionString);
            config.userToken = 0;
            config.globalToken = 0;

            // < v21 check
            Debugger.w("CH", "doConfigVersionChangeCheck: < v21 check: " + configVersion + ", " + newVersion + ", " + config + ", " + provisionInfo);
            // Example: a stored build number of 20 triggers the reset; -1 (key absent) or 1200
            // does not. Storing the current values before the callback means the next load finds
            // matching versions and skips this block.
            if (configVersion > 0 && configVersion < 1000) {
                Debugger.w("CH", "doConfigVersionChangeCheck: < v21 reset: " + configVersion);
                saveNewBuildNumber(1332);
                saveNewBuildVersion(VersionUtils.appendVersionComponent("2.9.7", 1332));
                // reset
                callback.onConfigReset();
            }
        }
    }

    /**
     * Returns -1 when the key has never been written.
     */
    private int getStoredBuildNumber() {
        SharedPreferences appPrefs = service.getSharedPreferences("eschat-prefs", Context
                .MODE_PRIVATE);
        return appPrefs.getInt("configBuildNumber", -1);
    }

    /**
     * Returns -1 until saveConfig or the reset in checkConfigVersion has stored a value.
     */
    private int getNewBuildNumber() {
        SharedPreferences appPrefs = service.getSharedPreferences("eschat-prefs", Context
                .MODE_PRIVATE);
        return appPrefs.getInt("newConfigBuildNumber", -1);
    }

    /**
     * Returns null until a version string has been stored.
     */
    private String getNewBuildVersion() {
        SharedPreferences appPrefs = service.getSharedPreferences("eschat-prefs", Context
                .MODE_PRIVATE);
        return appPrefs.getString("newConfigBuildVersion", null);
    }

    /**
     * Dumps the loaded config through Debugger; the loop bounds 22 and 7 must not exceed the
     * lengths of featureKeys and featureKeyInts, or indexing throws.
     */
    private void printConfig() {
        Debugger.i("CH", "printConfig" + " (ConfigBuildNumber: " + getNewBuildNumber() + ")");
        if (config != null) {
            Debugger.s("CH", "username: " + config.username);
            Debugger.s("CH", "userToken: " + config.userToken);
            Debugger.s("CH", "serverName: " + config.serverName);
            Debugger.s("CH", "serverPort: " + config.serverPort);
            Debugger.s("CH", "serverUrl: " + config.serverUrl);
            Debugger.s("CH", "listUrl: " + config.listUrl);
            Debugger.s("CH", "configUrl: " + config.configUrl);
            Debugger.s("CH", "globalToken: " + config.globalToken);
            Debugger.s("CH", "callPriority: " + (config.callPriority == null ? "null" : config.callPriority));
            for (int i = 0; i < 22; i++) {
                Debugger.s("CH", "FeatureKey[" + i + "] " + FeatureKey.getName(i) + ": " + config.featureKeys[i]);
            }
            for (int i = 0; i < 7; i++) {
                Debugger.s("CH", "FeatureKeyInt[" + i + "] " + FeatureKeyInt.getName(i) + ": " + config.featureKeyInts[i]);
            }

            Configuration.EmergencyCall ec = config.emergencyCall;
            Debugger.i("CH", "emergencyCall: " + ec);
            if (ec != null) {
                Debugger.s("CH", "emergencyCall: params: " + ec.groupId + ", " + ec.groupName + ", " + ec.holdTimeStart + ", " + ec.holdTimeCancel + ", " + ec.initiateCall);
            }
        }
    }

    /**
     * The dirty flag is cleared only when the encrypted write succeeded, so
     * saveProvisionConfigIfDirty retries after a failure.
     */
    private void saveProvisionConfig() {
        Debugger.i("CH", "saveProvisionConfig");
        boolean result = writeEncryptedFile(
                PROVISION_FILENAME, jsonParser.getConfigurationParser().asJsonString(provisionInfo), PROVISION_KEYSTORE_ALIAS);
        if (result) {
            provisionDirty = false;
        }
    }

    /**
     * Must be called before any method that notifies, since callback is dereferenced without a
     * null check.
     */
    void setCallback(ConfigCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns file contents or null for any read exception (including file does not exist)
     */
    String readConfigFile(String filename) {
        // Line terminators are dropped while reading, so multi-line content comes back joined into
        // one line.
        String ret = null;
        Debugger.i("CH", "readConfigFilename from " + filename);
        try {
            InputStream fis = service.openFileInput(filename);

            if (fis != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                fis.close();

                ret = sb.toString();
            }
        } catch (Exception e) {
            // A missing file is the normal first-run case and is logged at info level; any other
            // failure is logged as an error; both return null.
            if (e instanceof FileNotFoundException) {
                Debugger.i("CH", "config file does not exist: " + filename);
            } else {
                Debugger.e("CH", "error reading config file: " + e.toString());
            }
        }

        return ret;
    }

    /**
     * Lazy loader: when no config is cached it loads the encrypted file (migrating legacy
     * config.json if needed), normalises and version-checks it, mirrors two screen settings into
     * the default preferences and notifies onConfigLoaded. If nothing loads, config stays null and
     * the next call tries again.
     */
    public synchronized Configuration getConfig() {
        if (config == null) {
            config = loadConfigFile(CONFIG_FILENAME, false);
            if (config != null) {
                // config is assigned before this call because applyDisplayName does nothing while
                // the field is null.
                applyDisplayName(config);
                // Cleanup value found in previous builds
                if (config.headsetSoundProfile.headsetType.use == 2) {
                    config.headsetSoundProfile.headsetType.use = 5;
                }
                // Runs on every fresh load, so an upgraded build zeroes the tokens before
                // onConfigLoaded sees the config.
                checkConfigVersion();
                // save back to shared prefs (user defaults)
                SharedPreferences.Editor editor = PreferenceManager
                        .getDefaultSharedPreferences(service).edit();
                // Save screen orientation & lock settings as user defaults
                editor.putInt("screen.allowedScreenOrientations", (config != null
                        ? config.allowedScreenOrientations.use
                        : 1));
                // Writing these two keys now lets updateConfigFromSettings read back the file
                // values instead of its defaults of 1 and true.
                editor.putBoolean("screen.lockSplit", (config == null || config.lockSplitScreenSlider.use));
                // commit writes synchronously, so the values are in place before the callback
                // below can trigger a settings merge.
                editor.commit();
                printConfig();
                // Fires only on a successful load, never on the cached path.
                callback.onConfigLoaded(config);
            }
        }

        return config;
    }

    /**
     * Not synchronized itself, but the load it triggers is; a null result, from no file or an
     * unparseable one, leads to another load attempt on the next call.
     */
    Configuration.ProvisionInfo getProvisionInfo() {
        if (provisionInfo == null) {
            // Load from file
            loadProvisionConfig();
        }
        return provisionInfo;
    }

    /**
     * Load encrypted provision config from file
     * @return json string or null (nuke if json is invalid)
     */
    synchronized String loadProvisionConfig() {
        String json = null;
        String cipherText = readConfigFile(PROVISION_FILENAME);
        if (cipherText != null) {
            Debugger.i("CH", "Read new provision config. Try to decrypt it.");
            // Ciphertext without its key cannot be decrypted, so the file and alias are discarded
            // and the legacy fallback below runs; if decryption itself returns null the fallback
            // also runs but the encrypted file is kept.
            if (KeyStoreHelper.hasKey(PROVISION_KEYSTORE_ALIAS)) {
                json = KeyStoreHelper.decryptAesString(cipherText, PROVISION_KEYSTORE_ALIAS);
            } else {
                Debugger.i("CH", "Provision key not present. We can't decrypt. Nuke it.");
                KeyStoreHelper.removeKey(PROVISION_KEYSTORE_ALIAS);
                try {
                    service.deleteFile(PROVISION_FILENAME);
                } catch (Exception ignore) {
                }
            }
        }

        if (json == null) {
            Debugger.w("CH", "Try to load older provision config");
            String oldProvisionFilename = "provision.json";
            json = readConfigFile(oldProvisionFilename);
            if (json != null) {
                Debugger.w("CH", "Got old unecnrypted provision config. Covert to new encrypted format");
                // Any stale provision key is dropped before the rewrite; the legacy file is
                // deleted only after the encrypted copy was written, so a failed write leaves it
                // for the next attempt.
                KeyStoreHelper.removeKey(PROVISION_KEYSTORE_ALIAS);
                boolean success = writeEncryptedFile(PROVISION_FILENAME, json, PROVISION_KEYSTORE_ALIAS);
                if (success) {
                    Debugger.w("CH", "Converted old provision config to new encrypted format. Delete old");
                    try {
                        service.deleteFile(oldProvisionFilename);
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        if (json != null) {
            // Parse the file
            provisionInfo = jsonParser.getConfigurationParser().parseProvisionConfigFile(json);
            // On parse failure provisionInfo stays null and the encrypted file is removed; a
            // legacy file that was just converted has already lost its plain copy, so nothing
            // remains.
            if (provisionInfo == null) {
                Debugger.e("CH", "Exception parsing provision json. Nuke it.");
                KeyStoreHelper.removeKey(PROVISION_KEYSTORE_ALIAS);
                try {
                    service.deleteFile(PROVISION_FILENAME);
                } catch (Exception ignore) {
                }
            }
        } else {
            Debugger.w("CH", "No provision config");
            provisionInfo = null;
        }

        return json;
    }

    /**
     * Writes the cached config and, only on success, records the current build number and version
     * so checkConfigVersion finds no mismatch on the next load.
     */
    void saveConfig() {
        Debugger.i("CH", "saveConfig");
        boolean result = writeEncryptedFile(CONFIG_FILENAME, jsonParser.getConfigurationParser().asJsonString(config), CONFIG_KYESTORE_ALIAS);
        if (result) {
            saveNewBuildNumber(1332);
            saveNewBuildVersion(VersionUtils.appendVersionComponent("2.9.7", 1332));
            configDirty = false;
        }
    }

    /**
     * No-op when nothing has changed since the last successful write of the config.
     */
    void saveConfigIfDirty() {
        Debugger.i("CH", "saveConfigIfDirty=" + configDirty);
        if (configDirty) {
            saveConfig();
        }
    }

    /**
     * No-op when no provision change is pending.
     */
    void saveProvisionConfigIfDirty() {
        Debugger.i("CH", "saveProvisionConfigIfDirty=" + provisionDirty);
        if (provisionDirty) {
            saveProvisionConfig();
        }
    }

    /**
     * Merges the user's settings from the default shared preferences into the configuration,
     * saves it and hands the result to the callback.
     */
    void updateConfigFromSettings() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);
        // getConfig may load from disk and fire onConfigLoaded first; when no config exists the
        // whole merge is skipped and onSettingsApplied is not called.
        Configuration configuration = getConfig();

        if (configuration != null && settings != null) {
            Debugger.i("CH", "updateConfigFromSettings: " + settings
                    .getBoolean("screen.lockSplit", false));
            configuration.startOnPowerUp.use = settings.getBoolean("powerOnStart", true);
            // getInt throws ClassCastException when the key holds another type; falling back to 2
            // keeps the merge going. The key is chosen by device model exactly as saveSettings
            // chooses it, so both sides use the same key.
            try {
                configuration.callPriority.use = settings.getInt(
                        DeviceModels.isGalmerioE4710OrE4610() ? "callPriorityDuraXe" : "callPriority",
                        2);
            } catch (Exception e) {
                configuration.callPriority.use = 2;
            }
            configuration.foregroundAppOnIncomingCall.use = settings.getBoolean("foregroundAppOnCall", true);
            configuration.activateDndInSilentMode.use = settings.getBoolean("activateDndOnSilentMode", false);
            configuration.activateDndInVibrateMode.use = settings.getBoolean("activateDndOnVibrateMode", false);

            configuration.startCallWithSpeaker.use = settings.getBoolean("startWithSpeakerphone", true);
            configuration.wholeScreenAsPtt.use = settings.getBoolean("inCallListAsPtt", false);
            configuration.pttToggle.use = settings.getBoolean("lockPttButton", false);
            configuration.notifyForAllMissedCalls.use = settings.getBoolean("notifyForAllMissedCalls", true);
            configuration.missedCallEndlessAlert.use = settings.getBoolean("playEndlessAlert", false);
            configuration.disableSoftPtt.use = settings.getBoolean("disableSoftPtt", false);

            // Default callee is stored as "type:id"
            String defaultCalleeFake = settings.getString("defaultCalleeFake", "");
            // Example: "1:42" gives type 1 and id 42; ":42" has its colon at index 0, so both stay
            // -1; "0:abc" leaves id at -1. A non-empty but invalid value leaves the existing
            // callee fields untouched, while an empty one clears them to 0.
            if (defaultCalleeFake.length() == 0) {
                Debugger.i("CH", "clear defaultCallee");
                configuration.defaultCalleeType.use = 0;
                configuration.defaultCalleeId.use = 0;
            } else {
                Debugger.i("CH", "defaultCalleeFake=" + defaultCalleeFake);
                int type = -1;
                int id = -1;
                int i = defaultCalleeFake.indexOf(':');
                if (i > 0) {
                    try {
                        type = Integer.parseInt(defaultCalleeFake.substring(0, i));
                    } catch (Exception e) {}
                    try {
                        id = Integer.parseInt(defaultCalleeFake.substring(i + 1));
                    } catch (Exception e) {}
                }

                // 0 and 1 are the contact and group codes setDefaultCallee writes; saveSettings
                // writes "0:0" when no callee is set, which fails the id test here and changes
                // nothing.
                if ((type == 0 || type == 1) && id > 0) {
                    Debugger.i("CH", "set defaultCallee to type=" + type + ", id=" + id);
                    configuration.defaultCalleeType.use = type;
                    configuration.defaultCalleeId.use = id;
                }
            }

            configuration.hideTabs.use = settings.getBoolean("hideTabs", false);

            try {
                // Older stores kept this as a string, making getInt throw; the string is then
                // parsed, e.g. "45" gives 45, and anything non-numeric falls back to 30.
                configuration.alertCallRingTime.use = settings.getInt("alertCallRingTime", 30);
            } catch (Exception e) {
                Debugger.w("CH", "Convert old alertCallRingTime string to int");
                try {
                    configuration.alertCallRingTime.use = Integer.parseInt(settings.getString
                            ("alertCallRingTime", "30"));
                } catch (Exception ee) {
                    configuration.alertCallRingTime.use = 30;
                }
            }

            configuration.notifyForAllNewMessages.use = settings.getBoolean("notifyForAllNewMessages", true);
            Debugger.i("CH", "notifyForAllNewMessages.use = " + configuration
                    .notifyForAllNewMessages.use);

            try {
                // Same string-to-int fallback as alertCallRingTime, with 0 as the default.
                configuration.newMessageAlert.use = settings.getInt("rxNewMessageAlert", 0);
            } catch (Exception e) {
                Debugger.w("CH", "Convert old newMessageAlert string to int");
                try {
                    configuration.newMessageAlert.use = Integer.parseInt(settings.getString
                            ("rxNewMessageAlert", "0"));
                } catch (Exception ee) {
                    configuration.newMessageAlert.use = 0;
                }
            }

            try {
                // Same string-to-int fallback, with 1 as the default.
                configuration.newMessageAlertTime.use = settings.getInt("rxNewMessageAlertTime", 1);
            } catch (Exception e) {
                Debugger.w("CH", "Convert old newMessageAlertTime string to int");
                try {
                    configuration.newMessageAlertTime.use = Integer.parseInt(settings.getString
                            ("rxNewMessageAlertTime", "1"));
                } catch (Exception ee) {
                    configuration.newMessageAlertTime.use = 1;
                }
            }

            configuration.enableSurveillanceCall.use = settings.getBoolean("dimScreenInCall", false);
            // Unlike the fields above this read has no fallback, so a non-int stored value throws
            // out of the method before the file is written or the callback called.
            configuration.surveillanceCallBrightness.use = settings.getInt("brightnessInCall", 50);

            configuration.allowBluetooth.use = settings.getBoolean("allowBluetooth", false);
            configuration.bluetoothAlwaysOn.use = settings.getBoolean("bluetoothAlwaysOn", false);

            // Normally these round-trip the values getConfig mirrored into the preferences when it
            // loaded the file.
            configuration.allowedScreenOrientations.use = settings.getInt(
                    "screen.allowedScreenOrientations", 1);
            configuration.lockSplitScreenSlider.use = settings.getBoolean(
                    "screen.lockSplit", true);

            // Applied after reading preferences so a stored preference cannot change these two
            // fields on these models; setConfig forces the same pair.
            if (DeviceModels.isExtendedRugged()) {
                configuration.allowedScreenOrientations.use = 1;
                configuration.lockSplitScreenSlider.use = true;
            }

            // defaultSoundProfile
            configuration.defaultSoundProfile.callVolume.use = settings.getInt("normalVolume", 25);
            configuration.defaultSoundProfile.volumeBoost.use = settings.getInt("normalVolumeBoost", 0);
            configuration.defaultSoundProfile.ringOnIncomingCall.use = settings.getBoolean("normalRing", true);
            configuration.defaultSoundProfile.vibrateOnIncomingCall.use = settings.getBoolean("normalVibrate", false);
            configuration.defaultSoundProfile.ringGain.use = settings.getInt("normalRingGain", 100);
            configuration.defaultSoundProfile.toneGain.use = settings.getInt("normalToneGain", 100);

            configuration.defaultSoundProfile.playGrantTone.use = settings.getBoolean("normalGrant", true);
            configuration.defaultSoundProfile.vibrateOnGrant.use = settings.getBoolean("normalGrantVibrate", false);

            configuration.defaultSoundProfile.playTakenTone.use = settings.getBoolean("normalTaken", false);
            configuration.defaultSoundProfile.playIdleTone.use = settings.getBoolean("normalIdle", false);
            configuration.defaultSoundProfile.playDenyTone.use = settings.getBoolean("normalDeny", true);
            configuration.defaultSoundProfile.playRevokeTone.use = settings.getBoolean("normalRevoke", true);
            configuration.defaultSoundProfile.playCallLostTone.use = settings.getBoolean("normalCallLost", false);
            configuration.defaultSoundProfile.playBusyBonk.use = settings.getBoolean("normalBusyBonk", false);

            try {
                // A legacy string value is not parsed here, unlike the alert fields; it is simply
                // replaced by 5.
                configuration.headsetSoundProfile.headsetType.use = settings.getInt("headsetType", 5);
            } catch (Exception e) {
                Debugger.w("CH", "Convert old headsetType string to int");
                configuration.headsetSoundProfile.headsetType.use = 5;
            }
            configuration.headsetSoundProfile.wakeLock.use = settings.getBoolean("headsetWakeLock", true);

            // headsetSoundProfile
            configuration.headsetSoundProfile.callVolume.use = settings.getInt("headsetVolume", 25);
            configuration.headsetSoundProfile.volumeBoost.use = settings.getInt("headsetVolumeBoost", 0);
            configuration.headsetSoundProfile.ringOnIncomingCall.use = settings.getBoolean("headsetRing", true);
            configuration.headsetSoundProfile.vibrateOnIncomingCall.use = settings.getBoolean("headsetVibrate", false);
            configuration.headsetSoundProfile.ringGain.use = settings.getInt("headsetRingGain", 100);
            configuration.headsetSoundProfile.toneGain.use = settings.getInt("headsetToneGain", 100);

            configuration.headsetSoundProfile.playGrantTone.use = settings.getBoolean("headsetGrant", true);
            configuration.headsetSoundProfile.vibrateOnGrant.use = settings.getBoolean("headsetGrantVibrate", false);

            configuration.headsetSoundProfile.playTakenTone.use = settings.getBoolean("headsetTaken", false);
            configuration.headsetSoundProfile.playIdleTone.use = settings.getBoolean("headsetIdle", false);
            configuration.headsetSoundProfile.playDenyTone.use = settings.getBoolean("headsetDeny", true);
            configuration.headsetSoundProfile.playRevokeTone.use = settings.getBoolean("headsetRevoke", true);
            configuration.headsetSoundProfile.playCallLostTone.use = settings.getBoolean("headsetCallLost", false);
            configuration.headsetSoundProfile.playBusyBonk.use = settings.getBoolean("headsetBusyBonk", false);

            TunablesOverride tunablesOverride = new TunablesOverride();
            // Only version is filled, from micSource; the override object is handed to the
            // callback and not kept here.
            tunablesOverride.version = settings.getInt("micSource", 0);

            // save configuration changes to file
            writeEncryptedFile(CONFIG_FILENAME, jsonParser.getConfigurationParser().asJsonString(configuration), CONFIG_KYESTORE_ALIAS);

            // hand the merged configuration and the mic source override to the callback
            callback.onSettingsApplied(configuration, tunablesOverride);
        }
    }

    /**
     * Mirror of updateConfigFromSettings: writes the same keys so the next merge reads back what
     * the config holds, and a key renamed on one side must be renamed on the other. Requires
     * config to be non-null. micSource is not written here.
     */
    void saveSettings() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(service).edit();
        editor.putBoolean("powerOnStart", config.startOnPowerUp.use);
        // Same model-dependent key choice as the read side.
        editor.putInt(DeviceModels.isGalmerioE4710OrE4610() ? "callPriorityDuraXe" : "callPriority", config.callPriority.use);
        editor.putBoolean("foregroundAppOnCall", config.foregroundAppOnIncomingCall.use);
        editor.putBoolean("activateDndOnSilentMode", config.activateDndInSilentMode.use);
        editor.putBoolean("activateDndOnVibrateMode", config.activateDndInVibrateMode.use);
        editor.putBoolean("startWithSpeakerphone", config.startCallWithSpeaker.use);
        editor.putBoolean("inCallListAsPtt", config.wholeScreenAsPtt.use);
        editor.putBoolean("lockPttButton", config.pttToggle.use);
        editor.putBoolean("notifyForAllMissedCalls", config.notifyForAllMissedCalls.use);
        editor.putBoolean("playEndlessAlert", config.missedCallEndlessAlert.use);
        editor.putInt("alertCallRingTime", config.alertCallRingTime.use);
        editor.putBoolean("notifyForAllNewMessages", config.notifyForAllNewMessages.use);
        editor.putInt("rxNewMessageAlert", config.newMessageAlert.use);
        editor.putInt("rxNewMessageAlertTime", config.newMessageAlertTime.use);
        editor.putBoolean("dimScreenInCall", config.enableSurveillanceCall.use);
        editor.putInt("brightnessInCall", config.surveillanceCallBrightness.use);
        editor.putBoolean("allowBluetooth", config.allowBluetooth.use);
        editor.putBoolean("disableSoftPtt", config.disableSoftPtt.use);

        // Default Callee
        String defaultCalleeFake = "" + config.defaultCalleeType.use + ":" + config.defaultCalleeId.use;
        Debugger.i("CH", "set setting defaultCalleeFake=" + defaultCalleeFake);
        editor.putString("defaultCalleeFake", defaultCalleeFake);

        editor.putBoolean("hideTabs", config.hideTabs.use);
        editor.putBoolean("bluetoothAlwaysOn", config.bluetoothAlwaysOn.use);
        editor.putInt("screen.allowedScreenOrientations", config.allowedScreenOrientations
                .use);
        editor.putBoolean("screen.lockSplit", config.lockSplitScreenSlider
                .use);

        // defaultSoundProfile
        editor.putInt("normalVolume", config.defaultSoundProfile.callVolume.use);
        editor.putInt("normalVolumeBoost", config.defaultSoundProfile.volumeBoost.use);
        editor.putBoolean("normalRing", config.defaultSoundProfile.ringOnIncomingCall.use);
        editor.putBoolean("normalVibrate", config.defaultSoundProfile.vibrateOnIncomingCall.use);
        editor.putInt("normalRingGain", config.defaultSoundProfile.ringGain.use);
        editor.putInt("normalToneGain", config.defaultSoundProfile.toneGain.use);
        editor.putBoolean("normalGrant", config.defaultSoundProfile.playGrantTone.use);
        editor.putBoolean("normalGrantVibrate", config.defaultSoundProfile.vibrateOnGrant.use);
        editor.putBoolean("normalTaken", config.defaultSoundProfile.playTakenTone.use);
        editor.putBoolean("normalIdle", config.defaultSoundProfile.playIdleTone.use);
        editor.putBoolean("normalDeny", config.defaultSoundProfile.playDenyTone.use);
        editor.putBoolean("normalRevoke", config.defaultSoundProfile.playRevokeTone.use);
        editor.putBoolean("normalCallLost", config.defaultSoundProfile.playCallLostTone.use);
        editor.putBoolean("normalBusyBonk", config.defaultSoundProfile.playBusyBonk.use);

        // headsetSoundProfile
        editor.putInt("headsetType", config.headsetSoundProfile.headsetType.use);
        editor.putBoolean("headsetWakeLock", config.headsetSoundProfile.wakeLock.use);
        editor.putInt("headsetVolume", config.headsetSoundProfile.callVolume.use);
        editor.putInt("headsetVolumeBoost", config.headsetSoundProfile.volumeBoost.use);
        editor.putBoolean("headsetRing", config.headsetSoundProfile.ringOnIncomingCall.use);
        editor.putBoolean("headsetVibrate", config.headsetSoundProfile.vibrateOnIncomingCall.use);
        editor.putInt("headsetRingGain", config.headsetSoundProfile.ringGain.use);
        editor.putInt("headsetToneGain", config.headsetSoundProfile.toneGain.use);
        editor.putBoolean("headsetGrant", config.headsetSoundProfile.playGrantTone.use);
        editor.putBoolean("headsetGrantVibrate", config.headsetSoundProfile.vibrateOnGrant.use);
        editor.putBoolean("headsetTaken", config.headsetSoundProfile.playTakenTone.use);
        editor.putBoolean("headsetIdle", config.headsetSoundProfile.playIdleTone.use);
        editor.putBoolean("headsetDeny", config.headsetSoundProfile.playDenyTone.use);
        editor.putBoolean("headsetRevoke", config.headsetSoundProfile.playRevokeTone.use);
        editor.putBoolean("headsetCallLost", config.headsetSoundProfile.playCallLostTone.use);
        editor.putBoolean("headsetBusyBonk", config.headsetSoundProfile.playBusyBonk.use);

        // Synchronous commit, so the values are readable as soon as this returns.
        editor.commit();
    }

    /**
     * Merges an incoming configuration into the current one.
     */
    synchronized void setConfig(Configuration incomingConfig, boolean saveAndNotify) {
        Debugger.i("CH", "setConfig, configuration=" + incomingConfig + ", save=" + saveAndNotify);

        // A null config is ignored: nothing is merged, saved or reported.
        if (incomingConfig == null) {
            return;
        }

        // Check for email support trigger (FK_SEND_DEBUG_LOG)
        if (incomingConfig.featureKeys[21]) {
            Debugger.w("CH", "Got FK_SEND_DEBUG_LOG. Doing email support");
            incomingConfig.featureKeys[21] = false;
            callback.onEmailSupportRequested(config);
        }

        boolean fresh = false;
        // restoreConfig assigns config itself when a backup for the activation code decrypts and
        // parses; otherwise config stays null and a new object is created below.
        if (config == null) {
            // first activation for this shared preference storage
            // see if this is a new or existing activation code
            // if it is existing, merge the new activation into
            // the restored config

            String activationCode = callback.getActivationCode();
            // A null activation code skips the restore attempt.
            if (activationCode != null) {
                restoreConfig(activationCode);
            }

            if (config == null) {
                Debugger.i("CH", "Never used this activation code before. Create new config");
                config = new Configuration();
                fresh = true;
            } else {
                Debugger.i("CH", "Starting with restored config");
                // Flushes a provision change that setProvisionInfo left pending.
                saveProvisionConfigIfDirty();
            }
        }
        // By this point config is non-null, so applyDisplayName can act on the incoming object
        // before it is merged.
        applyDisplayName(incomingConfig);
        config.copyWithVersionCompare(incomingConfig);
        if (DeviceModels.isExtendedRugged()) {
            config.allowedScreenOrientations.use = 1;
            config.lockSplitScreenSlider.use = true;
        }

        // These overrides run after the merge, so on a first activation they win over whatever the
        // incoming config carried.
        if (fresh) {
            // apply some initial hardcoded default feature overrides on first activation

            // Disable on-screen PTT on known special models
            if (DeviceModels.isKnownSpecialModel()) {
                config.pttToggle.use = false;
                config.disableSoftPtt.use = true;
                config.wholeScreenAsPtt.use = false;
            }

            if (appState.forceSpeaker) {
                // Force Start In Speaker phone and hide the setting
                config.startCallWithSpeaker.show = false;
                config.startCallWithSpeaker.use = true;
            }

            if (DeviceModels.isLegacyRugged()) {
                config.disableSoftPtt.use = true;
                config.disableSoftPtt.show = false;
                // Hide the screen PTT setting as well
                config.wholeScreenAsPtt.use = false;
                config.wholeScreenAsPtt.show = false;
            }
        }

        // Override call priority none on Dura XE
        if (DeviceModels.isGalmerioE4710OrE4610() && config.callPriority.use
                == 0) {
            Debugger.i("CH", "Override call priority none on Dura XE");
            config.callPriority.use = 3;
        }

        // Trigger migration of defaultCallee string to fixed number fields if necessary
        String defaultCalleeFingerprint = incomingConfig.defaultCallee.use;
        if (defaultCalleeFingerprint != null && defaultCalleeFingerprint.contains(":")
                && incomingConfig.defaultCalleeId.version == 0) {
            upgradeDefaultCallee();
        }

        // Sets the values in the preferences store
        saveSettings();

        // Save it immediately
        if (saveAndNotify) {
            saveConfig();
        } else {
            // Deferred; saveConfigIfDirty writes it later.
            configDirty = true;
        }

        // Reported in both branches, even when the write was deferred.
        callback.onConfigUpdated(config);
        printConfig();
    }

    /**
     * Read back by getNewBuildVersion, which checkConfigVersion compares against the current
     * build.
     */
    private void saveNewBuildVersion(String version) {
        SharedPreferences appPrefs = service.getSharedPreferences("eschat-prefs", Context
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putString("newConfigBuildVersion", version);
        editor.commit();
    }

    /**
     * Converts the legacy defaultCallee string into the type and id fields once the
     * matching list is available.
     */
    void upgradeDefaultCallee() {
        String fingerprint = config.defaultCallee.use;
        Debugger.s("CH", "Upgrade defaultCallee to new fields: " + fingerprint);
        // Example: "G:Ops" looks up "Ops" in the group list; any other prefix goes to the contact
        // list. A string without ':' gives indexOf -1, so the whole string becomes the name.
        boolean isGroup = fingerprint.startsWith("G:");
        // Requires a non-null string; setConfig only calls this when it contains ':'.
        String name = fingerprint.substring(fingerprint.indexOf(":") + 1);
        List.Entry entry = null;
        boolean found = false;
        if (isGroup) {
            GroupList grpList = (GroupList) listProvider.getSlot(1);
            if (grpList == null) {
                Debugger.w("CH", "No group list yet. Wait to upgrade defaultCallee");
                // Nothing is changed; the pending flag records that the conversion did not run.
                defaultCalleePending = true;
            } else {
                entry = grpList.getEntry(name);
                if (entry != null) {
                    // The new fields take the legacy field's show flag and version along with the
                    // resolved value.
                    config.defaultCalleeType.show = config.defaultCallee.show;
                    config.defaultCalleeType.version = config.defaultCallee.version;
                    config.defaultCalleeType.use = 1;
                    config.defaultCalleeId.show = config.defaultCallee.show;
                    config.defaultCalleeId.version = config.defaultCallee.version;
                    config.defaultCalleeId.use = entry.id;
                    found = true;
                }
            }
        } else {
            ContactList contactList = (ContactList) listProvider.getSlot(0);
            if (contactList == null) {
                Debugger.w("CH", "No contact list yet. Wait to upgrade defaultCallee");
                defaultCalleePending = true;
            } else {
                entry = contactList.getEntry(name);
                if (entry != null) {
                    config.defaultCalleeType.show = config.defaultCallee.show;
                    config.defaultCalleeType.version = config.defaultCallee.version;
                    config.defaultCalleeType.use = 0;
                    config.defaultCalleeId.show = config.defaultCallee.show;
                    config.defaultCalleeId.version = config.defaultCallee.version;
                    config.defaultCalleeId.use = entry.id;
                    found = true;
                }
            }
        }

        // A name missing from a loaded list leaves the fields unchanged and does not set the
        // pending flag.
        if (found) {
            // Save it immediately
            writeEncryptedFile(CONFIG_FILENAME, jsonParser.getConfigurationParser().asJsonString(config), CONFIG_KYESTORE_ALIAS);
        }
    }

    /**
     * Overwrites config, with null when no backup can be read; restore mode keeps the legacy plain
     * file from being migrated under the backup name.
     */
    private synchronized boolean restoreConfig(String activationCode) {
        Debugger.i("CH", "Attempt restoreConfig");
        Debugger.s("CH", "Attempt restoreConfig for activationCode: " + activationCode);
        config = loadConfigFile(CONFIG_FILENAME + "." + activationCode, true);
        return (config != null);
    }

    /**
     * Stores the reference as given, then either writes it now or marks it dirty for
     * saveProvisionConfigIfDirty.
     */
    synchronized void setProvisionInfo(Configuration.ProvisionInfo incomingProvision, boolean
            saveAndNotify) {
        DebugLog.setFilter(31);
        provisionInfo = incomingProvision;
        if (saveAndNotify) {
            saveProvisionConfig();
        } else {
            provisionDirty = true;
        }
    }

    /**
     * Same sequence as loadProvisionConfig for the main config, assigning config directly without
     * getConfig's normalisation, version check, preference mirroring or callback. The JSON text is
     * returned even when parsing failed.
     */
    synchronized String loadConfig(String debugSource) {
        Debugger.i("CH", "readConfig from " + debugSource);

        String json = null;
        String cipherText = readConfigFile(CONFIG_FILENAME);
        if (cipherText != null) {
            Debugger.i("CH", "Read new config. Try to decrypt it.");
            // Without the key the ciphertext is unusable, so the file and alias are discarded and
            // the legacy fallback runs.
            if (KeyStoreHelper.hasKey(CONFIG_KYESTORE_ALIAS)) {
                json = KeyStoreHelper.decryptAesString(cipherText, CONFIG_KYESTORE_ALIAS);
            } else {
                Debugger.i("CH", "config key not present. We can't decrypt. Nuke it.");
                KeyStoreHelper.removeKey(CONFIG_KYESTORE_ALIAS);
                try {
                    service.deleteFile(CONFIG_FILENAME);
                } catch (Exception ignore) {
                }
            }
        }

        if (json == null) {
            Debugger.w("CH", "Try to load older config");
            String oldConfigFilename = "config.json";
            json = readConfigFile(oldConfigFilename);
            if (json != null) {
                Debugger.w("CH", "Got old unecnrypted config. Covert to new encrypted format");
                // The plain file is deleted only after the encrypted copy was written, so a failed
                // write keeps it for the next attempt.
                KeyStoreHelper.removeKey(CONFIG_KYESTORE_ALIAS);
                boolean success = writeEncryptedFile(CONFIG_FILENAME, json, CONFIG_KYESTORE_ALIAS);
                if (success) {
                    Debugger.w("CH", "Converted old config to new encrypted format. Delete old");
                    try {
                        service.deleteFile(oldConfigFilename);
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        if (json != null) {
            // Parse the file
            config = jsonParser.getConfigurationParser().parseConfigurationFile(json);
            // On parse failure config is null and the encrypted file and key are removed.
            if (config == null) {
                Debugger.e("CH", "Exception parsing provision json. Nuke it.");
                KeyStoreHelper.removeKey(CONFIG_KYESTORE_ALIAS);
                try {
                    service.deleteFile(CONFIG_FILENAME);
                } catch (Exception ignore) {
                }
            }
        } else {
            Debugger.w("CH", "No config");
            config = null;
        }

        return json;
    }


    /**
     * @param filename name of file
     * @param isRestore if true, do not fall back to the old unencrypted config
     * @return null on error else configuration object
     */
    private Configuration loadConfigFile(String filename, boolean isRestore) {
        String json = null;
        String cipherText = readConfigFile(filename);
        if (cipherText != null) {
            Debugger.i("CH", "Read new config. Try to decrypt it");
            if (KeyStoreHelper.hasKey(CONFIG_KYESTORE_ALIAS)) {
                json = KeyStoreHelper.decryptAesString(cipherText, CONFIG_KYESTORE_ALIAS);
            } else {
                // Deletes the file actually being read, which in restore mode is the
                // activation-code backup.
                Debugger.i("CH", "Config key not present. We can't decrypt. Nuke it.");
                KeyStoreHelper.removeKey(CONFIG_KYESTORE_ALIAS);
                try {
                    service.deleteFile(filename);
                } catch (Exception ignore) {
                }
            }
        }

        // Only the non-restore path, reached from getConfig with the main file name, converts the
        // legacy file, and it writes the converted copy under the given name.
        if (json == null && !isRestore) {
            Debugger.w("CH", "Try to load older config");
            String oldConfigFilename = "config.json";
            json = readConfigFile(oldConfigFilename);
            if (json != null) {
                Debugger.w("CH", "Got old unencrypted config. Convert to new encrypted format");
                KeyStoreHelper.removeKey(CONFIG_KYESTORE_ALIAS);
                boolean success = writeEncryptedFile(filename, json, CONFIG_KYESTORE_ALIAS);
                if (success) {
                    Debugger.w("CH", "Converted old config to new encrypted format. Delete old.");
                    try {
                        service.deleteFile(oldConfigFilename);
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        Configuration loaded = null;
        if (json != null) {
            // Parse the file
            Debugger.s("CH", "ConfigJSON: " + json);
            loaded = jsonParser.getConfigurationParser().parseConfigurationFile(json);
            if (loaded == null) {
                Debugger.e("CH", "Exception parsing config json. Nuke it.");
                // Removing the alias also affects the main config and every backup, since all
                // share it.
                KeyStoreHelper.removeKey(CONFIG_KYESTORE_ALIAS);
                try {
                    service.deleteFile(filename);
                } catch (Exception ignore) {
                }
            }
        } else {
            Debugger.w("CH", "No config");
        }

        return loaded;
    }

    /**
     * Encrypts and then writes; the result reflects encryption and the write call, while flush and
     * close run in the finally block with their errors ignored.
     */
    private boolean writeEncryptedFile(String filename, String data, String alias) {
        OutputStreamWriter outputStreamWriter = null;
        try {
            Debugger.w("CH", "writeConfig filename = " + filename);
            Debugger.s("CH", "writeConfig data = " + data);
            Debugger.w("CH", "writeConfig alias = " + alias);
            if (!KeyStoreHelper.hasKey(alias)) {
                KeyStoreHelper.removeKey(alias);
            }
            String cipherText = KeyStoreHelper.encryptAesString(data, alias);
            // Returning before openFileOutput leaves any existing file untouched when encryption
            // fails.
            if (cipherText == null) {
                Debugger.e("CH", "Error encrypting " + filename);
                return false;
            }

            // MODE_PRIVATE replaces the file's previous contents.
            outputStreamWriter = new OutputStreamWriter(service.openFileOutput(filename, Context
                    .MODE_PRIVATE));
            Debugger.i("CH", "writeConfig " + filename + " write length = " + cipherText.length
                    ());
            outputStreamWriter.write(cipherText);
            return true;
        } catch (Exception e) {
            Debugger.e("CH", "writeConfig failure");
            DebugLog.exception(e);
        } finally {
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                } catch (Exception ignore) {
                }
            }
        }
        return false;
    }

    /**
     * The legacy file is removed first. Backup and provision deletion happen only for a config
     * without oauthConfig, and the backup must run before the main file is deleted because
     * backupConfig reads that file.
     */
    synchronized void deleteConfig() {
        Debugger.w("CH", "deleteConfig");
        // Remove the legacy config file
        service.deleteFile("configfile");

        // Back up the config under its activation code before deleting it
        if (config != null && config.oauthConfig == null) {
            // Runs before the backup, so onProvisionDeleted(false) fires before onConfigDeleted.
            deleteProvisionConfig(false);
            backupConfig();
        }
        service.deleteFile(CONFIG_FILENAME);

        // Cleared so the next getConfig tries to load again and finds no file.
        config = null;
        callback.onConfigDeleted();
    }

    /**
     * Deletes provision config and notifies
     */
    synchronized void deleteProvisionConfig(boolean deleteClientName) {
        // The flag is only logged and passed through to the callback.
        Debugger.i("CH", "deleteProvisionConfig: " + deleteClientName);
        provisionInfo = null;

        service.deleteFile(PROVISION_FILENAME);
        callback.onProvisionDeleted(deleteClientName);
    }

    /**
     * Entries that are neither group nor contact entries are ignored. The file is written directly
     * without touching configDirty or the preferences, so the defaultCalleeFake preference keeps
     * its old value until saveSettings runs.
     */
    void setDefaultCallee(List.Entry entry) {
        Debugger.s("CH", "Set defaultCallee to " + entry.getFullyQualifiedName());
        if (entry instanceof GroupList.Entry) {
            config.defaultCalleeType.use = 1;
            config.defaultCalleeId.use = entry.id;
            // Keep the legacy string field in step
            config.defaultCallee.use = ((GroupList.Entry) entry).name;
            writeEncryptedFile(CONFIG_FILENAME, jsonParser.getConfigurationParser().asJsonString(config), CONFIG_KYESTORE_ALIAS);
        } else if (entry instanceof ContactList.Entry) {
            config.defaultCalleeType.use = 0;
            config.defaultCalleeId.use = entry.id;
            // Keep the legacy string field in step
            config.defaultCallee.use = ((ContactList.Entry) entry).username;
            writeEncryptedFile(CONFIG_FILENAME, jsonParser.getConfigurationParser().asJsonString(config), CONFIG_KYESTORE_ALIAS);
        }
    }


    /**
     * Read back by getNewBuildNumber; saved only after a successful config write or a reset.
     */
    private void saveNewBuildNumber(int version) {
        SharedPreferences appPrefs = service.getSharedPreferences("eschat-prefs", Context
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putInt("newConfigBuildNumber", version);
        editor.commit();
    }

    /**
     * Acts only for a single hardcoded package name and only once config exists. It reads the
     * integer metadata entry setting-displayName; Bundle.getInt yields 0 for a missing key, and
     * absent metadata throws, is logged, and leaves displayName unchanged.
     */
    void applyDisplayName(Configuration configuration) {
        // Take the display name setting from the app's manifest metadata for this package
        if (service.getPackageName().equals("com.amr.eptt.android") && configuration != null &&
                config != null) {
            try {
                PackageManager pm = service.getPackageManager();
                ApplicationInfo applicationInfo = pm.getApplicationInfo(service.getPackageName(),
                        PackageManager.GET_META_DATA);
                configuration.displayName.use = applicationInfo.metaData.getInt
                        ("setting-displayName");
            } catch (Exception ex) {
                Debugger.e("CH", "Fail Acme setting-displayName: " + config.displayName.use + ": "
                        + ex);
            }
            Debugger.w("CH", "Acme setting-displayName: " + config.displayName.use);
        }
    }

    /**
     * Implemented by the owner; calls made from synchronized methods such as setConfig, getConfig
     * and deleteConfig run while this object's lock is held.
     */
    interface ConfigCallback {
        /**
         * Consulted only when setConfig starts without a config; a null return skips the restore.
         */
        String getActivationCode();

        void onProvisionDeleted(boolean deleteClientName);

        void onEmailSupportRequested(Configuration config);

        void onConfigReset();

        void onConfigLoaded(Configuration configuration);

        void onConfigUpdated(Configuration configuration);

        void onSettingsApplied(Configuration configuration, TunablesOverride tunablesOverride);

        void onConfigDeleted();
    }
}
