// Stand-in for the radio device's android.dsp services (no radio here): one channel of a DMR conventional zone.
package android.dsp.dmr.bean;

public class DSDmrCChannelInfo {
    public String channelAlias;
    /** Index into the radio's channel database; channelType 0 digital, 1 analog. */
    public int channelIndex, channelType;

    public DSDmrCChannelInfo(String channelAlias, int channelIndex, int channelType) {
        this.channelAlias = channelAlias;
        this.channelIndex = channelIndex;
        this.channelType = channelType;
    }
}
