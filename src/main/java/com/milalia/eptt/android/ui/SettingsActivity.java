/*
 * Shows SettingsFragment as the whole content, binds CoreService and listens to the default shared
 * preferences. Choices made in the fragment become calls on the service or its BLE manager, and
 * BLE events relayed by CoreEventListener update the bleDevice preference. Every path first checks
 * bound or a null manager or preference, so calls made before binding or after the fragment is
 * gone are ignored.
 */
package com.milalia.eptt.android.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import app.ids.ResStrings;

import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.service.CoreBleManager;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.ui.compose.SettingsFragment;
import com.milalia.eptt.android.ui.preference.BleButtonPreference;

/**
 * The settings screen (headset type, BLE PTT button, DnD in silent or vibrate mode): hosts
 * SettingsFragment, hands each changed preference on to the service and passes the BLE choices to
 * the service's BLE manager; CoreEventListener reports the manager's events back here.
 */
public class SettingsActivity extends BaseCallActivity implements SettingsFragment.SettingsListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private SettingsFragment fragment;
    private CoreEventListener coreEventListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishOnHomeUp = true;
        setTitleWithUpIcon(getString(ResStrings.app_name));
        fragment = new SettingsFragment();
        // This is the platform getFragmentManager, not the getSupportFragmentManager the other
        // screens use.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        connectionListener = new ServiceBoundActivity.ConnectionListener() {
            @Override
            public void onConnected() {
                // The listener is built with the bound service, and onDestroy clears it before
                // unbinding.
                coreEventListener = new CoreEventListener(SettingsActivity.this, service);
                // the BLE list asked for its devices before the service was bound
                onBleConnectionChanged();
            }
        };
        bindService(new Intent(this, CoreService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // Registered here and unregistered first in onDestroy; changes made while unbound reach
        // the listener but are dropped by its bound check.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    /** The service takes the settings into its configuration (headset type, DnD modes). */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A change to any key triggers the same reset.
        if (bound) service.resetLegacyState();
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        if (bound) {
            if (coreEventListener != null) {
                // Cleared while service is still bound, before unbinding.
                coreEventListener.clearListener();
            }
            unbindService(serviceConnection);
            bound = false;
        }
        super.onDestroy();
    }

    private BleButtonPreference getBlePreference() {
        // Null until the fragment exists, or when the bleDevice key is missing or of another type;
        // every BLE view update then does nothing.
        Preference p = fragment != null ? fragment.findPreference("bleDevice") : null;
        return p instanceof BleButtonPreference ? (BleButtonPreference) p : null;
    }

    private CoreBleManager getBleManager() {
        // Null while unbound, which makes every BLE action below do nothing.
        return bound ? service.getBleManager() : null;
    }

    // SettingsFragment.SettingsListener

    @Override
    public void onHeadsetUnselected() {
        if (bound) service.setBluetoothEnabled(false);
    }

    @Override
    public void onHeadsetSelected() {
        if (bound) service.setBluetoothEnabled(true);
        // Selecting a headset also starts a BLE scan, while onHeadsetChanged only re-enables
        // Bluetooth.
        if (getBleManager() != null) getBleManager().startScan(true);
    }

    @Override
    public void onHeadsetChanged() {
        if (bound) service.setBluetoothEnabled(true);
    }

    @Override
    public void onBleDeviceSelected(BluetoothDevice device) {
        if (getBleManager() != null) getBleManager().setPreferred(device);
    }

    @Override
    public void onBleButtonClicked() {
        if (getBleManager() != null) getBleManager().clearPreferred();
        // The view is reset even when the manager is unavailable, so the selection leaves the
        // screen either way.
        resetBleDeviceView();
    }

    @Override
    public void onBleConnectionChanged() {
        if (getBleManager() != null) {
            // The preference's spinner starts only when the manager exists, so the view never
            // shows a scan that was not started.
            if (getBlePreference() != null) getBlePreference().startScan();
            getBleManager().startScan(true);
        }
    }

    // BLE manager events (CoreEventListener)

    public void onBleDeviceConnected(BluetoothDevice device) {
        if (getBlePreference() != null) getBlePreference().onBleConnected(device);
    }

    public void onBleDeviceConnecting(BluetoothDevice device) {
        if (getBlePreference() != null) getBlePreference().onBleConnecting(device);
    }

    public void setBleDevice(BluetoothDevice device) {
        if (getBlePreference() != null) getBlePreference().onDeviceFound(device);
    }

    public void resetBleDeviceView() {
        if (getBlePreference() != null) getBlePreference().clearSelection();
    }

    public void onBleScanStopped() {
        if (getBlePreference() != null) getBlePreference().hideSpinner();
    }

    public void onBleScanError(int error) {
        // A scan error hides the spinner as a normal stop does, then shows the generic failure
        // notice.
        onBleScanStopped();
        showActionFailed();
    }

    public void onBleDeviceError(int error) {
        // A device error clears the selected device in the view, then shows the generic failure
        // notice.
        resetBleDeviceView();
        showActionFailed();
    }
}
