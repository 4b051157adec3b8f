package com.milalia.eptt.core.common;

public final class CallEndReason {

    /**
     * getName also returns "UNKNOWN" for any code not listed here.
     */
    public static final int UNKNOWN = 0;

    /**
     * This server backend does not have resources to support this action.
     */
    public static final int NO_RESOURCES = 1;

    /**
     * Call was ended by a user action from this party.
     */
    public static final int USER_INITIATED = 2;

    /**
     * The desired media type is not available for that target.
     */
    public static final int UNAVAILABLE = 3;

    /**
     * User has already signed out.
     */
    public static final int SIGNED_OUT = 4;

    /**
     * Media requests time-out if no action is taken.
     */
    public static final int NOT_RESPONDING = 5;

    /**
     * Call attempt from an EPTT client already involved in a conversation.
     */
    public static final int BUSY = 6;

    /**
     * Like CIRCUIT_CALL, this code carries no description, only its name.
     */
    public static final int LIST_NOT_SYNCED = 7;

    /**
     * In attempting to add another member to a group, it was found that this group is already full.
     */
    public static final int GROUP_FULL = 8;

    /**
     * Client does not have the required privilege to perform this operation.
     */
    public static final int NO_PRIVS = 9;

    /**
     * Device is in Do Not Disturb mode.
     */
    public static final int DND = 10;

    public static final int CIRCUIT_CALL = 11;

    /**
     * Call dropped
     */
    public static final int CALL_DROPPED = 12;

    /**
     * Call dropped due to crypto error
     */
    public static final int CRYPTO_ERROR = 13;

    /**
     * Target call ended but continued in silent mode
     */
    public static final int SILENT = 14;

    /**
     * Recipient declined to accept call
     **/
    public static final int USER_REJECT = 15;

    /**
     * Call attempt was not answered within timeout
     **/
    public static final int NO_ANSWER = 16;

    /**
     * Call ended due to an override or preemption of resources
     **/
    public static final int OVERRIDE = 17;

    /**
     * Duplicate group request
     **/
    public static final int DUPLICATE_GROUP = 18;

    /**
     * Removed from group as part of an override action
     **/
    public static final int REMOVED_FROM_GROUP = 19;

    /**
     * Target does not support EPTT
     */
    public static final int NOT_SUPPORTED = 20;

    /**
     * Ambiguous or non-existent directory name
     */
    public static final int AMBIGUOUS_NAME = 21;

    /*
     * Not available on external network.
     */
    public static final int EXTERNAL_NETWORK_UNAVAILABLE = 22;

    /*
     * Streaming call is in listen-only mode.
     */
    public static final int LISTEN_ONLY = 23;

    /**
     * Maps a code to its constant's name; out-of-range codes give "UNKNOWN".
     */
    public static String getName(int code) {
        String name;
        switch (code) {
            case NO_RESOURCES:
                name = "NO_RESOURCES";
                break;
            case USER_INITIATED:
                name = "USER_INITIATED";
                break;
            case UNAVAILABLE:
                name = "UNAVAILABLE";
                break;
            case SIGNED_OUT:
                name = "SIGNED_OUT";
                break;
            case NOT_RESPONDING:
                name = "NOT_RESPONDING";
                break;
            case BUSY:
                name = "BUSY";
                break;
            case LIST_NOT_SYNCED:
                name = "LIST_NOT_SYNCED";
                break;
            case GROUP_FULL:
                name = "GROUP_FULL";
                break;
            case NO_PRIVS:
                name = "NO_PRIVS";
                break;
            case DND:
                name = "DND";
                break;
            case CIRCUIT_CALL:
                name = "CIRCUIT_CALL";
                break;
            case CALL_DROPPED:
                name = "CALL_DROPPED";
                break;
            case CRYPTO_ERROR:
                name = "CRYPTO_ERROR";
                break;
            case SILENT:
                name = "SILENT";
                break;
            case USER_REJECT:
                name = "USER_REJECT";
                break;
            case NO_ANSWER:
                name = "NO_ANSWER";
                break;
            case OVERRIDE:
                name = "OVERRIDE";
                break;
            case DUPLICATE_GROUP:
                name = "DUPLICATE_GROUP";
                break;
            case REMOVED_FROM_GROUP:
                name = "REMOVED_FROM_GROUP";
                break;
            case NOT_SUPPORTED:
                name = "NOT_SUPPORTED";
                break;
            case AMBIGUOUS_NAME:
                name = "AMBIGUOUS_NAME";
                break;
            case EXTERNAL_NETWORK_UNAVAILABLE:
                name = "EXTERNAL_NETWORK_UNAVAILABLE";
                break;
            case LISTEN_ONLY:
                name = "LISTEN_ONLY";
                break;
            case UNKNOWN:
            default:
                name = "UNKNOWN";
                break;
        }
        return name;
    }

