package com.evdenor.api.base.tetra;

import android.os.Looper;

import com.evdenor.api.SDKException;

/**
 * 类描述   : Tetra Ppp功能管理
 */
public interface PppOfTetraManager {

    /**
     * 初始化网络服务，设置服务器端口号
     *
     * @param port
     */
    void requestPppTcpServerInit(int port) throws SDKException;

    /**
     * 与服务器通信，客户端请求拨号连接创建
     *
     * @param netType
     * @param addrType
     * @param dns1
     * @param dns2
     * @param eMutualType
     * @param iPingTime
     * @param pingAddress
     * @param iPingRetries
     * @param iMTU
     * @param iTimeout
     * @param dnsNameLength
     * @param dnsName
     */
    void requestPppDial(int netType, int addrType, int dns1, int dns2, byte[] eMutualType,
                        int iPingTime, byte[] pingAddress, int iPingRetries, int iMTU, int iTimeout,
                        int dnsNameLength, byte[] dnsName) throws SDKException;


    /**
     * 与服务器通信，客户端请求拨号连接断开
     */
    void requestPppUndial() throws SDKException;

    /**
     * PPP链接，客户端向服务器发送数据。
     *
     * @param len
     */
    void requestPppWriteData(int len, byte[] data) throws SDKException;


    /**
     * 与服务器通信，客户端请求进行tcp连接服务器初始化
     *
     * @param dns
     * @param port
     */
    void requestPppTcpClientInit(byte[] dns, int port) throws SDKException;

    /**
     * The one-argument form gives no Looper, so the callback thread is left to the implementation.
     */
    void registerPppListener(PppOfTetraListener listener) throws SDKException;

    /**
     * Callbacks are delivered on the given Looper.
     */
    void registerPppListener(PppOfTetraListener listener, Looper looper) throws SDKException;

    /**
     * Takes the same listener object that was registered.
     */
    void unRegisterPppListener(PppOfTetraListener listener) throws SDKException;
}
