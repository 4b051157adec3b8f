package com.milalia.eptt.android.common.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import app.ptt.network.VoiceBuffer.VoiceBlob;
import app.ptt.network.VoiceBuffer.VoiceBufferListener;

import codec.Codec;

import com.milalia.eptt.jcommon.Debugger;

/**
 * Records audio from the device microphone (using the configured audio source)
 * and hands it to the recorder observer.
 * Manages a separate thread for reading audio data from the device microphone.
 */
class VoiceRecorder extends Thread {

    // Vocoder related variables
    private final Codec vocoder;
    private boolean encoderInitialized = false;

    // State variables;
    private boolean running;
    private RecorderState state = RecorderState.IDLE;

    // Counts failed reads from the device microphone
    private int readFailureCount = 0;

    // Microphone access
    private boolean deliverAudio = true;
    private AudioRecord recorder;
    private Thread recorderThread;

    // Configurable options
    private int audioSource = MediaRecorder.AudioSource.DEFAULT;
    private boolean narrowband = false;

    // Event listeners
    private RecorderListener listener;
    private VoiceAudioController sink;

    enum RecorderState {
        IDLE, STARTING, RECORDING, STOPPING
    }

    interface RecorderListener {
        void onRecordingFinished();

        void onRecorderFailed();
    }

    VoiceRecorder(VoiceAudioController sink, Codec vocoder) {
        Debugger.i("RVR", "new");

        this.vocoder = vocoder;
        this.sink = sink;

        running = false;
        recorder = null;
    }

