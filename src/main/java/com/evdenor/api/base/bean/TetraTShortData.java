/*
 * A mutable description of one short data item. It holds the call type, the called party address
 * (id type, SSI, MCC, MNC, SNA, ESN), a byte payload, delivery options, a forward address and
 * SubID. Instances can be built empty and filled through setters, or built through two
 * constructors. The shorter constructor delegates to the full one and sets all delivery and
 * forward options to 0 and forwardESN to null. toString reports most fields but leaves some out.
 */
package com.evdenor.api.base.bean;

/**
 * The T-mode short data class
 */
public class TetraTShortData {
	/**
	 * After the no-argument constructor every int here is 0, and data, esn and forwardESN are
	 * null.
	 */
	private int callType,calledIdType,ssi,mcc,mnc,sna,tlUsed,deliveryReportRequest,serviceSelection
	,storageForwardControl,validityPeriod,forwardAddressType,forwardSNA,forwardSsi,forwardMcc,forwardMnc,SubID;
	/**
	 * The payload is held by reference. getData and setData pass the same array, so changes made
	 * to it by a caller show up here.
	 */
	private byte [] data;
	private String esn;
	private String forwardESN;
	
	/**
	 * Leaves every field at its default, so the caller must set the needed values through the
	 * setters.
	 */
	public TetraTShortData() {
	}

	public int getCallType() {
		return callType;
	}

	public int getCalledIdType() {
		return calledIdType;
	}

	public byte[] getData() {
		return data;
	}

	public int getDeliveryReportRequest() {
		return deliveryReportRequest;
	}

	public String getEsn() {
		return esn;
	}

	public int getForwardAddressType() {
		return forwardAddressType;
	}

	public String getForwardESN() {
		return forwardESN;
	}

	public int getForwardMcc() {
		return forwardMcc;
	}

	public int getForwardMnc() {
		return forwardMnc;
	}

	public int getForwardSNA() {
		return forwardSNA;
	}

	public int getForwardSsi() {
		return forwardSsi;
	}

	public int getMcc() {
		return mcc;
	}

	public int getMnc() {
		return mnc;
	}

	public int getServiceSelection() {
		return serviceSelection;
	}

	public int getSna() {
		return sna;
	}

	public int getSsi() {
		return ssi;
	}

	public int getStorageForwardControl() {
		return storageForwardControl;
	}

	/**
	 * getSubId and setSubId use the field SubID, even though the accessor names spell it
	 * differently.
	 */
	public int getSubId() {
		return SubID;
	}

	public int getTlUsed() {
		return tlUsed;
	}

	public int getValidityPeriod() {
		return validityPeriod;
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	public void setCalledIdType(int calledIdType) {
		this.calledIdType = calledIdType;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setDeliveryReportRequest(int deliveryReportRequest) {
		this.deliveryReportRequest = deliveryReportRequest;
	}

	public void setEsn(String esn) {
		this.esn = esn;
	}

	public void setForwardAddressType(int forwardAddressType) {
		this.forwardAddressType = forwardAddressType;
	}

	public void setForwardESN(String forwardESN) {
		this.forwardESN = forwardESN;
	}

	public void setForwardMcc(int forwardMcc) {
		this.forwardMcc = forwardMcc;
	}

	public void setForwardMnc(int forwardMnc) {
		this.forwardMnc = forwardMnc;
	}

	public void setForwardSNA(int forwardSNA) {
		this.forwardSNA = forwardSNA;
	}

	public void setForwardSsi(int forwardSsi) {
		this.forwardSsi = forwardSsi;
	}

	public void setMcc(int mcc) {
		this.mcc = mcc;
	}

	public void setMnc(int mnc) {
		this.mnc = mnc;
	}

	public void setServiceSelection(int serviceSelection) {
		this.serviceSelection = serviceSelection;
	}

	public void setSna(int sna) {
		this.sna = sna;
	}

	public void setSsi(int ssi) {
		this.ssi = ssi;
	}

	public void setStorageForwardControl(int storageForwardControl) {
		this.storageForwardControl = storageForwardControl;
	}

	public void setSubId(int subId) {
		SubID = subId;
	}

	public void setTlUsed(int tlUsed) {
		this.tlUsed = tlUsed;
	}

	public void setValidityPeriod(int validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

	@Override
	public String toString() {
		// data is concatenated directly, so the output shows the array's type and hash code rather
		// than its bytes. mcc, mnc and SubID are not included in the text.
		return "TetraTShortData [callType=" + callType + ", calledIdType=" + calledIdType + ", ssi=" + ssi + ", sna="
				+ sna + ", tlUsed=" + tlUsed + ", data=" + data + ", esn=" + esn + ", deliveryReportRequest="
				+ deliveryReportRequest + ", serviceSelection=" + serviceSelection + ", storageForwardControl="
				+ storageForwardControl + ", validityPeriod=" + validityPeriod + ", forwardAddressType="
				+ forwardAddressType + ", forwardSNA=" + forwardSNA + ", forwardSsi=" + forwardSsi + ", forwardMcc="
				+ forwardMcc + ", forwardMnc=" + forwardMnc + ", forwardESN=" + forwardESN + "]";
	}



	/**
	 * This constructor takes its arguments in a different order from the full constructor: subID
	 * comes before tlUsed, and esn comes before data. The delegating call moves each one into its
	 * proper slot. For example, subID 7 and tlUsed 0 here end up as SubID 7 and tlUsed 0.
	 */
	public TetraTShortData(int callType, int calledIdType, int ssi, int mcc, int mnc, int sna, int subID, int tlUsed, String esn,
			byte[] data) {
		// The nine zeros fill deliveryReportRequest through forwardMnc in order. The null becomes
		// forwardESN, and subID goes last, where the full constructor expects it.
		this(callType, calledIdType, ssi, mcc, mnc, sna,tlUsed,data,esn,0,0,0,0,0,0,0,0,0,null,subID);
	}
	
	/**
	 * The parameter tlused is written to the field tlUsed. Unlike the shorter constructor, this
	 * one takes tlUsed, data and esn in that order and expects subID as the final argument.
	 */
	public TetraTShortData(int callType, int calledIdType, int ssi, int mcc, int mnc, int sna, int tlused, byte[] data
			,String esn ,int deliveryReportRequest, int serviceSelection,int storageForwardControl, int validityPeriod, 
			int forwardAddressType, int forwardSNA, int forwardSsi, int forwardMcc, int forwardMnc, String forwardESN, int subID) {
		this.callType = callType;
		this.calledIdType = calledIdType;
		this.ssi = ssi;
		this.mcc = mcc;
		this.mnc = mnc;
		this.sna = sna;
		this.tlUsed = tlused;
		this.data = data;
		this.esn = esn;
		this.deliveryReportRequest = deliveryReportRequest;
		this.serviceSelection = serviceSelection;
		this.storageForwardControl = storageForwardControl;
		this.validityPeriod = validityPeriod;
		this.forwardAddressType = forwardAddressType;
		this.forwardSNA = forwardSNA;
		this.forwardSsi = forwardSsi;
		this.forwardMcc = forwardMcc;
		this.forwardMnc = forwardMnc;
		this.forwardESN = forwardESN;
		this.SubID =subID;
	}
	
	
}
