/*
 * Carries a short data packet together with a result code, call type, request, destination, source
 * and group identifiers, and a declared length. Each int field starts at -1, so a
 * default-constructed instance marks all of them as unset, while ShortData starts as null.
 * writeToParcel writes seven ints, the byte array and then two more ints, and the private Parcel
 * constructor reads them back in that order.
 */
package com.evdenor.api.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class DSDmrShortData implements Parcelable {
    /**
     * int Result;
     */
    public int Result = -1;
    /**
     * int CallType;
     */
    public int CallType = -1;
    /**
     * int RequestID;
     */
    public int RequestID = -1;
    /**
     * int DestID;
     */
    public int DestID = -1;
    /**
     * int SrcID;
     */
    public int SrcID = -1;
    /**
     * int GroupID;
     */
    public int GroupID = -1;
    /**
     * int DataLen;
     */
    public int DataLen = -1;

    /**
     * The raw payload; the constructor stores the caller's array reference directly, so later
     * changes to that array show up here.
     */
    public byte[] ShortData;

    /**
     * int TargetID;
     */
    public int TargetID = -1;

    /**
     * int SourceID;
     */
    public int SourceID = -1;

    @Override
    public String toString() {
        return "DSDmrShortData [Result=" + Result + ", CallType=" + CallType
                + ", RequestID=" + RequestID + ", DestID=" + DestID
                + ", SrcID=" + SrcID + ", GroupID=" + GroupID + ", DataLen="
                + DataLen + ", ShortData=" + Arrays.toString(ShortData)
                + ", TargetID=" + TargetID + ", SourceID=" + SourceID + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Result);
        dest.writeInt(CallType);
        dest.writeInt(RequestID);
        dest.writeInt(DestID);
        dest.writeInt(SrcID);
        dest.writeInt(GroupID);
        dest.writeInt(DataLen);
        // writeByteArray records the array length before the bytes and writes -1 for null, which
        // createByteArray turns back into null; this keeps TargetID and SourceID in place whatever
        // the payload size.
        dest.writeByteArray(ShortData);
        dest.writeInt(TargetID);
        dest.writeInt(SourceID);
    }

    public DSDmrShortData(int result, int callType, int requestID, int destID,
            int srcID, int groupID, int dataLen, byte[] shortData, int targetID,
            int sourceID) {
        this.Result = result;
        this.CallType = callType;
        this.RequestID = requestID;
        this.DestID = destID;
        this.SrcID = srcID;
        this.GroupID = groupID;
        // DataLen is stored apart from ShortData and is not checked against its length, so the two
        // can differ.
        this.DataLen = dataLen;
        this.ShortData = shortData;
        this.TargetID = targetID;
        this.SourceID = sourceID;
    }

    private DSDmrShortData(Parcel in) {
        Result = in.readInt();
        CallType = in.readInt();
        RequestID = in.readInt();
        DestID = in.readInt();
        SrcID = in.readInt();
        GroupID = in.readInt();
        DataLen = in.readInt();
        ShortData = in.createByteArray();
        TargetID = in.readInt();
        SourceID = in.readInt();

    }

    public DSDmrShortData() {
    }

    public static final Creator<DSDmrShortData> CREATOR = new Creator<DSDmrShortData>() {
        @Override
        public DSDmrShortData createFromParcel(Parcel in) {
            return new DSDmrShortData(in);
        }

        @Override
        public DSDmrShortData[] newArray(int size) {
            return new DSDmrShortData[size];
        }
    };

}
