package com.evdenor.call;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import app.call.api.CallApiEx;
import app.call.service.HytCallManagerService;
import app.call.status.CallSrvListener;
import app.call.status.ICallSrvApi;

import java.util.ArrayList;

/**
 * Stand-in for the device vendor's third-party call manager service (bound with action
 * com.evdenor.service.3RD_PARTY_CALL_MANAGER_SERVICE in package com.evdenor.call). Keeps the
 * device call, PTT, RSSI, auto-answer and display state, writes the Settings.System keys the
 * client observes and calls registered listeners back through their binders.
 */
public class CallService extends HytCallManagerService.Stub {

    private static final String LISTENER = "com.evdenor.callapi.IHytCallSrvListener";

    private final Context context;
    private final ArrayList<IBinder> listeners = new ArrayList<IBinder>();
    private boolean inCall;
    private boolean ptt;
    private int rssi = -1;
    private int channelKeyCount;
    private boolean autoAnswer;
    private boolean pocCallRunning;
    private int displayState;
    private String pocContact;

    public CallService(Context context) {
        this.context = context;
    }

    /** The device's PTT key: ptt_status 1/0 and the PTT state callback (code 102). */
    public void setPtt(boolean pressed) {
        ptt = pressed;
        put("ptt_status", pressed ? 1 : 0);
        callBack(102, pressed ? 1 : 0);
    }

    /** A device (phone) call starts or ends: phone_status_incall and, on start, code 116. */
    public void setInCall(boolean active) {
        inCall = active;
        put("phone_status_incall", active ? 1 : 0);
        if (active) {
            callBack(116, null);
        }
    }

    /** Narrow-band signal strength: the settings key and code 117. */
    public void setRssi(int value) {
        rssi = value;
        put("HYT_CALL_SEVICE_onNBRssiChange", value);
        callBack(117, value);
    }

    /** Top key state: 0 reset, 1 active, 2 hold, 3 inactive. */
    public void setTopStatus(int status) {
        put("top_status", status);
    }

    /** The channel key: each press changes channel_key_up or channel_key_down. */
    public void channelKey(boolean up) {
        put(up ? "channel_key_up" : "channel_key_down", ++channelKeyCount);
    }

    public boolean isPtt() {
        return ptt;
    }

    public boolean isAutoAnswer() {
        return autoAnswer;
    }

    public boolean isPocCallRunning() {
        return pocCallRunning;
    }

    public int getDisplayState() {
        return displayState;
    }

    public String getPocContact() {
        return pocContact;
    }

    private void put(String key, int value) {
        Settings.System.putInt(context.getContentResolver(), key, value);
    }

    private void callBack(int code, Integer arg) {
        for (IBinder binder : new ArrayList<IBinder>(listeners)) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(LISTENER);
                if (arg != null) {
                    data.writeInt(arg);
                }
                binder.transact(code, data, reply, 0);
            } catch (RemoteException e) {
                listeners.remove(binder);
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

    private boolean add(CallSrvListener listener) {
        if (listener == null || listeners.contains(listener.asBinder())) {
            return false;
        }
        return listeners.add(listener.asBinder());
    }

    private final ICallSrvApi callApi = new ICallSrvApi.Stub() {
        @Override
        public void registerListener(CallSrvListener listener) {
            add(listener);
        }

        @Override
        public void unregisterListener(CallSrvListener listener) {
            if (listener != null) {
                listeners.remove(listener.asBinder());
            }
        }

        @Override
        public void endCall() {
            setInCall(false);
        }

        @Override
        public void clearCalls() {
            setInCall(false);
        }

        @Override
        public boolean isRecording() {
            return inCall;
        }

        @Override
        public int getCallCount() {
            return rssi;
        }

        @Override
        public boolean isCallConnected() {
            return !inCall;
        }

        @Override
        public boolean requestAudioFocus(boolean isNetPriority) {
            return isNetPriority || !inCall;
        }

        @Override
        public boolean isCallActive() {
            return !inCall;
        }

        @Override
        public void setCallOptions(boolean running, boolean z) {
            pocCallRunning = running;
        }

        @Override
        public void dialNumber(String name) {
            pocContact = name;
        }

        @Override
        public void setAutoAnswer(boolean on) {
            autoAnswer = on;
        }

        @Override
        public boolean isCallTypeSupported(int type) {
            return !inCall;
        }

        @Override
        public boolean isEventEnabled(int type) {
            return !inCall;
        }

        @Override
        public void setDisplayState(boolean running, int state) {
            pocCallRunning = running;
            displayState = state;
        }
    };

    private final CallApiEx callApiEx = new CallApiEx.Stub() {
        @Override
        public boolean registerListener(CallSrvListener listener, int binderType, String packageName) {
            return add(listener);
        }

        @Override
        public void setPocCallingContact(String id, String name, int type) {
            pocContact = name;
        }
    };

    @Override
    public ICallSrvApi getCallApi() {
        return callApi;
    }

    @Override
    public CallApiEx getCallApiEx() {
        return callApiEx;
    }
}
