/*
 * Converts server configuration between JSON text and the app's Configuration object in both
 * directions, using one shared Gson instance and private mirror classes whose field names match
 * the JSON keys. To parse, Gson fills a JsonConfiguration, then convert(cfg, out) copies it into a
 * Configuration, block by block, skipping blocks absent from the JSON. A "failure" block in the
 * JSON stops the copy and is turned into a WebserviceFailureResponse.Failure, which goes to the
 * error listener and back to the caller. To serialize, convert(cfg) builds the mirror from a
 * Configuration and Gson writes it out. Provisioning data is read and written directly as
 * Configuration.ProvisionInfo, without a mirror class.
 */
package com.milalia.eptt.jcommon;

import app.ptt.network.DebugLog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonSyntaxException;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;

import java.lang.reflect.Type;

// Json configuration file parser - backed by Google Gson library
public class RealConfigurationParser {
    /**
     * Built once in the constructor and reused by every parse and serialize call, so the
     * FeatureKeys instance creator applies to all of them.
     */
    private Gson gson;
    /**
     * Receives each failure this parser reports; it is dereferenced with no null check, so it must
     * be non-null whenever a failure path runs.
     */
    private RealJsonParser.ErrorListener errorListener;

    // Creates FeatureKeys through its constructor so that the field defaults apply
    private class FeatureKeysInstanceCreator implements InstanceCreator<FeatureKeys> {
        /**
         * Ignores the requested type and builds the object through this parser instance, which an
         * inner class needs; so a missing FK_CLIENT_DEBUG_FILTER key leaves 0x1f and a missing
         * FK_MESSAGE_PURGE_TIME leaves 0.
         */
        @Override
        public FeatureKeys createInstance(Type type) {
            return new FeatureKeys();
        }
    }

    public RealConfigurationParser(RealJsonParser.ErrorListener errorListener) {
        this.errorListener = errorListener;

        // Only FeatureKeys gets an instance creator, because it is the only mirror class with
        // field initializers; the other mirror classes end up with zero, false or null for any key
        // missing from the JSON.
        gson = new GsonBuilder()
        .registerTypeAdapter(FeatureKeys.class, new FeatureKeysInstanceCreator())
        .create();
    }

    //JSON to Java (web server) configuration structure
    private class JsonConfiguration {
        /**
         * Gson maps JSON keys to these field names as written, so renaming a field here silently
         * drops that key on both parse and serialize; each nested block becomes null when its key
         * is absent, which convert(cfg, out) checks before copying.
         */
        String ENCODING;
        int PROTOCOL_VERSION;
        int CONFIG_UPDATER_VERSION;
        ClientInfo clientInfo;
        VpInfo vpInfo;
        FeatureKeys featureKeys;
        SettingsInfo settingsInfo;
        String[] messageTemplates;
        Failure failure;
        ProvisionInfo provisionInfo;
        OauthConfig oauthConfig;
        QosInfo qosInfo;
    }

    private class ClientInfo {
        /**
         * USERTOKEN, SERVERPORT and GLOBALTOKEN are held as strings and turned into ints by
         * convert(cfg, out), while USERID and DEPARTMENTID are read by Gson straight as numbers.
         */
        String USERNAME;
        int USERID;
        String PASSWORD;
        String FIRSTNAME;
        String LASTNAME;
        int DEPARTMENTID;
        String ENTERPRISEID;
        String DEPARTMENT;
        String CUSTOMER;
        String USERTOKEN;
        String SERVERNAME;
        String SERVERNAME_B;
        String SERVERPORT;
        String URL;
        String LISTURL;
        String CONFIGURL;
        String CUSTOMTILEURL;
        String MAPVIEWURL;
        String GLOBALTOKEN;
    }

    private class VpInfo {
        /**
         * Both fields are copied as plain strings; the serializer writes this block only when at
         * least one of them is non-null.
         */
        String CERTIFICATE;
        String CERTBUNDLE;
    }

    class FeatureKeys {
        /**
         * The booleans map to fixed slots of Configuration.featureKeys and the ints to fixed slots
         * of featureKeyInts in both convert methods, so any new key needs its slot added in both
         * places. The two FK_TOOLBAR strings are copied by neither method.
         */
        boolean FK_REPORT_LOCATION;
        boolean FK_SHOW_MAP;
        boolean FK_ALLOW_USER_DEACTIVATE;
        boolean FK_ALLOW_LM_CONTACTS;
        boolean FK_ALLOW_LM_GROUPS;
        boolean FK_ENABLE_PM_STATS;
        boolean FK_ENABLE_ACT;
        boolean FK_MESSAGING;
        boolean FK_ALLOW_LOCATION_DISABLE;
        boolean FK_FORCE_DUTY_MODE;
        boolean FK_SHOW_CONTACTS;
        boolean FK_SHOW_GROUPS;
        boolean FK_SHOW_RECENT;
        boolean FK_SHOW_SETTINGS;
        boolean FK_SENT_MESSAGE_STATUS;
        boolean FK_ALLOW_VOICE_RECORD;
        boolean FK_ALLOW_REFRESH;
        boolean FK_ALLOW_DND;
        boolean FK_LOC_TRACKING_ENABLED;
        boolean FK_SEND_DEBUG_LOG = false;
        int FK_DEFAULT_VIEW;
        int FK_LOC_TRACKING_SAMPLE_PERIOD;
        int FK_LOC_TRACKING_REPORT_PERIOD;
        String FK_TOOLBAR_REQUEST_TO_TALK;
        String FK_TOOLBAR_EMERGENCY_CALL;
        int FK_MESSAGE_PURGE_TIME = 0;
        int FK_CLIENT_DEBUG_FILTER = 0x1f;
        int FK_CLIENT_SIDE_RECORDING = 0;
    }

