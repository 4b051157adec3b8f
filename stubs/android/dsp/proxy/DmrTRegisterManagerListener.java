// Stand-in for the radio device's android.dsp services (no radio here): DMR trunking registration listener base class; callbacks do nothing until a subclass overrides them.
package android.dsp.proxy;

import android.dsp.dmr.bean.DSDmrTControlChannelInformation;
import android.os.Bundle;

public class DmrTRegisterManagerListener {
    public void getRoamStatusAck(int roamState, int result) { }
    public void getSingleStationStatusAck(int result, int status) { }
    public void sendDmrTRegisterStatusQueryAck(int result, int registerStatus) { }
    public void setHandoverSwitchAck(Bundle bundle, int result) { }
    public void setSwitchControlChannelInfomationAck(Bundle bundle, int result) { }
    public void unsolHandoverSwitch(int handoverSwitch) { }
    public void unsolRegisterStatus(int result, int registerStatus) { }
    public void unsolRoamStatus(int roamState) { }
    public void unsolSingleStationStatus(int status) { }
    public void unsolControlChannelInfomation(DSDmrTControlChannelInformation info) { }
}
