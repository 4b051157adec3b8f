package com.evdenor.api.base.tetra;

import com.evdenor.api.SDKException;

/**
 * 类描述   : Tetra配置管理
 */
public interface ConfigManager {

    /**
     * 注册TetraTConfigurationManager监听器，未注册需要的监听不可监听事件
     *
     * @param listener
     * @throws SDKException
     */
    void registerListener(TetraConfigurationManagerListener listener) throws SDKException;

    /**
     * 取消已经注册的TetraTConfigurationManager监听器
     *
     * @param listener
     * @throws SDKException
     */
    void unregisterListener(TetraConfigurationManagerListener listener) throws SDKException;

    /**
     * 获取Tetra制式的ISSI号
     * @return
     * @throws SDKException
     */
    int getTetraISSI() throws SDKException;

    /**
     * 获取TETRA当前网络模式
     *
     * @return
     * @throws SDKException
     */
    int getTetraNetMode() throws SDKException;

    /**
     * 获取 Tetra T 双工模式
     *
     * @return
     * @throws SDKException
     */
    int getTetraTDuplexMode() throws SDKException;

    /**
     * 设置 Tetra Tduplex 模式
     *
     * @param mode
     * @throws SDKException
     */
    void setTetraTDuplexMode(int mode) throws SDKException;



    /**
     * Returns the frequency of the DMO default group; throws SDKException unless the radio is in
     * Tetra DMO.
     */
    int getTetraDFrequency() throws SDKException;

    /**
     * Only valid in Tetra TMO; the listener gets a frequency string on each serving-cell update.
     */
    void registerTetraConfigurationListener(ConfigListener listener)throws SDKException;
    /**
     * Drops the registration listener and the configuration listener together.
     */
    void unRegisterTetraConfigurationListener();

}
