/*
 * Broadcast receiver base that reports a start, text messages and errors to one listener, which
 * each setListener call replaces. Subclasses give the intent filter to register with.
 */
package com.milalia.eptt.android.common;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class StringEventReceiver extends BroadcastReceiver {

    public interface StringEventListener {
        void onStart();
        void onMessage(String message);
        void onError(String message);
    }

    /**
     * Null until setListener is called.
     */
    protected StringEventListener listener = null;

    public void setListener(StringEventListener listener) {
        this.listener = listener;
    }

    public abstract IntentFilter getIntentFilter();
}
