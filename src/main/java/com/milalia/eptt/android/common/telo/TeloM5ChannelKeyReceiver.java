/*
 * Translates four numbered key broadcasts into onKeyChanged calls that name the key directly. Each
 * action, from P1.up to P4.up, maps to the matching number 1 to 4 and passes this receiver as the
 * source. The keys are absolute rather than up/down steps, so isInfinite and isSequential return
 * false. The other channel-key receivers return true for both. isManufacturerMatch ties the
 * receiver to the device that isTokieTeloM5 accepts.
 */
package com.milalia.eptt.android.common.telo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.BaseChannelKeyReceiver;
import com.milalia.eptt.android.common.ChannelKey;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

public class TeloM5ChannelKeyReceiver extends BaseChannelKeyReceiver {

    private static final String TAG = "T5CKR";

    /**
     * Only the ".up" form of each key's action is in the filter; other forms never reach
     * onReceive.
     */
    private static final String CHANNEL_1 = "android.intent.action.P1.up";
    private static final String CHANNEL_2 = "android.intent.action.P2.up";
    private static final String CHANNEL_3 = "android.intent.action.P3.up";
    private static final String CHANNEL_4 = "android.intent.action.P4.up";

    public static final String LOGIC_PACKAGENAME = "com.logicwireless.eptt.android";

    /**
     * Null until registerChannelKeyListener runs. Broadcasts before then are logged and dropped.
     */
    private ChannelKey.ChannelKeyListener channelKeyListener = null;

    private final IntentFilter intentFilter = new IntentFilter();

    public TeloM5ChannelKeyReceiver() {
        intentFilter.addAction(CHANNEL_1);
        intentFilter.addAction(CHANNEL_2);
        intentFilter.addAction(CHANNEL_3);
        intentFilter.addAction(CHANNEL_4);
        intentFilter.setPriority(1000);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        return DeviceModels.isTokieTeloM5();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Debugger.i(TAG, "onReceive: a=" + action);
        // Actions outside the four constants match no case and are ignored.
        if (action != null && channelKeyListener != null) {
            switch (action) {
                case CHANNEL_1:
                    // Example: an android.intent.action.P3.up broadcast reaches onKeyChanged(this,
                    // 3), and P1.up gives 1.
                    channelKeyListener.onKeyChanged(this,
                            1);
                    break;
                case CHANNEL_2:
                    channelKeyListener.onKeyChanged(this,
                            2);
                    break;
                case CHANNEL_3:
                    channelKeyListener.onKeyChanged(this,
                            3);
                    break;
                case CHANNEL_4:
                    channelKeyListener.onKeyChanged(this,
                            4);
                    break;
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
     * False because the four keys form a fixed set of positions, numbered 1 to 4, rather than an
     * open-ended run of steps.
     */
    public boolean isInfinite() {
        return false;
    }

    @Override
    public boolean isSequential() {
        // channel events from M5 dont have a value for sequence only which channel key
        // is activated
        return false;
    }
}
