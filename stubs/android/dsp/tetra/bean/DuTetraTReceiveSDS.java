// Stand-in for the radio device's android.dsp services (no radio here): a received TETRA TMO text message, a PendingIntent extra.
package android.dsp.tetra.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DuTetraTReceiveSDS implements Parcelable {
    public int serialNum, year, month, day, hour, minute, second, E2EEncryption, sequenceNum, maxNumOfMessage,
            aiService, callingPartIdentity, ssiCalling, mccCalling, mncCalling, snaCalling, calledPartIdentity,
            ssiCalled, mccCalled, mncCalled, snaCalled, dataLength;
    public String externalSubscriberNumberCalling, externalSubscriberNumberCalled, data;

    public DuTetraTReceiveSDS(int[] v, String externalSubscriberNumberCalling, String externalSubscriberNumberCalled,
            String data) {
        serialNum = v[0];
        year = v[1];
        month = v[2];
        day = v[3];
        hour = v[4];
        minute = v[5];
        second = v[6];
        E2EEncryption = v[7];
        sequenceNum = v[8];
        maxNumOfMessage = v[9];
        aiService = v[10];
        callingPartIdentity = v[11];
        ssiCalling = v[12];
        mccCalling = v[13];
        mncCalling = v[14];
        snaCalling = v[15];
        calledPartIdentity = v[16];
        ssiCalled = v[17];
        mccCalled = v[18];
        mncCalled = v[19];
        snaCalled = v[20];
        dataLength = v[21];
        this.externalSubscriberNumberCalling = externalSubscriberNumberCalling;
        this.externalSubscriberNumberCalled = externalSubscriberNumberCalled;
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(new int[] {serialNum, year, month, day, hour, minute, second, E2EEncryption, sequenceNum,
                maxNumOfMessage, aiService, callingPartIdentity, ssiCalling, mccCalling, mncCalling, snaCalling,
                calledPartIdentity, ssiCalled, mccCalled, mncCalled, snaCalled, dataLength});
        dest.writeString(externalSubscriberNumberCalling);
        dest.writeString(externalSubscriberNumberCalled);
        dest.writeString(data);
    }

    public static final Creator<DuTetraTReceiveSDS> CREATOR = new Creator<DuTetraTReceiveSDS>() {
        @Override
        public DuTetraTReceiveSDS createFromParcel(Parcel in) {
            return new DuTetraTReceiveSDS(in.createIntArray(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public DuTetraTReceiveSDS[] newArray(int size) {
            return new DuTetraTReceiveSDS[size];
        }
    };
}
