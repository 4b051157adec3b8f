/*
 * Defines a Binder interface through which a client obtains two further remote call interfaces,
 * and supplies both the service-side Stub and the client-side Proxy that marshal it. A caller
 * turns a bound IBinder into this interface with Stub.asInterface, which returns the local object
 * when the binder lives in the same process and otherwise wraps it in a Proxy. Each Proxy method
 * writes the interface token, sends transaction code 3 or 6 and reads back a strong binder.
 * Stub.onTransact checks the same token and answers those two codes by writing the binder returned
 * by getCallApi or getCallApiEx.
 */
package app.call.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.call.api.CallApiEx;
import app.call.status.ICallSrvApi;

public interface HytCallManagerService extends IInterface {
    ICallSrvApi getCallApi() throws RemoteException;

    CallApiEx getCallApiEx() throws RemoteException;

    abstract class Stub extends Binder implements HytCallManagerService {

        public Stub() {
            // Registers this object under the descriptor string so that queryLocalInterface in
            // asInterface finds it for callers in the same process.
            attachInterface(this, "com.evdenor.call.service.IHytCallManagerService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 3 maps to getCallApi and code 6 to getCallApiEx; every other code goes to
            // Binder's default handling.
            if (code != 3 && code != 6) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface("com.evdenor.call.service.IHytCallManagerService");
            IInterface api = code == 3 ? getCallApi() : getCallApiEx();
            reply.writeNoException();
            // A null interface is written as a null binder instead of failing the transaction.
            reply.writeStrongBinder(api != null ? api.asBinder() : null);
            return true;
        }

        public static HytCallManagerService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.evdenor.call.service.IHytCallManagerService");
            if (iInterface == null || !(iInterface instanceof HytCallManagerService)) {
                return new Proxy(iBinder);
            }
            return (HytCallManagerService) iInterface;
        }

        private static class Proxy implements HytCallManagerService {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public ICallSrvApi getCallApi() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                ICallSrvApi asInterface;
                try {
                    obtain.writeInterfaceToken("com.evdenor.call.service.IHytCallManagerService");
                    this.remote.transact(3, obtain, obtain2, 0);
                    // Rethrows any exception that the service wrote into the reply, before the
                    // binder is read.
                    obtain2.readException();
                    asInterface = ICallSrvApi.Stub.asInterface(obtain2.readStrongBinder());
                    return asInterface;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public CallApiEx getCallApiEx() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                CallApiEx asInterface;
                try {
                    obtain.writeInterfaceToken("com.evdenor.call.service.IHytCallManagerService");
                    this.remote.transact(6, obtain, obtain2, 0);
                    obtain2.readException();
                    asInterface = CallApiEx.Stub.asInterface(obtain2.readStrongBinder());
                    return asInterface;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
