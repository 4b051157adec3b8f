/*
 * Keeps a list of Bluetooth LE devices inside a preference row, shows it through a
 * BluetoothDeviceAdapter, and turns taps into calls on a BleDeviceCallback. The owner drives it
 * with events. startScan clears the list and shows the spinner; onDeviceFound and onBleConnected
 * add devices; onBleConnecting and clearSelection update a row's status or the connected marker;
 * hideSpinner ends the search display. The devices list, adapter, deviceList and rootView are
 * shared state set up in onBindView. Before the first bind the views are null, and most methods
 * then only update the list. On legacy rugged models, rows are chosen with DPAD item clicks
 * instead of the adapter's callbacks.
 */
package com.milalia.eptt.android.ui.preference;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.ui.DynamicListView;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth headset preference that displays a list of recognized BLE devices.
 */
public class BleButtonPreference extends Preference {

    private DynamicListView deviceList;
    private BluetoothDeviceAdapter adapter;
    /**
     * The backing list handed to the adapter. It is kept across binds but cleared at each bind, so
     * devices found before the view is bound are dropped.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();
    private BleDeviceCallback listener;
    /**
     * The view from the latest bind, used for its context and to find the spinner. It is null
     * until onBindView runs.
     */
    private View rootView;
    /**
     * Receives actions from the adapter's rows and forwards them to the callback; a cancel needs
     * no action here.
     */
    private BluetoothDeviceAdapter.DeviceActionListener adapterListener = new BluetoothDeviceAdapter.DeviceActionListener() {

        @Override
        public void onCancel() {
        }

        @Override
        public void onDeviceClick(int position) {
            // The adapter resolves the row position to its device. Nothing is sent if no adapter
            // exists yet, or if the row has no device.
            if (adapter != null) {
                BluetoothDevice selectedDevice = adapter.getItem(position);
                if (listener != null && selectedDevice != null) {
                    listener.onDeviceSelected(selectedDevice);
                }
            }
        }

        @Override
        public void onDisconnect() {
            listener.onDisconnectRequested();
        }
    };

    public interface BleDeviceCallback {
        void onDeviceSelected(BluetoothDevice device);
        void onDisconnectRequested();
        void onRefreshRequested();
    }

