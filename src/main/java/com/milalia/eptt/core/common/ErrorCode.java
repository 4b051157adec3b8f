/*
 * Maps user-facing error conditions to fixed int codes and converts between each code and its
 * constant name in both directions. parseString turns an exact, case-sensitive name into its code
 * and yields -1 for any other text. getName turns a code back into that name and yields "UNKNOWN"
 * for any value without a constant. Both switches hold the same 52 name/code pairs, so
 * getName(parseString(s)) returns s for every listed name. A new code has to be added to the
 * constants and to both switches, or the round trip breaks for it.
 */
package com.milalia.eptt.core.common;

/**
 * Error codes relevant for user interaction.
 */
public final class ErrorCode {
    /**
     * The codes are not contiguous: 6, 7, 24, 25, 27, 30 and 32 have no constant, so getName
     * returns "UNKNOWN" for them and no string parses to them.
     */
    public static final int AUTH_FAILURE = 0;
    public static final int SERVER_BUSY = 1;
    public static final int SOFTWARE_INVALID = 2;
    public static final int NETWORK_TIMEOUT = 3;
    public static final int NETWORK_FAILURE = 4;
    public static final int FILESYSTEM_FULL = 5;
    public static final int CONFIG_UPDATE_FAILURE_BUSY = 8;
    public static final int CONFIG_UPDATE_FAILURE_TIMEOUT = 9;
    public static final int CONFIG_UPDATE_FAILURE_NO_DATA = 10;
    public static final int STARTUP_FAILURE = 11;
    public static final int UPDATE_SERVICE_STATE_FAILURE = 12;
    public static final int UPDATE_PRESENCE_FAILURE = 13;
    public static final int GET_GROUP_MEMBER_PRESENCE_FAILURE = 14;
    public static final int ORIGINATE_ADHOC_CALL_FAILURE = 15;
    public static final int ORIGINATE_GROUP_CALL_FAILURE = 16;
    public static final int LIST_MANAGEMENT_FAILURE = 17;
    public static final int FATAL_ERROR = 18;
    public static final int NETWORK_OFFLINE = 19;
    public static final int UNTRUSTED = 20;
    public static final int KEY_AGREE_FAILED = 21;
    public static final int VP_REQUIRED = 22;
    public static final int SECURITY_ERROR = 23;
    /**
     * Values jump here from 23 to 26, and later from 29 to 31 and from 31 to 33, so a new code
     * cannot be assumed free just because its neighbours are taken; check the whole list first.
     */
    public static final int SERVER_AUTH_FAILURE = 26;
    public static final int ANSWER_CALL_FAILURE = 28;
    public static final int SET_ENTRY_DND_FAILURE = 29;
    public static final int SERVER_UNTRUSTED = 31;
    public static final int OPERATION_NOT_ALLOWED = 33;
    public static final int LOCATION_MANAGEMENT_FAILURE = 34;
    public static final int MAX_CALL_LIMIT = 35;
    public static final int CALL_INVALID = 36;
    public static final int LIST_SYNC_FAILURE = 37;

    /**
     * From 38 onward the codes run without gaps up to 58, in the same order as their cases in both
     * switches.
     */
    public static final int CONFIG_UPDATE_FAILURE_INTERNAL = 38;
    public static final int CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND = 39;
    public static final int CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED = 40;
    public static final int CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED = 41;
    public static final int CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH = 42;
    public static final int CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED = 43;
    public static final int CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID = 44;
    public static final int CONFIG_UPDATE_FAILURE_USER_NOT_FOUND = 45;
    public static final int CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING = 46;
    public static final int PROCESSING_DELAY_EXCEEDED = 47;
    public static final int SERVER_TOO_OLD = 48;
    public static final int FEATURE_NOT_SUPPORTED = 49;
    public static final int CONFIG_UPDATE_FAILURE_SECURITY_ERROR = 50;
    public static final int CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR = 51;
    public static final int CONFIG_UPDATE_FAILURE_GENERAL = 52;
    public static final int SERVER_CERTIFICATE_NAME_MISMATCH = 53;
    public static final int SERVER_CERTIFICATE_EXPIRED = 54;
    public static final int SERVER_CERTIFICATE_BAD = 55;
    public static final int VP_INTERNAL_ERROR = 56;
    public static final int CONFIG_UPDATE_FAILURE_CODE_EXPIRED = 57;
    /**
     * EMAIL_SUPPORT_FAILURE (58) is the highest assigned code, and ERROR_CODE_MAX sits directly
     * above it.
     */
    public static final int EMAIL_SUPPORT_FAILURE = 58;

