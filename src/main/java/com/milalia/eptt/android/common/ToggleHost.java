/*
 * Defines a listener told of the first and second positions of a toggle.
 */
package com.milalia.eptt.android.common;

public interface ToggleHost {

    interface ToggleListener {
        void onFirst();
        void onSecond();
    }
}
