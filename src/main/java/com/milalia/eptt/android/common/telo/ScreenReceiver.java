/*
 * Relays screen on and off broadcasts to a ToggleListener: screen on calls onSecond and screen off
 * calls onFirst. The listener is set by registerScreenListener. Until then, and whenever the
 * action is null, broadcasts are dropped.
 */
package com.milalia.eptt.android.common.telo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.ToggleHost;

public class ScreenReceiver extends BroadcastReceiver implements ToggleHost {

    private ToggleListener listener = null;

    private final IntentFilter intentFilter = new IntentFilter();

    public ScreenReceiver() {
        // Android delivers screen on/off broadcasts only to receivers registered at runtime, so
        // this filter works only when passed to Context.registerReceiver.
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.setPriority(1000);
    }

    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action != null && listener != null) {
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                listener.onSecond();
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                listener.onFirst();
            }
        }
    }

    public void registerScreenListener(ToggleListener l) {
        listener = l;
    }
}
