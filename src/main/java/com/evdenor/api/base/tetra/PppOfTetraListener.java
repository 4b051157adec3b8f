package com.evdenor.api.base.tetra;

/**
 * Callbacks for Tetra PPP data and dial results.
 */
public interface PppOfTetraListener {
    /**
     * 接收到数据
     * @param len
     * @param data
     */
    void pppReadData(int len, byte[] data);

    /**
     * 拨号结果返回
     * @param result
     * @param localIpAddress
     * @param remoteIpAddress
     * @param primaryDns
     * @param secondaryDns
     */
    void pppDailResult(int result, byte[] localIpAddress, byte[] remoteIpAddress, byte[] primaryDns, byte[] secondaryDns);
}
