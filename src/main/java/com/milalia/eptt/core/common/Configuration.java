/*
 * Holds the settings the client runs with: plain account and server fields, plus many settings
 * wrapped in versioned parameter objects that carry a version number, a show flag and a typed use
 * value. The constructor fills every parameter and all four sound profiles with defaults at
 * version 0, along with default feature flag and feature value arrays. copyWithVersionCompare
 * merges another Configuration into this one. Plain fields are overwritten, while each versioned
 * parameter takes the other side's values only when its version is strictly higher. This object
 * must come from the constructor first, so that its parameters exist before a merge. isValid then
 * checks that the fields needed to reach a server are present.
 */
package com.milalia.eptt.core.common;

/**
 * holds all info to run eptt user interface
 * members are public for direct access from other classes
 */
public final class Configuration {

    /**
     * Integer codes grouped by name prefix; the same number recurs across groups (1 is both a
     * portrait orientation and the PTT priority), so compare a code only against constants of its
     * own group.
     */
    public static final int ALLOWED_SCREEN_ORIENTATION_PORTRAIT = 1;
    public static final int ALLOWED_SCREEN_ORIENTATION_LANDSCAPE = 2;

    public static final int CALL_PRIORITY_NONE = 0;
    public static final int CALL_PRIORITY_PTT = 1;
    public static final int CALL_PRIORITY_VOICE = 2;
    public static final int CALL_PRIORITY_CURRENT = 3;

    /**
     * Display-name codes do not follow declaration order: USERNAME is 0 and FIRST_ONLY is 4, so
     * never derive a code from its position in this list.
     */
    public static final int DISPLAY_NAME_FIRST_ONLY = 4;
    public static final int DISPLAY_NAME_FIRST_SPACE_LAST = 1;
    public static final int DISPLAY_NAME_LAST_COMMA_FIRST = 2;
    public static final int DISPLAY_NAME_LAST_ONLY = 3;
    public static final int DISPLAY_NAME_USERNAME = 0;

    public static final int EMERGENCY_CALL_VISUAL_ELEMENT_BACKGROUND = 2;
    public static final int EMERGENCY_CALL_VISUAL_ELEMENT_NONE = 0;
    public static final int EMERGENCY_CALL_VISUAL_ELEMENT_STATUS_BAR = 1;

    /**
     * Headset codes run from 0 to 5, with NONE as the highest value, 5; the sound profile defaults
     * in the constructor use that number as a literal.
     */
    public static final int HEADSET_TYPE_BLUETOOTH_LE = 4;
    public static final int HEADSET_TYPE_BLUETOOTH_SPP = 3;
    public static final int HEADSET_TYPE_DELAY = 2;
    public static final int HEADSET_TYPE_NONE = 5;
    public static final int HEADSET_TYPE_TOGGLE = 0;
    public static final int HEADSET_TYPE_TWO_PULSE = 1;

    public static final int NEW_MESSAGE_ALERT_CUSTOM = 2;
    public static final int NEW_MESSAGE_ALERT_DEFAULT = 0;
    public static final int NEW_MESSAGE_ALERT_ESCHAT = 1;


    /**
     * Plain holder of three URLs. copyWithVersionCompare copies it field by field into a new
     * instance, so the merged Configuration never shares this object with its source.
     */
    public static class OauthConfig {
        public String oauthUrl = null;
        public String accessUrl = null;
        public String configUrl = null;
    }

    /**
     * Holder with no version tracking; copyWithVersionCompare never touches provisionInfo, so
     * whatever this object holds survives a merge unchanged.
     */
    public static class ProvisionInfo {
        public String configUrl = null;
        public String deviceToken = null;
    }

    /**
     * Base of the versioned settings. version decides whether a merge replaces the values, with
     * only a strictly higher version winning. show is carried along with it, and each subclass
     * adds a typed use value.
     */
    public static class Parameter {
        public int version;
        public boolean show;

        /**
         * Copying from null leaves version 0 and show false, the Java field defaults, instead of
         * throwing. These constructors are package-private, so only subclasses and code in this
         * package build Parameters directly.
         */
        Parameter(Parameter parameterToCopy){
            if (parameterToCopy != null){
                version = parameterToCopy.version;
                show = parameterToCopy.show;
            }
        }

        Parameter(int version, boolean show){
            this.version = version;
            this.show = show;
        }

        @Override
        public String toString(){
            // Formats as version then show; for example, version 3 with show true gives "3 /
            // true", and subclasses append their use value.
            return version + " / " + this.show;
        }
    }

    /**
     * Versioned setting with a boolean use value.
     */
    public static class BooleanParameter extends Parameter{
        public boolean use;

        // Normal constructor
        public BooleanParameter(int version, boolean show, boolean use){
            super(version, show);
            this.use = use;
        }

        // Object copy constructor
        public BooleanParameter(BooleanParameter parameterToCopy){
            // A null source yields version 0, show false and use false rather than an exception;
            // this lets the SoundProfile copy constructor copy profiles that have unset
            // parameters.
            super(parameterToCopy);
            if (parameterToCopy != null){
                this.use = parameterToCopy.use;
            }
        }

