/*
 * Connects to a paired Bluetooth LE push-to-talk button and turns its GATT notifications into
 * press and release calls on the registered PTT and emergency listeners. connect() or
 * connectIfNeeded() opens the link with connectGatt and autoConnect on. gattCallback then moves
 * the state field through DISCOVER_SERVICES and MODE_WRITE to READY by way of selectEventService
 * and enableNotifications. From then on each notification reaches handleCharacteristic, which
 * decodes the first byte for the matching vendor characteristic. The callbacks and the public
 * methods share gatt, device, state and the pressed flags. Calling connect or connectIfNeeded
 * again while CONNECTING or RECONNECTING is what applies the 10000 ms timeout.
 */
package com.milalia.eptt.android.common.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import app.ptt.network.TimerService;

import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Reports that it has a PTT button and an emergency button, and no emergency action or other
 * events. The 250 ms press lockout is done here in handleCharacteristic rather than through
 * debounceEvents.
 */
public class BluetoothPttButton implements GenericPttButton {
    
    /**
     * onConnectionError receives 2 when connect() gets a null gatt back from connectGatt, and 1
     * when connect() finds a pending attempt older than 10000 ms.
     */
    public interface ConnectionListener {
        public void onConnecting(BluetoothDevice device);
        public void onReady(BluetoothDevice device);
        public void onDisconnected();
        public void onConnectionError(int msg);
    }

    /**
     * The usual path is BLUETOOTH_OFF, then INITIALIZED after initBluetooth, then CONNECTING,
     * DISCOVER_SERVICES, MODE_WRITE and READY. A link that drops while READY goes to DISCONNECTED
     * and is reconnected with the same gatt object. Most failures fall back to INITIALIZED with
     * gatt and device cleared.
     */
    public enum BluetoothState {
        BLUETOOTH_OFF,
        INITIALIZED,
        CONNECTING,
        DISCOVER_SERVICES,
        MODE_WRITE,
        READY,
        DISCONNECTED,
        RECONNECTING
    };
    
    // BluPTT
    private static final UUID BLUPTT_SERVICE_UUID = UUID.fromString("89A8591D-BB19-485B-9F59-58492BC33E24");
    /**
     * Each vendor service is paired with the characteristic whose notifications carry the button
     * byte; selectEventService matches the services and enableNotifications matches the
     * characteristics.
     */
    private static final UUID BLUPTT_EVENT_CHARACTERISTIC_UUID = UUID.fromString("894C8042-E841-461C-A5C9-5A73D25DB08E");
    
    // Aina
    private static final UUID AINA_SERVICE_UUID = UUID.fromString("127FACE1-CB21-11E5-93D0-0002A5D5C51B");
    private static final UUID AINA_BUTTON_CHARACTERISTIC_UUID = UUID.fromString("127FBEEF-CB21-11E5-93D0-0002A5D5C51B");
    /**
     * This characteristic is kept for writeLedValue only when the device name starts with "APTT";
     * no notifications are enabled on it.
     */
    private static final UUID AINA_LED_CHARACTERISTIC_UUID = UUID.fromString("127FDEAD-CB21-11E5-93D0-0002A5D5C51B");
    
 // Pryme
    private static final UUID PRYME_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID PRYME_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    
    // ESChat
    private static final UUID ESCHAT_SERVICE_UUID = UUID.fromString("be26bb70-06fb-4b1a-a4e6-2c3d3d27ea84");
    private static final UUID ESCHAT_CHARACTERISTIC_UUID = UUID.fromString("aae1eb4b-b346-4d81-9758-f8ec777188eb");
    

    private final Context context;
    private final TimerScheduler scheduler;
    private PttListener pttListener = null;
    private EmergencyListener emergencyListener = null;
    private BluetoothDevice device = null;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt = null;
    /**
     * Stays BLUETOOTH_OFF until initBluetooth succeeds; connect() and connectIfNeeded() branch on
     * it.
     */
    private BluetoothState state = BluetoothState.BLUETOOTH_OFF;
    /**
     * Start time of the current connect or reconnect attempt, checked against 10000 ms. It is 0
     * until the first attempt, so any timeout check made before then already counts as expired.
     */
    private long stateChangeTime = 0;
    private ConnectionListener connectionListener;
    /**
     * Last state reported to the listeners, so a repeated notification with the same byte fires no
     * second press or release.
     */
    private boolean pttPressed = false;
    private boolean emergencyPressed = false;
    /**
     * Time of the last accepted PTT press or release; a new press is only passed on if it comes
     * more than 250 ms after this.
     */
    private long lastPttChangeTime;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built this object;
     * writeLedValue delays its GATT writes through it.
     */
    private final Handler handler;
    private BluetoothGattCharacteristic ainaLedCharacteristic = null;
    private boolean ledBlinking = false;
    private boolean ledOn = false;

