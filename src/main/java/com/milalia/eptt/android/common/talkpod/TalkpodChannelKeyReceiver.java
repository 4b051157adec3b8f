/*
 * Listens for one channel-key action and turns its keycode extra into press and release calls on
 * the single listener set through registerChannelKeyListener. isManufacturerMatch ties the
 * receiver to the devices that DeviceModels.isAlpsN50N58N59 accepts. The availability, infinite
 * and sequential queries all return true.
 */
package com.milalia.eptt.android.common.talkpod;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.BaseChannelKeyReceiver;
import com.milalia.eptt.android.common.ChannelKey;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

public class TalkpodChannelKeyReceiver extends BaseChannelKeyReceiver {

    private static final String TAG = "TCS";

    private static final String ACTION_CHANNEL_SELECT = "android.intent.action.channelKey";

    private static final String KEYCODE = "keycode";

    /**
     * Null until registerChannelKeyListener runs. Broadcasts that arrive before then are logged
     * and dropped.
     */
    private ChannelKey.ChannelKeyListener channelKeyListener = null;

    private final IntentFilter intentFilter = new IntentFilter();

    public TalkpodChannelKeyReceiver() {
        intentFilter.addAction(ACTION_CHANNEL_SELECT);
        intentFilter.setPriority(1000);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        return DeviceModels.isAlpsN50N58N59();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Debugger.i(TAG, "Broadcast received: " + action);
        if (action != null && action.equals(ACTION_CHANNEL_SELECT)) {
            if (channelKeyListener != null) {
                int keycode = intent.getIntExtra(KEYCODE, -1);
                // Keycode 1 maps to onPressed and keycode 2 to onReleased. A missing extra (-1),
                // or any other value, is ignored.
                switch (keycode) {
                    case 1:
                        channelKeyListener.onPressed();
                        break;
                    case 2:
                        channelKeyListener.onReleased();
                        break;
                }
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
     * Returns true, as isSequential does. The M5 receiver, which reports numbered keys instead of
     * press/release steps, returns false for both.
     */
    public boolean isInfinite() {
        return true;
    }

    @Override
    public boolean isSequential() {
        return true;
    }
}
