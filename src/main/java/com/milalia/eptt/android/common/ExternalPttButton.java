/*
 * PTT button on an external device, started with the last paired MAC address and stopped
 * explicitly.
 */
package com.milalia.eptt.android.common;

import android.content.Context;

public interface ExternalPttButton extends GenericPttButton {
    void start(String lastPairedMac);
    void stop();
    boolean isDeviceSupported(String macAddress);
    void setContext(Context context);
}
