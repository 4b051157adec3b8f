/*
 * Queues encoded voice blobs, PCM beeps and silence in one shared vector, and a PlayerThread
 * spawned by start() drains that queue about every 20 ms, decoding encoded blobs and writing
 * 16-bit mono PCM to a streaming AudioTrack. Callers on other threads add to the queue while the
 * player thread removes from it, so every change to the queue is made under a lock on the vector,
 * and the decoder's set-up state is only touched under a lock on the decoder. The expectData flag
 * switches the thread between draining the queue and feeding plain silence, and
 * continuous-playback mode uses it to pause decoding without tearing down the track. setNarrowband
 * must come before start, because run() fixes the track's sample rate once. The listener must be
 * set before start, because run() and the underflow path call it without a null check.
 */
package com.milalia.eptt.android.common.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

import app.ptt.network.VoiceBuffer;
import codec.Codec;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

import java.util.NoSuchElementException;
import java.util.Vector;

class VoicePlayer {

    /**
     * Each callback runs on the player thread. onStart fires once the track is playing, and
     * onUnderflow fires with the running count on each underflow. onStop fires when continuous
     * playback pauses decoding or when the thread finishes.
     */
    interface PlayerListener {
        void onStart(VoicePlayer vp);
        void onStop(VoicePlayer vp);
        void onUnderflow(VoicePlayer vp, int cnt);
    };

    /**
     * Kind 1 blobs are encoded and pass through the decoder; kind 2 blobs are raw PCM copied as
     * they are. The silent flag marks blobs that prime() may write to the track before playback
     * starts.
     */
    private static class AudioBlob {
        public byte[] data;
        public int length;
        public int kind = 1; // 1 (encoded data) 2 (pcm data)
        boolean silent = false;
        AudioBlob(VoiceBuffer.VoiceBlob b) {
            data = b.data;
            length = data.length;
        }
        AudioBlob(byte[] data_) {
            this(data_, data_.length);
        }
        /**
         * Any constructor given a byte array yields PCM (kind 2), so only the VoiceBlob
         * constructor produces encoded blobs.
         */
        AudioBlob(byte[] data_, int length_) {
            data = data_;
            length = length_;
            kind = 2;
        }
        AudioBlob(byte[] data_, int length_, boolean silent_) {
            this(data_, length_);
            silent = silent_;
        }
    };

    // playback frequencies
    private static final int PLAYERFREQWB = 16000;
    private static final int PLAYERFREQNB = 8000;

    /**
     * Size of the PCM staging buffer assembled for each AudioTrack write in doFrame, and also the
     * largest silence blob.
     */
    private static final int MAX_AR_BUF_SIZE = 10240;

    private static final int MAX_SILENCE_BUF_SIZE = MAX_AR_BUF_SIZE;

    /**
     * Frame count treated as one full silence chunk; at wideband 16 frames of 640 bytes fill
     * exactly 10240 bytes.
     */
    private static final int MAX_JITTER_OUT = 16;


    private String tag;


    /**
     * FIFO of pending audio; all adds, inserts, removals and clears happen inside
     * synchronized(blobs), while some size and isEmpty checks read it without the lock.
     */
    private final Vector<AudioBlob> blobs = new Vector<>();

    /**
     * Set to true after initDecoder and to false after cleanupDecoder; it is read and written only
     * inside synchronized(decoder).
     */
    private boolean decoderReady = false;

    private final Codec decoder;

    /**
     * Minimum AudioTrack buffer for each rate. It is used as the track's buffer size and as the
     * byte total that prime() and playBeep() must reach.
     */
    private int minBufSizeWb;
    private int minBufSizeNb;

    /**
     * Cleared by stop(); the player loop keeps running while this is set or while blobs are still
     * queued.
     */
    private Boolean playing = false;

    private PlayerListener listener;

    /**
     * Counts the track writes in doFrame and is used only in log lines.
     */
    private int playedCount=0;

    /**
     * Consecutive underflows since audio was last written; when it reaches config.gainLevel,
     * doFrame ends or pauses playback.
     */
    private int underflowCount = 0;

