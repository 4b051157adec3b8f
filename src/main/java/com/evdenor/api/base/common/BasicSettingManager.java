/*
 * Device identity and setting lookups, mostly synchronous. Radio information is the exception: its
 * answer arrives later on a GetRadioInfoListener.
 */
package com.evdenor.api.base.common;

import com.evdenor.api.SDKException;

public interface BasicSettingManager {

	public String getDeviceImei() throws SDKException;

	public String getDeviceSN();

	public int getDeviceType() throws SDKException;

	public byte[] getEsnNumber() throws SDKException;

	public boolean getNBNetworkEnable();

	public String getRadioAlias() throws SDKException;

	/**
	 * The implementation accepts operate values from 0 to 12 only.
	 */
	public void getRadioInfomation(int operate, BasicSettingListener.GetRadioInfoListener mGetRadioInfoListener) throws SDKException;

	public int getSceneMode() throws SDKException;

	void sendWBCallStatus(int callId, int callType, int talkingType, int inOut, String callerRID, String groupRID);
}
