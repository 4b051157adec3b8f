/*
 * Exposes reading and writing the DMR power level through the device DMR manager. A write is
 * answered asynchronously: a receiver for ACTION_SET_DMR_POWER_LEVEL_REPLY is registered before
 * the request goes out, then passes the reply's result and level to the caller's listener.
 */
package com.evdenor.api.base.dmr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;

public class DmrCommonManagerImpl extends BaseManagerImpl implements DmrCommonManager {

    private SetDmrPowerLevelReceiver mSetDmrPowerLevelReceiver = null;
    private DmrCommonListener.SetDmrPowerLevelListener mSetDmrPowerLevelListener = null;

    public DmrCommonManagerImpl(Context context) throws SDKException {
        super(context);
    }

    @Override
    public int getDmrPowerLevel() throws SDKException {
        try {
            return mDmrManager.getDmrPowerLevel();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the device call is printed and rethrown as an SDKException
            // carrying its message.
            throw new SDKException("getDmrPowerLevel exception, " + e.getMessage());
        }
    }

    @Override
    public void initManager() throws SDKException {
        initDmrManager();
    }

    @Override
    public void setDmrPowerLevel(int powerLevel, DmrCommonListener.SetDmrPowerLevelListener listener) throws SDKException {
        if (mSetDmrPowerLevelReceiver == null) {
            mSetDmrPowerLevelReceiver = new SetDmrPowerLevelReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(DmrCommonManager.ACTION_SET_DMR_POWER_LEVEL_REPLY);
            mContext.registerReceiver(mSetDmrPowerLevelReceiver, filter);
        }
        // The listener is stored before the request is sent. A second call made before the reply
        // replaces it, so only the latest caller is told.
        mSetDmrPowerLevelListener = listener;
        mDmrManager.setDmrPowerLevel(powerLevel);
    }

    private class SetDmrPowerLevelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mSetDmrPowerLevelListener != null) {
                int result = intent.getIntExtra("result", -1);
                int powerLevel = intent.getIntExtra("power_level", -1);
                mSetDmrPowerLevelListener.onCallback(result, powerLevel);
                // The receiver removes itself after the first reply that finds a listener set,
                // which makes it one-shot; missing extras arrive as -1.
                if (mSetDmrPowerLevelReceiver != null) {
                    mContext.unregisterReceiver(mSetDmrPowerLevelReceiver);
                    mSetDmrPowerLevelReceiver = null;
                }
            }
        }
    }
}
