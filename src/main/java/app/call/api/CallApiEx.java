/*
 * Binder glue for a two-method remote interface. Stub.asInterface returns the object itself when
 * the binder lives in this process, and a Proxy otherwise. The Proxy writes each call into a
 * Parcel, and Stub.onTransact reads it back on the serving side. Both sides must agree on the code
 * and the field order. registerListener uses FIRST_CALL_TRANSACTION with a binder, an int and a
 * string. setPocCallingContact uses the next code with two strings and an int.
 */
package app.call.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.call.status.CallSrvListener;

/**
 * Extended binder interface of the remote call manager, handed out by
 * HytCallManagerService.getCallApiEx(): listener registration with a binder type and the calling
 * contact shown by the device.
 */
public interface CallApiEx extends IInterface {
    /**
     * Interface token written first by every Proxy call and checked by enforceInterface; it is
     * also the key under which attachInterface registers the stub.
     */
    String DESCRIPTOR = "app.call.api.CallApiEx";

    boolean registerListener(CallSrvListener listener, int binderType, String packageName) throws RemoteException;

    void setPocCallingContact(String id, String name, int type) throws RemoteException;

    abstract class Stub extends Binder implements CallApiEx {

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on it returns
            // itself within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static CallApiEx asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // In the same process calls go straight to the object without parceling; any other
            // binder is wrapped in a Proxy.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof CallApiEx) {
                return (CallApiEx) iInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == FIRST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
                IBinder binder = data.readStrongBinder();
                // A listener from another process gives null: CallSrvListener has no Proxy.
                IInterface listener = binder == null ? null : binder.queryLocalInterface("com.evdenor.callapi.IHytCallSrvListener");
                // Fields are read in the order the Proxy wrote them: binder, binderType, then
                // packageName.
                boolean result = registerListener(listener instanceof CallSrvListener ? (CallSrvListener) listener : null, data.readInt(), data.readString());
                reply.writeNoException();
                // The boolean travels as 1 or 0, which the Proxy turns back with != 0.
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            if (code == FIRST_CALL_TRANSACTION + 1) {
                data.enforceInterface(DESCRIPTOR);
                setPocCallingContact(data.readString(), data.readString(), data.readInt());
                reply.writeNoException();
                return true;
            }
            // Answers the framework's descriptor query with this interface's name, without
            // checking a token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements CallApiEx {
            private final IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean registerListener(CallSrvListener listener, int binderType, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener goes out as a null binder, which the stub turns back into a
                    // null listener.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    data.writeInt(binderType);
                    data.writeString(packageName);
                    remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
                    // Rethrows an exception the serving side wrote into the reply before the
                    // result is read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPocCallingContact(String id, String name, int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    data.writeString(name);
                    data.writeInt(type);
                    // Flags 0 make this a blocking call that waits for the reply even though
                    // nothing is returned, so remote exceptions still reach the caller.
                    remote.transact(FIRST_CALL_TRANSACTION + 1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
