/*
 * A mutable holder for a received short message. It keeps the calling and called parties, each as
 * an id type, MCC, MNC and SSI, together with an E2EEncryption value and a raw byte payload. The
 * constructor sets every field at once, and the setters can replace any of them later. toString
 * lists all ten fields and renders the payload through Arrays.toString.
 */
package com.evdenor.api.base.bean;

import java.util.Arrays;

/**
 * The D-mode receiving short message class
 */
public class TetraDReceiveShortMessage {

	private int E2EEncryption;
	private int CallingIdType;
	private int CallingMcc;
	private int CallingMnc;
	private int CallingSsi;
	private int CalledIdType;
	private int CalledMcc;
	private int CalledMnc;
	private int CalledSsi;
    /**
     * The payload keeps whatever array reference it was given. The constructor, getData and
     * setData all pass that same array, so a change made through one holder is seen by every
     * other.
     */
    private byte[] Data;


    /**
     * The arguments are stored unchanged and in order, with no checks. A null data is accepted and
     * kept.
     */
    public TetraDReceiveShortMessage(int e2EEncryption, int callingIdType, int callingMcc, int callingMnc,
			int callingSsi, int calledIdType, int calledMcc, int calledMnc, int calledSsi, byte[] data) {
		super();
		E2EEncryption = e2EEncryption;
		CallingIdType = callingIdType;
		CallingMcc = callingMcc;
		CallingMnc = callingMnc;
		CallingSsi = callingSsi;
		CalledIdType = calledIdType;
		CalledMcc = calledMcc;
		CalledMnc = calledMnc;
		CalledSsi = calledSsi;
		Data = data;
	}


	public int getCalledIdType() {
		return CalledIdType;
	}


	public int getCalledMcc() {
		return CalledMcc;
	}


	public int getCalledMnc() {
		return CalledMnc;
	}


	public int getCalledSsi() {
		return CalledSsi;
	}


	public int getCallingIdType() {
		return CallingIdType;
	}


	public int getCallingMcc() {
		return CallingMcc;
	}


	public int getCallingMnc() {
		return CallingMnc;
	}


	public int getCallingSsi() {
		return CallingSsi;
	}


	public byte[] getData() {
		return Data;
	}


	public int getE2EEncryption() {
		return E2EEncryption;
	}


	public void setCalledIdType(int calledIdType) {
		CalledIdType = calledIdType;
	}


	public void setCalledMcc(int calledMcc) {
		CalledMcc = calledMcc;
	}


	public void setCalledMnc(int calledMnc) {
		CalledMnc = calledMnc;
	}


	public void setCalledSsi(int calledSsi) {
		CalledSsi = calledSsi;
	}


	public void setCallingIdType(int callingIdType) {
		CallingIdType = callingIdType;
	}


	public void setCallingMcc(int callingMcc) {
		CallingMcc = callingMcc;
	}


	public void setCallingMnc(int callingMnc) {
		CallingMnc = callingMnc;
	}


	public void setCallingSsi(int callingSsi) {
		CallingSsi = callingSsi;
	}


	public void setData(byte[] data) {
		Data = data;
	}


	public void setE2EEncryption(int e2eEncryption) {
		E2EEncryption = e2eEncryption;
	}


	@Override
	public String toString() {
		// Arrays.toString prints the bytes as signed decimals, so a payload {1, -1} shows as
		// "Data=[1, -1]" and a null payload as "Data=null". The field names keep their capitalised
		// spelling.
		return "TetraDReceiveShortMessage{" +
				"E2EEncryption=" + E2EEncryption +
				", CallingIdType=" + CallingIdType +
				", CallingMcc=" + CallingMcc +
				", CallingMnc=" + CallingMnc +
				", CallingSsi=" + CallingSsi +
				", CalledIdType=" + CalledIdType +
				", CalledMcc=" + CalledMcc +
				", CalledMnc=" + CalledMnc +
				", CalledSsi=" + CalledSsi +
				", Data=" + Arrays.toString(Data) +
				'}';
	}
}
