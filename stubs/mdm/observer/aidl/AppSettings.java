/*
 * Stub adds no onTransact, so only in-process callers reach packageDeleted.
 */
package mdm.observer.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the MDM service's uninstall observer: the service calls packageDeleted with the package
 * name and the result code when an uninstall it was asked for ends.
 */
public interface AppSettings extends IInterface {
    void packageDeleted(String packageName, int returnCode) throws RemoteException;

    abstract class Stub extends Binder implements AppSettings {
        public Stub() {
            attachInterface(this, "mdm.observer.aidl.AppSettings");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
