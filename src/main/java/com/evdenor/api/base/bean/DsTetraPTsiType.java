/*
 * Carries four int fields of a terminal identity and passes them through Android Parcels.
 * writeToParcel writes type, Mcc, Mnc and Ssi in that order, and CREATOR rebuilds an instance with
 * the private Parcel constructor, which reads them back in the same order.
 */
package com.evdenor.api.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * TSI of a terminal: address type, MCC, MNC and SSI.
 */
public class DsTetraPTsiType implements Parcelable {

	@Override
	public String toString() {
		return "DsTetraPTsiType [type=" + type + ", Mcc=" + Mcc + ", Mnc=" + Mnc
				+ ", Ssi=" + Ssi + "]";
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeInt(Mcc);
		dest.writeInt(Mnc);
		dest.writeInt(Ssi);
	}
	
	public static final Parcelable.Creator<DsTetraPTsiType> CREATOR = new Parcelable.Creator<DsTetraPTsiType>(){

		@Override
		public DsTetraPTsiType createFromParcel(Parcel source) {
			return new DsTetraPTsiType(source);
		}

		@Override
		public DsTetraPTsiType[] newArray(int size) {
			return new DsTetraPTsiType[size];
		}
		
	};
	
	private DsTetraPTsiType(Parcel in) {
		// These reads must follow writeToParcel's order: all four are ints, so a swap would
		// silently exchange values.
		type=in.readInt();
		Mcc=in.readInt();
		Mnc=in.readInt();
		Ssi=in.readInt();
	}
	
	public int type;
	public int Mcc;
	public int Mnc;
	public int Ssi;
	
	public DsTetraPTsiType(int type, int mcc, int mnc, int ssi) {
		super();
		this.type = type;
		Mcc = mcc;
		Mnc = mnc;
		Ssi = ssi;
	}
	
	/**
	 * Leaves every field at 0.
	 */
	public DsTetraPTsiType(){
		
	}


	@Override
	public int describeContents() {
		return 0;
	}
	
}
