/*
 * Binder IPC interface for the SPCC system service, with calls to end a call and to register a
 * client. asInterface returns the in-process object when one is registered under DESCRIPTOR, and
 * otherwise a proxy. Each proxy call writes the interface token first and then its arguments,
 * sends a transaction that waits for the reply, and rethrows remote errors through readException.
 * It recycles both parcels in finally.
 */
package spcc.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Provides interfaces to work with spcc service. To access spcc service use
 * {@link SpccLibrary}.
 */
public interface SpccServiceInterface extends IInterface
{

	/**
	 * Local-side IPC implementation stub class.
	 */
	public abstract static class SpccServiceInterfaceStub extends Binder implements SpccServiceInterface
    {

		/**
		 * Cast an IBinder object into a SpccServiceInterface, generating a
		 * proxy if needed.
		 */
		public static SpccServiceInterface asInterface(IBinder obj)
        {
			// A null binder yields null, which SpccLibrary sees as a failed lookup.
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof SpccServiceInterface))) {
				return ((SpccServiceInterface) iin);
			}
			// Each call with a remote binder creates a new proxy; SpccLibrary keeps the one it
			// gets in its service field.
			return new SpccServiceInterfaceProxy(obj);
		}

		private static class SpccServiceInterfaceProxy implements SpccServiceInterface
		{

			private IBinder binder;

			SpccServiceInterfaceProxy(IBinder remote)
			{
				binder = remote;
			}

			@Override
			public void registerClient(IBinder boundService, String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Sends the caller's token as a binder reference, followed by the package
					// name, in the order the service reads them.
					_data.writeStrongBinder(boundService);
					_data.writeString(packageName);
					binder.transact(TRANSACTION_registerClient, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public IBinder asBinder()
			{
				return binder;
			}

			@Override
			public boolean endCall() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					binder.transact(TRANSACTION_endCall, _data, _reply, 0);
					_reply.readException();
					// A nonzero reply int means the call was ended; 0 means false.
					_result = (0 != _reply.readInt());
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		private static final String DESCRIPTOR = "com.sonimtech.spccservice.aidl.IServiceInterface";

		/**
		 * Offsets 19 and 14 over FIRST_CALL_TRANSACTION must equal the service's codes; a wrong
		 * offset addresses some other remote call.
		 */
		static final int TRANSACTION_registerClient = (IBinder.FIRST_CALL_TRANSACTION + 19);

		static final int TRANSACTION_endCall = (IBinder.FIRST_CALL_TRANSACTION + 14);
	}

	/**
	 * Ends current call.
	 *
	 * @return
	 * @throws RemoteException
	 */
	boolean endCall() throws RemoteException;

	/**
	 * Method used to register client.
	 *
	 * @param boundService
	 * @param packageName
	 * @throws RemoteException
	 */
	void registerClient(IBinder boundService, String packageName) throws RemoteException;

}
