/*
 * Keeps an RFCOMM link to a Bluetooth accessory open and streams its bytes to a Handler. A state
 * machine of DISABLED, CONNECTING and CONNECTED objects decides what connect, disconnect and the
 * thread callbacks do. setState tears down what the state being left owns before switching.
 * ConnectThread opens the socket and reports the outcome to whichever state is current.
 * ConnectedThread reads until the stream ends or fails, posting each read as MESSAGE_READ, then
 * reports the loss. Failed attempts and lost links retry after one second, and ten failures in a
 * row return the service to DISABLED.
 */
package com.milalia.eptt.android.common.savox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.ptt.network.DebugLog;
import com.milalia.eptt.jcommon.Debugger;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class SavoxPttService {

    // Serial port service UUID
    private static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private enum State {
        DISABLED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Written by connect and read afresh by each ConnectThread, so a retry uses the most recent
     * address.
     */
    private String deviceAddress = null;
    private String deviceName = "Unknown";

    private final DisabledState disabledState = new DisabledState();
    private final ConnectingState connectingState = new ConnectingState();
    private final ConnectedState connectedState = new ConnectedState();

    /**
     * connect, disconnect and the thread callbacks all delegate to this object, so the same call
     * behaves differently in each state.
     */
    private ConnectionState state = disabledState;

    private final BluetoothAdapter bluetoothAdapter;

    private final Handler handler;

    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    SavoxPttService(Handler inHandler) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        handler = inHandler;
    }

    /**
     * Only DisabledState starts a connection. In CONNECTING or CONNECTED the address is stored and
     * nothing else happens until a later attempt reads it.
     */
    public void connect(String newDeviceAddress) {
        deviceAddress = newDeviceAddress;
        state.connect();
    }

    public void disconnect() {
        state.disconnect();
    }

    /**
     * First releases what the current state owns: leaving DISABLED resets the spin count, leaving
     * CONNECTING cancels the connect thread, and leaving CONNECTED cancels the connected thread.
     * Then it switches. Callers that hand a live socket or thread onward clear the thread field
     * beforehand so it is not cancelled here.
     */
    private synchronized void setState(State newState) {
        switch (state.getState()) {
            case DISABLED:
                connectingState.reset();
                break;
            case CONNECTING:
                if (connectThread != null) {
                    connectThread.cancel();
                    connectThread = null;
                }
                break;
            case CONNECTED:
                if (connectedThread != null) {
                    connectedThread.cancel();
                    connectedThread = null;
                }
                break;
        }

        // Update the system state
        switch (newState) {
            case DISABLED:
                state = disabledState;
                break;
            case CONNECTING:
                state = connectingState;
                break;
            case CONNECTED:
                state = connectedState;
                break;
        }
    }

    private abstract class ConnectionState {

        protected abstract State getState();

        void connect() {
            // do nothing
        }

        void disconnect() {
            setState(State.DISABLED);
        }

        /**
         * Default for every state except CONNECTING. A socket that finishes connecting after a
         * disconnect is closed rather than used.
         */
        void onConnected(BluetoothSocket newSocket) {
            if (newSocket != null) {
                try {
                    newSocket.close();
                } catch (Exception ignored) { }
            }
        }

        void onConnectFailed() {
            // do nothing
        }

        void onConnectionLost() {
            // do nothing
        }
    }

    private final class DisabledState extends ConnectionState {
        @Override
        protected State getState() {
            return State.DISABLED;
        }

        @Override
        void connect() {
            // setState runs before the thread is created, so leaving DISABLED resets the spin
            // count and the new attempt starts from zero.
            setState(State.CONNECTING);
            connectThread = new ConnectThread();
            connectThread.start();
        }
    }

    private final class ConnectingState extends ConnectionState {
        /**
         * Counts failed attempts. It resets when leaving DISABLED and on a successful connect.
         */
        private int spinCount = 0;

        @Override
        protected State getState() {
            return State.CONNECTING;
        }

        void reset() {
            spinCount = 0;
        }

        @Override
        void onConnected(BluetoothSocket newSocket) {
            Debugger.i("SPTTServ", "connected to "+deviceName+" ("+deviceAddress+")");
            spinCount = 0;

            // Cleared before setState so leaving CONNECTING does not cancel the ConnectThread and
            // close the socket that is about to go to ConnectedThread.
            connectThread = null;

            // Update the system state
            setState(State.CONNECTED);

            // Start the thread to manage the connection
            connectedThread = new ConnectedThread(newSocket);
            connectedThread.start();

            // Send the name of the connected device back to the handler
            Message msg = handler.obtainMessage(SavoxPTT.MESSAGE_DEVICE_NAME);
            Bundle bundle = new Bundle();
            bundle.putString(SavoxPTT.DEVICE_NAME, deviceName);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        @Override
        void onConnectFailed() {
            // Runs on the failed ConnectThread, which sleeps one second before starting the next
            // thread. Failures 1 to 9 retry, and the tenth gives up.
            spinCount++;
            Debugger.e("SPTTServ", "Failed to connect to "+deviceName+". Spin="+spinCount);
            if(spinCount < 10) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) { }
                // A disconnect during the sleep moves the state to DISABLED, so no retry is
                // started.
                if(state.getState() == State.CONNECTING) {
                    connectThread = new ConnectThread();
                    connectThread.start();
                }
            }
            else {
                Debugger.e("SPTTServ", "Giving up connecting");
                // Cleared first so setState has no thread to cancel. The next connect call resets
                // the count when it leaves DISABLED.
                connectThread = null;
                setState(State.DISABLED);
            }
        }
    }

    private final class ConnectedState extends ConnectionState {
        @Override
        protected State getState() {
            return State.CONNECTED;
        }

        @Override
        void onConnectionLost() {
            // Retry connecting after the connection was lost
            Debugger.e("SPTTServ", "Connection lost to "+deviceName+". Try again.");
            // Runs on the ending ConnectedThread after it has closed its socket. Clearing the
            // field keeps setState from cancelling it again.
            connectedThread = null;
            setState(State.CONNECTING);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) { }
            if(state.getState() == State.CONNECTING) {
                connectThread = new ConnectThread();
                connectThread.start();
            }
        }
    }

    private class ConnectThread extends Thread {

        private BluetoothSocket socket = null;

        /**
         * Closing the socket from another thread makes a blocking connect fail, which is how
         * setState aborts an attempt in progress.
         */
        void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) { }
        }

        @Override
        public void run() {
            Debugger.i("SPTTServ", "connecting start");
            setName("SavoxConnectThread");

            // Connect to the Savox
            try {
                // Always cancel discovery because it will slow down the connect
                bluetoothAdapter.cancelDiscovery();

                // Get the Savox device (name and address)
                BluetoothDevice dev = bluetoothAdapter.getRemoteDevice(deviceAddress);
                deviceName = dev.getName();

                // Get a BluetoothSocket for a connection with the given BluetoothDevice
                socket = dev.createInsecureRfcommSocketToServiceRecord(SERVICE_UUID);

                // connect blocks until the link is up or fails. Any exception in this block, such
                // as from an invalid address or a missing adapter, is handled as a failed attempt.
                socket.connect();
            } catch (Exception e) {
                Debugger.e("SPTTServ", "Failed to connect to Savox");
                DebugLog.exception(e);
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception ignored) { }

                // Dispatched to the current state, so after a disconnect the DisabledState no-op
                // ends the attempt with no retry.
                state.onConnectFailed();

                return;
            }

            // Connection was established
            state.onConnected(socket);
        }
    }

    private class ConnectedThread extends Thread {
        private BluetoothSocket socket;

        ConnectedThread(BluetoothSocket newSocket) {
            socket = newSocket;
        }

        private InputStream inputStream = null;

        /**
         * Closing the stream and socket makes the blocking read in run throw, which ends the read
         * loop.
         */
        void cancel() {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignored) { }

            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ignored) { }
        }

        @Override
        public void run() {
            // Each read posts a copy of the whole buffer with the bytes past the read zeroed, so a
            // later read does not change what the handler sees.
            byte[] buffer = new byte[1024];

            try {
                inputStream = socket.getInputStream();
            } catch (Exception e) {
                Debugger.e("SPTTServ", "Failed to get socket input stream for Savox");
                DebugLog.exception(e);
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception ignored) {
                }

                // Failing to get the stream is treated like a lost connection, so the reconnect
                // path runs.
                state.onConnectionLost();

                return;
            }

            Debugger.i("SPTTServ", "start connected run loop");

            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    // The loop ends at end of stream or on an IOException, such as one from
                    // cancel closing the socket.
                    int bytes = inputStream.read(buffer);
                    // A negative count means end of stream, after which the link is treated as
                    // lost.
                    if (bytes < 0) {
                        break;
                    }

                    // Send the obtained bytes to the handler
                    Message msg = handler.obtainMessage(SavoxPTT.MESSAGE_READ);
                    Bundle bundle = new Bundle();
                    byte[] data = new byte[buffer.length];
                    System.arraycopy(buffer, 0, data, 0, bytes);
                    bundle.putByteArray(SavoxPTT.MESSAGE_DATA, data);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    DebugLog.exception(e);
                    break;
                }
            }

            try {
                inputStream.close();
            } catch (Exception ignored) { }

            try {
                socket.close();
            } catch (Exception ignored) { }

            // After a disconnect the state is DISABLED and this call does nothing. While still
            // CONNECTED, it starts the reconnect.
            state.onConnectionLost();
        }
    }
}