    public BleButtonPreference(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public BleButtonPreference(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    public void clearDevices() {
        devices.clear();
        if (adapter != null) {
            // The list is set again on the adapter and on the list view so the emptied contents
            // show at once.
            adapter.setDevices(devices);
            adapter.notifyDataSetChanged();
            if (deviceList != null) {
                deviceList.setAdapter(adapter);
            }
        }
    }

    public void startScan() {
        clearDevices();
        if (rootView != null) {
            setViewVisible(rootView, ViewIds.pb_spinner, true);
            // Legacy rugged models skip the manual lookup below and get devices only through
            // onDeviceFound.
            if (!DeviceModels.isLegacyRugged()) {
                // Manual list retrieval
                scanForDevices(rootView.getContext());
            }
        }
    }

    public void onBleConnected(BluetoothDevice device) {
        if (device != null) {
            Debugger.i("BLEP", "onBleConnected: " + device.getAddress());
            // Adds the device if it is missing, marks it as the adapter's connected device, then
            // redraws its visible row so the change appears.
            addDevice(device);
            updateAdapterSelection(device);
            refreshDeviceView(device);
        }
    }

    public void onBleConnecting(BluetoothDevice device) {
        if (device != null) {
            // Only a device already in the list gets a status. The status text goes into the row
            // at the device's index in the list.
            if (devices.contains(device)) {
                int index = devices.indexOf(device);
                if (index > -1) {
                    if (rootView != null) {
                        setDeviceStatus(index, rootView.getContext().getString(
                                ResStrings.connecting));
                    }
                }
            } else {
                Debugger.w("BLEP", "onBleConnecting: " + device.getAddress() + " not in list");
            }
        }
    }

    public void onDeviceFound(BluetoothDevice device) {
        if (device != null) {
            addDevice(device);
        }
    }

    public void clearSelection() {
        if (adapter != null) {
            // The connected device is read before the marker is cleared, so its row can then be
            // redrawn without the connected marking.
            BluetoothDevice connected = adapter.getConnectedDevice();
            updateAdapterSelection(null);
            if (connected != null) {
                refreshDeviceView(connected);
            }
        }
    }

    public void hideSpinner() {
        // Before the first bind rootView is null, and setViewVisible swallows the resulting
        // NullPointerException.
        setViewVisible(rootView, ViewIds.pb_spinner, false);
    }

    public void setListener(BleDeviceCallback callback) {
        this.listener = callback;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        setViewVisible(view, ViewIds.pb_spinner, false);
        // Every bind builds a fresh adapter around the cleared list, then asks the callback to
        // refresh so devices can be reported again.
        if (devices != null) {
            devices.clear();
        } else {
            devices = new ArrayList<>();
        }
        adapter = new BluetoothDeviceAdapter(view.getContext(), devices);
        adapter.setListener(adapterListener);
        deviceList = (DynamicListView)view.findViewById(ViewIds.lv_ble_devices);
        if (deviceList != null) {
            deviceList.setAdapter(adapter);
        }
        rootView = view;
        if (listener != null) {
            listener.onRefreshRequested();
        }
        // Setup for rugged ListView monitoring DPAD clicks
        if (DeviceModels.isLegacyRugged()) {
            setViewVisible(view, ViewIds.tv_dpad_tip, true);
            deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long rowId) {
                    // A DPAD click on a device that is not the connected one selects it; a click
                    // on the connected device asks to disconnect instead.
                    if (!devices.get(pos).equals(adapter.getConnectedDevice())) {
                        listener.onDeviceSelected(devices.get(pos));
                    } else {
                        listener.onDisconnectRequested();
                    }
                }
            });
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        if (DeviceModels.isLegacyRugged()) {
            // Lets the row's children take focus before the row itself, so DPAD navigation can
            // reach the list items on these models.
            parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        LayoutInflater li = LayoutInflater.from(getContext());
        View layout = li.inflate(LayoutIds.ble_devices_pairing, parent, false);
        return layout;
    }

    private void addDevice(BluetoothDevice btDevice) {
        if (btDevice != null) {
            // Add device to list if is not present.
            for (BluetoothDevice existingDevice : devices) {
                if (existingDevice.getAddress().equals(btDevice.getAddress())) {
                    Debugger.w("BLEP", "Skip adding " + btDevice.getAddress()
                            + " since it's already in list.");
                    return;
                }
            }
            devices.add(btDevice);
            if (adapter != null) {
                adapter.setDevices(devices);
                adapter.notifyDataSetChanged();
                if (deviceList != null) {
                    deviceList.setAdapter(adapter);
                }
            }
        }
    }

    private void refreshDeviceView(BluetoothDevice device) {
        if (deviceList != null) {
            int firstVisiblePosition = deviceList.getFirstVisiblePosition();
            int lastVisiblePosition = deviceList.getLastVisiblePosition();
            // Only visible rows exist as child views, and a row's child index is its position
            // minus the first visible position. For example, position 7 with first visible
            // position 5 is child 2; getView then redraws that view in place.
            for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                if (device != null && device.equals(deviceList.getItemAtPosition(i))) {
                    if (adapter != null) {
                        View view = deviceList.getChildAt(i - firstVisiblePosition);
                        adapter.getView(i, view, deviceList);
                    }
                    break;
                }
            }
        }
    }

    private void scanForDevices(Context ctx) {
        if (ctx != null) {
            BluetoothManager btMan = (BluetoothManager)ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            if (btMan != null) {
                BluetoothAdapter btAdapter = btMan.getAdapter();
                if (btAdapter != null) {
                    // Discovery is started, and meanwhile the list is seeded with bonded devices
                    // and devices connected over GATT, keeping only LE types. These checks use
                    // contains rather than the address comparison in addDevice.
                    btAdapter.startDiscovery();
                    for (BluetoothDevice device : btAdapter.getBondedDevices()) {
                        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE
                                && !devices.contains(device)) {
                            devices.add(device);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    for (BluetoothDevice device : btMan.getConnectedDevices(BluetoothProfile.GATT)) {
                        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE
                                && !devices.contains(device)) {
                            devices.add(device);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private void setDeviceStatus(int index, String status) {
        if (adapter != null && deviceList != null) {
            View v = deviceList.getChildAt(index);
            // Force inflation of device_item view parent.
            View view = adapter.getView(index, v, deviceList);
            if (view != null) {
                TextView tvStatus = (TextView) view.findViewById(ViewIds.tv_ble_status);
                if (tvStatus != null) {
                    tvStatus.setText(status);
                }
            }
        }
    }

    private void setViewVisible(View parentView, int viewId, boolean visible) {
        try {
            View view = parentView.findViewById(viewId);
            if (view != null) {
                // Hidden views use GONE, so they take up no space in the layout.
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        } catch (NullPointerException e) {
            // Doesn't matter, view must be inflated.
        }
    }

    private void updateAdapterSelection(BluetoothDevice device) {
        if (adapter != null) {
            adapter.setConnectedDevice(device);
        }
    }
}
