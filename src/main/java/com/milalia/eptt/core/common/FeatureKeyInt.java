package com.milalia.eptt.core.common;

/**
 * Feature keys that carry an int value, kept apart from the on/off keys in FeatureKey, with their
 * own numbering from 0 and their own name table.
 */
public final class FeatureKeyInt {
    public static final int FK_INVALID_VALUE = -1;

    /**
     * What screen the app should be on when at idle.
     */
    public static final int FK_DEFAULT_VIEW = 0;
    /**
     * These are values for the FK_DEFAULT_VIEW key, not key numbers; they must stay contiguous
     * from 0 up to FK_DEFAULT_VIEW_SIZE for the range check in getValidValue.
     */
    public static final int FK_DEFAULT_VIEW_CONTACTS = 0;
    public static final int FK_DEFAULT_VIEW_GROUPS = 1;
    public static final int FK_DEFAULT_VIEW_MESSAGES = 2;
    public static final int FK_DEFAULT_VIEW_MAPS = 3;
    public static final int FK_DEFAULT_VIEW_RECENT = 4;
    public static final int FK_DEFAULT_VIEW_SIZE = 5;

    /**
     * How frequently GPS Samples should be taken.
     */
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD = 1;
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_MIN = 30;
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_MAX = 255;
    /**
     * getValidValue uses MAX, not this DEFAULT, as the fallback; the two are equal (255), so
     * changing only one would make them differ.
     */
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_DEFAULT = 255;

    /**
     * How frequently GPS Samples should be reported to server / user.
     */
    public static final int FK_LOC_TRACKING_REPORT_PERIOD = 2;

    public static final int FK_LOC_TRACKING_REPORT_PERIOD_MIN = 5;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD_MAX = 12;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD_DEFAULT = 10;

    /**
     * Allow server to configure call priority on client app.
     */
    public static final int FK_CALL_PRIORITY = 3;

    /**
     * How long messages should be kept in the message store.
     */
    public static final int FK_MESSAGE_PURGE_TIME = 4;
    public static final int FK_MESSAGE_PURGE_TIME_DEFAULT = 0;

    /**
     * Set Diagnostic filter (LOG_LEVEL) to be set to a given debug level for a log filter.
     */
    public static final int FK_CLIENT_DEBUG_FILTER = 5;
    public static final int FK_CLIENT_DEBUG_FILTER_DEFAULT = 31;

    /**
     * Set to the default policy for recording subscriber r/x voice floors.
     */
    public static final int FK_CLIENT_SIDE_RECORDING = 6;
    public static final int FK_CLIENT_SIDE_RECORDING_DEFAULT = 0;

    /**
     * Number of feature keys (int values).
     */
    public static final int NUM_FEATURE_KEYS = 7;

    /**
     * Indexed by key number, so the order must follow the FK_ constants from 0 to 6; the length
     * must equal NUM_FEATURE_KEYS.
     */
    public static final String[] FEATURE_KEYS = {
            "FK_DEFAULT_VIEW",
            "FK_LOC_TRACKING_SAMPLE_PERIOD",
            "FK_LOC_TRACKING_REPORT_PERIOD",
            "FK_CALL_PRIORITY",
            "FK_MESSAGE_PURGE_TIME",
            "FK_CLIENT_DEBUG_FILTER",
            "FK_CLIENT_SIDE_RECORDING",
    };

    /**
     * As in FeatureKey.getName, a negative key is not caught and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String getName(int featureKeyInt) {
        if (featureKeyInt < FEATURE_KEYS.length) {
            return FEATURE_KEYS[featureKeyInt];
        }
        return "FK_INT_UNKNOWN";
    }

    /**
     * Get a valid range value for feature keys.
     *
     * @return the value if it is in range, else the key's fallback value;
     *         invalid flag -1 for keys without a range check
     */
    public static final int getValidValue(int featureKeyInt, int value) {
        // Keys at or past the table length skip the switch and return the value unchanged, not -1.
        if (featureKeyInt < FeatureKeyInt.FEATURE_KEYS.length) {

            switch (featureKeyInt) {
                case FeatureKeyInt.FK_DEFAULT_VIEW:
                    if (value >= FeatureKeyInt.FK_DEFAULT_VIEW_CONTACTS
                            && value < FeatureKeyInt.FK_DEFAULT_VIEW_SIZE) {
                        return value;
                    } else {
                        value = FeatureKeyInt.FK_DEFAULT_VIEW_CONTACTS;
                    }
                    break;
                case FeatureKeyInt.FK_LOC_TRACKING_SAMPLE_PERIOD:
                    if (value >= FeatureKeyInt.FK_LOC_TRACKING_SAMPLE_PERIOD_MIN
                            && value <= FeatureKeyInt.FK_LOC_TRACKING_SAMPLE_PERIOD_MAX) {
                        return value;
                    } else {
                        // An out-of-range sample period falls back to the largest allowed period,
                        // 255; for example 10 becomes 255.
                        value = FeatureKeyInt.FK_LOC_TRACKING_SAMPLE_PERIOD_MAX;
                    }
                    break;
                case FeatureKeyInt.FK_LOC_TRACKING_REPORT_PERIOD:
                    if (value >= FeatureKeyInt.FK_LOC_TRACKING_REPORT_PERIOD_MIN
                            && value <= FeatureKeyInt.FK_LOC_TRACKING_REPORT_PERIOD_MAX) {
                        return value;
                    } else {
                        // For example a report period of 4 or 13 becomes 10, while 5 to 12 pass
                        // through unchanged.
                        value = FeatureKeyInt.FK_LOC_TRACKING_REPORT_PERIOD_DEFAULT;
                    }
                    break;
                case FeatureKeyInt.FK_CALL_PRIORITY:
                    if (value >= 0 && value <= 3) {
                        return value;
                    } else {
                        // Priority must be 0 to 3 inclusive; anything else, such as -1 or 4,
                        // becomes 1.
                        value = 1;
                    }
                    break;
                case FeatureKeyInt.FK_MESSAGE_PURGE_TIME:
                    // Any non-negative purge time is accepted with no upper bound; only negatives
                    // are reset to 0.
                    if (value >= 0) {
                        return value;
                    } else {
                        value = FeatureKeyInt.FK_MESSAGE_PURGE_TIME_DEFAULT;
                    }
                    break;
                case FeatureKeyInt.FK_CLIENT_SIDE_RECORDING:
                    if (value >= 0) {
                        return value;
                    } else {
                        value = FeatureKeyInt.FK_CLIENT_SIDE_RECORDING_DEFAULT;
                    }
                    break;
                default:
                    // FK_CLIENT_DEBUG_FILTER has no case of its own, so it ends up here and
                    // returns -1 whatever value was given; negative keys also land here.
                    value = FeatureKeyInt.FK_INVALID_VALUE;
            }

        }
        return value;
    }
}
