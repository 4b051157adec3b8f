package com.evdenor.api.base.dmr;

import android.os.Parcelable;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.bean.CInt5Pracel;
import com.evdenor.api.base.bean.DSDmrCReceiveMessage;
import com.evdenor.api.base.bean.DSDmrShortData;

/**
 * DMR C text messages and short data: results come back as broadcasts or listener callbacks.
 */
public interface SmsCManager {

    String ACTION_DMR_C_SEND_REPORT = "com.evdenor.action.dmr_c_send_report_sdk";

    String ACTION_DMR_C_REV_MESSAGE = "com.evdenor.action.dmr_c_rev_message_sdk";

    /**
     * Extra keys holding the Parcelable passed to getDmrCSendReport and getDmrCReceiveMsg.
     */
    String DMR_C_SEND_REPORT = "report";

    String DMR_C_REV_MESSAGE = "message";

    /**
     * 注册一个PendingIntent, 接收DMR C短信的发送状态结果.
     * 以及DMR短信接收被动接收.
     * 通过 {@link #ACTION_DMR_C_SEND_REPORT} & {@link #ACTION_DMR_C_REV_MESSAGE} 广播接收发送结果和短信
     *
     * @see #getDmrCSendReport(Parcelable)
     * @see #getDmrCReceiveMsg(Parcelable)
     */
    void registerDmrCMessagePendingIntent() throws SDKException;

    /**
     * 获取DMR C短信发送
     */
    CInt5Pracel getDmrCSendReport(Parcelable parcelable);

    /**
     * 获取DMR C短信接收
     */
    DSDmrCReceiveMessage getDmrCReceiveMsg(Parcelable parcelable);

    /**
     * 发送DMR C 短信消息,当接收方与发送方成功通信,及接收方成功接收到短信，监听发送短信结果消息返回.
     *
     * @param callType 呼叫类型
     * @param targetId  target ID
     * @param phoneNumber 电话号码
     * @param smsContent 短信内容
     * @param listener 发送结果监听.
     */
    void sendDmrCMessage(int callType, int targetId, String phoneNumber, String smsContent,
            SmsCListener.DmrCSendMessageListener listener) throws SDKException;

    /**
     * 注册发送Dmr短数据事件监听, 返回发送短数据结果和接收到短数据信息
     */
    void registerDmrCShortDataListener(SmsCListener.ShortDataListener listener) throws SDKException;

    /**
     * 发送DMR短数据信息
     */
    void sendDmrCShortData(DSDmrShortData data) throws SDKException;

    /**
     * 注销Dmr短数据事件监听.
     */
    void unRegisterDmrCShortDataListener(SmsCListener.ShortDataListener listener) throws SDKException;

}
