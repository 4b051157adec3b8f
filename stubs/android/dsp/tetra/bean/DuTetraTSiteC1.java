// Stand-in for the radio device's android.dsp services (no radio here): TETRA serving cell report; servingCellChannel packs offset, band and channel number.
package android.dsp.tetra.bean;

public class DuTetraTSiteC1 {
    public int servingCellChannel;
}
