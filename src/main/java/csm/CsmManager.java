/*
 * Turns CsmServiceInterface calls into plain methods. Each method forwards to the service, catches
 * RemoteException, logs the outcome and returns a fallback when the call fails: false, or 0 for
 * the channel. The package name of the stored context identifies the caller when it registers for
 * events. Only RemoteException is caught, so the service handed to the constructor must not be
 * null.
 */
package csm;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import spcc.service.aidl.CsmServiceInterface;

/**
 * Provides CSM related APIs
 */
public class CsmManager {

	CsmServiceInterface service;
	Context context;

	public CsmManager(CsmServiceInterface service, Context context) {
		this.service = service;
		this.context = context;
	}

	/**
	 * Register listener for connection changed event.
	 * 
	 * @param listener
	 */
	public boolean registerListener(CsmEventDispatcher listener) {
		boolean result = false;
		try {
			// Passes the dispatcher's binder stub, through which the service delivers events that
			// CsmEventDispatcher reposts to its handler.
			result = service.registerListener(context.getPackageName(),
					listener.callback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.d("CSMLib:CSMManager", "registerCSMEventListener "
				+ (result ? "success" : "failure"));
		return result;
	}

	/**
	 * Check CSM service connection.
	 * 
	 * @return
	 */
	public boolean isConnected() {
		boolean isConnected = false;
		try {
			isConnected = service.isConnected();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.d("CSMLib:CSMManager", "isCSMConnected " + isConnected);
		return isConnected;
	}

	/**
	 * Check CSM switch on or off.
	 * 
	 * @return
	 */
	public boolean isSwitchedOn() {
		boolean isCsmSwitchedOn = false;
		try {
			isCsmSwitchedOn = service.isCsmSwitchedOn();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.d("CSMLib:CSMManager", "isCSMSwitchedOn " + isCsmSwitchedOn);
		return isCsmSwitchedOn;
	}

	/**
	 * Check current CSM channel.
	 * 
	 * @return
	 */
	public int getCurrentChannel() {
		// Stays 0 when the remote call throws, so a failed call and a real channel 0 look the same
		// to the caller.
		int currentChannel = 0;
		try {
			currentChannel = service.getCurrentChannel();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.d("CSMLib:CSMManager", "CurrentChannel is " + currentChannel);
		return currentChannel;
	}

	/**
	 * Enable or Disable audio.
	 * 
	 * @param enable
	 * @return result status
	 */
	public boolean setAudioEnabled(boolean enable) {
		boolean result = false;
		try {
			result = service.setAudioEnabled(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.d("CSMLib:CSMManager", "setAudioEnabled "
				+ (result ? "success" : "failure"));
		return result;
	}
}