        void copyWithVersionCompare(BooleanParameter parameterToCopy){
            // Replaces version, show and use together only when the source is non-null and its
            // version is strictly greater. With this object at version 2, a source at 3 is copied,
            // while a source at 2 or 0 is ignored. Equal versions therefore never overwrite, even
            // if their values differ.
            if (parameterToCopy != null && parameterToCopy.version > this.version){
                this.version = parameterToCopy.version;
                this.show = parameterToCopy.show;
                this.use = parameterToCopy.use;
            }
        }

        @Override
        public String toString() {
            // Adds the use value, giving for example "3 / true / false".
            return super.toString() + " / " + this.use;
        }
    }

    /**
     * Versioned setting with an int use value; it follows the same copy and merge rules as
     * BooleanParameter.
     */
    public static class IntParameter extends Parameter{
        public int use;

        // Normal constructor
        public IntParameter(int version, boolean show, int use){
            super(version, show);
            this.use = use;
        }

        // Object copy constructor
        public IntParameter(IntParameter parameterToCopy){
            // A null source leaves use at 0.
            super(parameterToCopy);
            if (parameterToCopy != null){
                this.use = parameterToCopy.use;
            }
        }

        void copyWithVersionCompare(IntParameter parameterToCopy){
            // Same strictly-newer rule: a source at version 5 over this object at version 4
            // replaces all three fields, while version 4 or lower leaves this object untouched.
            if (parameterToCopy != null && parameterToCopy.version > this.version){
                this.version = parameterToCopy.version;
                this.show = parameterToCopy.show;
                this.use = parameterToCopy.use;
            }
        }

        @Override
        public String toString() {
            return super.toString() + " / " + this.use;
        }
    }

    /**
     * Versioned setting with a String use value. Both the copy constructor and the merge share the
     * source's String reference.
     */
    public static class StringParameter extends Parameter{
        public String use;

        // Normal constructor
        public StringParameter(int version, boolean show, String use){
            super(version, show);
            this.use = use;
        }

        // Object copy constructor
        public StringParameter(StringParameter parameterToCopy){
            // A null source leaves use null rather than empty, so toString then prints "0 / false
            // / null".
            super(parameterToCopy);
            if (parameterToCopy != null){
                this.use = parameterToCopy.use;
            }
        }

        void copyWithVersionCompare(StringParameter parameterToCopy){
            // Same rule; a newer source whose use is null replaces a non-null value here with
            // null.
            if (parameterToCopy != null && parameterToCopy.version > this.version){
                this.version = parameterToCopy.version;
                this.show = parameterToCopy.show;
                this.use = parameterToCopy.use;
            }
        }

        @Override
        public String toString() {
            return super.toString() + " / " + this.use;
        }
    }

    /**
     * Bundle of audio and alert settings, each one a versioned parameter, plus a show flag that
     * has no version.
     */
    public static final class SoundProfile {
        public boolean show;
        // Sound
        public IntParameter callVolume;
        public BooleanParameter ringOnIncomingCall;
        public BooleanParameter vibrateOnIncomingCall;
        // Sound Advanced
        public BooleanParameter wakeLock;
        public IntParameter headsetType;
        public BooleanParameter playGrantTone;
        public BooleanParameter vibrateOnGrant;
        public BooleanParameter playTakenTone;
        public BooleanParameter playCallLostTone;
        public BooleanParameter playDenyTone;
        public BooleanParameter playRevokeTone;
        public BooleanParameter playBusyBonk;
        public BooleanParameter playIdleTone;
        public IntParameter coloredElement;
        public BooleanParameter flashVisualElement;
        public BooleanParameter blinkLed;
        public BooleanParameter blankScreen;
        public IntParameter toneGain;
        public IntParameter volumeBoost;
        public IntParameter ringGain;

        /**
         * Leaves every parameter null, so the caller must assign all of them first.
         * copyWithVersionCompare calls a method on each field and would throw NullPointerException
         * on a null one. The Configuration constructor fills all four profiles this way.
         */
        SoundProfile() {}

        /**
         * Deep copy: every parameter becomes a new object, so changing the copy leaves the source
         * unchanged. The source itself must be non-null. A null parameter inside it becomes a
         * default-valued parameter rather than null.
         */
        public SoundProfile(SoundProfile soundProfileToCopy) {
            this.show = soundProfileToCopy.show;
            // Sound
            callVolume = new IntParameter(soundProfileToCopy.callVolume);
            ringOnIncomingCall = new BooleanParameter(soundProfileToCopy.ringOnIncomingCall);
            vibrateOnIncomingCall = new BooleanParameter(soundProfileToCopy.vibrateOnIncomingCall);
            // Sound Advanced
            toneGain = new IntParameter(soundProfileToCopy.toneGain);
            playGrantTone = new BooleanParameter(soundProfileToCopy.playGrantTone);
            vibrateOnGrant = new BooleanParameter(soundProfileToCopy.vibrateOnGrant);
            playTakenTone = new BooleanParameter(soundProfileToCopy.playTakenTone);
            playIdleTone = new BooleanParameter(soundProfileToCopy.playIdleTone);
            playDenyTone = new BooleanParameter(soundProfileToCopy.playDenyTone);
            playRevokeTone = new BooleanParameter(soundProfileToCopy.playRevokeTone);
            playCallLostTone = new BooleanParameter(soundProfileToCopy.playCallLostTone);
            playBusyBonk = new BooleanParameter(soundProfileToCopy.playBusyBonk);
            headsetType = new IntParameter(soundProfileToCopy.headsetType);
            wakeLock = new BooleanParameter(soundProfileToCopy.wakeLock);
            coloredElement = new IntParameter(soundProfileToCopy.coloredElement);
            flashVisualElement = new BooleanParameter(soundProfileToCopy.flashVisualElement);
            blinkLed = new BooleanParameter(soundProfileToCopy.blinkLed);
            blankScreen = new BooleanParameter(soundProfileToCopy.blankScreen);
            volumeBoost = new IntParameter(soundProfileToCopy.volumeBoost);
            ringGain = new IntParameter(soundProfileToCopy.ringGain);
        }

