package com.evdenor.api.base.dmr;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.bean.DSDmrCChannelInfo;
import com.evdenor.api.base.bean.DSDmrCZoneChannelInfo;

/**
 * Public DMR C zone and channel API; zone and channel numbers are 1-based, and the implementation
 * rejects values outside 1 to 64 and 1 to 128 with SDKException.
 */
public interface ChannelCManager {

	/**
	 * 设置DMR C机型信道号
	 * @param zoneNum	DMR C机型区域号，取值范围1~64
	 * @param channelNum DMR C机型信号号，取值范围1~128
	 * @throws SDKException
	 */
	public void setDmrCZoneChannel(int zoneNum, int channelNum) throws SDKException;
	
	/**
	 *获取对应区域的信道总数
	 * @param zoneNum 区域号，取值范围1~64
	 * @return int 信道总数
	 * @throws SDKException
	 */
	public int getDmrCChannelNumberofZone(int zoneNum) throws SDKException;
	
	/**
	 *获取对应区域对应信道的信道信息
	 * @param zoneNum 区域号， 取值范围1~64
	 * @param channelNum 信道号，取值范围1~128
	 * @return DSDmrCChannelInfo 信道信息
	 * @throws SDKException
	 */
	public DSDmrCChannelInfo getDmrCZoneChannelInfo(int zoneNum, int channelNum) throws SDKException;
	
	/**
	 * 获取当前的区域信息和信道信息
	 * @return
	 * @throws SDKException
	 */
	public DSDmrCZoneChannelInfo getCurrentZoneChannelInfo() throws SDKException;


	/**
	 * 注册监听器
	 * @param listener DmrCChannelManagerListener
	 * @throws SDKException
	 */
	public void registerListener(DmrCChannelManagerListener listener) throws SDKException;
		
	/**
	 * 注销监听器
	 * @param listener DmrCChannelManagerListener
	 * @throws SDKException
	 */
	public void unregisterListener(DmrCChannelManagerListener listener) throws SDKException;
}
