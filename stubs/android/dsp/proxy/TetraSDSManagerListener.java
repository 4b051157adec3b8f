// Stand-in for the radio device's android.dsp services (no radio here): TETRA short data listener base class; callbacks do nothing until a subclass overrides them.
package android.dsp.proxy;

import android.dsp.tetra.bean.DsTetraTReceivedShortData;

public class TetraSDSManagerListener {
    public void HRCPP_TETRA_D_Broadcast_ReceivedShortData(int E2EEncryption, int CallingIdType, int CallingSsi,
            int CallingMcc, int CallingMnc, int NumOfCallingESN, int CalledIdType, int CalledSsi, int CalledMcc,
            byte[] Data) { }
    public void HRCPP_TETRA_D_Broadcast_SendShortDataResult(int result) { }
    public void HRCPP_TETRA_D_SendShortData_Reply(int result) { }
    public void HRCPP_TETRA_T_Broadcast_ReceivedShortData(DsTetraTReceivedShortData data) { }
    public void HRCPP_TETRA_T_Broadcast_SendShortDataResult(int result) { }
    public void HRCPP_TETRA_T_SendShortData_Reply(int result) { }
}
