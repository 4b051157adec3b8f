// Stand-in for the radio device's android.dsp services (no radio here): TETRA DMO send report (sdsReport, messageStatus, deliveryStatus), a PendingIntent extra.
package android.dsp.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CInt3Pracel implements Parcelable {
    public int mInt1, mInt2, mInt3;

    public CInt3Pracel(int mInt1, int mInt2, int mInt3) {
        this.mInt1 = mInt1;
        this.mInt2 = mInt2;
        this.mInt3 = mInt3;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(new int[] {mInt1, mInt2, mInt3});
    }

    public static final Creator<CInt3Pracel> CREATOR = new Creator<CInt3Pracel>() {
        @Override
        public CInt3Pracel createFromParcel(Parcel in) {
            int[] v = in.createIntArray();
            return new CInt3Pracel(v[0], v[1], v[2]);
        }

        @Override
        public CInt3Pracel[] newArray(int size) {
            return new CInt3Pracel[size];
        }
    };
}
