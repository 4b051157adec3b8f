/*
 * Parses a colon-separated launch setting into a label, a package and an optional activity, and
 * starts that app on request. isValidSetting decides whether updateSetting stores anything.
 * launchApp then uses the stored fields, opening the named activity directly or else the package's
 * default launch intent.
 */
package com.milalia.eptt.android.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.milalia.eptt.android.common.PlatformSupportCheck;
import com.milalia.eptt.jcommon.Debugger;

/**
 * A launch target parsed from "label:package[:activity]".
 */
public class AppLauncherSetting implements PlatformSupportCheck {

	private String label;
	private String packageName;
	private String activityName;

	/**
	 * A valid string has at least two colon-separated tokens, with a non-empty label and package.
	 * For example "Notes:com.example.notes" passes, while ":com.example.notes", "Notes" and null
	 * all fail.
	 */
	public static boolean isValidSetting(String settingString) {
		boolean isValid = true;
		if (settingString == null) return false;

		String[] tokens = settingString.split(":");

		if (tokens != null) {
			if (tokens.length < 2 || tokens[0].length() <= 0 || tokens[1].length() <= 0) {
				isValid = false;
			}
		} else {
			isValid = false;
		}
		return isValid;
	}

	public AppLauncherSetting(String settingString) {
		updateSetting(settingString);
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Only a valid string changes the fields; an invalid one returns false and leaves the previous
	 * values. Tokens after the third are ignored.
	 */
	public boolean updateSetting(String settingString) {
		boolean isValid = isValidSetting(settingString);

		if (isValid) {
			String[] data = settingString.split(":");
			label = data[0];
			packageName = data[1];
			if (data.length > 2 && data[2].length() > 0)
				activityName = data[2];

			Debugger.i("SDAS", "label=" + label + ", packageName=" + packageName + ", activityName=" + activityName);
		}
		Debugger.i("SDAS", "update: settingString=" + settingString + ", " + isValid);
		return isValid;
	}

	@Override
	public boolean launchApp(Context context) {
		boolean result = false;
		try {
			Debugger.i("SDAS", "launchApp: packageName=" + packageName + ", launchApp=" + activityName);
			// A non-null activity is started as an explicit ACTION_MAIN component. Otherwise the
			// package manager's launch intent is used, and a package without one returns false.
			// Any exception from either path is logged and also yields false.
			if (activityName != null) {
				Intent launchApp = new Intent(Intent.ACTION_MAIN);
				launchApp.setComponent(new ComponentName(packageName, activityName));
				context.startActivity(launchApp);
				result = true;
			} else {
				PackageManager manager = context.getPackageManager();
				Intent launchApp = manager.getLaunchIntentForPackage(packageName);
				if (launchApp != null) {
					context.startActivity(launchApp);
					result = true;
				}
			}
		} catch (Exception e) {
			Debugger.w("SDAS", "Fail launchApp: packageName=" + packageName + ", launchApp=" + activityName + ": " + e);
		}
		return result;
	}
}
