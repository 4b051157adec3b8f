/*
 * Drives the device LED and vibrator through the common manager and turns their broadcast replies
 * into listener callbacks. Each control call registers a broadcast receiver for its reply action
 * the first time one is needed, stores the listener and then sends the command. The receiver reads
 * the "result" extra and hands it to whichever listener is stored at that moment. LED and
 * vibration each keep their own receiver and listener, and a receiver stays registered across
 * commands until the matching unregister call.
 */
package com.evdenor.api.base.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;

public class LedVibrationManagerImpl extends BaseManagerImpl implements LedVibrationManager {

    /**
     * Non-null exactly while registered with mContext, which keeps controlLed from registering a
     * second receiver.
     */
    private LedReceiver mLedReceiver = null;
    private VibrationReceiver mVibrationReceiver = null;
    /**
     * Replaced by each command, so a reply to an earlier command reaches the most recent listener.
     */
    private LedVibrationListener.ControlLedListener mControlLedListener = null;
    private LedVibrationListener.ControlVibrationListener mControlVibrationListener = null;

    public LedVibrationManagerImpl(Context context) throws SDKException {
        super(context);
    }

    @Override
    public void controlLed(int mode, int color, int lightTime, int darkTime, int count, int period, LedVibrationListener.ControlLedListener controlLedListener) throws SDKException {
        // Registration comes before the send, so the reply cannot arrive before the receiver
        // exists.
        if (mLedReceiver == null) {
            mLedReceiver = new LedReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.evdenor.action.common_led_reply");
            mContext.registerReceiver(mLedReceiver, filter);
        }
        mControlLedListener = controlLedListener;
        mCommonManager.sendControlLed(mode, color, lightTime, darkTime, count, period);
    }

    @Override
    public void controlVibration(int mode, int ontime, int offtime, int count, int period, LedVibrationListener.ControlVibrationListener controlVibrationListener) throws SDKException {
        if (mVibrationReceiver == null) {
            mVibrationReceiver = new VibrationReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.evdenor.action.common_vibration_reply");
            mContext.registerReceiver(mVibrationReceiver, filter);
        }
        mControlVibrationListener = controlVibrationListener;
        mCommonManager.sendControlVibration(mode, ontime, offtime, count, period);
    }

    @Override
    public void initManager() {
        initCommonManager();
    }

    @Override
    public void unregisterControlLed() throws SDKException {
        if (mLedReceiver != null) {
            mContext.unregisterReceiver(mLedReceiver);
            // Clearing the field lets the next controlLed register afresh; the stored listener is
            // left in place.
            mLedReceiver = null;
        }
    }

    @Override
    public void unregisterControlVibration() throws SDKException {
        if (mVibrationReceiver != null) {
            mContext.unregisterReceiver(mVibrationReceiver);
            mVibrationReceiver = null;
        }
    }

    private class VibrationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mControlVibrationListener != null) {
                // A missing extra reads as -1, which is outside the listener's documented codes 0
                // to 5.
                int resCode = intent.getIntExtra("result", -1);
                mControlVibrationListener.onCallback(resCode);
            }
        }
    }

    private class LedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mControlLedListener != null) {
                int resCode = intent.getIntExtra("result", -1);
                mControlLedListener.onCallback(resCode);
            }
        }
    }

}
