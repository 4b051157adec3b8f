package csm;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import spcc.service.aidl.CsmEventListener;

/**
 * CSM Event Listener.
 */
public class CsmEventDispatcher {
	/**
	 * Binder stub handed to the service; each incoming IPC call is reposted to the handler so the
	 * overridable methods run on the handler's thread, not a binder thread.
	 */
	public CsmEventListener callback = new CsmEventListener.CsmEventListenerStub() {

		@Override
		public void onDisconnected() throws RemoteException {
			// The Runnable becomes the message callback, so Handler runs it directly and
			// handleMessage is not invoked.
			Message.obtain(handler, new Runnable() {
				@Override
				public void run() {
					CsmEventDispatcher.this.onDisconnected();
				}
			}).sendToTarget();
		}

		@Override
		public void onChannelOff() throws RemoteException {
			Message.obtain(handler, new Runnable() {
				@Override
				public void run() {
					CsmEventDispatcher.this.onChannelOff();
				}
			}).sendToTarget();
		}

		@Override
		public void onChannelOn() throws RemoteException {
			Message.obtain(handler, new Runnable() {
				@Override
				public void run() {
					CsmEventDispatcher.this.onChannelOn();
				}
			}).sendToTarget();
		}

		@Override
		public void onChannelChanged(final int channel) throws RemoteException {
			Message.obtain(handler, new Runnable() {
				@Override
				public void run() {
					CsmEventDispatcher.this.onChannelChanged(channel);
				}
			}).sendToTarget();

		}

		@Override
		public void onConnected() throws RemoteException {
			Message.obtain(handler, new Runnable() {
				@Override
				public void run() {
					CsmEventDispatcher.this.onConnected();
				}
			}).sendToTarget();
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this dispatcher,
	 * so that thread must have a looper.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages sent with a Runnable never reach here; no what codes are handled.
			int what = msg.what;
		}
	};

	/**
	 * Override this method for callback while CSM Channel is off . 1. Called on
	 * the *UI_THREAD*. 2. Do your processing here and dispatch tasks to worker
	 * thread.
	 */
	public void onChannelOff() {
		Log.d("CSMLib:CSMEventListener", "CSM Channel Off");
	}

	/**
	 * Override this method for callback while CSM Channel on. 1. Called on the
	 * *UI_THREAD*. 2. Do your processing here and dispatch tasks to worker
	 * thread.
	 */
	public void onChannelOn() {
		Log.d("CSMLib:CSMEventListener", "CSM Channel ON");
	}

	/**
	 * Override this method for callback when CSM channel changed. 1. Called on
	 * the *UI_THREAD*. 2. Do your processing here and dispatch tasks to worker
	 * thread.
	 */
	public void onChannelChanged(int channel) {
		Log.d("CSMLib:CSMEventListener", "CSM Channel changed " + channel);
	}

	/**
	 * Override this method for callback when CSM Connected. 1. Called on the
	 * *UI_THREAD*. 2. Do your processing here and dispatch tasks to worker
	 * thread.
	 */
	public void onConnected() {
		Log.d("CSMLib:CSMEventListener", "CSM Connected");
	}

	/**
	 * Override this method for callback when CSM disconnected. 1. Called on the
	 * *UI_THREAD*. 2. Do your processing here and dispatch tasks to worker
	 * thread.
	 */
	public void onDisconnected() {
		Log.d("CSMLib:CSMEventListener", "CSM Disconnected");
	}
}
