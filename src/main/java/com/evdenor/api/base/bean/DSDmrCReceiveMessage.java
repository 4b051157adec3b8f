/*
 * Holds one received message: a serial number, call type, source and target IDs, a date and time
 * split into six ints, a channel type and the message text. writeToParcel writes the eleven ints
 * and then msg, and the private Parcel constructor, reached via CREATOR, reads them back in the
 * same sequence. The no-argument constructor leaves every int at zero and msg as an empty string.
 */
package com.evdenor.api.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DSDmrCReceiveMessage implements Parcelable {
    /**
     * int SerialNum;
     */
    public int serialNum;
    /**
     * int CallType;
     */
    public int callType;
    /**
     * int SourceID;
     */
    public int sourceID;
    /**
     * int TargetID;
     */
    public int targetID;
    /**
     * int Year;
     */
    public int year;
    /**
     * int Month;
     */
    public int month;
    /**
     * int Day;
     */
    public int day;
    /**
     * int Hour;
     */
    public int hour;
    /**
     * int Minute;
     */
    public int minute;
    /**
     * int Second;
     */
    public int second;
    /**
     * int ChannelType;
     */
    public int ChannelType;
    /**
     * AAAString Msg;
     */
    public String msg = "";

    @Override
    public String toString() {
        return "DSDmrCReceiveMessage [serialNum=" + serialNum + ", callType="
                + callType + ", sourceID=" + sourceID + ", targetID="
                + targetID + ", year=" + year + ", month=" + month + ", day="
                + day + ", hour=" + hour + ", minute=" + minute + ", second="
                + second + ", ChannelType=" + ChannelType + ", msg=" + msg
                + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out in declaration order with msg last, and the Parcel constructor depends on
        // this exact order; if month and day swapped places here but not there, a month of 5 and a
        // day of 12 would arrive as month 12, day 5.
        dest.writeInt(serialNum);
        dest.writeInt(callType);
        dest.writeInt(sourceID);
        dest.writeInt(targetID);
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(second);
        dest.writeInt(ChannelType);
        dest.writeString(msg);
    }

    public DSDmrCReceiveMessage(int serialNum, int callType, int sourceID,
            int targetID, int year, int month, int day, int hour, int minute,
            int second, int channelType, String msg) {
        this.serialNum = serialNum;
        this.callType = callType;
        this.sourceID = sourceID;
        this.targetID = targetID;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        // The parameter channelType is stored in the capitalized field ChannelType, which is the
        // name that toString and both parcel methods use.
        this.ChannelType = channelType;
        this.msg = msg;
    }

    private DSDmrCReceiveMessage(Parcel in) {
        serialNum = in.readInt();
        callType = in.readInt();
        sourceID = in.readInt();
        targetID = in.readInt();
        year = in.readInt();
        month = in.readInt();
        day = in.readInt();
        hour = in.readInt();
        minute = in.readInt();
        second = in.readInt();
        ChannelType = in.readInt();
        msg = in.readString();

    }
    
    /**
     * Leaves msg at its initial empty string, so a default instance prints and parcels text rather
     * than null; the full constructor and the Parcel constructor can still set msg to null.
     */
    public DSDmrCReceiveMessage() {
    }

    public static final Creator<DSDmrCReceiveMessage> CREATOR = new Creator<DSDmrCReceiveMessage>() {
        @Override
        public DSDmrCReceiveMessage createFromParcel(Parcel in) {
            return new DSDmrCReceiveMessage(in);
        }

        @Override
        public DSDmrCReceiveMessage[] newArray(int size) {
            return new DSDmrCReceiveMessage[size];
        }
    };

}