    /**
     * When doFrame pads an underflow with silence, this grows by config.bufferSize frames, and
     * enqueueBlob then drops incoming silence blobs the credit already covers, so the pad does not
     * add to the delay.
     */
    private int silenceCredit = 0; // silence frames owed from underflows

    /**
     * Total bytes written to the track since the thread started; subtracting twice the head
     * position gives the bytes still waiting to play.
     */
    private long lastBufferPosition = 0;
    /**
     * Values from the previous doFrame call; if both are unchanged, the track is taken to have
     * stalled.
     */
    private long lastPlaybackPos = 0;
    private long lastBytesRemain = 0;

    private PlatformTunables config;

    /**
     * One array shared by every silence blob and every direct silence write; blobs hold a
     * reference to it rather than a copy.
     */
    private byte[] silenceBuffer = new byte[MAX_SILENCE_BUF_SIZE];

    private int streamType = 0;

    /**
     * When true, running out of data pauses decoding and keeps the track alive on silence instead
     * of stopping the player.
     */
    private boolean continuousPlayback = false;
    /**
     * When true, doFrame drains the queue through the decoder; when false, it only tops the track
     * up with silence.
     */
    private boolean expectData = true;

    /**
     * Passed to decoder.setDecoderGain whenever the decoder is initialised, and only if it is
     * positive.
     */
    private int volumeBoost = 0;

    private boolean narrowband = false; // narrowband (8 kHz) vs wideband (16 kHz)

    // If frequency is 16000 hertz, bytes are 2 per sample, then 
    // a 20ms frame will be (16000 * (20/1000)) * 2 = 640 bytes
    // Similarly for 8000 hertz, a 20ms frame will be (8000 * (20/1000)) * 2 = 320 bytes
    private int frameBytes = 640;

