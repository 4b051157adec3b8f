/*
 * Forwards two power-key broadcasts to one StartStopListener: the ON action calls onStart and the
 * OFF action calls onStop. getIntentFilter supplies the filter for registering the receiver.
 * onReceive uses the listener directly, so register must be called before any matching broadcast
 * arrives. A null action, or any other action, is ignored.
 */
package com.milalia.eptt.android.common.talkpod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.StartStopRegistrar;

public class PowerKeyReceiver extends BroadcastReceiver implements StartStopRegistrar {

    private StartStopListener listener = null;

    private final IntentFilter intentFilter = new IntentFilter();

    public PowerKeyReceiver() {
        intentFilter.addAction("com.xwh.action.POWERKEY_OFF");
        intentFilter.addAction("com.xwh.action.POWERKEY_ON");
        intentFilter.setPriority(1000);
    }

    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action != null) {
                // A String switch compares with equals. The null check above is needed because
                // switching on a null String throws a NullPointerException.
                switch (intent.getAction()) {
                    case "com.xwh.action.POWERKEY_ON":
                        listener.onStart();
                        break;
                    case "com.xwh.action.POWERKEY_OFF":
                        listener.onStop();
                        break;
                }
        }
    }

    @Override
    public void register(StartStopListener l) {
        listener = l;
    }
}
