/*
 * Reports the outcome of sending a message: a result code, call type, source and target IDs held
 * as strings, a message type and a reserved int. writeToParcel writes two ints, two strings and
 * two ints, and the private Parcel constructor, reached through CREATOR, reads them back in the
 * same order.
 */
package com.evdenor.api.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DSDmrTMsgReport implements Parcelable{
	/**
	 * int Result;
	 */
	public int Result;
	/**
	 * int CallType;
	 */
	public int CallType;
	/**
	 * AAAString SourceID;
	 */
	public String SourceID = "";
	/**
	 * AAAString TargetID;
	 */
	public String TargetID = "";
	/**
	 * int MsgType;
	 */
	public int MsgType;
	/**
	 * int Reserved;
	 */
	public int Reserved;

	@Override
	public String toString() {
		return "DSDmrTMsgReport [Result=" + Result + ", CallType=" + CallType
				+ ", SourceID=" + SourceID + ", TargetID=" + TargetID
				+ ", MsgType=" + MsgType + ", Reserved=" + Reserved + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Result);
		dest.writeInt(CallType);
		dest.writeString(SourceID);
		dest.writeString(TargetID);
		dest.writeInt(MsgType);
		dest.writeInt(Reserved);
	}

	/**
	 * Keeps SourceID and TargetID at their initial empty strings, so a default report parcels text
	 * rather than null.
	 */
	public DSDmrTMsgReport() {
	}

	public DSDmrTMsgReport(int result, int callType, String sourceID,
			String targetID, int msgType, int reserved) {
		Result = result;
		CallType = callType;
		SourceID = sourceID;
		TargetID = targetID;
		MsgType = msgType;
		Reserved = reserved;
	}

	/**
	 * Uses readString, so a null ID written by the full-constructor path comes back as null, not
	 * as the empty default.
	 */
	private DSDmrTMsgReport(Parcel in) {
		Result = in.readInt();
		CallType = in.readInt();
		SourceID = in.readString();
		TargetID = in.readString();
		MsgType = in.readInt();
		Reserved = in.readInt();

	}

	public static final Creator<DSDmrTMsgReport> CREATOR = new Creator<DSDmrTMsgReport>() {
		@Override
		public DSDmrTMsgReport createFromParcel(Parcel in) {
			return new DSDmrTMsgReport(in);
		}

		@Override
		public DSDmrTMsgReport[] newArray(int size) {
			return new DSDmrTMsgReport[size];
		}
	};
}
