package spcc.service;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import spcc.service.aidl.SpccServiceInterface;

/**
 * Stand-in for the device's "spccsystemservice": keeps the registered clients and whether a
 * phone call is in progress; endCall ends that call.
 */
public class SpccSystemService extends SpccServiceInterface.SpccServiceInterfaceStub {

	private final List<String> clients = new ArrayList<String>();
	private boolean inCall;

	public SpccSystemService() {
		// The library's stub attaches no interface itself; in-process lookups need it.
		attachInterface(this, "com.sonimtech.spccservice.aidl.IServiceInterface");
	}

	/** A phone call starts on the device. */
	public synchronized void startCall() {
		inCall = true;
	}

	public synchronized boolean isInCall() {
		return inCall;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	/** Ends the call in progress; false when there is none. */
	@Override
	public synchronized boolean endCall() {
		boolean ended = inCall;
		inCall = false;
		return ended;
	}

	@Override
	public synchronized void registerClient(IBinder boundService, String packageName) {
		if (!clients.contains(packageName)) {
			clients.add(packageName);
		}
	}
}
