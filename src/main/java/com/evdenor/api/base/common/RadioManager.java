/*
 * Declares the radio API: signal-strength reads, a disable-status query answered through a
 * callback, a frequency lookup returning a map, and RSSI listener registration. The constants are
 * broadcast action names and extra keys, and the implementation reads DISABLE_STATUS from the
 * reply intent.
 */
package com.evdenor.api.base.common;

import com.evdenor.api.SDKException;

import java.util.Map;

/**
 * 提供获取对讲模式场强值方法和罗盘通信使能状态的广播方法以及获取频率接口
 */
public interface RadioManager {

    String ENCRYPTION_STATE = "encrypt_enable"; //Boolean
    String ENCRYPTION_TYPE = "type"; //Integer
    String ACTION_ENCRYPTION_STATE = "com.evdenor.action.common_encryption_state"; //框架启动状态广播
    String DISABLE_STATUS = "disable_status"; //Integer  //0表示禁用以后,1表示没有禁用
    String ACTION_DISABLE_STATUS = "com.evdenor.action.common_disable_status";           //禁止/允许射频发送广播

    /**
     * @param type 0 模拟  1 数字  2 tatra
     */
    int getRssiValue(int type) throws SDKException;

    /**
     * The result arrives later through the listener rather than as a return value.
     */
    void queryDisableStatus(QueryDisableStatusListener mQueryDisableStatusListener) throws SDKException;

    /**
     * 用于获取数字对讲或者模拟对讲的频率
     */

    Map getFrequency() throws SDKException;


    void registerRadioManagerListener(RadioCommonListener listener) throws SDKException;

    void unRegisterRadioManagerListener(RadioCommonListener listener) throws SDKException;
}
