/*
 * Forwards Bluetooth LE events from the service's BLE manager to the settings activity. The
 * constructor registers an anonymous listener on the manager, and each callback calls one matching
 * activity method directly on the thread that delivers it. clearListener later detaches it by
 * registering null on the same manager. Each step is skipped when the activity, the service or the
 * manager is null.
 */
package com.milalia.eptt.android.ui;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.milalia.eptt.android.service.BleEventListener;
import com.milalia.eptt.android.service.CoreBleManager;
import com.milalia.eptt.android.service.CoreServiceBinder;
import com.milalia.eptt.android.service.ServiceListener;

public class CoreEventListener extends ServiceListener {
    private SettingsActivity activity;
    private CoreServiceBinder service;

    public CoreEventListener(SettingsActivity activity, CoreServiceBinder service) {
        new Handler();

        // With a null activity or service, nothing is stored and nothing is registered, so a later
        // clearListener does nothing because service stays null.
        if (activity != null && service != null) {
            this.activity = activity;
            this.service = service;

            CoreBleManager bleMgr = service.getBleManager();
            if (bleMgr != null) {
                // clearListener passes null to this same registerListener method to detach this
                // listener.
                bleMgr.registerListener(new BleEventListener() {
                    @Override
                    public void onDeviceReady(BluetoothDevice device) {
                        activity.onBleDeviceConnected(device);
                    }

                    @Override
                    public void onDisconnected() {
                        activity.resetBleDeviceView();
                    }

                    @Override
                    public void onDeviceConnecting(BluetoothDevice device) {
                        activity.onBleDeviceConnecting(device);
                    }

                    @Override
                    public void onDeviceFound(BluetoothDevice device) {
                        activity.setBleDevice(device);
                    }

                    @Override
                    public void onScanFinished(boolean paired) {
                        activity.onBleScanStopped();
                    }

                    @Override
                    public void onScanError(int e) {
                        activity.onBleScanError(e);
                    }

                    @Override
                    public void onBleError(int e) {
                        activity.onBleDeviceError(e);
                    }

                    @Override
                    public void onScanStarted() {
                        // The start of a scan is used to register the activity's receiver, not to
                        // change the device view.
                        activity.registerSonimReceiver();
                    }
                });
            }
        }
    }

    /**
     * Call this when the activity goes away so that BLE events stop reaching it. It uses the
     * service captured in the constructor.
     */
    public void clearListener() {
        if (service != null) {
            CoreBleManager bleMgr = service.getBleManager();
            if (bleMgr != null) {
                bleMgr.registerListener(null);
            }
        }
    }
}
