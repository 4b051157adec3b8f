package com.milalia.eptt.jcommon;

import app.ptt.network.TimerService;
import app.ptt.network.VoiceBuffer;

import java.util.Vector;

/**
 * Queues recorded blobs and hands copies to the observer in bursts once per second until recording
 * stops and the queue is drained.
 */
public class EmergencyVoice implements VoiceBuffer.VoiceBufferListener
{
    private static final String TAG = "EV";
    private static final int BURST_PERIOD = 1000;
    // allows bursts to be sent shortly before the actual BURST_PERIOD expires.
    private static final int BURST_PERIOD_ADVANCE_TIMEOUT = 50;

    // queue of blobs we need to send to network
    private final Vector<VoiceBuffer.VoiceBlob> blobQueue = new Vector<VoiceBuffer.VoiceBlob>();
    // queue of blobs we have sent to net, waiting for release
    private final Vector<VoiceBuffer.VoiceBlob> sentBlobQueue = new Vector<VoiceBuffer.VoiceBlob>();
    public interface Listener {
        void voiceDeliveryComplete();
        void voiceRecordComplete();
        void voiceRecordError(int error);

    }

    // if we are in the process of sending audio up to the net
    private boolean running = false;

    // if we are in the process of recording (capturing) local audio,
    // tracked separately from 'running'
    private boolean recording = false;

    // identifies the current burst timer chain; timers from older chains are ignored
    private volatile int burstGeneration = 0;

    private long lastSendTime = 0;
    private VoiceBuffer voice;
    private Listener listener;
    private TimerService util;
    private VoiceBuffer.VoiceBufferListener observer;

    public EmergencyVoice(VoiceBuffer vb, TimerService u) {
        Debugger.i(TAG, "EmergencyVoice: " + vb);
        voice = vb;
        util = u;
    }


    /**
     * Runs once per timer expiry while running; it reschedules itself only when blobs remain or
     * recording continues.
     */
    private void sendNextBurst() {
        // in order to avoid drift on the 1sec burst timer, measure how much
        // time has transpired to re-schedule the timer.
        long now = util.currentTime();
        long diff = now - lastSendTime;
        // No blobs are sent if getFramesPerBlob returns 0. Example: 10 frames per blob gives
        // bufSize 200, so toSend = 1000/200 = 5. 15 frames gives 300, so 3 remainder 100, making
        // toSend 4.
        int bufSize = (voice.getFramesPerBlob() * 20);
        int toSend = bufSize == 0 ? 0 : (BURST_PERIOD / bufSize) + ((BURST_PERIOD % bufSize) > 0 ? 1 : 0);
        Debugger.i(TAG, "sendNextBurst: " + toSend +
                " blobs per burst");
        int numBlobs = 0;

        while (running && blobQueue.size() > 0 && numBlobs < toSend) {
            VoiceBuffer.VoiceBlob orig = null;

            synchronized (blobQueue) {
                orig = blobQueue.elementAt(0);
                blobQueue.removeElementAt(0);
            }

            // remember the original in sentBlobQueue until it is released
            sentBlobQueue.add(orig);

            // the original (orig) will be placed into sentBlobQueue, so we need
            // to
            // give a separate (copy) to their callback

            VoiceBuffer.VoiceBlob copy = voice.allocateVoiceBlob();
            copy.id = orig.id;
            copy.length = orig.length;
            copy.offset = orig.offset;
            copy.state = orig.state;

            // data holds offset pad bytes plus length payload bytes from index 0, so length+offset
            // bytes are copied.
            for (int i = 0; i < (orig.length + orig.offset); ++i) {
                copy.data[i] = orig.data[i];
            }

            observer.recordedVoiceBlob(copy);
            ++numBlobs;
        }

        if (numBlobs > 0) {
            observer.voiceBlobBurstComplete();
        }

        // A delivery counts as complete only once recording has also stopped; an empty queue
        // during recording just waits for the next burst.
        if (blobQueue.isEmpty() && recording == false) {
            Debugger.i(TAG, "done sending blobs. dump them.");

            while (!sentBlobQueue.isEmpty()) {
                VoiceBuffer.VoiceBlob item = sentBlobQueue.elementAt(0);
                sentBlobQueue.removeElementAt(0);
                voice.release(item);
            }

            listener.voiceDeliveryComplete();
            observer.recordComplete();
        } else if (!running) {
            // Moves sent blobs back to the front of the queue, so a later startVoiceDelivery
            // resends them from the start. The original order is kept: sent blobs first, then the
            // unsent remainder.
            synchronized (blobQueue) {
                int count = 0;

                while (!blobQueue.isEmpty()) {
                    VoiceBuffer.VoiceBlob item = blobQueue.elementAt(0);
                    blobQueue.removeElementAt(0);
                    sentBlobQueue.add(item);
                    ++count;
                }

                Debugger.i(TAG, "did not finish sending blobs. re-queue " +
                        count +
                        " blobs");

                while (!sentBlobQueue.isEmpty()) {
                    VoiceBuffer.VoiceBlob item = sentBlobQueue.elementAt(0);
                    sentBlobQueue.removeElementAt(0);
                    blobQueue.add(item);
                }
            }
        } else {
            // Example: if the previous burst came 1120 ms after the one before, diff exceeds 1000
            // by 120, so the timeout is 1000-50-120 = 830 ms.
            long timeout = BURST_PERIOD - BURST_PERIOD_ADVANCE_TIMEOUT;

            if (diff > BURST_PERIOD) {
                timeout -= (diff - BURST_PERIOD);
            }

            Debugger.i(TAG, "schedule burst timer for " + timeout);
            final int generation = burstGeneration;
            util.schedule(new TimerService.TimerTask2() {
                public void expired() {
                    if (generation == burstGeneration) {
                        sendNextBurst();
                    }
                }
            }, timeout);
            this.lastSendTime = util.currentTime();
        }
    }

