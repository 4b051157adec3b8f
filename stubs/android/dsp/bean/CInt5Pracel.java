// Stand-in for the radio device's android.dsp services (no radio here): DMR-C send report (result, callType, sourceID, targetID, reserved), a PendingIntent extra.
package android.dsp.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CInt5Pracel implements Parcelable {
    public int mInt1, mInt2, mInt3, mInt4, mInt5;

    public CInt5Pracel(int mInt1, int mInt2, int mInt3, int mInt4, int mInt5) {
        this.mInt1 = mInt1;
        this.mInt2 = mInt2;
        this.mInt3 = mInt3;
        this.mInt4 = mInt4;
        this.mInt5 = mInt5;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(new int[] {mInt1, mInt2, mInt3, mInt4, mInt5});
    }

    public static final Creator<CInt5Pracel> CREATOR = new Creator<CInt5Pracel>() {
        @Override
        public CInt5Pracel createFromParcel(Parcel in) {
            int[] v = in.createIntArray();
            return new CInt5Pracel(v[0], v[1], v[2], v[3], v[4]);
        }

        @Override
        public CInt5Pracel[] newArray(int size) {
            return new CInt5Pracel[size];
        }
    };
}
