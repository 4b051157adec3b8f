// Stand-in for the radio device's android.dsp services (no radio here): a received DMR conventional text message, a PendingIntent extra.
package android.dsp.dmr.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DSDmrCReceiveMessage implements Parcelable {
    public int serialNum, callType, sourceID, targetID, year, month, day, hour, minute, second, ChannelType;
    public String msg;

    public DSDmrCReceiveMessage(int[] v, String msg) {
        serialNum = v[0];
        callType = v[1];
        sourceID = v[2];
        targetID = v[3];
        year = v[4];
        month = v[5];
        day = v[6];
        hour = v[7];
        minute = v[8];
        second = v[9];
        ChannelType = v[10];
        this.msg = msg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(new int[] {serialNum, callType, sourceID, targetID, year, month, day, hour, minute, second, ChannelType});
        dest.writeString(msg);
    }

    public static final Creator<DSDmrCReceiveMessage> CREATOR = new Creator<DSDmrCReceiveMessage>() {
        @Override
        public DSDmrCReceiveMessage createFromParcel(Parcel in) {
            return new DSDmrCReceiveMessage(in.createIntArray(), in.readString());
        }

        @Override
        public DSDmrCReceiveMessage[] newArray(int size) {
            return new DSDmrCReceiveMessage[size];
        }
    };
}
