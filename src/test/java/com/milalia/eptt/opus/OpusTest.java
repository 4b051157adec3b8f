package com.milalia.eptt.opus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import codec.Codec;

import org.junit.Test;

public class OpusTest {
    @Test
    public void encodedBlobDecodesFromTheArrayAlone() {
        Codec codec = new Opus();
        codec.init();
        codec.setQuality(10);
        codec.initEncoder();
        codec.initDecoder();
        short[] pcm = new short[codec.getPcmLen()];
        double energy = 0;
        for (int burst = 0; burst < 3; burst++) {
            for (int i = 0; i < pcm.length; i++)
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (burst * pcm.length + i) / 16000.0));
            byte[] blob = codec.encode(codec.getNumFrames(), pcm);
            assertTrue(blob.length <= 240 && codec.isBlobValid(blob, blob.length));
            assertEquals(3, codec.getFrameCount(blob, blob.length));
            byte[] buffer = new byte[255];
            System.arraycopy(blob, 0, buffer, 0, blob.length);
            short[] out = codec.decode(buffer);
            assertEquals(pcm.length, out.length);
            energy = 0;
            for (short v : out)
                energy += v * (double) v;
        }
        // a 8000-amplitude tone has mean square 3.2e7; the decoded one must be of that order
        assertTrue(energy / pcm.length > 1e7);
    }
}
