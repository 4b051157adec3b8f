/*
 * Wraps a bound remote call service so an app can receive call, PTT, key and signal events and
 * issue call-state commands. The constructor starts the binding. When the connection arrives, the
 * client fetches two remote interfaces and registers its listener stub with the extended one,
 * falling back to the basic one. It then reports the outcome to the ApiConnectStateListener,
 * re-registers local observers and starts answering ping broadcasts with a pong carrying a
 * per-connection id. Command methods forward to the remote interfaces, print and swallow
 * RemoteException and return a default value; release undoes the binding, the registrations and
 * the receiver.
 */
package app.call.status;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.call.api.CallApiEx;
import app.call.service.HytCallManagerService;
import app.phone.listener.VoipCallListener;
import app.ptt.listener.CallStatusListener;

public class CallApiClient {
    private static final String TAG = "a";
    public static final String ACTION_THIRD_PARTY_PING = "android.intent.action.THIRD_PARTY_PING";
    public static final String ACTION_THIRD_PARTY_PONG = "android.intent.action.THIRD_PARTY_PONG";
    public static final int API_CONNECT_RESULT_SUCCESS = 0;
    public static final int API_CONNECT_RESULT_BIND_SERVICE_ERROR = 1;
    public static final int API_CONNECT_RESULT_NULL_API_ERROR = 2;
    public static final int API_CONNECT_RESULT_EVDENOR_SYSTEM_NOT_READY = 3;
    public static final int API_DISCONNECTED_REMOTE_SERVICE_CLOSED = 0;
    public static final int API_DISCONNECTED_REMOTE_SERVICE_RESTART = 1;
    public static final int API_DISCONNECTED_UNKNOWN = 2;
    public static final int BINDER_TYPE_POC = 1;
    public static final int BINDER_TYPE_SYSTEM_APP = 0;
    /**
     * Basic remote interface, set in onServiceConnected and cleared on disconnect; many forwarding
     * methods skip their call while it is null.
     */
    private ICallSrvApi mCallApi;
    /**
     * Extended remote interface, preferred for listener registration; unlike mCallApi it is not
     * cleared in onServiceDisconnected.
     */
    private CallApiEx mCallApiEx;
    private Context mContext;
    private HytCallManagerService mHytCallManagerService;
    /**
     * Single callback object handed to the remote service; it also holds the app's call and PTT
     * listeners and the local observers.
     */
    private CallServiceImpl mListenerStub = new CallServiceImpl();
    private ApiConnectStateListener mApiConnectStateListener;
    /**
     * Null until the first connection, and set back to null by release.
     */
    private PingReceiver pingReceiver = null;
    /**
     * Replaced with the current time in milliseconds on each connection, so every connection sends
     * a different id in its pongs.
     */
    private String callApiId = "";

    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            android.util.Log.v(TAG, "onServiceConnected----connect HytCallApi");
            // Yields the local Stub when the service shares this process, otherwise a Proxy.
            mHytCallManagerService = HytCallManagerService.Stub.asInterface(iBinder);
            boolean isRegistered = false;

