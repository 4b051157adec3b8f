/*
 * Keeps four per-pin service flags (dnd, silent, location, duty mode) as one bit-packed int in the
 * private "eschat-prefs" store, under the key "serviceStates." plus the pin. loadStates unpacks
 * the bits into a caller-supplied ServiceStates; saveStates packs the low bit of each field and
 * commits, and setDnd combines the two as a read-modify-write. loadGlobalStates moves the older
 * separate entries into a ServiceStates and deletes them.
 */
package com.milalia.eptt.android.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.milalia.eptt.core.common.ServiceStates;

public class ServiceStatePrefs {
    public static ServiceStates loadStates(Context context, String pin, ServiceStates states) {
        SharedPreferences prefs = context.getSharedPreferences("eschat-prefs",
                Context.MODE_PRIVATE);
        // A missing key reads as 0, so every flag comes back off.
        int modes = prefs.getInt(prefKey(pin), 0);
        states.dnd = modes & 1;
        states.silent = (modes & 2) >> 1;
        states.location = (modes & 4) >> 2;
        states.dutyMode = (modes & 8) >> 3;
        return states;
    }

    public static boolean hasStates(Context context, String pin) {
        SharedPreferences prefs = context.getSharedPreferences("eschat-prefs",
                Context.MODE_PRIVATE);
        // The -1 default marks an absent key, since a saved value is always in 0..15.
        return prefs.getInt(prefKey(pin), -1) != -1;
    }

    public static boolean saveStates(Context context, String pin, ServiceStates states) {
        SharedPreferences prefs = context.getSharedPreferences("eschat-prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // For example, dnd 1, silent 0, location 1 and dutyMode 1 give 1+0+4+8 = 13; null states
        // store 0.
        int modes = states != null ?
                (states.dnd & 1) +
                        ((states.silent & 1) << 1) +
                        ((states.location & 1) << 2) +
                        ((states.dutyMode & 1) << 3)
                :
                0;
        editor.putInt(prefKey(pin), modes);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    public static int getDnd(Context context, String pin) {
        SharedPreferences prefs = context.getSharedPreferences("eschat-prefs",
                Context.MODE_PRIVATE);
        return prefs.getInt(prefKey(pin), 0) & 1;
    }

    public static boolean setDnd(Context context, String pin, int dnd) {
        ServiceStates states = new ServiceStates();
        // Loading first keeps the other three bits unchanged when only dnd is rewritten.
        loadStates(context, pin, states);
        states.dnd = dnd;
        return saveStates(context, pin, states);
    }

    private static String prefKey(String pin) {
        return "serviceStates." + pin;
    }

    private static final String dndPref = "dnd";
    private static final String dutyModePref = "dutyMode";
    private static final String locationModePref = "locationMode";

    // Reads the older global preference entries into the states, then removes them.
    public static ServiceStates loadGlobalStates(Context context, ServiceStates states) {
        SharedPreferences prefs = context.getSharedPreferences("eschat-prefs",
                Context.MODE_PRIVATE);
        // Each default is the field's current low bit, so a missing old entry leaves that state as
        // it was.
        states.dnd = prefs.getBoolean(dndPref, (states.dnd & 1) > 0) ? 1 : 0;
        states.location = prefs.getInt(locationModePref, (states.location & 1) > 0 ? 1 : 0);
        states.dutyMode = prefs.getInt(dutyModePref, (states.dutyMode & 1) > 0 ? 1 : 0);
        // After removal, a later call finds no old entries and returns the states unchanged apart
        // from masking to the low bit.
        prefs.edit().remove(dndPref).remove(dutyModePref).remove(locationModePref).commit();
        return states;
    }
}
