/*
 * Bridges the SDK's DMR T messaging calls to the platform DMR SMS manager held in the base class.
 * Outgoing messages and short data go to that manager, and results come back on two paths. A
 * receiver, registered only when needed, delivers the send reply for sendDmrTMessage. One shared
 * proxy listener forwards short-data events to whichever ShortDataListener is stored.
 * getDmrTSendReport and getDmrTReceiveMsg copy platform parcelables, such as those carried by the
 * registered pending-intent broadcasts, into SDK beans field by field.
 */
package com.evdenor.api.base.dmr;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.dsp.dmr.bean.DSDmrShortData;
import android.dsp.proxy.DmrSMSManagerListener;
import android.os.Parcelable;
import android.util.DspDialRulesUtils;
import android.util.Log;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;
import com.evdenor.api.base.bean.DSDmrTMsgReport;
import com.evdenor.api.base.bean.DSDmrTReceiveMessage;

public class SmsTManagerImpl extends BaseManagerImpl implements SmsTManager{
    public SmsTManagerImpl(Context context) throws SDKException {
        super(context);
    }

    /**
     * Non-null only from the first sendDmrTMessage after a reply until the next reply that reaches
     * a listener; the null check in sendDmrTMessage keeps the receiver from being registered
     * twice.
     */
    private DmrTSendMessageReceiver mDmrTSendMessageReceiver = null;
    /**
     * Holds one callback only: each sendDmrTMessage call replaces it, so when two sends overlap,
     * the reply goes to the later caller's listener.
     */
    private SmsTListener.SendDmrTMessageListener mSendDmrTMessageListener = null;

    @Override
    public void initManager() throws SDKException {
        initDmrSMSManager();
    }

    @Override
    public DSDmrTMsgReport getDmrTSendReport(Parcelable param) {
        // The cast throws ClassCastException if param is not the platform report type; the result
        // is a new SDK bean built from its six fields.
        android.dsp.dmr.bean.DSDmrTMsgReport sendReport = (android.dsp.dmr.bean.DSDmrTMsgReport)param;
        DSDmrTMsgReport report = new DSDmrTMsgReport(sendReport.Result,sendReport.CallType,sendReport.SourceID,sendReport.TargetID,sendReport.MsgType,sendReport.Reserved);
        return report;
    }

    @Override
    public DSDmrTReceiveMessage getDmrTReceiveMsg(Parcelable param) {
        // Same cast rule as getDmrTSendReport; every field is assigned one to one onto a freshly
        // created SDK bean.
        android.dsp.dmrT.bean.DSDmrTReceiveMessage receiveMessage = (android.dsp.dmrT.bean.DSDmrTReceiveMessage)param;
        DSDmrTReceiveMessage dmrTSendReport = new DSDmrTReceiveMessage();
        
        dmrTSendReport.serialNum=receiveMessage.serialNum;
        dmrTSendReport.callType=receiveMessage.callType;
        dmrTSendReport.sourceID=receiveMessage.sourceID;
        dmrTSendReport.targetID=receiveMessage.targetID;
        dmrTSendReport.msgType=receiveMessage.msgType;
        dmrTSendReport.year=receiveMessage.year;
        dmrTSendReport.month=receiveMessage.month;
        dmrTSendReport.day=receiveMessage.day;
        dmrTSendReport.hour=receiveMessage.hour;
        dmrTSendReport.minute=receiveMessage.minute;
        dmrTSendReport.second=receiveMessage.second;
        dmrTSendReport.reserved=receiveMessage.reserved;
        dmrTSendReport.dataLen=receiveMessage.dataLen;
        dmrTSendReport.message=receiveMessage.message;
        return dmrTSendReport;
    }

    @Override
    public void registerDmrTMessagePendingIntent() throws SDKException {
        // Both pending intents use request code 0 but have different actions, so they stay
        // distinct; FLAG_UPDATE_CURRENT makes a repeat call reuse the existing intent and replace
        // its extras rather than create another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.evdenor.action.dmr_t_send_report_sdk"), PendingIntent.FLAG_UPDATE_CURRENT);
        mDmrSMSManager.registerDmrSMSManagerListener(8, pendingIntent);
        PendingIntent intent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.evdenor.action.dmr_t_rev_message_sdk"), PendingIntent.FLAG_UPDATE_CURRENT);
        mDmrSMSManager.registerDmrSMSManagerListener(2, intent);
    }

