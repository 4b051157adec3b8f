/*
 * Bridges the platform DMR C roam and scan service to this SDK. initManager prepares the base
 * class's DMR and roam-scan managers. After that, registerListener attaches one platform listener,
 * which relays roam-switch and scan-switch events to a single stored app listener.
 */
package com.evdenor.api.base.dmr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;

public class RoamCManagerImpl extends BaseManagerImpl implements RoamCManager {

    /**
     * Only one app listener is kept, and each later registration overwrites it.
     */
    private DmrCRoamScanListener listener;

    private ScanSwitchReceiver mScanSwitchReceiver  =  null;

    private RoamCListener.ScanSwitchListener mScanSwitchListener = null;

    public RoamCManagerImpl(Context context) throws SDKException {
        super(context);
    }

    @Override
    public void initManager() throws SDKException {
        initDmrManager();
        initDmrCRoamScanManager();
    }

    /**
     * Each callback calls super first, then forwards the raw status only if an app listener is
     * still stored, so events after unregistration are dropped.
     */
    android.dsp.proxy.DmrCRoamScanListener dmrCRoamScanListener = new android.dsp.proxy.DmrCRoamScanListener() {

        @Override
        public void unsolDmrCRoamSwitch(int scanStatus) {
            super.unsolDmrCRoamSwitch(scanStatus);
            if(listener != null){
                listener.unsolDmrCRoamSwitch(scanStatus);
            }
        }

        @Override
        public void unsolDmrCScanSwitch(int scanStatus) {
            super.unsolDmrCScanSwitch(scanStatus);
            if(listener != null){
                listener.unsolDmrCScanSwitch(scanStatus);
            }
        }
    };

    @Override
    public void registerListener(DmrCRoamScanListener listener) throws SDKException {
        // Null is ignored; otherwise the listener is stored before the relay is attached, so the
        // first relayed event already finds it.
        if(listener != null){
            this.listener = listener;
            mDmrCRoamScanManager.registerListener(dmrCRoamScanListener);
        }
    }

    /**
     * Any non-null argument clears the current listener and detaches the platform relay.
     */
    @Override
    public void unregisterListener(DmrCRoamScanListener listener) throws SDKException {
        if(listener != null){
            this.listener = null;
            mDmrCRoamScanManager.unregisterListener(dmrCRoamScanListener);
        }
    }

    private class ScanSwitchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(mScanSwitchListener != null){
                int status = intent.getIntExtra(SCAN_STATUS,-1);
                mScanSwitchListener.onCallback(status);
            }
        }
    }

}
