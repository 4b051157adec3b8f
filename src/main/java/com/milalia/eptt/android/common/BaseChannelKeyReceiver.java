/*
 * Broadcast-based channel key that keeps one listener per instance, replaced on each registration.
 * Subclasses supply the intent filter the receiver is registered with.
 */
package com.milalia.eptt.android.common;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class BaseChannelKeyReceiver extends BroadcastReceiver implements ChannelKey {
    protected ChannelKeyListener channelKeyListener = null;

    public void registerChannelKeyListener(ChannelKeyListener listener) {
        channelKeyListener = listener;
    }

    public abstract IntentFilter getIntentFilter();

}
