/*
 * Holds three ints and carries them across an Android Parcel: writeToParcel writes mInt1, mInt2
 * and mInt3 in that order, and the private Parcel constructor, reached through CREATOR, reads them
 * back in the same order.
 */
package com.evdenor.api.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CInt3Pracel implements Parcelable {
    public int mInt1;
    public int mInt2;
    public int mInt3;

    @Override
    public String toString() {
        return "CInt3Pracel [mInt1=" + mInt1 + ", mInt2=" + mInt2 + ", mInt3=" + mInt3
                + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        dest.writeInt(mInt1);
        dest.writeInt(mInt2);
        dest.writeInt(mInt3);
    }

    public CInt3Pracel() {
    }
    
    public CInt3Pracel(int mInt1, int mInt2, int mInt3) {
        this.mInt1 = mInt1;
        this.mInt2 = mInt2;
        this.mInt3 = mInt3;
    }

    private CInt3Pracel(Parcel p) {
        mInt1 = p.readInt();
        mInt2 = p.readInt();
        mInt3 = p.readInt();
    }

    public static final Parcelable.Creator<CInt3Pracel> CREATOR = new Creator<CInt3Pracel>() {

        @Override
        public CInt3Pracel createFromParcel(Parcel source) {
            return new CInt3Pracel(source);
        }

        @Override
        public CInt3Pracel[] newArray(int size) {
            return new CInt3Pracel[size];
        }
    };

}