    private class SettingsInfo {
        /**
         * Each setting is decoded by Gson straight into the Configuration parameter type, so the
         * JSON shape of a setting must match that type's fields.
         */
        Configuration.BooleanParameter showAppOnPtt;
        Configuration.BooleanParameter startOnPowerUp;
        Configuration.BooleanParameter foregroundAppOnFlip;
        Configuration.BooleanParameter closeOnFlip;
        Configuration.BooleanParameter hideTabsInCall;
        Configuration.BooleanParameter wholeScreenAsPtt;
        Configuration.BooleanParameter startCallWithSpeaker;
        Configuration.BooleanParameter allowBluetooth;
        Configuration.BooleanParameter activateDndInSilentMode;
        Configuration.BooleanParameter activateDndInVibrateMode;
        Configuration.IntParameter alertCallRingTime;
        Configuration.BooleanParameter missedCallEndlessAlert;
        Configuration.IntParameter callPriority;
        Configuration.BooleanParameter foregroundAppOnIncomingCall;
        Configuration.BooleanParameter pttToggle;
        Configuration.BooleanParameter enableSurveillanceCall;
        Configuration.IntParameter surveillanceCallBrightness;
        Configuration.IntParameter newMessageAlert;
        Configuration.IntParameter newMessageAlertTime;
        Configuration.BooleanParameter notifyForAllMissedCalls;
        Configuration.BooleanParameter notifyForAllNewMessages;
        Configuration.BooleanParameter disableSoftPtt;
        Configuration.IntParameter displayName;
        Configuration.StringParameter defaultCallee;
        Configuration.IntParameter defaultCalleeType;
        Configuration.IntParameter defaultCalleeId;
        Configuration.StringParameter appSwitcher;
        Configuration.BooleanParameter hideTabs;
        Configuration.StringParameter requestToTalkTarget;
        Configuration.BooleanParameter bluetoothAlwaysOn;
        Configuration.IntParameter allowedScreenOrientations;
        Configuration.BooleanParameter lockSplitScreenSlider;
        Configuration.SoundProfile defaultSoundProfile;
        Configuration.SoundProfile headsetSoundProfile;
        Configuration.SoundProfile emergencyInitiatorSoundProfile;
        Configuration.SoundProfile emergencyReceiverSoundProfile;
        EmergencyCall emergencyCall;
    }

    private class EmergencyCall {
        /**
         * Its parameter objects are handed across by reference in both directions, not rebuilt
         * like the other settings.
         */
        Configuration.IntParameter groupId;
        Configuration.StringParameter groupName;
        Configuration.IntParameter holdTimeStart;
        Configuration.IntParameter holdTimeCancel;
        Configuration.BooleanParameter initiateCall;
    }

    class ProvisionInfo {
        /**
         * Mirror of the provisionInfo block; the standalone provisioning methods parse and write
         * Configuration.ProvisionInfo directly instead.
         */
        String configUrl;
        String deviceToken;
    }

    private class OauthConfig {
        String oauthUrl;
        String accessUrl;
        String configUrl;
    }

    private class QosInfo {
        int signalingToS;
        int voiceToS;
        int jitterBufferDuration;
    }

    // Used during parsing of received data
    class Failure {
        /**
         * Filled from the JSON "failure" block; its presence alone, whatever the code, makes
         * convert(cfg, out) treat the response as a failure.
         */
        int code;
        String details;
    }

