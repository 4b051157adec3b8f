/*
 * Bundles five ints for passing through an Android Parcel; writeToParcel and the private Parcel
 * constructor both walk mInt1 through mInt5 in the same order, and CREATOR is the entry Android
 * uses to rebuild single instances and arrays.
 */
package com.evdenor.api.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
*@brief 实体类辅助定义
*/
public class CInt5Pracel implements Parcelable {
	public int mInt1;
	public int mInt2;
	public int mInt3;
	public int mInt4;
	public int mInt5;

	@Override
	public String toString() {
		return "CInt5Pracel [mInt1=" + mInt1 + ", mInt2=" + mInt2 + ", mInt3="
				+ mInt3 + ", mInt4=" + mInt4 + ", mInt5=" + mInt5 + "]";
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
		dest.writeInt(mInt5);
	}

	public CInt5Pracel() {
	}

	public CInt5Pracel(int mInt1, int mInt2, int mInt3, int mInt4, int mInt5) {
		this.mInt1 = mInt1;
		this.mInt2 = mInt2;
		this.mInt3 = mInt3;
		this.mInt4 = mInt4;
		this.mInt5 = mInt5;
	}

	/**
	 * Reads exactly five ints by position, so this list must stay in step with writeToParcel, or
	 * each later field picks up the value meant for another.
	 */
	private CInt5Pracel(Parcel p) {
		mInt1 = p.readInt();
		mInt2 = p.readInt();
		mInt3 = p.readInt();
		mInt4 = p.readInt();
		mInt5 = p.readInt();
	}

	public static final Parcelable.Creator<CInt5Pracel> CREATOR = new Creator<CInt5Pracel>() {


		@Override
		public CInt5Pracel createFromParcel(Parcel source) {
			return new CInt5Pracel(source);
		}

		@Override
		public CInt5Pracel[] newArray(int size) {
			return new CInt5Pracel[size];
		}
	};

}
