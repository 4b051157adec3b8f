/*
 * Receives the broadcasts sent through the fused provider's PendingIntent and hands their
 * availability and location payloads to one statically held callback. LocationChecker sets that
 * callback when it builds its PendingIntent, and a later registration replaces the earlier one.
 * Broadcasts with another action, or arriving while no callback is set, are dropped.
 */
package com.milalia.eptt.android.gps.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Forwards location availability and location results delivered through the update
 * PendingIntent to the registered callback.
 */
public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

    interface LocationCallback {
        void onLocationAvailability(LocationAvailability availability);
        void onLocationResult(LocationResult result);
    }

    /**
     * Single static slot, so only the most recently registered callback receives updates.
     */
    private static LocationCallback listener;

    public final static void registerListener(LocationCallback cb) {
        Log.w("GPSL26R", "registerListener: " + cb);
        listener = cb;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Debugger.w("GPSL26R", "onReceive: " + listener + ", " + (intent != null ? intent.getAction() : null));
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.milalia.eptt.android.backgroundlocationupdates.action.PROCESS_UPDATES".equals(action)) {
                // One intent can carry availability, a result or both, so the two checks are
                // independent and availability is delivered first.
                if (listener != null && LocationAvailability.hasLocationAvailability(intent)) {
                    Log.w("GPSL26R", "onReceive: hasLocationAvailability");
                    LocationAvailability locationAvailability = LocationAvailability.extractLocationAvailability(intent);
                    listener.onLocationAvailability(locationAvailability);
                }
                if (listener != null && LocationResult.hasResult(intent)) {
                    Log.w("GPSL26R", "onReceive: hasResult");
                    LocationResult result = LocationResult.extractResult(intent);
                    listener.onLocationResult(result);
                }
            }
        }
    }
}
