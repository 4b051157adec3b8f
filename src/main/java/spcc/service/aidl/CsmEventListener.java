package spcc.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * CSM Event Listener interface.
 */
public interface CsmEventListener extends IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public abstract static class CsmEventListenerStub extends Binder implements CsmEventListener {
		/**
		 * Must match the descriptor the service writes, or enforceInterface throws
		 * SecurityException.
		 */
		private static final String DESCRIPTOR = "com.sonimtech.spccservice.aidl.ICSMEventListener";

		/** Construct the stub at attach it to the interface. */
		public CsmEventListenerStub() {
			// Registers this object for queryLocalInterface, so callers in the same process get it
			// directly with no proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return (IBinder) this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Each case checks the interface token before reading any arguments; unknown codes
			// fall through to Binder.
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onDisconnected: {
				data.enforceInterface(DESCRIPTOR);
				this.onDisconnected();
				return true;
			}
			case TRANSACTION_onChannelOff: {
				data.enforceInterface(DESCRIPTOR);
				this.onChannelOff();
				return true;
			}
			case TRANSACTION_onChannelOn: {
				data.enforceInterface(DESCRIPTOR);
				this.onChannelOn();
				return true;
			}
			// The channel is read as a single int in the order the sender wrote it.
			case TRANSACTION_onChannelChanged: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				this.onChannelChanged(_arg0);
				return true;
			}
			case TRANSACTION_onConnected: {
				data.enforceInterface(DESCRIPTOR);
				this.onConnected();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Transaction codes are part of the wire contract with the service; renumbering breaks
		 * existing callers.
		 */
		static final int TRANSACTION_onConnected = (IBinder.FIRST_CALL_TRANSACTION + 0);

		static final int TRANSACTION_onDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 1);

		static final int TRANSACTION_onChannelChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);

		static final int TRANSACTION_onChannelOn = (IBinder.FIRST_CALL_TRANSACTION + 3);

		static final int TRANSACTION_onChannelOff = (IBinder.FIRST_CALL_TRANSACTION + 4);

	}

	/**
	 * Notifies the event on connected.
	 * 
	 * @throws RemoteException
	 */
	public void onConnected() throws RemoteException;

	/**
	 * Notifies the event on disconnected.
	 * 
	 * @throws RemoteException
	 */
	public void onDisconnected() throws RemoteException;

	/**
	 * Notifies the event on channel off.
	 * 
	 * @throws RemoteException
	 */
	public void onChannelOff() throws RemoteException;

	/**
	 * Notifies the event on channel on.
	 * 
	 * @throws RemoteException
	 */
	public void onChannelOn() throws RemoteException;

	/**
	 * Notifies the event on channel changed.
	 * 
	 * @throws RemoteException
	 */
	public void onChannelChanged(int channel) throws RemoteException;
}