        // Copies show, then each parameter whose version is newer
        void copyWithVersionCompare(SoundProfile soundProfileToCopy) {
            // show has no version, so it is always taken from the source. Every parameter here
            // must be non-null. A null parameter in the source is skipped by that parameter's own
            // null check.
            this.show = soundProfileToCopy.show;
            callVolume.copyWithVersionCompare(soundProfileToCopy.callVolume);
            ringOnIncomingCall.copyWithVersionCompare(soundProfileToCopy.ringOnIncomingCall);
            vibrateOnIncomingCall.copyWithVersionCompare(soundProfileToCopy.vibrateOnIncomingCall);
            toneGain.copyWithVersionCompare(soundProfileToCopy.toneGain);
            playGrantTone.copyWithVersionCompare(soundProfileToCopy.playGrantTone);
            vibrateOnGrant.copyWithVersionCompare(soundProfileToCopy.vibrateOnGrant);
            playTakenTone.copyWithVersionCompare(soundProfileToCopy.playTakenTone);
            playIdleTone.copyWithVersionCompare(soundProfileToCopy.playIdleTone);
            playDenyTone.copyWithVersionCompare(soundProfileToCopy.playDenyTone);
            playRevokeTone.copyWithVersionCompare(soundProfileToCopy.playRevokeTone);
            playCallLostTone.copyWithVersionCompare(soundProfileToCopy.playCallLostTone);
            playBusyBonk.copyWithVersionCompare(soundProfileToCopy.playBusyBonk);
            headsetType.copyWithVersionCompare(soundProfileToCopy.headsetType);
            wakeLock.copyWithVersionCompare(soundProfileToCopy.wakeLock);
            coloredElement.copyWithVersionCompare(soundProfileToCopy.coloredElement);
            flashVisualElement.copyWithVersionCompare(soundProfileToCopy.flashVisualElement);
            blinkLed.copyWithVersionCompare(soundProfileToCopy.blinkLed);
            blankScreen.copyWithVersionCompare(soundProfileToCopy.blankScreen);
            volumeBoost.copyWithVersionCompare(soundProfileToCopy.volumeBoost);
            ringGain.copyWithVersionCompare(soundProfileToCopy.ringGain);
        }

        @Override
        public String toString() {
            // One "name: value" line per field, each value produced by the parameter's toString,
            // so a line reads like "callVolume: 0 / true / 25". A null parameter prints as "null".
            return  "Show: " + show + "\n" +
                    "callVolume: " + callVolume + "\n" +
                    "ringOnIncomingCall: " + ringOnIncomingCall + "\n" +
                    "vibrateOnIncomingCall: " + vibrateOnIncomingCall + "\n" +
                    "toneGain: " + toneGain + "\n" +
                    "playGrantTone: " + playGrantTone + "\n" +
                    "vibrateOnGrant: " + vibrateOnGrant + "\n" +
                    "playTakenTone: " + playTakenTone + "\n" +
                    "playIdleTone: " + playIdleTone + "\n" +
                    "playDenyTone: " + playDenyTone + "\n" +
                    "playRevokeTone: " + playRevokeTone + "\n" +
                    "playCallLostTone: " + playCallLostTone + "\n" +
                    "playBusyBonk: " + playBusyBonk + "\n" +
                    "headsetType: " + headsetType + "\n" +
                    "wakeLock: " + wakeLock + "\n" +
                    "coloredElement: " + coloredElement + "\n" +
                    "flashVisualElement: " + flashVisualElement + "\n" +
                    "blinkLed: " + blinkLed + "\n" +
                    "blankScreen: " + blankScreen + "\n" +
                    "volumeBoost: " + volumeBoost + "\n" +
                    "ringGain: " + ringGain + "\n";
        }
    }


    /**
     * Network settings with no versions. copyWithVersionCompare overwrites all three at once when
     * the source has a QosInfo, and otherwise keeps these values.
     */
    public static final class QosInfo {
        public int signalingToS = 0; // Type of service for signaling
        public int voiceToS = 0; // Type of service for voice
        public int jitterBufferDuration = 320;
    }