    private synchronized void cleanup() {
        Debugger.i("RVR", "cleanup");

        // The vocoder is shared, so guard it
        synchronized (vocoder) {
            if (encoderInitialized) {
                encoderInitialized = false;
                vocoder.cleanupEncoder();
            }
        }

        if (recorder != null) {
            Debugger.i("RVR", "cleanup audioRecord");

            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
            }
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder.release();
            }
            recorder = null;
        }

        state = RecorderState.IDLE;
        notifyAll();
    }

    private void createRecorder() {
        // Byte length of one frame of 16-bit samples; the recorder buffer holds two frames
        int desiredPcmInputLength = vocoder.getPcmLen() * 2;

        // Each AudioRecord buffer is desiredPcmInputLength * 2 bytes, so 4 * getPcmLen bytes,
        // which is two frames of 16-bit mono samples. The rate is 8000 Hz when narrowband and
        // 16000 Hz otherwise.
        AudioRecord attemptAudioRecord = new AudioRecord(audioSource,
                narrowband ? 8000 : 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                desiredPcmInputLength * 2);

        // This does not check getState(). Callers must test for STATE_INITIALIZED before
        // recording, and the run loop treats any other state as a reason to rebuild the recorder.
        recorder = attemptAudioRecord;
    }

    void setListener(RecorderListener l) {
        listener = l;
    }

    synchronized void setNarrowband(boolean narrowband) {
        if (this.narrowband != narrowband) {
            Debugger.i("RVR", "Configure recorder for narrowband=" + narrowband);

            // We are using a different sample rate, so we need to reinitalize our AudioRecord instance
            quit();

            // Update our sample rate so that our new AudioRecord uses it
            this.narrowband = narrowband;
        }
    }

    // Begin the capture of the microphone
    synchronized void startRecord() {
        Debugger.w("RVR", "startRecord, deliverAudio=" + deliverAudio);

        readFailureCount = 0;

        // Let a previous session finish its cleanup, and a quitting thread exit, before starting
        while (recorderThread != null && recorderThread != Thread.currentThread()
                && (state == RecorderState.STOPPING || !running)) {
            try {
                wait();
            } catch (InterruptedException e) {
                Debugger.e("RVR", "startRecord wait", e);
            }
        }

        if (recorder == null) {
            try {
                createRecorder();

                Debugger.i("RVR", "AudioRecorder created, state=" + recorder.getState()
                        + ", vocoder.getPcmLen(): " + vocoder.getPcmLen());

                // Initialize the vocoder; its state is shared, so guard it
                synchronized (vocoder) {
                    // The flag is set even when the encoder was already initialized, so repeated
                    // starts call initEncoder() at most once until cleanup() clears the flag.
                    if (!encoderInitialized) {
                        vocoder.initEncoder();
                    }
                    encoderInitialized = true;
                }

                Debugger.i("RVR", "AudioRecorder vocoder initialized, narrowband=" + narrowband);

                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    recorder.startRecording();
                } else {
                    if (listener != null) {
                        listener.onRecorderFailed();
                    }
                }

                Debugger.i("RVR", "AudioRecorder started, recorderState=" + recorder.getState());
            } catch (Exception e) {
                Debugger.e("RVR", "AudioRecord exception: " + e.getMessage(), e);
            }
            // STARTING is set even when creation threw or the recorder did not initialize. The run
            // loop then retries creation in 100 ms steps instead of staying idle.
            state = RecorderState.STARTING;
        }

        // running is set here, under the lock, so a second call before the new thread starts
        // does not launch another thread.
        if (!running) {
            Debugger.e("RVR", "Record thread not running, starting new thread");

            running = true;
            recorderThread = new Thread(this, "VoiceRecorder");
            recorderThread.start();
        }

        // This wakes the run loop out of its IDLE wait. notifyAll() is used because callers of
        // startRecord() may also wait on this object.
        notifyAll();
    }

    /**
     * Asks the run loop to stop recording.
     */
    synchronized void stopRecord() {
        Debugger.i("RVR", "stopRecord");
        state = RecorderState.STOPPING;
        notifyAll();
    }

    /**
     * Main loop to read audio data from the microphone and deliver it
     * to the recorder observer.
     * Ends when the recorder is quit.
     */
    @Override
    public void run() {
        Debugger.i("RVR", "start recorder run loop, thread id=" + getId());

        // Set our thread priority to audio critical
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        // Continue to run our main loop until asked to quit
        while (running) {
            try {
                // Sit and wait until we are told to record audio
                synchronized (this) {
                    // The loop guards against spurious wakeups. It also exits on quit(), because
                    // quit() clears running and calls notifyAll().
                    while (running && state == RecorderState.IDLE) {
                        try {
                            Debugger.i("RVR", "Recorder.wait()");
                            wait();
                            Debugger.i("RVR", "Recorder woke up");
                        } catch (Exception e) {
                            Debugger.e("RVR", "wait", e);
                        }
                    }
                }

                Debugger.i("RVR", "Enter recorder loop, running=" + running + ", state=" + state);

                // Loop in here while we are recording
                if (state == RecorderState.STARTING) {
                    // STARTING becomes RECORDING only here, on the recorder thread, so the
                    // recording loop below is entered just once per start.
                    state = RecorderState.RECORDING;
                }
                while (running && state == RecorderState.RECORDING) {
                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            // Reconnect the recording
                            Debugger.i("RVR", "Starting Recorder");
                            recorder.startRecording();
                        }

                        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            // TO DO: delivery of bytes should be inverted, with the receiver asking the
                            //        bytesource for voice, not the source delivering voice

                            short[] pcmInBuf = new short[vocoder.getPcmLen()];
                            int nSamples = recorder.read(pcmInBuf, 0, vocoder.getPcmLen());

                            // On ERROR the state moves to STOPPING, but the deliverAudio branch
                            // below still runs once with a negative count and counts one read
                            // failure.
                            if (nSamples == AudioRecord.ERROR) {
                                Debugger.i("RVR", "No data");
                                VoiceBufferListener vrObserver = sink.getRecorderObserver();
                                if (vrObserver != null) {
                                    vrObserver.error(2, "No Data");
                                }
                                state = RecorderState.STOPPING;
                            }
                            if (deliverAudio) {
                                // Only full frames are delivered. Short reads are dropped, and
                                // after more than 10 of them (the 11th) recording stops with error
                                // 3. The counter is reset only in startRecord().
                                if (nSamples == vocoder.getPcmLen()) {
                                    // deliver the voice data
                                    VoiceBufferListener vrObserver = sink.getRecorderObserver();
                                    if (vrObserver != null) {
                                        vrObserver.recordedVoiceData(pcmInBuf);

                                        vrObserver.voiceBlobBurstComplete();
                                    } else {
                                        Debugger.e("RVR", "no recorder observer");
                                    }
                                } else {
                                    Debugger.w("RVR", "DROPPING BYTES: " + nSamples);

                                    readFailureCount += 1;
                                    if (readFailureCount > 10) {
                                        Debugger.e("RVR", "Read Failure Count Exceeded");
                                        VoiceBufferListener vrObserver = sink.getRecorderObserver();
                                        if (vrObserver != null) {
                                            vrObserver.error(3, "READ_FAILURE");
                                        }
                                        state = RecorderState.STOPPING;
                                    }
                                }
                            }
                        }
                        // This goes back to the while check, so a STOPPING state set by
                        // stopRecord() or by the error paths ends the recording loop.
                        continue;
                    }

                    Debugger.i("RVR", "Recorder not initialized, waiting 100ms");

                    // Let the world catch up a bit
                    Thread.sleep(100);

                    // Destroy/Create the recorder
                    Debugger.i("RVR", "Try to re-create recoder");

                    if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        recorder.stop();
                    }
                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        recorder.release();
                    }
                    createRecorder();

                    // A failed re-creation only notifies the listener. The loop keeps retrying
                    // every 100 ms until the state changes or running is cleared.
                    if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED && listener != null) {
                        listener.onRecorderFailed();
                    }
                }

            } catch (Exception e) {
                Debugger.e("RVR", "run", e);
                e.printStackTrace();
                running = false;
            } finally {
                // This runs after every recording session, not only on exit. Observers get
                // recordComplete and onRecordingFinished, and cleanup() resets the state to IDLE
                // and releases the recorder and encoder.
                Debugger.i("RVR", "finally");

                VoiceBufferListener vrObserver = sink.getRecorderObserver();
                if (vrObserver != null) {
                    vrObserver.recordComplete();
                }

                if (listener != null) {
                    listener.onRecordingFinished();
                }
                cleanup();
            }
        }

        // Cleanup
        running = false;
        // After the final finally block this call repeats cleanup(). It has no effect because
        // encoderInitialized is false and recorder is null.
        cleanup();

        synchronized (this) {
            recorderThread = null;
            notifyAll();
        }

        Debugger.w("RVR", "Exiting voice recorder");
    }

    void setAudioSource(int audio) {
        audioSource = audio;
    }

    RecorderState getRecorderState() {
        return state;
    }

    synchronized void setDeliverAudio(boolean deliver) {
        Debugger.w("RVR", "setDeliverAudio=" + deliver);
        deliverAudio = deliver;
    }

    synchronized void quit() {
        Debugger.i("RVR", "quit");
        if (state != RecorderState.IDLE) {
            stopRecord();
        }
        running = false;
        // This re-enables delivery so that a muted state does not carry over into the next
        // recorder session.
        setDeliverAudio(true); // Force that in case microphone data was blocked...

        notifyAll(); // Wake up the recorder thread so it can shutdown
    }

    VoiceBlob encodePcm(short[] pcmInBuf) {
        final int nFramesInBlob;
        final byte[] encodedBytes;
        synchronized (vocoder) {
            // Encoding is refused between cleanup() and the next startRecord(). A null return
            // means the blob was not produced.
            if (!encoderInitialized) {
                Debugger.e("RVR", "Vocoder not initialized in encodePcmData");
                return null;
            }

            nFramesInBlob = vocoder.getNumFrames();
            // The frame count is read twice inside the same vocoder lock, so both reads see the
            // same vocoder state.
            encodedBytes = vocoder.encode(vocoder.getNumFrames(), pcmInBuf);
        }

        Debugger.i("RVR", "encode " + vocoder.getNumFrames() + " frames, " + pcmInBuf.length + " pcmLen, " + vocoder
                .getPcmLen() + " pcmInLen, " + encodedBytes.length + " bytes");

        // Populate one of our VoiceBlob objects with the encoded data
        final VoiceBlob voiceBlob = sink.allocateVoiceBlob();
        try {
            // If the encoded output is larger than the blob's data array, arraycopy throws and the
            // blob is dropped by returning null. The allocated blob is not given back to the sink
            // here.
            System.arraycopy(encodedBytes, 0, voiceBlob.data, 0, encodedBytes.length);
            voiceBlob.length = encodedBytes.length;
            voiceBlob.state = nFramesInBlob;
        } catch (IndexOutOfBoundsException e) {
            Debugger.e("RVR", "DROPPING ENCODED BYTES: " + vocoder.getPcmLen() + ", " + vocoder.getNumFrames() + ", "
                    + encodedBytes.length, e);
            return null;
        }
        return voiceBlob;
    }
}
