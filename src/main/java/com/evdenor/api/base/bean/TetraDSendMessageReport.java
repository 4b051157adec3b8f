/*
 * Carries the three int codes of a send report in public fields set by the constructor. toString
 * prints them in brackets, so the values 1, 0, 2 give "TetraDSendMessageReport [sdsReport=1,
 * messageStatus=0, deliveryStatus=2]".
 */
package com.evdenor.api.base.bean;

/**
 * The D-mode send short message response class
 */
public class TetraDSendMessageReport {
	
	public int sdsReport;
	public int messageStatus;
	public int deliveryStatus;
	
	
	
	public TetraDSendMessageReport(int sdsReport, int messageStatus, int deliveryStatus) {
		super();
		this.sdsReport = sdsReport;
		this.messageStatus = messageStatus;
		this.deliveryStatus = deliveryStatus;
	}



	@Override
	public String toString() {
		return "TetraDSendMessageReport [sdsReport=" + sdsReport + ", messageStatus=" + messageStatus
				+ ", deliveryStatus=" + deliveryStatus + "]";
	}
	
	

}
