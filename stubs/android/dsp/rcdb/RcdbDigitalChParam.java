// Stand-in for the radio device's android.dsp services (no radio here): digital channel record of the radio's channel database.
package android.dsp.rcdb;

public class RcdbDigitalChParam {
    public int TXFrequency, RXFrequency;
}
