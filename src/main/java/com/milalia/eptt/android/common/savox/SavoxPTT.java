/*
 * Bridges a Savox Bluetooth accessory to the app's PTT and emergency listeners. start creates a
 * SavoxPttService once, handing it the MessageHandler, and asks it to connect to the given
 * address. stop disconnects but keeps the service for a later start. The service posts raw reads
 * and the connected device name as Messages. MessageHandler matches fixed byte positions in each
 * read against press and release frames and calls the registered listeners, keeping press state so
 * repeated frames give one callback. Emergency-action and other-event registrations are ignored.
 */
package com.milalia.eptt.android.common.savox;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.ptt.network.DebugLog;
import com.milalia.eptt.android.common.ChannelKey;
import com.milalia.eptt.android.common.ExternalPttButton;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.jcommon.Debugger;

public class SavoxPTT implements ExternalPttButton {

    private static final String TAG = "SPTT";

    // Message types sent from the SavoxPttService Handler
    static final int MESSAGE_READ = 1;
    /**
     * Package-visible so SavoxPttService can tag and fill its Messages; the what codes and bundle
     * keys must match on both sides.
     */
    static final int MESSAGE_DEVICE_NAME = 2;

    // Key strings in the Handler Message
    static final String DEVICE_NAME = "device_name";
    static final String MESSAGE_DATA = "mesg_data";

    private String mConnectedDeviceName = null;

    private SavoxPttService mPTTService = null;

    /**
     * Handler() with no arguments binds to the Looper of the thread that constructs SavoxPTT.
     * handleMessage and every listener callback therefore run on that thread, and that thread must
     * have a Looper.
     */
    private final MessageHandler mHandler = new MessageHandler(this);

    private Context context = null;

    private GenericPttButton.PttListener pttListener = null;
    private GenericPttButton.EmergencyListener emergencyListener = null;
    private ChannelKey.ChannelKeyListener channelKeyListener = null;

    private final BluetoothAdapter mBluetoothAdapter;

