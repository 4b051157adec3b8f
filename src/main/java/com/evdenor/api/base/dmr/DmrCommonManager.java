package com.evdenor.api.base.dmr;

import com.evdenor.api.SDKException;

/**
 * Power level API; the result of a set call arrives by broadcast.
 */
public interface DmrCommonManager {

	// result ：  0 成功     1 失败
	// powerlevel：  2 强        1 中       0 弱
	public static final String ACTION_SET_DMR_POWER_LEVEL_REPLY = "com.evdenor.action.dmr.set_power_level_reply";
	/**
	 * Extra key for the power level; the receiver reads the reply with the literal "result" and
	 * "power_level" keys.
	 */
	public static final String POWER_LEVEL = "power_level";

    /**
     * 获取 Dmr 功率
     * @return int 0:弱,1:中,2:强  3:未知
     */
	public int getDmrPowerLevel()  throws SDKException;


    /**
     * 设置 Dmr 功率，目前只针对DMR C机型
     * @param powerLevel 0:弱,1:中,2:强
     * @param listener 结果返回
     * @throws SDKException
     */
	public void setDmrPowerLevel(int powerLevel, DmrCommonListener.SetDmrPowerLevelListener listener) throws SDKException;


}
