// Stand-in for the radio device's android.dsp services (no radio here): the TETRA side of the radio: its ISSI, the
// MCC/MNC digit counts of its dial rules, its E2EE settings and the TETRA sub-managers.
package android.dsp.proxy;

public class TetraManager {
    private final TetraCallManager callManager = new TetraCallManager();
    private final TetraConfigurationManager configurationManager = new TetraConfigurationManager();
    private final TetraRegistrationManager registrationManager = new TetraRegistrationManager();
    private final TetraSDSManager sdsManager;
    private final TetraTalkGroupManager talkGroupManager = new TetraTalkGroupManager();

    public int issi;
    public int mccLength = 3, mncLength = 2;
    public int e2eeType;
    /** 1 or 2: the radio offers end-to-end encryption; 0: it does not. */
    public int e2eeEncryptService;

    TetraManager(DspManager dsp) {
        sdsManager = new TetraSDSManager(dsp, this);
    }

    public TetraCallManager getTetraCallManager() {
        return callManager;
    }

    public TetraConfigurationManager getTetraConfigurationManager() {
        return configurationManager;
    }

    public TetraRegistrationManager getTetraRegistrationManager() {
        return registrationManager;
    }

    public TetraSDSManager getTetraSDSManager() {
        return sdsManager;
    }

    public TetraTalkGroupManager getTetraTalkGroupManager() {
        return talkGroupManager;
    }

    public int getTetraISSI() {
        return issi;
    }

    public int getTetraMccLength() {
        return mccLength;
    }

    public int getTetraMncLength() {
        return mncLength;
    }

    public int getTetraE2EEType() {
        return e2eeType;
    }

    public int getTetraE2EEEncryptService() {
        return e2eeEncryptService;
    }
}
