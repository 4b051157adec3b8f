/*
 * Declares a display surface that is told when a PTT call starts, changes and ends, and that can
 * show a status icon, show ticker text and report whether it is usable.
 */
package com.milalia.eptt.android.common.ui.notification;

public interface FrontScreen {
    void endPttCall(int status);

    boolean isActive();

    void showTicker(CharSequence text);

    void startPttCall(int status, String target, int callState, String activeSpeaker, boolean emergency, boolean receipt);

    void updatePttCall(int callState, String activeSpeaker, boolean emergency, boolean receipt);

    void updateStatus(int slot, int status);
}
