/*
 * Shows the preference screen and forwards headset and BLE device events from two custom
 * preferences to the host activity, which must implement SettingsListener. onAttach binds the
 * activity as listener and onCreate inflates the preferences and attaches the callbacks. Names do
 * not map one to one: config changed goes to onHeadsetUnselected, LE selected to
 * onHeadsetSelected, SPP selected to onHeadsetChanged, refresh to onBleConnectionChanged,
 * disconnect to onBleButtonClicked. Each forwarding call skips a null listener.
 */
package com.milalia.eptt.android.ui.compose;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import app.ids.XmlIds;

import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.ui.preference.BleButtonPreference;
import com.milalia.eptt.android.ui.preference.HeadsetTypePreference;
import com.milalia.eptt.jcommon.Debugger;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Set in onAttach and not cleared in this class.
     */
    SettingsListener listener;

    @Override
    public void onAttach(Activity activity) {
        Debugger.i("SEF", "onAttach: " + activity);

        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            listener = (SettingsListener) activity;
        } catch (ClassCastException e) {
            // Attaching to an activity without SettingsListener fails here with a
            // ClassCastException that carries no message.
            throw new ClassCastException();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debugger.i("SEF", "onCreate");

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(XmlIds.prefs);

        // On legacy rugged devices the headset preference gets no callback, so its events are not
        // forwarded.
        if (!DeviceModels.isLegacyRugged()) {
            final Preference headsetPreference = findPreference("headsetType");

            // The instanceof check is also false when findPreference returns null, so a missing
            // key is skipped.
            if (headsetPreference instanceof HeadsetTypePreference) {
                ((HeadsetTypePreference) headsetPreference).setListener(new HeadsetTypePreference.HeadsetTypeListener() {
                    @Override
                    public void onHeadsetConfigChanged() {
                        if (listener != null)
                            listener.onHeadsetUnselected();
                    }


                    @Override
                    public void onBluetoothLeSelected() {
                        if (listener != null)
                            listener.onHeadsetSelected();
                    }


                    @Override
                    public void onBluetoothSppSelected() {
                        if (listener != null)
                            listener.onHeadsetChanged();
                    }
                });
            }
        }

        final Preference bleDevicePreference = findPreference("bleDevice");

        // Attached on every device model, but only when the "bleDevice" key resolves to a
        // BleButtonPreference.
        if (bleDevicePreference instanceof BleButtonPreference) {
            ((BleButtonPreference) bleDevicePreference).setListener(new BleButtonPreference.BleDeviceCallback() {
                @Override
                public void onDeviceSelected(BluetoothDevice device) {
                    if (listener != null)
                        listener.onBleDeviceSelected(device);
                }


                @Override
                public void onRefreshRequested() {
                    if (listener != null)
                        listener.onBleConnectionChanged();
                }


                @Override
                public void onDisconnectRequested() {
                    if (listener != null) {
                        listener.onBleButtonClicked();
                    }
                }
            });
        }

    }

    public interface SettingsListener {

        void onHeadsetUnselected();

        void onHeadsetSelected();

        void onHeadsetChanged();

        void onBleDeviceSelected(BluetoothDevice device);

        void onBleButtonClicked();
        void onBleConnectionChanged();
    }
}
