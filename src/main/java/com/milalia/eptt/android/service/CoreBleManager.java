/*
 * Finds and connects one Bluetooth LE push-to-talk button for CoreService and reports progress to
 * a single BleEventListener. startScan runs either an LE scan filtered on the service UUIDs below
 * or a pass over bonded LE and dual-mode devices, and a device found is passed to connect when it
 * matches the preferred address or when preferredOnly is off. connect ends the scan, marks the
 * device connected at once and posts setup to the Handler, where initBle builds the
 * BluetoothPttButton and wires its listeners. A successful button connect saves the address under
 * "bleButton" in the "eschat-prefs" preferences. initAdapter must succeed before scanning, and
 * bleButton is read and replaced only under this object's monitor.
 */
package com.milalia.eptt.android.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;

import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.bluetooth.BluetoothPttButton;
import com.milalia.eptt.android.common.location.LocationTracker;
import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class CoreBleManager {
    // Service UUIDs of the supported BLE buttons
    final private static UUID pttServiceUuid = UUID.fromString("89A8591D-BB19-485B-9F59-58492BC33E24");

    final private static UUID emergencyServiceUuid = UUID.fromString("2320AE58-8394-4652-95F7-0A872AC0958F");

    final private static UUID radioServiceUuid = UUID.fromString("127FACE1-CB21-11E5-93D0-0002A5D5C51B");

    final private static UUID hm10ServiceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    final private static UUID buttonServiceUuid = UUID.fromString("be26bb70-06fb-4b1a-a4e6-2c3d3d27ea84");

    final private static UUID secondServiceUuid = UUID.fromString("894C8042-E841-461C-A5C9-5A73D25DB08E");

    final private static UUID beefServiceUuid = UUID.fromString("127FBEEF-CB21-11E5-93D0-0002A5D5C51B");

    final private static UUID deadServiceUuid = UUID.fromString("127FDEAD-CB21-11E5-93D0-0002A5D5C51B");

    /**
     * Used here only as one more service UUID in scanFilters.
     */
    final private static UUID hm10CharacteristicUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    final private static UUID extraServiceUuid = UUID.fromString("aae1eb4b-b346-4d81-9758-f8ec777188eb");
    /**
     * Built without a Looper argument, so it posts to the Looper of the thread that constructs
     * this manager; initBle and the button connect run there.
     */
    private Handler handler = new Handler();
    private CoreService service;
    private Thread scanThread;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothPttButton bleButton;
    private TimerScheduler bleContext;
    private GenericPttButton.PttListener pttListener;
    private GenericPttButton.EmergencyListener emergencyListener;
    private GenericPttButton.EmergencyActionListener emergencyActionListener;
    /**
     * Called on every stop from setScanning, after bleEventListener.onScanFinished, with the same
     * deviceFound value.
     */
    private ScanCompleteListener scanListener;
    /**
     * Set by connect before setup has run and cleared by a failed setup, disconnect, quit or the
     * button's onDisconnected.
     */
    private BluetoothDevice connectedDevice;
    /**
     * Read by isConnected; while true, connect skips any further device, so at most one device is
     * taken per connection.
     */
    private boolean connected = false;
    private BleEventListener bleEventListener;
    /**
     * Address string of the device to prefer; null after clearPreferred, and then no device counts
     * as the preferred one.
     */
    private String preferredAddress;
    private boolean scanning = false;
    /**
     * Starts false, and every scan stop sets it back to true, so after the first stop only the
     * preferred device is connected automatically unless setPreferredOnly(false) is called again
     * before the next scan.
     */
    private boolean preferredOnly;
    /**
     * Receives results only from the LE scan started in createLeScanThread; setScanning stops that
     * scan with this same instance.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        /**
         * Callback for a batch scan complete.
         * @param results
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Debugger.i("CBM", "batch results: " + results.toString());
            super.onBatchScanResults(results);
        }

        /**
         * Scanning failed. Flag the error so that interested callers can act on it.
         * @param errorCode The error code.
         */
        @Override
        public void onScanFailed(int errorCode) {
            Debugger.e("CBM", "Scan error: " + errorCode);
            if (bleEventListener != null) {
                bleEventListener.onScanError(errorCode);
            } else {
                Debugger.w("CBM", "No registered bleButtonListener");
            }
        }

        @Override
        public void onScanResult(int i, ScanResult scanResult) {
            // A null result gives a null device, which is logged and otherwise ignored.
            BluetoothDevice device = scanResult != null ? scanResult.getDevice() : null;

            Debugger.i("CBM", "onScanResult: callbackType= " + i + ", name=" + describeDevice(device));

            if (device != null) {
                if (bleEventListener != null) {
                    bleEventListener.onDeviceFound(device);
                }

                // BluetoothDevice equality compares addresses. With preferredOnly true, device D
                // connects only when its address equals preferredAddress; with it false, any
                // filtered result connects. connect stops the scan and sets preferredOnly back to
                // true, so results still in flight connect only the preferred device, and even
                // that is skipped while connected.
                if (device.equals(getDeviceByAddress(preferredAddress)) || !preferredOnly) {
                    Debugger.i("CBM", "onScanResult: " + describeDevice(device) + " matches preferredAddress: " + describeDevice(getDeviceByAddress(preferredAddress)));

                    connect(device);
                }
            }
        }
    };
    /**
     * Scan filters for the supported service UUIDs.
     */
    private List<ScanFilter> scanFilters = new ArrayList<ScanFilter>() {{
        add(buildScanFilter(hm10ServiceUuid));
        add(buildScanFilter(buttonServiceUuid));
        add(buildScanFilter(pttServiceUuid));
        add(buildScanFilter(emergencyServiceUuid));
        add(buildScanFilter(radioServiceUuid));
        add(buildScanFilter(secondServiceUuid));
        add(buildScanFilter(beefServiceUuid));
        add(buildScanFilter(deadServiceUuid));
        add(buildScanFilter(hm10CharacteristicUuid));
        add(buildScanFilter(extraServiceUuid));
    }};

    /**
     * Only service is checked for null; the other arguments are stored as given, and the Bluetooth
     * adapter is not obtained until initAdapter.
     */
    CoreBleManager(CoreService service, TimerScheduler bleContext, GenericPttButton.PttListener pttListener, GenericPttButton.EmergencyListener emergencyListener, GenericPttButton.EmergencyActionListener emergencyActionListener, ScanCompleteListener scanListener) {
        if (service == null) {
            throw new IllegalArgumentException("CoreBleManager: service can't be null");
        }

        this.service = service;
        this.bleContext = bleContext;
        this.pttListener = pttListener;
        this.emergencyListener = emergencyListener;
        this.emergencyActionListener = emergencyActionListener;
        this.scanListener = scanListener;
    }

    /**
     * Builds the BluetoothPttButton once and registers only the listeners whose buttons the device
     * supports. If initBluetooth() fails, bleButton is cleared so that a later call tries again.
     */
    private synchronized void initBle() {
        Debugger.i("CBM", "initBle: " + this.bleButton);

        if (this.bleButton == null) {
            this.bleButton = new BluetoothPttButton(this.service, this.bleContext);
            if (this.bleButton.initBluetooth()) {
                Debugger.i("CBM", "initBle: init");

                if (this.bleButton.hasPttButton()) {
                    Debugger.i("CBM", "initBle: hasPtt");
                    this.bleButton.registerPttListener(this.pttListener);
                }

                if (this.bleButton.hasEmergencyButton()) {
                    Debugger.i("CBM", "initBle: hasEmergencyButton");
                    this.bleButton.registerEmergencyListener(this.emergencyListener);
                }

                if (this.bleButton.hasEmergencyAction()) {
                    Debugger.i("CBM", "initBle: hasEmergencyAction");
                    this.bleButton.registerEmergencyActionListener(this.emergencyActionListener);
                }

                // The button's onReady sends a second onDeviceReady, after the one connect already
                // sent when the device was chosen.
                this.bleButton.setConnectionListener(new BluetoothPttButton.ConnectionListener() {
                    @Override
                    public void onConnecting(BluetoothDevice device) {
                        if (bleEventListener != null) {
                            bleEventListener.onDeviceConnecting(device);
                        }
                    }

                    @Override
                    public void onReady(BluetoothDevice device) {
                        if (bleEventListener != null) {
                            bleEventListener.onDeviceReady(device);
                        }
                    }

                    @Override
                    public void onDisconnected() {
                        // Takes the same monitor as initBle, setup, quit and disconnect, so the
                        // reset can't interleave with building or connecting a button.
                        synchronized (CoreBleManager.this) {
                            connectedDevice = null;
                            connected = false;

                            // When quit or disconnect has already cleared bleButton, the stored
                            // address and the button disconnect are left alone, but the flags are
                            // still reset and onDisconnected still fires.
                            if (bleButton != null) {
                                bleButton.disconnect();
                                bleButton = null;

                                // clear the remembered BLE button
                                SharedPreferences prefs = service.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.remove("bleButton");
                                editor.apply();
                            }

                            if (bleEventListener != null) {
                                bleEventListener.onDisconnected();
                            }
                        }
                    }

                    @Override
                    public void onConnectionError(int errorCode) {
                        if (bleEventListener != null) {
                            bleEventListener.onBleError(errorCode);
                        }
                    }
                });
            } else {
                Debugger.e("CBM", "Failed initBle");
                this.bleButton = null;
            }
        }
    }

    /**
     * Walks the bonded devices instead of scanning the air; it sends onScanStarted but no finish
     * event, so the scan counts as running until stopScan, which connect calls.
     */
    private Thread createBondedScanThread() {
        return new Thread() {
            @Override
            public void run() {
                if (bluetoothAdapter == null || scanCallback == null) {
                    return;
                }

                Debugger.i("CBM", "initBondedScan isEnabled: " + bluetoothAdapter.isEnabled());

                if (bleEventListener != null) {
                    bleEventListener.onScanStarted();
                } else {
                    Debugger.w("CBM", "initBondedScan No registered bleButtonListener");
                }

                Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                BluetoothDevice[] bdArray;
                if (devices != null) {
                    bdArray = devices.toArray(new BluetoothDevice[devices.size()]);
                    for (BluetoothDevice device : bdArray) {
                        Debugger.i("CBM", "initBondedScan Got device " + device.getName() + "(" + device.getAddress() + "), type=" + device.getType());

                        // skip types that are not LE
                        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                            onBondedDeviceFound(device);
                        }
                    }
                }
            }
        };
    }

    private Thread createLeScanThread() {
        return new Thread() {
            @Override
            public void run() {
                // getBluetoothLeScanner gives null while Bluetooth is off, and then nothing starts
                // and no start event is sent.
                if (bluetoothAdapter == null || bluetoothAdapter.getBluetoothLeScanner() == null || scanCallback == null) {
                    return;
                }

                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner != null) {
                    Debugger.i("CBM", "isEnabled: " + bluetoothAdapter.isEnabled());

                    // Results then arrive on scanCallback until setScanning(false, ...) stops the
                    // scan.
                    bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);

                    if (bleEventListener != null) {
                        bleEventListener.onScanStarted();
                    } else {
                        Debugger.w("CBM", "initScan: No registered bleButtonListener");
                    }
                } else {
                    Debugger.w("CBM", "initScan: scanning skipped, unable to get bluetoothLeScanner");
                }
            }
        };
    }

    /**
     * Forget the preferred device address.
     */
    public void clearPreferred() {
        Debugger.i("CBM", "unset");

        preferredAddress = null;
    }

    /**
     * isScan true runs the filtered LE scan, false the bonded-device pass; error code 4 is
     * reported when the adapter is missing or off and 5 when location is disabled, and a call
     * while already scanning does nothing.
     */
    public void startScan(boolean isScan) {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Debugger.w("CBM", "Bluetooth scanning blocked because bluetooth is not available.");
            if (bleEventListener != null) {
                bleEventListener.onBleError(4);
            }

            return;
        }

        if (!LocationTracker.isLocationEnabled(service)) {
            Debugger.e("CBM", "Bluetooth scanning blocked because gps location is disabled.");

            if (bleEventListener != null) {
                bleEventListener.onBleError(5);
            }

            return;
        }

        Debugger.i("CBM", "startScan=" + !scanning + ", isScan=" + isScan);

        if (!scanning) {
            setScanning(true, isScan);
        }
    }

    /**
     * A null device leaves the previous preferred address unchanged.
     */
    public void setPreferred(BluetoothDevice device) {
        Debugger.i("CBM", "set=" + describeDevice(device) + ", bonded=" + (device != null ? String.valueOf(device.getBondState()) : "null"));

        if (device != null) {
            preferredAddress = device.getAddress();

            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                // createBond only starts bonding, so the state logged next may not yet be
                // BOND_BONDED.
                if (!device.createBond()) {
                    Debugger.w("CBM", "Fail starting bond");
                }

                Debugger.i("CBM", "bonded=" + device.getBondState());
            }
        }
    }

    /**
     * Returns null when no preferred address is set or it fails checkBluetoothAddress.
     */
    public BluetoothDevice getPreferred() {
        BluetoothDevice device = getDeviceByAddress(preferredAddress);

        Debugger.i("CBM", "getPreferred " + describeDevice(device));

        return device;
    }

    /**
     * Fails when the device lacks the BLE feature or when no BluetoothManager or adapter is
     * available; until it succeeds, startScan reports error 4 and setScanning does nothing.
     */
    boolean initAdapter() {
        Debugger.i("CBM", "init");

        if (!service.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        bluetoothManager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null) {
            return false;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }

        return true;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Cleanup resources.
     */
    public synchronized void quit() {
        Debugger.i("CBM", "quit: " + this.bleButton);

        if (this.bleButton != null) {
            this.bleButton.disconnect();
            this.bleButton = null;

            connectedDevice = null;

            connected = false;

            if (bleEventListener != null) {
                bleEventListener.onDisconnected();
            } else {
                Debugger.w("CBM", "disconnect: No registered bleButtonListener");
            }
        }
    }

    /**
     * Runs the full stop path even when no scan is running, so every call sends onScanFinished to
     * both listeners and resets preferredOnly; connect relies on this.
     */
    public void stopScan() {
        Debugger.i("CBM", "stopScan");

        setScanning(false, true);
    }

    /**
     * Returns before the posted setup runs; the caller learns the outcome only from connection
     * events or the connected flag.
     */
    private void setupBleButton(final BluetoothDevice device) {
        Debugger.i("CBM", "Attempt to setup BLE Button=" + describeDevice(device) + " " + device.getAddress());

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                initBle();
                synchronized (CoreBleManager.this) {
                    // If initBle failed or connect returns false, the flags are cleared but no
                    // event is sent.
                    if (bleButton != null && bleButton.connect(device)) {
                        try {
                            SharedPreferences prefs = service.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            String addr = device.getAddress();
                            editor.putString("bleButton", addr);
                            editor.apply();
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            if (bleEventListener != null) {
                                bleEventListener.onBleError(3);
                            }
                        }
                    } else {
                        connectedDevice = null;
                        connected = false;
                    }
                }
            }
        });
    }

    /**
     * Holds one listener; a new call replaces the previous one and null stops all events.
     */
    public void registerListener(BleEventListener listener) {
        Debugger.i("CBM", "registerListener");

        bleEventListener = listener;
    }

    /**
     * Control whether scanning needs to find a preferred address or any device.
     * @param preferredOnly
     */
    void setPreferredOnly(boolean preferredOnly) {
        this.preferredOnly = preferredOnly;
    }

    /**
     * The main scanning regulator. Also, if the scan is completed, will invoke the appropriate event listeners that are listening.
     * @param scan
     * @param isScan
     */
    private void setScanning(boolean scan, boolean isScan) {
        if (bluetoothAdapter == null) {
            return;
        }

        // The LE scanner is required even for a bonded pass or a stop, so with Bluetooth off
        // nothing happens, including no finish events.
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            Debugger.w("CBM", "scanning blocked: unable to get scanner");
            return;
        }

        Debugger.i("CBM", "scan=" + scan + ", isScan=" + isScan);

        this.scanning = scan;
        if (this.scanning) {
            // A non-null scanThread means a scan was already started since the last stop, so a
            // second start runs nothing.
            if (scanThread == null && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                scanThread = isScan ? createLeScanThread() : createBondedScanThread();
                // run() executes the body on the calling thread; no new thread is started, so the
                // scan setup is done when this returns.
                scanThread.run();
            }
        } else {
            bluetoothLeScanner.stopScan(scanCallback);

            // remember the value temporarily for notifiers
            boolean deviceFound = preferredOnly;

            // clean up flags and instances for next scan
            setPreferredOnly(true);

            scanThread = null;

            // now notify any listeners waiting on the result
            if (bleEventListener != null) {
                bleEventListener.onScanFinished(deviceFound);
            } else {
                Debugger.w("CBM", "scan: No registered bleButtonListener");
            }

            // notify the scan complete listener
            scanListener.onScanFinished(deviceFound);
        }
    }

    /**
     * Handles a bonded LE device found by the bonded scan.
     * @param device
     */
    private void onBondedDeviceFound(BluetoothDevice device) {
        Debugger.i("CBM", "onBondedDeviceFound: name=" + describeDevice(device));

        if (device != null) {
            if (bleEventListener != null) {
                bleEventListener.onDeviceFound(device);
            }

            if (device.equals(getDeviceByAddress(preferredAddress)) || !preferredOnly) {
                Debugger.i("CBM", "onBondedDeviceFound: " + describeDevice(device) + " matches preferredAddress: " + describeDevice(getDeviceByAddress(preferredAddress)));

                connect(device);
            }
        }
    }

    public BluetoothDevice getConnectedDevice() {
        Debugger.i("CBM", "getConnected=" + describeDevice(connectedDevice));

        return connectedDevice;
    }

    /**
     * Also removes the stored "bleButton" address, so it is not offered again; with no button it
     * changes nothing and sends no event.
     */
    public synchronized void disconnect() {
        Debugger.i("CBM", "disconnect");

        if (this.bleButton != null) {
            this.bleButton.disconnect();

            // clear the remembered BLE button
            SharedPreferences prefs = service.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("bleButton");
            editor.apply();

            this.bleButton = null;

            connectedDevice = null;

            connected = false;

            if (bleEventListener != null) {
                bleEventListener.onDisconnected();
            } else {
                Debugger.w("CBM", "disconnect: No registered bleButtonListener");
            }
        }
    }

    /**
     * Posted to the Handler so initBle can build the button first; if building fails the request
     * is dropped.
     */
    void connectIfNeeded() {
        Debugger.i("CBM", "connectIfNeeded");

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                initBle();
                synchronized (CoreBleManager.this) {
                    if (bleButton != null) {
                        bleButton.connectIfNeeded();
                    }
                }
            }
        });
    }

    /**
     * checkBluetoothAddress rejects null and malformed strings, which give null; a valid address
     * needs initAdapter to have set bluetoothAdapter.
     */
    BluetoothDevice getDeviceByAddress(String address) {
        BluetoothDevice bluetoothDevice = null;

        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        }

        return bluetoothDevice;
    }

    /**
     * A device named "Btn" gives "Btn (" + address + ")", an unnamed device just its address, and
     * null gives "".
     */
    public String describeDevice(BluetoothDevice bluetoothDevice) {
        String name = null;

        if (bluetoothDevice != null) {
            if (bluetoothDevice.getName() != null) {
                name = bluetoothDevice.getName() + " (" + bluetoothDevice.getAddress() + ")";
            } else {
                name = bluetoothDevice.getAddress();
            }
        } else {
            name = "";
        }

        return name;
    }

    public boolean connect(BluetoothDevice device) {
        Debugger.i("CBM", "connect=" + describeDevice(device) + ", bonded=" + (device != null ? String.valueOf(device.getBondState()) : "null"));

        // Runs first and even when the connect is skipped, so any scan ends and listeners hear
        // onScanFinished before setup starts.
        stopScan();

        boolean success = false;

        // connected is set at once, before the posted setup has run. A failed setup clears it
        // again.
        if (device != null && !isConnected()) {
            if (bluetoothAdapter != null) {
                // Stops any classic discovery that is running before the LE connection is set up.
                bluetoothAdapter.cancelDiscovery();
            }

            setupBleButton(device);

            this.connectedDevice = device;

            success = true;
            connected = true;

            if (bleEventListener != null) {
                bleEventListener.onDeviceReady(device);
            }
        } else {
            Debugger.w("CBM", "skip attempt to connect with device=" + (device != null ? describeDevice(device) : "null") + ", active connection=" + isConnected() + ", with=" + describeDevice(connectedDevice));
        }

        return success;
    }

    /**
     * Matches on the advertised service UUID alone, with no name or address condition.
     */
    private ScanFilter buildScanFilter(UUID uuid) {
        return new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build();
    }

    /**
     * Receives the same deviceFound value as BleEventListener.onScanFinished, on every scan stop.
     */
    public interface ScanCompleteListener {
        /**
         * Scanning has been stopped.
         * @param deviceFound The passed state.
         */
        void onScanFinished(boolean deviceFound);
    }
}