    /**
     * A single proxy shared by every registration: each callback first runs the platform's default
     * handling through super, then forwards only while a listener is stored, so events that arrive
     * after unregistration are dropped.
     */
    DmrSMSManagerListener dmrSMSManagerListener = new DmrSMSManagerListener() {
        @Override
        public void solDmrCSendShortDataReply(int result) {
            super.solDmrCSendShortDataReply(result);
            if(listener!=null){
                listener.sendDmrTShortDataReply(result);
            }
        }

        @Override
        public void unsolDmrCSendShortDataResult(DSDmrShortData data) {
            super.unsolDmrCSendShortDataResult(data);
            if(listener!=null){
                // Platform short data goes through transferDmrSD before the SDK listener sees it;
                // received data below takes the same step.
                listener.sendDmrTShortDataResult(transferDmrSD(data));
            }
        }

        @Override
        public void unsolDmrCReceivedShortData(DSDmrShortData data) {
            super.unsolDmrCReceivedShortData(data);
            if(listener!=null){
                listener.receiveDmrTShortData(transferDmrSD(data));
            }
        }
    };

    private SmsTListener.ShortDataListener listener;
    @Override
    public void registerDmrTShortDataListener(SmsTListener.ShortDataListener listener) throws SDKException {
        // A null listener is ignored; a second call replaces the stored listener and registers the
        // same proxy again, so the proxy always serves the listener stored last.
        if(listener!=null){
            this.listener = listener;
            mDmrSMSManager.registerDmrSMSManagerListener(dmrSMSManagerListener);
        }
    }

    @Override
    public void sendDmrTMessage(int serialNum, int callType, String targetNumber, int msgType, String message, SmsTListener.SendDmrTMessageListener l) throws SDKException {
        try {
            // The receiver is created on demand and torn down after the first delivered reply, so
            // each send that follows a reply registers it afresh.
            if(mDmrTSendMessageReceiver==null){
                mDmrTSendMessageReceiver = new DmrTSendMessageReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.evdenor.action.dmr_t_send_message_reply");
                mContext.registerReceiver(mDmrTSendMessageReceiver, filter);
                Log.d("SDK","sendDmrTMessage");
            }
            this.mSendDmrTMessageListener=l;
            // The dialled number is mapped to an air interface ID for the given call type before
            // sending; any exception from mapping or sending is printed and rethrown as
            // SDKException, its message prefixed with the method name.
            int airID= DspDialRulesUtils.phoneNumber2AirInterfaceID(mContext,targetNumber,callType);
            mDmrSMSManager.sendDmrTSendMessage(serialNum,callType,airID,msgType,message);
        }catch (Exception e){
            e.printStackTrace();
            throw new SDKException("sendDmrTMessage: "+e.getMessage());
        }
    }

    @Override
    public void sendDmrTShortData(com.evdenor.api.base.bean.DSDmrShortData data) throws SDKException {
        // Unlike sendDmrTMessage, no exception wrapping happens here.
        mDmrSMSManager.sendDmrTShortData(transferDmrSD(data));
    }

    private class DmrTSendMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no listener set, the broadcast is ignored and the receiver stays registered; a
            // missing result extra reaches the listener as -1.
            if(mSendDmrTMessageListener!=null) {
                int result = intent.getIntExtra("result",-1);
                mSendDmrTMessageListener.onCallback(result);
                Log.d("SDK","DmrTSendMessageReceiver-onReceive-callback listener");
                // Unregistering after the callback makes this a one-shot receiver, and clearing
                // the field lets the next sendDmrTMessage register a new one.
                if (mDmrTSendMessageReceiver!= null) {
                    mContext.unregisterReceiver(mDmrTSendMessageReceiver);
                    mDmrTSendMessageReceiver = null;
                }
            }
        }
    }


    @Override
    public void unRegisterDmrTShortDataListener(SmsTListener.ShortDataListener listener) throws SDKException {
        // Any non-null argument clears the stored listener and unregisters the proxy, whether or
        // not it is the listener that was registered.
        if(listener!=null){
            this.listener = null;
            mDmrSMSManager.unregisterDmrSMSManagerListener(dmrSMSManagerListener);
        }
    }
}
