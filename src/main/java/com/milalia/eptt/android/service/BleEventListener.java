package com.milalia.eptt.android.service;

import android.bluetooth.BluetoothDevice;

/**
 * BLE scan and connection events. Note that onDeviceReady is also fired when a device is chosen.
 */
public interface BleEventListener {
    void onDisconnected();

    void onBleError(int errorCode);

    void onDeviceConnecting(BluetoothDevice device);

    void onScanFinished(boolean deviceFound);

    void onScanStarted();

    /**
     * Raw callback from the low level device scanning layer.
     * @param errorCode Callback errorCode.
     */
    void onScanError(int errorCode);

    void onDeviceReady(BluetoothDevice device);

    void onDeviceFound(BluetoothDevice device);
}
