/*
 * Abstract Binder stub base: subclasses implement packageDeleted to receive a package name and
 * return code.
 */
package com.galmerio.mdm;

import mdm.observer.aidl.AppSettings;

import android.os.RemoteException;

public abstract class PackageDeleteObserver extends AppSettings.Stub {
    @Override
    public abstract void packageDeleted(String packageName, int returnCode) throws RemoteException;
}
