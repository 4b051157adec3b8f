// Stand-in for the radio device's android.dsp services (no radio here): two-int value of accessory callbacks.
package android.dsp.bean;

public class CInt2Pracel {
    public int mInt1, mInt2;
}