    /**
     * Case-insensitive reverse of getName. Unmatched or null names give -1, not UNKNOWN, and
     * "UNKNOWN" itself also gives -1.
     */
    public static int getValue(String name) {
        int code;
        if ("NO_RESOURCES".equalsIgnoreCase(name)) {
            code = NO_RESOURCES;
        } else if ("USER_INITIATED".equalsIgnoreCase(name)) {
            code = USER_INITIATED;
        } else if ("UNAVAILABLE".equalsIgnoreCase(name) || "UNAVAILAILABLE".equalsIgnoreCase(name)) {
            code = UNAVAILABLE;
        } else if ("SIGNED_OUT".equalsIgnoreCase(name)) {
            code = SIGNED_OUT;
        } else if ("NOT_RESPONDING".equalsIgnoreCase(name)) {
            code = NOT_RESPONDING;
        } else if ("BUSY".equalsIgnoreCase(name)) {
            code = BUSY;
        } else if ("LIST_NOT_SYNCED".equalsIgnoreCase(name)) {
            code = LIST_NOT_SYNCED;
        } else if ("GROUP_FULL".equalsIgnoreCase(name)) {
            code = GROUP_FULL;
        } else if ("NO_PRIVS".equalsIgnoreCase(name)) {
            code = NO_PRIVS;
        } else if ("DND".equalsIgnoreCase(name)) {
            code = DND;
        } else if ("CIRCUIT_CALL".equalsIgnoreCase(name)) {
            code = CIRCUIT_CALL;
        } else if ("CALL_DROPPED".equalsIgnoreCase(name)) {
            code = CALL_DROPPED;
        } else if ("CRYPTO_ERROR".equalsIgnoreCase(name)) {
            code = CRYPTO_ERROR;
        } else if ("SILENT".equalsIgnoreCase(name)) {
            code = SILENT;
        } else if ("USER_REJECT".equalsIgnoreCase(name)) {
            code = USER_REJECT;
        } else if ("NO_ANSWER".equalsIgnoreCase(name)) {
            code = NO_ANSWER;
        } else if ("OVERRIDE".equalsIgnoreCase(name)) {
            code = OVERRIDE;
        } else if ("DUPLICATE_GROUP".equalsIgnoreCase(name)) {
            code = DUPLICATE_GROUP;
        } else if ("REMOVED_FROM_GROUP".equalsIgnoreCase(name)) {
            code = REMOVED_FROM_GROUP;
        } else if ("NOT_SUPPORTED".equalsIgnoreCase(name)) {
            code = NOT_SUPPORTED;
        } else if ("AMBIGUOUS_NAME".equalsIgnoreCase(name)) {
            code = AMBIGUOUS_NAME;
        } else if ("EXTERNAL_NETWORK_UNAVAILABLE".equalsIgnoreCase(name)) {
            code = EXTERNAL_NETWORK_UNAVAILABLE;
        } else if ("LISTEN_ONLY".equalsIgnoreCase(name)) {
            code = LISTEN_ONLY;
        }
        else {
            code = -1;
        }
        return code;
    }

}
