package com.milalia.eptt.core.common;

/**
 * FeatureKey related constant values.
 */
public final class FeatureKey {
    /**
     * Master Control, represents whether or not location should be reported.
     */
    public static final int FK_REPORT_LOCATION = 0;
    /**
     * Show button to launch Maps View from home topbar.
     */
    public static final int FK_SHOW_MAP = 1;
    /**
     * Allow user to deactivate / log out.
     */
    public static final int FK_ALLOW_USER_DEACTIVATE = 2;
    /**
     * Add list management contacts.
     */
    public static final int FK_ALLOW_LM_CONTACTS = 3;
    /**
     * Add list management group.
     */
    public static final int FK_ALLOW_LM_GROUPS = 4;
    /**
     * Enable sending of performance measurement stats to server.
     */
    public static final int FK_ENABLE_PM_STATS = 5;
    /**
     * Enable Android Cellular Transport (ACT).
     */
    public static final int FK_ENABLE_ACT = 6;
    /**
     * Allow the message feature to be available.
     */
    public static final int FK_MESSAGING = 7;
    /**
     * Allow the location feature to be disabled.
     */
    public static final int FK_ALLOW_LOCATION_DISABLE = 9;
    /**
     * Force duty mode.
     */
    public static final int FK_FORCE_DUTY_MODE = 10;
    /**
     * Show Contacts button in home topbar.
     */
    public static final int FK_SHOW_CONTACTS = 11;
    /**
     * Show Groups button in home topbar.
     */
    public static final int FK_SHOW_GROUPS = 12;
    /**
     * Show Recent button in home topbar.
     */
    public static final int FK_SHOW_RECENT = 13;
    /**
     * Show Settings button in home topbar.
     */
    public static final int FK_SHOW_SETTINGS = 14;
    /**
     * Enable sent message status reports to server.
     */
    public static final int FK_SENT_MESSAGE_STATUS = 15;
    /**
     * Allow the voice record feature to be available.
     */
    public static final int FK_ALLOW_VOICE_RECORD = 16;
    /**
     * Allow refresh button.
     */
    public static final int FK_ALLOW_REFRESH = 17;
    /**
     * Enable Do Not Disturb.
     */
    public static final int FK_ALLOW_DND = 18;
    /**
     * Enable location tracking.
     */
    public static final int FK_LOC_TRACKING_ENABLED = 19;

    /**
     * Allow the end user to send debug logs.
     */
    public static final int FK_SEND_DEBUG_LOG = 21;

    /**
     * Number of feature keys.
     */
    public static final int NUM_FEATURE_KEYS = 22;

    /**
     * Indexed by the key number, so position i must hold the name of the key whose value is i.
     * Positions 8 and 20 hold "OBSOLETE" to keep later names lined up with their numbers; removing
     * them would shift every later name. The length must equal NUM_FEATURE_KEYS (22).
     */
    public static final String[] FEATURE_KEYS = {
            "FK_REPORT_LOCATION",
            "FK_SHOW_MAP",
            "FK_ALLOW_USER_DEACTIVATE",
            "FK_ALLOW_LM_CONTACTS",
            "FK_ALLOW_LM_GROUPS",
            "FK_ENABLE_PM_STATS",
            "FK_ENABLE_ACT",
            "FK_MESSAGING",
            "OBSOLETE",
            "FK_ALLOW_LOCATION_DISABLE",
            "FK_FORCE_DUTY_MODE",
            "FK_SHOW_CONTACTS",
            "FK_SHOW_GROUPS",
            "FK_SHOW_RECENT",
            "FK_SHOW_SETTINGS",
            "FK_SENT_MESSAGE_STATUS",
            "FK_ALLOW_VOICE_RECORD",
            "FK_ALLOW_REFRESH",
            "FK_ALLOW_DND",
            "FK_LOC_TRACKING_ENABLED",
            "OBSOLETE",
            "FK_SEND_DEBUG_LOG",
    };

    /**
     * Convert feature key to its name.
     *
     * @param featureKey feature key
     * @return printable string of key name
     */
    public static final String getName(int featureKey) {
        // Only the upper bound is checked, so a negative key throws ArrayIndexOutOfBoundsException
        // instead of returning "FK_UNKNOWN". Keys 8 and 20 return "OBSOLETE".
        if (featureKey < FEATURE_KEYS.length) {
            return FEATURE_KEYS[featureKey];
        }
        return "FK_UNKNOWN";
    }
}
