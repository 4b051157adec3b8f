/*
 * Holds a send report as 34 public fields set by one constructor. The fields fall into five
 * groups: report header codes, a calling party, a called party, message details, and a forward
 * address party. Each party group repeats the same pattern: an id type or address type, then MCC,
 * MNC, SSI, SNA, an ESN count and an ESN string. Unlike the receive classes, toString prints every
 * field unconditionally, whatever the id types say.
 */
package com.evdenor.api.base.bean;

/**
 * The T-mode send short message response class
 */
public class TetraTSendMessageReport {
	
	public int sdsReport;
	public int sdsInstance;
	public int localDeliverStatus;
	public int aiService;
	/**
	 * callingIdType is stored next to every address slot. Nothing here selects among them, so MCC,
	 * MNC, SSI, SNA and ESN are all kept and printed for every type.
	 */
	public int callingIdType;
	public int mccCallingParty;
	public int mncCallingParty;
	public int ssiCallingParty;
	public int snaCallingParty;
	/**
	 * The ESN count is held apart from esnCallingParty. Nothing in this class checks the count
	 * against the string.
	 */
	public int numOfCalledEsnCallingParty;
	public String esnCallingParty;
	/**
	 * The called party uses the same layout and the same rules as the calling party above.
	 */
	public int calledIdType;
	public int mccCalledParty;
	public int mncCalledParty;
	public int ssiCalledParty;
	public int snaCalledParty;
	public int numOfCalledEsnCalledParty;
	public String esnCalledParty;
	/**
	 * From here on the fields describe the message itself rather than a party. They are plain ints
	 * that are stored and printed as given.
	 */
	public int length;
	public int statusMsgNum;
	public int protocolIdentifier;
	public int messageType;
	public int ackRequired;
	public int storage;
	public int networkDeliveryStatus;
	public int messageReference;
	public int validityPeriod;
	/**
	 * The forward address party repeats the party layout, with forwardAddressType in the place of
	 * the id type.
	 */
	public int forwardAddressType;
	public int mccForwardAddressParty;
	public int mncForwardAddressParty;
	public int ssiForwardAddressParty;
	public int snaForwardAddressParty;
	public int numOfCalledEsnForwardAddressParty;
	public String esnForwardAddressParty;
	
	/**
	 * The 34 parameters follow the field declaration order exactly. Many neighbouring parameters
	 * are ints, so two swapped arguments still compile and end up in the wrong fields. Match each
	 * call site against this order.
	 */
	public TetraTSendMessageReport(int sdsReport, int sdsInstance, int localDeliverStatus, int aiService,
			int callingIdType, int mccCallingParty, int mncCallingParty, int ssiCallingParty, int snaCallingParty,
			int numOfCalledEsnCallingParty, String esnCallingParty, int calledIdType, int mccCalledParty,
			int mncCalledParty, int ssiCalledParty, int snaCalledParty, int numOfCalledEsnCalledParty,
			String esnCalledParty, int length, int statusMsgNum, int protocolIdentifier, int messageType,
			int ackRequired, int storage, int networkDeliveryStatus, int messageReference, int validityPeriod,
			int forwardAddressType, int mccForwardAddressParty, int mncForwardAddressParty,
			int ssiForwardAddressParty, int snaForwardAddressParty, int numOfCalledEsnForwardAddressParty,
			String esnForwardAddressParty) {
		super();
		this.sdsReport = sdsReport;
		this.sdsInstance = sdsInstance;
		this.localDeliverStatus = localDeliverStatus;
		this.aiService = aiService;
		this.callingIdType = callingIdType;
		this.mccCallingParty = mccCallingParty;
		this.mncCallingParty = mncCallingParty;
		this.ssiCallingParty = ssiCallingParty;
		this.snaCallingParty = snaCallingParty;
		this.numOfCalledEsnCallingParty = numOfCalledEsnCallingParty;
		this.esnCallingParty = esnCallingParty;
		this.calledIdType = calledIdType;
		this.mccCalledParty = mccCalledParty;
		this.mncCalledParty = mncCalledParty;
		this.ssiCalledParty = ssiCalledParty;
		this.snaCalledParty = snaCalledParty;
		this.numOfCalledEsnCalledParty = numOfCalledEsnCalledParty;
		this.esnCalledParty = esnCalledParty;
		this.length = length;
		this.statusMsgNum = statusMsgNum;
		this.protocolIdentifier = protocolIdentifier;
		this.messageType = messageType;
		this.ackRequired = ackRequired;
		this.storage = storage;
		this.networkDeliveryStatus = networkDeliveryStatus;
		this.messageReference = messageReference;
		this.validityPeriod = validityPeriod;
		this.forwardAddressType = forwardAddressType;
		this.mccForwardAddressParty = mccForwardAddressParty;
		this.mncForwardAddressParty = mncForwardAddressParty;
		this.ssiForwardAddressParty = ssiForwardAddressParty;
		this.snaForwardAddressParty = snaForwardAddressParty;
		this.numOfCalledEsnForwardAddressParty = numOfCalledEsnForwardAddressParty;
		this.esnForwardAddressParty = esnForwardAddressParty;
	}

	@Override
	public String toString() {
		// Prints all fields in declaration order inside "TetraTSendMessageReport [...]". A null
		// ESN string shows as "null".
		return "TetraTSendMessageReport [sdsReport=" + sdsReport + ", sdsInstance=" + sdsInstance
				+ ", localDeliverStatus=" + localDeliverStatus + ", aiService=" + aiService + ", callingIdType="
				+ callingIdType + ", mccCallingParty=" + mccCallingParty + ", mncCallingParty=" + mncCallingParty
				+ ", ssiCallingParty=" + ssiCallingParty + ", snaCallingParty=" + snaCallingParty
				+ ", numOfCalledEsnCallingParty=" + numOfCalledEsnCallingParty + ", esnCallingParty="
				+ esnCallingParty + ", calledIdType=" + calledIdType + ", mccCalledParty=" + mccCalledParty
				+ ", mncCalledParty=" + mncCalledParty + ", ssiCalledParty=" + ssiCalledParty + ", snaCalledParty="
				+ snaCalledParty + ", numOfCalledEsnCalledParty=" + numOfCalledEsnCalledParty + ", esnCalledParty="
				+ esnCalledParty + ", length=" + length + ", statusMsgNum=" + statusMsgNum + ", protocolIdentifier="
				+ protocolIdentifier + ", messageType=" + messageType + ", ackRequired=" + ackRequired + ", storage="
				+ storage + ", networkDeliveryStatus=" + networkDeliveryStatus + ", messageReference="
				+ messageReference + ", validityPeriod=" + validityPeriod + ", forwardAddressType="
				+ forwardAddressType + ", mccForwardAddressParty=" + mccForwardAddressParty
				+ ", mncForwardAddressParty=" + mncForwardAddressParty + ", ssiForwardAddressParty="
				+ ssiForwardAddressParty + ", snaForwardAddressParty=" + snaForwardAddressParty
				+ ", numOfCalledEsnForwardAddressParty=" + numOfCalledEsnForwardAddressParty
				+ ", esnForwardAddressParty=" + esnForwardAddressParty + "]";
	}

	
	
}
