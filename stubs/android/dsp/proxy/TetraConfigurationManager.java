// Stand-in for the radio device's android.dsp services (no radio here): TETRA configuration: net mode, duplex mode
// and the encryption settings per net mode.
package android.dsp.proxy;

public class TetraConfigurationManager {
    private final Listeners<TetraConfigurationManagerListener> listeners = new Listeners<>();

    /** 0: TMO (trunked), 1: DMO (direct). */
    public int netMode;
    /** 0 simplex, 1 duplex for private calls in TMO. */
    public int duplexMode;
    /** By net mode: E2EE type set by device management, and whether E2EE is on (1). */
    public final int[] e2eeTypeFromMdm = new int[2];
    public final int[] e2eeMode = new int[2];
    /** 1: E2EE is supported toward PABX / PSTN parties. */
    public int pabxEncryption, pstnEncryption;

    TetraConfigurationManager() {
    }

    public void registerListener(TetraConfigurationManagerListener listener) {
        listeners.add(listener, null);
    }

    public void unregisterListener(TetraConfigurationManagerListener listener) {
        listeners.remove(listener);
    }

    public int getTetraNetMode() {
        return netMode;
    }

    public int getTetraTDuplexMode() {
        return duplexMode;
    }

    /** 0 or 1 is taken (ack result 0); any other value is refused (1) and the mode stays. */
    public void setTetraTDuplexMode(int mode) {
        boolean valid = mode == 0 || mode == 1;
        if (valid) {
            duplexMode = mode;
        }
        int result = valid ? 0 : 1;
        int now = duplexMode;
        listeners.each(l -> l.setDefSimDuplexCallAck(result, now));
    }

    public int Tetra_Get_E2EEType(int netMode) {
        return e2eeTypeFromMdm[netMode];
    }

    public int getTetraE2EEMode(int netMode) {
        return e2eeMode[netMode];
    }

    public int TETRA_T_Get_PABXEncryption() {
        return pabxEncryption;
    }

    public int TETRA_T_Get_PSTNEncryption() {
        return pstnEncryption;
    }
}
