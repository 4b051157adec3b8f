// Stand-in for the radio device's android.dsp services (no radio here): accessory type (mInt1..mInt4); all zero when no accessory is attached.
package android.dsp.bean;

public class CInt4Pracel {
    public int mInt1, mInt2, mInt3, mInt4;

    public CInt4Pracel(int mInt1, int mInt2, int mInt3, int mInt4) {
        this.mInt1 = mInt1;
        this.mInt2 = mInt2;
        this.mInt3 = mInt3;
        this.mInt4 = mInt4;
    }
}
