/*
 * Serves TETRA configuration queries by forwarding to platform manager fields from the base class;
 * initManager calls the init methods for the configuration, talk group and registration managers.
 * Duplex acknowledgements reach the SDK listener through a proxy that calls super first. Two
 * methods depend on the current mode. getTetraDFrequency reads the default group's frequency in
 * one mode. In the other, registerTetraConfigurationListener decodes each serving-cell report into
 * a frequency string with calculateFrequency and pushes it to a ConfigListener.
 */
package com.evdenor.api.base.tetra;

import android.content.Context;
import android.dsp.tetra.bean.DsPDefaultGroupInfo;
import android.dsp.tetra.bean.DuTetraTSiteC1;
import android.util.Log;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;

import java.math.BigDecimal;

public class ConfigManagerImpl extends BaseManagerImpl implements ConfigManager {
    public ConfigManagerImpl(Context context) throws SDKException {
        super(context);
    }

    private TetraConfigurationManagerListener listener;

    @Override
    public void registerListener(TetraConfigurationManagerListener listener) throws SDKException {
        // Null is ignored; a later call replaces the stored listener and registers the same proxy
        // again.
        if (listener != null) {
            this.listener = listener;
            mTetraConfigurationManager.registerListener(tetraConfigurationManagerListener);
        }
    }

    /**
     * Calls super first, then forwards the result and mode only while a listener is stored.
     */
    android.dsp.proxy.TetraConfigurationManagerListener tetraConfigurationManagerListener = new android.dsp.proxy.TetraConfigurationManagerListener() {
        @Override
        public void setDefSimDuplexCallAck(int result, int mode) {
            super.setDefSimDuplexCallAck(result, mode);
            if (listener != null) {
                listener.setDefSimDuplexCallAck(result, mode);
            }
        }
    };

    @Override
    public void unregisterListener(TetraConfigurationManagerListener listener) throws SDKException {
        // Any non-null argument clears the stored listener, whether or not it matches the one
        // registered.
        if (listener != null) {
            this.listener = null;
            mTetraConfigurationManager.unregisterListener(tetraConfigurationManagerListener);

        }
    }

    @Override
    public int getTetraISSI() throws SDKException {
        // The ISSI comes from the general TETRA manager, not the configuration manager used by the
        // neighbouring getters.
        return mTetraManager.getTetraISSI();
    }

    @Override
    public int getTetraNetMode() throws SDKException {
        return mTetraConfigurationManager.getTetraNetMode();
    }

    @Override
    public int getTetraTDuplexMode() throws SDKException {
        return mTetraConfigurationManager.getTetraTDuplexMode();
    }

    @Override
    public void setTetraTDuplexMode(int mode) throws SDKException {
        mTetraConfigurationManager.setTetraTDuplexMode(mode);
    }

    @Override
    public void initManager() throws SDKException {
        initTetraConfigurationManager();
        initTetraTalkGroupManager();
        initTetraRegistrationManager();
    }


    @Override
    public int getTetraDFrequency() throws SDKException {
        int dspType = mDspManager.getDspType();
        int netMode = mTetraConfigurationManager.getTetraNetMode();
        Log.d("SDK", "getTetraDFrequency dspType:" + dspType + " tetraNetMode:" + netMode);

        // Only DSP type 1 together with net mode 1 passes; any other pair throws before the talk
        // group manager is read.
        if (!(dspType == 1 && netMode ==1)) {
            throw new SDKException("must be Tetra DMO");
        }
        else {
            DsPDefaultGroupInfo info = mTetraTalkGroupManager.getTetraPDefaultGroup();
            // The default group's groupId selects the D group whose Frequency field is returned.
            return  mTetraTalkGroupManager.getTetraDGroup(info.groupId).Frequency;
        }
    }

    ConfigListener mConfigListener;
    android.dsp.proxy.TetraRegistrationManagerListener mTetraRegistrationManagerListener;

    @Override
    public void registerTetraConfigurationListener(ConfigListener listener) throws SDKException {
        // The listener is stored before the mode check; DSP type 1 with net mode 0 is then
        // required, otherwise SDKException is thrown and no registration listener is created.
        this.mConfigListener = listener;
        int dspType = mDspManager.getDspType();
        int netMode = mTetraConfigurationManager.getTetraNetMode();

        if (!(dspType == 1 && netMode == 0)) {
            throw new SDKException("must be Tetra TMO");
        }

        mTetraRegistrationManagerListener = new android.dsp.proxy.TetraRegistrationManagerListener() {

            // Each site report is decoded and its frequency string pushed to mConfigListener,
            // which unRegisterTetraConfigurationListener sets to null after unregistering.
            public void unsolTetraTSiteC1(DuTetraTSiteC1 _SiteInfo) {
                // servingCellChannel packs the offset index, band and channel number
                int current_channel = _SiteInfo.servingCellChannel;
                // The masks take bits 6 to 9 as band, bits 10 to 21 as channel number and bits 4
                // to 5 as the offset index, so the index is always 0 to 3.
                int current_band = (current_channel >> 6) & 0x000F;
                int current_channel_number = (current_channel >> 10)& 0x0FFF;
                int current_freq = (current_channel >> 4) & 0x0003;
                String freq = calculateFrequency(current_band,current_channel_number,current_freq);
                mConfigListener.onTetraTFrequencyChanged(freq);
            }
        };
        mTetraRegistrationManager.registerListener(mTetraRegistrationManagerListener);
    }

    @Override
    public void unRegisterTetraConfigurationListener() {
        // Unregisters with the stored registration listener, then clears both fields so that a new
        // registration starts fresh.
        mTetraRegistrationManager.unregisterListener(mTetraRegistrationManagerListener);
        mTetraRegistrationManagerListener = null;
        mConfigListener = null;
    }

    /**
     * Sums band times 100, channel times 0.025 and the offset from freqArray in BigDecimal; for
     * band 4, channel 100 and index 1 this gives 400.0 + 2.500 + 0.00625 = "402.50625". If the
     * arithmetic throws, the empty string is returned.
     */
    private String calculateFrequency(int current_band, int current_channel_number, int current_freq) {
        float freqArray[] = {.0f, .00625f, -.00625f, .0125f};
        // Float.toString supplies the decimal text, for example "400.0", so BigDecimal works on
        // those digits rather than on the binary float value.
        BigDecimal bCurrentBand = new BigDecimal(Float.toString(current_band*100.0f));
        BigDecimal bCurrentChannelNumber = new BigDecimal(Integer.toString(current_channel_number));
        BigDecimal bFeq = new BigDecimal(Float.toString(0.025f));
        // The product has scale 3, for example channel 100 gives 2.500.
        BigDecimal bCurrentChannelNumberMulti = new BigDecimal(bCurrentChannelNumber.multiply(bFeq).toString());
        String frequency = "";
        try {
            if (current_freq <= 3) {
                BigDecimal bCurrentChannelNumberParse = new BigDecimal(Float.toString(freqArray[current_freq]));
                frequency = bCurrentBand.add(bCurrentChannelNumberMulti).add(bCurrentChannelNumberParse).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return frequency;
    }
}