    /**
     * ERROR_CODE_MAX is one above the highest code and has no case in either switch, so
     * getName(ERROR_CODE_MAX) returns "UNKNOWN". It is not a count of codes: only 52 are defined
     * below it because of the gaps.
     */
    public static final int ERROR_CODE_MAX = 59;

    /**
     * Looks up the code for a constant name by exact, case-sensitive comparison of callData, so
     * leading or trailing spaces or lower case fall through to -1. Passing null throws
     * NullPointerException, because a switch on a String dereferences its argument. For example,
     * "NETWORK_OFFLINE" gives 19 and "network_offline" gives -1.
     */
    public static int parseString(String callData) {
        // The String labels are distinct, so the order of cases does not change which code is
        // returned; new cases can go anywhere in the switch.
        switch (callData) {
            case "AUTH_FAILURE":
                return AUTH_FAILURE;
            case "SERVER_BUSY":
                return SERVER_BUSY;
            case "SOFTWARE_INVALID":
                return SOFTWARE_INVALID;
            case "NETWORK_TIMEOUT":
                return NETWORK_TIMEOUT;
            case "NETWORK_FAILURE":
                return NETWORK_FAILURE;
            case "FILESYSTEM_FULL":
                return FILESYSTEM_FULL;
            case "CONFIG_UPDATE_FAILURE_BUSY":
                return CONFIG_UPDATE_FAILURE_BUSY;
            case "CONFIG_UPDATE_FAILURE_TIMEOUT":
                return CONFIG_UPDATE_FAILURE_TIMEOUT;
            case "CONFIG_UPDATE_FAILURE_NO_DATA":
                return CONFIG_UPDATE_FAILURE_NO_DATA;
            case "STARTUP_FAILURE":
                return STARTUP_FAILURE;
            case "UPDATE_SERVICE_STATE_FAILURE":
                return UPDATE_SERVICE_STATE_FAILURE;
            case "UPDATE_PRESENCE_FAILURE":
                return UPDATE_PRESENCE_FAILURE;
            case "GET_GROUP_MEMBER_PRESENCE_FAILURE":
                return GET_GROUP_MEMBER_PRESENCE_FAILURE;
            case "ORIGINATE_ADHOC_CALL_FAILURE":
                return ORIGINATE_ADHOC_CALL_FAILURE;
            case "ORIGINATE_GROUP_CALL_FAILURE":
                return ORIGINATE_GROUP_CALL_FAILURE;
            case "LIST_MANAGEMENT_FAILURE":
                return LIST_MANAGEMENT_FAILURE;
            case "FATAL_ERROR":
                return FATAL_ERROR;
            case "NETWORK_OFFLINE":
                return NETWORK_OFFLINE;
            case "UNTRUSTED":
                return UNTRUSTED;
            case "KEY_AGREE_FAILED":
                return KEY_AGREE_FAILED;
            case "VP_REQUIRED":
                return VP_REQUIRED;
            case "SECURITY_ERROR":
                return SECURITY_ERROR;
            case "SERVER_AUTH_FAILURE":
                return SERVER_AUTH_FAILURE;
            case "ANSWER_CALL_FAILURE":
                return ANSWER_CALL_FAILURE;
            case "SET_ENTRY_DND_FAILURE":
                return SET_ENTRY_DND_FAILURE;
            case "SERVER_UNTRUSTED":
                return SERVER_UNTRUSTED;
            case "OPERATION_NOT_ALLOWED":
                return OPERATION_NOT_ALLOWED;
            case "LOCATION_MANAGEMENT_FAILURE":
                return LOCATION_MANAGEMENT_FAILURE;
            case "MAX_CALL_LIMIT":
                return MAX_CALL_LIMIT;
            case "CALL_INVALID":
                return CALL_INVALID;
            case "LIST_SYNC_FAILURE":
                return LIST_SYNC_FAILURE;

            // Codes 38 to 46 are the detailed config update failures; each string here must match
            // the literal returned for the same constant in getName.
            case "CONFIG_UPDATE_FAILURE_INTERNAL":
                return CONFIG_UPDATE_FAILURE_INTERNAL;
            case "CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND":
                return CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND;
            case "CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED":
                return CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED;
            case "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED":
                return CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED;
            case "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH":
                return CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH;
            case "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED":
                return CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED;
            case "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID":
                return CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID;
            case "CONFIG_UPDATE_FAILURE_USER_NOT_FOUND":
                return CONFIG_UPDATE_FAILURE_USER_NOT_FOUND;
            case "CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING":
                return CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING;

            // Text such as "ERROR_CODE_MAX" or "UNKNOWN" has no case in this switch and also maps
            // to -1.
            case "PROCESSING_DELAY_EXCEEDED":
                return PROCESSING_DELAY_EXCEEDED;
            case "SERVER_TOO_OLD":
                return SERVER_TOO_OLD;
            case "FEATURE_NOT_SUPPORTED":
                return FEATURE_NOT_SUPPORTED;
            case "CONFIG_UPDATE_FAILURE_SECURITY_ERROR":
                return CONFIG_UPDATE_FAILURE_SECURITY_ERROR;
            case "CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR":
                return CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR;
            case "CONFIG_UPDATE_FAILURE_GENERAL":
                return CONFIG_UPDATE_FAILURE_GENERAL;
            case "SERVER_CERTIFICATE_NAME_MISMATCH":
                return SERVER_CERTIFICATE_NAME_MISMATCH;
            case "SERVER_CERTIFICATE_EXPIRED":
                return SERVER_CERTIFICATE_EXPIRED;
            case "SERVER_CERTIFICATE_BAD":
                return SERVER_CERTIFICATE_BAD;
            case "VP_INTERNAL_ERROR":
                return VP_INTERNAL_ERROR;
            case "CONFIG_UPDATE_FAILURE_CODE_EXPIRED":
                return CONFIG_UPDATE_FAILURE_CODE_EXPIRED;
            case "EMAIL_SUPPORT_FAILURE":
                return EMAIL_SUPPORT_FAILURE;
            // Returning -1 rather than 0 matters here: 0 is AUTH_FAILURE, so callers can only tell
            // an unmatched name apart by testing for a negative result.
            default:
                return -1;
        }
    }