    public void error(int httpError, String desc) {
        Debugger.e(TAG, "recorder error " + httpError);
        listener.voiceRecordError(httpError);
    }

    public boolean isRecording() {
        return recording;
    }

    /*
     * return true as long as we have blobs to send.
     */
    public boolean needsDelivery() {
        return !blobQueue.isEmpty();
    }

    /**
     * Releases every blob, sent or pending, back to the VoiceBuffer. A burst timer already
     * scheduled is ignored when it fires.
     */
    public void quit() {
        Debugger.i(TAG, "quit: " + running);

        synchronized (sentBlobQueue) {
            while (sentBlobQueue.isEmpty() == false) {
                VoiceBuffer.VoiceBlob item = sentBlobQueue.elementAt(0);
                sentBlobQueue.removeElementAt(0);
                voice.release(item);
            }
        }

        synchronized (blobQueue) {
            while (blobQueue.isEmpty() == false) {
                VoiceBuffer.VoiceBlob item = blobQueue.elementAt(0);
                blobQueue.removeElementAt(0);
                voice.release(item);
            }
        }

        ++burstGeneration;
        running = false;
    }

    public void recordComplete() {
        listener.voiceRecordComplete();
    }

    public void recordedVoiceBlob(VoiceBuffer.VoiceBlob blob) {
        synchronized (blobQueue) {
            blobQueue.add(blob);
        }
    }

    public void recordedVoiceData(short[] rawAudio) {
        VoiceBuffer.VoiceBlob vb = voice.recordSamples(rawAudio);
        // The frame count from getFrameCount is stored as the blob state; sendNextBurst copies
        // state along with the data.
        vb.state = voice.getFrameCount(vb, false);

        synchronized (blobQueue) {
            blobQueue.add(vb);
        }
    }

    public void registerListener(Listener l) {
        Debugger.i(TAG, "registerListener: " + l);
        listener = l;
    }

    public void registerObserver(VoiceBuffer.VoiceBufferListener observer) {
        Debugger.i(TAG, "registerObserver: " + observer);
        this.observer = observer;
    }

    public void startRecord() {
        Debugger.i(TAG, "startRecord: " + recording);
        recording = true;
    }

    /*
     * starts sending the queued blobs in bursts.
     */
    public int startVoiceDelivery() {
        int error = 0;

        Debugger.i(TAG, "startVoiceDelivery");

        // A second call while running is ignored, so only one burst timer chain exists.
        if (!running) {
            running = true;
            ++burstGeneration;
            lastSendTime = util.currentTime();
            sendNextBurst();
        } else {
            Debugger.e(TAG, "already running");
        }
        return error;
    }

    public void stopRecord() {
        Debugger.i(TAG, "stopRecord: " + recording);
        recording = false;
    }

    /*
     * stops sending bursts.
     */
    public int stopVoiceDelivery() {
        int error = 0;

        Debugger.i(TAG, "stopVoiceDelivery");
        // just stop the sendNextBurst timer
        running = false;

        return error;
    }

    // we do not care about this callback
    public void voiceBlobBurstComplete() {}
}
