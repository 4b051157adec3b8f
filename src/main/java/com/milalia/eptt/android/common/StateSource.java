/*
 * Supplies an integer state and reports each change, with an activated flag, to a single listener.
 */
package com.milalia.eptt.android.common;

public interface StateSource {

    int getState();

    interface StateListener {
        void onStateChanged(int newState, boolean activated);
    }

    void setListener(StateListener listener);
}