            try {
                mCallApi = mHytCallManagerService.getCallApi();
                mCallApiEx = mHytCallManagerService.getCallApiEx();
                // Tries the extended interface first, registering as a POC-type binder with this
                // package name; a false result, a null interface or a RemoteException leaves
                // isRegistered false.
                try {
                    if (mCallApiEx != null) {
                        isRegistered = mCallApiEx.registerListener(mListenerStub, CallApiClient.BINDER_TYPE_POC, mContext.getPackageName());
                    }
                } catch (RemoteException e) {
                    isRegistered = false;
                }
                // Falls back to the basic interface only when the extended one did not accept the
                // listener.
                if (!isRegistered && mCallApi != null) {
                    mCallApi.registerListener(mListenerStub);
                }
                // Success is judged by mCallApi alone, so a null extended interface still reports
                // API_CONNECT_RESULT_SUCCESS, and a null mCallApi reports
                // API_CONNECT_RESULT_NULL_API_ERROR.
                if (mCallApi != null) {
                    if (mApiConnectStateListener != null) {
                        mApiConnectStateListener.onApiConnectResult(CallApiClient.API_CONNECT_RESULT_SUCCESS);
                    }
                } else if (mApiConnectStateListener != null) {
                    mApiConnectStateListener.onApiConnectResult(CallApiClient.API_CONNECT_RESULT_NULL_API_ERROR);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Each observer is unregistered before being registered again, so a repeated
            // onServiceConnected, for example after the service restarts, does not leave duplicate
            // registrations.
            mListenerStub.unregisterPttObserver(mContext);
            mListenerStub.unregisterTopStatusObserver(mContext);
            mListenerStub.unregisterIncallObserver(mContext);
            mListenerStub.unregisterRssiObserver(mContext);
            mListenerStub.unregisterKeyObservers(mContext);
            mListenerStub.registerPttObserver(mContext);
            mListenerStub.registerTopStatusObserver(mContext);
            mListenerStub.registerIncallObserver(mContext);
            mListenerStub.registerRssiObserver(mContext);
            mListenerStub.registerKeyObservers(mContext);

            // The initial pong below and every later PingReceiver reply carry this id.
            callApiId = System.currentTimeMillis() + "";
            // 注册接收Ping广播
            if (pingReceiver != null) {
                mContext.unregisterReceiver(pingReceiver);
            }
            pingReceiver = new PingReceiver();
            mContext.registerReceiver(pingReceiver, new IntentFilter(ACTION_THIRD_PARTY_PING));
            // 发送Pong广播
            Intent pongIntent = new Intent(ACTION_THIRD_PARTY_PONG);
            pongIntent.putExtra("PONG_USER_ID", callApiId);
            mContext.sendBroadcast(pongIntent);
            android.util.Log.v(TAG, "send to phone, pong");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            android.util.Log.v(TAG, "onServiceDisconnected----disconnect from HytCallApi");
            // Only the manager and mCallApi are cleared, so methods that test mCallApi do nothing
            // until the next connection.
            mHytCallManagerService = null;
            mCallApi = null;
            if (mApiConnectStateListener != null) {
                android.util.Log.v(TAG, "onServiceDisconnected----disconnect from HytCallApi-----mApiConnectStateListener = " + mApiConnectStateListener.toString());
                mApiConnectStateListener.onApiDisconnected(API_DISCONNECTED_REMOTE_SERVICE_CLOSED);
            }
        }
    };

    /**
     * Binding is asynchronous, so mCallApi stays null and guarded calls are skipped until
     * onServiceConnected runs. The stub starts disabled, which sends PTT listeners to its PTT
     * list.
     */
    public CallApiClient(Context context, ApiConnectStateListener onApiConnectStateListener) {
        this.mContext = context;
        this.mApiConnectStateListener = onApiConnectStateListener;
        Intent intent = new Intent("com.evdenor.service.3RD_PARTY_CALL_MANAGER_SERVICE");
        intent.setPackage("com.evdenor.call");
        this.mContext.bindService(intent, this.mConn, Context.BIND_AUTO_CREATE);
        this.mListenerStub.setEnabled(false);
    }

    public void addEvdenorPhoneStateListener(VoipCallListener voipCallListener) {
        this.mListenerStub.addCallListener(voipCallListener);
    }

    /**
     * The stub's enabled flag at call time picks the list that receives the listener;
     * removePhysicalPttListener must see the same flag to remove it.
     */
    public void addPhysicalPttListener(CallStatusListener callStatusListener) {
        if (this.mListenerStub.isEnabled()) {
            this.mListenerStub.addStateListener(callStatusListener);
        } else {
            this.mListenerStub.addPttListener(callStatusListener);
        }
    }

