/*
 * Plain mutable holder of seven int voice statistics; every field starts at zero and nothing
 * checks its range.
 */
package app.voice.datapath;

/**
 * Voice statistics sent with FloorIdleAck and FloorTakenPing (IE 40) when markers are enabled.
 */
public final class CallStats {
    public int mode;
    public int durationMs;
    public int sampleCount;
    public int codec;
    public int jitter;
    public int loss;
    public int quality;
}
