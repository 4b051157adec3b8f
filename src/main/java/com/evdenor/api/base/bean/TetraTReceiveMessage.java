/*
 * Holds one received message: a timestamp, sequence details, and calling and called party
 * addresses. Each address may be given as MCC/MNC/SSI, an SSI alone, an SNA or an external
 * subscriber number. The constructor sets all fields once, and callers read the public ones
 * directly. toString uses callingPartIdentity and calledPartIdentity to choose which of the
 * address fields to print.
 */
package com.evdenor.api.base.bean;

public class TetraTReceiveMessage {
	private int serialNum;
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
	private int reserve;
	public int E2EEncryption;
	public int sequenceNum;
	public int maxNumOfMessage;
	public int aiService;
	public int callingPartIdentity;
	public int ssiCalling;
	public int mccCalling;
	public int mncCalling;
	public int snaCalling;
	public String externalSubscriberNumberCalling;
	public int calledPartIdentity;
	public int ssiCalled;
	public int mccCalled;
	public int mncCalled;
	public int snaCalled;
	public String externalSubscriberNumberCalled;
	public int dataLength;
	public String data;
	
	/**
	 * Arguments are copied in order, with no validation. Identity codes outside 0 to 4 are stored
	 * as given and only affect what toString prints.
	 */
	public TetraTReceiveMessage(int serialNum, int year, int month, int day, int hour, int minute, int second,
			int reserve, int E2EEncryption, int sequenceNum, int maxNumOfMessage, int aiService,
			int callingPartIdentity, int ssiCalling, int mccCalling, int mncCalling, int snaCalling,
			String externalSubscriberNumberCalling, int calledPartIdentity, int ssiCalled, int mccCalled, int mncCalled,
			int snaCalled, String externalSubscriberNumberCalled, int dataLength, String data) {
		super();
		this.serialNum = serialNum;
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.reserve = reserve;
		this.E2EEncryption = E2EEncryption;
		this.sequenceNum = sequenceNum;
		this.maxNumOfMessage = maxNumOfMessage;
		this.aiService = aiService;
		this.callingPartIdentity = callingPartIdentity;
		this.ssiCalling = ssiCalling;
		this.mccCalling = mccCalling;
		this.mncCalling = mncCalling;
		this.snaCalling = snaCalling;
		this.externalSubscriberNumberCalling = externalSubscriberNumberCalling;
		this.calledPartIdentity = calledPartIdentity;
		this.ssiCalled = ssiCalled;
		this.mccCalled = mccCalled;
		this.mncCalled = mncCalled;
		this.snaCalled = snaCalled;
		this.externalSubscriberNumberCalled = externalSubscriberNumberCalled;
		this.dataLength = dataLength;
		this.data = data;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// The output begins at year. serialNum and reserve are private and are not part of it.
		buffer.append("year:" + year + " ");
		buffer.append("month:" + month + " ");
		buffer.append("day:" + day + " ");
		buffer.append("hour:" + hour + " ");
		buffer.append("minute:" + minute + " ");
		buffer.append("second:" + second + " ");
		buffer.append("E2EEncryption:" + E2EEncryption + " ");
		buffer.append("sequenceNum:" + sequenceNum + " ");
		buffer.append("maxNumOfMessage:" + maxNumOfMessage + " ");
		buffer.append("aiService:" + aiService + " ");
		buffer.append("callingPartIdentity:" + callingPartIdentity + " ");
		// Code 0 prints ssiCalling only. Code 1 prints mcc, mnc and ssi. Code 2 prints sna, and
		// codes 3 and 4 print the external number. There is no default branch, so for example
		// callingPartIdentity 7 prints "callingPartIdentity:7 " followed directly by the called
		// part.
		switch (callingPartIdentity) {
		case 1:
			buffer.append("mccCalling:" + mccCalling + " ");
			buffer.append("mncCalling:" + mncCalling + " ");
			buffer.append("ssiCalling:" + ssiCalling + " ");
			break;
		case 2:
			buffer.append("snaCalling:" + snaCalling + " ");
			break;
		// Case 3 has no break and falls into case 4, so both codes print
		// externalSubscriberNumberCalling.
		case 3:
		case 4:
			buffer.append("externalSubscriberNumberCalling:" + externalSubscriberNumberCalling + " ");
			break;
		case 0:
			buffer.append("ssiCalling:" + ssiCalling + " ");
			break;
		}
		buffer.append("calledPartIdentity:" + calledPartIdentity + " ");
		// The called side uses the same code-to-field mapping as the calling side. The two codes
		// are evaluated independently of each other.
		switch (calledPartIdentity) {
		case 1:
			buffer.append("mccCalled:" + mccCalled + " ");
			buffer.append("mncCalled:" + mncCalled + " ");
			buffer.append("ssiCalled:" + ssiCalled + " ");
			break;
		case 2:
			buffer.append("snaCalled:" + snaCalled + " ");
			break;
		case 3:
		case 4:
			buffer.append("externalSubscriberNumberCalled:" + externalSubscriberNumberCalled + " ");
			break;
		case 0:
			buffer.append("ssiCalled:" + ssiCalled + " ");
			break;
		}
		buffer.append("dataLength:" + dataLength + " ");
		// data appears only when dataLength is positive. A zero or negative length hides it even
		// when data is non-null.
		if (dataLength>0) {
			buffer.append("data:" + data + " ");
		}
		return buffer.toString();
	}

}
