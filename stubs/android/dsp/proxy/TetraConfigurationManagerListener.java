// Stand-in for the radio device's android.dsp services (no radio here): TETRA configuration listener base class; callbacks do nothing until a subclass overrides them.
package android.dsp.proxy;

public class TetraConfigurationManagerListener {
    public void setDefSimDuplexCallAck(int result, int mode) { }
}
