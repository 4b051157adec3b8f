/*
 * Stores the PII consent flag as a boolean in a private SharedPreferences file; reads and writes
 * use the same file name and key. Also asks the activity to show dialog id 66.
 */
package com.milalia.eptt.android.ui.consent;

import android.content.Context;
import android.content.SharedPreferences;

import com.milalia.eptt.android.ui.MainActivity;

public class ConsentPreferences {

    private MainActivity activity;

    public ConsentPreferences(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns false until a value has been stored.
     */
    public boolean isPiiConsented() {
        return activity.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE)
            .getBoolean("piiConsent", false);
    }

    public void showConsentDialog() {
        activity.showDialog(66);
    }

    public void setPiiConsented(boolean piiConsented) {
        SharedPreferences.Editor editor =
            activity.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("piiConsent", piiConsented);
        // commit writes synchronously before returning, unlike apply.
        editor.commit();
    }

}