    public SavoxPTT() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter is only logged here; start still creates the service but returns
        // before connecting.
        if (mBluetoothAdapter == null) {
            Debugger.e(TAG, "Bluetooth is not available");
        }
    }

    @Override
    public void registerPttListener(GenericPttButton.PttListener listener) {
        pttListener = listener;
    }

    @Override
    public void registerEmergencyListener(GenericPttButton.EmergencyListener listener) {
        emergencyListener = listener;
    }

    @Override
    public void registerEmergencyActionListener(GenericPttButton.EmergencyActionListener listener) {
        // Not supported
    }

    public void registerOtherEventListener(GenericPttButton.OtherEventListener listener) {
        // Not supported
    }

    @Override
    public void setContext(Context ctx) {
        context = ctx;
    }

    @Override
    public boolean isDeviceSupported(String deviceName) {
        // always try to support
        return true;
    }

    /**
     * Start the Savox PTT service.
     */
    @Override
    public void start(String deviceAddress) {

        if(context == null) {
            Debugger.e(TAG, "No context!");
            return;
        }

        // The service is built once and reused across stop and start, so repeated start calls
        // share one service.
        if(mPTTService == null) {
            Debugger.i(TAG, "Create Savox PTT service");
            mPTTService = new SavoxPttService(mHandler);
        }

        if(mBluetoothAdapter == null) {
            return;
        }

        // The service acts on connect only when it is disabled. A start while it is connecting or
        // connected just records the address for its later attempts.
        mPTTService.connect(deviceAddress);
    }

    /**
     * Stop the Savox PTT service.
     */
    @Override
    public void stop() {
        // Before the first start there is no service, so stop does nothing.
        if(mPTTService != null) {
            Debugger.i(TAG, "Stop Savox PTT Service");
            mPTTService.disconnect();
        }
    }

    @Override
    public boolean hasPttButton() {
        return true;
    }

    @Override
    public boolean hasEmergencyButton() {
        return true;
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

    private static final class MessageHandler extends Handler {

        private final SavoxPTT owner;
        /**
         * Press state for PTT and emergency. A press is reported only when not already pressed,
         * and a release only when pressed. Repeated identical frames therefore give a single
         * callback, and a release with no prior press is dropped.
         */
        private boolean pttPressed = false;
        private boolean emergencyPressed = false;

        MessageHandler(SavoxPTT outter) {
            super();
            owner = outter;
        }

        /**
         * @param msg The handler message including the data.
         */
        @Override
        public void handleMessage(Message msg) {

            // Message codes other than the two defined above are ignored.
            switch (msg.what) {
                case MESSAGE_READ:
                    byte[] buffer = msg.getData().getByteArray(MESSAGE_DATA);
                    if(buffer == null) {
                        break;
                    }
                    // Logging is limited to the first 8 bytes; the matching below still reads the
                    // full buffer.
                    int i = buffer.length;
                    if(i > 8) {
                        i = 8;
                    }
                    Debugger.i(TAG, "PTT data=" + DebugLog.hexDump(buffer, 0, i));
                    // ^[=P^M == press
                    // ^[=R^M == release
                    // ^[SP^M == press
                    // ^[SR^M == release
                    // ^E=P^M == Emergency Press
                    // ^E=R^M == Emergency Release
                    if(owner.pttListener != null) {
                        // Only fixed byte positions 4 to 6 are tested, matching the frame layouts
                        // listed above. The service always sends a 1024-byte copy of its read
                        // buffer, so these indexes are within bounds. Bytes beyond the current read
                        // are zero.
                        if((((buffer[4] == 61) && (buffer[5] == 80)) ||
                                ((buffer[4] == 83) && (buffer[6] == 80))) &&
                                !pttPressed) {
                            // Reached while not already pressed, for a frame with '=' (61) at
                            // index 4 and 'P' (80) at 5, or with 'S' (83) at index 4 and 'P' at 6.
                            pttPressed = true;
                            owner.pttListener.buttonPress();
                        }
                        else if((((buffer[4] == 61) && (buffer[5] == 82)) ||
                                ((buffer[4] == 83) && (buffer[6] == 82))) &&
                                pttPressed) {
                            // Mirrors the press test with 'R' (82) in place of 'P', and fires only
                            // after a reported press.
                            pttPressed = false;
                            owner.pttListener.buttonRelease();
                        }
                    }

                    // Emergency to ALL
                    // ^[EA=P^M
                    // ^[EA=R^M
                    // Emergency to selected
                    // ^[EM=P^M
                    // ^[EM=R^M
                    // Emergency to channel/group
                    // ^[EC=P^M
                    // ^[EC=R^M
                    if(owner.emergencyListener != null) {
                        // An emergency frame has 'E' (69) at index 4, or 'E' at index 1 with '='
                        // (61) at index 5. It then needs 'P' (80) at index 6 for press or 'R' (82)
                        // for release. For example, bytes 69 at 4 and 80 at 6 give
                        // emergencyButtonPress unless a press is already active.
                        if((((buffer[4] == 69) || ((buffer[1] == 69) && (buffer[5] == 61))) &&
                                (buffer[6] == 80)) &&
                                !emergencyPressed) {
                            emergencyPressed = true;
                            owner.emergencyListener.emergencyButtonPress();
                        }
                        else if((((buffer[4] == 69) || ((buffer[1] == 69) && (buffer[5] == 61))) &&
                                (buffer[6] == 82)) &&
                                emergencyPressed) {
                            emergencyPressed = false;
                            owner.emergencyListener.emergencyButtonRelease();
                        }
                    }

                    // Channel/Group keys
                    if(owner.channelKeyListener != null) {
                        // ^[B1^MP == Release
                        // ^[B2^MP == Press
                        if((buffer[4] == 66) && (buffer[5] == 49) && (buffer[7] == 80)) {
                            // Channel keys keep no press state, so every matching frame fires.
                            // Each needs 'B' (66) at index 4 and 'P' (80) at 7; '1' (49) at index
                            // 5 gives onReleased and '2' (50) gives onPressed.
                            owner.channelKeyListener.onReleased();
                        }
                        else if((buffer[4] == 66) && (buffer[5] == 50) && (buffer[7] == 80)) {
                            owner.channelKeyListener.onPressed();
                        }
                    }

                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    owner.mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Debugger.i(TAG, "Connected to " + owner.mConnectedDeviceName);
                    break;
            }
        }

    }

}
