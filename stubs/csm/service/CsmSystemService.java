/*
 * Holds the knob's state in volatile fields and changes it through turn, setSwitchedOn and
 * setConnected, each of which stores the new state and then calls every registered listener in
 * turn; setConnected also sends its broadcast before notifying. Client registration only records
 * each package name once, and registerListener rejects null and duplicate listeners.
 */
package csm.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import spcc.service.aidl.CsmEventListener;
import spcc.service.aidl.CsmServiceInterface;

/**
 * Stand-in for the device's "csmsystemservice" (channel selector knob): keeps the knob's
 * connection, on/off state, channel and announcement audio, tells registered listeners of each
 * change and broadcasts the connection state as the system service does.
 */
public class CsmSystemService extends CsmServiceInterface.CsmServiceInterfaceStub {

	private final Context context;
	private final List<CsmEventListener> listeners = new CopyOnWriteArrayList<CsmEventListener>();
	private final List<String> clients = new ArrayList<String>();
	private volatile boolean connected = true;
	private volatile boolean switchedOn = true;
	private volatile boolean audioEnabled = true;
	private volatile int channel;

	public CsmSystemService(Context context, int channel) {
		this.context = context;
		this.channel = channel;
		// The library's stub attaches no interface itself; in-process lookups need it.
		attachInterface(this, "com.sonimtech.spccservice.aidl.ICSMServiceInterface");
	}

	/** The knob is turned to a channel. */
	public void turn(int newChannel) throws RemoteException {
		channel = newChannel;
		for (CsmEventListener listener : listeners) {
			listener.onChannelChanged(newChannel);
		}
	}

	/** The knob's on/off switch. */
	public void setSwitchedOn(boolean on) throws RemoteException {
		switchedOn = on;
		for (CsmEventListener listener : listeners) {
			if (on) {
				listener.onChannelOn();
			} else {
				listener.onChannelOff();
			}
		}
	}

	/** The knob module connects or disconnects. */
	public void setConnected(boolean state) throws RemoteException {
		connected = state;
		context.sendBroadcast(new Intent("csm_system_service_connection_state").putExtra("state", state));
		for (CsmEventListener listener : listeners) {
			if (state) {
				listener.onConnected();
			} else {
				listener.onDisconnected();
			}
		}
	}

	public boolean isAudioEnabled() {
		return audioEnabled;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean setAudioEnabled(boolean enabled) {
		audioEnabled = enabled;
		return true;
	}

	@Override
	public int getCurrentChannel() {
		return channel;
	}

	@Override
	public boolean isCsmSwitchedOn() {
		return switchedOn;
	}

	@Override
	public synchronized void registerClient(IBinder boundService, String packageName) {
		if (!clients.contains(packageName)) {
			clients.add(packageName);
		}
	}

	@Override
	public boolean registerListener(String packageName, CsmEventListener listener) {
		return listener != null && !listeners.contains(listener) && listeners.add(listener);
	}
}
