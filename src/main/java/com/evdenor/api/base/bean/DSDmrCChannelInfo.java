/*
 * Describes one channel by alias, index and type, and moves it over an Android Parcel as one
 * string followed by two ints. CREATOR passes the parcel to the protected constructor, which reads
 * the same three values in the same order that writeToParcel wrote them. There is no no-argument
 * constructor, so callers must supply all three values.
 */
package com.evdenor.api.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DSDmrCChannelInfo implements Parcelable {
    /**
     * AAAString AliasName;
     */
    public String channelAlias;
    /**
     * Int ChannelIndex;
     */
    public int channelIndex;
    /**
     * Int ChannelType;
     */
    public int channelType;

    @Override
    public String toString() {
        return "channelAlias: " + channelAlias + " channelIndex: "
                + channelIndex + " channelType: " + channelType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null channelAlias is written as a null string and comes back as null, so code that
        // reads channelAlias after unparcelling must allow for null.
        dest.writeString(channelAlias);
        dest.writeInt(channelIndex);
        dest.writeInt(channelType);
    }

    public DSDmrCChannelInfo(String channelAlias, int channelIndex,
            int channelType) {
        this.channelAlias = channelAlias;
        this.channelIndex = channelIndex;
        this.channelType = channelType;
    }

    protected DSDmrCChannelInfo(Parcel in) {
        channelAlias = in.readString();
        channelIndex = in.readInt();
        channelType = in.readInt();
    }

    public static final Creator<DSDmrCChannelInfo> CREATOR = new Creator<DSDmrCChannelInfo>() {
        @Override
        public DSDmrCChannelInfo createFromParcel(Parcel in) {
            return new DSDmrCChannelInfo(in);
        }

        @Override
        public DSDmrCChannelInfo[] newArray(int size) {
            return new DSDmrCChannelInfo[size];
        }
    };

}
