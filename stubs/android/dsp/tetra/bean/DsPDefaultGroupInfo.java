// Stand-in for the radio device's android.dsp services (no radio here): the radio's default TETRA DMO group.
package android.dsp.tetra.bean;

public class DsPDefaultGroupInfo {
    public short groupId;
}
