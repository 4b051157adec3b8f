/*
 * Shows Bluetooth devices as cards inflated from a layout, each with a name or a localized unknown
 * label, the address, an icon chosen from the name, and a connected or disconnected status found
 * by comparing with connectedDevice. Tapping the connected device's card opens a dialog whose
 * options go to onDisconnect or onCancel; tapping any other card reports its row position through
 * onDeviceClick. setDevices stores the list without notifying, while setConnectedDevice notifies
 * so every card rebinds its status and click handler.
 */
package com.milalia.eptt.android.ui.preference;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.ids.ArrayIds;
import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.jcommon.Debugger;

import java.util.HashMap;
import java.util.List;

public class BluetoothDeviceAdapter extends BaseAdapter implements ListAdapter {
    private Context context;
    private List<BluetoothDevice> devices;
    private BluetoothDevice connectedDevice;
    private DeviceActionListener listener;
    /**
     * Receives the card actions; the connected card's dialog and the other cards' taps both report
     * here.
     */
    interface DeviceActionListener {
        void onDisconnect();
        void onDeviceClick(int position);
        void onCancel();
    }

    /**
     * Keys are matched to the full device name, except APTT and ASB, which getView matches by
     * prefix; "Unknown" is the fallback icon. The double-brace form builds an anonymous HashMap
     * subclass filled in its initializer.
     */
    private HashMap<String, Integer> iconByName =
        new HashMap<String, Integer>(){{
            put("Unknown", DrawableIds.ic_bluetooth_searching_white_24dp);
            put("PTT-Z", DrawableIds.ble_pttz);
            put("Blu-PTT", DrawableIds.ble_bluptt);
            put("APTT", DrawableIds.ble_ainavr);
            put("ASB", DrawableIds.ble_asb);
            put("C400-XT", DrawableIds.ble_blueparrott_c400xt);
            put("C300-XT", DrawableIds.ble_blueparrott_c300xt);
            put("C350-XT", DrawableIds.ble_blueparrott_b350xt);
            put("B350-XT",DrawableIds.ble_blueparrott_b450xt);
            put("B550-XT", DrawableIds.ble_blueparrott_b550xt);
        }};

    /**
     * The constructor notifies after storing the list because setDevices itself does not.
     */
    public BluetoothDeviceAdapter(Context context, List<BluetoothDevice> devices) {
        this.context = context;
        setDevices(devices);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices != null ? devices.size() : -1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * A recycled card is reused as is; a new one is inflated without attaching it to the parent,
     * since the ListView adds the returned view itself.
     */
    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        ConstraintLayout deviceView = view == null ? null : (ConstraintLayout) view;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                deviceView = (ConstraintLayout) inflater.inflate(LayoutIds.ble_device_card, parent, false);
            }
        }

        final BluetoothDevice device = devices.get(position);

        if (deviceView != null) {
            TextView deviceName = deviceView.findViewById(ViewIds.tv_ble_device);
            TextView deviceAddress = deviceView.findViewById(ViewIds.tv_ble_address);
            TextView status = deviceView.findViewById(ViewIds.tv_ble_status);

            if (deviceName != null && deviceAddress != null && status != null) {
                deviceName.setText(device.getName() != null ? device.getName() : context.getString(ResStrings.unknown));
                deviceAddress.setText(device.getAddress());

                String deviceNameStr = device.getName();
                ImageView deviceIcon = deviceView.findViewById(ViewIds.iv_ble_device);

                if (deviceIcon != null) {
                    // Prefix checks come before the exact lookup. Example: "APTT-17" takes the
                    // APTT icon, "C400-XT" matches its key exactly, "C400-XT 2" matches nothing
                    // and gets the Unknown icon, as does a null or empty name.
                    if (deviceNameStr == null || deviceNameStr.isEmpty()) {
                        setDeviceIcon(iconByName.get("Unknown"), deviceIcon);
                    } else {
                        if (deviceNameStr.startsWith("APTT")) {
                            setDeviceIcon(iconByName.get("APTT"), deviceIcon);
                        } else if (deviceNameStr.startsWith("ASB")) {
                            setDeviceIcon(iconByName.get("ASB"), deviceIcon);
                        } else if (iconByName.containsKey(deviceNameStr)) {
                            setDeviceIcon(iconByName.get(deviceNameStr), deviceIcon);
                        } else {
                            setDeviceIcon(iconByName.get("Unknown"), deviceIcon);
                        }
                    }
                }

                String msg;
                // BluetoothDevice equality compares hardware addresses, so another instance of the
                // same device still shows as connected; with no connected device every card shows
                // disconnected.
                if (device.equals(connectedDevice)) {
                    msg = context.getString(ResStrings.bluetooth_headset_connected);
                    // The click listener is replaced on every bind because a recycled card may
                    // have been showing a device in the other state.
                    deviceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String deviceName;

                            if (device.getName() == null) {
                                deviceName = context.getString(ResStrings.unknown);
                            } else {
                                deviceName = device.getName();
                            }

                            new AlertDialog.Builder(context)
                                    .setItems(ArrayIds.bleButtonOptions, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (listener != null) {
                                                switch (which) {
                                                    case 0:
                                                        Debugger.i("BLEPA", "Disconnect option selected");
                                                        listener.onDisconnect();
                                                        break;
                                                    case 1:
                                                        Debugger.i("BLEPA", "Cancel option selected");
                                                        listener.onCancel();
                                                        break;
                                                }
                                            }
                                        }
                                    })
                                    .setTitle(deviceName)
                                    .show();
                        }
                    });
                } else {
                    msg = context.getString(ResStrings.bluetooth_headset_disconnected);
                    deviceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // position is the final parameter captured at bind time, so the tap
                            // reports the row this card was last bound to.
                            listener.onDeviceClick(position);
                        }
                    });
                }
                status.setText(msg);
            }
        }

        return deviceView;
    }

    @Override
    public BluetoothDevice getItem(int position) {
        // Null rather than an exception for a position past the end of the list.
        return (devices != null && devices.size() > position) ? devices.get(position) : null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return (devices == null || devices.isEmpty());
    }

    public void setListener(DeviceActionListener listener) {
        this.listener = listener;
    }

    /**
     * Notifies so every visible card rebinds its status text and click behaviour against the new
     * device.
     */
    public void setConnectedDevice(BluetoothDevice connectedDevice) {
        this.connectedDevice = connectedDevice;
        notifyDataSetChanged();
    }

    /**
     * No notification here; a caller that swaps lists after construction must call
     * notifyDataSetChanged itself.
     */
    public void setDevices(List<BluetoothDevice> devices) {
        this.devices = devices;
    }

    /**
     * The id arrives unboxed from the map's Integer value. Any failure while loading or setting
     * the drawable is logged and leaves the image as it was, which on a recycled card is the
     * previous device's icon.
     */
    private void setDeviceIcon(int resource_id, ImageView view) {
        try {
            Drawable image = context.getResources().getDrawable(resource_id);
            view.setImageDrawable(image);
        } catch (Exception ex) {
            ex.printStackTrace();
            Debugger.e("BLEPA", "Failed to set icon");
        }
    }

    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }
}