    // Copies the parsed JSON into the configuration; returns the received failure, if any
    private WebserviceFailureResponse.Failure convert(Configuration cfg, JsonConfiguration out) {
        // Kept only to read code and details out of the parsed block before the public failure
        // object is built.
        Failure tmpFailure = null;

        // Checked before any copy, so on a failure response cfg is left exactly as it was and no
        // part of the rest of the JSON is applied.
        if (out.failure != null) {
            tmpFailure = out.failure;
            WebserviceFailureResponse.Failure publicFailure = new WebserviceFailureResponse.Failure();
            // The details text is wrapped under the fixed key "details"; a missing code arrives as
            // 0 and a missing details as null.
            publicFailure.set(tmpFailure.code, new WebserviceFailureResponse.Details("details", tmpFailure.details));
            errorListener.setFailure(publicFailure);
            return publicFailure;
        }

        cfg.encoding = out.ENCODING;

        // Gson leaves ENCODING null when the key is missing or holds a JSON null, so after this
        // step cfg.encoding is never null.
        if (cfg.encoding == null) {
            // If something went wrong, supply a default here
            cfg.encoding = "iso-latin-1";
        }
        // Missing version keys arrive as 0 and are stored as 0, with no default like the one given
        // to encoding.
        cfg.protocolVersion = out.PROTOCOL_VERSION;
        cfg.configUpdaterVersion = out.CONFIG_UPDATER_VERSION;

        // Inside this block every copied field is overwritten, a missing key writing null or 0
        // over the old value; LISTURL is the one exception.
        if (out.clientInfo != null) {
            cfg.username = out.clientInfo.USERNAME;
            cfg.userId = out.clientInfo.USERID;
            cfg.password = out.clientInfo.PASSWORD;
            cfg.firstname = out.clientInfo.FIRSTNAME;
            cfg.lastname = out.clientInfo.LASTNAME;
            cfg.departmentId = out.clientInfo.DEPARTMENTID;
            cfg.department = out.clientInfo.DEPARTMENT;
            cfg.customer = out.clientInfo.CUSTOMER;
            try {
                // Integer.valueOf throws NumberFormatException for null as well as for text that
                // is not a number, so both a missing key and, for example, "abc" give -1, while
                // "42" gives 42.
                cfg.userToken = Integer.valueOf(out.clientInfo.USERTOKEN);
            } catch (NumberFormatException e) {
                cfg.userToken = -1;
            }
            cfg.serverName = out.clientInfo.SERVERNAME;
            cfg.serverNameB = out.clientInfo.SERVERNAME_B;
            try {
                // Same rule for the port: "5060" becomes 5060, and an absent or non-numeric value
                // becomes -1.
                cfg.serverPort = Integer.valueOf(out.clientInfo.SERVERPORT);
            } catch (NumberFormatException e) {
                cfg.serverPort = -1;
            }
            cfg.serverUrl = out.clientInfo.URL;

            // Unlike the fields around it, a missing LISTURL leaves cfg.listUrl at whatever value
            // it held before this call.
            if (out.clientInfo.LISTURL != null) {
                // Not always received!
                cfg.listUrl = out.clientInfo.LISTURL;
            }

            cfg.configUrl = out.clientInfo.CONFIGURL;
            cfg.customTileUrl = out.clientInfo.CUSTOMTILEURL;
            cfg.mapViewUrl = out.clientInfo.MAPVIEWURL;
            try {
                // The same -1 fallback applies to the global token.
                cfg.globalToken = Integer.valueOf(out.clientInfo.GLOBALTOKEN);
            } catch (NumberFormatException e) {
                cfg.globalToken = -1;
            }
        }

        // When the vpInfo block is absent, the certificate and bundle already in cfg stay
        // untouched.
        if (out.vpInfo != null) {
            cfg.certificate = out.vpInfo.CERTIFICATE;
            cfg.certBundle = out.vpInfo.CERTBUNDLE;
        }

        if (out.featureKeys != null) {
            /* Read the set flag keys */
            cfg.featureKeys[0] = out.featureKeys.FK_REPORT_LOCATION;
            // cfg.featureKeys must already be allocated with at least 22 slots, or these writes
            // throw; slots 8 and 20 are never written here and keep their prior values.
            cfg.featureKeys[1] = out.featureKeys.FK_SHOW_MAP;
            cfg.featureKeys[2] = out.featureKeys.FK_ALLOW_USER_DEACTIVATE;
            cfg.featureKeys[3] = out.featureKeys.FK_ALLOW_LM_CONTACTS;
            cfg.featureKeys[4] = out.featureKeys.FK_ALLOW_LM_GROUPS;
            cfg.featureKeys[5] = out.featureKeys.FK_ENABLE_PM_STATS;
            cfg.featureKeys[6] = out.featureKeys.FK_ENABLE_ACT;
            cfg.featureKeys[7] = out.featureKeys.FK_MESSAGING;
            cfg.featureKeys[9] = out.featureKeys.FK_ALLOW_LOCATION_DISABLE;
            cfg.featureKeys[10] = out.featureKeys.FK_FORCE_DUTY_MODE;
            cfg.featureKeys[11] = out.featureKeys.FK_SHOW_CONTACTS;
            cfg.featureKeys[12] = out.featureKeys.FK_SHOW_GROUPS;
            cfg.featureKeys[13] = out.featureKeys.FK_SHOW_RECENT;
            cfg.featureKeys[14] = out.featureKeys.FK_SHOW_SETTINGS;
            cfg.featureKeys[15] = out.featureKeys.FK_SENT_MESSAGE_STATUS;
            cfg.featureKeys[16] = out.featureKeys.FK_ALLOW_VOICE_RECORD;
            cfg.featureKeys[17] = out.featureKeys.FK_ALLOW_REFRESH;

            //Allow user interface to enable or disable DND.
            cfg.featureKeys[18] = out.featureKeys.FK_ALLOW_DND;

            //Location tracking flag
            cfg.featureKeys[19] = out.featureKeys.FK_LOC_TRACKING_ENABLED;

            cfg.featureKeys[21] = out.featureKeys.FK_SEND_DEBUG_LOG;

            /* Read set integer keys */
            cfg.featureKeyInts[0] = out.featureKeys.FK_DEFAULT_VIEW;
            // Same fixed slots for featureKeyInts, which needs at least 7 entries; slot 3 is never
            // written.
            cfg.featureKeyInts[1] = out.featureKeys.FK_LOC_TRACKING_SAMPLE_PERIOD;
            cfg.featureKeyInts[2] = out.featureKeys.FK_LOC_TRACKING_REPORT_PERIOD;
            cfg.featureKeyInts[4] = out.featureKeys.FK_MESSAGE_PURGE_TIME;
            cfg.featureKeyInts[5] = out.featureKeys.FK_CLIENT_DEBUG_FILTER;
            cfg.featureKeyInts[6] = out.featureKeys.FK_CLIENT_SIDE_RECORDING;
        }

        // Each parameter is wrapped in a new Configuration object built from the parsed one, so
        // cfg does not share these objects with the mirror.
        if (out.settingsInfo != null) {
            cfg.showAppOnPtt = new Configuration.BooleanParameter(out.settingsInfo.showAppOnPtt);
            cfg.startOnPowerUp = new Configuration.BooleanParameter(out.settingsInfo.startOnPowerUp);
            cfg.foregroundAppOnFlip = new Configuration.BooleanParameter(out.settingsInfo.foregroundAppOnFlip);
            cfg.closeOnFlip = new Configuration.BooleanParameter(out.settingsInfo.closeOnFlip);
            cfg.hideTabsInCall = new Configuration.BooleanParameter(out.settingsInfo.hideTabsInCall);
            cfg.wholeScreenAsPtt = new Configuration.BooleanParameter(out.settingsInfo.wholeScreenAsPtt);
            cfg.startCallWithSpeaker = new Configuration.BooleanParameter(out.settingsInfo.startCallWithSpeaker);
            cfg.allowBluetooth = new Configuration.BooleanParameter(out.settingsInfo.allowBluetooth);
            cfg.activateDndInSilentMode = new Configuration.BooleanParameter(out.settingsInfo.activateDndInSilentMode);
            cfg.activateDndInVibrateMode = new Configuration.BooleanParameter(out.settingsInfo.activateDndInVibrateMode);
            cfg.alertCallRingTime = new Configuration.IntParameter(out.settingsInfo.alertCallRingTime);
            cfg.missedCallEndlessAlert = new Configuration.BooleanParameter(out.settingsInfo.missedCallEndlessAlert);
            cfg.callPriority = new Configuration.IntParameter(out.settingsInfo.callPriority);
            cfg.foregroundAppOnIncomingCall = new Configuration.BooleanParameter(out.settingsInfo.foregroundAppOnIncomingCall);
            cfg.pttToggle = new Configuration.BooleanParameter(out.settingsInfo.pttToggle);
            cfg.enableSurveillanceCall = new Configuration.BooleanParameter(out.settingsInfo.enableSurveillanceCall);
            cfg.surveillanceCallBrightness = new Configuration.IntParameter(out.settingsInfo.surveillanceCallBrightness);
            cfg.newMessageAlert = new Configuration.IntParameter(out.settingsInfo.newMessageAlert);
            cfg.newMessageAlertTime = new Configuration.IntParameter(out.settingsInfo.newMessageAlertTime);
            cfg.notifyForAllMissedCalls = new Configuration.BooleanParameter(out.settingsInfo.notifyForAllMissedCalls);
            cfg.notifyForAllNewMessages = new Configuration.BooleanParameter(out.settingsInfo.notifyForAllNewMessages);
            cfg.disableSoftPtt = new Configuration.BooleanParameter(out.settingsInfo.disableSoftPtt);
            cfg.displayName = new Configuration.IntParameter(out.settingsInfo.displayName);
            cfg.defaultCallee = new Configuration.StringParameter(out.settingsInfo.defaultCallee);
            cfg.defaultCalleeType = new Configuration.IntParameter(out.settingsInfo.defaultCalleeType);
            cfg.defaultCalleeId = new Configuration.IntParameter(out.settingsInfo.defaultCalleeId);
            cfg.appSwitcher = new Configuration.StringParameter((out.settingsInfo.appSwitcher));
            cfg.hideTabs = new Configuration.BooleanParameter((out.settingsInfo.hideTabs));
            cfg.requestToTalkTarget = new Configuration.StringParameter((out.settingsInfo.requestToTalkTarget));
            cfg.bluetoothAlwaysOn = new Configuration.BooleanParameter(out.settingsInfo.bluetoothAlwaysOn);
            cfg.allowedScreenOrientations = new Configuration.IntParameter(out.settingsInfo.allowedScreenOrientations);
            cfg.lockSplitScreenSlider = new Configuration.BooleanParameter(out.settingsInfo.lockSplitScreenSlider);
            // The five emergency call parameters are assigned by reference, so cfg shares them
            // with the parsed mirror; without this block cfg.emergencyCall keeps its earlier
            // value.
            if (out.settingsInfo.emergencyCall != null) {
                cfg.emergencyCall = new Configuration.EmergencyCall();
                cfg.emergencyCall.groupId = out.settingsInfo.emergencyCall.groupId;
                cfg.emergencyCall.groupName = out.settingsInfo.emergencyCall.groupName;
                cfg.emergencyCall.holdTimeStart = out.settingsInfo.emergencyCall.holdTimeStart;
                cfg.emergencyCall.holdTimeCancel = out.settingsInfo.emergencyCall.holdTimeCancel;
                cfg.emergencyCall.initiateCall = out.settingsInfo.emergencyCall.initiateCall;
            }
            // These two profiles are rebuilt even when their JSON keys are absent, unlike the two
            // emergency profiles below, which are replaced only when present.
            cfg.defaultSoundProfile = new Configuration.SoundProfile(out.settingsInfo.defaultSoundProfile);
            cfg.headsetSoundProfile = new Configuration.SoundProfile(out.settingsInfo.headsetSoundProfile);
            if (out.settingsInfo.emergencyInitiatorSoundProfile != null) {
                cfg.emergencyInitiatorSoundProfile = new Configuration.SoundProfile(out.settingsInfo.emergencyInitiatorSoundProfile);
            }
            if (out.settingsInfo.emergencyReceiverSoundProfile != null) {
                cfg.emergencyReceiverSoundProfile = new Configuration.SoundProfile(out.settingsInfo.emergencyReceiverSoundProfile);
            }
        }

        // The array itself is stored, not a copy; when the key is missing the earlier templates
        // stay in place.
        if (out.messageTemplates != null) {
            cfg.messageTemplates = out.messageTemplates;
        }

        // A new ProvisionInfo is created each time the block is present, so cfg never keeps fields
        // of the old one.
        if (out.provisionInfo != null) {
            cfg.provisionInfo = new Configuration.ProvisionInfo();
            cfg.provisionInfo.configUrl = out.provisionInfo.configUrl;
            cfg.provisionInfo.deviceToken = out.provisionInfo.deviceToken;
        }

        // The oauth block follows the same rule: replaced whole when present, left untouched when
        // absent.
        if (out.oauthConfig != null) {
            cfg.oauthConfig = new Configuration.OauthConfig();
            cfg.oauthConfig.oauthUrl = out.oauthConfig.oauthUrl;
            cfg.oauthConfig.accessUrl = out.oauthConfig.accessUrl;
            cfg.oauthConfig.configUrl = out.oauthConfig.configUrl;
        }

        // A present qosInfo block replaces cfg.qosInfo whole; keys missing inside it become 0.
        if (out.qosInfo != null) {
            cfg.qosInfo = new Configuration.QosInfo();
            cfg.qosInfo.signalingToS = out.qosInfo.signalingToS;
            cfg.qosInfo.voiceToS = out.qosInfo.voiceToS;
            cfg.qosInfo.jitterBufferDuration = out.qosInfo.jitterBufferDuration;
        }

        // Null tells callers that no failure block was present and the copy ran to the end.
        return null;
    }

