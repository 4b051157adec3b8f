package com.evdenor.api.base.common;

import android.dsp.proxy.GPSManagerListener;

import com.evdenor.api.SDKException;

/**
 * Listeners are android.dsp.proxy.GPSManagerListener, not GpsListener.GpsManagerListener.
 * getLocationInfo returns nothing, so any result must arrive through a listener.
 */
public interface GpsManager {
	/**
	 * 注册GPS信息监听器
	 * 
	 * @param listener 监听器
	 * @throws SDKException
	 */
	public void registerListener(GPSManagerListener listener) throws SDKException;
	
	/**
	 * 取消注册GPS信息监听器
	 * 
	 * @param listener 监听器
	 * @throws SDKException
	 */
	public void unregisterListener(GPSManagerListener listener) throws SDKException;

	/**
	 * 获取GPS定位信息
	 * 
	 * @throws SDKException
	 */
	public void getLocationInfo() throws SDKException;
}
