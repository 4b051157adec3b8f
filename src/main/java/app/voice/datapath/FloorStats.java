/*
 * Plain mutable holder of five int floor statistics; fields start at zero and are unchecked.
 */
package app.voice.datapath;

/**
 * Floor statistics sent with FloorRelease and FloorGrantAck (IE 39) when markers are enabled.
 */
public final class FloorStats {
    public int type;
    public int duration;
    public int count;
    public int timestamp;
    public int reason;
}
