// Stand-in for the radio device's android.dsp services (no radio here): one TETRA subscriber identity (TSI) of the radio.
package android.dsp.tetra.bean;

public class DsTetraPTsiType {
    public int type, Mcc, Mnc, Ssi;
}
