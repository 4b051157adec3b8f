package com.milalia.eptt.jcommon.recording;

import app.ptt.network.DebugLog;
import app.ptt.network.VoiceBuffer;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.jcommon.FrameInputStream;
import com.milalia.eptt.jcommon.RealVoicePrivacy;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class RecordedCallPlayer implements RecordedCallPlayerInterface {

    protected boolean stopped = false;

    private RecordedCallPlayerInterface.Listener listener = null;
    private PlayerThread player = null;

    // Input stream of the burst being played
    private FrameInputStream fris = null;

    protected File directory;

    private Voice voice;
    private RealVoicePrivacy rvp;

    // Set while playback is paused
    private boolean paused = false;

    /**
     * Create a RecordedCallPlayer instance configured for a particular recording directory
     */
    public RecordedCallPlayer(File directory, Voice voice, RealVoicePrivacy rvp) {
        this.directory = directory;
        this.voice = voice;
        this.rvp = rvp;
    }

    /**
     * Build array of files that make up the talk bursts for a particular call
     */
    private File[] getBurstFiles(CallHistEntry call) {
        // Without a recorder uuid there are no burst files to look for
        String uuid = (call.voiceRecorderUuid != null) ? call.voiceRecorderUuid.toString() : null;
        // Every file whose name begins with the uuid string matches; the filter does not check
        // that a dash follows.
        if (uuid != null) {
            return directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(uuid);
                }
            });
        }
        // Callers treat null the same as an empty array.
        return null;
    }

    /**
     * Find the call participant with the given userId.
     */
    private CallHistEntry.Participant getParticipant(CallHistEntry call, int userId) {

        CallHistEntry.Participant result = null;

        // Check the originator
        if (call.originator != null) {
            // The originator wins over a participants entry with the same userId.
            if (call.originator.userId == userId)
                result = call.originator;
        }

        // Look through participants list if not found
        if (result == null && call.participants != null) {
            for (CallHistEntry.Participant p : call.participants) {
                if (p.userId == userId) {
                    result = p;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Get a list of RecordedTalkBurst built from the burst files and the call history details
     */
    @Override
    public List<RecordedTalkBurst> getRecordedTalkBursts(CallHistEntry call) {

        String uuid = (call.voiceRecorderUuid != null) ? call.voiceRecorderUuid.toString() : null;
        File[] files = getBurstFiles(call);
        if (files == null || files.length == 0) {
            DebugLog.debug1(2, "RCP: No files match uuid=", uuid);
            return null;
        }

        // List of bursts to return
        List<RecordedTalkBurst> bursts = new ArrayList<>(files.length);

        // Populate each burst details by looking at filename
        for (File file : files) {
            String[] tokens = file.getName().split("-");
            // A UUID string has five dash-separated groups, so the name
            // "uuid-ts-userId-gss-frames.opus" splits into nine tokens, with ts at 5, userId at 6,
            // gss at 7 and frames plus extension at 8.
            if (tokens.length == 9) {

                RecordedTalkBurst talkBurst = new RecordedTalkBurst();

                talkBurst.uuid = uuid;
                // A non-numeric field throws NumberFormatException out of this method; nothing
                // here catches it.
                talkBurst.ts = Long.parseLong(tokens[5]);
                // The ts field holds seconds, so it is scaled to milliseconds for Date, e.g.
                // 1700000000 becomes 1700000000000.
                talkBurst.timestamp = new Date(talkBurst.ts * 1000);
                talkBurst.userId = Integer.parseInt(tokens[6]);
                talkBurst.globalSequenceStart = Integer.parseInt(tokens[7]);

                // Strip the file extension before parsing total frames value if present
                String[] innerTokens = tokens[8].split("\\.");
                // Without exactly one dot, totalFrames stays 0 and the burst is then dropped by
                // the MIN_BURST_LEN check.
                if (innerTokens.length == 2) {
                    talkBurst.totalFrames = Integer.parseInt(innerTokens[0]);
                } else {
                    DebugLog.debug3(2, "RCP: Could not get total frames from ", tokens[8], ", uuid=", uuid);
                }
                // Add only bursts that are long enough to contain playable voice
                if (talkBurst.totalFrames >= MIN_BURST_LEN) {
                    talkBurst.key = call.voiceRecorderKey;
                    talkBurst.nonce = call.voiceRecorderNonce;
                    DebugLog.debug3(8, "RCP: Add talk burst to call uuid=", uuid, ", uid=", talkBurst.userId);
                    bursts.add(talkBurst);
                } else {
                    DebugLog.debug7(2, "RCP: Skip talk burst to call uuid=", uuid, ", uid=", talkBurst.userId, ", f=", talkBurst.totalFrames, ", uuid=", uuid);
                }
            }
        }

        // Sort ascending by timestamp
        Collections.sort(bursts, new Comparator<RecordedTalkBurst>() {
            @Override
            public  int compare(RecordedTalkBurst lhs, RecordedTalkBurst rhs) {
                    // Bursts sharing a second compare equal; the sort is stable, so they keep the
                    // order listFiles returned, which has no guaranteed order.
                    return lhs.timestamp.compareTo(rhs.timestamp);
            }
        });

        // Populate index, offset and person details
        int callFrameStart = 0;
        // Offsets accumulate in timestamp order, so bursts of 50 and 30 frames start at call
        // frames 0 and 50; this only holds after the sort above.
        for (int i = 0; i < bursts.size(); i++) {
            RecordedTalkBurst b = bursts.get(i);
            b.index = i;
            b.callFrameStart = callFrameStart;
            callFrameStart += b.totalFrames;

            // Add participant details
            CallHistEntry.Participant participant = getParticipant(call, b.userId);
            if (participant != null) {
                b.username = participant.username;
                b.firstName = participant.firstName;
                b.lastName = participant.lastName;

                // See if this is the originator
                if (call.originator != null && call.originator.userId == b.userId)
                    b.isOriginator = true;
            } else {
                DebugLog.debug3(2, "RCP: No detail for userId=", b.userId, ", uuid=", uuid);
            }
        }
        return bursts;
    }

    /**
     * Returns true if there is any archived files for a particular call
     */
    @Override
    public boolean hasAnyRecordedTalkBursts(CallHistEntry call) {
        File[] files = getBurstFiles(call);
        return files != null && files.length > 0;
    }

    /**
     * Returns true if there is any bursts that are longer than minimum playback length for a particular call
     */
    @Override
    public boolean hasRecordedTalkBursts(CallHistEntry call) {
        String uuid = (call.voiceRecorderUuid != null) ? call.voiceRecorderUuid.toString() : null;
        File[] files = getBurstFiles(call);
        if (files == null || files.length == 0) {
            DebugLog.debug1(2, "RCP: has: No files match uuid=", uuid);
            return false;
        }
        // Check for at least one file having sufficient burst length
        for (File file : files) {
            String[] tokens = file.getName().split("-");
            if (tokens.length == 9) {
                int totalFrames = 0;
                // Strip the file extension before parsing total frames value
                String[] innerTokens = tokens[8].split("\\.");
                if (innerTokens.length == 2) {
                    totalFrames = Integer.parseInt(innerTokens[0]);
                    // Check for burst long enough to playback
                    if (totalFrames >= MIN_BURST_LEN) {
                        return true;
                    } else {
                        // Unlike the list builder, this check never parses tokens 5 or 7, so it
                        // can report true for a file the list builder would reject with a parse
                        // error.
                        DebugLog.debug7(2, "RCP: has: Skip talk burst to call uuid=", uuid, ", uid=", Integer.parseInt(tokens[6]), ", f=", totalFrames, ", uuid=", uuid);
                    }
                } else {
                    DebugLog.debug3(2, "RCP: has: Could not get total frames from ", tokens[8], ", uuid=", uuid);
                }
            }
        }
        return false;
    }

    /**
     * FrameInputStream.Helper backed by the voice engine and the voice privacy instance.
     */
    private final class FrameStreamHelper implements FrameInputStream.Helper {

        private RealVoicePrivacy rvp;
        private RecordedCallPlayerInterface.Voice voice;

        FrameStreamHelper(RecordedCallPlayerInterface.Voice voice, RealVoicePrivacy rvp) {
            this.rvp = rvp;
            this.voice = voice;
        }

        /**
         * Allocate a blob from the voice engine
         */
        @Override
        public VoiceBuffer.VoiceBlob allocateVoiceBlob() {
            return voice.allocateVoiceBlob();
        }

        /**
         * Decrypt the blob using the voice privacy instance
         */
        @Override
        public boolean decryptBlob(int tag, VoiceBuffer.VoiceBlob blob) {
            // The decrypt result is not checked; every blob is reported as decrypted.
            rvp.decryptRecordedVoiceBlob(tag, blob);
            return true;
        }

        /**
         * Get the frame count for this blob from the voice engine
         */
        @Override
        public int getFrameCount(VoiceBuffer.VoiceBlob blob) {
            return voice.getFrameCount(blob, false);
        }
    }

    /**
     * Player thread that plays one talk burst.
     */
    private final class PlayerThread extends Thread {

        private final static int PROGRESS_PERIOD = 1000; // ms

        private RecordedTalkBurst burst = null;

        /**
         * Must be called before start(); run() dereferences burst right away.
         */
        void setTalkBurst(RecordedTalkBurst burst) {
            this.burst = burst;
        }

        @Override
        public void run() {
            DebugLog.debug0(8, "RCP: player start");
            boolean error = false;
            try {
                File file = new File(directory, burst.getFilename());
                // Set up the frame input stream for the burst file
                fris = new FrameInputStream(file, new FrameStreamHelper(voice, rvp));
                DebugLog.debug1(8, "RCP: set keys for burst playback, gss=", burst.globalSequenceStart);
                // Keys must be set before playback starts and before any blob is read, since
                // decryption happens when blobs are pulled from the stream.
                rvp.setRecordedCallKey(burst.key, burst.nonce, burst.globalSequenceStart);
                int result = voice.startRecordedVoicePlayback();
                if (result == 0) {
                    // Notify listener that playback has started
                    listener.playbackStarted(burst, burst.index, burst.totalFrames);
                    // Play frames
                    long lastProgress = System.currentTimeMillis();
                    while (fris.available()) {
                        // The outer monitor is held for the whole frame, including the sleep, so
                        // resume and stop block for up to one frame period.
                        synchronized (RecordedCallPlayer.this) {
                            if (stopped) {
                                // Playback was stopped
                                DebugLog.debug0(8, "RCP: stopping");
                                break;
                            }
                            if (paused) {
                                DebugLog.debug0(8, "RCP: pausing");
                                // Zero forces a progress report on the first frame after resume.
                                lastProgress = 0L;
                                listener.playbackPaused(burst);
                                try {
                                    // wait() releases the outer monitor, letting resume or stop
                                    // take it and call notifyAll.
                                    RecordedCallPlayer.this.wait();
                                    // Re-checks available() and stopped after waking, so a stop
                                    // issued while paused exits without playing another frame.
                                    continue;
                                } catch (InterruptedException ex) {
                                    DebugLog.debug0(8, "RCP: exception thread");
                                }
                            }
                            DebugLog.debug0(8, "RCP: waking up");
                            // Play next frame
                            VoiceBuffer.VoiceBlob blob = null;
                            // Locks the stream so a concurrent skip cannot move it between the
                            // available check and the read.
                            synchronized (fris) {
                                if (fris.available()) {
                                    blob = fris.getNextBlob();
                                } else {
                                    break;
                                }
                            }
                            if (blob != null) {
                                // Get the frame count of the blob
                                int frames = voice.getFrameCount(blob, false);
                                int position = fris.getPosition();
                                DebugLog.debug1(8, "RCP: play frames=", frames);
                                voice.playRecordedVoiceBlob(blob);
                                // Notify the UI about the changed position
                                long now = System.currentTimeMillis();
                                // At most one report per PROGRESS_PERIOD; the relative position is
                                // taken before the blob plays.
                                if (lastProgress + PROGRESS_PERIOD < now) {
                                    // Notify of progress at most once per second.
                                    listener.playbackProgress(burst, position, burst.callFrameStart + position);
                                    lastProgress = now;
                                }
                                // Sleep for about the duration of the played frames
                                try {
                                    // Paces playback slightly faster than MSPF so the output does
                                    // not starve, e.g. 3 frames sleep 57 ms rather than 60.
                                    int sleepMs = frames * 19;
                                    DebugLog.debug1(8, "RCP: sleep ", sleepMs);
                                    Thread.sleep(sleepMs);
                                } catch (Exception ex) {
                                }
                            } else {
                                // We should never have a null blob
                                DebugLog.debug0(1, "RCP: PLAYBACK_FAILURE");
                                error = true;
                                listener.playbackError(burst, Listener.Error.PLAYBACK_FAILURE, "Failed to get next available voice blob");
                                break;
                            }
                        }
                    } // end while
                } else {
                    DebugLog.debug1(1, "RCP: PLAYER_STARTUP_FAILURE: ", result);
                    error = true;
                    listener.playbackError(burst, Listener.Error.PLAYER_STARTUP_FAILURE, "Failed to start player");
                }
            } catch (Exception ex) {
                error = true;
                DebugLog.debug1(1, "RCP: GENERAL: ", ex);
                DebugLog.exception(ex);
                listener.playbackError(burst, Listener.Error.GENERAL, "Playback exception");
            } finally {
                // Regardless of outcome release the playback resources.
                voice.stopRecordedVoicePlayback();
                if (fris != null) {
                    fris.close();
                }
                // Report completion only if no error occurred
                if (!error)
                    listener.playbackComplete(burst);
                // Set state back to stopped because no further operation is possible.
                paused = stopped = true;
                // Set our player pointer to null
                player = null;
            }
            DebugLog.debug0(8, "RCP: player exit");
        }
    }

    /**
     * Start playback of RecordedTalkBurst structure
     *
     * @return true/false depending on whether player was started
     */
    @Override
    public boolean play(RecordedTalkBurst burst) {
        DebugLog.debug1(8, "RCP: playTalkBurst: ", burst.index + ", " + player);
        // Only one burst may play at a time; a second call is refused, not queued.
        if (player != null)
            return false;

        stopped = false;
        paused = false;

        player = new PlayerThread();
        player.setTalkBurst(burst);
        player.start();
        // Indicate that playback has started
        return true;
    }

    @Override
    public void pause() {
        // Stop the talker.
        voice.stopRecordedVoicePlayback();
        // Signal the player thread to pause
        paused = true;
    }

    @Override
    public boolean resume() {
        synchronized (this) {
            // Resume only if paused and not stopped
            if (paused && !stopped) {
                // Restart voice playback
                DebugLog.debug0(8, "RCP: start voice playback");
                // The return code is ignored; the player continues even if the restart fails.
                voice.startRecordedVoicePlayback();
                // Reset state
                paused = false;
                try {
                    // Wake the waiting player thread
                    notifyAll();
                    return true;
                } catch (IllegalMonitorStateException e) {
                }
            }
            return false;
        }
    }

    @Override
    public boolean skipForward() {
        try {
            // Resuming first makes sure the player wakes up and moves to the new position.
            if (paused) {
                // If we are paused try and resume playback
                resume();
            }
            // Skip forward by SKIP_TIME
            fris.skipForward(SKIP_TIME);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean skipReverse() {
        try {
            if (paused) {
                // If we are paused try and resume playback
                resume();
            }
            // Skip back by SKIP_TIME
            fris.skipReverse(SKIP_TIME);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void stop() {
        // Setting paused as well as stopped makes resume refuse until play() resets both flags.
        synchronized (this) {
            // Wake up a paused player thread so it can clean up.
            if (paused) {
                stopped = true;
                paused = true;
                try {
                    notifyAll();
                } catch (IllegalMonitorStateException e) {
                }
            } else {
                stopped = true;
                paused = true;
            }
        }
    }

    @Override
    public void setListener(RecordedCallPlayerInterface.Listener listener) {
        this.listener = listener;
    }
}
