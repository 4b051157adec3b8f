/*
 * Abstract Binder stub base: subclasses implement packageInstalled to receive each installed
 * package name and its return code.
 */
package com.galmerio.mdm;

import mdm.observer.aidl.PackageInstaller;

import android.os.RemoteException;

public abstract class PackageInstallObserver extends PackageInstaller.Stub {
    @Override
    public abstract void packageInstalled(String packageName, int returnCode) throws RemoteException;
}
