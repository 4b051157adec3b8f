/*
 * Extends DmrTSubGroupContactInfo with its own public fields for a subgroup index and alias and
 * for a contact index, ID, type and alias, all set by the single constructor.
 */
package com.evdenor.api.base.bean;

import android.dsp.dmrT.bean.DmrTSubGroupContactInfo;

public class DmrTSubGroupContact extends DmrTSubGroupContactInfo {
    public int subGroupIndex;
    public int contactIndex;
    public String contactId;
    public int contacttype;
    public String subGroupAlias;
    public String contactAlias;

    /**
     * The constructor makes no explicit super call, so DmrTSubGroupContactInfo must offer an
     * accessible no-argument constructor, which runs before these six assignments.
     */
    public DmrTSubGroupContact(int subGroupIndex, int contactIndex,
            String contactId, int contacttype, String subGroupAlias,
            String contactAlias) {
        this.subGroupIndex = subGroupIndex;
        this.contactIndex = contactIndex;
        this.contactId = contactId;
        this.contacttype = contacttype;
        this.subGroupAlias = subGroupAlias;
        this.contactAlias = contactAlias;
    }

    @Override
    public String toString() {
        return "DmrTSubGroupContact [subGroupIndex=" + subGroupIndex
                + ", contactIndex=" + contactIndex + ", contactId=" + contactId
                + ", contacttype=" + contacttype + ", subGroupAlias="
                + subGroupAlias + ", contactAlias=" + contactAlias + "]";
    }

}
