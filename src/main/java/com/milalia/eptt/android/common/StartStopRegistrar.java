/*
 * Lets a listener be registered to hear start and stop events.
 */
package com.milalia.eptt.android.common;

public interface StartStopRegistrar {

    interface StartStopListener {
        void onStart();
        void onStop();
    }

    void register(StartStopListener listener);
}
