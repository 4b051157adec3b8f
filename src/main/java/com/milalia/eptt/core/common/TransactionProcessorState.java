/*
 * Five int codes, 0 through 4, for the states of a transaction processor, plus getName and
 * parseString to convert each code to and from its constant name.
 */
package com.milalia.eptt.core.common;

public class TransactionProcessorState {

    /**
     * IDLE is 0, so an int field that was never set reads as IDLE. Unknown codes map to "UNKNOWN"
     * and unknown names to -1.
     */
    public static final int IDLE      = 0;
    public static final int BUSY      = 1;
    public static final int PAUSED    = 2;
    public static final int PAUSING   = 3;
    public static final int BACKOFF   = 4;

    public static String getName(int state) {
        if (state == IDLE) {
            return "IDLE";
        } else if (state == BUSY) {
            return "BUSY";
        } else if (state == PAUSED) {
            return "PAUSED";
        } else if (state == PAUSING) {
            return "PAUSING";
        } else if (state == BACKOFF) {
            return "BACKOFF";
        } else {
            return "UNKNOWN";
        }
    }

    /**
     * The literal-first equals returns false for null, so a null str yields -1.
     */
    public static int parseString(String str) {
        if ("IDLE".equals(str)) {
            return IDLE;
        } else if ("BUSY".equals(str)) {
            return BUSY;
        } else if ("PAUSED".equals(str)) {
            return PAUSED;
        } else if ("PAUSING".equals(str)) {
            return PAUSING;
        } else if ("BACKOFF".equals(str)) {
            return BACKOFF;
        } else {
            return -1;
        }
    }
}