    /**
     * Versioned settings created at version 0 by field initializers, so a new instance already has
     * every parameter set. copyWithVersionCompare creates one here only when the source has one.
     */
    public static final class EmergencyCall {
        public IntParameter groupId = new IntParameter(0, false, 0);
        public StringParameter groupName = new StringParameter(0, false, "");
        public IntParameter holdTimeStart = new IntParameter(0,false,  3000);
        public IntParameter holdTimeCancel = new IntParameter(0, false, 3000);
        public BooleanParameter initiateCall = new BooleanParameter(
                0, false, true);
    }

    /**
     * These start null. The constructor replaces featureKeys and featureKeyInts, while
     * provisionInfo, oauthConfig, emergencyCall and qosInfo stay null until assigned or merged
     * from a source that has them.
     */
    public String certificate = null;
    public String certBundle = null;
    public String[] messageTemplates = null;
    /**
     * copyWithVersionCompare copies exactly 22 flags and 7 ints, so these arrays, here and in any
     * source, must be at least that long.
     */
    public boolean[] featureKeys = null;
    public int[] featureKeyInts = null;
    public ProvisionInfo provisionInfo = null;
    public OauthConfig oauthConfig = null;
    public EmergencyCall emergencyCall = null;
    public QosInfo qosInfo = null;
    public String platformUserTunables = null;
    public String customer;
    public String department;
    /**
     * Overwritten by every merge, even when the source holds null.
     */
    public String encoding = "iso-latin-1";
    public String lastname;
    public String firstname;
    public String password;
    public String username;
    public String configUrl;
    public String serverNameB;
    public String serverName;
    /**
     * isValid with checkTokens set requires both globalToken and userToken to be above 0.
     */
    public int globalToken;
    public String listUrl;
    public String serverUrl;
    /**
     * isValid treats 0 as an unset port.
     */
    public int serverPort;
    public int userToken;
    public String customTileUrl;
    public String mapViewUrl;
    public int configUpdaterVersion;
    public int departmentId;
    public int protocolVersion;
    /**
     * Checked only when isValid is called with checkUserId set, where 0 counts as unset.
     */
    public int userId;
    /**
     * Every versioned setting from here on is created by the constructor at version 0. Each must
     * stay non-null, because copyWithVersionCompare calls methods on it.
     */
    public BooleanParameter showAppOnPtt;
    public BooleanParameter startOnPowerUp;
    public BooleanParameter foregroundAppOnFlip;
    public BooleanParameter closeOnFlip;
    public BooleanParameter hideTabsInCall;
    public BooleanParameter wholeScreenAsPtt;
    public BooleanParameter startCallWithSpeaker;
    public BooleanParameter allowBluetooth;
    public BooleanParameter activateDndInSilentMode;
    public BooleanParameter activateDndInVibrateMode;
    public IntParameter alertCallRingTime;
    public BooleanParameter missedCallEndlessAlert;
    public IntParameter callPriority;
    public BooleanParameter foregroundAppOnIncomingCall;
    public BooleanParameter pttToggle;
    public BooleanParameter enableSurveillanceCall;
    public IntParameter surveillanceCallBrightness;
    public IntParameter newMessageAlert;
    public IntParameter newMessageAlertTime;
    public BooleanParameter notifyForAllMissedCalls;
    public BooleanParameter notifyForAllNewMessages;
    public BooleanParameter disableSoftPtt;
    public IntParameter displayName;
    /**
     * These three parameters are merged as one unit in copyWithVersionCompare.
     */
    public StringParameter defaultCallee;
    public IntParameter defaultCalleeType;
    public IntParameter defaultCalleeId;
    public StringParameter appSwitcher;
    public BooleanParameter hideTabs;
    public StringParameter requestToTalkTarget;
    public BooleanParameter bluetoothAlwaysOn;
    public IntParameter allowedScreenOrientations;
    public BooleanParameter lockSplitScreenSlider;
    /**
     * The four profiles are filled by the constructor and merged one field at a time.
     */
    public SoundProfile defaultSoundProfile;
    public SoundProfile headsetSoundProfile;
    public SoundProfile emergencyInitiatorSoundProfile;
    public SoundProfile emergencyReceiverSoundProfile;


