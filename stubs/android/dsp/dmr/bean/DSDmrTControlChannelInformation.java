// Stand-in for the radio device's android.dsp services (no radio here): DMR trunking control channel frequencies.
package android.dsp.dmr.bean;

public class DSDmrTControlChannelInformation {
    public int rxFrequency, txFrequency;
}
