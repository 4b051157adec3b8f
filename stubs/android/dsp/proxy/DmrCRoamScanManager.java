// Stand-in for the radio device's android.dsp services (no radio here): DMR conventional roaming and scanning switches.
package android.dsp.proxy;

public class DmrCRoamScanManager {
    private final Listeners<DmrCRoamScanListener> listeners = new Listeners<>();

    DmrCRoamScanManager() {
    }

    public void registerListener(DmrCRoamScanListener listener) {
        listeners.add(listener, null);
    }

    public void unregisterListener(DmrCRoamScanListener listener) {
        listeners.remove(listener);
    }

    /** Device side: the user turns roaming on (1) or off (0). */
    public void roamSwitch(int status) {
        listeners.each(l -> l.unsolDmrCRoamSwitch(status));
    }

    /** Device side: the user turns scanning on (1) or off (0). */
    public void scanSwitch(int status) {
        listeners.each(l -> l.unsolDmrCScanSwitch(status));
    }
}
