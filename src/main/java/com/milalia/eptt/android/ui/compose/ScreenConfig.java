/*
 * Holds split-screen layout settings and the allowed screen orientations from default
 * SharedPreferences, and sets an activity's requested orientation from the device model and that
 * setting. The constructor loads lockSplit, the two view weights and the orientation mask, and
 * saveScreenConfig writes back only the two weights. The static applyOrientation needs no
 * instance: it reports whether the current orientation falls outside the allowed mask, then
 * requests the default orientation.
 */
package com.milalia.eptt.android.ui.compose;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.jcommon.Debugger;

public class ScreenConfig {

    private AppCompatActivity activity;

    public boolean lockSplit = true;
    /**
     * Stay 0 if loading throws before they are read; otherwise they default to 0.3 and 0.7 when
     * unset.
     */
    public float leftViewWeight;
    public float rightViewWeight;

    // Bit mask: 1 = portrait allowed, 2 = landscape allowed
    public int allowedOrientations = 1;

    public ScreenConfig(AppCompatActivity activity) {
        this.activity = activity;

        loadScreenConfig();
    }


    /**
     * Returns true when the current orientation is not allowed: landscape needs bit 2, any other
     * orientation needs bit 1. For example landscape with mask 1 gives true. The default
     * orientation is requested in either case.
     */
    public static final boolean applyOrientation(Activity activity) {
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        int allowed = getAllowedOrientations(activity);

        Debugger.i("SSH", "setRequestedOrientation: " + currentOrientation + ", 0x" + Integer.toHexString(allowed));

        boolean force = false;

        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if ((allowed & 2) == 0) {
                force = true;
            }
        }
        else {
            if ((allowed & 1) == 0) {
                force = true;
            }
        }

        applyDefaultOrientation(activity);

        return force;
    }

    /**
     * The two models checked first always get landscape; extended rugged devices keep fixed
     * portrait. Others get portrait when bit 1 is set (fixed if rotation is locked, user-rotatable
     * otherwise) or user landscape when only bit 2 is set. currentOrientation is only logged.
     */
    private static final void applyDefaultOrientation(Activity activity) {
        int currentOrientation = activity.getResources().getConfiguration().orientation;

        int defaultOrientation = DeviceModels.isExtendedRugged() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
        int allowed = getAllowedOrientations(activity);

        if (DeviceModels.isPnc370() || DeviceModels.isTokieTeloM5()) {
            defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        else if (!DeviceModels.isExtendedRugged()) {
            if ((allowed & 1) > 0) {
                defaultOrientation = DeviceModels.isRotationLocked() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
            }
            else if ((allowed & 2) > 0) {
                defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
            }
        }

        Debugger.i("SSH", "setDefaultOrientation: " + currentOrientation + " -> " + defaultOrientation + ", 0x" + Integer.toHexString(allowed));

        activity.setRequestedOrientation(defaultOrientation);
    }


    /**
     * If reading throws, fields keep their earlier values; a null preferences object skips the
     * three layout fields but the mask is still loaded.
     */
    public void loadScreenConfig() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

            if (prefs != null) {
                lockSplit = prefs.getBoolean("screen.lockSplit", true);
                leftViewWeight = prefs.getFloat("screen.leftViewWeight", 0.3F);
                rightViewWeight = prefs.getFloat("screen.rightViewWeight", 0.7F);
            }

            allowedOrientations = loadAllowedOrientations(activity);
        }
        catch (Exception ex) {
            Debugger.w("SSH", "Fail applyScreenConfig: " + ex);
        }

        Debugger.i("SSH", "applyScreenConfig: " + lockSplit + ", " + leftViewWeight + ", " + rightViewWeight + ", " + "0x" + Integer.toHexString(allowedOrientations));
    }


    /**
     * commit writes synchronously; lockSplit and allowedOrientations are not stored.
     */
    public void saveScreenConfig() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putFloat("screen.leftViewWeight", leftViewWeight);
        editor.putFloat("screen.rightViewWeight", rightViewWeight);

        editor.commit();

        Debugger.i("SSH", "storeScreenConfig: " + leftViewWeight + ", " + rightViewWeight);
    }


    /**
     * Only 1 or 2 pass, so a stored 3 or 0 becomes 1 and both bits are never set together.
     */
    private static final int loadAllowedOrientations(Activity activity) {
        int result = PreferenceManager.getDefaultSharedPreferences(activity).getInt("screen.allowedScreenOrientations", 1);

        if (result != 1 && result != 2) {
            Debugger.w("SSH", "loadAllowedScreenOrientations: force PORTRAIT");

            result = 1;
        }

        return result;
    }


    /**
     * Falls back to portrait only (1) when reading the preferences throws.
     */
    private static final int getAllowedOrientations(Activity activity) {
        int allowed = 1;

        try {
            allowed = loadAllowedOrientations(activity);
        }
        catch (Exception ex) {
            Debugger.w("SSH", "Fail getAllowedScreenOrientations: " + ex);
        }

        return allowed;
    }
}
