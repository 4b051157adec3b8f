/*
 * Holds a received message with string source and target IDs, a message type, a date and time
 * split into six ints, a reserved int, a declared length and the text. writeToParcel writes
 * thirteen values before the text, and the private Parcel constructor, reached through CREATOR,
 * reads them back in the same order.
 */
package com.evdenor.api.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DSDmrTReceiveMessage implements Parcelable {
	/**
	 * int SerialNum;
	 */
	public int serialNum;
	/**
	 * int CallType;
	 */
	public int callType;
	/**
	 * AAAString SourceID;
	 */
	public String sourceID;
	/**
	 * AAAString TargetID;
	 */
	public String targetID;
	/**
	 * int MsgType;
	 */
	public int msgType;
	/**
	 * int Year;
	 */
	public int year;
	/**
	 * int Month;
	 */
	public int month;
	/**
	 * int Day;
	 */
	public int day;
	/**
	 * int Hour;
	 */
	public int hour;
	/**
	 * int Minute;
	 */
	public int minute;
	/**
	 * int Second;
	 */
	public int second;
	/**
	 * int Reserved;
	 */
	public int reserved;
	/**
	 * int DataLen;
	 */
	public int dataLen;
	/**
	 * AAAString Message;
	 */
	public String message = "";

	@Override
	public String toString() {
		return "DSDmrTReceiveMessage [callType=" + callType + ", sourceID="
				+ sourceID + ", targetID=" + targetID + ", msgType=" + msgType
				+ ", year=" + year + ", month=" + month + ", day=" + day
				+ ", hour=" + hour + ", minute=" + minute + ", second="
				+ second + ", reserved=" + reserved + ", dataLen=" + dataLen
				+ ", message=" + message + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(serialNum);
		dest.writeInt(callType);
		dest.writeString(sourceID);
		dest.writeString(targetID);
		dest.writeInt(msgType);
		dest.writeInt(year);
		dest.writeInt(month);
		dest.writeInt(day);
		dest.writeInt(hour);
		dest.writeInt(minute);
		dest.writeInt(second);
		dest.writeInt(reserved);
		dest.writeInt(dataLen);
		// The text is written only when dataLen is above zero, and the reader applies the same
		// test to the dataLen it has just read, so both sides agree on whether a string follows;
		// with dataLen 0 or below, nothing is written even if message holds text.
		if (dataLen > 0) {
			dest.writeString(message);
		}
	}

	public DSDmrTReceiveMessage() {
	}

	private DSDmrTReceiveMessage(Parcel in) {
		serialNum = in.readInt();
		callType = in.readInt();
		sourceID = in.readString();
		targetID = in.readString();
		msgType = in.readInt();
		year = in.readInt();
		month = in.readInt();
		day = in.readInt();
		hour = in.readInt();
		minute = in.readInt();
		second = in.readInt();
		reserved = in.readInt();
		dataLen = in.readInt();
		// When dataLen is zero or below, message is not read and keeps its initial empty string.
		if (dataLen > 0) {
			message = in.readString();
		}
	}


	public static final Creator<DSDmrTReceiveMessage> CREATOR = new Creator<DSDmrTReceiveMessage>() {
		@Override
		public DSDmrTReceiveMessage createFromParcel(Parcel in) {
			return new DSDmrTReceiveMessage(in);
		}

		@Override
		public DSDmrTReceiveMessage[] newArray(int size) {
			return new DSDmrTReceiveMessage[size];
		}
	};
}
