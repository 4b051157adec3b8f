/*
 * Records a 440 Hz sine through VoiceAudioController, using Robolectric's AudioRecord shadow as
 * the microphone. The first ten recorded frames are encoded with recordSamples, and each must
 * count as a valid Opus blob. The same blobs are then played back, and the PCM written to the
 * AudioTrack shadow is examined by a listener. The listener counts loud bytes and large
 * sample-to-sample jumps, so the test can tell the tone from noise. tearDown clears the shadows'
 * static source and listener so later tests start without them.
 */
package com.milalia.eptt.android.common.audio;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;

import app.ptt.network.VoiceBuffer;

import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.core.common.Configuration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VoiceAudioControllerTest {

    /**
     * Grows by 2, the bytes of one sample, for each played sample whose magnitude exceeds 1000.
     */
    private final AtomicInteger loudBytes = new AtomicInteger();
    private final AtomicInteger jumps = new AtomicInteger(); // steps a 440 Hz tone never takes
    private final ShadowAudioTrack.OnAudioDataWrittenListener played = (track, data, format) -> {
        for (int i = 0; i + 1 < data.length; i += 2) {
            // Rebuilds a little-endian 16-bit sample: the low byte is masked to stop sign
            // extension, and the high byte carries the sign. For example, 0x34, 0x12 gives 0x1234
            // = 4660.
            short sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            if (Math.abs(sample) > 1000) {
                loudBytes.addAndGet(2);
            }
            // Compares each sample only with the previous one in the same buffer, so buffer
            // boundaries are never counted. At 16 kHz, the recorded tone of amplitude 12000
            // changes by at most 2π·440/16000·12000, about 2074 per sample, far below 8000.
            if (i > 0 && Math.abs(sample - (short) ((data[i - 2] & 0xff) | (data[i - 1] << 8))) > 8000) {
                jumps.incrementAndGet();
            }
        }
    };

    @After
    public void tearDown() {
        // The shadow keeps listeners and the source in static state, so both are removed after
        // each test.
        ShadowAudioTrack.removeAudioDataListener(played);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void burstIsRecordedWithOpusAndPlayedBack() throws Exception {
        // The microphone hears a 440 Hz tone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads, so the sine goes on without a phase break from one
            // buffer to the next.
            private int t;

            @Override
            public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
                for (int i = 0; i < len; i++, t++) {
                    // Amplitude 12000 at 16000 samples per second. For example, t = 9 gives
                    // 12000·sin(2π·440·9/16000) ≈ 11998.
                    buf[off + i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * t / 16000.0));
                }
                // Every read fills the whole request, so the recorder never sees a short read.
                return len;
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // The volume store keeps nothing and hands back the volume it is given, so volume restores
        // leave levels unchanged.
        VoiceAudioController vac = new VoiceAudioController(app, null, new VoiceAudioController.VolumeStore() {
            @Override
            public void storeVolume(boolean isHeadset, int volume) {
            }

            @Override
            public int restoreVolume(boolean isHeadset, int oldVolume) {
                return oldVolume;
            }
        }, new TimerScheduler(app, BroadcastReceiver.class), 1, new PlatformTunables());
        vac.waitForInit();
        Configuration config = new Configuration();
        // Grant and taken tones are turned off because the playback listener counts every sample
        // written. Extra tones would be counted as part of the burst.
        config.defaultSoundProfile.playGrantTone.use = false;
        config.defaultSoundProfile.playTakenTone.use = false;
        vac.setConfiguration(config, null);

        // The core's part: each recorded frame is encoded through recordSamples.
        final List<VoiceBuffer.VoiceBlob> burst = new CopyOnWriteArrayList<>();
        vac.setRecorderObserver(0, new VoiceBuffer.VoiceBufferListener() {
            @Override
            public void error(int errorCode, String errorMesg) {
            }

            @Override
            public void recordComplete() {
            }

            @Override
            public void recordedVoiceBlob(VoiceBuffer.VoiceBlob voiceBlob) {
            }

            @Override
            public void recordedVoiceData(short[] samples) {
                if (burst.size() < 10) {
                    // Stops at ten frames. Each result is cloned so the list holds copies
                    // independent of the object recordSamples returned.
                    burst.add(vac.recordSamples(samples).clone());
                }
            }

            @Override
            public void voiceBlobBurstComplete() {
            }
        });

        // The call is started on id 0 before recording on that id, matching the observer
        // registered for id 0.
        vac.callStart(0);
        vac.startVoiceRecord(0);
        // Polls for up to 500 rounds of 10 ms, about 5 s, until ten frames are stored.
        for (int i = 0; i < 500 && burst.size() < 10; i++) {
            Thread.sleep(10);
        }
        vac.stopVoiceRecord(0);
        assertTrue("recorded " + burst.size(), burst.size() == 10);
        for (VoiceBuffer.VoiceBlob blob : burst) {
            assertTrue(vac.getFrameCount(blob, true) > 0);   // a valid Opus blob
        }

        // Added only now, so samples written before playback are not counted.
        ShadowAudioTrack.addAudioDataListener(played);
        vac.startPlayback(0);
        for (VoiceBuffer.VoiceBlob blob : burst) {
            vac.playBlob(0, blob);
        }
        // 16000 loud bytes means 8000 played samples above 1000 in magnitude. The wait again gives
        // up after about 5 s.
        for (int i = 0; i < 500 && loudBytes.get() < 16000; i++) {
            Thread.sleep(10);
        }
        vac.stopPlayback(0);
        vac.cleanupCall(0);
        assertTrue("played " + loudBytes.get(), loudBytes.get() >= 16000);
        // For example, 16000 loud bytes allow at most 159 jumps. A decoded tone should stay
        // smooth, while noise would jump often.
        assertTrue("jumps " + jumps.get(), jumps.get() * 100 < loudBytes.get()); // the tone, not noise
    }
}
