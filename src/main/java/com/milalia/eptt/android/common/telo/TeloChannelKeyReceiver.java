/*
 * Maps forward and backward key broadcasts to onPressed and onReleased on the registered listener,
 * for the device that isTelo390 matches. Unlike the other channel receivers, it also requires the
 * "pkgname" extra to equal this app's package name. Broadcasts carrying another package name are
 * therefore ignored.
 */
package com.milalia.eptt.android.common.telo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.BaseChannelKeyReceiver;
import com.milalia.eptt.android.common.ChannelKey;
import com.milalia.eptt.android.common.device.DeviceModels;

public class TeloChannelKeyReceiver extends BaseChannelKeyReceiver {

    private static final String ACTION_CHANNEL_SELECT_FORWARD = "com.android.action.KEYCODE_FORWARD_NEW";
    private static final String ACTION_CHANNEL_SELECT_BACKWARD = "com.android.action.KEYCODE_BACKWARD";

    private static final String PKGNAME = "pkgname";

    private ChannelKey.ChannelKeyListener channelKeyListener = null;

    private final IntentFilter intentFilter = new IntentFilter();

    public TeloChannelKeyReceiver() {
        intentFilter.addAction(ACTION_CHANNEL_SELECT_FORWARD);
        intentFilter.addAction(ACTION_CHANNEL_SELECT_BACKWARD);
        intentFilter.setPriority(1000);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        return DeviceModels.isTelo390();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // getStringExtra returns null when the extra is absent. String.equals(null) returns false,
        // so a broadcast without pkgname is dropped rather than failing.
        final String pn = intent.getStringExtra(PKGNAME);
        if (action != null && context.getPackageName().equals(pn) && channelKeyListener != null) {
            // Forward calls onPressed and backward calls onReleased. Any other action makes no
            // call.
            if (action.equals(ACTION_CHANNEL_SELECT_FORWARD)) {
                channelKeyListener.onPressed();
            } else if (action.equals(ACTION_CHANNEL_SELECT_BACKWARD)) {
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
     * Returns true, as isSequential does, because only press/release steps are reported and no key
     * numbers.
     */
    public boolean isInfinite() {
        return true;
    }

    @Override
    public boolean isSequential() {
        return true;
    }
}
