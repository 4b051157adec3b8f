package com.milalia.eptt.jcommon.recording;

import java.util.Date;

/**
 * Plain data holder, filled by getRecordedTalkBursts; getFilename must round-trip the name format
 * parsed there.
 */
public class RecordedTalkBurst {

    /**
     * Milliseconds per frame.
     */
    public static final int MSPF = 20;

    // User details
    public String username;
    public String firstName;
    public String lastName;
    // Set when the talker is the call originator
    public boolean isOriginator;

    // Filename fields
    public String uuid;
    /**
     * Start time in epoch seconds, as taken from the filename.
     */
    public long ts;
    public int userId;

    // Display details
    public Date timestamp;

    // Crypto
    public byte[] key;
    public byte[] nonce;

    // Frame sequence details
    public int totalFrames;
    public int globalSequenceStart;

    // Index in recorded track
    public int index;

    // Burst frame offset in call
    public int callFrameStart;

    public boolean error;


    /**
     * File name of the burst recording.
     */
    public String getFilename() {
        // Produces the same dash layout that is split into nine tokens when the files are listed.
        return String.format("%s-%d-%d-%d-%d.opus", uuid, ts, userId, globalSequenceStart, totalFrames);
    }
}
