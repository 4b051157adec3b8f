/*
 * Converts the two PTT select-key broadcasts into active and inactive notifications for a single
 * ActiveListener: the right key reports onActive and the left key onInactive. register must be
 * called before the filter from getIntentFilter is used to receive broadcasts, because onReceive
 * calls the listener directly.
 */
package com.milalia.eptt.android.common.bluebird;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.ActiveRegistrar;

public class BluebirdSelectReceiver extends BroadcastReceiver implements ActiveRegistrar {
    private final IntentFilter intentFilter = new IntentFilter();
    /**
     * Holds only one listener; each register call replaces the previous one.
     */
    private ActiveListener listener;

    public BluebirdSelectReceiver() {
        intentFilter.addAction("com.bluebird.android.barcodeservice.KEY_PTT_SELECT_RIGHT");
        intentFilter.addAction("com.bluebird.android.barcodeservice.KEY_PTT_SELECT_LEFT");
    }

    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Null or unrecognised actions are ignored.
        if (action != null) {
            switch (action) {
                case "com.bluebird.android.barcodeservice.KEY_PTT_SELECT_LEFT":
                    listener.onInactive();
                    break;
                case "com.bluebird.android.barcodeservice.KEY_PTT_SELECT_RIGHT":
                    listener.onActive();
                    break;
            }
        }
    }

    @Override
    public void register(ActiveListener listener) {
        this.listener = listener;
    }
}
