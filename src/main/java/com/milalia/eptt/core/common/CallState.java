/*
 * Names the four call-session states as int constants from 0 to 3, and getName turns a state into
 * its upper-case name.
 */
package com.milalia.eptt.core.common;

/**
 * The state of a call session, as CallSession reports it.
 */
public final class CallState {

    public static final int IDLE      = 0;
    public static final int TRYING    = 1;
    public static final int RINGING   = 2;
    public static final int CONNECTED = 3;

    public static final String getName(int state) {
        switch (state) {
            case IDLE:
                return "IDLE";
            case TRYING:
                return "TRYING";
            case RINGING:
                return "RINGING";
            case CONNECTED:
                return "CONNECTED";
        }

        // Any value outside 0 to 3, such as -1 or 4, falls through the switch to this line.
        return "Unknown";
    }
}
