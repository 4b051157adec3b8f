/*
 * Contract for a channel key covering availability, a manufacturer check, whether its positions
 * are sequential, and a listener told of presses, releases and key changes.
 */
package com.milalia.eptt.android.common;

public interface ChannelKey {

    interface ChannelKeyListener {
        void onPressed();

        void onReleased();

        void onKeyChanged(ChannelKey channelKey, int key);
    }

    boolean isAvailable();

    void registerChannelKeyListener(ChannelKeyListener listener);

    boolean isSequential();

    boolean isManufacturerMatch();
}
