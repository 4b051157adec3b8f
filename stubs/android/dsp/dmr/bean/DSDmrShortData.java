// Stand-in for the radio device's android.dsp services (no radio here): DMR short data as the radio sends and receives it.
package android.dsp.dmr.bean;

public class DSDmrShortData {
    public int Result, CallType, RequestID, DestID, SrcID, GroupID, DataLen, TargetID, SourceID;
    public byte[] ShortData;
}
