// Stand-in for the radio device's android.dsp services (no radio here): one contact of a DMR trunking subgroup (0-based indexes).
package android.dsp.dmrT.bean;

public class DmrTSubGroupContactInfo {
    public int subGroupIndex, contactIndex, contacttype;
    public String contactId, subGroupAlias, contactAlias;

    public DmrTSubGroupContactInfo() {
    }
}
