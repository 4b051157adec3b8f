/*
 * Routes voice audio to a Bluetooth headset over SCO while tracking two things: what the caller
 * wants (desiredState) and how far the SCO link has got (connectionState). init() gets the system
 * audio service and the default adapter, asks for the headset profile proxy, registers for the
 * SCO, ACL, audio-state and profile-connection broadcasts, and runs a first scan. The proxy
 * arrives later in onServiceConnected, which scans again for a connected headset. connect() saves
 * the audio mode, switches to communication mode and starts SCO, with a connect timer bounding the
 * wait; SCO and profile broadcasts then move the state forward and notify the AudioListener. If an
 * attempt times out or the link drops while a connection is still wanted, a one-second reconnect
 * timer retries, and later retries get a longer connect timeout, capped at 8000 ms.
 */
package com.milalia.eptt.android.common.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import app.ptt.network.TimerService;

import com.milalia.eptt.jcommon.Debugger;

import java.util.Set;

/**
 * Serves as the receiver for all five intent filters and as the service listener passed to
 * getProfileProxy, so broadcasts, proxy callbacks and timer expiries all read and change the same
 * fields below.
 */
public class BluetoothHeadsetManager extends BroadcastReceiver implements BluetoothProfile.ServiceListener {

    private AudioManager audioManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothHeadset headset = null;
    /**
     * True once the headset proxy lists a connected device or a broadcast reports an audio-class
     * device or an SCO connection; cleared on connect timeout, service loss, a failed rescan and
     * quit; changes are reported through onAvailabilityChanged.
     */
    private boolean headsetAvailable = false;
    private AudioListener listener = null;
    private TimerService scheduler;
    private TimerService.TimerTask2 connectTimer;
    private TimerService.TimerTask2 reconnectTimer;
    /**
     * -1 means no mode is saved. connect() saves the current mode only when none is saved, so
     * repeated connects keep the first value, and every restore path sets it back to -1.
     */
    private int savedAudioMode = -1;
    private Context context;
    /**
     * Set to CONNECTED by connect() and to DISCONNECTED by disconnect(); timers and broadcast
     * handlers check it to decide whether to retry or to tear a link down.
     */
    private DesiredState desiredState = DesiredState.DISCONNECTED;
    /**
     * PRE_CONNECTING after connect() starts SCO, CONNECTING after the first SCO-disconnected
     * report, CONNECTED on an SCO-connected report, DISCONNECTING while waiting for SCO to go down
     * or after a connect timeout.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;

    /**
     * Counts reconnect-timer retries since the last fresh connect request and scales the connect
     * timeout in startConnectTimer.
     */
    private int reconnectAttempts = 0;

    private IntentFilter scoStateFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    private IntentFilter aclConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
    private IntentFilter aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    private IntentFilter audioStateFilter = new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
    private IntentFilter connectionStateFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

    enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        PRE_CONNECTING
    }

    enum DesiredState {
        DISCONNECTED,
        CONNECTED
    }

    public interface AudioListener {
        void onAvailabilityChanged(boolean available);
        void onAudioConnected();
        void onAudioDisconnected();
        void onHeadsetConnected(String address, String name);
        void onHeadsetDisconnected(String address);
    }

    public BluetoothHeadsetManager(Context context, TimerService scheduler) {
        super();
        Debugger.i("BT", "construct this=" + this);
        this.context = context;
        this.scheduler = scheduler;
    }

    /**
     * Schedules one retry 1000 ms later. If a retry is already pending, it does nothing, so
     * overlapping failures do not stack retries.
     */
    private void startReconnectTimer() {
        Debugger.i("BT", "startReconnectTimer: " + connectTimer);
        if (reconnectTimer == null) {
            reconnectTimer = new TimerService.TimerTask2() {
                @Override
                public void expired() {
                    Debugger.i("BT", "reconnectTimerExpired, desiredState=" + desiredState);
                    if (desiredState == DesiredState.CONNECTED) {
                        // Raising the count makes the next connect timeout longer; for example, on
                        // the third retry the count becomes 3 and startConnectTimer waits 6000 ms.
                        reconnectAttempts++;
                        // Cleared before connect() runs so that a further failure inside it can
                        // schedule a new retry.
                        reconnectTimer = null;

                        if (headset == null && bluetoothAdapter != null) {
                            Debugger.w("BT", "bluetoothHeadset is null. Try to re get it");
                            // The proxy comes back through onServiceConnected, which calls
                            // connect() itself if a headset is found and a connection is still
                            // wanted.
                            bluetoothAdapter.getProfileProxy(context, BluetoothHeadsetManager.this, BluetoothProfile.HEADSET);
                        }

                        if (!headsetAvailable) {
                            // Returning here leaves no timer pending. Retries resume only when a
                            // profile-connected broadcast or onServiceConnected finds a headset
                            // and calls connect().
                            if (!scanBluetooth(false)) {
                                Debugger.i("BT", "bluetooth not available. stop trying until a device connects");
                                return;
                            }
                        }
                        connect();
                    }
                }
            };
            scheduler.schedule(reconnectTimer, 1000L);
        }
    }

    private void stopConnectTimer() {
        Debugger.i("BT", "stopConnectTimer: " + connectTimer);
        // Drops the reference so that the next startConnectTimer builds and schedules a new task.
        if (connectTimer != null) {
            scheduler.isScheduled(connectTimer);
            connectTimer = null;
        }
    }

    private void stopReconnectTimer() {
        Debugger.i("BT", "stopReconnectTimer: " + connectTimer);
        if (reconnectTimer != null) {
            scheduler.isScheduled(reconnectTimer);
            reconnectTimer = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only SCO updates and profile-connection changes alter state; audio-state and ACL
        // broadcasts are only logged.
        final String action = intent.getAction();

        if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            onScoAudioStateUpdated(intent);
        } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            int prevState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
            Debugger.i("BT", "Audio state change for " + (device != null ? device.getName() : "null") + ": " +
                    audioStateToString(prevState) + " -> " +
                    audioStateToString(state));
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            onConnectionStateChanged(intent);
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Debugger.i("BT", "bluetooth acl connect: " + (device != null ? device.getName() : "null"));
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Debugger.i("BT", "bluetooth acl disconnect: " + (device != null ? device.getName() : "null"));
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (profile == BluetoothHeadset.HEADSET) {
            BluetoothHeadset newHeadset;

            if (bluetoothAdapter != null && headset != null) {
                // This should only ever happen when the last service was not released
                // for whatever reason
                Debugger.w("BT", "Release old headset proxy");
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            }

            // Stores the new proxy so scanForConnectedHeadset and getConnectedHeadsetName can
            // query connected devices.
            newHeadset = (BluetoothHeadset) proxy;
            headset = newHeadset;
            // Tracking restarts from DISCONNECTED with the new proxy, so a following connect()
            // takes the full start path instead of treating an old attempt as active.
            connectionState = ConnectionState.DISCONNECTED;

            // Passing true makes the scan report the first connected device through
            // onHeadsetConnected before availability is announced.
            boolean isAvailable = scanForConnectedHeadset(true);
            boolean changed = headsetAvailable != isAvailable;
            headsetAvailable = isAvailable;
            Debugger.i("BT", "onServiceConnected: " + headsetAvailable);
            if (changed) {
                if (listener != null) {
                    listener.onAvailabilityChanged(headsetAvailable);
                }
            }

            // Serves a connect() that was requested before the proxy existed; that call could not
            // start SCO because no headset was available yet.
            if (headsetAvailable && desiredState == DesiredState.CONNECTED) {
                connect();
            }
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        if (profile == BluetoothHeadset.HEADSET) {
            // Ensure the service is disconnected
            Debugger.i("BT", "onServiceDisconnected");

            // SCO is stopped only in the states where connect() may have started it.
            if (connectionState == ConnectionState.PRE_CONNECTING || connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.CONNECTED) {
                try { audioManager.stopBluetoothSco();
                } catch (Exception e) { e.printStackTrace(); }
            }

            if (bluetoothAdapter != null && headset != null) {
                Debugger.w("BT", "Release headset proxy");
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            }
            headset = null;
            boolean hadAvailability = headsetAvailable;
            headsetAvailable = false;
            connectionState = ConnectionState.DISCONNECTED;
            if (hadAvailability) {
                if (listener != null) {
                    listener.onAvailabilityChanged(headsetAvailable);
                }
            }

            // register again for connect/disconnect profile commands
            if (bluetoothAdapter != null) {
                // Requests a fresh proxy so that onServiceConnected runs again when the headset
                // service comes back.
                bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
            }
        }
    }

    /**
     * Scans for paired headsets
     */
    private void scanForPairedHeadsets() {

        // Only logs each bonded device and whether its class advertises the audio service; it
        // changes no field and plays no part in availability.
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            if(pairedDevices != null) {
                // iterate over the paired devices
                for (BluetoothDevice device : pairedDevices) {
                    if (device != null) {
                        // log whether the device offers the audio service
                        String deviceName = device.getName();

                        boolean bluetoothClass = false;
                        BluetoothClass btClass = device.getBluetoothClass();
                        if (btClass != null && btClass.hasService(BluetoothClass.Service.AUDIO))
                        {
                            bluetoothClass = true;
                        }
                        Debugger.i("BT", "scanForPairedBluetoothHeadsets: " + (deviceName != null ? deviceName : "(null)") + ": hasService=" + bluetoothClass);
                    }
                }
            }
        }
    }

    /**
     * Watchdog over one connect attempt; does nothing if a watchdog is already pending.
     */
    private void startConnectTimer() {
        Debugger.i("BT", "startConnectTimer: " + connectTimer);
        if (connectTimer == null) {
            // 0 or 1 attempts give 2000 ms, 2 give 4000, 3 give 6000, 4 give 8000, and 5 would
            // give 10000 but is capped to 8000 below.
            long timeout = reconnectAttempts == 0 ? 2000: 2000L * reconnectAttempts;
            if(timeout > 8000) {
                timeout = 8000;
            }
            connectTimer = new TimerService.TimerTask2() {
                @Override
                public void expired() {
                    Debugger.i("BT", "connectTimerExpired, state=" + connectionState);
                    // In states where SCO may have been started, it is stopped so the attempt is
                    // abandoned before a retry begins.
                    if (connectionState == ConnectionState.PRE_CONNECTING || connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.CONNECTED) {
                        try { audioManager.stopBluetoothSco();

                            if(bluetoothAdapter != null) {
                                bluetoothAdapter.cancelDiscovery();
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    }

                    try {
                        if (bluetoothAdapter != null) {
                            bluetoothAdapter.cancelDiscovery();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // DISCONNECTING rather than DISCONNECTED, so a late SCO-connected report is
                    // still taken as a connection when one is wanted, and a late SCO-disconnected
                    // report still runs the teardown branch in onScoAudioStateUpdated.
                    connectionState = ConnectionState.DISCONNECTING;

                    boolean wasAvailable = headsetAvailable;
                    // Clearing availability makes the reconnect timer rescan before it calls
                    // connect() again.
                    headsetAvailable = false;

                    // Cleared before the listener and reconnect steps so a connect() triggered
                    // from them can start a fresh watchdog.
                    connectTimer = null;

                    if (wasAvailable && listener != null) {
                        listener.onAvailabilityChanged(headsetAvailable);
                    }

                    if (desiredState == DesiredState.CONNECTED) {
                        startReconnectTimer();
                    }
                }
            };
            scheduler.schedule(connectTimer, timeout);
        }
    }

    public String getConnectedHeadsetName() {
        // Returns the literal string "null" when there is no proxy, no connected device, or the
        // first device has no name; only the first listed device is examined because of the break.
        String name = "null";
        if (headset != null) {
            for (BluetoothDevice device : headset.getConnectedDevices()) {

                if (device != null && device.getName() != null) {
                    name = device.getName();
                }
                break;
            }
        }
        return name;
    }

    // initialize the bluetooth manager and register for sco intents
    public void init() {
        Debugger.i("BT", "init this=" + this);

        // audioManager is set only here, so init() must run before connect(), disconnect(),
        // isReady() or quit().
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // register for connect/disconnect profile commands

        if (bluetoothAdapter != null) {
            Debugger.i("BT", "BluetoothAdapter state: " + bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET));
            // The proxy is delivered asynchronously to onServiceConnected; headset stays null
            // until then.
            bluetoothAdapter.getProfileProxy(this.context, this, BluetoothProfile.HEADSET);
        }

        // listen for interesting new headset sco events
        try {
            // Each filter is registered separately on the same receiver and onReceive tells them
            // apart by action; an exception skips the registrations that follow it.
            context.registerReceiver(this, scoStateFilter);
            context.registerReceiver(this, aclConnectedFilter);
            context.registerReceiver(this, aclDisconnectedFilter);
            context.registerReceiver(this, audioStateFilter);
            context.registerReceiver(this, connectionStateFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The proxy may not have arrived yet, so this scan can report no headset;
        // onServiceConnected scans again when it does arrive.
        scanAndConnect();
    }

    // returns if a BT headset is available
    public boolean isAvailable() {
        return headsetAvailable;
    }

    // returns if BT SCO is ready
    public boolean isReady() {
        Debugger.i("BT", "isReady, SCO=" + audioManager.isBluetoothScoOn() + ", state=" + connectionState);
        // Needs both the platform SCO flag and an SCO-connected report seen here; for example, SCO
        // on while still PRE_CONNECTING gives false.
        return (audioManager.isBluetoothScoOn() && connectionState == ConnectionState.CONNECTED);
    }

    // shuts down the bluetooth manager and unregisters intent
    public void quit() {
        Debugger.i("BT", "quit");
        // The receiver is unregistered right after this, so the SCO-disconnected report that
        // disconnect() relies on may not be handled; that is why the state is forced to
        // DISCONNECTED at the end.
        disconnect();

        // stop listening for intents
        try {
            // One call removes this receiver for every filter it was registered with.
            context.unregisterReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // release the bluetoothHeadsetProxy
        if (bluetoothAdapter != null && headset != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }
        headset = null;

        headsetAvailable = false;
        connectionState = ConnectionState.DISCONNECTED;
    }

    // scan for a bluetooth headset and report its availability
    public boolean scanAndConnect() {
        // Only scans, with reporting of the connected device; starting SCO is left to connect().
        // Returns the updated availability.
        return scanBluetooth(true);
    }

    // disconnect bluetooth connection and reset audio output to earpiece or speaker
    public void disconnect() {
        Debugger.i("BT", "disconnect state=" + connectionState + ", oldMode=" + savedAudioMode);

        // Cleared first so that an SCO-connected report arriving later makes
        // onScoAudioStateUpdated call disconnect() again.
        desiredState = DesiredState.DISCONNECTED;

        stopConnectTimer();
        stopReconnectTimer();

        // Only the saved audio mode is restored in these states; the timers above are still
        // stopped and the desired state still cleared.
        if (connectionState == ConnectionState.DISCONNECTING || connectionState == ConnectionState.DISCONNECTED) {
            Debugger.i("BT", "in state " + connectionState + " in disconnect");
            try {
                // The mode is restored only if one was saved and it differs from the current mode.
                if (savedAudioMode != -1 && savedAudioMode != audioManager.getMode()) {
                    audioManager.setMode(savedAudioMode);
                }
                savedAudioMode = -1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // When the SCO-disconnected report arrives, onScoAudioStateUpdated treats
            // DISCONNECTING as previously connected, fires onAudioDisconnected and sets
            // DISCONNECTED.
            connectionState = ConnectionState.DISCONNECTING;
            // stop bluetooth sco connection
            try {
                // audio restore
                if (savedAudioMode != -1 && savedAudioMode != audioManager.getMode()) {
                    audioManager.setMode(savedAudioMode);
                }
                savedAudioMode = -1;
                audioManager.stopBluetoothSco();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // note that we will get a SCO_AUDIO_STATE_DISCONNECTED
            // intent that changes the state to DISCONNECTED
        }
    }

    // Internal bluetooth functionality
    private boolean scanBluetooth(boolean skipProviderCheck) {
        Debugger.i("BT", "scanBluetooth");
        // Updates availability and notifies only when the value changes; the parameter is passed
        // on as firstCheck, which controls onHeadsetConnected reporting.
        scanForPairedHeadsets();
        boolean isAvailable = scanForConnectedHeadset(skipProviderCheck);
        boolean changed = headsetAvailable != isAvailable;
        headsetAvailable = isAvailable;
        if (changed && listener != null) {
            listener.onAvailabilityChanged(headsetAvailable);
        }
        return headsetAvailable;
    }

    private String scoStateToString(int scoState){
        // Labels for log output only; unknown values keep their number.
        switch(scoState){
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:    return "SCO_CONNECTED";
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:   return "SCO_CONNECTING";
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED: return "SCO_DISCONNECTED";
            default:                                        return "SCO_UNKNOWN(" + scoState + ")";
        }
    }

    public void setListener(AudioListener listener) {
        this.listener = listener;
    }

    // Connect to bluetooth headset
    public void connect() {
        // Sets the desired state, then takes one of three paths by connectionState: repair a
        // CONNECTED state that has no SCO, report again if an attempt is active, or start SCO from
        // DISCONNECTED or DISCONNECTING when a headset is available.
        Debugger.i("BT", "connect: BT.this="+ this + ", available=" + headsetAvailable + ", state=" + connectionState  + ", desiredState=" + desiredState + ", isBluetoothScoOn=" + audioManager.isBluetoothScoOn());

        if (desiredState != DesiredState.CONNECTED) {
            // Reset only on a fresh request; retries from the reconnect timer arrive with
            // CONNECTED already desired, so the count keeps growing.
            reconnectAttempts = 0;
            desiredState = DesiredState.CONNECTED;
        }

        // The state says CONNECTED but the platform reports SCO off, so the link is torn down and
        // retried.
        if (connectionState == ConnectionState.CONNECTED && !audioManager.isBluetoothScoOn()) {
            Debugger.w("BT", "We think we're connected but we ain't. Reconnect");
            stopConnectTimer();
            stopReconnectTimer();
            connectionState = ConnectionState.DISCONNECTING;

            try {
                // audio restore
                if (savedAudioMode != -1 && savedAudioMode != audioManager.getMode()) {
                    audioManager.setMode(savedAudioMode);
                }
                savedAudioMode = -1;

                audioManager.stopBluetoothSco();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // After one second the reconnect timer calls connect() again; the state is then
            // DISCONNECTING, which takes the start path.
            startReconnectTimer();
            return;
        }

        // No new attempt is made while one is in progress or established; only an established link
        // with SCO on re-fires onAudioConnected.
        if (connectionState == ConnectionState.PRE_CONNECTING || connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.CONNECTED) {
            Debugger.i("BT", "in state " + connectionState + " in connect " + listener);

            // already connected: resend the connect indication
            if ((connectionState == ConnectionState.CONNECTED) && audioManager.isBluetoothScoOn()) {
                if (listener != null) {
                    Debugger.i("BT", "connect audioConnected");
                    listener.onAudioConnected();
                }
            }

        } else {
            if (headset == null && bluetoothAdapter != null) {
                Debugger.w("BT", "bluetoothHeadset is null. Try to re get it");
                bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
            }

            // With no headset available nothing more happens. desiredState stays CONNECTED, so
            // onServiceConnected or a profile-connected broadcast calls connect() later.
            if (headsetAvailable) {
                // PRE_CONNECTING tells onScoAudioStateUpdated to take the first SCO-disconnected
                // report as part of start-up rather than as a failure.
                connectionState = ConnectionState.PRE_CONNECTING;
                // Any pending retry is dropped because this attempt now has its own watchdog.
                stopReconnectTimer();
                startConnectTimer();

                bluetoothAdapter.cancelDiscovery();

                // Saves only when nothing is saved, so the mode from before the first connect is
                // the one restored.
                if (savedAudioMode < 0) {
                    savedAudioMode = audioManager.getMode();
                }
                if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
                // SCO is already up, so the state goes straight to CONNECTED without waiting for a
                // broadcast.
                if (audioManager.isBluetoothScoOn()) {
                    // SCO is already on, so treat the headset as connected
                    stopConnectTimer();
                    connectionState = ConnectionState.CONNECTED;
                    if (listener != null) {
                        listener.onAudioConnected();
                    }
                } else {
                    // register again for ACTION_SCO_AUDIO_STATE_UPDATED messages
                    try {
                        context.registerReceiver(this, scoStateFilter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // start bluetooth sco channel
                audioManager.startBluetoothSco();
            }
        }
    }

    // Scan for connected bluetooth headset
    private boolean scanForConnectedHeadset(boolean firstCheck) {

        // Returns true at the first device the proxy lists as connected; with firstCheck, only
        // that device is reported. Returns false when there is no proxy or the list is empty.
        if (headset != null) {
            for (BluetoothDevice device : headset.getConnectedDevices()) {
                Debugger.i("BT", "scanForConnectedBluetoothHeadset: " + device.getName());
                if (firstCheck && listener != null) {
                    listener.onHeadsetConnected(device.getAddress(), device.getName());
                }
                return true;
            }
        } else {
            Debugger.i("BT", "bluetoothHeadset is null");
        }
        return false;
    }



    private void onScoAudioStateUpdated(Intent intent) {
        // Events other than SCO updates, and null intents, are ignored.
        if (intent != null && AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
            int scoAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            int scoAudioPrevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
            Debugger.i("BT", "SCO Audio SCO state updated: " + scoStateToString(scoAudioPrevState) + " -> " + scoStateToString(scoAudioState));
            Debugger.i("BT", "BT.this="+ this + ", avail=" + headsetAvailable + ", state=" + connectionState  + ", desiredState=" + desiredState);

            if (scoAudioState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                Debugger.i("BT", "SCO bluetooth audio sco connected: " + audioManager.isBluetoothScoOn());

                // SCO came up while the state said it was down but a connection is wanted, for
                // example after the connect timer set DISCONNECTING; the headset is marked
                // available and SCO is started again.
                if ((connectionState == ConnectionState.DISCONNECTING || connectionState == ConnectionState.DISCONNECTED) && desiredState == DesiredState.CONNECTED) {
                    // Device connected but connect not called
                    boolean changed = false;
                    if (!headsetAvailable) {
                        headsetAvailable = true;
                        changed = true;
                    }

                    if (changed && listener != null) {
                        listener.onAvailabilityChanged(true);
                    }

                    audioManager.startBluetoothSco();
                }

                // Any SCO-connected report ends the attempt: both timers are dropped and the
                // listener is told.
                connectionState = ConnectionState.CONNECTED;

                stopConnectTimer();
                stopReconnectTimer();

                if (listener != null) {
                    listener.onAudioConnected();
                }

                // If the caller had already asked to disconnect, the listener still hears
                // onAudioConnected first; disconnect() then moves CONNECTED to DISCONNECTING and
                // stops SCO.
                if (desiredState == DesiredState.DISCONNECTED) {
                    Debugger.i("BT", "Got connected but want to be disconnected");
                    disconnect();
                }

            } else if (scoAudioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && connectionState != ConnectionState.DISCONNECTED) {
                // Reached only when the state is not already DISCONNECTED, so repeated reports do
                // not notify again.
                Debugger.i("BT", "SCO bluetooth audio sco disconnected");

                if (connectionState == ConnectionState.PRE_CONNECTING) {
                    // a disconnected report while pre-connecting moves on to CONNECTING
                    connectionState = ConnectionState.CONNECTING;
                } else {
                    // Rescans because another headset may still be connected.
                    boolean isAvailable = scanForConnectedHeadset(false);
                    boolean changed = (headsetAvailable != isAvailable);
                    // DISCONNECTING counts as connected so that a teardown begun by disconnect()
                    // still ends with onAudioDisconnected.
                    boolean wasConnected = (connectionState == ConnectionState.CONNECTED
                            || connectionState == ConnectionState.DISCONNECTING);

                    headsetAvailable = isAvailable;

                    // PRE_CONNECTING cannot reach here, and DISCONNECTING has already had SCO
                    // stopped.
                    if (connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.CONNECTED) {
                        try {
                            audioManager.stopBluetoothSco();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    stopConnectTimer();

                    connectionState = ConnectionState.DISCONNECTED;

                    if (listener != null && wasConnected) {
                        listener.onAudioDisconnected();
                    }

                    if (changed && listener != null) {
                        listener.onAvailabilityChanged(headsetAvailable);
                    }

                    // Retries only if a headset is still there and a connection is still wanted.
                    if (headsetAvailable && desiredState == DesiredState.CONNECTED) {
                        startReconnectTimer();
                    }
                }
            }
        }
    }

    private void onConnectionStateChanged(Intent intent){
        // Handles profile connect and disconnect for any device; other profile states are only
        // logged.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
        int prevState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
        Debugger.i("BT", "Connection state change for " + (device != null ? device.getName() : "null") + ": " +
                profileStateToString(prevState) + " -> " +
                profileStateToString(state));
        Debugger.i("BT", "BT.this="+ this + ", avail=" + headsetAvailable + ", state=" + connectionState  + ", desiredState=" + desiredState);

        if (state == BluetoothProfile.STATE_CONNECTED) {
            Debugger.i("BT", "bluetooth connect: " + (device != null ? device.getName() : "null"));

            if (headset == null && bluetoothAdapter != null) {
                Debugger.w("BT", "bluetoothHeadset is null. Try to re get it");
                bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
            }

            // Only devices whose class advertises the audio service count as headsets; others only
            // trigger the proxy request above.
            if (device != null && device.getBluetoothClass() != null && device.getBluetoothClass().hasService(BluetoothClass.Service.AUDIO)) {
                boolean changed = !headsetAvailable;
                headsetAvailable = true;

                if (changed && listener != null) {
                    listener.onAvailabilityChanged(headsetAvailable);
                }

                if (listener != null) {
                    listener.onHeadsetConnected(device.getAddress(), device.getName());
                }

                // Also serves a connect() that found no headset earlier and has been waiting
                // since.
                if (desiredState == DesiredState.CONNECTED) {
                    connect();
                }
            }
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            // Rescans because another headset may still be connected after this one left.
            boolean isAvailable = scanForConnectedHeadset(false);
            boolean changed = (headsetAvailable != isAvailable);
            boolean wasConnected = (connectionState == ConnectionState.CONNECTED
                || connectionState == ConnectionState.DISCONNECTING);

            headsetAvailable = isAvailable;

            // SCO is stopped in every state where connect() may have started it.
            if (connectionState == ConnectionState.PRE_CONNECTING || connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.CONNECTED) {
                try {
                    audioManager.stopBluetoothSco();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            stopConnectTimer();
            connectionState = ConnectionState.DISCONNECTED;

            // The listener hears about the disconnect only for an audio-class device and only if a
            // link was up or being torn down.
            if (device != null && device.getBluetoothClass() != null && device.getBluetoothClass().hasService(BluetoothClass.Service.AUDIO)) {
                if (listener != null && wasConnected) {
                    listener.onAudioDisconnected();
                    listener.onHeadsetDisconnected(device.getAddress());
                }
            }

            if (changed && listener != null) {
                listener.onAvailabilityChanged(headsetAvailable);
            }

            // Retries only when a link was lost, another headset remains, and a connection is
            // still wanted.
            if (wasConnected && headsetAvailable && desiredState == DesiredState.CONNECTED) {
                startReconnectTimer();
            }
        }
    }

    private String profileStateToString(int profileState){
        // Labels for log output only; unknown values keep their number.
        switch(profileState){
            case BluetoothProfile.STATE_CONNECTED:      return "BP_CONNECTED";
            case BluetoothProfile.STATE_CONNECTING:     return "BP_CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED:   return "BP_DISCONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:  return "BP_DISCONNECTING";
            default:                                    return "BP_UNKNOWN(" + profileState + ")";
        }
    }

    private String audioStateToString(int audioState){
        // Labels for log output only; unknown values keep their number.
        switch(audioState){
            case BluetoothHeadset.STATE_AUDIO_CONNECTED:       return "AS_CONNECTED";
            case BluetoothHeadset.STATE_AUDIO_CONNECTING:      return "AS_CONNECTING";
            case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:    return "AS_DISCONNECTED";
            default:                                           return "AS_UNKNOWN(" + audioState + ")";
        }
    }
}
