package spcc.call;

import android.os.RemoteException;

import spcc.service.aidl.SpccServiceInterface;

/**
 * Provides handling functions of SpccCallController.
 */
public class SpccCallController {
	SpccServiceInterface service;

	public SpccCallController(SpccServiceInterface service) {
		this.service = service;
	}

	/**
	 * Ends current call.
	 * 
	 * @return
	 */
	public boolean endCall() {
		try {
			return service.endCall();
		} catch (RemoteException e) {
		}
		return false;
	}
}
