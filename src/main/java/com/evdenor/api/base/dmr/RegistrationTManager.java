package com.evdenor.api.base.dmr;

import com.evdenor.api.SDKException;

/**
 * DMR T registration API; most query methods return nothing and report their result through
 * listener callbacks or broadcasts.
 */
public interface RegistrationTManager {

	// arg1 : result ：   0 成功    1 失败
	// arg2 : roam state : 0 非漫游模式    1 自动漫游    2 手动漫游    3 未知模式
	public static final String ACTION_DMRT_ROAM_STATUS = "com.evdenor.action.dmr_t_roam_status";
	public static final String ROAM_STATE = "roam_state";

	// arg1 : result ： 0 成功    1 失败
	// arg2 : 0,1,2
	public static final String ACTION_DMRT_REGISTER_STATUS = "com.evdenor.action.dmr_t_register_status";
	/**
	 * Key for the register status value carried by the register status broadcast.
	 */
	public static final String DATA = "data";

	// arg1 : result ：   0 成功    1 失败
	// arg2 : 0:关闭切换     1:打开切换   2:未知状态
	public static final String ACTION_DMRT_HANDOVER_SWITCH = "com.evdenor.action.dmr_t_handover_switch";
	/**
	 * The constant name differs from its key string "handover_switch".
	 */
	public static final String HANDOVER_STATE = "handover_switch";

    /**
     * 设置切换开关
     * @param state
     * @throws SDKException
     */
	public void setDmrTHandoverSwitch(int state) throws SDKException;

    /**
     * 注册监听器
     * @param listener
     * @throws SDKException
     */
	public void registerListener(DmrTRegisterManagerListener listener) throws SDKException;

    /**
     * 注销监听器
     * @param listener
     * @throws SDKException
     */
	public void unregisterListener(DmrTRegisterManagerListener listener) throws SDKException;


    /**
     * 获取漫游状态
     * @throws SDKException
     */
	public void getRoamStatus() throws SDKException;

    /**
     * 设置信道
     * @throws SDKException
     */
	public void setDmrTSwitchControlChannel(int workChannelNumber, int controlChannelNumber) throws SDKException;

    /**
     * 获取Dmr 注册状态
     *
     * @throws SDKException
     */
	public void sendDmrTRegisterStatusQuery(int statusType) throws SDKException;

    /**
     * 获取当前注册基站的状态
     *
     */
	public int getDmrTSingleStationStatus() throws SDKException;

}
