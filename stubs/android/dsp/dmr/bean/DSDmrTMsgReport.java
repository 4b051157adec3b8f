// Stand-in for the radio device's android.dsp services (no radio here): DMR trunking send report, a PendingIntent extra.
package android.dsp.dmr.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DSDmrTMsgReport implements Parcelable {
    public int Result, CallType, MsgType, Reserved;
    public String SourceID, TargetID;

    public DSDmrTMsgReport(int Result, int CallType, String SourceID, String TargetID, int MsgType, int Reserved) {
        this.Result = Result;
        this.CallType = CallType;
        this.SourceID = SourceID;
        this.TargetID = TargetID;
        this.MsgType = MsgType;
        this.Reserved = Reserved;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(new int[] {Result, CallType, MsgType, Reserved});
        dest.writeString(SourceID);
        dest.writeString(TargetID);
    }

    public static final Creator<DSDmrTMsgReport> CREATOR = new Creator<DSDmrTMsgReport>() {
        @Override
        public DSDmrTMsgReport createFromParcel(Parcel in) {
            int[] v = in.createIntArray();
            return new DSDmrTMsgReport(v[0], v[1], in.readString(), in.readString(), v[2], v[3]);
        }

        @Override
        public DSDmrTMsgReport[] newArray(int size) {
            return new DSDmrTMsgReport[size];
        }
    };
}
