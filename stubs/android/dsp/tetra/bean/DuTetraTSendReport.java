// Stand-in for the radio device's android.dsp services (no radio here): TETRA TMO send report, a PendingIntent extra.
package android.dsp.tetra.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DuTetraTSendReport implements Parcelable {
    public int sdsReport, sdsInstance, localDeliverStatus;

    public DuTetraTSendReport(int sdsReport, int sdsInstance, int localDeliverStatus) {
        this.sdsReport = sdsReport;
        this.sdsInstance = sdsInstance;
        this.localDeliverStatus = localDeliverStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(new int[] {sdsReport, sdsInstance, localDeliverStatus});
    }

    public static final Creator<DuTetraTSendReport> CREATOR = new Creator<DuTetraTSendReport>() {
        @Override
        public DuTetraTSendReport createFromParcel(Parcel in) {
            int[] v = in.createIntArray();
            return new DuTetraTSendReport(v[0], v[1], v[2]);
        }

        @Override
        public DuTetraTSendReport[] newArray(int size) {
            return new DuTetraTSendReport[size];
        }
    };
}
