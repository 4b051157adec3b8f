/*
 * Carries four public ints across an Android Parcel. writeToParcel writes mInt1 to mInt4 in field
 * order, and CREATOR hands the parcel to the private constructor, which reads them back in that
 * same order; the no-argument constructor leaves all four at zero.
 */
package com.evdenor.api.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CInt4PracelBean implements Parcelable {
    public int mInt1;
    public int mInt2;
    public int mInt3;
    public int mInt4;

    @Override
    public String toString() {
        return "CInt4Pracel [mInt1=" + mInt1 + ", mInt2=" + mInt2 + ", mInt3="
                + mInt3 + ", mInt4=" + mInt4 + "]";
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
        dest.writeInt(mInt4);
    }

    public CInt4PracelBean() {
    }

    public CInt4PracelBean(int mInt1, int mInt2, int mInt3, int mInt4) {
        this.mInt1 = mInt1;
        this.mInt2 = mInt2;
        this.mInt3 = mInt3;
        this.mInt4 = mInt4;
    }

    private CInt4PracelBean(Parcel p) {
        mInt1 = p.readInt();
        mInt2 = p.readInt();
        mInt3 = p.readInt();
        mInt4 = p.readInt();
    }

    public static final Parcelable.Creator<CInt4PracelBean> CREATOR = new Creator<CInt4PracelBean>() {

        @Override
        public CInt4PracelBean createFromParcel(Parcel source) {
            return new CInt4PracelBean(source);
        }

        @Override
        public CInt4PracelBean[] newArray(int size) {
            return new CInt4PracelBean[size];
        }
    };

}
