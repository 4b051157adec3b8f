package com.evdenor.api.base.dmr;

import android.os.Parcelable;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.bean.DSDmrShortData;
import com.evdenor.api.base.bean.DSDmrTMsgReport;
import com.evdenor.api.base.bean.DSDmrTReceiveMessage;

/**
 * DMR T text messages and short data; unlike DMR C, a send also takes a timeslot number.
 */
public interface SmsTManager {

    String ACTION_DMR_T_SEND_REPORT = "com.evdenor.action.dmr_t_send_report_sdk";

    String ACTION_DMR_T_REV_MESSAGE = "com.evdenor.action.dmr_t_rev_message_sdk";

    /**
     * Extra keys holding the Parcelable passed to getDmrTSendReport and getDmrTReceiveMsg; the
     * values match the DMR C keys, only the actions differ.
     */
    String DMR_T_SEND_REPORT = "report";

    String DMR_T_REV_MESSAGE = "message";

    /**
     * 注册一个PendingIntent, 接收DMR T短信的发送状态结果.
     * 以及DMR短信接收被动接收.
     * 通过 {@link #ACTION_DMR_T_SEND_REPORT} & {@link #ACTION_DMR_T_REV_MESSAGE} 广播接收发送结果和短信
     *
     * @see #getDmrTSendReport(Parcelable)
     * @see #getDmrTReceiveMsg(Parcelable)
     */
    void registerDmrTMessagePendingIntent() throws SDKException;

    /**
     * 获取DMR T短信发送
     */
    DSDmrTMsgReport getDmrTSendReport(Parcelable parcelable);

    /**
     * 获取DMR T短信接收
     */
    DSDmrTReceiveMessage getDmrTReceiveMsg(Parcelable parcelable);

    /**
     * 发送DMR T 短信消息,当接收方与发送方成功通信,及接收方成功接收到短信，监听发送短信结果消息返回.
     *
     * @param callType 呼叫类型
     * @param targetId  target ID
     * @param phoneNumber 电话号码
     * @param soltNumber 时隙号码
     * @param smsContent 短信内容
     * @param listener 发送结果监听.
     */
    void sendDmrTMessage(int callType, int targetId, String phoneNumber, int soltNumber, String smsContent,
                         SmsTListener.SendDmrTMessageListener listener) throws SDKException;

    /**
     * 注册发送Dmr短数据事件监听, 返回发送短数据结果和接收到短数据信息
     */
    void registerDmrTShortDataListener(SmsTListener.ShortDataListener listener) throws SDKException;

    /**
     * 发送Dmr短数据信息
     */
    void sendDmrTShortData(DSDmrShortData data) throws SDKException;

    /**
     * 注销Dmr短数据事件监听.
     */
    void unRegisterDmrTShortDataListener(SmsTListener.ShortDataListener listener) throws SDKException;


    }
