// Stand-in for the radio device's android.dsp services (no radio here): the DMR side of the radio: its radio id,
// working mode and power level, and the DMR sub-managers.
package android.dsp.proxy;

import android.content.Intent;

public class DmrManager {
    private final DspManager dsp;
    private final DmrCChannelManager channelManager = new DmrCChannelManager();
    private final DmrCRoamScanManager roamScanManager = new DmrCRoamScanManager();
    private final DmrCallManager callManager = new DmrCallManager();
    private final DmrContactManager contactManager;
    private final DmrSMSManager smsManager;
    private final DmrTRegisterManager registerManager = new DmrTRegisterManager();

    /** The radio's own DMR id, the source of what it sends. */
    public int radioId;
    /** 0: conventional, 1: trunking, 2: MPT. */
    public int currentMode;
    /** 0 low, 1 middle, 2 high. */
    public int powerLevel;

    DmrManager(DspManager dsp) {
        this.dsp = dsp;
        contactManager = new DmrContactManager(dsp);
        smsManager = new DmrSMSManager(dsp, this);
    }

    public DmrCChannelManager getDmrCChannelManager() {
        return channelManager;
    }

    public DmrCRoamScanManager getDmrCRoamScanManager() {
        return roamScanManager;
    }

    public DmrCallManager getDmrCallManager() {
        return callManager;
    }

    public DmrContactManager getDmrContactManager() {
        return contactManager;
    }

    public DmrSMSManager getDmrSMSManager() {
        return smsManager;
    }

    public DmrTRegisterManager getDmrTRegisterManager() {
        return registerManager;
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public int getDmrPowerLevel() {
        return powerLevel;
    }

    /** Levels 0-2 are taken (result 0); any other leaves the level as it was (result 1). */
    public void setDmrPowerLevel(int level) {
        boolean valid = level >= 0 && level <= 2;
        if (valid) {
            powerLevel = level;
        }
        dsp.broadcast(new Intent("com.evdenor.action.dmr.set_power_level_reply")
                .putExtra("result", valid ? 0 : 1).putExtra("power_level", powerLevel));
    }
}