    /**
     * Reverse lookup for printable output. Any int is accepted without an exception, including
     * negatives, gap values and ERROR_CODE_MAX. For example, getName(26) gives
     * "SERVER_AUTH_FAILURE" and getName(27) gives "UNKNOWN".
     */
    public static String getName(int errorCode) {
        // The case labels are the constants themselves, and Java rejects duplicate labels at
        // compile time, so giving two constants the same value would stop this class from
        // compiling; that keeps every code unique.
        switch (errorCode) {
            case AUTH_FAILURE:
                return "AUTH_FAILURE";
            case SERVER_BUSY:
                return "SERVER_BUSY";
            case SOFTWARE_INVALID:
                return "SOFTWARE_INVALID";
            case NETWORK_TIMEOUT:
                return "NETWORK_TIMEOUT";
            case NETWORK_FAILURE:
                return "NETWORK_FAILURE";
            case FILESYSTEM_FULL:
                return "FILESYSTEM_FULL";
            case CONFIG_UPDATE_FAILURE_BUSY:
                return "CONFIG_UPDATE_FAILURE_BUSY";
            case CONFIG_UPDATE_FAILURE_TIMEOUT:
                return "CONFIG_UPDATE_FAILURE_TIMEOUT";
            case CONFIG_UPDATE_FAILURE_NO_DATA:
                return "CONFIG_UPDATE_FAILURE_NO_DATA";
            case STARTUP_FAILURE:
                return "STARTUP_FAILURE";
            case UPDATE_SERVICE_STATE_FAILURE:
                return "UPDATE_SERVICE_STATE_FAILURE";
            case UPDATE_PRESENCE_FAILURE:
                return "UPDATE_PRESENCE_FAILURE";
            case GET_GROUP_MEMBER_PRESENCE_FAILURE:
                return "GET_GROUP_MEMBER_PRESENCE_FAILURE";
            case ORIGINATE_ADHOC_CALL_FAILURE:
                return "ORIGINATE_ADHOC_CALL_FAILURE";
            case ORIGINATE_GROUP_CALL_FAILURE:
                return "ORIGINATE_GROUP_CALL_FAILURE";
            case LIST_MANAGEMENT_FAILURE:
                return "LIST_MANAGEMENT_FAILURE";
            case FATAL_ERROR:
                return "FATAL_ERROR";
            case NETWORK_OFFLINE:
                return "NETWORK_OFFLINE";
            case UNTRUSTED:
                return "UNTRUSTED";
            case KEY_AGREE_FAILED:
                return "KEY_AGREE_FAILED";
            case VP_REQUIRED:
                return "VP_REQUIRED";
            case SECURITY_ERROR:
                return "SECURITY_ERROR";
            case SERVER_AUTH_FAILURE:
                return "SERVER_AUTH_FAILURE";
            case ANSWER_CALL_FAILURE:
                return "ANSWER_CALL_FAILURE";
            case SET_ENTRY_DND_FAILURE:
                return "SET_ENTRY_DND_FAILURE";
            case SERVER_UNTRUSTED:
                return "SERVER_UNTRUSTED";
            case OPERATION_NOT_ALLOWED:
                return "OPERATION_NOT_ALLOWED";
            case LOCATION_MANAGEMENT_FAILURE:
                return "LOCATION_MANAGEMENT_FAILURE";
            case MAX_CALL_LIMIT:
                return "MAX_CALL_LIMIT";
            case CALL_INVALID:
                return "CALL_INVALID";
            case LIST_SYNC_FAILURE:
                return "LIST_SYNC_FAILURE";

            // The string literals here must equal the constant names exactly, since parseString
            // compares against the same spellings and any typo breaks the round trip for that
            // code.
            case CONFIG_UPDATE_FAILURE_INTERNAL:
                return "CONFIG_UPDATE_FAILURE_INTERNAL";
            case CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND:
                return "CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND";
            case CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED:
                return "CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED";
            case CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED:
                return "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED";
            case CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH:
                return "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH";
            case CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED:
                return "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED";
            case CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID:
                return "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID";
            case CONFIG_UPDATE_FAILURE_USER_NOT_FOUND:
                return "CONFIG_UPDATE_FAILURE_USER_NOT_FOUND";
            case CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING:
                return "CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING";

            case PROCESSING_DELAY_EXCEEDED:
                return "PROCESSING_DELAY_EXCEEDED";
            case SERVER_TOO_OLD:
                return "SERVER_TOO_OLD";
            case FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case CONFIG_UPDATE_FAILURE_SECURITY_ERROR:
                return "CONFIG_UPDATE_FAILURE_SECURITY_ERROR";
            case CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR:
                return "CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR";
            case CONFIG_UPDATE_FAILURE_GENERAL:
                return "CONFIG_UPDATE_FAILURE_GENERAL";
            case SERVER_CERTIFICATE_NAME_MISMATCH:
                return "SERVER_CERTIFICATE_NAME_MISMATCH";
            case SERVER_CERTIFICATE_EXPIRED:
                return "SERVER_CERTIFICATE_EXPIRED";
            case SERVER_CERTIFICATE_BAD:
                return "SERVER_CERTIFICATE_BAD";
            case VP_INTERNAL_ERROR:
                return "VP_INTERNAL_ERROR";
            case CONFIG_UPDATE_FAILURE_CODE_EXPIRED:
                return "CONFIG_UPDATE_FAILURE_CODE_EXPIRED";
            case EMAIL_SUPPORT_FAILURE:
                return "EMAIL_SUPPORT_FAILURE";
            // This also covers -1 from a failed parseString, so getName(parseString("bogus"))
            // yields "UNKNOWN" rather than "AUTH_FAILURE".
            default:
                return "UNKNOWN";
        }
    }
}
