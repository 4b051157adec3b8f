/*
 * Enables or disables the Zebra DataWedge scanner input plugin by sending the same broadcast with
 * a different parameter value. Both methods do nothing on non-Zebra devices or when the context is
 * null.
 */
package com.milalia.eptt.android.common.scanner;

import android.content.Context;
import android.content.Intent;

import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

public class ScannerControl {
    public static void enableScanner(Context c) {
        // The device check runs first, so off Zebra hardware no intent is built or logged.
        if (!DeviceModels.isZebraDevice() || c == null) {
            return;
        }
        Debugger.i("ZS", "enable scanner");
        Intent intent = new Intent();
        intent.setAction("com.symbol.datawedge.api.ACTION_SCANNERINPUTPLUGIN");
        // The parameter value is the only thing that differs between enabling and disabling.
        intent.putExtra("com.symbol.datawedge.api.EXTRA_PARAMETER", "ENABLE_PLUGIN");
        c.sendBroadcast(intent);
    }

    public static void disableScanner(Context c) {
        if (!DeviceModels.isZebraDevice() || c == null) {
            return;
        }
        Debugger.i("ZS", "disable scanner");
        Intent intent = new Intent();
        intent.setAction("com.symbol.datawedge.api.ACTION_SCANNERINPUTPLUGIN");
        // Sent as a plain broadcast like the enable request; no reply is awaited or checked.
        intent.putExtra("com.symbol.datawedge.api.EXTRA_PARAMETER", "DISABLE_PLUGIN");
        c.sendBroadcast(intent);
    }
}
