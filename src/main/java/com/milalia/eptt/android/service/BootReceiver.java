/*
 * Starts the core service after boot, but only when a stored config file exists or the device is a
 * legacy handset; in every other case it only logs.
 */
package com.milalia.eptt.android.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.milalia.eptt.android.common.device.DeviceModels;

import java.io.InputStream;

public class BootReceiver extends BroadcastReceiver {

    /**
     * openFileInput throws when the file is absent, which lands in the catch and returns false;
     * the stream is closed at once because only its existence matters.
     */
    private boolean isConfigPresent(Context context) {
        try {
            InputStream fis = context.openFileInput("config.enc");
            if (fis != null) {
                fis.close();
                return true;
            }
        } catch (Exception e) {
            Log.e("ESCHAT", "error opening config file", e);
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }

        Log.i("ESCHAT", "BootReceiver: onReceive, action=" + intent.getAction());

        boolean startOnPower = isConfigPresent(context) || DeviceModels.isLegacyHandset();
        if (startOnPower) {
            // Even when power-on start is enabled, only the boot-completed action starts the
            // service.
            if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                Log.i("ESCHAT", "Power on start enabled: " + Build.VERSION.SDK_INT);
                CoreService.checkKeyStoreAndStart(context, true);
            }
        } else {
            Log.i("ESCHAT", "Power on start disabled or no config");
        }
    }
}
