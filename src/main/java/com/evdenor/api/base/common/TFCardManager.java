/*
 * Declares sending raw bytes to the TF card and registering a listener that receives the reply
 * bytes.
 */
package com.evdenor.api.base.common;

import com.evdenor.api.SDKException;

public interface TFCardManager {
    void registerListener(TFCardListener TFCardListener) throws SDKException;
    /**
     * 向TF卡发送数据
     *
     * @param paramByte 要发送的数据
     */
    void sendDatatoTFCard(byte[] paramByte) throws SDKException;

    void unregisterListener(TFCardListener TFCardListener);
}
