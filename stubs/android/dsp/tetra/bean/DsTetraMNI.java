// Stand-in for the radio device's android.dsp services (no radio here): the TETRA network the radio is on (MCC, MNC).
package android.dsp.tetra.bean;

public class DsTetraMNI {
    public int MCC, MNC;
}
