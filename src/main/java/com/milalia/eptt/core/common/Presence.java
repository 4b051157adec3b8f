/*
 * Defines integer presence codes and converts them to and from their names. getName and
 * parseString cover the same nine codes, 0 to 8, so each name round-trips; anything else becomes
 * "UNKNOWN" one way and -1 the other.
 */
package com.milalia.eptt.core.common;

import androidx.annotation.NonNull;

public final class Presence {
    /**
     * Codes run from 0 to 8 without gaps, so any valid code is below PRESENCE_MAX.
     */
    public static final int UNAVAILABLE = 0;
    public static final int AVAILABLE = 1;
    public static final int IN_CALL = 2;
    public static final int DND = 3;
    public static final int NOT_RESPONDING = 4;
    public static final int SILENT = 5;
    public static final int URGENT_COMM_ONLY = 6;
    public static final int CIRCUIT_CALL = 7;
    public static final int SIGNED_OUT = 8;

    public static final int PRESENCE_MAX = 9;  /* Max defines the number of presence states. */


    /**
     * The case order differs from the constant order but covers every code 0 to 8; for example 2
     * returns "IN_CALL" and 9, equal to PRESENCE_MAX, returns "UNKNOWN".
     */
    @NonNull
    public static String getName(int presence) {
        String name;
        switch (presence) {
            case UNAVAILABLE:
                name = "UNAVAILABLE";
                break;
            case AVAILABLE:
                name = "AVAILABLE";
                break;
            case DND:
                name = "DND";
                break;
            case NOT_RESPONDING:
                name = "NOT_RESPONDING";
                break;
            case SILENT:
                name = "SILENT";
                break;
            case URGENT_COMM_ONLY:
                name = "URGENT_COMM_ONLY";
                break;
            case CIRCUIT_CALL:
                name = "CIRCUIT_CALL";
                break;
            case SIGNED_OUT:
                name = "SIGNED_OUT";
                break;
            case IN_CALL:
                name = "IN_CALL";
                break;
            default:
                name = "UNKNOWN";
        }

        return name;
    }

    /**
     * Exact, case-sensitive match on the names getName produces: "IN_CALL" gives 2, while
     * "UNKNOWN" or "in_call" gives -1. A null argument throws NullPointerException from the string
     * switch.
     */
    public static int parseString(@NonNull String state) {
        int i;

        switch (state) {
            case "UNAVAILABLE":
                i = UNAVAILABLE;
                break;
            case "AVAILABLE":
                i = AVAILABLE;
                break;
            case "DND":
                i = DND;
                break;
            case "NOT_RESPONDING":
                i = NOT_RESPONDING;
                break;
            case "SILENT":
                i = SILENT;
                break;
            case "URGENT_COMM_ONLY":
                i = URGENT_COMM_ONLY;
                break;
            case "CIRCUIT_CALL":
                i = CIRCUIT_CALL;
                break;
            case "SIGNED_OUT":
                i = SIGNED_OUT;
                break;
            case "IN_CALL":
                i = IN_CALL;
                break;
            default:
                i = -1;
        }

        return i;
    }
}