    /**
     * Builds the default state that every merge starts from: fixed-size feature arrays, plus every
     * versioned parameter and sound profile at version 0.
     */
    public Configuration(){
        // default feature flags
        featureKeys = new boolean[22];
        // The array length 22 must stay at least 22, the count copyWithVersionCompare copies from
        // each source.
        featureKeys[0] = true;
        featureKeys[1] = true;
        featureKeys[2] = true;
        featureKeys[3] = true;
        featureKeys[4] = true;
        featureKeys[5] = false;
        featureKeys[6] = false;
        featureKeys[7] = true;
        featureKeys[9] = false;
        featureKeys[10] = false;
        featureKeys[11] = true;
        featureKeys[12] = true;
        featureKeys[13] = true;
        featureKeys[14] = true;
        featureKeys[15] = false;
        featureKeys[16] = false;
        featureKeys[17] = true;
        featureKeys[18] = true;
        featureKeys[19] = false;
        featureKeys[21] = false;

        // default feature values
        featureKeyInts = new int[7];
        // The array length 7 must stay at least 7, the count copyWithVersionCompare copies from
        // each source.
        featureKeyInts[0] = 0;
        featureKeyInts[1] = 255;
        featureKeyInts[2] = 10;
        featureKeyInts[4] = 0;
        featureKeyInts[5] = 31;
        featureKeyInts[6] = 0;

        // all parameters start at version 0 so any received version replaces them

        this.showAppOnPtt = new BooleanParameter(0, true, true);
        // Arguments are version, show, use. startOnPowerUp is one of only four top-level settings
        // created with show false; the others are displayName, appSwitcher and
        // requestToTalkTarget.
        this.startOnPowerUp = new BooleanParameter(0, false, true);
        this.foregroundAppOnFlip = new BooleanParameter(0, true, true);
        this.closeOnFlip = new BooleanParameter(0, true, false);
        this.hideTabsInCall = new BooleanParameter(0, true, false);
        this.wholeScreenAsPtt = new BooleanParameter(0, true, false);
        this.startCallWithSpeaker = new BooleanParameter(0, true, true);
        this.allowBluetooth = new BooleanParameter(0, true, false);
        this.activateDndInSilentMode = new BooleanParameter(0, true, false);
        this.activateDndInVibrateMode = new BooleanParameter(0, true, false);
        this.alertCallRingTime = new IntParameter(0, true, 30);
        this.missedCallEndlessAlert = new BooleanParameter(0, true, false);
        // The default 2 equals CALL_PRIORITY_VOICE.
        this.callPriority = new IntParameter(0, true, 2);
        this.foregroundAppOnIncomingCall = new BooleanParameter(0, true, true);
        this.pttToggle = new BooleanParameter(0, true, false);
        this.enableSurveillanceCall = new BooleanParameter(0, true, false);
        this.surveillanceCallBrightness = new IntParameter(0, true, 50);
        // The default 0 equals NEW_MESSAGE_ALERT_DEFAULT.
        this.newMessageAlert = new IntParameter(0, true, 0);
        this.newMessageAlertTime = new IntParameter(0, true, 1);
        this.notifyForAllMissedCalls = new BooleanParameter(0, true, true);
        this.notifyForAllNewMessages = new BooleanParameter(0, true, true);
        this.disableSoftPtt = new BooleanParameter(0, true, false);
        // The default 0 equals DISPLAY_NAME_USERNAME.
        this.displayName = new IntParameter(0, false, 0);
        this.defaultCallee = new StringParameter(0, true, "");
        this.defaultCalleeType = new IntParameter(0, true, 0);
        this.defaultCalleeId = new IntParameter(0, true, 0);
        this.appSwitcher = new StringParameter(0, false, "");
        this.hideTabs = new BooleanParameter(0, true, false);
        this.requestToTalkTarget = new StringParameter(0, false, "");
        this.bluetoothAlwaysOn = new BooleanParameter(0, true, false);
        // The default 1 equals ALLOWED_SCREEN_ORIENTATION_PORTRAIT.
        this.allowedScreenOrientations = new IntParameter(0, true, 1);
        this.lockSplitScreenSlider = new BooleanParameter(0, true, true);
        // All four profiles share one set of defaults except where noted below. In each profile,
        // coloredElement, flashVisualElement, blinkLed and blankScreen are created with show
        // false.
        this.defaultSoundProfile = new SoundProfile();
        defaultSoundProfile.show = true;
        this.defaultSoundProfile.callVolume = new IntParameter(0, true, 25);
        this.defaultSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, true);
        this.defaultSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
        this.defaultSoundProfile.toneGain = new IntParameter(0, true, 100);
        this.defaultSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
        this.defaultSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
        this.defaultSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
        this.defaultSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
        this.defaultSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
        this.defaultSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
        this.defaultSoundProfile.playCallLostTone = new BooleanParameter(0, true, false);
        this.defaultSoundProfile.playBusyBonk = new BooleanParameter(0, true, false);
        // The default 5 equals HEADSET_TYPE_NONE.
        this.defaultSoundProfile.headsetType = new IntParameter(0, true, 5);
        this.defaultSoundProfile.wakeLock = new BooleanParameter(0, true, true);
        this.defaultSoundProfile.coloredElement = new IntParameter(0, false, 1);
        this.defaultSoundProfile.flashVisualElement = new BooleanParameter(0, false,true);
        this.defaultSoundProfile.blinkLed = new BooleanParameter(0, false, true);
        this.defaultSoundProfile.blankScreen = new BooleanParameter(0, false, false);
        this.defaultSoundProfile.volumeBoost = new IntParameter(0, true, 0);
        this.defaultSoundProfile.ringGain = new IntParameter(0, true, 100);