    /**
     * Parse the configuration downloaded from the configuration server
     * and store it in a local Java structure.
     *
     * @param cfg     Java data structure for storage of received details
     * @param jsonStr JSON ascii string received from the remote server
     * @return Reportable failure - null on success
     */
    WebserviceFailureResponse.Failure parseConfigurationFile(Configuration cfg, String jsonStr) {
        // Only JsonSyntaxException is caught here; any other exception, such as one from
        // unallocated feature key arrays in convert, goes up to the caller.
        try {
            if (jsonStr != null) {
                // Gson returns null for input holding no JSON value, which falls through to the
                // generic failure below.
                JsonConfiguration out = gson.fromJson(jsonStr, JsonConfiguration.class);

                if (out != null) {
                    // Returns null on success, or the server's failure, which convert has already
                    // passed to the error listener.
                    return convert(cfg, out);
                }
            } else {
                // A null input is logged and then handled like unparseable text by the generic
                // failure below.
                DebugLog.debug0(2, "parseConfigurationFile: NULL");
            }
        } catch (JsonSyntaxException ex) {
            DebugLog.exception(ex);
        }

        // Reached for null input, an empty parse result or a syntax error; each gets the same code
        // 0x7fff, with no details set.
        WebserviceFailureResponse.Failure failure = new WebserviceFailureResponse.Failure();
        failure.code = 0x7fff;
        errorListener.setFailure(failure);
        return failure;
    }

