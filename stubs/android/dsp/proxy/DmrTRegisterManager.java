// Stand-in for the radio device's android.dsp services (no radio here): DMR trunking registration: registration,
// roaming and single-station state, the handover switch, control channel timing and frequencies.
package android.dsp.proxy;

import android.dsp.dmr.bean.DSDmrTControlChannelInformation;
import android.os.Bundle;

public class DmrTRegisterManager {
    private final Listeners<DmrTRegisterManagerListener> listeners = new Listeners<>();

    /** 0, 1 or 2 as the site reports it; 0 until the radio registers. */
    public int registerStatus;
    /** 0 no roaming, 1 automatic, 2 manual, 3 unknown. */
    public int roamState;
    public int singleStationStatus;
    /** 0 handover off, 1 on. */
    public int handoverSwitch;
    public int ccGuardTime, ccReserveTime;

    DmrTRegisterManager() {
    }

    public void registerListener(DmrTRegisterManagerListener listener) {
        listeners.add(listener, null);
    }

    public void unregisterListener(DmrTRegisterManagerListener listener) {
        listeners.remove(listener);
    }

    public int getDmrTSingleStationStatus() {
        return singleStationStatus;
    }

    public void getRoamStatus() {
        int state = roamState;
        listeners.each(l -> l.getRoamStatusAck(state, 0));
    }

    public void sendDmrTRegisterStatusQuery(int statusType) {
        int status = registerStatus;
        listeners.each(l -> l.sendDmrTRegisterStatusQueryAck(0, status));
    }

    /** 0 or 1 is taken (result 0, then the switch is announced); any other value is refused (1). */
    public void setDmrTHandoverSwitch(int enable) {
        Bundle b = new Bundle();
        b.putInt("handover_switch", enable);
        if (enable != 0 && enable != 1) {
            listeners.each(l -> l.setHandoverSwitchAck(b, 1));
            return;
        }
        handoverSwitch = enable;
        listeners.each(l -> l.setHandoverSwitchAck(b, 0));
        listeners.each(l -> l.unsolHandoverSwitch(enable));
    }

    public void setDmrTSwitchControlChannel(int guardTime, int reserveTime) {
        Bundle b = new Bundle();
        b.putInt("cc_guard_time", guardTime);
        b.putInt("cc_reserve_time", reserveTime);
        int result = guardTime >= 0 && reserveTime >= 0 ? 0 : 1;
        if (result == 0) {
            ccGuardTime = guardTime;
            ccReserveTime = reserveTime;
        }
        listeners.each(l -> l.setSwitchControlChannelInfomationAck(b, result));
    }

    /** Device side: the site announces its control channel's frequencies. */
    public void controlChannel(int rxFrequency, int txFrequency) {
        DSDmrTControlChannelInformation info = new DSDmrTControlChannelInformation();
        info.rxFrequency = rxFrequency;
        info.txFrequency = txFrequency;
        listeners.each(l -> l.unsolControlChannelInfomation(info));
    }

    /** Device side: the site answers the radio's registration with this status. */
    public void registered(int status) {
        registerStatus = status;
        listeners.each(l -> l.unsolRegisterStatus(0, status));
    }
}
