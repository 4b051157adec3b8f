/*
 * Receives callbacks that ChannelCManagerImpl forwards from the device, with each zone and channel
 * converted to the public bean first.
 */
package com.evdenor.api.base.dmr;

import com.evdenor.api.base.bean.DSDmrCZoneChannelInfo;

public interface DmrCChannelManagerListener {
	/**
	 * 在设置信道结果返回时
	 * @param result 0：成功；1：发生错误
	 */
	public void onsetZoneChannelAck(int result);

	/**
	 * 使用机开机，或设置信道和区域时，返回当前所在的区域和信道
	 *
	 * @param dsDmrCZoneChannelInfo
	 */
	public void onUnsolCurrentZoneChannel(DSDmrCZoneChannelInfo dsDmrCZoneChannelInfo);
}
