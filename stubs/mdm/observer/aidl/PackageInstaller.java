/*
 * Stub adds no onTransact, so only in-process callers reach packageInstalled.
 */
package mdm.observer.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the MDM service's install observer: the service calls packageInstalled with the package
 * name and the result code when an install it was asked for ends.
 */
public interface PackageInstaller extends IInterface {
    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    abstract class Stub extends Binder implements PackageInstaller {
        public Stub() {
            attachInterface(this, "mdm.observer.aidl.PackageInstaller");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
