// Stand-in for the radio device's android.dsp services (no radio here): DMR conventional roam/scan listener base class; callbacks do nothing until a subclass overrides them.
package android.dsp.proxy;

public class DmrCRoamScanListener {
    public void unsolDmrCRoamSwitch(int status) { }
    public void unsolDmrCScanSwitch(int status) { }
}