    //Java (web server) to JSON configuration structure
    public String asJsonString(Configuration cfg) {
        // Runs outside the try, so an exception while building the mirror, such as from a null
        // cfg, reaches the caller instead of being logged.
        JsonConfiguration out = convert(cfg);
        try {
            // Any failure inside Gson is logged and turned into a null return, so callers must
            // treat null as "could not serialize".
            return gson.toJson(out, JsonConfiguration.class);
        } catch (Exception e) {
            DebugLog.exception(e);
        }
        return null;
    }

    /**
     * Unlike the main parser, this method reports nothing to the error listener: null input, empty
     * input and any parse error all just return null.
     */
    public Configuration.ProvisionInfo parseProvisionConfigFile(String jsonConfig) {
        if (jsonConfig == null) {
            return null;
        }

        try {
            // Gson maps the JSON straight onto Configuration.ProvisionInfo, so its keys must match
            // that class's field names.
            return gson.fromJson(jsonConfig, Configuration.ProvisionInfo.class);
        } catch (Exception e) {
            DebugLog.exception(e);
        }

        return null;
    }

    /**
     * Writes the object with the same Gson instance; a null provisionInfo is passed on to Gson
     * unchanged, and any exception is logged and gives null.
     */
    public String asJsonString(Configuration.ProvisionInfo provisionInfo) {
        try {
            return gson.toJson(provisionInfo, Configuration.ProvisionInfo.class);
        } catch (Exception e) {
            DebugLog.exception(e);
        }
        return null;
    }

