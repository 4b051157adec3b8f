// Stand-in for the radio device's android.dsp services (no radio here): a TETRA DMO talk group; groupId is the key TetraTalkGroupManager.getTetraDGroup looks up.
package android.dsp.tetra.bean;

public class DsDGroupInfo {
    public short groupId;
    public int Frequency;
}
