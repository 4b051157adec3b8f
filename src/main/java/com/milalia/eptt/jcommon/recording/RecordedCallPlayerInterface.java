package com.milalia.eptt.jcommon.recording;

import app.ptt.network.VoiceBuffer;

import com.milalia.eptt.core.common.CallHistEntry;

import java.util.List;

public interface RecordedCallPlayerInterface {

    /**
     * Minimum burst length in frames worth playing back.
     */
    int MIN_BURST_LEN = 5;

    /**
     * Skip amount passed to the frame stream.
     */
    int SKIP_TIME = 500;

    interface Listener {

        /**
         * Playback error types.
         */
        enum Error {
            INTERRUPTED,
            FILE_CORRUPTED,
            PLAYBACK_FAILURE,
            PLAYER_STARTUP_FAILURE,
            GENERAL,
        }

        /**
         * Sent once, after the voice session starts and before any frame is played.
         */
        void playbackStarted(RecordedTalkBurst burst, int index, int totalFrames);
        void playbackProgress(RecordedTalkBurst burst, int relativePosition, int absolutePosition);
        /**
         * After an error, playbackComplete is not sent for the same burst.
         */
        void playbackError(RecordedTalkBurst burst, Error error, String message);
        void playbackPaused(RecordedTalkBurst burst);
        void playbackComplete(RecordedTalkBurst burst);
    }

    /**
     * Provides voice blob allocation, frame counting and recorded voice playback.
     */
    interface Voice extends VoiceBuffer {

        /**
         * Start a recorded voice playback session.
         */
        int startRecordedVoicePlayback();

        /**
         * End the recorded voice playback session.
         */
        int stopRecordedVoicePlayback();

        /**
         * Play given voice blob
         */
        int playRecordedVoiceBlob(VoiceBlob blob);
    }

    List<RecordedTalkBurst> getRecordedTalkBursts(CallHistEntry call);

    boolean hasAnyRecordedTalkBursts(CallHistEntry call);

    boolean hasRecordedTalkBursts(CallHistEntry call);

    boolean play(RecordedTalkBurst burst);

    void pause();

    boolean resume();

    boolean skipForward();

    boolean skipReverse();

    void stop();

    void setListener(Listener listener);
}
