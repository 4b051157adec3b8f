// Stand-in for the radio device's android.dsp services (no radio here): a received TETRA DMO text message, a PendingIntent extra.
package android.dsp.tetra.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DuTetraDReceiveSDS implements Parcelable {
    public int serialNum, year, month, day, hour, minute, second, reserve, E2EEncryption, modeType, mccCalled,
            mncCalled, issi_gssiCalled, callingTSIType, mccCalling, mncCalling, issi_gssiCalling, numCallingEsn, ack,
            priorityLevel, AIEncryption, communicationType, getwayMacc, getwayMnc, getwayAdd, dataLength;
    public String callingESN, data;

    public DuTetraDReceiveSDS(int[] v, String callingESN, String data) {
        serialNum = v[0];
        year = v[1];
        month = v[2];
        day = v[3];
        hour = v[4];
        minute = v[5];
        second = v[6];
        reserve = v[7];
        E2EEncryption = v[8];
        modeType = v[9];
        mccCalled = v[10];
        mncCalled = v[11];
        issi_gssiCalled = v[12];
        callingTSIType = v[13];
        mccCalling = v[14];
        mncCalling = v[15];
        issi_gssiCalling = v[16];
        numCallingEsn = v[17];
        ack = v[18];
        priorityLevel = v[19];
        AIEncryption = v[20];
        communicationType = v[21];
        getwayMacc = v[22];
        getwayMnc = v[23];
        getwayAdd = v[24];
        dataLength = v[25];
        this.callingESN = callingESN;
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(new int[] {serialNum, year, month, day, hour, minute, second, reserve, E2EEncryption,
                modeType, mccCalled, mncCalled, issi_gssiCalled, callingTSIType, mccCalling, mncCalling,
                issi_gssiCalling, numCallingEsn, ack, priorityLevel, AIEncryption, communicationType, getwayMacc,
                getwayMnc, getwayAdd, dataLength});
        dest.writeString(callingESN);
        dest.writeString(data);
    }

    public static final Creator<DuTetraDReceiveSDS> CREATOR = new Creator<DuTetraDReceiveSDS>() {
        @Override
        public DuTetraDReceiveSDS createFromParcel(Parcel in) {
            return new DuTetraDReceiveSDS(in.createIntArray(), in.readString(), in.readString());
        }

        @Override
        public DuTetraDReceiveSDS[] newArray(int size) {
            return new DuTetraDReceiveSDS[size];
        }
    };
}
