/*
 * Plain holder for the report on a sent message, with string source and target IDs and a message
 * type; reserved is private and can only be seen through toString, which prints it along with the
 * other five fields.
 */
package com.evdenor.api.base.bean;

public class DmrTSendMessageReport {
    public int result;
    public int callType;
    public String sourceID;
    public String targetID;
    public int msgType;
    private int reserved;

    public DmrTSendMessageReport(int result, int callType, String sourceID,
            String targetID, int msgType, int reserved) {
        this.result = result;
        this.callType = callType;
        this.sourceID = sourceID;
        this.targetID = targetID;
        this.msgType = msgType;
        this.reserved = reserved;
    }

    @Override
    public String toString() {
        return "DmrTSendMessageReport [result=" + result + ", callType="
                + callType + ", sourceID=" + sourceID + ", targetID="
                + targetID + ", msgType=" + msgType + ", reserved=" + reserved
                + "]";
    }

}
