// Stand-in for the radio device's android.dsp services (no radio here): a received DMR trunking text message, a PendingIntent extra.
package android.dsp.dmrT.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DSDmrTReceiveMessage implements Parcelable {
    public int serialNum, callType, msgType, year, month, day, hour, minute, second, reserved, dataLen;
    public String sourceID, targetID, message;

    public DSDmrTReceiveMessage(int[] v, String sourceID, String targetID, String message) {
        serialNum = v[0];
        callType = v[1];
        msgType = v[2];
        year = v[3];
        month = v[4];
        day = v[5];
        hour = v[6];
        minute = v[7];
        second = v[8];
        reserved = v[9];
        dataLen = v[10];
        this.sourceID = sourceID;
        this.targetID = targetID;
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(new int[] {serialNum, callType, msgType, year, month, day, hour, minute, second, reserved, dataLen});
        dest.writeString(sourceID);
        dest.writeString(targetID);
        dest.writeString(message);
    }

    public static final Creator<DSDmrTReceiveMessage> CREATOR = new Creator<DSDmrTReceiveMessage>() {
        @Override
        public DSDmrTReceiveMessage createFromParcel(Parcel in) {
            return new DSDmrTReceiveMessage(in.createIntArray(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public DSDmrTReceiveMessage[] newArray(int size) {
            return new DSDmrTReceiveMessage[size];
        }
    };
}
