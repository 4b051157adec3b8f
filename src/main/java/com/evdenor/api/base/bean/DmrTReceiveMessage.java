/*
 * Plain, non-parcelable holder for a received message, with the same fields as
 * DSDmrTReceiveMessage: string IDs, a six-part time stamp, a declared length and the text.
 * serialNum and reserved are private with no accessor, so after construction only this class can
 * read them.
 */
package com.evdenor.api.base.bean;

public class DmrTReceiveMessage {
    private int serialNum;
    public int callType;
    public String sourceID;
    public String targetID;
    public int msgType;
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    private int reserved;
    public int dataLen;
    public String message;

    /**
     * Every value is stored as passed; nothing checks that dataLen matches the length of message
     * or that the time parts are in range.
     */
    public DmrTReceiveMessage(int serialNum, int callType, String sourceID,
            String targetID, int msgType, int year, int month, int day,
            int hour, int minute, int second, int reserved, int dataLen,
            String message) {
        this.serialNum = serialNum;
        this.callType = callType;
        this.sourceID = sourceID;
        this.targetID = targetID;
        this.msgType = msgType;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.reserved = reserved;
        this.dataLen = dataLen;
        this.message = message;
    }

    @Override
    public String toString() {
        return "DmrTReceiveMessage [callType=" + callType + ", targetID="
                + targetID + ", sourceID=" + sourceID + ", targetID="
                + targetID + ", msgType=" + msgType + ", year=" + year
                + ", month=" + month + ", day=" + day + ", hour=" + hour
                + ", minute=" + minute + ", second=" + second + ", dataLen="
                + dataLen + ", message=" + message + "]";
    }

}
