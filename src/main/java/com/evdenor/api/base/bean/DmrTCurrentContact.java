/*
 * Plain holder for the current contact: the index and alias of a subgroup and of a contact within
 * it, all set by the one constructor and read as public fields.
 */
package com.evdenor.api.base.bean;

public class DmrTCurrentContact {
    public int subGroupIndex;
    public int contactIndex;
    public String subGroupAlias;
    public String contactAlias;

    public DmrTCurrentContact(int subGroupIndex, int contactIndex,
            String subGroupAlias, String contactAlias) {
        this.subGroupIndex = subGroupIndex;
        this.contactIndex = contactIndex;
        this.subGroupAlias = subGroupAlias;
        this.contactAlias = contactAlias;
    }

    @Override
    public String toString() {
        return "DmrTCurrentContact  [subGroupIndex=" + subGroupIndex
                + ", contactIndex=" + contactIndex + ", subGroupAlias="
                + subGroupAlias + ", contactAlias=" + contactAlias;
    }

}
