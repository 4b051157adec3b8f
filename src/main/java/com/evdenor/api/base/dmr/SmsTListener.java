/*
 * Callback types used by SmsTManager for DMR T messaging: one result code per text send, plus
 * three short data events carrying SDK DSDmrShortData beans.
 */
package com.evdenor.api.base.dmr;

import com.evdenor.api.base.bean.DSDmrShortData;

/**
 * 短信消息接口回调
 */
public class SmsTListener {

    public interface SendDmrTMessageListener {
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
        void sendDmrTShortDataReply(int result);

        void sendDmrTShortDataResult(DSDmrShortData report);

        void receiveDmrTShortData(DSDmrShortData receiveData);
    }

}
