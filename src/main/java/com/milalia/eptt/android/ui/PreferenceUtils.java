/*
 * Static helpers that edit a preference hierarchy by key. removePreferences and addPreference look
 * up a category and move preferences out of or into it, while removeEmptyCategories drops the
 * listed categories that have no children from a given screen. Every lookup goes through
 * preferenceManager.findPreference, and a null manager, group or preference skips the change.
 */
package com.milalia.eptt.android.ui;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class PreferenceUtils {
    /**
     * Only categories listed here are checked by removeEmptyCategories.
     */
    public static final String[] CATEGORY_KEYS = new String[]{
            "category_incomingCall",
            "category_dnd",
            "category_ptt",
            "category_ui",
            "category_notifications",
            "category_inCall",
            "category_bluetooth",
            "category_background",
            "category_soundProfile",
            // sound profile
            "category_sp_incomingCallRing",
            "category_sp_volume",
            "category_sp_tones",
            // headset profile
            "category_hsp_incomingCallRing",
            "category_hsp_volume",
            "category_hsp_tones",
    };

    /**
     * categoryKey must name a PreferenceGroup, or the cast throws. A key that finds nothing leaves
     * the group null, and every removal is then skipped.
     */
    static void removePreferences(PreferenceManager preferenceManager, String categoryKey, String... prefKeys) {
        if (preferenceManager != null) {
            final PreferenceGroup group = (PreferenceGroup) preferenceManager.findPreference(categoryKey);
            for (String key : prefKeys) {
                removePreferenceFromGroup(preferenceManager, group, key);
            }
        }

    }

    static void addPreference(PreferenceManager preferenceManager, String categoryKey, CheckBoxPreference pref) {
        if (preferenceManager != null) {
            final PreferenceGroup group = (PreferenceGroup) preferenceManager.findPreference(categoryKey);
            addPreferenceToGroup(preferenceManager, group, pref);
        }
    }

    /**
     * Run this after the removals, so that categories they emptied have zero children when
     * checked.
     */
    static void removeEmptyCategories(PreferenceManager preferenceManager, PreferenceScreen screen) {
        for (String key : CATEGORY_KEYS) {
            if (preferenceManager != null) {
                final Preference preference = preferenceManager.findPreference(key);
                if (preference instanceof PreferenceCategory) {
                    final PreferenceCategory category = (PreferenceCategory) preference;
                    if (category.getPreferenceCount() < 1) {
                        removePreferenceFromGroup(preferenceManager, screen, key);
                    }
                }
            }
        }
    }

    /**
     * Finds the preference by key through the manager, then asks the given group to remove it.
     */
    private static void removePreferenceFromGroup(PreferenceManager preferenceManager, PreferenceGroup group, String key) {
        if (preferenceManager != null) {
            final Preference pref = preferenceManager.findPreference(key);
            if (pref != null && group != null) {
                group.removePreference(pref);
            }
        }
    }

    /**
     * If a preference with the same key already exists, that existing instance is added instead of
     * the passed one. The passed preference is used only when its key is not found.
     */
    private static void addPreferenceToGroup(PreferenceManager preferenceManager, PreferenceGroup group, CheckBoxPreference pref) {
        if (preferenceManager != null && pref != null) {
            Preference ojp = preferenceManager.findPreference(pref.getKey());
            if (ojp == null) {
                ojp = pref;
            }
            if (ojp != null && group != null) {
                group.addPreference(ojp);
            }
        }
    }
}