    /* package */ VoicePlayer(String tag, Codec c, PlatformTunables config) {
        this.tag = tag;

        decoder = c;

        this.config = config;

        for (int i=0; i < silenceBuffer.length; i++) {
            silenceBuffer[i] = 0;
        }

        // Get minimum supported buffer size
        this.minBufSizeWb = AudioTrack.getMinBufferSize(PLAYERFREQWB,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        Debugger.i("RVP", "[" + tag + "]: MinBufferSizeWb = " + minBufSizeWb);

        this.minBufSizeNb = AudioTrack.getMinBufferSize(PLAYERFREQNB,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        Debugger.i("RVP", "[" + tag + "]: MinBufferSizeNb = " + minBufSizeNb);
    }

    /* package */ boolean isPlaying() { return playing; }

    /**
     * byteLength must not exceed MAX_SILENCE_BUF_SIZE.
     */
    private void enqueueSilence(int byteLength) { // send to playout buffer
        // writeBeep passes config.beepLeadSilenceBytes here, so that value is bound by the same
        // limit.
        AudioBlob ar = new AudioBlob(silenceBuffer, byteLength, true);

        synchronized (blobs) {
            blobs.addElement(ar);
        }
    }

    /**
     * @return The playback frequency is 8000 if true, 16000 otherwise.
     */
    /* package */ boolean isNarrowband() {
        return narrowband;
    }

    /* package */ void setNarrowband(boolean narrowband) {
        this.narrowband = narrowband;
        // This must be set before start(): run() picks the track rate once, and later calls change
        // only the frame size used for silence.
        frameBytes = narrowband ? 160 * 2 : 320 * 2;
    }

    /* package */ void insertSilence(int frames) {
        // Silence is inserted at the head, so it plays before any pending audio. Each chunk goes
        // to index 0, so the remainder ends up first: 20 frames at wideband give 2560 bytes, then
        // 10240 bytes, then the old queue.
        synchronized (blobs) {
            while (frames > MAX_JITTER_OUT) {
                blobs.insertElementAt(
                        new AudioBlob(silenceBuffer,
                            MAX_SILENCE_BUF_SIZE, true), 0);
                frames -= MAX_JITTER_OUT;
            }

            if (frames > 0) {
                blobs.insertElementAt(
                        new AudioBlob(silenceBuffer,
                                frames * frameBytes, true), 0);
            }
        }
    }

    /* package */ void setListener(PlayerListener l) {
        listener = l;
    }

    /**
     * Turning the flag on clears the underflow count and silence credit, and starts the decoder
     * only if the thread is playing and the decoder is not yet ready. Turning it off releases the
     * decoder. If the value is unchanged, nothing happens beyond the logging.
     */
    private void setExpectData(boolean value) {
        Debugger.i("RVP", "[" + tag + "]: setExpectData: "+value);
        if (expectData != value) {
            expectData = value;
            if (expectData) {
                underflowCount = 0;
                silenceCredit = 0;
                synchronized (decoder) {
                    // If the player is not running yet, run() initialises the decoder itself when
                    // the thread starts with expectData set.
                    if (playing && !decoderReady) {
                        Debugger.i("RVP", "[" + tag + "]: init decoder");
                        decoder.initDecoder();

                        if (volumeBoost > 0){
                            Debugger.i("RVP", "[" + tag + "]: set volume boost to " + volumeBoost);
                            decoder.setDecoderGain(volumeBoost);
                        }

                        decoderReady = true;
                    }
                }
            } else {
                synchronized (decoder) {
                    if (decoderReady) {
                        Debugger.i("RVP", "[" + tag + "]: cleanup decoder");
                        decoder.cleanupDecoder();

                        decoderReady = false;
                    }
                }
            }
        }
        Debugger.i("RVP", "[" + tag + "]: exit setExpectData");
    }

    /* package */ void setContinuousPlayback(boolean contPlayback) {
        Debugger.i("RVP", "[" + tag + "]: setModeContinuousPlayback=" + contPlayback);
        this.continuousPlayback = contPlayback;
        // Leaving continuous mode while paused turns decoding back on, so queued blobs are drained
        // again rather than left behind by the silence-only branch.
        if (!continuousPlayback && !expectData) {
            setExpectData(true);
        }
    }

    /* package */ void addJitterBuffer(int frames) {
        Debugger.i("RVP", "[" + tag + "]: Add jitter buffer, frames=" + frames);
        // Appends silence frames to the tail of the queue, behind any pending audio.
        writeSilence(frames);
    }

    /* package */ boolean isExpectData() {
        return expectData;
    }

    /* package */ void stop(boolean stopNow) {
        Debugger.i("RVP", "[" + tag + "]: stopping player");
        synchronized (this) {
            playing = false;
        }
        // Without stopNow, the thread keeps playing what is queued, since its loop runs while
        // blobs is non-empty.
        if (stopNow) {
            synchronized (blobs) {
                blobs.clear();
            }
        }
    }

    /* package */ void start(int usage, int volumeBoost) {
        // These fields are saved even when a thread is already running. A second call only updates
        // them, and they take effect at the next track creation or decoder initialisation.
        streamType = usage;
        this.volumeBoost = volumeBoost;

        Boolean start = false;
        underflowCount = 0;
        synchronized (this) {
            if (!playing) {
                playing = true;
                start = true;
            }
        }
        if (start) {
            Debugger.i("RVP", "[" + tag + "]: AUDIO PLAYER START");
            PlayerThread pThread = new PlayerThread();
            pThread.start();
        } else {
            Debugger.i("RVP", "[" + tag + "]: Audio player already started");
        }
    }

    /**
     * Returns 5 when the data is null or the decoder counts no frames in it. Returns 0 when the
     * blob is queued or dropped on purpose.
     */
    int enqueueBlob(VoiceBuffer.VoiceBlob x, boolean silence) {
        if (!playing) {
            Debugger.w("RVP", "[" + tag + "]: Drop voice blob when not playing");
            return 0;
        }

        if (x.data == null || decoder.getFrameCount(x.data, x.length) <= 0) {
            Debugger.w("RVP", "[" + tag + "]: Invalid blob");
            return 5;
        }

        if (silence) {
            // The first byte of a silence blob holds its frame count. For example, with a credit
            // of 10, a blob saying 4 is dropped and the credit falls to 6, while a blob saying 12
            // is queued and the credit stays at 10.
            byte silenceCnt = x.data[0];
            if (silenceCredit >= silenceCnt) {
                Debugger.w("RVP", "[" + tag + "]: Dropping silence blob because " + silenceCredit + " >= " + silenceCnt);
                silenceCredit -= silenceCnt;
                return 0;
            }
        }

        // Arriving data restarts decoding if continuous playback had paused it.
        if (playing && !expectData) {
            setExpectData(true);
        }

        AudioBlob blob = new AudioBlob(x);

        synchronized (blobs) {
            blobs.addElement(blob);
        }

        return 0;
    }

    void writeBeep() {
        Debugger.i("RVP", "[" + tag + "]: write beep buffer");
        // Only the lead-in silence is queued here; the beep samples themselves come through
        // playBeep.
        enqueueSilence(config.beepLeadSilenceBytes);
    }

    /**
     * howLong counts 20 ms frames, unlike enqueueSilence, which takes bytes.
     */
    void writeSilence(int howLong) {
        while (howLong > MAX_JITTER_OUT) {
            Debugger.i("RVP", "[" + tag + "]: write min playout buffer");
            enqueueSilence(MAX_SILENCE_BUF_SIZE);
            howLong -= MAX_JITTER_OUT;
        }
        if (howLong > 0) {
            Debugger.i("RVP", "[" + tag + "]: write " + (frameBytes * howLong) + " byte buffer");
            synchronized (blobs) {
                blobs.addElement(new AudioBlob(silenceBuffer, howLong * frameBytes, true));
            }
        }
    }

    /**
     * A gain of 100 or more plays the samples unchanged. Below 100, each sample is scaled by
     * 2^((g+1)/10)/1024, so g=99 gives a factor of 1 and g=89 gives 0.5, and a gain of 0 or less
     * writes silence.
     */
    void playBeep(byte[] samples, int g) {
        if (playing && !expectData) {
            setExpectData(true);
        }

        byte[] beep;
        if (g < 100) {
            Debugger.i("RVP", "[" + tag + "]: gain is " + g);
            beep = new byte[samples.length];
            for (int i = 0; i < samples.length / 2; i++) {
                // Rebuilds the sample from the low byte at 2i and the high byte at 2i+1, then
                // sign-extends it from bit 15.
                int s = (samples[i * 2 + 1] << 8) & 0xff00;
                s += (samples[i * 2] & 0xff);
                if ((s & 0x8000) == 0x8000) {
                    s |= 0xffff0000;
                }
                if (g > 0) {
                    // samples are 16-bit little-endian; scale each one by the gain
                    int sg = (int) ((s * Math.pow(2, (double) (g + 1) / 10)) / 1024);
                    beep[i * 2 + 1] = (byte) ((sg >> 8) & 0xff);
                    beep[i * 2] = (byte) (sg & 0xff);
                } else {
                    beep[i * 2 + 1] = 0;
                    beep[i * 2] = 0;
                }
            }
        } else {
            beep = samples;
        }
        Debugger.i("RVP", "[" + tag + "]: PlayBeep[" + blobs.size() + "]: " + beep.length);

        // This sums every queued blob, not just the beep, so it measures all audio pending ahead
        // of playback.
        int beepLen = 0;

        synchronized (blobs) {
            blobs.addElement(new AudioBlob(beep));

            for (AudioBlob b : blobs) {
                beepLen += b.length;
            }
        }

        // Pads with silence until the pending bytes reach the track's minimum buffer, in chunks of
        // at most MAX_SILENCE_BUF_SIZE. For example, with a 3000-byte minimum and 1280 bytes
        // queued, one 1720-byte blob is added.
        int minBufferSize = (this.narrowband ? minBufSizeNb : minBufSizeWb);
        if (beepLen < minBufferSize) {
            Debugger.i("RVP", "[" + tag + "]: Ensure minBufSize is met " + beepLen + " < " + minBufferSize);
            while (beepLen < minBufferSize) {
                int add = minBufferSize - beepLen;
                if (add > MAX_SILENCE_BUF_SIZE) {
                    add = MAX_SILENCE_BUF_SIZE;
                }
                enqueueSilence(add);
                beepLen += add;
            }
        }
    }

    /**
     * Owns the AudioTrack: run() creates it, primes it, starts it, calls doFrame every 20 ms, and
     * releases the track and the decoder in its finally block.
     */
    private final class PlayerThread extends Thread {

        AudioTrack audioTrack;

        // Communicates with the Audiotrack for audio playing
        private void doFrame() {
            // audioTrack is nulled only in run's cleanup, after the loop has exited.
            if (audioTrack == null) {
                Debugger.w("RVP", "[" + tag + "]: doFrame: audioTrack null");
                return;
            }

            if (expectData) {
                // Stays true only if no blob was consumed during this call; the underflow branch
                // below acts only in that case.
                boolean firstFrame = true;

                // Each outer pass gathers blobs until at least n bytes are staged or the queue is
                // empty, then makes a single track write.
                while (!blobs.isEmpty()) {
                    byte[] bArray = null;
                    int n = MAX_AR_BUF_SIZE / 2; // decode up to half the buffer per write

                    byte[] bPlay = new byte[MAX_AR_BUF_SIZE];
                    int x = 0;
                    short[] tempOut;
                    while (!blobs.isEmpty() && x < n) {
                        AudioBlob blob = null;
                        synchronized (blobs) {
                            try {
                                blob = blobs.firstElement();
                            }
                            catch (NoSuchElementException ex) {
                                //nothing
                            }

                            // The queue can be cleared by stop(true) between the unlocked isEmpty
                            // check and this lock. firstElement then throws, blob stays null, and
                            // the frame ends early.
                            if (blob == null) {
                                Debugger.w("RVP", "[" + tag + "]: doFrame: NoSuchElementException");
                                return;
                            }
                            else {
                                blobs.removeElement(blob);
                            }
                        }
                        if (blob.kind == 1) {
                            synchronized (decoder) {
                                // Encoded blobs taken while the decoder is released produce no
                                // output and are discarded.
                                if (decoderReady) {
                                    tempOut = decoder.decode(blob.data);
                                } else {
                                    tempOut = null;
                                }
                            }

                            if (tempOut != null) {
                                for (int i = 0; i < tempOut.length; i++) {
                                    // Decoded samples are stored low byte first, as the 16-bit
                                    // PCM track takes them.
                                    bPlay[2 * i + x] = (byte) (tempOut[i] & 0xFF);
                                    bPlay[2 * i + 1 + x] = (byte) (tempOut[i] >> 8);
                                }
                                x += 2* tempOut.length;
                            }
                        } else {
                            // See if we have a buffer that is too small. If so, increase it
                            if (blob.length + x > MAX_AR_BUF_SIZE){
                                Debugger.i("RVP", "[" + tag + "]: Buffer too small. Re-allocate it");
                                bArray = new byte[blob.length + x];
                                if (x > 0) {
                                    System.arraycopy(bPlay, 0, bArray, 0, x);
                                }
                                bPlay = bArray;
                            }
                            System.arraycopy(blob.data, 0, bPlay, x, blob.length);
                            x += blob.length;
                        }
                        firstFrame = false;
                    }
                    Debugger.i("RVP", "[" + tag + "]: audioTrack.write " + x + " bytes, lastBufferPosition: " + lastBufferPosition);

                    AudioTrack aTrack = audioTrack;
                    if (aTrack != null) {
                        try {
                            aTrack.write(bPlay, 0, x);
                        }
                        catch (IllegalStateException ex) {

                        }
                        lastBufferPosition += x;
                        Debugger.i("RVP", "[" + tag + "]: PlayedPcmOut["+playedCount+"] = " + x);
                    }

                    playedCount++;

                    // we received audio from somewhere
                    underflowCount = 0;
                }

                long bytesRemain;
                long bytesPos;
                int minBytes;

                // Playback head position is in frames, two bytes each
                long pos = 0;
                AudioTrack aTrack = audioTrack;
                if (aTrack != null) {
                    try {
                        // getPlaybackHeadPosition counts frames, and mono 16-bit is two bytes per
                        // frame. If the call fails, pos stays 0 and every written byte counts as
                        // remaining.
                        pos = aTrack.getPlaybackHeadPosition() * 2;
                    }
                    catch (Exception ignored) {

                    }
                }
                bytesPos = pos;
                bytesRemain = lastBufferPosition - bytesPos;
                // This is the low-water mark in bytes; for example, bufferSize 5 at wideband gives
                // 3200. The underflow write reads this many bytes from silenceBuffer, so it must
                // stay within that array's 10240 bytes.
                minBytes = config.bufferSize * frameBytes;

                Debugger.i("RVP", "[" + tag + "]: bytesRemain=" + bytesRemain +
                        ", lastBufferPosition=" + lastBufferPosition +
                        ", pos=" + bytesPos);
                // An unchanged position and remaining count means playback stalled
                if (bytesRemain < minBytes || (bytesPos == lastPlaybackPos && bytesRemain == lastBytesRemain)) {
                    // underflow, need more audio input
                    if (firstFrame) {
                        Debugger.i("RVP", "[" + tag + "]: " + (bytesRemain < minBytes ? "UNDERFLOW! " : "STALL! ") +
                                lastBufferPosition + " - " + bytesPos + " = " + bytesRemain +
                                " < " + minBytes);

                        // The underflow is padded by writing minBytes of silence straight to the
                        // track and adding bufferSize frames of credit, so later silence blobs of
                        // that size are skipped.
                        underflowCount++;

                        //underflow message, put some silence in the buffer
                        silenceCredit += config.bufferSize;
                        aTrack = audioTrack;
                        if (aTrack != null) {
                            try {
                                aTrack.write(silenceBuffer, 0, minBytes);
                            }
                            catch (IllegalStateException ex) {

                            }
                            lastBufferPosition += minBytes;

                        }
                        listener.onUnderflow(VoicePlayer.this, underflowCount);
                    }
                }
                // Saved so the next call can spot a track whose position and backlog have not
                // moved.
                lastPlaybackPos = bytesPos;
                lastBytesRemain = bytesRemain;

                // In continuous mode, the decoder is released and onStop is sent while the thread
                // keeps feeding silence. Otherwise stop(false) is called, and the loop ends once
                // the queue is drained.
                if (!playing || underflowCount >= config.gainLevel) {
                    if (continuousPlayback) {
                        setExpectData(false);
                        if (listener != null) {
                            listener.onStop(VoicePlayer.this);
                        }
                    } else {
                        VoicePlayer.this.stop(false);
                    }
                }
            } else {
                //not currently expecting data, put silence in the buffer
                int counter= config.bufferSize;

                long bytesRemain;
                long bytesPos;
                int minBytes;

                // Playback head position is in frames, two bytes each
                bytesPos = audioTrack.getPlaybackHeadPosition() * 2;
                bytesRemain = lastBufferPosition - bytesPos;
                minBytes = counter * frameBytes;

                // An unchanged position and remaining count means playback stalled
                if (bytesRemain < minBytes || (bytesPos == lastPlaybackPos && bytesRemain == lastBytesRemain)) {
                    AudioTrack aTrack = audioTrack;
                    if (aTrack != null) {
                        try {
                            aTrack.write(silenceBuffer, 0, counter * frameBytes);
                        } catch (IllegalStateException ex) {

                        }
                        lastBufferPosition += counter * frameBytes;
                    }
                }
                lastPlaybackPos = bytesPos;
                lastBytesRemain = bytesRemain;
            }
        }

        /**
         * Writes the leading silent blobs straight to the track before play(), stopping at the
         * first non-silent blob. It then tops up one frame at a time until the minimum buffer is
         * written: from zero with a 3000-byte minimum, five 640-byte writes give 3200.
         */
        private void prime() {
            int alreadyPlayed = 0;
            int bytesNeeded = (narrowband ? minBufSizeNb : minBufSizeWb);
            boolean jitterBuffer = false;
            // jitterBuffer is set when a non-silent blob is reached, which ends the draining of
            // the queue.
            while (alreadyPlayed < bytesNeeded && blobs.size() > 0 && !jitterBuffer) {
                AudioBlob bnk;
                synchronized (blobs) {
                    bnk = blobs.firstElement();
                    if (bnk.silent) {
                        blobs.removeElement(bnk);
                        try {
                            audioTrack.write(bnk.data, 0, bnk.length);
                        }
                        catch (IllegalStateException ex) {

                        }
                        alreadyPlayed += bnk.length;
                        lastBufferPosition += bnk.length;
                    } else {
                        Debugger.i("RVP", "[" + tag + "]: Hit non-silence blob during priming. " +
                                            blobs.size() + " blobs left");
                        jitterBuffer = true;
                    }
                }
            }

            // The top-up rounds up to whole frames, so it can overshoot bytesNeeded by less than
            // one frame.
            if (alreadyPlayed < bytesNeeded) {
                int extra = bytesNeeded-alreadyPlayed;
                Debugger.i("RVP", "[" + tag + "]: Need to prime with " + extra +
                                    " more silence bytes for min " + bytesNeeded);
                while (alreadyPlayed < bytesNeeded) {
                    try {
                        audioTrack.write(silenceBuffer, 0, frameBytes);
                    }
                    catch (IllegalStateException ex) {

                    }
                    alreadyPlayed += frameBytes;
                    lastBufferPosition += frameBytes;
                }
            }
        }

        @Override
        public void run() {
            Debugger.i("RVP", "[" + tag + "]: started audio thread id=" + this.getId());
            // Urgent audio priority helps the 20 ms loop keep the track fed.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            playing = true;
            // These are reset because they are compared against the new track's head position,
            // which starts at zero.
            lastBufferPosition = 0;
            lastPlaybackPos = 0;
            lastBytesRemain = 0;

            try {
                 // The sample rate and buffer size are fixed here for the life of the thread;
                 // streamType comes from start().
                 audioTrack =
                     new AudioTrack(streamType, (narrowband ? PLAYERFREQNB : PLAYERFREQWB),
                             AudioFormat.CHANNEL_OUT_MONO,
                             AudioFormat.ENCODING_PCM_16BIT, (narrowband ? minBufSizeNb : minBufSizeWb),
                             AudioTrack.MODE_STREAM);

                // If continuous playback has paused data, the decoder is not started here; a later
                // setExpectData(true) starts it.
                if (expectData) {
                    synchronized (decoder) {
                        if (!decoderReady) {
                            Debugger.i("RVP", "[" + tag + "]: init decoder");
                             decoder.initDecoder();
                             if (volumeBoost > 0) {
                                 Debugger.i("RVP", "[" + tag + "]: set volume boost to " + volumeBoost);
                                 decoder.setDecoderGain(volumeBoost);
                             }
                             decoderReady = true;
                        }
                    }
                    silenceCredit =0;
                }

                //jitter buffer if empty
                if (blobs.size() == 0) {
                    Debugger.w("RVP", "[" + tag + "]: Queue empty at start. Add jitter buffer, MAX.");
                    enqueueSilence(MAX_JITTER_OUT);
                }

                // prime the audio track before starting playback
                prime();

                if (audioTrack != null) {
                    Debugger.i("RVP", "[" + tag + "]: start player, narrowband=" + narrowband);
                    audioTrack.play();
                }
                listener.onStart(VoicePlayer.this);

                Debugger.i("RVP", "[" + tag + "]: start main loop, playing=" + playing + ", qs=" + blobs.size());
                // After stop(false) the loop keeps running until the queue is empty. The 20 ms
                // sleep matches one frame.
                while (playing || blobs.size() > 0) {
                    //loop once every 20 ms and process the entire audio buffer
                    doFrame();

                    try {
                        Thread.sleep(20L);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                Debugger.e("RVP", "[" + tag + "]: player exceptioned: ", e);
                playing = false;
            } finally {
                Debugger.i("RVP", "[" + tag + "]: cleanup player");
                synchronized (blobs) {
                    blobs.clear();
                }
                if (audioTrack != null) {

                    Debugger.i("RVP", "[" + tag + "]: cleanup audioTrack");
                    try {
                        audioTrack.flush();
                        audioTrack.stop();
                        audioTrack.release();
                        audioTrack = null;
                    } catch (Exception e) {
                        Debugger.e("RVP", "[" + tag + "]: stop", e);
                    }
                }

                // When expectData is false, setExpectData(false) has already released the decoder,
                // so there is nothing to clean up here.
                if (expectData) {
                    synchronized (decoder) {
                        if (decoderReady) {
                            Debugger.i("RVP", "[" + tag + "]: cleanup decoder");
                            decoder.cleanupDecoder();
                            decoderReady = false;
                        }
                    }
                }

                Debugger.i("RVP", "[" + tag + "]: done cleanup player");
                if (listener != null) {
                    listener.onStop(VoicePlayer.this);
                }
            }
        }
    }
}
