/*
 * Holds an override version read from JSON by Gson; a JSON without that field leaves it at 0.
 */
package com.milalia.eptt.android.common.platform;

import com.google.gson.Gson;

public class TunablesOverride {
    public int version = 0;

    public static TunablesOverride parse(String jsonString) {
        return new Gson().fromJson(jsonString, TunablesOverride.class);
    }
}
