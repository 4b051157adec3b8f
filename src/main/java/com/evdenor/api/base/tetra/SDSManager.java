/*
 * Declares the TETRA short data service API for D, T and P variants. It covers sending text
 * messages with a result listener or raw short data, registering listeners for incoming short
 * data, reading and setting the P SDS format, and turning Parcelable objects into received-message
 * and send-report beans. The string constants give broadcast action names for received messages
 * and send reports, and the keys "message" and "report".
 */
package com.evdenor.api.base.tetra;

import android.os.Parcelable;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.bean.CInt3Pracel;
import com.evdenor.api.base.bean.DuTetraDReceiveSDS;
import com.evdenor.api.base.bean.DuTetraTReceiveSDS;
import com.evdenor.api.base.bean.DuTetraTSendReport;
import com.evdenor.api.base.bean.TetraTShortData;

public interface SDSManager {
    String ACTION_TETRA_T_REV_SDS = "com.evdenor.action.tetra_t_rev_sds_sdk";
    String TETRA_REV_SDS = "message";
    String ACTION_TETRA_T_SEND_REPORT = "com.evdenor.action.tetra_t_send_report_sdk";
    String TETRA_SEND_REPORT = "report";
    String ACTION_TETRA_D_REV_SDS = "com.evdenor.action.tetra_d_rev_sds_sdk";
    String ACTION_TETRA_D_SEND_REPORT = "com.evdenor.action.tetra_d_send_report_sdk";

    /**
     * These Parcelable converters declare no SDKException, unlike the other methods.
     */
    DuTetraDReceiveSDS getTetraDReceiveMsg(Parcelable p) ;

    CInt3Pracel getTetraDSendReport(Parcelable p) ;

    void getTetraPSDSFormat(SDSListener.TetraPGetSDSFormatListener listener) throws SDKException ;

    DuTetraTReceiveSDS getTetraTReceiveMsg(Parcelable p);

    DuTetraTSendReport getTetraTSendReport(Parcelable p) ;

    int getTetraTShortDataPID() throws SDKException ;

    void registerTetraDShortDataListener(SDSListener.TetraDShortDataListener listener) throws SDKException ;

    void registerTetraMessagePendingIntent()throws SDKException ;

    /**
     * Unlike the D listener form, the T form also takes a pid int.
     */
    void registerTetraTShortDataListener(SDSListener.TetraTShortDataListener listener, int pid) throws SDKException ;

    /**
     * The message forms take address and content strings and a listener for the send result; the
     * short data forms take raw bytes or a TetraTShortData and no listener.
     */
    void sendTetraDMessage(int sdsType, int protocolId, int destType, int destId, int reportFlag, String address, String content, SDSListener.TetraDSendMessageListener listener) throws SDKException ;

    void sendTetraDShortData(int sdsType, int protocolId, int destType, int destId, int reportFlag, byte[] data) throws SDKException ;

    void sendTetraTMessage(int sdsType, int protocolId, int destType, int destId, int reportFlag, String address, String content, SDSListener.TetraTSendMessageListener listener) throws SDKException ;

    void sendTetraTShortData(TetraTShortData shortData) throws SDKException ;

    void setTetraPSDSFormat(int format, SDSListener.TetraPSetSDSFormatListener listener) throws SDKException ;

    void unRegisterTetraDShortDataListener(SDSListener.TetraDShortDataListener listener) throws SDKException ;

    void unRegisterTetraTShortDataListener(SDSListener.TetraTShortDataListener listener) throws SDKException ;

    void unregisterGetSDSFormat() throws SDKException ;

}
