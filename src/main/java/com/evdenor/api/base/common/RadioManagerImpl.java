/*
 * Serves radio queries for two DSP families chosen by getDspType, where 0 walks the DMR managers
 * and 1 the TETRA managers. getFrequency reads conventional and TETRA mode 1 frequencies straight
 * from channel or group data. DMR mode 1 and TETRA mode 0 are served from listeners registered on
 * first use, whose callbacks cache the latest map in fields. RSSI values reach the one stored
 * RadioCommonListener through a shared CommonManagerListener. queryDisableStatus pairs a one-shot
 * broadcast receiver with the most recently supplied listener.
 */
package com.evdenor.api.base.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.dsp.dmr.DmrMptManager;
import android.dsp.dmr.bean.DSDmrTControlChannelInformation;
import android.dsp.proxy.CommonManagerListener;
import android.dsp.proxy.DmrTRegisterManagerListener;
import android.dsp.proxy.TetraConfigurationManager;
import android.dsp.proxy.TetraRegistrationManagerListener;
import android.dsp.proxy.TetraTalkGroupManager;
import android.dsp.rcdb.RcdbAnalogChParam;
import android.dsp.rcdb.RcdbDigitalChParam;
import android.dsp.tetra.bean.DuTetraTSiteC1;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class RadioManagerImpl extends BaseManagerImpl implements RadioManager {


    /**
     * Non-null from a query until its reply is handled with a listener set; the receiver then
     * clears it, so the next query registers again.
     */
    private QueryDisableStatusReceiver mQueryDisableStatusReceiver = null;
    private QueryDisableStatusListener mQueryDisableStatusListener = null;
    private RadioCommonListener radioCommonListener;
    /**
     * Each shell listener field also marks that its registration has happened, so getFrequency
     * registers each one at most once.
     */
    private DmrTRegisterManagerListener mDmrTShellListener = null;
    private DmrMptManager.DmrMptManagerListener mDmrMptShellListener = null;
    private TetraRegistrationManagerListener mTetraShellListener = null;
    // The frequencies the DMR mode 1 and TETRA mode 0 callbacks last reported
    private Map<String, Object> mDmrTFrequency = null;
    private Map<String, Object> mTetraFrequency = null;

    public RadioManagerImpl(Context context) throws SDKException {
        super(context);
    }


    /**
     * Calls the superclass hook first, then forwards both values while a listener is stored and
     * drops them otherwise.
     */
    CommonManagerListener commonManagerListener = new CommonManagerListener() {
        @Override
        public void onRssiValue(int transmitVolume, int receiveVolume) {
            super.onRssiValue(transmitVolume, receiveVolume);
            if (radioCommonListener != null) {
                radioCommonListener.onRssiValue(transmitVolume, receiveVolume);
            }
        }


    };


    /**
     * 根据信道、信道间隔、偏差计算频率
     */
    private String calculateFrequency(int zoneNumber, int channelNumber, int offsetIndex) {
        float[] Offsets = new float[]{0.0f, 0.00625f, -0.00625f, 0.0125f};

        float Hundred = 100.0f;
        // BigDecimal built from strings keeps the decimal digits exact: for zone 4, channel 10 and
        // offset index 1 the parts are 400.0, 0.250 and 0.00625, giving "400.25625".
        BigDecimal b0 = new BigDecimal(Float.toString(zoneNumber * Hundred));

        BigDecimal b21 = new BigDecimal(Integer.toString(channelNumber));
        BigDecimal b22 = new BigDecimal(Float.toString(0.025f));
        BigDecimal b2 = new BigDecimal(b21.multiply(b22).toString());

        // An index above 3 skips the lookup, and a negative index throws inside the try and is
        // caught, so both end at the empty string.
        if (offsetIndex <= 3) {
            try {
                BigDecimal b3 = new BigDecimal(Float.toString(Offsets[offsetIndex]));
                return b0.add(b2).add(b3).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }


    @Override
    public Map getFrequency() throws SDKException {
        int type = mDspManager.getDspType();
        // Keys are "tXFrequency" and "rXFrequency" for DMR channels, or "frequency" for TETRA.
        Map<String, Object> map = new HashMap<>(2);
        // Any DSP type other than 0 or 1 falls through to the final null.
        if (type == 0) {
            int dmrMode = mDspManager.getDmrManager().getCurrentMode();
            if (dmrMode == 0) {

                int currentZoneChannelType = mDspManager.getDmrManager().getDmrCChannelManager().getCurrentZoneChannelInfo().channelType;
                int currentZoneChannelIndex = mDspManager.getDmrManager().getDmrCChannelManager().getCurrentZoneChannelInfo().channelIndex;
                // Type 0 is read as a digital channel with int frequencies and 1 as analog with
                // long ones, so callers get Integer or Long values; other types fall through to
                // null.
                if (currentZoneChannelType == 0) {
                    RcdbDigitalChParam CurParam = mDspManager.getDmrConventionalManager().DMR_C_Get_DigitalChParam(currentZoneChannelIndex);
                    int mSendFreq = CurParam.TXFrequency;    ///< 发送频率
                    int mRevFreq = CurParam.RXFrequency;    ///< 接收频率
                    map.put("tXFrequency", mSendFreq);
                    map.put("rXFrequency", mRevFreq);
                    return map;
                } else if (currentZoneChannelType == 1) {
                    RcdbAnalogChParam CurParam = mDspManager.getDmrConventionalManager().DMR_C_Get_AnalogChParam(currentZoneChannelIndex);
                    long mSendFreq = CurParam.TXFrequency;    ///< 发送频率
                    long mRevFreq = CurParam.RXFrequency;    ///< 接收频率
                    map.put("tXFrequency",mSendFreq);
                    map.put("rXFrequency", mRevFreq);
                    return map;
                }

            } else if (dmrMode == 1 && mDmrTShellListener != null) {
                // Null until the control-channel callback has run once, then the last map it
                // stored.
                return mDmrTFrequency;
            } else if (dmrMode == 1 && mDmrTShellListener == null) {

                // The first call in DMR mode 1 registers a listener, once, and returns null; its
                // callback keeps the control channel's frequencies, which later calls return.
                mDmrTShellListener = new DmrTRegisterManagerListener() {

                    @Override
                    public void unsolControlChannelInfomation(DSDmrTControlChannelInformation paramDSDmrTControlChannelInformation) {
                        int rxFrequency = paramDSDmrTControlChannelInformation.rxFrequency;
                        int txFrequency = paramDSDmrTControlChannelInformation.txFrequency;
                        Map<String, Object> reported = new HashMap<>(2);
                        reported.put("tXFrequency", txFrequency);
                        reported.put("rXFrequency", rxFrequency);
                        // A fresh map is swapped in, so a map already handed to a caller is never
                        // changed afterwards.
                        mDmrTFrequency = reported;
                    }
                };

                mDspManager.getDmrManager().getDmrTRegisterManager().registerListener(mDmrTShellListener);
            } else if (dmrMode == 2 && mDmrMptShellListener == null) {
                // Registers only on the first call; every mode 2 call ends at the final return
                // null.
                mDmrMptShellListener = new DmrMptManager.DmrMptManagerListener() {
                    @Override
                    public void HRCPP_MPT_Broadcast_ControlChannelInformation(int paramInt1, int paramInt2, int paramInt3, int paramInt4){
                    }
                };
                mDspManager.getDmrMptManager().registerListener(mDmrMptShellListener);
            }
        } else if (type == 1) {

            TetraConfigurationManager mTetraConfigurationManager = mDspManager.getTetraManager().getTetraConfigurationManager();
            TetraTalkGroupManager mTetraTalkGroupManager = mDspManager.getTetraManager().getTetraTalkGroupManager();
            int mode = mTetraConfigurationManager.getTetraNetMode();
            if (mode == 1) {
                short DgroupId = mTetraTalkGroupManager.getTetraPDefaultGroup().groupId;
                // The D group whose id matches the default P group supplies an Integer, unlike the
                // String that mode 0 stores.
                int frequency = mTetraTalkGroupManager.getTetraDGroup(DgroupId).Frequency;
                map.put("frequency", frequency);
                return map;
            } else if (mode == 0 && mTetraShellListener != null) {
                // As in DMR mode 1, this is null until the first site callback and afterwards the
                // last decoded map.
                return mTetraFrequency;
            } else if (mode == 0 && mTetraShellListener == null) {

                // TETRA mode 0 decodes the serving cell channel in a callback: channel bits 10 to
                // 21, zone bits 6 to 9, offset bits 4 to 5. The first call registers it and returns
                // null; later calls return the frequency it last kept.
                mTetraShellListener = new TetraRegistrationManagerListener() {
                    @Override
                    public void unsolTetraTSiteC1(DuTetraTSiteC1 data) {
                        // Worked example: 10512 is (10 << 10) | (4 << 6) | (1 << 4), giving zone
                        // 4, channel 10 and offset index 1, which calculateFrequency turns into
                        // "400.25625".
                        long value_long = data.servingCellChannel;
                        int zoneNumber = (int) (value_long >> 6) & 0xf;
                        int channelNumber = (int) (value_long >> 10) & 0xfff;
                        // The two-bit mask keeps the index within 0 to 3, so an offset is always
                        // found.
                        int offsetIndex = (int) (value_long >> 4) & 0x3;
                        String frequency = calculateFrequency(zoneNumber, channelNumber, offsetIndex);
                        Map<String, Object> reported = new HashMap<>(1);
                        reported.put("frequency", frequency);
                        mTetraFrequency = reported;
                    }
                };

                mDspManager.getTetraManager().getTetraRegistrationManager().registerListener(mTetraShellListener);

            }
        }

        // Reached by first registering calls, mode 2, unmatched modes or channel types, and DSP
        // types other than 0 and 1.
        return null;
    }

    @Override
    public int getRssiValue(int type) throws SDKException {
        return mCommonManager.getRssiValue(type);
    }


    @Override
    public void initManager() {
        initCommonManager();
    }

    @Override
    public void queryDisableStatus(QueryDisableStatusListener mQueryDisableStatusListener) throws SDKException {
        // Registered before the query is sent, so the reply cannot arrive before the receiver
        // exists.
        if (mQueryDisableStatusReceiver == null) {
            mQueryDisableStatusReceiver = new QueryDisableStatusReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.evdenor.action.common_disable_status_reply");
            mContext.registerReceiver(mQueryDisableStatusReceiver, filter);
        }
        // The parameter shadows the field; a second query before the reply replaces the first
        // query's listener.
        this.mQueryDisableStatusListener = mQueryDisableStatusListener;
        mCommonManager.setQueryDisableStatus();
    }

    @Override
    public void registerRadioManagerListener(RadioCommonListener radioCommonListener) throws SDKException {
        // Each non-null call replaces the stored listener and registers the same shared
        // CommonManagerListener again.
        if (radioCommonListener != null) {
            this.radioCommonListener = radioCommonListener;
            mCommonManager.registerCommonManagerListener(commonManagerListener);
        }
    }

    @Override
    public void unRegisterRadioManagerListener(RadioCommonListener radioCommonListener) throws SDKException {
        if (radioCommonListener != null) {
            // Any non-null argument clears the stored listener, whether or not it was the one
            // registered.
            this.radioCommonListener = null;
            mCommonManager.unregisterCommonManagerListener(commonManagerListener);
        }
    }

    private class QueryDisableStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mQueryDisableStatusListener != null) {
                // Missing extras read as -1 for both values.
                int resCode = intent.getIntExtra("result", -1);
                int status = intent.getIntExtra(DISABLE_STATUS, -1);
                mQueryDisableStatusListener.onCallBack(resCode, status);
                // Unregistering here makes the receiver one-shot, but only inside the listener
                // check, so a reply arriving with no listener leaves it registered.
                if (mQueryDisableStatusReceiver != null) {
                    mContext.unregisterReceiver(mQueryDisableStatusReceiver);
                    mQueryDisableStatusReceiver = null;
                }
            }
        }
    }

}
