// Stand-in for the radio device's android.dsp services (no radio here): TETRA TMO short data to send.
package android.dsp.tetra.bean;

public class DsTetraTSendShortData {
    public int CallType, CalledIdType, E2EE, SSI, SNA, TLUsed, Length, NumOfCalledESN, PID, DeliveryReportRequest,
            ServiceSelection, StorageForwardControl, ValidityPeriod, Mcc, Mnc, ForwardAddressType, ForwardSNA,
            ForwardMcc, ForwardMnc, ForwardSsi, NumOfForwardESN;
    public byte[] Data, ESN, ForwardESN;
}