        // Differs from the default profile only in toneGain and ringGain, which are 50 here
        // instead of 100.
        headsetSoundProfile = new SoundProfile();
        headsetSoundProfile.show = true;
        this.headsetSoundProfile.callVolume = new IntParameter(0, true, 25);
        this.headsetSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, true);
        this.headsetSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
        this.headsetSoundProfile.toneGain = new IntParameter(0, true, 50);
        this.headsetSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
        this.headsetSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
        this.headsetSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
        this.headsetSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
        this.headsetSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
        this.headsetSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
        this.headsetSoundProfile.playCallLostTone = new BooleanParameter(0, true, false);
        this.headsetSoundProfile.playBusyBonk = new BooleanParameter(0, true, false);
        this.headsetSoundProfile.headsetType = new IntParameter(0, true, 5);
        this.headsetSoundProfile.wakeLock = new BooleanParameter(0, true, true);
        this.headsetSoundProfile.coloredElement = new IntParameter(0, false, 1);
        this.headsetSoundProfile.flashVisualElement = new BooleanParameter(0, false,true);
        this.headsetSoundProfile.blinkLed = new BooleanParameter(0, false, true);
        this.headsetSoundProfile.blankScreen = new BooleanParameter(0, false, false);
        this.headsetSoundProfile.volumeBoost = new IntParameter(0, true, 0);
        this.headsetSoundProfile.ringGain = new IntParameter(0, true, 50);

        // Differs from the default profile only in playCallLostTone, which is true here.
        this.emergencyInitiatorSoundProfile = new SoundProfile();
        this.emergencyInitiatorSoundProfile.show = true;
        this.emergencyInitiatorSoundProfile.callVolume = new IntParameter(0, true, 25);
        this.emergencyInitiatorSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, true);
        this.emergencyInitiatorSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
        this.emergencyInitiatorSoundProfile.toneGain = new IntParameter(0, true, 100);
        this.emergencyInitiatorSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
        this.emergencyInitiatorSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
        this.emergencyInitiatorSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
        this.emergencyInitiatorSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
        this.emergencyInitiatorSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
        this.emergencyInitiatorSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
        this.emergencyInitiatorSoundProfile.playCallLostTone = new BooleanParameter(0, true, true);
        this.emergencyInitiatorSoundProfile.playBusyBonk = new BooleanParameter(0, true, false);
        this.emergencyInitiatorSoundProfile.headsetType = new IntParameter(0, true, 5);
        this.emergencyInitiatorSoundProfile.wakeLock = new BooleanParameter(0, true, true);
        this.emergencyInitiatorSoundProfile.coloredElement = new IntParameter(0, false, 1);
        this.emergencyInitiatorSoundProfile.flashVisualElement = new BooleanParameter(0, false,true);
        this.emergencyInitiatorSoundProfile.blinkLed = new BooleanParameter(0, false, true);
        this.emergencyInitiatorSoundProfile.blankScreen = new BooleanParameter(0, false, false);
        this.emergencyInitiatorSoundProfile.volumeBoost = new IntParameter(0, true, 0);
        this.emergencyInitiatorSoundProfile.ringGain = new IntParameter(0, true, 100);

        // Same values as the emergency initiator profile.
        this.emergencyReceiverSoundProfile = new SoundProfile();
        this.emergencyReceiverSoundProfile.show = true;
        this.emergencyReceiverSoundProfile.callVolume = new IntParameter(0, true, 25);
        this.emergencyReceiverSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, true);
        this.emergencyReceiverSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
        this.emergencyReceiverSoundProfile.toneGain = new IntParameter(0, true, 100);
        this.emergencyReceiverSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
        this.emergencyReceiverSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
        this.emergencyReceiverSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
        this.emergencyReceiverSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
        this.emergencyReceiverSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
        this.emergencyReceiverSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
        this.emergencyReceiverSoundProfile.playCallLostTone = new BooleanParameter(0, true, true);
        this.emergencyReceiverSoundProfile.playBusyBonk = new BooleanParameter(0, true, false);
        this.emergencyReceiverSoundProfile.headsetType = new IntParameter(0, true, 5);
        this.emergencyReceiverSoundProfile.wakeLock = new BooleanParameter(0, true, true);
        this.emergencyReceiverSoundProfile.coloredElement = new IntParameter(0, false, 1);
        this.emergencyReceiverSoundProfile.flashVisualElement = new BooleanParameter(0, false,true);
        this.emergencyReceiverSoundProfile.blinkLed = new BooleanParameter(0, false, true);
        this.emergencyReceiverSoundProfile.blankScreen = new BooleanParameter(0, false, false);
        this.emergencyReceiverSoundProfile.volumeBoost = new IntParameter(0, true, 0);
        this.emergencyReceiverSoundProfile.ringGain = new IntParameter(0, true, 100);

        // Non-null placeholder. copyWithVersionCompare copies listUrl only when the source's value
        // is non-null, so this value stays until a merge supplies one.
        this.listUrl = "HACK";
    }

    /**
     * Merges otherConfig into this object, which must have been built by the constructor.
     * otherConfig must be non-null, with every versioned parameter and sound profile non-null and
     * feature arrays of at least 22 and 7 entries. Otherwise a NullPointerException or
     * IndexOutOfBoundsException is thrown partway through, leaving this object partly merged.
     */
    public void copyWithVersionCompare(Configuration otherConfig){
        // Account and server fields have no version. Each is overwritten, null and 0 included, so
        // merging a source that lacks them blanks them here.
        this.encoding = otherConfig.encoding;
        this.username = otherConfig.username;
        this.userId = otherConfig.userId;
        this.password = otherConfig.password;
        this.firstname = otherConfig.firstname;
        this.lastname = otherConfig.lastname;
        this.departmentId = otherConfig.departmentId;
        this.department = otherConfig.department;
        this.customer = otherConfig.customer;
        this.userToken = otherConfig.userToken;
        this.serverName = otherConfig.serverName;
        this.serverNameB = otherConfig.serverNameB;
        this.serverPort = otherConfig.serverPort;
        this.serverUrl = otherConfig.serverUrl;
        // listUrl is the only plain field that keeps its current value when the source's value is
        // null.
        if (otherConfig.listUrl != null) {
            this.listUrl = otherConfig.listUrl;
        }
        this.configUrl = otherConfig.configUrl;
        this.customTileUrl = otherConfig.customTileUrl;
        this.mapViewUrl = otherConfig.mapViewUrl;
        this.protocolVersion = otherConfig.protocolVersion;
        this.configUpdaterVersion = otherConfig.configUpdaterVersion;
        this.globalToken = otherConfig.globalToken;
        this.certificate = otherConfig.certificate;
        this.certBundle = otherConfig.certBundle;

        // Overwrites the existing arrays in place rather than replacing them, so any code holding
        // these array references sees the new values.
        System.arraycopy(otherConfig.featureKeys, 0, featureKeys, 0, 22);
        System.arraycopy(otherConfig.featureKeyInts, 0, featureKeyInts, 0, 7);

        // A source without OAuth settings leaves this object's current ones in place; otherwise a
        // fresh copy replaces them.
        if (otherConfig.oauthConfig != null){
            this.oauthConfig = new OauthConfig();
            this.oauthConfig.oauthUrl = otherConfig.oauthConfig.oauthUrl;
            this.oauthConfig.accessUrl = otherConfig.oauthConfig.accessUrl;
            this.oauthConfig.configUrl = otherConfig.oauthConfig.configUrl;
        }

        // Each parameter follows the strictly-newer rule on its own. For example, showAppOnPtt at
        // version 0 here takes a source at version 1 but not one at version 0.
        this.showAppOnPtt.copyWithVersionCompare(otherConfig.showAppOnPtt);
        this.startOnPowerUp.copyWithVersionCompare(otherConfig.startOnPowerUp);
        this.foregroundAppOnFlip.copyWithVersionCompare(otherConfig.foregroundAppOnFlip);
        this.closeOnFlip.copyWithVersionCompare(otherConfig.closeOnFlip);
        this.hideTabsInCall.copyWithVersionCompare(otherConfig.hideTabsInCall);
        this.wholeScreenAsPtt.copyWithVersionCompare(otherConfig.wholeScreenAsPtt);
        this.startCallWithSpeaker.copyWithVersionCompare(otherConfig.startCallWithSpeaker);
        this.allowBluetooth.copyWithVersionCompare(otherConfig.allowBluetooth);
        this.activateDndInSilentMode.copyWithVersionCompare(otherConfig.activateDndInSilentMode);
        this.activateDndInVibrateMode.copyWithVersionCompare(otherConfig.activateDndInVibrateMode);
        this.alertCallRingTime.copyWithVersionCompare(otherConfig.alertCallRingTime);
        this.missedCallEndlessAlert.copyWithVersionCompare(otherConfig.missedCallEndlessAlert);
        this.callPriority.copyWithVersionCompare(otherConfig.callPriority);
        this.foregroundAppOnIncomingCall.copyWithVersionCompare(otherConfig.foregroundAppOnIncomingCall);
        this.pttToggle.copyWithVersionCompare(otherConfig.pttToggle);
        this.enableSurveillanceCall.copyWithVersionCompare(otherConfig.enableSurveillanceCall);
        this.surveillanceCallBrightness.copyWithVersionCompare(otherConfig.surveillanceCallBrightness);
        this.newMessageAlert.copyWithVersionCompare(otherConfig.newMessageAlert);
        this.newMessageAlertTime.copyWithVersionCompare(otherConfig.newMessageAlertTime);
        this.notifyForAllMissedCalls.copyWithVersionCompare(otherConfig.notifyForAllMissedCalls);
        this.notifyForAllNewMessages.copyWithVersionCompare(otherConfig.notifyForAllNewMessages);
        this.disableSoftPtt.copyWithVersionCompare(otherConfig.disableSoftPtt);
        this.displayName.copyWithVersionCompare(otherConfig.displayName);

        // The three default-callee parameters move together: if any one is newer, all three are
        // copied, including any whose version is equal or lower. For example, versions 2/2/2 here
        // and 3/1/1 in the source end as 3/1/1.
        if (otherConfig.defaultCallee.version > this.defaultCallee.version
                || otherConfig.defaultCalleeType.version > this.defaultCalleeType.version
                || otherConfig.defaultCalleeId.version > this.defaultCalleeId.version){
            this.defaultCallee.show = otherConfig.defaultCallee.show;
            this.defaultCallee.use = otherConfig.defaultCallee.use;
            this.defaultCallee.version = otherConfig.defaultCallee.version;
            this.defaultCalleeType.show = otherConfig.defaultCalleeType.show;
            this.defaultCalleeType.use = otherConfig.defaultCalleeType.use;
            this.defaultCalleeType.version = otherConfig.defaultCalleeType.version;
            this.defaultCalleeId.show = otherConfig.defaultCalleeId.show;
            this.defaultCalleeId.use = otherConfig.defaultCalleeId.use;
            this.defaultCalleeId.version = otherConfig.defaultCalleeId.version;
        }

        this.appSwitcher.copyWithVersionCompare(otherConfig.appSwitcher);
        this.hideTabs.copyWithVersionCompare(otherConfig.hideTabs);
        this.requestToTalkTarget.copyWithVersionCompare(otherConfig.requestToTalkTarget);
        this.bluetoothAlwaysOn.copyWithVersionCompare(otherConfig.bluetoothAlwaysOn);
        this.allowedScreenOrientations.copyWithVersionCompare(otherConfig.allowedScreenOrientations);
        this.lockSplitScreenSlider.copyWithVersionCompare(otherConfig.lockSplitScreenSlider);
        // Copied into a new array of the same length that shares the String elements; a null
        // source list keeps the current templates.
        if (otherConfig.messageTemplates != null) {
            int mTemplateSize = otherConfig.messageTemplates.length;
            this.messageTemplates = new String[mTemplateSize];
            System.arraycopy(otherConfig.messageTemplates, 0, this.messageTemplates, 0, mTemplateSize);
        }
        // Unlike oauthConfig and qosInfo, a source without emergency settings clears them here.
        if (otherConfig.emergencyCall != null){
            // Creating on demand covers a configuration whose emergencyCall is still null, the
            // default after construction.
            if (this.emergencyCall == null){
                this.emergencyCall = new EmergencyCall();
            }
            // Re-creates groupId if it was set to null, so the merge below has a target.
            if (this.emergencyCall.groupId == null){
                this.emergencyCall.groupId = new IntParameter(0, false, 0);
            }
            this.emergencyCall.groupId.copyWithVersionCompare(otherConfig.emergencyCall.groupId);
            // groupName is created and merged only when the source's groupId is non-null;
            // otherwise the source's groupName is not read.
            if (this.emergencyCall.groupName == null && otherConfig.emergencyCall.groupId != null){
                this.emergencyCall.groupName = new StringParameter(0, false, "");
            }
            if (otherConfig.emergencyCall.groupId != null){
                this.emergencyCall.groupName.copyWithVersionCompare(otherConfig.emergencyCall.groupName);
            }
            // These three are used without null checks, so the EmergencyCall here must keep them
            // non-null.
            this.emergencyCall.holdTimeStart.copyWithVersionCompare(otherConfig.emergencyCall.holdTimeStart);
            this.emergencyCall.holdTimeCancel.copyWithVersionCompare(otherConfig.emergencyCall.holdTimeCancel);
            this.emergencyCall.initiateCall.copyWithVersionCompare(otherConfig.emergencyCall.initiateCall);
        } else {
            this.emergencyCall = null;
        }
        // A null source keeps the current QoS values; otherwise all three are overwritten without
        // any version check.
        if (otherConfig.qosInfo != null) {
            if (this.qosInfo == null){
                this.qosInfo = new QosInfo();
            }
            this.qosInfo.signalingToS = otherConfig.qosInfo.signalingToS;
            this.qosInfo.voiceToS = otherConfig.qosInfo.voiceToS;
            this.qosInfo.jitterBufferDuration = otherConfig.qosInfo.jitterBufferDuration;
        }

        // Overwritten even when the source holds null.
        this.platformUserTunables = otherConfig.platformUserTunables;
        // Each profile is merged field by field with the same version rule, and its show flag is
        // always taken from the source.
        defaultSoundProfile.copyWithVersionCompare(otherConfig.defaultSoundProfile);
        headsetSoundProfile.copyWithVersionCompare(otherConfig.headsetSoundProfile);
        emergencyInitiatorSoundProfile.copyWithVersionCompare(otherConfig.emergencyInitiatorSoundProfile);
        emergencyReceiverSoundProfile.copyWithVersionCompare(otherConfig.emergencyReceiverSoundProfile);
    }

    /**
     * check validity of configuration
     * @return validity
     */
    public boolean isValid(){
        // Checks only for username, serverName, serverPort and serverUrl, skipping the token and
        // userId checks.
        return isValid(false, false);
    }

    /**
     * Same as the full check, with checkTokens as given and the userId check off.
     */
    public boolean isValid(boolean checkTokens){
        return isValid(checkTokens, false);
    }

    /**
     * Returns false at the first missing item: userId 0 when checkUserId is set, a null or empty
     * username, serverName or serverUrl, port 0, or, when checkTokens is set, either token at or
     * below 0. For example, globalToken 7 and userToken 0 pass without checkTokens but fail with
     * it.
     */
    public boolean isValid(boolean checkTokens, boolean checkUserId) {
        if (checkUserId && userId == 0)
            return false;
        if (username == null || username.length() == 0) {
            return false;
        }
        if (serverName == null || serverName.length() == 0){
            return false;
        }
        if (serverPort == 0){
            return false;
        }
        if (serverUrl == null || serverUrl.length() == 0){
            return false;
        }
        if (checkTokens && (globalToken <= 0 || userToken <= 0)){
            return false;
        }

        return true;
    }
}
