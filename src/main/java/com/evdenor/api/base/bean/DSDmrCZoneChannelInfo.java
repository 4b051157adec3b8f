/*
 * Pairs a zone with one of its channels: zone and channel numbers, channel type, channel index and
 * the two aliases. It is parcelled as four ints followed by two strings, and the protected Parcel
 * constructor, called from CREATOR, reads them in the same order. Only the full constructor and
 * the Parcel constructor exist, so each instance starts with all six values set by the caller or
 * by the parcel.
 */
package com.evdenor.api.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DSDmrCZoneChannelInfo implements Parcelable {
    /**
     * int ZoneNum;
     */
    public int zoneNum;
    /**
     * int ChannelNum;
     */
    public int channelNum;
    /**
     * int ChannelType;
     */
    public int channelType;
    /**
     * int ChannelIndex;
     */
    public int channelIndex;
    
    /**
     * Static, so writeToParcel does not carry it and every instance shares the one value.
     */
    public static final int INVALID = -1; 
    public String zoneAlias;
    public String channelAlias;
    
    public DSDmrCZoneChannelInfo(int zoneNum, int channelNum, int channelType,
            int channelIndex, String zoneAlias, String channelAlias) {
        this.zoneNum = zoneNum;
        this.channelNum = channelNum;
        this.channelType = channelType;
        this.channelIndex = channelIndex;
        this.zoneAlias = zoneAlias;
        this.channelAlias = channelAlias;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(zoneNum);
        dest.writeInt(channelNum);
        dest.writeInt(channelType);
        dest.writeInt(channelIndex);
        // Both aliases may be null; writeString and readString carry a null through unchanged.
        dest.writeString(zoneAlias);
        dest.writeString(channelAlias);
    }

    protected DSDmrCZoneChannelInfo(Parcel in) {
        zoneNum = in.readInt();
        channelNum = in.readInt();
        channelType = in.readInt();
        channelIndex = in.readInt();
        zoneAlias = in.readString();
        channelAlias = in.readString();
    }

    public static final Creator<DSDmrCZoneChannelInfo> CREATOR = new Creator<DSDmrCZoneChannelInfo>() {
        @Override
        public DSDmrCZoneChannelInfo createFromParcel(Parcel in) {
            return new DSDmrCZoneChannelInfo(in);
        }

        @Override
        public DSDmrCZoneChannelInfo[] newArray(int size) {
            return new DSDmrCZoneChannelInfo[size];
        }
    };


}
