/*
 * Binder IPC interface for the CSM system service. asInterface turns an IBinder into this
 * interface: it returns the in-process object when queryLocalInterface finds one under DESCRIPTOR,
 * and otherwise a proxy. Each proxy method obtains a data Parcel and a reply Parcel, writes the
 * interface token and then its arguments in a fixed order, and sends a transaction with a fixed
 * code. It then rethrows any exception the service wrote, reads the result, and recycles both
 * parcels in finally. The codes and argument order must match the service, since the remote side
 * decodes each request by code and position.
 */
package spcc.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Provides interfaces to work with spcc service.
 */
public interface CsmServiceInterface extends IInterface {

	/**
	 * Local-side IPC implementation stub class.
	 */
	public abstract static class CsmServiceInterfaceStub extends Binder implements CsmServiceInterface {
		/**
		 * Cast an IBinder object into a CsmServiceInterface, generating a
		 * proxy if needed.
		 */
		public static CsmServiceInterface asInterface(IBinder obj) {
			// A null binder gives a null interface, so callers must check before their first call.
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In the same process the local object is returned directly, and calls skip parceling.
			if (((iin != null) && (iin instanceof CsmServiceInterface))) {
				return ((CsmServiceInterface) iin);
			}
			return new CsmServiceInterfaceProxy(obj);
		}

		/**
		 * Forwards every call across the binder; each method returns only after the service
		 * replies, because all flags are 0.
		 */
		private static class CsmServiceInterfaceProxy implements CsmServiceInterface {
			private IBinder binder;

			CsmServiceInterfaceProxy(IBinder remote) {
				this.binder = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.binder;
			}

			@Override
			public void registerClient (IBinder boundService, String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The token goes as a binder object, so the service receives a reference to
					// the caller's Binder and not a copy of its data.
					_data.writeStrongBinder(boundService);
					_data.writeString(packageName);
					this.binder.transact(TRANSACTION_registerClient, _data,
							_reply, 0);
					// registerClient returns nothing, but readException still raises a failure
					// that the service reported.
					_reply.readException();
				} finally {
					_reply.recycle();
					// Recycling in finally returns both parcels to the pool even when transact or
					// readException throws.
					_data.recycle();
				}
			}

			@Override
			public boolean isConnected() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					this.binder.transact(TRANSACTION_isConnected, _data,
							_reply, 0);
					_reply.readException();
					// Booleans travel as ints: a reply of 1 becomes true, 0 becomes false, and any
					// other nonzero value is also true.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean setAudioEnabled(boolean audioEnabled) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Encodes the flag as 1 or 0, which the service reads back as an int.
					_data.writeInt(audioEnabled ? 1 : 0);
					this.binder.transact(
							TRANSACTION_setAudioEnabled, _data, _reply,
							0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getCurrentChannel() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result = 0;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					this.binder.transact(TRANSACTION_getCurrentChannel, _data,
							_reply, 0);
					_reply.readException();
					// The channel is read as a raw int, with no range check on this side.
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			@Override
			public boolean isCsmSwitchedOn() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					this.binder.transact(TRANSACTION_isCsmSwitchedOn, _data,
							_reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			@Override
			public boolean registerListener(String packageName,
					CsmEventListener listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					// A null listener is sent as a null binder rather than rejected here.
					_data.writeStrongBinder(
							listener != null? listener.asBinder() : null);
					this.binder.transact(
							TRANSACTION_registerListener, _data, _reply,
							0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * Written first in every request, so the service can check that the request names this
		 * interface; queryLocalInterface also uses it as its key.
		 */
		private static final String DESCRIPTOR = "com.sonimtech.spccservice.aidl.ICSMServiceInterface";

		/**
		 * Each code is FIRST_CALL_TRANSACTION plus an offset. For example, isConnected uses +2 and
		 * registerListener +1, so the offsets follow the service's numbering and not the order of
		 * declaration.
		 */
		static final int TRANSACTION_registerClient = (IBinder.FIRST_CALL_TRANSACTION + 0);

		static final int TRANSACTION_isConnected = (IBinder.FIRST_CALL_TRANSACTION + 2);

		/**
		 * setAudioEnabled uses offset 6; if this value changes, requests reach some other remote
		 * call.
		 */
		static final int TRANSACTION_setAudioEnabled = (IBinder.FIRST_CALL_TRANSACTION + 6);

		private static final int TRANSACTION_getCurrentChannel = (IBinder.FIRST_CALL_TRANSACTION + 3);

		private static final int TRANSACTION_isCsmSwitchedOn = (IBinder.FIRST_CALL_TRANSACTION + 4);

		private static final int TRANSACTION_registerListener = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}

	/**
	 * Check spcc service is connected.
	 * 
	 * @return
	 * @throws RemoteException
	 */
	boolean isConnected() throws RemoteException;

	/**
	 * Enables or disables audio.
	 * 
	 * @param audioEnabled
	 * @return
	 * @throws RemoteException
	 */
	boolean setAudioEnabled(boolean audioEnabled) throws RemoteException;

	/**
	 * Returns current channel.
	 * 
	 * @return Current channel
	 * @throws RemoteException
	 */
	int getCurrentChannel() throws RemoteException;

	/**
	 * @return the isCsmSwitchedOn
	 * @throws RemoteException
	 */
	boolean isCsmSwitchedOn() throws RemoteException;
	

	/**
	 * Method used to register client.
	 * 
	 * @param boundService
	 * @param packageName
	 * @throws RemoteException
	 */
	void registerClient(IBinder boundService, String packageName) throws RemoteException;

	/**
	 * Registers a listener for CSM events.
	 * 
	 * @param packageName
	 * @param listener
	 * @throws RemoteException
	 */
	boolean registerListener(String packageName, CsmEventListener listener) throws RemoteException;

}
