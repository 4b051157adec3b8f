/*
 * Callback types for DMR C messaging: one result code for a text send, and three short data events
 * carrying SDK DSDmrShortData beans.
 */
package com.evdenor.api.base.dmr;

import com.evdenor.api.base.bean.DSDmrShortData;

/**
 * 短信消息接口回调
 */
public class SmsCListener {

    public interface DmrCSendMessageListener {
        /**
         * 消息发送结果
         *
         * @param result 发送结果
         */
        void onCallback(int result);
    }

    /**
     * 短数据消息接口回调
     */
    public interface ShortDataListener {
        void sendDmrCShortDataReply(int result);

        void sendDmrCShortDataResult(DSDmrShortData report);

        void receiveDmrCShortData(DSDmrShortData receiveData);
    }

}
