/*
 * Plain mutable record of one call-history item: call type, direction, missed flag, end reason,
 * duration, timestamp, originator and participants, group details, and voice-recorder file
 * identifiers. All fields are public and set directly by callers.
 */
package com.milalia.eptt.core.common;

import java.util.UUID;

public class CallHistEntry {

    public static final class CallType {
        public static final int ADHOC = 0;
        public static final int GROUP = 1;
    }

    public static class Participant {
        public int userId = 0;
        public String username;
        public String firstName = null;
        public String lastName = null;

        public Participant(int userId, String username, String firstName, String lastName) {
            this.userId = userId;
            this.username = username;
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }

    /**
     * Holds CallType.ADHOC or CallType.GROUP and defaults to ADHOC.
     */
    public int callType = 0;
    public int callAnswerType = 0;
    public boolean mobileOriginated = false;
    public boolean missed = false;
    public int endReason = 0;
    public int duration = 0;
    public long timestamp = 0;

    // Originator (caller)
    public Participant originator = null;

    /**
     * Stays null until a caller assigns a list.
     */
    public java.util.List<Participant> participants = null;

    // Group call specific info
    public int groupId = 0;
    public String groupName = null;

    // Voice recorder file data
    public UUID voiceRecorderUuid = null;
    public byte[] voiceRecorderKey = null;
    public byte[] voiceRecorderNonce = null;
}
