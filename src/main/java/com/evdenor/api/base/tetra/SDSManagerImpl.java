/*
 * Connects an SDK-facing short data service API to a platform TETRA SDS manager in two net modes:
 * mode 1 (DMO, the "D" methods) and mode 0 (TMO, the "T" methods). Message-style sends split the
 * destination number with handleMccMnc and get their result from broadcast receivers that are
 * registered on demand. Short-data sends go straight to the platform, and their results come back
 * through the one shared TetraSDSManagerListener, which passes them to whichever D or T listener
 * is currently set. Format get and set requests share one reply action. The converter methods copy
 * platform Parcelable beans field by field into the SDK's own bean classes.
 */
package com.evdenor.api.base.tetra;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.dsp.proxy.TetraSDSManagerListener;
import android.dsp.tetra.bean.DsTetraMNI;
import android.dsp.tetra.bean.DsTetraTReceivedShortData;
import android.dsp.tetra.bean.DsTetraTSendShortData;
import android.os.Parcelable;
import android.util.Log;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;
import com.evdenor.api.base.bean.CInt3Pracel;
import com.evdenor.api.base.bean.DuTetraDReceiveSDS;
import com.evdenor.api.base.bean.DuTetraTReceiveSDS;
import com.evdenor.api.base.bean.DuTetraTSendReport;
import com.evdenor.api.base.bean.TetraDReceiveShortMessage;
import com.evdenor.api.base.bean.TetraTShortData;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class SDSManagerImpl extends BaseManagerImpl implements SDSManager {
    private TetraPGetSDSFormatReceiver mTetraPGetSDSFormatReceiver = null;// tetra get SDS format
    private TetraPSetSDSFormatReceiver mTetraPSetSDSFormatReceiver = null;// tetra set SDS format
    /**
     * Each request overwrites its listener slot, so only the most recent caller of a given request
     * type receives the next reply of that type.
     */
    private SDSListener.TetraPGetSDSFormatListener mTetraPGetSDSFormatListener = null;
    private SDSListener.TetraPSetSDSFormatListener mTetraPSetSDSFormatListener = null;

    private TetraDSendMessageReceiver mTetraDSendMessageReceiver = null;// tetra send message
    private SDSListener.TetraDSendMessageListener mTetraDSendMessageListener = null;
    private TetraTSendMessageReceiver mTetraTSendMessageReceiver = null;// tetra send message
    private SDSListener.TetraTSendMessageListener mTetraTSendMessageListener = null;

    /**
     * Both short data listeners are served by the single mSDSListener object, which stays
     * registered with the platform while either of these fields is non-null.
     */
    private SDSListener.TetraTShortDataListener mShortDataTListener = null;
    private SDSListener.TetraDShortDataListener mShortDataDListener = null;

    /**
     * Broadcast receiver for set format of setTetraPSDSFormat
     */
    private class TetraPSetSDSFormatReceiver extends BroadcastReceiver {
        /**
         * A missing "result" extra reaches the listener as -1. When no listener is set, the
         * broadcast is ignored entirely and the receiver stays registered.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != mTetraPSetSDSFormatListener) {
                int rsult = intent.getIntExtra("result", -1);
                mTetraPSetSDSFormatListener.onCallback(rsult);

                // The receiver removes itself after the first delivered reply. The next
                // setTetraPSDSFormat call finds the field null and registers a fresh instance.
                if (null != mTetraPSetSDSFormatReceiver) {
                    mContext.unregisterReceiver(mTetraPSetSDSFormatReceiver);
                    mTetraPSetSDSFormatReceiver = null;
                }
            }
        }
    }

    /**
     * Broadcast receiver for get format of getTetraPSDSFormat
     */
    private class TetraPGetSDSFormatReceiver extends BroadcastReceiver {
        /**
         * Unlike the set receiver, this one stays registered after a reply until
         * unregisterGetSDSFormat is called. Both receivers filter on the same reply action, so
         * while both are registered every format reply reaches both of them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != mTetraPGetSDSFormatListener) {
                // The "result" extra is reported as the format and "result_sol_data" as the second
                // value. Either one is -1 when absent from the intent.
                int format = intent.getIntExtra("result", -1);
                int rsult = intent.getIntExtra("result_sol_data", -1);
                mTetraPGetSDSFormatListener.onCallback(format, rsult);
            }
        }
    }

    /**
     * Holds the subscriber ID that received TMO short data must match. It starts at 4 and
     * registerTetraTShortDataListener overwrites it.
     */
    private int mSubID = 4;
    /**
     * One platform callback object serves both modes. Each override calls super first and then
     * forwards to the matching D or T listener, so a callback that arrives while that listener is
     * null is dropped.
     */
    TetraSDSManagerListener mSDSListener = new TetraSDSManagerListener() {
        @Override
        public void HRCPP_TETRA_D_Broadcast_ReceivedShortData(int E2EEncryption, int CallingIdType, int CallingSsi,
                                                              int CallingMcc, int CallingMnc, int NumOfCallingESN,
                                                              int CalledIdType, int CalledSsi, int CalledMcc,
                                                              byte[] Data) {
            super.HRCPP_TETRA_D_Broadcast_ReceivedShortData(E2EEncryption, CallingIdType, CallingSsi,
                    CallingMcc, CallingMnc, NumOfCallingESN, CalledIdType, CalledSsi, CalledMcc, Data);
            // NumOfCallingESN is received but not passed on, because the TetraDReceiveShortMessage
            // constructor takes no ESN count.
            if (null != mShortDataDListener) {
                // The constructor's order differs from the callback's: MCC and MNC come before SSI
                // for both the calling and the called party. Keep this order if either signature
                // changes.
                mShortDataDListener.receivedShortData(new TetraDReceiveShortMessage(E2EEncryption,
                    CallingIdType, CallingMcc, CallingMnc, CallingSsi, CalledIdType, CalledMcc,
                    0 /* the callback carries no called MNC */, CalledSsi, Data));
            }
        }

        @Override
        public void HRCPP_TETRA_D_Broadcast_SendShortDataResult(int result) {
            // The D send result and reply callbacks forward only the integer result and need no
            // net mode check here.
            super.HRCPP_TETRA_D_Broadcast_SendShortDataResult(result);
            if (null != mShortDataDListener) {
                mShortDataDListener.sendShortDataResult(result);
            }
        }

        @Override
        public void HRCPP_TETRA_D_SendShortData_Reply(int result) {
            super.HRCPP_TETRA_D_SendShortData_Reply(result);
            if (null != mShortDataDListener) {
                mShortDataDListener.sendShortDataReply(result);
            }
        }

        @Override
        public void HRCPP_TETRA_T_Broadcast_ReceivedShortData(DsTetraTReceivedShortData data) {
            super.HRCPP_TETRA_T_Broadcast_ReceivedShortData(data);
            // A T message is delivered only when its SubID equals mSubID and is either 4 or above
            // 200. For example, with mSubID 220, SubID 220 is delivered and SubID 4 is not; with
            // mSubID 100, nothing is delivered.
            if (null != mShortDataTListener && (data.SubID == 0x04 || data.SubID > 200)) {
                if (data.SubID == mSubID) {
                    // The fully qualified name picks the SDK bean; the parameter type of the same
                    // simple name is the imported platform class.
                    com.evdenor.api.base.bean.DsTetraTReceivedShortData receiveData
                            = new com.evdenor.api.base.bean.DsTetraTReceivedShortData();
                    receiveData.E2EEncryption = data.E2EEncryption;
                    receiveData.CallingIdType = data.CallingIdType;
                    receiveData.CallingSsi = data.CallingSsi;
                    receiveData.CallingMcc = data.CallingMcc;
                    receiveData.CallingMnc = data.CallingMnc;
                    receiveData.NumOfCallingESN = data.NumOfCallingESN;
                    receiveData.CallingESN = data.CallingESN;
                    receiveData.CalledIdType = data.CalledIdType;
                    receiveData.CalledSsi = data.CalledSsi;
                    receiveData.CalledMcc = data.CalledMcc;
                    receiveData.CalledMnc = data.CalledMnc;
                    receiveData.CalledSNA = data.CalledSNA;
                    receiveData.NumOfCalledESN = data.NumOfCalledESN;
                    receiveData.CalledESN = data.CalledESN;
                    receiveData.Length = data.Length;
                    receiveData.SubID = data.SubID;
                    receiveData.Data = data.Data;
                    // Every field is assigned directly from the platform object, so any
                    // array-typed field reaches the listener as the same object and is not copied.
                    mShortDataTListener.receivedShortData(receiveData);
                }
            }
        }

        @Override
        public void HRCPP_TETRA_T_Broadcast_SendShortDataResult(int result) {
            // The T result and reply callbacks are forwarded whatever SubID was registered, unlike
            // received data.
            super.HRCPP_TETRA_T_Broadcast_SendShortDataResult(result);
            if (null != mShortDataTListener) {
                mShortDataTListener.sendShortDataResult(result);
            }
        }

        @Override
        public void HRCPP_TETRA_T_SendShortData_Reply(int result) {
            super.HRCPP_TETRA_T_SendShortData_Reply(result);
            if (null != mShortDataTListener) {
                mShortDataTListener.sendShortDataReply(result);
            }
        }
    };

    /**
     * Broadcast receiver for send DMO message to target user
     */
    private class TetraDSendMessageReceiver extends BroadcastReceiver {

        /**
         * Handles the reply action registered by sendTetraDMessage, with the same one-shot pattern
         * as the set format receiver: it unregisters itself only after a listener has been called.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != mTetraDSendMessageListener) {
                int rsult = intent.getIntExtra("result", -1);
                mTetraDSendMessageListener.onCallback(rsult);

                // Clearing the field lets the next sendTetraDMessage register a new receiver.
                if (null != mTetraDSendMessageReceiver) {
                    mContext.unregisterReceiver(mTetraDSendMessageReceiver);
                    mTetraDSendMessageReceiver = null;
                }

            }
        }
    }

    /**
     * Broadcast receiver for send TMO message to target user
     */
    private class TetraTSendMessageReceiver extends BroadcastReceiver {

        /**
         * Handles the reply action registered by sendTetraTMessage. A missing "result" extra is
         * reported as -1, and the receiver unregisters itself after delivering one reply.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != mTetraTSendMessageListener) {
                int rsult = intent.getIntExtra("result", -1);
                mTetraTSendMessageListener.onCallback(rsult);

                if (null != mTetraTSendMessageReceiver) {
                    mContext.unregisterReceiver(mTetraTSendMessageReceiver);
                    mTetraTSendMessageReceiver = null;
                }

            }
        }
    }


    /**
     * Constructor for SDSManagerImpl
     *
     * @param context application context
     */
    public SDSManagerImpl(Context context) throws SDKException {
        super(context);
    }

    @Override
    public void initManager() throws SDKException {
        // Runs the four base-class initialisers in this fixed order. The methods below use the
        // configuration, SDS, common and security manager fields.
        initTetraConfigurationManager();
        initTetraSDSManager();
        initCommonManager();
        initSecurityManager();
    }

    @Override
    public void registerTetraMessagePendingIntent() throws SDKException {
        // Each platform notification gets its own PendingIntent, sent back as a broadcast with a
        // distinct action.
        Intent intent = new Intent("com.evdenor.action.tetra_d_send_report_sdk");
        // All four PendingIntents use request code 0. They still stay separate because their
        // intents differ by action. FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent
        // and replaces its extras instead of creating another one.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mTetraSDSManager.registerTetraSDSManagerListener(6, pi);

        intent = new Intent("com.evdenor.action.tetra_d_rev_sds_sdk");
        pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mTetraSDSManager.registerTetraSDSManagerListener(1, pi);

        intent = new Intent("com.evdenor.action.tetra_t_send_report_sdk");
        pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mTetraSDSManager.registerTetraSDSManagerListener(8, pi);

        intent = new Intent("com.evdenor.action.tetra_t_rev_sds_sdk");
        pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mTetraSDSManager.registerTetraSDSManagerListener(2, pi);
    }

    /**
     * Judge the TE esn Format
     *
     * @param esn ESN string to check
     * @return boolean right or not
     */
    public boolean isFormatRight(String esn) {
        // Accepts at most 24 characters, all of which must be digits. An empty string passes, and
        // a null argument throws NullPointerException.
        if (esn.length() > 24) {
            return false;
        }
        // Character.isDigit also accepts non-ASCII Unicode digits, not only '0' to '9'.
        for (int i = 0; i < esn.length(); i++) {
            if (!Character.isDigit(esn.charAt(i))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Returns 1 only when the encrypt service is 1 or 2 and both the DMO E2EE mode and the DMO SDS
     * application E2EE flag equal 1. Every other outcome, including a null mTetraManager or any
     * exception, returns 0.
     */
    public int isTetraDmoE2ee() {
        try {
            if (null == mTetraManager) {
                return 0;
            }
            // The net mode read here selects which mode's E2EE settings are queried below.
            int NetMode = mTetraConfigurationManager.getTetraNetMode();
            mTetraConfigurationManager.Tetra_Get_E2EEType(NetMode);
            boolean isDMOE2eeEnable = mTetraConfigurationManager.getTetraE2EEMode(NetMode) == 1;
            boolean isPidE2eeEnable = mTetraSDSManager.getDmoSDSApplication_t()
                    .SDSApplicationE2EE == 1;
            int E2eeService = mTetraManager.getTetraE2EEEncryptService();

            // For example, service 2 with both flags set returns 1, while service 0 returns 0
            // whatever the flags are.
            if ((E2eeService == 1 || E2eeService == 2)) {
                if (isDMOE2eeEnable && isPidE2eeEnable) {
                    return 1;
                }
            }

        } catch (Exception e) {
            Log.i("SDK", "isTetraE2eeEnable exception: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Decides the E2EE flag for a TMO short data send. The encrypt service must be 1 or 2, and
     * both the TMO E2EE mode and the TMO SDS application E2EE flag must be 1. The called ID type
     * then passes through the PABX and PSTN gates, and finally the MDM E2EE type must be matched
     * by a license. All failures and exceptions return 0.
     */
    public int isTetraE2eeEnable(int callIdType) {
        try {
            if (null == mTetraManager) {
                return 0;
            }
            int NetMode = mTetraConfigurationManager.getTetraNetMode();
            int EncryptType = mTetraManager.getTetraE2EEType();
            int EncryptTypeFromMdm = mTetraConfigurationManager.Tetra_Get_E2EEType(NetMode);
            boolean isTMOE2eeEnable = mTetraConfigurationManager.getTetraE2EEMode(NetMode) == 1;
            boolean isPidE2eeEnable = mTetraSDSManager.tetra_t_SDSApplication_t().SDSApplicationE2EE == 1;
            int E2eeService = mTetraManager.getTetraE2EEEncryptService();

            // Logs every input to the decision, including the NB encrypt card status, which the
            // decision itself does not use.
            Log.i("SDK", "e2eeService:" + E2eeService + ","
                    +              "e2EEType: " + EncryptType + " ,"
                    +              "e2eeTypeFromMdm: " + EncryptTypeFromMdm + " ,"
                    +              "callIdType: " + callIdType + " ,"
                    +              "isTMOE2eeEnable:" + isTMOE2eeEnable + " ,"
                    +              "isPidE2eeEnable: " + isPidE2eeEnable + " ,"
                    +              "nbTFCardsStatus: " + mCommonManager.getNBEncryptCardStatus());

            // Both the service check and the two mode flags must hold before any type-specific
            // gate is evaluated.
            if ((E2eeService == 1 || E2eeService == 2)
                    && (isTMOE2eeEnable && isPidE2eeEnable)) {

                // callIdType 3 is gated by the PABX encryption setting and 4 by the PSTN setting.
                // Other ID types skip straight to the E2EE type checks.
                if (callIdType == 3 && mTetraManager
                        .getTetraConfigurationManager().TETRA_T_Get_PABXEncryption() != 1) {  // 1为支持，如果不为1，就不进行e2ee
                    return 0;
                } else if (callIdType == 4 && mTetraManager
                        .getTetraConfigurationManager().TETRA_T_Get_PSTNEncryption() != 1) {
                    return 0;
                }
                // MDM type 0 needs license index 200, type 2 needs index 403, and type 1 needs no
                // license. Any other combination ends at 0, whatever the enhanced E2EE check
                // returns.
                if (EncryptTypeFromMdm == 0 && mDspSecurityManager.getLicenseByIndex(200)) {
                    return 1;
                } else if (EncryptTypeFromMdm == 2 && mDspSecurityManager.getLicenseByIndex(403)) {
                    return 1;
                } else if (EncryptTypeFromMdm == 1) {
                    return 1;
                } else if (!mDspSecurityManager.isEnhancedE2eeEnable()) {
                    return 0;
                }
            }
        } catch (Exception e) {
            // The log text names isTetraE2eeEnable, which is also the text used in isTetraDmoE2ee,
            // so the two cannot be told apart in logs.
            Log.i("SDK", "isTetraE2eeEnable exception: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Get the length of a string encoded as UTF-16BE
     *
     * @param value input string
     * @return length of parameter value converted to UTF-16BE
     */
    private int getLength_UTF_16BE(String value) {
        // Returns the number of bytes the string takes in UTF-16BE: 2 per UTF-16 code unit. For
        // example, "abc" gives 6, and a character outside the Basic Multilingual Plane adds 4.
        byte[] tests = null;
        try {
            tests = value.getBytes("UTF-16BE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // UTF-16BE is a charset every Java platform must support, so the catch is not reached in
        // practice. A null value throws NullPointerException from getBytes.
        return tests.length;
    }


    /**
     * Split a destination number into mcc, mnc and ssi parts
     *
     * @param value destination number
     * @return Map with the keys mcc, mnc, dest and calledIdType
     * @throws SDKException when the number or the configured lengths are invalid
     */
    private Map<String, String> handleMccMnc(String value) throws SDKException {
        // Splits a digit string from the right: the last 8 characters are the SSI, an optional MNC
        // prefix comes before them, and any remaining leading characters are the MCC. The results
        // are returned as strings, and callers parse them back to int.
        int tetraDestLen = value.length();
        int tetraMcc = 0;
        int tetraMnc = 0;
        int calledIdType = 1;
        String tetraDest = value;
        int cpsMccLength = mTetraManager.getTetraMccLength();
        int cpsMncLength = mTetraManager.getTetraMncLength();
        //Find abnormal situations through the configuration of the tool
        if (cpsMccLength < 0 || cpsMncLength < 0) {
            throw new SDKException("cpsMccLength or cpsMncLength invalid.");
        }

        // With, for example, configured lengths MCC 3 and MNC 4, numbers longer than 3 + 8 + 4 =
        // 15 characters are rejected.
        if (tetraDestLen > cpsMccLength + 8 + cpsMncLength) {
            throw new SDKException("tetraDestLen invalid.");
        }
        //bare ssi: take mcc and mnc from the current network
        if (tetraDestLen <= 8) {
            // calledIdType is 0 only for a bare SSI; both prefixed forms leave it at 1. If the
            // current MNI is null, MCC and MNC both stay 0.
            calledIdType = 0;
            DsTetraMNI mni = mTetraRegistrationManager.getTetraCurrentMNI();
            if (null != mni) {
                tetraMcc = mni.MCC;
                tetraMnc = mni.MNC;
            }
        } else if (tetraDestLen <= 8 + cpsMncLength) {
            //mnc prefix followed by the ssi; mcc comes from the current network
            DsTetraMNI mni = mTetraRegistrationManager.getTetraCurrentMNI();
            if (null != mni) {
                tetraMcc = mni.MCC;
            }
            // Example with MNC length 4: "1212345678" has length 10, so mncLen is 2, the MNC is
            // 12, the destination is "12345678", and the MCC comes from the network.
            int tetraMncLen = tetraDestLen - 8;
            try {
                tetraMnc = Integer.parseInt(value.substring(0, tetraMncLen));
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("SDK", "tetraMnc exception, " + e.getMessage());
                throw new SDKException("NumberFormatException, tetraMnc Integer exception.");
            }
            tetraDest = value.substring(tetraMncLen);
        } else {
            // Example with MNC length 4: a 14-digit number gives mncLen 6 and mccLen 2. The MCC is
            // the first 2 digits, the MNC the next 4, and the destination the last 8. The MCC part
            // is whatever remains, so it can be shorter than the configured MCC length.
            int tetraMncLen = tetraDestLen - 8;
            int tetraMccLen = tetraMncLen - cpsMncLength;
            try {
                tetraMcc = Integer.parseInt(value.substring(0, tetraMccLen));
                tetraMnc = Integer.parseInt(value.substring(tetraMccLen, tetraMncLen));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Log.d("SDK", "tetraMcc or tetraMnc exception, " + e.getMessage());
                throw new SDKException("NumberFormatException, tetraMcc or tetraMnc Integer exception.");
            }
            tetraDest = value.substring(tetraMncLen);
        }

        // The destination is not parsed here, so an empty or non-numeric SSI only fails when a
        // caller calls Integer.parseInt on "dest".
        Map<String, String> map = new HashMap<String, String>();
        map.put("mcc", Integer.toString(tetraMcc));
        map.put("mnc", Integer.toString(tetraMnc));
        map.put("dest", tetraDest);
        map.put("calledIdType", Integer.toString(calledIdType));
        return map;
    }


    /**
     * Register a shortDataListener,Used to receive short data
     *
     * @param listener          listener
     * @param targeSubscriberID subscriber ID
     * @throws SDKException Throw an exception when an error occurs
     */
    @Override
    public void registerTetraTShortDataListener(SDSListener.TetraTShortDataListener listener, int targeSubscriberID) throws SDKException {
        try {
            // The subscriber ID is stored before the listener, so the callback filter uses the new
            // ID as soon as the listener is visible.
            mSubID = targeSubscriberID;
            mShortDataTListener = listener;
            // The same mSDSListener object is registered whether it is called from the T or the D
            // registration.
            mTetraSDSManager.registerTetraSDSManagerListener(mSDSListener);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDKException("registerTetraTShortDataListener, " + e.getMessage());
        }
    }

    /**
     * Cancel a shortDataListener
     *
     * @param listener listener
     * @throws SDKException Throw an exception when an error occurs
     */
    @Override
    public void unRegisterTetraTShortDataListener(SDSListener.TetraTShortDataListener listener) throws SDKException {
        try {
            // The listener argument is not compared with the stored one; any call clears the T
            // slot. The platform registration is dropped only when the D slot is also empty.
            mShortDataTListener = null;
            if (null == mShortDataDListener) {
                mTetraSDSManager.unregisterTetraSDSManagerListener(mSDSListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDKException("unRegisterTetraTShortDataListener, " + e.getMessage());
        }
    }

    /**
     * Register a shortDataListener,Used to receive short data
     *
     * @param listener listener
     * @throws SDKException Throw an exception when an error occurs
     */
    @Override
    public void registerTetraDShortDataListener(SDSListener.TetraDShortDataListener listener) throws SDKException {
        // This replaces any previous D listener, with no check for an existing one.
        try {
            mShortDataDListener = listener;
            mTetraSDSManager.registerTetraSDSManagerListener(mSDSListener);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDKException("registerTetraDShortDataListener, " + e.getMessage());
        }
    }

    /**
     * Cancel a shortDataListener
     *
     * @param listener listener
     * @throws SDKException Throw an exception when an error occurs
     */
    @Override
    public void unRegisterTetraDShortDataListener(SDSListener.TetraDShortDataListener listener) throws SDKException {
        try {
            // Mirrors the T unregistration: the shared callback object stays registered while a T
            // listener remains.
            mShortDataDListener = null;
            if (null == mShortDataTListener) {
                mTetraSDSManager.unregisterTetraSDSManagerListener(mSDSListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDKException("unRegisterTetraDShortDataListener, " + e.getMessage());
        }
    }

    /**
     * Get the PID of the short message currently being used
     *
     * @return PID
     * @throws SDKException Throw an exception when an error occurs
     */
    @Override
    public int getTetraTShortDataPID() throws SDKException {
        // Rejects DMO (net mode 1). Any exception from the managers themselves propagates without
        // being wrapped.
        if (mTetraConfigurationManager.getTetraNetMode() == 1) {
            throw new SDKException("Current net mode is DMO.");
        }
        return mTetraSDSManager.tetra_t_SDSApplication_t().ShortDataApplicationPID;
    }

    /**
     * Transfer the data which sent as a short message to DsTetraTSendShortData
     *
     * @param data evdenor tetra sds data
     * @return DsTetraTSendShortData
     */
    private DsTetraTSendShortData transferData(TetraTShortData data) {

        // The E2EE flag is computed from the called ID type before any field is copied. It reuses
        // isTetraE2eeEnable, which logs and swallows its own exceptions.
        int e2eeEnable = isTetraE2eeEnable(data.getCalledIdType());
        DsTetraTSendShortData dsData = null;
        Log.d("SDK", "[dev01] transferData e2ee:" + e2eeEnable);
        try {
            dsData = new DsTetraTSendShortData();
            dsData.CallType = data.getCallType();
            dsData.CalledIdType = data.getCalledIdType();
            dsData.E2EE = e2eeEnable;
            dsData.SSI = data.getSsi();
            dsData.SNA = data.getSna();
            dsData.TLUsed = data.getTlUsed();
            dsData.Data = data.getData();
            // The length is taken from the data array itself; sendTetraTShortData has already
            // capped it at 138 bytes.
            dsData.Length = data.getData().length;

            if (data.getEsn() != null) {
                try {
                    // The ESN is sent as US-ASCII bytes, and its count is the byte length.
                    // Non-ASCII characters are encoded as '?' bytes.
                    dsData.ESN = data.getEsn().getBytes("US-ASCII");
                    dsData.NumOfCalledESN = dsData.ESN.length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                dsData.ESN = null;
                dsData.NumOfCalledESN = 0;
            }
            dsData.PID = data.getSubId();
            dsData.DeliveryReportRequest = data.getDeliveryReportRequest();
            dsData.ServiceSelection = data.getServiceSelection();
            dsData.StorageForwardControl = data.getStorageForwardControl();
            dsData.ValidityPeriod = data.getValidityPeriod();

            // only validates the ssi; the parsed values are not used
            String tetraDest = "" + data.getSsi();
            Map<String, String> map = handleMccMnc(tetraDest);
            Integer.parseInt(map.get("mcc"));
            Integer.parseInt(map.get("mnc"));
            Integer.parseInt(map.get("dest"));
            Integer.parseInt(map.get("calledIdType"));
            // MCC and MNC are taken from the caller's TetraTShortData, not from the split result
            // above.
            dsData.Mcc = data.getMcc();
            dsData.Mnc = data.getMnc();
            dsData.ForwardAddressType = data.getForwardAddressType();
            dsData.ForwardSNA = data.getForwardSNA();
            dsData.ForwardMcc = data.getForwardMcc();
            dsData.ForwardMnc = data.getForwardMnc();
            dsData.ForwardSsi = data.getForwardSsi();

            if (data.getForwardESN() != null) {
                try {
                    dsData.ForwardESN = data.getForwardESN().getBytes("US-ASCII");
                    dsData.NumOfForwardESN = dsData.ForwardESN.length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                dsData.ForwardESN = null;
                dsData.NumOfForwardESN = 0;
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.d("SDK", "transferData: " + e.getMessage());
        } catch (SDKException e) {
            e.printStackTrace();
            Log.d("SDK", "transferData: " + e.getMessage());
        }

        return dsData;
    }


    /**
     * Send a DMO message to the target user
     *
     * @param callType             Call type, 0:private call; 1:group call
     * @param calledIdType         Called party ID type, 0: SSI; 1: ESN
     * @param deliveryReportRequest Delivery report requestion
     * @param serviceSelection     Service selection
     * @param storageForwardControl Storage forward control
     * @param desc                 Destination number
     * @param gdata                Data to be sent
     * @param listener             CallBackListener getResult
     * @throws SDKException Throw an exception when an error occurs
     */
    @Override
    public void sendTetraDMessage(int callType, int calledIdType, int deliveryReportRequest, int serviceSelection,
                                  int storageForwardControl, String desc, String gdata, SDSListener.TetraDSendMessageListener listener) throws SDKException {
        try {
            // Rejects TMO (net mode 0). Because the catch below wraps every exception, callers
            // receive "sendTetraDMessage: Current net mode is TMO.".
            if (mTetraConfigurationManager.getTetraNetMode() == 0) {
                throw new SDKException("Current net mode is TMO.");
            }

            // The reply receiver is registered only when none is pending. It removes itself after
            // its first delivered reply.
            if (null == mTetraDSendMessageReceiver) {
                mTetraDSendMessageReceiver = new TetraDSendMessageReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.evdenor.action.tetra_d_send_sds_reply");
                mContext.registerReceiver(mTetraDSendMessageReceiver, filter);
            }

            //split the destination into mcc, mnc and ssi
            Map<String, String> map = handleMccMnc(desc);
            // An empty or non-numeric SSI part throws NumberFormatException here, which is wrapped
            // as SDKException.
            int tetraMcc = Integer.parseInt(map.get("mcc"));
            int tetraMnc = Integer.parseInt(map.get("mnc"));
            int ssi = Integer.parseInt(map.get("dest"));
            int serviceNature = 0;
            int loctionSystem = 0;

            Log.d("SDK", "DMO, mcc:" + tetraMcc + ", mnc:" + tetraMnc + ", dest:" + ssi);
            // The listener is stored only after the destination has parsed, so a bad number leaves
            // the previous listener in place.
            mTetraDSendMessageListener = listener;
            // Service nature and location system are fixed at 0, and the constant 0x03 is always
            // passed in the same position. The destination is split into MCC, MNC and SSI.
            mTetraSDSManager.setTetraDSDSMessage(callType, 0, calledIdType, serviceNature, 0x03,
                deliveryReportRequest, serviceSelection, storageForwardControl, loctionSystem, 0, 0, tetraMcc, tetraMnc,
                ssi, "", 0, gdata);
        } catch (Exception e) {
            // Both SDKException and runtime errors end up as one SDKException whose message is
            // prefixed with the method name.
            e.printStackTrace();
            throw new SDKException("sendTetraDMessage: " + e.getMessage());
        }
    }

    /**
     * <pre>
     * Send a DMO short message, supporting 140 bytes can be sent at a time
     * </pre>
     *
     * @param callType            0:private(call);1:group(call)
     * @param calledIdType        0:SSI;1:ESN
     * @param reportRequest       0x00: No shortdatareport is requested
     *                            0x01: Successful transmission request sds_report
     *                            0x02: The destination is successfully received and the sds_report is requested
     * @param serviceOption       0:  D-SDS DATA
     *                            2:  D-STATUS
     * @param ssi                 Destination ssi, from 0 to 16777215
     * @param data                Sent message content
     * @throws SDKException Throw an exception when an error occurs
     */
    @Override
    public void sendTetraDShortData(int callType, int calledIdType, int reportRequest, int serviceOption,
                                    int ssi, byte[] data) throws SDKException {
        try {
            // The checks run in order: net mode, call type, ID type, data size, then SSI range.
            // The first failure wins, and a null data array throws NullPointerException, which is
            // wrapped.
            if (mTetraConfigurationManager.getTetraNetMode() == 0) {
                throw new SDKException("Current net mode is TMO.");
            }
            if (callType != 0 && callType != 1) {
                throw new SDKException("CallType must input 0 or 1.");
            }
            if (calledIdType != 0 && calledIdType != 1) {
                throw new SDKException("CalledIdType must input 0 or 1.");
            }
            // 140 bytes itself is accepted, and 141 is rejected.
            if (data.length > 140) {
                throw new SDKException("Data must be less than or equal to 140 bytes.");
            }
            // The accepted range is 0 to 16777215, which is 2^24 - 1, so 16777216 is rejected.
            if (ssi < 0) {
                throw new SDKException("ssi must be more than 0. ");
            }
            if (ssi > 16777215) {
                throw new SDKException("ssi must be less than or equal to 16777215 ");
            }
            // The DMO E2EE decision is made for every send; 0 means unencrypted, including when
            // the decision threw internally.
            int e2eeEnable = isTetraDmoE2ee();
            mTetraSDSManager.HRCPP_TETRA_D_SendShortData(callType, e2eeEnable, calledIdType, reportRequest,
                serviceOption, ssi, data);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDKException("sendTetraDShortData: " + e.getMessage());
        }
    }
    /**
     * Send a TMO message to the target user
     *
     * @param callType       Call type, 0:private call; 1:group call
     * @param sna            sna
     * @param pid            Service information
     * @param calledIdType   Called party ID type, 0: SSI; 1: ESN
     * @param tetraValidTime Effective time, 5 minutes: 0, 10 minutes: 1, 30 minutes: 2, 1 hour: 3, 2 hours: 4, 8 hours: 5, 24 hours: 6, 48 hours: 7, 96 hours: 8, 144 hours: 9,
     *                       Permanent: 10
     * @param desc           Destination number
     * @param gdata          Data to be sent
     * @param listener       CallBackListener getResult
     * @throws SDKException Throw an exception when an error occurs
     */
    @Override
    public void sendTetraTMessage(int callType, int sna, int pid, int calledIdType,
                                  int tetraValidTime, String desc, String gdata, SDSListener.TetraTSendMessageListener listener) throws SDKException {
        try {
            // Only DMO (net mode 1) is rejected here, so any other mode value goes ahead.
            if (mTetraConfigurationManager.getTetraNetMode() == 1) {
                throw new SDKException("Current net mode is DMO.");
            }

            if (null == mTetraTSendMessageReceiver) {
                mTetraTSendMessageReceiver = new TetraTSendMessageReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.evdenor.action.tetra_t_send_sds_reply");
                mContext.registerReceiver(mTetraTSendMessageReceiver, filter);
            }

            //split the destination into mcc, mnc and ssi
            Map<String, String> map = handleMccMnc(desc);
            int tetraMcc = Integer.parseInt(map.get("mcc"));
            int tetraMnc = Integer.parseInt(map.get("mnc"));
            int ssi = Integer.parseInt(map.get("dest"));
            // cldType is 0 for a bare SSI destination and 1 when an MNC or MCC prefix was present.
            int cldType = Integer.parseInt(map.get("calledIdType"));
            Log.d("SDK", "TMO, mcc:" + tetraMcc + ", mnc:" + tetraMnc + ", dest:" + ssi);
            mTetraTSendMessageListener = listener;
            // The listener is set just before the platform call, and the reply arrives later
            // through TetraTSendMessageReceiver.
            mTetraSDSManager.setTetraTSDSMessage(callType, sna, pid, cldType, 0, 0,
                tetraValidTime, tetraMcc, tetraMnc, ssi, "", gdata);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDKException("sendTetraTMessage: " + e.getMessage());
        }
    }

    /**
     * send TMO Short message
     *
     * @param data refer to TetraTShortData
     * @throws SDKException Throw an exception when an error occurs
     */
    @Override
    public void sendTetraTShortData(TetraTShortData data) throws SDKException {
        try {
            // Validation is done before conversion, so transferData only sees data of at most 138
            // bytes with correctly formed ESNs.
            if (mTetraConfigurationManager.getTetraNetMode() == 1) {
                throw new SDKException("Current net mode is DMO.");
            }
            // A null data array fails here with NullPointerException, which the catch wraps as
            // SDKException.
            if (data.getData().length > 138) {
                throw new SDKException("Data must be less than or equal to 138 bytes.");
            }
            // Called ID types 3 and 4 need an ESN of up to 24 digits. A null ESN makes
            // isFormatRight throw, which also ends as SDKException.
            if (((data.getCalledIdType() == 3) || (data.getCalledIdType() == 4))
                && !isFormatRight(data.getEsn())) {
                throw new SDKException("Esn must less than 24 decimal digits");
            }
            if (((data.getForwardAddressType() == 3) && (!isFormatRight(data.getForwardESN())))) {
                throw new SDKException("ForwardESN must less than 24 decimal digits");
            }

            // The conversion also runs the E2EE decision and the destination split for the SSI.
            DsTetraTSendShortData dsData = transferData(data);

            if (dsData == null) {
                throw new SDKException("dsData is null.");
            }

            Log.d("SDK", "dsData: " + dsData.toString());
            // The outcome arrives asynchronously through the T short data listener's result and
            // reply callbacks.
            mTetraSDSManager.HRCPP_TETRA_T_SendShortData(dsData);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDKException("sendTetraTShortData: " + e.getMessage());
        }
    }

    /**
     * set tetra msg format
     *
     * @param format   tetra formatParam
     * @param listener refer to TetraPSetSDSFormatListener
     * @throws SDKException Throw an exception when an error occurs
     */
    @Override
    public void setTetraPSDSFormat(int format, SDSListener.TetraPSetSDSFormatListener listener) throws SDKException {
        try {
            // The set receiver is registered only when none is pending. If the get receiver is
            // also registered, it receives this reply as well.
            if (null == mTetraPSetSDSFormatReceiver) {
                mTetraPSetSDSFormatReceiver = new TetraPSetSDSFormatReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.evdenor.action.tetra_operate_format_sds_reply");
                mContext.registerReceiver(mTetraPSetSDSFormatReceiver, filter);
            }

            // The listener is stored before the request, so a reply cannot arrive while the slot
            // is still empty.
            mTetraPSetSDSFormatListener = listener;
            mTetraSDSManager.setTetraOperateFormatSDS(format);

        } catch (Exception e) {
            e.printStackTrace();
            throw new SDKException("setTetraPSDSFormat: " + e.getMessage());
        }
    }

    /**
     * get tetra msg format, you should unregister by unregisterGetSDSFormat
     *
     * @param listener refer to TetraPGetSDSFormatListener
     * @throws SDKException Throw an exception when an error occurs
     */
    @Override
    public void getTetraPSDSFormat(SDSListener.TetraPGetSDSFormatListener listener) throws SDKException {

        // Not wrapped in try, so manager failures propagate unchanged rather than as SDKException.
        if (null == mTetraPGetSDSFormatReceiver) {
            mTetraPGetSDSFormatReceiver = new TetraPGetSDSFormatReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.evdenor.action.tetra_operate_format_sds_reply");
            mContext.registerReceiver(mTetraPGetSDSFormatReceiver, filter);
        }
        mTetraPGetSDSFormatListener = listener;
        mTetraSDSManager.getTetraOperateFormatSDS();

    }

    @Override
    public void unregisterGetSDSFormat() throws SDKException {
        // Safe to call repeatedly: the second call finds the field null and does nothing.
        if (null != mTetraPGetSDSFormatReceiver) {
            mContext.unregisterReceiver(mTetraPGetSDSFormatReceiver);
            mTetraPGetSDSFormatReceiver = null;
        }
    }

    /**
     * convert parcelable to DuTetraTReceiveSDS
     *
     * @param TReceiveSDS refer to DuTetraTReceiveSDS
     */
    @Override
    public DuTetraTReceiveSDS getTetraTReceiveMsg(Parcelable TReceiveSDS) {
        // The argument must be the platform DuTetraTReceiveSDS. Another type throws
        // ClassCastException, and null throws NullPointerException at the first field read.
        android.dsp.tetra.bean.DuTetraTReceiveSDS dsData =
            (android.dsp.tetra.bean.DuTetraTReceiveSDS) TReceiveSDS;

        DuTetraTReceiveSDS duData = new DuTetraTReceiveSDS();

        // The timestamp parts, sequence counters, both party identities and the payload are copied
        // field by field.
        duData.serialNum = dsData.serialNum;
        duData.year = dsData.year;
        duData.month = dsData.month;
        duData.day = dsData.day;
        duData.hour = dsData.hour;
        duData.minute = dsData.minute;
        duData.second = dsData.second;
        duData.E2EEncryption = dsData.E2EEncryption;
        duData.sequenceNum = dsData.sequenceNum;
        duData.maxNumOfMessage = dsData.maxNumOfMessage;
        duData.aiService = dsData.aiService;
        duData.callingPartIdentity = dsData.callingPartIdentity;
        duData.ssiCalling = dsData.ssiCalling;
        duData.mccCalling = dsData.mccCalling;
        duData.mncCalling = dsData.mncCalling;
        duData.snaCalling = dsData.snaCalling;
        duData.externalSubscriberNumberCalling = dsData.externalSubscriberNumberCalling;
        duData.calledPartIdentity = dsData.calledPartIdentity;
        duData.ssiCalled = dsData.ssiCalled;
        duData.mccCalled = dsData.mccCalled;
        duData.mncCalled = dsData.mncCalled;
        duData.snaCalled = dsData.snaCalled;
        duData.externalSubscriberNumberCalled = dsData.externalSubscriberNumberCalled;
        duData.dataLength = dsData.dataLength;
        duData.data = dsData.data;

        return duData;
    }

    /**
     * convert parcelable to CInt3Pracel
     *
     * @param InfoSDSMMS refer to CInt3Pracel
     */
    @Override
    public CInt3Pracel getTetraDSendReport(Parcelable InfoSDSMMS) {
        // The argument must be the platform CInt3Pracel; any other type fails the cast.
        android.dsp.bean.CInt3Pracel dsData =
            (android.dsp.bean.CInt3Pracel) InfoSDSMMS;

        // The three integers keep their order: mInt1, mInt2, mInt3.
        CInt3Pracel data = new CInt3Pracel(dsData.mInt1, dsData.mInt2, dsData.mInt3);
        return data;
    }

    /**
     * convert parcelable to DuTetraDReceiveSDS
     *
     * @param DReceiveSDS refer to DuTetraDReceiveSDS
     */
    @Override
    public DuTetraDReceiveSDS getTetraDReceiveMsg(Parcelable DReceiveSDS) {
        // Same cast-and-copy approach as getTetraTReceiveMsg, using the DMO bean's field set,
        // which includes the gateway address fields.
        android.dsp.tetra.bean.DuTetraDReceiveSDS dsData =
            (android.dsp.tetra.bean.DuTetraDReceiveSDS) DReceiveSDS;

        DuTetraDReceiveSDS duData = new DuTetraDReceiveSDS();

        duData.serialNum = dsData.serialNum;
        duData.year = dsData.year;
        duData.month = dsData.month;
        duData.day = dsData.day;
        duData.hour = dsData.hour;
        duData.minute = dsData.minute;
        duData.second = dsData.second;
        duData.reserve = dsData.reserve;
        duData.E2EEncryption = dsData.E2EEncryption;
        duData.modeType = dsData.modeType;
        duData.mccCalled = dsData.mccCalled;
        duData.mncCalled = dsData.mncCalled;
        duData.issi_gssiCalled = dsData.issi_gssiCalled;
        duData.callingTSIType = dsData.callingTSIType;
        duData.mccCalling = dsData.mccCalling;
        duData.mncCalling = dsData.mncCalling;
        duData.issi_gssiCalling = dsData.issi_gssiCalling;
        duData.numCallingEsn = dsData.numCallingEsn;
        duData.callingESN = dsData.callingESN;
        duData.ack = dsData.ack;
        duData.priorityLevel = dsData.priorityLevel;
        duData.AIEncryption = dsData.AIEncryption;
        duData.communicationType = dsData.communicationType;
        duData.getwayMacc = dsData.getwayMacc;
        duData.getwayMnc = dsData.getwayMnc;
        duData.getwayAdd = dsData.getwayAdd;
        duData.dataLength = dsData.dataLength;
        duData.data = dsData.data;

        return duData;
    }

    /**
     * convert parcelable to DuTetraTSendReport
     *
     * @param TSendReport refer to DuTetraTSendReport
     */
    @Override
    public DuTetraTSendReport getTetraTSendReport(Parcelable TSendReport) {
        android.dsp.tetra.bean.DuTetraTSendReport dsData =
            (android.dsp.tetra.bean.DuTetraTSendReport) TSendReport;

        // The report, the instance and the local delivery status are passed to the constructor in
        // that order.
        DuTetraTSendReport data = new DuTetraTSendReport(dsData.sdsReport, dsData.sdsInstance, dsData.localDeliverStatus);
        return data;
    }

}
