package com.evdenor.api.base.tetra;

import com.evdenor.api.SDKException;

/**
 * 获取Tetra各功能模块的管理类，每个管理类在首次调用时创建。
 */
public interface TetraManager {

    /**
     * 获取Tetra配置属性接口管理类
     * @return 返回ConfigManager
     * @throws SDKException
     */
    ConfigManager getConfigManager() throws SDKException;

    /**
     * 获取组相关接口管理类
     * @return 返回GroupManager
     * @throws SDKException
     */
    GroupManager getGroupManager() throws SDKException;

    /**
     * 获取Tetra数据相关接口管理类
     * @return 返回PppOfTetraManager
     * @throws SDKException
     */
    PppOfTetraManager getPppOfTetraManager() throws SDKException;

    /**
     * 获取Tetra注册相关接口管理类
     * @return 返回RegistrationManager
     * @throws SDKException
     */
    RegistrationManager getRegistrationManager() throws SDKException;

    /**
     * 获取Tetra短信相关接口管理类
     * @return 返回SDSManager
     * @throws SDKException
     */
    SDSManager getSDSManager() throws SDKException;

}
