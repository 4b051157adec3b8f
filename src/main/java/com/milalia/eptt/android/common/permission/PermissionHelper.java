/*
 * Picks the runtime permission set for the running Android version and finds which of those
 * permissions are still missing. getRequiredPermissions returns one of the fixed arrays.
 * getDeniedPermissions and getDeniedPermissionsFiltered run checkPermission over a list, and
 * allGranted reads the result codes of a permission request. Checks run with the binder calling
 * identity cleared and restored around them.
 */
package com.milalia.eptt.android.common.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;

import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

/**
 * This class provides permission helper functionality.
 */

public class PermissionHelper {

    /**
     * The pre-O sets leave out ANSWER_PHONE_CALLS, a permission that exists only from API 26.
     */
    private static final String[] legacyPermsWithLocation = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    private static final String[] legacyPerms = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE
    };

    private static final String[] oPermsWithLocation = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static final String[] oPerms = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ANSWER_PHONE_CALLS
    };

    /**
     * The only set with ACCESS_BACKGROUND_LOCATION, a permission added in Q.
     */
    private static final String[] qPermsWithBackgroundLocation = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    private static final String[] qPermsWithLocation = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static final String[] qPerms = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ANSWER_PHONE_CALLS
    };

    /**
     * Null or empty results count as not granted. Example: {} and {GRANTED, DENIED} give false,
     * while {GRANTED} gives true.
     */
    public static boolean allGranted(int[] grants) {
        if (grants == null || grants.length < 1) return false;
        for (int grant : grants) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // Checks the permission with the caller's binder identity cleared
    public static boolean checkPermission(final Context context, final String permission) {
        // Any exception leaves r as DENIED. It is caught, so the restore below runs on every path.
        long token = Binder.clearCallingIdentity();
        int r = PackageManager.PERMISSION_DENIED;
        try {
            r = androidx.core.content.ContextCompat.checkSelfPermission(context.getApplicationContext(), permission);
            Debugger.i("PH", "checkPermission: p=" + permission + ", r=" + r);
        } catch (Exception ex) {
            Debugger.w("PH", "Fail checkPermission: p=" + permission + ", e=" + ex);
        }
        Binder.restoreCallingIdentity(token);
        return r == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Query a list of permissions to see if any of then are denied.
     *
     * @param context     Activity or Service for querying permissions
     * @param permissions List of permissions to check for denial
     * @return List of permissions that are denied, empty if none are
     */
    public static String[] getDeniedPermissions(final Context context, final String[] permissions) {
        ArrayList<String> deniedPerms = new ArrayList<String>(0);
        // This nests with the clear inside checkPermission; each restore returns to its own saved
        // token.
        long token = Binder.clearCallingIdentity();
        // A null context or null list gives an empty array.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (!PermissionHelper.checkPermission(context, permission)) {
                    deniedPerms.add(permission);
                }
            }
        }
        Binder.restoreCallingIdentity(token);
        return deniedPerms.toArray(new String[0]);
    }

    // Like getDeniedPermissions, but skips storage and fine location permissions unless they are allowed
    public static String[] getDeniedPermissionsFiltered(final Context context, final String[] permissions, boolean storageAllowed, boolean locationEnabled) {
        ArrayList<String> deniedPerms = new ArrayList<String>(0);
        long token = Binder.clearCallingIdentity();
        // Filtered entries are skipped before checking, so they are never reported as denied. A
        // null context or null list gives an empty array.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && !storageAllowed)
                    continue;
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) && !locationEnabled)
                    continue;
                if (!checkPermission(context, permission)) {
                    deniedPerms.add(permission);
                }
            }
        }
        Binder.restoreCallingIdentity(token);
        return deniedPerms.toArray(new String[0]);
    }

    // The first flag selects the sets with fine location; on Q and later the second one
    // selects the set with background location
    public static String[] getRequiredPermissions(boolean storageAllowed, final boolean locationEnabled) {
        // Example: on Q with locationEnabled false and storageAllowed true, the result is
        // qPermsWithLocation. Below Q, locationEnabled is not read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (locationEnabled) {
                return qPermsWithBackgroundLocation;
            }
            return storageAllowed ? qPermsWithLocation : qPerms;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (storageAllowed) {
                return oPermsWithLocation;
            }
            return oPerms;
        }

        if (storageAllowed) {
            return legacyPermsWithLocation;
        }
        return legacyPerms;
    }

}
