/*
 * Turns two channel-key broadcasts into press and release calls: CHANNELDOWN.up calls onPressed
 * and CHANNELUP.up calls onReleased. No extras are read; the action alone picks the call.
 * isManufacturerMatch accepts devices where isAlpsTe580 or isAlpsTe580p is true. Broadcasts are
 * dropped until registerChannelKeyListener sets the listener.
 */
package com.milalia.eptt.android.common.telo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.BaseChannelKeyReceiver;
import com.milalia.eptt.android.common.ChannelKey;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

public class Telo580ChannelKeyReceiver extends BaseChannelKeyReceiver {

    private static final String TAG = "TCKR";

    private static final String CHANNEL_UP = "android.intent.action.CHANNELUP.up";
    private static final String CHANNEL_DOWN = "android.intent.action.CHANNELDOWN.up";

    private ChannelKey.ChannelKeyListener channelKeyListener = null;

    private final IntentFilter intentFilter = new IntentFilter();

    public Telo580ChannelKeyReceiver() {
        intentFilter.addAction(CHANNEL_UP);
        intentFilter.addAction(CHANNEL_DOWN);
        intentFilter.setPriority(1000);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        return DeviceModels.isAlpsTe580() || DeviceModels.isAlpsTe580p();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Debugger.i(TAG, "onReceive: a=" + action);
        // Both checks guard the listener calls. An action that matches neither constant falls
        // through with no call.
        if (action != null && channelKeyListener != null) {
            if (action.equals(CHANNEL_DOWN)) {
                channelKeyListener.onPressed();
            } else if (action.equals(CHANNEL_UP)) {
                channelKeyListener.onReleased();
            }
        }
    }

    @Override
    public void registerChannelKeyListener(ChannelKey.ChannelKeyListener l) {
        channelKeyListener = l;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Returns true, as isSequential does, because this receiver reports only press/release steps
     * and no key numbers.
     */
    public boolean isInfinite() {
        return true;
    }

    @Override
    public boolean isSequential() {
        return true;
    }
}
