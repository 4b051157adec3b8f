// Stand-in for the radio device's android.dsp services (no radio here): the selected DMR conventional zone and channel (1-based numbers).
package android.dsp.dmr.bean;

public class DSDmrCZoneChannelInfo {
    public int zoneNum, channelNum, channelType, channelIndex;
    public String zoneAlias, channelAlias;
}
