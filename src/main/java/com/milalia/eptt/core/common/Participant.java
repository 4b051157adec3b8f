/*
 * Holds one call participant's details as public mutable fields, with a copy constructor and a
 * nested set of integer call-state codes. State turns a code into its name and back, and
 * getInCallPresence folds the thirteen call states into the smaller set of codes defined by
 * Presence. A participant's call state can thus be shown as a presence value, with unknown codes
 * falling back to defaults rather than failing.
 */
package com.milalia.eptt.core.common;

public final class Participant {
    public int index;
    public int userId;
    public String name;
    public String firstName;
    public String lastName;
    /**
     * Holds a State code; values outside 0 to 12 print as "UNKNOWN" and map to Presence.AVAILABLE.
     */
    public int state;
    public boolean listenOnly = false;
    public boolean isEmergency = false;

    /**
     * Leaves ints at 0, strings null and both flags false, so state starts as State.UNAVAILABLE
     * (0).
     */
    public Participant() {
    }

    /**
     * Copies field by field, with the strings shared by reference; a null argument gives the same
     * defaults as the no-argument constructor.
     */
    public Participant(Participant v) {
        if (v != null) {
            this.index = v.index;
            this.userId = v.userId;
            this.name = v.name;
            this.firstName = v.firstName;
            this.lastName = v.lastName;
            this.state = v.state;
            this.listenOnly = v.listenOnly;
        }
    }

    /**
     * Integer codes for a participant's status in a call, numbered 0 to 12 with no gaps, plus
     * conversions to names and to presence codes.
     */
    public static final class State {
        public static final int UNAVAILABLE = 0;
        public static final int WAITING_FOR_ANSWER = 1;
        public static final int JOINED = 2;
        public static final int LEFT = 3;
        public static final int SERVER_RESOURCES = 4;
        public static final int SIGNED_OUT = 5;
        public static final int NOT_RESPONDING = 6;
        public static final int BUSY = 7;
        public static final int DND = 8;
        public static final int SILENT = 9;
        public static final int CALL_DROPPED = 10;
        public static final int CIRCUIT_CALL = 11;
        public static final int OVERRIDE = 12;

        @androidx.annotation.NonNull
        public static String getName(int state) {
            String name;

            switch (state) {
                case UNAVAILABLE:
                    name = "UNAVAILABLE";
                    break;
                case WAITING_FOR_ANSWER:
                    name = "WAITING_FOR_ANSWER";
                    break;
                case JOINED:
                    name = "JOINED";
                    break;
                case LEFT:
                    name = "LEFT";
                    break;
                case SERVER_RESOURCES:
                    name = "SERVER_RESOURCES";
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
                case DND:
                    name = "DND";
                    break;
                case SILENT:
                    name = "SILENT";
                    break;
                case CALL_DROPPED:
                    name = "CALL_DROPPED";
                    break;
                case CIRCUIT_CALL:
                    name = "CIRCUIT_CALL";
                    break;
                case OVERRIDE:
                    name = "OVERRIDE";
                    break;
                default:
                    name = "UNKNOWN";
            }

            return name;
        }

        /**
         * Exact, case-sensitive inverse of getName for the thirteen names; any other text,
         * including "UNKNOWN" and lower-case forms, returns -1, and a null argument throws
         * NullPointerException from the string switch.
         */
        public static int parseString(@androidx.annotation.NonNull String state) {
            int i;

            switch (state) {
                case "UNAVAILABLE":
                    i = UNAVAILABLE;
                    break;
                case "WAITING_FOR_ANSWER":
                    i = WAITING_FOR_ANSWER;
                    break;
                case "JOINED":
                    i = JOINED;
                    break;
                case "LEFT":
                    i = LEFT;
                    break;
                case "SERVER_RESOURCES":
                    i = SERVER_RESOURCES;
                    break;
                case "SIGNED_OUT":
                    i = SIGNED_OUT;
                    break;
                case "NOT_RESPONDING":
                    i = NOT_RESPONDING;
                    break;
                case "BUSY":
                    i = BUSY;
                    break;
                case "DND":
                    i = DND;
                    break;
                case "SILENT":
                    i = SILENT;
                    break;
                case "CALL_DROPPED":
                    i = CALL_DROPPED;
                    break;
                case "CIRCUIT_CALL":
                    i = CIRCUIT_CALL;
                    break;
                case "OVERRIDE":
                    i = OVERRIDE;
                    break;
                default:
                    i = -1;
            }

            return i;
        }

        /**
         * Several call states collapse into one presence: BUSY (7) and SIGNED_OUT (5) both give
         * Presence.NOT_RESPONDING (4), and OVERRIDE (12) gives Presence.IN_CALL (2). No call state
         * yields Presence.SIGNED_OUT or Presence.URGENT_COMM_ONLY.
         */
        public static int getInCallPresence(int state) {
            int presence;
            switch (state) {
                case WAITING_FOR_ANSWER:
                case UNAVAILABLE:
                case LEFT:
                    presence = Presence.UNAVAILABLE;
                    break;
                case NOT_RESPONDING:
                case SIGNED_OUT:
                case SERVER_RESOURCES:
                case BUSY:
                case CALL_DROPPED:
                    presence = Presence.NOT_RESPONDING;
                    break;
                case DND:
                    presence = Presence.DND;
                    break;
                case SILENT:
                    presence = Presence.SILENT;
                    break;
                case JOINED:
                    presence = Presence.AVAILABLE;
                    break;
                case OVERRIDE:
                    presence = Presence.IN_CALL;
                    break;
                case CIRCUIT_CALL:
                    presence = Presence.CIRCUIT_CALL;
                    break;
                // Codes outside the table, such as the -1 from parseString, fall back to AVAILABLE
                // rather than an error.
                default:
                    presence = Presence.AVAILABLE;
            }
            return presence;
        }
    }
}
