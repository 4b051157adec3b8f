/*
 * Holds one received message as plain fields that the constructor fills once, and callers then
 * read the public fields directly. serialNum and reserve are private and have no accessor, so they
 * can only be set through the constructor. toString builds one space-separated "name:value" line.
 * Three guard values decide whether the fields that depend on them are printed: callingTSIType,
 * communicationType and dataLength.
 */
package com.evdenor.api.base.bean;

public class TetraDReceiveMessage {
	private int serialNum;
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
	private int reserve;
	public int E2EEncryption;
	public int modeType;
	public int mccCalled;
	public int mncCalled;
	public int issi_gssiCalled;
	public int callingTSIType;
	public int mccCalling;
	public int mncCalling;
	public int issi_gssiCalling;
	public int numCallingEsn;
	public String callingESN;
	public int ack;
	public int priorityLevel;
	public int AIEncryption;
	public int communicationType;
	public int getwayMacc;
	public int getwayMnc;
	public int getwayAdd;
	public int dataLength;
	public String data;

	/**
	 * Each argument is stored in the field of the same position, with no checks. Nothing ties
	 * dataLength to the length of data, and either String may be null.
	 */
	public TetraDReceiveMessage(int serialNum, int year, int month, int day, int hour, int minute, int second, int reserve, int e2eEncryption, int modeType, int mccCalled, int mncCalled, int issi_gssiCalled, int callingTSIType, int mccCalling, int mncCalling, int issi_gssiCalling, int numCallingEsn, String callingESN, int ack, int priorityLevel, int aIEncryption, int communicationType, int getwayMacc, int getwayMnc, int getwayAdd, int dataLength, String data) {
		super();
		this.serialNum = serialNum;
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.reserve = reserve;
		E2EEncryption = e2eEncryption;
		this.modeType = modeType;
		this.mccCalled = mccCalled;
		this.mncCalled = mncCalled;
		this.issi_gssiCalled = issi_gssiCalled;
		this.callingTSIType = callingTSIType;
		this.mccCalling = mccCalling;
		this.mncCalling = mncCalling;
		this.issi_gssiCalling = issi_gssiCalling;
		this.numCallingEsn = numCallingEsn;
		this.callingESN = callingESN;
		this.ack = ack;
		this.priorityLevel = priorityLevel;
		AIEncryption = aIEncryption;
		this.communicationType = communicationType;
		this.getwayMacc = getwayMacc;
		this.getwayMnc = getwayMnc;
		this.getwayAdd = getwayAdd;
		this.dataLength = dataLength;
		this.data = data;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// Every entry ends with a space, so the result always has a trailing space. The output
		// starts at year, and serialNum and reserve never appear in it.
		buffer.append("year:" + year + " ");
		buffer.append("month:" + month + " ");
		buffer.append("day:" + day + " ");
		buffer.append("hour:" + hour + " ");
		buffer.append("minute:" + minute + " ");
		buffer.append("second:" + second + " ");
		buffer.append("E2EEncryption:" + E2EEncryption + " ");
		buffer.append("modeType:" + modeType + " ");
		buffer.append("mccCalled:" + mccCalled + " ");
		buffer.append("mncCalled:" + mncCalled + " ");
		buffer.append("issi_gssiCalled:" + issi_gssiCalled + " ");
		buffer.append("callingTSIType:" + callingTSIType + " ");
		// The calling MCC, MNC and ISSI/GSSI are printed only when callingTSIType is non-zero.
		// With type 0 the text runs from "callingTSIType:0 " straight to "numCallingEsn:".
		if (callingTSIType!=0) {
			buffer.append("mccCalling:" + mccCalling + " ");
			buffer.append("mncCalling:" + mncCalling + " ");
			buffer.append("issi_gssiCalling:" + issi_gssiCalling + " ");
		}
		buffer.append("numCallingEsn:" + numCallingEsn + " ");
		buffer.append("callingESN:" + callingESN + " ");
		buffer.append("ack:" + ack + " ");
		buffer.append("priorityLevel:" + priorityLevel + " ");
		buffer.append("AIEncryption:" + AIEncryption + " ");
		buffer.append("communicationType:" + communicationType + " ");
		// The three gateway fields are printed only when communicationType is non-zero, in the
		// same way as the calling group above.
		if (communicationType!=0) {
			buffer.append("getwayMacc:" + getwayMacc + " ");
			buffer.append("getwayMnc:" + getwayMnc + " ");
			buffer.append("getwayAdd:" + getwayAdd + " ");
		}
		buffer.append("dataLength:" + dataLength + " ");
		// data is printed only for a positive dataLength. For example, dataLength 0 with data
		// "abc" ends the output at "dataLength:0 ", and a negative length also hides it.
		if (dataLength>0) {
			buffer.append("data:" + data + " ");
		}
		return buffer.toString();
	}

}
