/*
 * Lets a listener be registered to hear active and inactive changes.
 */
package com.milalia.eptt.android.common;

public interface ActiveRegistrar {

    interface ActiveListener {
        void onActive();
        void onInactive();
    }

    void register(ActiveListener activeListener);
}