    /**
     * Calls endCall remotely and then clears the stub's silent flag; a RemoteException leaves the
     * flag unchanged.
     */
    public void cancelInterceptPtt() {
        try {
            if (this.mCallApi != null) {
                this.mCallApi.endCall();
                this.mListenerStub.setSilent(false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the remote isRecording value, or false when not connected or on RemoteException.
     */
    public boolean getIsInCallState() {
        boolean bool = false;
        try {
            if (this.mCallApi != null) {
                bool = this.mCallApi.isRecording();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return bool;
    }

    /**
     * Returns the remote getCallCount value, or -1 when mCallApi is null or the call throws
     * RemoteException.
     */
    public int getNBRssi() {
        try {
            if (this.mCallApi != null) {
                return this.mCallApi.getCallCount();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Calls clearCalls remotely and then marks the stub silent; a RemoteException leaves the flag
     * unchanged.
     */
    public void interceptPtt() {
        try {
            if (this.mCallApi != null) {
                this.mCallApi.clearCalls();
                this.mListenerStub.setSilent(true);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the remote isCallConnected value, or false on RemoteException.
     */
    public boolean isAllowedAcceptCall() {
        try {
            return this.mCallApi.isCallConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Deprecated
    public boolean isAllowedAcceptCallBaseonNetworkPriority(boolean isNetPriority) {
        try {
            return this.mCallApi.requestAudioFocus(isNetPriority);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the remote isCallActive value, or false on RemoteException.
     */
    public boolean isAllowedInitiateCall() {
        try {
            return this.mCallApi.isCallActive();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unregisters the listener from the basic interface only, then unbinds and removes the local
     * observers. A Throwable at any step is printed and skips the rest of the try block, but the
     * ping receiver below is still removed.
     */
    public void release() {
        try {
            if (this.mCallApi != null) {
                this.mCallApi.unregisterListener(this.mListenerStub);
            }
            this.mContext.unbindService(this.mConn);
            this.mListenerStub.unregisterPttObserver(this.mContext);
            this.mListenerStub.unregisterTopStatusObserver(this.mContext);
            this.mListenerStub.unregisterIncallObserver(this.mContext);
            this.mListenerStub.unregisterRssiObserver(this.mContext);
            this.mListenerStub.unregisterKeyObservers(this.mContext);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (this.pingReceiver != null) {
            mContext.unregisterReceiver(this.pingReceiver);
            this.pingReceiver = null;
        }
    }

    public void removeEvdenorPhoneStateListener(VoipCallListener voipCallListener) {
        mListenerStub.removeCallListener(voipCallListener);
    }

    public void removePhysicalPttListener(CallStatusListener callStatusListener) {
        if (this.mListenerStub.isEnabled()) {
            this.mListenerStub.removeStateListener(callStatusListener);
        } else {
            this.mListenerStub.removePttListener(callStatusListener);
        }
    }

    /**
     * Sends setCallOptions(false, false); setCallStateRunning(boolean) sends true together with
     * its argument.
     */
    public void setCallStateIdle() {
        try {
            if (this.mCallApi != null) {
                this.mCallApi.setCallOptions(false, false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setCallStateRunning(boolean z) {
        try {
            if (this.mCallApi != null) {
                this.mCallApi.setCallOptions(true, z);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes only through the extended interface and is ignored while that interface is null.
     */
    public void setPocCallingContact(String str, String str2, int i) {
        try {
            if (this.mCallApiEx != null) {
                this.mCallApiEx.setPocCallingContact(str, str2, i);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the string to the remote dialNumber.
     */
    public void setPocContactName(String str) {
        try {
            if (this.mCallApi != null) {
                this.mCallApi.dialNumber(str);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the flag to the remote setAutoAnswer.
     */
    public void setRegisterStatus(boolean z) {
        try {
            if (this.mCallApi != null) {
                this.mCallApi.setAutoAnswer(z);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Int overload, answered by the remote isCallTypeSupported(i); false on RemoteException.
     */
    public boolean isAllowedAcceptCall(int i) {
        try {
            return this.mCallApi.isCallTypeSupported(i);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Int overload, answered by the remote isEventEnabled(i); false on RemoteException.
     */
    public boolean isAllowedInitiateCall(int i) {
        try {
            return this.mCallApi.isEventEnabled(i);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Int overload that sends setDisplayState(true, i) instead of setCallOptions.
     */
    public void setCallStateRunning(int i) {
        try {
            if (this.mCallApi != null) {
                this.mCallApi.setDisplayState(true, i);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ping广播接收器
     */
    private class PingReceiver extends BroadcastReceiver {

        /**
         * Answers each ping with a pong carrying the current callApiId.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent broadcastIntent = new Intent(ACTION_THIRD_PARTY_PONG);
            broadcastIntent.putExtra("PONG_ID", callApiId);
            context.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * onServiceConnected sends only API_CONNECT_RESULT_SUCCESS or
     * API_CONNECT_RESULT_NULL_API_ERROR, and onServiceDisconnected sends only
     * API_DISCONNECTED_REMOTE_SERVICE_CLOSED.
     */
    public interface ApiConnectStateListener {

        void onApiConnectResult(int result);

        void onApiDisconnected(int reason);
    }
}
