/*
 * Forwards push-to-talk (PTT) app assignment and custom camera-key intent settings to the system
 * service registered as "mdm_policy". Every public method gets the IMdmPolicyManager proxy through
 * getMdmPolicyManager and makes one remote call. On RemoteException it logs a warning and returns
 * null, returns false or does nothing, rather than throwing. The PTT calls pass null as the first
 * argument plus the caller's user id from UserHandle.myUserId(); the camera-key calls pass no user
 * at all.
 */
package com.galmerio.mdm;

import android.os.Build;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

public class ProgrammableKeySettings {
    private static final boolean DEBUG;
    public static final String EXTEND_ACTION_CAMERAKEYEVENT = "com.galmerio.intent.EXTEND_ACTION_CAMERAKEYEVENT";
    private static final boolean LOCAL_LOGV;
    private static final String TAG = "ProgrammableKeySettings";
    private IMdmPolicyManager mIMdmPolicyManager;

    static {
        // Verbose logs are written on every build type except "user"; LOCAL_LOGV is only a copy of
        // DEBUG.
        DEBUG = !Build.TYPE.equals("user");
        LOCAL_LOGV = DEBUG;
    }

    /**
     * Looks the service up once and caches the proxy in mIMdmPolicyManager; while the cached value
     * is still null, each call repeats the ServiceManager lookup.
     */
    private IMdmPolicyManager getMdmPolicyManager() {
        if (this.mIMdmPolicyManager == null) {
            this.mIMdmPolicyManager = IMdmPolicyManager.Stub.asInterface(ServiceManager.getService("mdm_policy"));
        }
        return this.mIMdmPolicyManager;
    }

    public String getAssignedPttIntentName() {
        if (DEBUG) {
            Log.v(TAG, "getAssignePttIntentName");
        }
        String pttIntentName = null;
        try {
            // When the remote call fails, the null preset in pttIntentName is what gets returned.
            return getMdmPolicyManager().getAssignedPttIntentName(null, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return pttIntentName;
        }
    }

    public String getAssignedPttPackageName() {
        if (DEBUG) {
            Log.v(TAG, "getAssignePttPackageName");
        }
        String pttPackageName = null;
        try {
            return getMdmPolicyManager().getAssignedPttPackageName(null, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return pttPackageName;
        }
    }

    public void initializeAssignedPttApp() {
        if (LOCAL_LOGV) {
            Log.v(TAG, "initializeAssignedPttApp");
        }
        try {
            getMdmPolicyManager().initializeAssignedPttApp(null, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
    }

    public boolean isCustomCameraKeyIntentEnabled() {
        if (DEBUG) {
            Log.v(TAG, "isCustomCameraKeyIntentEnabled");
        }
        try {
            return getMdmPolicyManager().isCustomCameraKeyIntentEnabled();
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            // A failed remote call reports the feature as disabled.
            return false;
        }
    }

    public void setAssignePttApp(String packageName, String appName, boolean isPttDefApp) {
        if (DEBUG) {
            Log.v(TAG, "setAssignePttApp");
        }
        // When either name is null, the request is dropped with no warning logged; isPttDefApp is
        // forwarded unchanged.
        if (packageName != null && appName != null) {
            try {
                getMdmPolicyManager().setAssignePttApp(null, packageName, appName, isPttDefApp, UserHandle.myUserId());
            } catch (RemoteException e) {
                Log.w(TAG, "Failed talking with mdm policy service", e);
            }
        }
    }

    public void setCustomCameraKeyIntentEnabled(boolean isEnabled) {
        if (DEBUG) {
            Log.v(TAG, "setCustomCameraKeyIntentEnabled");
        }
        try {
            getMdmPolicyManager().setCustomCameraKeyIntentEnabled(isEnabled);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
    }
}
