/*
 * Defines sixteen int codes, 0 through 15, for the states a session can be in, and converts
 * between each code and its constant name in both directions. getName and parseString are inverses
 * over the defined codes, so parseString(getName(s)) gives s back for any s from 0 to 15. Input
 * outside that set falls through to a sentinel on each side.
 */
package com.milalia.eptt.core.common;

/**
 * The state of a user session in the application.
 *
 */
public final class SessionState {

    /**
     * Codes run without gaps from 0 to 15. A new state needs a case in both getName and
     * parseString so that it converts both ways.
     */
    public static final int STOPPED                   = 0;
    public static final int UNREGISTERED              = 1;
    public static final int REGISTERING               = 2;
    public static final int AUTHENTICATING            = 3;
    public static final int IDLE                      = 4;
    public static final int PRESENCE                  = 5;
    public static final int GROUP_PRESENCE            = 6;
    public static final int UPDATE                    = 7;
    public static final int LIST_SYNC                 = 8;
    public static final int CONFIG_UPDATE             = 9;
    public static final int PROVISION                 = 10;
    public static final int NETWORK_OFFLINE           = 11;
    public static final int NETWORK_OFFLINE_VOICECALL = 12;
    public static final int NETWORK_OFFLINE_RADIO_OFF = 13;
    public static final int DEREGISTERING             = 14;
    public static final int USER_AUTHENTICATION       = 15;

    /**
     * Maps a code to the exact spelling of its constant; for example, 11 gives "NETWORK_OFFLINE".
     */
    public static final String getName(int state) {
        switch (state) {
            case STOPPED:
                return "STOPPED";
            case UNREGISTERED:
                return "UNREGISTERED";
            case REGISTERING:
                return "REGISTERING";
            case AUTHENTICATING:
                return "AUTHENTICATING";
            case IDLE:
                return "IDLE";
            case PRESENCE:
                return "PRESENCE";
            case GROUP_PRESENCE:
                return "GROUP_PRESENCE";
            case UPDATE:
                return "UPDATE";
            case LIST_SYNC:
                return "LIST_SYNC";
            case CONFIG_UPDATE:
                return "CONFIG_UPDATE";
            case PROVISION:
                return "PROVISION";
            case NETWORK_OFFLINE:
                return "NETWORK_OFFLINE";
            case NETWORK_OFFLINE_VOICECALL:
                return "NETWORK_OFFLINE_VOICECALL";
            case NETWORK_OFFLINE_RADIO_OFF:
                return "NETWORK_OFFLINE_RADIO_OFF";
            case DEREGISTERING:
                return "DEREGISTERING";
            case USER_AUTHENTICATION:
                return "USER_AUTHENTICATION";
        }

        // Any code outside 0..15, such as -1 or 16, ends up here. parseString does not accept
        // "Unknown" back and returns -1 for it.
        return "Unknown";
    }

    /**
     * Matching is exact and case-sensitive, so "idle" or " IDLE" returns -1, not IDLE.
     */
    public static final int parseString(String str) {
        // A String switch calls hashCode on its operand, so a null str throws NullPointerException
        // instead of returning -1.
        switch (str) {
            case "STOPPED":
                return STOPPED;
            case "UNREGISTERED":
                return UNREGISTERED;
            case "REGISTERING":
                return REGISTERING;
            case "AUTHENTICATING":
                return AUTHENTICATING;
            case "IDLE":
                return IDLE;
            case "PRESENCE":
                return PRESENCE;
            case "GROUP_PRESENCE":
                return GROUP_PRESENCE;
            case "UPDATE":
                return UPDATE;
            case "LIST_SYNC":
                return LIST_SYNC;
            case "CONFIG_UPDATE":
                return CONFIG_UPDATE;
            case "PROVISION":
                return PROVISION;
            case "NETWORK_OFFLINE":
                return NETWORK_OFFLINE;
            case "NETWORK_OFFLINE_VOICECALL":
                return NETWORK_OFFLINE_VOICECALL;
            case "NETWORK_OFFLINE_RADIO_OFF":
                return NETWORK_OFFLINE_RADIO_OFF;
            case "DEREGISTERING":
                return DEREGISTERING;
            case "USER_AUTHENTICATION":
                return USER_AUTHENTICATION;
        }
        // -1 is not a defined state code, so callers can tell an unrecognised name apart from
        // STOPPED, which is 0.
        return -1;
    }
}
