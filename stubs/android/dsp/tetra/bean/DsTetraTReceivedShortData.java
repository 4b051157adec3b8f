// Stand-in for the radio device's android.dsp services (no radio here): TETRA TMO short data the radio received.
package android.dsp.tetra.bean;

public class DsTetraTReceivedShortData {
    public int E2EEncryption, CallingIdType, CallingSsi, CallingMcc, CallingMnc, NumOfCallingESN, CalledIdType,
            CalledSsi, CalledMcc, CalledMnc, CalledSNA, NumOfCalledESN, Length, SubID;
    public byte[] CallingESN, CalledESN, Data;
}
