/*
 * Wraps the inherited TETRA registration manager. Query and set calls are passed through and
 * return its int unchanged. One proxy listener registered with that manager forwards
 * acknowledgements and unsolicited TMO mode changes to the single stored
 * TetraRegistrationManagerListener. The proxy converts the TSI table from the platform bean type
 * to the SDK bean type and passes the other callbacks' values through. Registering a non-null
 * listener stores it and registers the proxy, unregistering clears it and removes the proxy, and
 * initManager runs the inherited registration manager initialisation.
 */
package com.evdenor.api.base.tetra;

import android.content.Context;
import android.dsp.tetra.bean.DsTetraPTsiType;
import android.os.Bundle;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;

public class RegistrationManagerImpl extends BaseManagerImpl implements RegistrationManager {

    /**
     * Holds at most one caller listener; a newer registerListener call replaces it.
     */
    private TetraRegistrationManagerListener listener;

    android.dsp.proxy.TetraRegistrationManagerListener tetraRegistrationManagerListener = new android.dsp.proxy.TetraRegistrationManagerListener(){
        @Override
        public void getTetraQueryTSIAck(int result, DsTetraPTsiType[] tsiTypeTable) {
            super.getTetraQueryTSIAck(result, tsiTypeTable);
            if(listener != null){
                // The array is built only when someone listens, with one SDK bean per platform
                // entry copying type, Mcc, Mnc and Ssi; a table of length 0 yields an empty array.
                com.evdenor.api.base.bean.DsTetraPTsiType[] types = new com.evdenor.api.base.bean.DsTetraPTsiType[tsiTypeTable.length];
                for(int i = 0;i<tsiTypeTable.length; i++) {
                    types[i] = new com.evdenor.api.base.bean.DsTetraPTsiType(tsiTypeTable[i].type, tsiTypeTable[i].Mcc, tsiTypeTable[i].Mnc, tsiTypeTable[i].Ssi);
                }
                listener.getTetraQueryTSIAck(result, types);
            }
        }

        @Override
        public void getTetraTQueryTMOModeAck(int result, int mode) {
            // Like the other callbacks below, the base handler runs first and forwarding happens
            // only when listener is set.
            super.getTetraTQueryTMOModeAck(result, mode);
            if(listener != null){
                listener.getTetraTQueryTMOModeAck(result, mode);
            }
        }

        @Override
        public void getTetraTRegistrationStateAck(int result, int state) {
            super.getTetraTRegistrationStateAck(result, state);
            if(listener != null){
                listener.getTetraTRegistrationStateAck(result, state);
            }
        }

        @Override
        public void setTetraMNIselectAck(Bundle b, int result) {
            super.setTetraMNIselectAck(b, result);
            if(listener != null){
                listener.setTetraMNIselectAck(b, result);
            }
        }

        @Override
        public void unsolTetraTMOMode(int mode) {
            super.unsolTetraTMOMode(mode);
            if(listener != null){
                listener.unsolTetraTMOMode(mode);
            }
        }
    };


    public RegistrationManagerImpl(Context context) throws SDKException {
        super(context);
    }

    @Override
    public int getTetraQueryTSI() throws SDKException {
        return mTetraRegistrationManager.getTetraQueryTSI();
    }

    @Override
    public int getTetraTQueryTMOMode() throws SDKException {
        return mTetraRegistrationManager.getTetraTQueryTMOMode();
    }

    @Override
    public int getTetraTRegistrationState() throws SDKException {
        return mTetraRegistrationManager.getTetraTRegistrationState();
    }

    @Override
    public void initManager() throws SDKException {
        initTetraRegistrationManager();
    }

    @Override
    public void registerListener(TetraRegistrationManagerListener listener) throws SDKException {
        // A null argument leaves both the stored listener and the proxy registration unchanged.
        if(listener != null){
            this.listener = listener;
            mTetraRegistrationManager.registerListener(tetraRegistrationManagerListener);
        }
    }

    @Override
    public void setTetraMNIselect(int result) throws SDKException {
        mTetraRegistrationManager.setTetraMNIselect(result);
    }

    @Override
    public void unregisterListener(TetraRegistrationManagerListener listener) throws SDKException {
        // The argument is not compared with the stored listener, so any non-null value clears it
        // and unregisters the proxy; null does nothing.
        if(listener != null){
            this.listener = null;
            mTetraRegistrationManager.unregisterListener(tetraRegistrationManagerListener);
        }
    }
}