    /**
     * Builds a fresh Configuration instead of filling one supplied by the caller, and returns null
     * for null input, empty input, any exception or a failure response.
     */
    public Configuration parseConfigurationFile(String jsonConfig) {
        if (jsonConfig == null) {
            return null;
        }

        try {
            JsonConfiguration configurationFile = gson.fromJson(jsonConfig, JsonConfiguration.class);

            if (configurationFile != null) {
                Configuration cfg = new Configuration();
                // The new cfg must come with allocated feature key arrays, or the exception raised
                // in convert is caught below and gives null.
                WebserviceFailureResponse.Failure failure = convert(cfg, configurationFile);
                if (failure != null) {
                    // On a failure response the listener gets the failure object and the caller
                    // gets null, with no partial configuration returned.
                    errorListener.setFailure(failure);
                    return null;
                }
                return cfg;
            }
        } catch (Exception e) {
            // Every exception type is caught here, unlike the other parseConfigurationFile method,
            // which catches only syntax errors.
            DebugLog.exception(e);
        }

        return null;
    }

    /**
     * Builds the mirror that Gson will write; clientInfo, featureKeys and settingsInfo are always
     * created, while vpInfo, provisionInfo, oauthConfig, qosInfo and emergencyCall appear only
     * when cfg holds data for them.
     */
    private JsonConfiguration convert(Configuration cfg) {
        JsonConfiguration convert = new JsonConfiguration();
        convert.ENCODING = cfg.encoding;
        convert.PROTOCOL_VERSION = cfg.protocolVersion;
        convert.CONFIG_UPDATER_VERSION = cfg.configUpdaterVersion;

        convert.clientInfo = new ClientInfo();
        convert.clientInfo.USERNAME = cfg.username;
        convert.clientInfo.USERID = cfg.userId;
        convert.clientInfo.PASSWORD = cfg.password;
        convert.clientInfo.FIRSTNAME = cfg.firstname;
        convert.clientInfo.LASTNAME = cfg.lastname;
        convert.clientInfo.DEPARTMENTID = cfg.departmentId;
        convert.clientInfo.DEPARTMENT = cfg.department;
        convert.clientInfo.CUSTOMER = cfg.customer;
        // The int is written back as text, so -1 becomes "-1", which convert(cfg, out) reads back
        // as -1 and so round-trips unchanged.
        convert.clientInfo.USERTOKEN = Integer.toString(cfg.userToken);
        convert.clientInfo.SERVERNAME = cfg.serverName;
        convert.clientInfo.SERVERNAME_B = cfg.serverNameB;
        convert.clientInfo.SERVERPORT = Integer.toString(cfg.serverPort);
        convert.clientInfo.URL = cfg.serverUrl;
        convert.clientInfo.LISTURL = cfg.listUrl;
        convert.clientInfo.CONFIGURL = cfg.configUrl;
        convert.clientInfo.CUSTOMTILEURL = cfg.customTileUrl;
        convert.clientInfo.MAPVIEWURL = cfg.mapViewUrl;
        convert.clientInfo.GLOBALTOKEN = Integer.toString(cfg.globalToken);

        // If both values are null the vpInfo key is left out of the JSON entirely, rather than
        // written as a block of nulls.
        if ((cfg.certificate != null) || (cfg.certBundle != null)) {
            convert.vpInfo = new VpInfo();
            convert.vpInfo.CERTIFICATE = cfg.certificate;
            convert.vpInfo.CERTBUNDLE = cfg.certBundle;
        }

        // Created through its constructor, so when cfg has no arrays the output still carries the
        // field defaults, such as FK_CLIENT_DEBUG_FILTER 0x1f.
        convert.featureKeys = new FeatureKeys();
        // Reads the same fixed slots the parser writes, so the arrays need at least 22 boolean and
        // 7 int entries; the two arrays are checked for null separately.
        if (cfg.featureKeys != null) {
            convert.featureKeys.FK_REPORT_LOCATION = cfg.featureKeys[0];
            convert.featureKeys.FK_SHOW_MAP = cfg.featureKeys[1];
            convert.featureKeys.FK_ALLOW_USER_DEACTIVATE = cfg.featureKeys[2];
            convert.featureKeys.FK_ALLOW_LM_CONTACTS = cfg.featureKeys[3];
            convert.featureKeys.FK_ALLOW_LM_GROUPS = cfg.featureKeys[4];
            convert.featureKeys.FK_ENABLE_PM_STATS = cfg.featureKeys[5];
            convert.featureKeys.FK_ENABLE_ACT = cfg.featureKeys[6];
            convert.featureKeys.FK_MESSAGING = cfg.featureKeys[7];
            convert.featureKeys.FK_ALLOW_LOCATION_DISABLE = cfg.featureKeys[9];
            convert.featureKeys.FK_FORCE_DUTY_MODE = cfg.featureKeys[10];
            convert.featureKeys.FK_SHOW_CONTACTS = cfg.featureKeys[11];
            convert.featureKeys.FK_SHOW_GROUPS = cfg.featureKeys[12];
            convert.featureKeys.FK_SHOW_RECENT = cfg.featureKeys[13];
            convert.featureKeys.FK_SHOW_SETTINGS = cfg.featureKeys[14];
            convert.featureKeys.FK_SENT_MESSAGE_STATUS = cfg.featureKeys[15];
            convert.featureKeys.FK_ALLOW_VOICE_RECORD = cfg.featureKeys[16];
            convert.featureKeys.FK_ALLOW_REFRESH = cfg.featureKeys[17];
            convert.featureKeys.FK_ALLOW_DND = cfg.featureKeys[18];
            convert.featureKeys.FK_LOC_TRACKING_ENABLED = cfg.featureKeys[19];
            convert.featureKeys.FK_SEND_DEBUG_LOG = cfg.featureKeys[21];
        }
        if (cfg.featureKeyInts != null) {
            convert.featureKeys.FK_DEFAULT_VIEW = cfg.featureKeyInts[0];
            convert.featureKeys.FK_LOC_TRACKING_SAMPLE_PERIOD = cfg.featureKeyInts[1];
            convert.featureKeys.FK_LOC_TRACKING_REPORT_PERIOD = cfg.featureKeyInts[2];
            convert.featureKeys.FK_MESSAGE_PURGE_TIME = cfg.featureKeyInts[4];
            convert.featureKeys.FK_CLIENT_DEBUG_FILTER = cfg.featureKeyInts[5];
            convert.featureKeys.FK_CLIENT_SIDE_RECORDING = cfg.featureKeyInts[6];
        }

        // Every setting is copied into a new wrapper object so the mirror does not share these
        // parameters with cfg; the emergency sound profiles are wrapped even when cfg holds null
        // for them.
        convert.settingsInfo = new SettingsInfo();
        convert.settingsInfo.showAppOnPtt = new Configuration.BooleanParameter(cfg.showAppOnPtt);
        convert.settingsInfo.startOnPowerUp = new Configuration.BooleanParameter(cfg.startOnPowerUp);
        convert.settingsInfo.foregroundAppOnFlip = new Configuration.BooleanParameter(cfg.foregroundAppOnFlip);
        convert.settingsInfo.closeOnFlip = new Configuration.BooleanParameter(cfg.closeOnFlip);
        convert.settingsInfo.hideTabsInCall = new Configuration.BooleanParameter(cfg.hideTabsInCall);
        convert.settingsInfo.wholeScreenAsPtt = new Configuration.BooleanParameter(cfg.wholeScreenAsPtt);
        convert.settingsInfo.startCallWithSpeaker = new Configuration.BooleanParameter(cfg.startCallWithSpeaker);
        convert.settingsInfo.allowBluetooth = new Configuration.BooleanParameter(cfg.allowBluetooth);
        convert.settingsInfo.activateDndInSilentMode = new Configuration.BooleanParameter(cfg.activateDndInSilentMode);
        convert.settingsInfo.activateDndInVibrateMode = new Configuration.BooleanParameter(cfg.activateDndInVibrateMode);
        convert.settingsInfo.alertCallRingTime = new Configuration.IntParameter(cfg.alertCallRingTime);
        convert.settingsInfo.missedCallEndlessAlert = new Configuration.BooleanParameter(cfg.missedCallEndlessAlert);
        convert.settingsInfo.callPriority = new Configuration.IntParameter(cfg.callPriority);
        convert.settingsInfo.foregroundAppOnIncomingCall = new Configuration.BooleanParameter(cfg.foregroundAppOnIncomingCall);
        convert.settingsInfo.pttToggle = new Configuration.BooleanParameter(cfg.pttToggle);
        convert.settingsInfo.enableSurveillanceCall = new Configuration.BooleanParameter(cfg.enableSurveillanceCall);
        convert.settingsInfo.surveillanceCallBrightness = new Configuration.IntParameter(cfg.surveillanceCallBrightness);
        convert.settingsInfo.newMessageAlert = new Configuration.IntParameter(cfg.newMessageAlert);
        convert.settingsInfo.newMessageAlertTime = new Configuration.IntParameter(cfg.newMessageAlertTime);
        convert.settingsInfo.notifyForAllMissedCalls = new Configuration.BooleanParameter(cfg.notifyForAllMissedCalls);
        convert.settingsInfo.notifyForAllNewMessages = new Configuration.BooleanParameter(cfg.notifyForAllNewMessages);
        convert.settingsInfo.disableSoftPtt = new Configuration.BooleanParameter(cfg.disableSoftPtt);
        convert.settingsInfo.displayName = new Configuration.IntParameter(cfg.displayName);
        convert.settingsInfo.defaultCallee = new Configuration.StringParameter(cfg.defaultCallee);
        convert.settingsInfo.defaultCalleeType = new Configuration.IntParameter(cfg.defaultCalleeType);
        convert.settingsInfo.defaultCalleeId = new Configuration.IntParameter(cfg.defaultCalleeId);
        convert.settingsInfo.appSwitcher = new Configuration.StringParameter(cfg.appSwitcher);
        convert.settingsInfo.hideTabs = new Configuration.BooleanParameter(cfg.hideTabs);
        convert.settingsInfo.requestToTalkTarget = new Configuration.StringParameter(cfg.requestToTalkTarget);
        convert.settingsInfo.bluetoothAlwaysOn = new Configuration.BooleanParameter(cfg.bluetoothAlwaysOn);
        convert.settingsInfo.allowedScreenOrientations = new Configuration.IntParameter(cfg.allowedScreenOrientations);
        convert.settingsInfo.lockSplitScreenSlider = new Configuration.BooleanParameter(cfg.lockSplitScreenSlider);
        convert.settingsInfo.defaultSoundProfile = new Configuration.SoundProfile(cfg.defaultSoundProfile);
        convert.settingsInfo.headsetSoundProfile = new Configuration.SoundProfile(cfg.headsetSoundProfile);
        convert.settingsInfo.emergencyInitiatorSoundProfile = new Configuration.SoundProfile(cfg.emergencyInitiatorSoundProfile);
        convert.settingsInfo.emergencyReceiverSoundProfile = new Configuration.SoundProfile(cfg.emergencyReceiverSoundProfile);

        // The array is shared rather than copied; a null value stays null in the mirror.
        convert.messageTemplates = cfg.messageTemplates;

        if (cfg.provisionInfo != null) {
            convert.provisionInfo = new ProvisionInfo();
            convert.provisionInfo.configUrl = cfg.provisionInfo.configUrl;
            convert.provisionInfo.deviceToken = cfg.provisionInfo.deviceToken;
        }

        if (cfg.oauthConfig != null) {
            convert.oauthConfig = new OauthConfig();
            convert.oauthConfig.oauthUrl = cfg.oauthConfig.oauthUrl;
            convert.oauthConfig.accessUrl = cfg.oauthConfig.accessUrl;
            convert.oauthConfig.configUrl = cfg.oauthConfig.configUrl;
        }

        if (cfg.qosInfo != null) {
            convert.qosInfo = new QosInfo();
            convert.qosInfo.signalingToS = cfg.qosInfo.signalingToS;
            convert.qosInfo.voiceToS = cfg.qosInfo.voiceToS;
            convert.qosInfo.jitterBufferDuration = cfg.qosInfo.jitterBufferDuration;
        }

        // Must come after settingsInfo is created, because the emergency call block is nested
        // inside it; its parameters are shared with cfg by reference.
        if (cfg.emergencyCall != null) {
            convert.settingsInfo.emergencyCall = new EmergencyCall();
            convert.settingsInfo.emergencyCall.groupId = cfg.emergencyCall.groupId;
            convert.settingsInfo.emergencyCall.groupName = cfg.emergencyCall.groupName;
            convert.settingsInfo.emergencyCall.holdTimeStart = cfg.emergencyCall.holdTimeStart;
            convert.settingsInfo.emergencyCall.holdTimeCancel = cfg.emergencyCall.holdTimeCancel;
            convert.settingsInfo.emergencyCall.initiateCall = cfg.emergencyCall.initiateCall;
        }

        return convert;
    }
}
