/*
 * Wraps the platform DMR SMS service for DMR C text messages and short data. Text message results
 * reach the app in two ways. The first is broadcasts fired by the PendingIntents that
 * registerDmrCMessagePendingIntent registers, whose parcels getDmrCSendReport and
 * getDmrCReceiveMsg turn into SDK beans. The second is a receiver that sendDmrCMessage registers
 * for one reply. Short data goes out through sendDmrCShortData and comes back through
 * dmrSMSManagerListener, which converts platform beans with transferDmrSD and relays them to one
 * stored ShortDataListener.
 */
package com.evdenor.api.base.dmr;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.dsp.dmr.bean.DSDmrShortData;
import android.os.Parcelable;
import android.util.DspDialRulesUtils;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;
import com.evdenor.api.base.bean.CInt5Pracel;
import com.evdenor.api.base.bean.DSDmrCReceiveMessage;

/**
 * 短信管理.
 * 包含：短消息发送.
 */
public class SmsCManagerImpl extends BaseManagerImpl implements SmsCManager {

    private SmsCListener.ShortDataListener listener;
    public SmsCManagerImpl(Context context) throws SDKException {
        super(context);
    }

    // 发送信息接收器
    private DmrCSendMessageReceiver mDmrCSendMessageReceiver = null;
    // 信息发送回调.
    private SmsCListener.DmrCSendMessageListener mSendDmrCMessageListener = null;

    @Override
    public DSDmrCReceiveMessage getDmrCReceiveMsg(Parcelable parcelable) {
        // The parcel must be the platform DSDmrCReceiveMessage: any other type throws
        // ClassCastException, and null fails on the first field read.
        android.dsp.dmr.bean.DSDmrCReceiveMessage receiveMessage = (android.dsp.dmr.bean.DSDmrCReceiveMessage) parcelable;
        return new DSDmrCReceiveMessage(receiveMessage.serialNum, receiveMessage.callType,
                receiveMessage.sourceID, receiveMessage.targetID, receiveMessage.year, receiveMessage.month,
                receiveMessage.day, receiveMessage.hour, receiveMessage.minute,
                receiveMessage.second, receiveMessage.ChannelType, receiveMessage.msg);
    }

    @Override
    public CInt5Pracel getDmrCSendReport(Parcelable parcelable) {
        // The same cast rule as getDmrCReceiveMsg applies; the five ints are copied across in
        // order.
        android.dsp.bean.CInt5Pracel c5Pracel = (android.dsp.bean.CInt5Pracel) parcelable;
        return new CInt5Pracel(c5Pracel.mInt1, c5Pracel.mInt2, c5Pracel.mInt3, c5Pracel.mInt4,
                c5Pracel.mInt5);
    }


    android.dsp.proxy.DmrSMSManagerListener dmrSMSManagerListener = new android.dsp.proxy.DmrSMSManagerListener() {
        @Override
        public void solDmrCSendShortDataReply(int result) {
            super.solDmrCSendShortDataReply(result);
            if (listener != null) {
                listener.sendDmrCShortDataReply(result);
            }
        }

        @Override
        public void unsolDmrCReceivedShortData(DSDmrShortData receivedData) {
            super.unsolDmrCReceivedShortData(receivedData);
            if (listener != null) {
                listener.receiveDmrCShortData(transferDmrSD(receivedData));
            }
        }

        @Override
        public void unsolDmrCSendShortDataResult(DSDmrShortData report) {
            super.unsolDmrCSendShortDataResult(report);
            if (listener != null) {
                listener.sendDmrCShortDataResult(transferDmrSD(report));
            }
        }
    };

    @Override
    public void initManager() throws SDKException {
        initDmrSMSManager();
    }

    @Override
    public void registerDmrCMessagePendingIntent() throws SDKException {

        // 注册发送短信接收的 PendingIntent
        Intent dmrCSendReportItent = new Intent(ACTION_DMR_C_SEND_REPORT);
        // Both PendingIntents use request code 0 but different actions, so Android keeps them as
        // two separate intents, and FLAG_UPDATE_CURRENT reuses an existing one for the same
        // action.
        PendingIntent sendPendingIntent = PendingIntent.getBroadcast(mContext, 0,
                dmrCSendReportItent, PendingIntent.FLAG_UPDATE_CURRENT);
        mDmrSMSManager.registerDmrSMSManagerListener(6, sendPendingIntent);

        // 注册接收短信接收的 PendingIntent
        Intent dmrCReceiveMessageIntent = new Intent(ACTION_DMR_C_REV_MESSAGE);
        PendingIntent receivePendingIntent = PendingIntent.getBroadcast(mContext, 0,
                dmrCReceiveMessageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mDmrSMSManager.registerDmrSMSManagerListener(1, receivePendingIntent);
    }

   @Override
    public void registerDmrCShortDataListener(SmsCListener.ShortDataListener listener) throws SDKException {
        // Null is ignored; a non-null listener replaces the stored one, which
        // unRegisterDmrCShortDataListener clears for any non-null argument.
        if (listener != null) {
            this.listener = listener;
            mDmrSMSManager.registerDmrSMSManagerListener(dmrSMSManagerListener);
        }
    }


    @Override
    public void sendDmrCMessage(int callType, int targetID, String phoneNumber,
                                String smsContent, SmsCListener.DmrCSendMessageListener sendMsgListener)
            throws SDKException {
        try {
            // The reply receiver is registered only when none is active. It unregisters itself
            // after delivering a result, so each send after a delivered reply registers it again.
            if (mDmrCSendMessageReceiver == null) {
                mDmrCSendMessageReceiver = new DmrCSendMessageReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.evdenor.action.dmr_c_send_message_reply");
                mContext.registerReceiver(mDmrCSendMessageReceiver, filter);
            }
            // Only the latest listener is held: if a second send starts before the first reply
            // arrives, that reply goes to the second listener and removes the receiver.
            mSendDmrCMessageListener = sendMsgListener;
            // The phone number and target ID go through DspDialRulesUtils to produce the air
            // interface ID, which is sent alongside the unchanged target ID.
            int airItId = DspDialRulesUtils
                    .phoneNumber2AirInterfaceID(mContext, phoneNumber, targetID);
            mDmrSMSManager.sendDmrCSendMessage(callType, targetID, airItId, smsContent);
        } catch (Exception e) {
            e.printStackTrace();
            throw  new SDKException("sendDmrCMessage: "+e.getMessage());
        }
    }

    @Override
    public void sendDmrCShortData(com.evdenor.api.base.bean.DSDmrShortData shortData) throws SDKException {
        mDmrSMSManager.sendDmrCShortData(transferDmrSD(shortData));
    }

    @Override
    public void unRegisterDmrCShortDataListener(SmsCListener.ShortDataListener listener) throws SDKException {
        if (listener != null) {
            this.listener = null;
            mDmrSMSManager.unregisterDmrSMSManagerListener(dmrSMSManagerListener);
        }
    }

    /**
     * 发送信息接收器
     */
    private class DmrCSendMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mSendDmrCMessageListener != null) {
                // A reply without a result extra is reported as -1.
                int status = intent.getIntExtra("result", -1);
                mSendDmrCMessageListener.onCallback(status);
                // Unregistering here makes the receiver one-shot; if no send listener is held, the
                // broadcast is ignored and the receiver stays registered.
                if (mDmrCSendMessageReceiver != null){
                    mContext.unregisterReceiver(mDmrCSendMessageReceiver);
                    mDmrCSendMessageReceiver = null;
                }
            }
        }
    }

}
