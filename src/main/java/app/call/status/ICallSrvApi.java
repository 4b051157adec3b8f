/*
 * Binder glue for a fifteen-method remote interface. asInterface returns the object itself in the
 * same process and a Proxy otherwise. The Proxy sends every method through one helper that writes
 * the arguments by their type and returns the reply's int. The Stub reads them back in the same
 * order, in one switch on the code's offset. Adding or reordering a method means changing the
 * Proxy index, the switch case and the range check together.
 */
package app.call.status;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Basic binder interface of the remote call manager, handed out by
 * HytCallManagerService.getCallApi(). Transaction codes follow the order of the methods below,
 * from FIRST_CALL_TRANSACTION; every reply carries one int (0 for void methods, 1/0 for boolean).
 */
public interface ICallSrvApi extends IInterface {
    /**
     * Interface token written by every Proxy call and checked by the stub; attachInterface also
     * registers the stub under it.
     */
    String DESCRIPTOR = "app.call.status.ICallSrvApi";

    void registerListener(CallSrvListener listener) throws RemoteException;

    void unregisterListener(CallSrvListener listener) throws RemoteException;

    void endCall() throws RemoteException;

    void clearCalls() throws RemoteException;

    boolean isRecording() throws RemoteException;

    int getCallCount() throws RemoteException;

    boolean isCallConnected() throws RemoteException;

    boolean requestAudioFocus(boolean isNetPriority) throws RemoteException;

    boolean isCallActive() throws RemoteException;

    void setCallOptions(boolean running, boolean z) throws RemoteException;

    void dialNumber(String name) throws RemoteException;

    void setAutoAnswer(boolean on) throws RemoteException;

    boolean isCallTypeSupported(int type) throws RemoteException;

    boolean isEventEnabled(int type) throws RemoteException;

    void setDisplayState(boolean running, int state) throws RemoteException;

    abstract class Stub extends Binder implements ICallSrvApi {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICallSrvApi asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof ICallSrvApi) {
                return (ICallSrvApi) iInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * A listener binder from another process gives null: CallSrvListener has no Proxy.
         */
        static CallSrvListener listener(IBinder iBinder) {
            // A null binder gives a null listener as well.
            IInterface iInterface = iBinder == null ? null : iBinder.queryLocalInterface("com.evdenor.callapi.IHytCallSrvListener");
            return iInterface instanceof CallSrvListener ? (CallSrvListener) iInterface : null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before the range check, because its code lies
            // outside the method range.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside offsets 0 to 14 go to Binder's default handling.
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 14) {
                return super.onTransact(code, data, reply, flags);
            }
            // Only method calls carry the interface token, so it is checked after the descriptor
            // query.
            data.enforceInterface(DESCRIPTOR);
            // Void methods leave the result at 0; boolean results become 1 or 0, and getCallCount
            // sends its count.
            int result = 0;
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0: registerListener(listener(data.readStrongBinder())); break;
                case 1: unregisterListener(listener(data.readStrongBinder())); break;
                case 2: endCall(); break;
                case 3: clearCalls(); break;
                case 4: result = isRecording() ? 1 : 0; break;
                case 5: result = getCallCount(); break;
                case 6: result = isCallConnected() ? 1 : 0; break;
                case 7: result = requestAudioFocus(data.readInt() != 0) ? 1 : 0; break;
                case 8: result = isCallActive() ? 1 : 0; break;
                // Both booleans are read in argument order, each an int that counts as true when
                // non-zero.
                case 9: setCallOptions(data.readInt() != 0, data.readInt() != 0); break;
                case 10: dialNumber(data.readString()); break;
                case 11: setAutoAnswer(data.readInt() != 0); break;
                case 12: result = isCallTypeSupported(data.readInt()) ? 1 : 0; break;
                case 13: result = isEventEnabled(data.readInt()) ? 1 : 0; break;
                // After the range check only offset 14 reaches here, which is setDisplayState.
                default: setDisplayState(data.readInt() != 0, data.readInt()); break;
            }
            // Every method call writes a status and then exactly one int, which the Proxy always
            // reads.
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        private static class Proxy implements ICallSrvApi {
            private final IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes the token and the arguments (Boolean as 1/0), calls method number index and
             * returns the int of the reply.
             */
            private int call(int index, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The argument's type picks the parcel write, e.g. call(14, true, 2) writes 1
                    // and then 2, matching the two readInt calls for setDisplayState.
                    for (Object arg : args) {
                        if (arg instanceof Boolean) {
                            data.writeInt((Boolean) arg ? 1 : 0);
                        } else if (arg instanceof Integer) {
                            data.writeInt((Integer) arg);
                        } else if (arg instanceof CallSrvListener) {
                            data.writeStrongBinder(((CallSrvListener) arg).asBinder());
                        } else {
                            // Remaining arguments are written as strings, as for dialNumber.
                            data.writeString((String) arg);
                        }
                    }
                    // The index is the method's position in the interface, added to
                    // FIRST_CALL_TRANSACTION.
                    remote.transact(FIRST_CALL_TRANSACTION + index, data, reply, 0);
                    // An exception written by the serving side is rethrown before the int is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerListener(CallSrvListener listener) throws RemoteException {
                call(0, listener);
            }

            @Override
            public void unregisterListener(CallSrvListener listener) throws RemoteException {
                call(1, listener);
            }

            @Override
            public void endCall() throws RemoteException {
                call(2);
            }

            @Override
            public void clearCalls() throws RemoteException {
                call(3);
            }

            @Override
            public boolean isRecording() throws RemoteException {
                // Any non-zero reply counts as true.
                return call(4) != 0;
            }

            @Override
            public int getCallCount() throws RemoteException {
                // The count is the reply's int itself.
                return call(5);
            }

            @Override
            public boolean isCallConnected() throws RemoteException {
                return call(6) != 0;
            }

            @Override
            public boolean requestAudioFocus(boolean isNetPriority) throws RemoteException {
                return call(7, isNetPriority) != 0;
            }

            @Override
            public boolean isCallActive() throws RemoteException {
                return call(8) != 0;
            }

            @Override
            public void setCallOptions(boolean running, boolean z) throws RemoteException {
                call(9, running, z);
            }

            @Override
            public void dialNumber(String name) throws RemoteException {
                call(10, name);
            }

            @Override
            public void setAutoAnswer(boolean on) throws RemoteException {
                call(11, on);
            }

            @Override
            public boolean isCallTypeSupported(int type) throws RemoteException {
                return call(12, type) != 0;
            }

            @Override
            public boolean isEventEnabled(int type) throws RemoteException {
                return call(13, type) != 0;
            }

            @Override
            public void setDisplayState(boolean running, int state) throws RemoteException {
                // running goes first as 1 or 0, then state, the order in which onTransact reads
                // them.
                call(14, running, state);
            }
        }
    }
}
