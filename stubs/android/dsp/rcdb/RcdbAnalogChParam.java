// Stand-in for the radio device's android.dsp services (no radio here): analog channel record of the radio's channel database.
package android.dsp.rcdb;

public class RcdbAnalogChParam {
    public long TXFrequency, RXFrequency;
}