    /**
     * While ledBlinking is true it reschedules itself every 500 ms before writing, so clearing
     * ledBlinking stops it at the next expiry. It alternates between two values: with ledOn false
     * it writes 0x08 and sets ledOn, and on the next run it writes 0x09 and clears ledOn.
     */
    private final TimerService.TimerTask2 ledTimerListener = new TimerService.TimerTask2() {
        @Override
        public void expired() {
            if (!ledBlinking) return;
            scheduler.schedule(ledTimerListener, 500L);
            final byte[] value = new byte[] {0x08};
            if (ledOn) value[0] |= 0x01;
            ledOn = !ledOn;
            writeLedValue(value);
        }
    };
  
    /**
     * Moves the connection through its states and also handles the reconnect after a READY link
     * drops.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        /**
         * Called when the Bluetooth device connection state changes
         */
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Debugger.i("BPTT", "Connection state changed to " + newState + " in state " + state);
            // A fresh connection from CONNECTING or RECONNECTING starts service discovery. A
            // reconnect from DISCONNECTED skips discovery and goes straight to selectEventService,
            // which uses the services the gatt object already lists.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (state == BluetoothState.CONNECTING || state == BluetoothState.RECONNECTING) {
                    Debugger.i("BPTT", "connected to device " + gatt.getDevice().getName());
                    state = BluetoothState.DISCOVER_SERVICES;
                    final boolean success = gatt.discoverServices(); // onServicesDiscovered
                    // If discovery cannot be started, the link is dropped back to INITIALIZED
                    // without telling connectionListener.
                    if (!success) {
                        Debugger.w("BPTT", "Service discovery failed");
                        gatt.close();
                        BluetoothPttButton.this.gatt = null;
                        device = null;
                        state = BluetoothState.INITIALIZED;
                    }
                } else if (state == BluetoothState.DISCONNECTED) {
                    state = BluetoothState.MODE_WRITE;
                    selectEventService();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Debugger.i("BPTT", "disconnected from device " + gatt.getDevice().getName());
                // A held PTT is released first so the listener does not stay in the pressed state
                // after the link is lost.
                if (pttPressed) {
                    pttListener.buttonRelease();
                    pttPressed = false;
                }
                // Only a link that was READY tries an in-place reconnect. If gatt.connect()
                // starts, gatt and device are kept and the next STATE_CONNECTED arrives in
                // DISCONNECTED. In every other case the code below tears the link down and reports
                // onDisconnected.
                if (state == BluetoothState.READY) {
                    state = BluetoothState.DISCONNECTED;
                    stateChangeTime = System.currentTimeMillis();
                    final boolean success = gatt.connect();
                    if (success) return;
                }
                gatt.close();
                BluetoothPttButton.this.gatt = null;
                device = null;
                if (connectionListener != null) connectionListener.onDisconnected();
                state = BluetoothState.INITIALIZED;
            }
        }
 
        @Override
        /**
         * Called when service discovery on the device has completed
         */
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Debugger.i("BPTT", "discovered services on device " + gatt.getDevice().getName() + " in state " + state);
            // Only acts during the discovery step, so a late discovery result in any other state
            // is ignored.
            if (state == BluetoothState.DISCOVER_SERVICES) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    selectEventService(); // calls enableNotifications()
                } else {
                    Debugger.w("BPTT", "Failed to discover services");
                    gatt.close();
                    BluetoothPttButton.this.gatt = null;
                    device = null;
                    state = BluetoothState.INITIALIZED;
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // read handler
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // write handler
            Debugger.i("BPTT", "onCharacteristicWrite got status " + status + " in state " + state);
            // Only a write completing during the mode-write step moves selection on; LED writes
            // made while READY are only logged.
            if (state == BluetoothState.MODE_WRITE) {
                // status 14 is treated as success as well
                if (status == BluetoothGatt.GATT_SUCCESS || status == 14) {
                    selectEventService(); // calls enableNotifications()
                } else {
                    Debugger.w("BPTT",  "Failed to write characterisitc");
                    gatt.close();
                    BluetoothPttButton.this.gatt = null;
                    device = null;
                    state = BluetoothState.INITIALIZED;
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // notification handler
            Debugger.i("BPTT", "CharacteristicChanged");
            // Every notification goes to handleCharacteristic, which picks the decoding by the
            // characteristic's UUID.
            handleCharacteristic(characteristic);
        }
        
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // remote signal handler
        }

    };

    /**
     * Picks the first service, in the device's own service order, whose UUID is one of the four
     * known buttons, and subscribes to it; if none match, nothing is enabled, the link is closed
     * and the state returns to INITIALIZED.
     */
    private void selectEventService() {
        // The first pass only records which known services are present. The second pass picks the
        // first of them in the device's own list order, so the listing order decides when a device
        // offers more than one.
        int bluPttService = 0;
        int ainaService = 0;
        int pryme = 0;
        int eschatService = 0;

        // First, look for known service
        final List<BluetoothGattService> svcs = gatt.getServices();
        for (int i = 0; i < svcs.size(); i++) {
            final BluetoothGattService svc = svcs.get(i);
            final UUID uuid = svc.getUuid();
            Debugger.i("BPTT", "Device has ServiceUUID " + uuid);
            if (uuid.equals(BLUPTT_SERVICE_UUID)) {
                Debugger.i("BPTT", "Device has BluPTT service");
                bluPttService = 1;
            } else if (uuid.equals(AINA_SERVICE_UUID)) {
                Debugger.i("BPTT", "Device has Aina service");
                ainaService = 1;
            } else if (uuid.equals(PRYME_SERVICE_UUID)) {
                Debugger.i("BPTT", "Device has Pryme service");
                pryme = 1;
            } else if (uuid.equals(ESCHAT_SERVICE_UUID)) {
                Debugger.i("BPTT", "Device has ESChat service");
                eschatService = 1;
            }
        }

        // Second, enable notifications on the first known service
        for (int i = 0; i < svcs.size(); i++) {
            final BluetoothGattService svc = svcs.get(i);
            final UUID uuid = svc.getUuid();
            // From DISCOVER_SERVICES the state moves straight to MODE_WRITE without writing
            // anything, so the MODE_WRITE test below already passes on the first service.
            if (state == BluetoothState.DISCOVER_SERVICES) {
                Debugger.i("BPTT", "Skip mode programming");
                state = BluetoothState.MODE_WRITE;
            }
            if (state == BluetoothState.MODE_WRITE) {
                if (bluPttService == 1 && uuid.equals(BLUPTT_SERVICE_UUID)) {
                    Debugger.i("BPTT", "use BluPTT event service");
                    enableNotifications(svc);
                    return;
                } else if (ainaService == 1 && uuid.equals(AINA_SERVICE_UUID)) {
                    Debugger.i("BPTT", "use Aina event service");
                    enableNotifications(svc);
                    return;
                } else if (pryme == 1 && uuid.equals(PRYME_SERVICE_UUID)) {
                    Debugger.i("BPTT", "use Pryme event service");
                    enableNotifications(svc);
                    return;
                } else if (eschatService == 1 && uuid.equals(ESCHAT_SERVICE_UUID)) {
                    Debugger.i("BPTT", "use ESChat event service");
                    enableNotifications(svc);
                    return;
                }
            }
        }
        // Also reached when selectEventService is called in a state other than DISCOVER_SERVICES
        // or MODE_WRITE, because the matching in the second loop is skipped then.
        Debugger.w("BPTT", "No known button service");
        gatt.close();
        gatt = null;
        device = null;
        state = BluetoothState.INITIALIZED;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this constructor must run on a thread
     * that has one.
     */
    public BluetoothPttButton(final Context ctxt, final TimerScheduler sch) {
        context = ctxt;
        scheduler = sch;
        handler = new Handler();
    }

    @Override
    public boolean hasPttButton() {
        return true;
    }

    @Override
    public void registerPttListener(PttListener ln) {
        pttListener = ln;
    }

    @Override
    public boolean hasEmergencyButton() {
        return true;
    }

    @Override
    public void registerEmergencyListener(EmergencyListener ln) {
        emergencyListener = ln;
    }

    @Override
    public boolean hasEmergencyAction() {
        return false;
    }

    @Override
    public boolean hasOtherEvents() {
        return false;
    }

    @Override
    public boolean debounceEvents() {
        return false;
    }

    @Override
    public void registerEmergencyActionListener(EmergencyActionListener ln) {
        
    }

    /**
     * Returns false and leaves state unchanged when the device has no BLE feature, no
     * BluetoothManager or no adapter. On success only the state moves to INITIALIZED; whether the
     * adapter is switched on is not checked.
     */
    public boolean initBluetooth() {
        // Check if Bluetooth LE support exists
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        // initialize Bluetooth adapter
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        state = BluetoothState.INITIALIZED;
        return true;
    }
    
    /**
     * Closes gatt at once rather than waiting for a disconnect callback and ends in DISCONNECTED
     * with gatt null. A later connectIfNeeded therefore finds no gatt to reconnect and falls back
     * to INITIALIZED, while connect() accepts DISCONNECTED as a state to start a new connection
     * from.
     */
    public void disconnect() {
        Debugger.i("BPTT", "disconnect: mgr=" + bluetoothManager + ", adapter=" + bluetoothAdapter +
                ", gatt=" + gatt + ", device=" + device);

        if (bluetoothManager != null && bluetoothAdapter != null) {
            if (gatt != null) {
                gatt.close();
                gatt = null;
            }
            device = null;
        }

        // Unlike the disconnect callback, this release is skipped when no PTT listener is
        // registered; pttPressed is cleared either way.
        if (pttPressed && pttListener != null) pttListener.buttonRelease();
        pttPressed = false;
        state = BluetoothState.DISCONNECTED;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    /**
     * Returns true only when a new connectGatt call has produced a gatt object. From BLUETOOTH_OFF
     * it only initializes and returns false, so the caller has to call again. Only DEVICE_TYPE_LE
     * devices are accepted here, while connectIfNeeded also accepts dual-mode ones.
     */
    public boolean connect(BluetoothDevice btDevice) {
        Debugger.i("BPTT", "connecting with " + btDevice.getName() + ", state: " + state.name());
        switch (state) {
            case BLUETOOTH_OFF: {
                initBluetooth();
                break;
            }
            case INITIALIZED:
            case DISCONNECTED: {
                // A null or non-LE device falls through to the timeout check below, which uses the
                // previous stateChangeTime. With no earlier attempt that time is 0, so this
                // reports onConnectionError(1) and sets INITIALIZED.
                if (btDevice != null && btDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    state = BluetoothState.CONNECTING;
                    if (connectionListener != null) connectionListener.onConnecting(btDevice);
                    stateChangeTime = System.currentTimeMillis();
                    // autoConnect is true, so the connection may be made later when the device
                    // comes in range; progress arrives through gattCallback.
                    gatt = btDevice.connectGatt(context, true, gattCallback);
                    device = btDevice;
                    if (gatt == null) {
                        Debugger.w("BPTT", "Failed to connect to device: " + ((btDevice.getName() != null) ?
                                btDevice.getName() : btDevice.getAddress()));
                        // connectionListener, if set, is told of the failure in this path and
                        // in the timeout below.
                        if (connectionListener != null) connectionListener.onConnectionError(2);
                        state = BluetoothState.INITIALIZED;
                        break;
                    } else {
                        return true;
                    }
                }
            }
            // fall through
            case CONNECTING:
            case RECONNECTING: {
                // For example, an attempt started at t is timed out by a call at t + 10001 ms: the
                // listener gets error 1, the state returns to INITIALIZED and gatt is closed. A
                // call at t + 10000 ms leaves the attempt running.
                if (System.currentTimeMillis() - stateChangeTime > 10000) {
                    Debugger.w("BPTT", "Timeout connecting to device " + ((btDevice == null) ? "(null)" : btDevice.getName()));
                    if (connectionListener != null) connectionListener.onConnectionError(1);
                    state = BluetoothState.INITIALIZED;
                    if (gatt != null) {
                        gatt.close();
                        gatt = null;
                    }
                }
            }
            default:
                break;
        }
        return false;
    }
    
    /**
     * Periodic entry point that picks its step from the current state and returns without waiting
     * for the result.
     */
    public void connectIfNeeded() {
        Debugger.i("BPTT", "connectIfNeeded in state " + state);
        switch (state) {
            case BLUETOOTH_OFF: {
                if (!initBluetooth()) {
                    break;
                }
            }
            // fall through
            case INITIALIZED: {
                // The bonded set is copied to an array and scanned in its iteration order; the
                // first LE or dual-mode device whose connectGatt returns a gatt object wins. If
                // none qualifies, state stays INITIALIZED.
                Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                if (devices != null) {
                    BluetoothDevice[] arr = devices.toArray(new BluetoothDevice[devices.size()]);
                    for (BluetoothDevice dev : arr) {
                        Debugger.i("BPTT", "Got device " + dev.getName() + "(" + dev.getAddress() + "), type=" + dev.getType());
                        // Dual-mode devices are accepted here as well as LE-only ones.
                        if (dev.getType() == BluetoothDevice.DEVICE_TYPE_LE || dev.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                            state = BluetoothState.CONNECTING;
                            if (connectionListener != null) connectionListener.onConnecting(dev);
                            stateChangeTime = System.currentTimeMillis();
                            // The device field is not assigned on this path, only gatt.
                            gatt = dev.connectGatt(context, true, gattCallback); // calls onConnectionStateChange()
                            if (gatt == null) {
                                Debugger.w("BPTT", "Failed to connect to device");
                                state = BluetoothState.INITIALIZED;
                            } else {
                                return;
                            }
                        }
                    }
                }
                break;
            }
            case DISCONNECTED: {
                Debugger.i("BPTT", "Attempt reconnect to device " + ((device != null) ? device.getName() : null) + ", addr=" + ((device != null) ? device.getAddress() : null) + ", gatt=" + gatt);
                state = BluetoothState.RECONNECTING;
                stateChangeTime = System.currentTimeMillis();
                // Reuses the existing gatt object. With no gatt, for example after disconnect(),
                // or if connect() will not start, the link is dropped to INITIALIZED.
                if (gatt == null || !gatt.connect()) { // automatically calls onConnectionStateChange()
                    state = BluetoothState.INITIALIZED;
                    Debugger.w("BPTT", "Reconnect failed");
                    if (gatt != null) {
                        gatt.close();
                        gatt = null;
                    }
                    device = null;
                }
                break;
            }
            case CONNECTING:
            case RECONNECTING: {
                // Same 10000 ms timeout as in connect(), but here no listener is told and device
                // is cleared too.
                if (System.currentTimeMillis() - stateChangeTime > 10000) {
                    Debugger.w("BPTT", "Timeout connecting to device " + ((device != null) ? device.getName() : null) + ", addr=" + ((device != null) ? device.getAddress() : null) + ", gatt=" + gatt);
                    state = BluetoothState.INITIALIZED;
                    if (gatt != null) {
                        gatt.close();
                        gatt = null;
                    }
                    device = null;
                }
            }
        }
    }
    
    /**
     * Within the chosen service the characteristic is picked in the fixed order BluPTT, Aina
     * button, Pryme, ESChat. For example, a service listing both the BluPTT and the Pryme
     * characteristic uses BluPTT. If none of the four is found, c stays null, success stays false
     * and the link is closed.
     */
    private void enableNotifications(BluetoothGattService svc) {
        boolean success = false;
        boolean bluPttService = false;
        boolean ainaService = false;
        boolean pryme = false;
        boolean eschatService = false;
        final List<BluetoothGattCharacteristic> chars = svc.getCharacteristics();
        for (int i = 0; i < chars.size(); i++) {
            final BluetoothGattCharacteristic gattChar = chars.get(i);
            final UUID uuid = gattChar.getUuid();
            Debugger.i("BPTT", "Device has Event CharacteristicUUID " + uuid);
            if (uuid.equals(BLUPTT_EVENT_CHARACTERISTIC_UUID)) {
                Debugger.i("BPTT", "found BluPTT characteristic");
                bluPttService = true;
            } else if (uuid.equals(AINA_BUTTON_CHARACTERISTIC_UUID)) {
                Debugger.i("BPTT", "found Aina button status characteristic");
                ainaService = true;
            } else if (uuid.equals(AINA_LED_CHARACTERISTIC_UUID)) {
                // Any exception while reading the device name only means the LED characteristic is
                // not kept; the scan goes on.
                try {
                    final String deviceName = gatt.getDevice() != null ? gatt.getDevice().getName() : null;
                    if (deviceName != null && deviceName.startsWith("APTT")) {
                        Debugger.i("BPTT", "found Aina LED characteristic for VR LED");
                        ainaLedCharacteristic = gattChar;
                    }
                } catch (Exception ex) {
                    // ignore
                }
            } else if (uuid.equals(PRYME_CHARACTERISTIC_UUID)) {
                Debugger.i("BPTT", "found Pryme characteristic");
                pryme = true;
            } else if(uuid.equals(ESCHAT_CHARACTERISTIC_UUID)) {
                Debugger.i("BPTT", "found ESChat characteristic");
                eschatService = true;
            }
        }
        BluetoothGattCharacteristic c = null;
        if (bluPttService) {
            Debugger.i("BPTT", "Set BluPTT notification");
            c = svc.getCharacteristic(BLUPTT_EVENT_CHARACTERISTIC_UUID);
        } else if (ainaService) {
            Debugger.i("BPTT", "Set AINA notification");
            c = svc.getCharacteristic(AINA_BUTTON_CHARACTERISTIC_UUID);
        } else if (pryme) {
            Debugger.i("BPTT", "Set Pryme notification");
            c = svc.getCharacteristic(PRYME_CHARACTERISTIC_UUID);
        } else if(eschatService) {
            Debugger.i("BPTT", "Set ESChat notification");
            c = svc.getCharacteristic(ESCHAT_CHARACTERISTIC_UUID);
        }
        if (c != null) {
            // setCharacteristicNotification only enables local delivery of notifications. The
            // write of ENABLE_NOTIFICATION_VALUE to the characteristic's first descriptor asks the
            // device to send them. With no descriptors, success depends on the first call alone.
            success = gatt.setCharacteristicNotification(c, true);
            final List<BluetoothGattDescriptor> descriptors = c.getDescriptors();
            if (descriptors != null && descriptors.size() > 0) {
                final BluetoothGattDescriptor d = descriptors.get(0);
                Debugger.i("BPTT", "Characteristic descriptor UUID=" + d.getUuid().toString());
                success &= d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                success &= gatt.writeDescriptor(d); // kick off writing notification
            }
        }
        if (!success) {
            Debugger.w("BPTT", "Failed to register for button notification");
            gatt.close();
            gatt = null;
            device = null;
            state = BluetoothState.INITIALIZED;
        } else {
            Debugger.i("BPTT", "Button ready");
            state = BluetoothState.READY;
            if (connectionListener != null) connectionListener.onReady(device);
        }
    }
    
    /**
     * Only the first byte is read. Each call makes at most one state change because the tests form
     * a single else-if chain, and releases are never locked out.
     */
    private void handleCharacteristic(final BluetoothGattCharacteristic chr) {
        if (chr == null) {
            return;
        }
        final UUID uuid = chr.getUuid();
        if (uuid.equals(BLUPTT_EVENT_CHARACTERISTIC_UUID) || uuid.equals(PRYME_CHARACTERISTIC_UUID)) {
            final byte[] val = chr.getValue();
            Debugger.i("BPTT", "GotByte=" + val[0]);
            // For BluPTT and Pryme the byte is a whole value: 1 is a press, 0 is a release, and
            // any other value is ignored. For example, after a release at 1000 ms a press at 1200
            // ms is dropped because 1200 > 1250 is false, and one at 1251 ms is accepted. A
            // dropped press leaves pttPressed false, so the next byte of 1 can still press.
            if (val[0] == 1 && !pttPressed) {
                Debugger.w("BPTT", "Button Pressed");
                final long now = System.currentTimeMillis();
                if (now > lastPttChangeTime + 250)
                {
                    pttPressed = true;
                    lastPttChangeTime = now;
                    if (pttListener != null) {
                        pttListener.buttonPress();
                    }
                } else {
                    Debugger.w("BPTT", "Button locked out " + now + " > " + lastPttChangeTime + " + 250");
                }
            } else if (val[0] == 0 && pttPressed) {
                Debugger.w("BPTT", "Button Released");
                pttPressed = false;
                lastPttChangeTime = System.currentTimeMillis();
                if (pttListener != null) {
                    pttListener.buttonRelease();
                }
            }
        } else if (uuid.equals(AINA_BUTTON_CHARACTERISTIC_UUID)) {
            final byte[] val = chr.getValue();
            Debugger.i("BPTT", "GotByte=" + val[0]);
            
            // Either bit 0x01 or bit 0x04 counts as PTT, and bit 0x02 is emergency. For example,
            // 0x03 arriving while idle only presses PTT. The emergency press follows on the next
            // 0x03, when the PTT tests no longer match. If that first press is locked out, the
            // emergency bit is also skipped for this notification.
            if (!pttPressed && (((val[0] & 0x01) == 0x01) || ((val[0] & 0x04) == 0x04))) {
                Debugger.w("BPTT", "Aina PTT Press");
                final long now = System.currentTimeMillis();
                if (now > lastPttChangeTime + 250) {
                    pttPressed = true;
                    lastPttChangeTime = now;
                    if (pttListener != null) pttListener.buttonPress();
                } else {
                    Debugger.w("BPTT", "Button locked out " + now + " > " + lastPttChangeTime + " + 250");
                }
            } else if (pttPressed && ((val[0] & 0x01) == 0x00) && ((val[0] & 0x04) == 0x00)) {
                Debugger.w("BPTT", "Aina PTT Release");
                pttPressed = false;
                lastPttChangeTime = System.currentTimeMillis();
                if (pttListener != null) pttListener.buttonRelease();
            } else if (!emergencyPressed && ((val[0] & 0x02) == 0x02)) {
                Debugger.w("BPTT", "Aina Emergency Press");
                emergencyPressed = true;
                if (emergencyListener != null) emergencyListener.emergencyButtonPress();
            } else if (emergencyPressed && ((val[0] & 0x02) == 0x00)) {
                Debugger.w("BPTT", "Aina Emergency Release");
                emergencyPressed = false;
                if (emergencyListener != null) emergencyListener.emergencyButtonRelease();
            }
        } else if(uuid.equals(ESCHAT_CHARACTERISTIC_UUID)) {
        	final byte[] val = chr.getValue();
            Debugger.i("BPTT", "GotByte=" + val[0]);
            
            // Bit 0x01 is PTT and bit 0x10 is emergency, with the same one-change-per-notification
            // chain and 250 ms press lockout as the Aina branch.
            if (!pttPressed && ((val[0] & 0x01) == 0x01)) {
                Debugger.w("BPTT", "ESChat PTT Press");
                final long now = System.currentTimeMillis();
                if (now > lastPttChangeTime + 250) {
                    pttPressed = true;
                    lastPttChangeTime = now;
                    if (pttListener != null) pttListener.buttonPress();
                } else {
                    Debugger.w("BPTT", "Button locked out " + now + " > " + lastPttChangeTime + " + 250");
                }
            } else if (pttPressed && ((val[0] & 0x01) == 0x00)) {
                Debugger.w("BPTT", "ESChat PTT Release");
                pttPressed = false;
                lastPttChangeTime = System.currentTimeMillis();
                if (pttListener != null) pttListener.buttonRelease();
            } else if (!emergencyPressed && ((val[0] & 0x10) == 0x10)) {
                Debugger.w("BPTT", "ESChat Emergency Press");
                emergencyPressed = true;
                if (emergencyListener != null) emergencyListener.emergencyButtonPress();
            } else if (emergencyPressed && ((val[0] & 0x10) == 0x00)) {
                Debugger.w("BPTT", "ESChat Emergency Release");
                emergencyPressed = false;
                if (emergencyListener != null) emergencyListener.emergencyButtonRelease();
            }
        }
    }

    // LED support

    private void writeLedValue(final byte[] value) {
        // The write runs 100 ms later on the handler's thread. A refused write closes the link
        // back to INITIALIZED. Any exception, including a null gatt or LED characteristic at run
        // time, is caught and printed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Debugger.i("BPTT",  "write to AINA LED: " + value[0]);
                    ainaLedCharacteristic.setValue(value);
                    if (!gatt.writeCharacteristic(ainaLedCharacteristic)) {
                        Debugger.w("BPTT", "Failed to write Aina LED");
                    gatt.close();
                    gatt = null;
                    device = null;
                    state = BluetoothState.INITIALIZED;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 100L);
    }
}
