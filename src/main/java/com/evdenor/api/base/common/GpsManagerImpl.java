/*
 * Forwards GPS calls to mGpsManager: initManager calls the base class's initGpsManager, location
 * requests are passed on unchanged, and listeners are registered with it or removed from it.
 */
package com.evdenor.api.base.common;

import android.content.Context;
import android.dsp.proxy.GPSManagerListener;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;

public class GpsManagerImpl extends BaseManagerImpl implements GpsManager {

    public GpsManagerImpl(Context context) throws SDKException {
        super(context);
    }

    @Override
    public void getLocationInfo() throws SDKException {
        mGpsManager.getLocationInfo(0);
    }

    @Override
    public void initManager() throws SDKException {
        initGpsManager();
    }

    @Override
    public void registerListener(GPSManagerListener listener) throws SDKException {
        // A null listener is ignored here and in unregisterListener instead of being passed on.
        if (listener != null) {
            mGpsManager.registerGpsManagerListener(listener);
        }
    }

    @Override
    public void unregisterListener(GPSManagerListener listener) {
        if (listener != null) {
            mGpsManager.unregisterGpsManagerListener(listener);
        }
    }

}
