/*
 * Stands in for the product's native Opus codec (JNI library "jniopus"), which is not available:
 * a codec.Codec over Concentus, the pure-Java Opus (io.github.jaredmdobson:concentus).
 *
 * Blob (self-delimiting, as decode gets only the array; at most 240 bytes so an encrypted voice
 * packet with its padding still fits the one-byte audio length):
 *   byte 0 frame count n, byte 1 quality, then n times: length8, one 20 ms mono Opus packet.
 *   A zero-length frame is a lost one: decode conceals it (fillHole writes only such frames).
 * Quality: 11 narrowband 8 kHz with 11 frames a blob; wideband 16 kHz: 2 with 6 frames,
 * 5 with 4, 10 (and any other) with 3. The bit rate is what the frames of a blob can hold.
 */
package com.milalia.eptt.opus;

import codec.Codec;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.util.Arrays;

public class Opus implements Codec {
    private static final int MAX_BLOB = 240;

    private int quality = 10;
    private int gain;
    private OpusEncoder encoder;
    private OpusDecoder decoder;

    private static int rate(int quality) {
        return quality == 11 ? 8000 : 16000;
    }

    /** Bytes one frame may take so that a whole blob fits MAX_BLOB. */
    private static int frameCap(int quality) {
        int frames = framesFor(quality);
        return (MAX_BLOB - 2) / frames - 1;
    }

    private static int framesFor(int quality) {
        switch (quality) {
            case 2:
                return 6;
            case 5:
                return 4;
            case 11:
                return 11;
            default:
                return 3;
        }
    }

    @Override public void init() {
    }

    @Override public void initDecoder() {
        decoder = newDecoder(rate(quality));
    }

    @Override public void cleanupDecoder() {
        decoder = null;
    }

    /** gain in dB. */
    @Override public void setDecoderGain(int gain) {
        this.gain = gain;
        if (decoder != null)
            decoder.setGain(gain * 256);
    }

    @Override public void initEncoder() {
        try {
            encoder = new OpusEncoder(rate(quality), 1, OpusApplication.OPUS_APPLICATION_VOIP);
            encoder.setBitrate(frameCap(quality) * 8 * 50);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public void cleanupEncoder() {
        encoder = null;
    }

    @Override public void setQuality(int quality) {
        this.quality = quality;
        if (encoder != null)
            initEncoder();
    }

    @Override public boolean isBlobValid(byte[] blob, int length) {
        try {
            int pos = 2;
            for (int i = 0; i < (blob[0] & 0xFF); i++)
                pos += 1 + (blob[pos] & 0xFF);
            return blob[0] != 0 && pos == length;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override public int getPcmLen() {
        return getNumFrames() * rate(quality) / 50;
    }

    @Override public int fillHole(byte[] holeBlob, int frames) {
        holeBlob[0] = (byte) frames;
        holeBlob[1] = (byte) quality;
        Arrays.fill(holeBlob, 2, 2 + frames, (byte) 0);
        return 2 + frames;
    }

    @Override public byte[] encode(int encodeLen, short[] rawData) {
        int samples = rate(quality) / 50;
        int cap = frameCap(quality);
        byte[] out = new byte[MAX_BLOB];
        out[0] = (byte) encodeLen;
        out[1] = (byte) quality;
        int pos = 2;
        try {
            for (int i = 0; i < encodeLen; i++) {
                int n = encoder.encode(rawData, i * samples, samples, out, pos + 1, cap);
                out[pos] = (byte) n;
                pos += 1 + n;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return Arrays.copyOf(out, pos);
    }

    /** PCM at the blob's own rate; null for a blob that does not decode. */
    @Override public short[] decode(byte[] encData) {
        try {
            int frames = encData[0] & 0xFF;
            int rate = rate(encData[1] & 0xFF);
            int samples = rate / 50;
            if (decoder == null || decoder.getSampleRate() != rate)
                decoder = newDecoder(rate);
            short[] pcm = new short[frames * samples];
            for (int i = 0, pos = 2; i < frames; i++) {
                int n = encData[pos] & 0xFF;
                decoder.decode(n == 0 ? null : encData, pos + 1, n, pcm, i * samples, samples, false);
                pos += 1 + n;
            }
            return pcm;
        } catch (Exception e) {
            return null;
        }
    }

    @Override public int getFrameCount(byte[] encData, int length) {
        return length > 0 ? encData[0] & 0xFF : 0;
    }

    @Override public int getNumFrames() {
        return framesFor(quality);
    }

    @Override public int getNumFramesForQuality(int quality) {
        return framesFor(quality);
    }

    @Override public int getQualityForBlob(byte[] blob, int offset) {
        return offset > 1 ? blob[1] & 0xFF : 0;
    }

    private OpusDecoder newDecoder(int rate) {
        try {
            OpusDecoder d = new OpusDecoder(rate, 1);
            d.setGain(gain * 256);
            return d;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
