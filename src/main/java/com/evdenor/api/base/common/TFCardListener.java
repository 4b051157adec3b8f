package com.evdenor.api.base.common;

/**
 * Receives the raw reply bytes for data sent to the TF card.
 */
public interface TFCardListener {

    /**
     * 使用SendDataToTFCard方法注册的监听方法，对返回的数据进行处理
     * @param paramByte 返回的数据
     */
    void SendDatatoTFCard_Reply(byte[] paramByte);
}
