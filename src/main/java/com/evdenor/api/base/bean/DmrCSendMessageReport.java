/*
 * Plain holder for the result of sending a message, with int source and target IDs; it is not
 * parcelable, and reserved is private with no accessor, so only the constructor sets it and
 * toString leaves it out.
 */
package com.evdenor.api.base.bean;

public class DmrCSendMessageReport {

    public int result;
    public int callType;
    public int sourceID;
    public int targetID;
    private int reserved;

    public DmrCSendMessageReport(int result, int callType, int sourceID,
            int targetID, int reserved) {
        this.result = result;
        this.callType = callType;
        this.sourceID = sourceID;
        this.targetID = targetID;
        this.reserved = reserved;
    }

    @Override
    public String toString() {
        return "DmrCSendMessageReport [result=" + result + ", callType="
                + callType + ", sourceID=" + sourceID + ", targetID="
                + targetID + "]";
    }
}
