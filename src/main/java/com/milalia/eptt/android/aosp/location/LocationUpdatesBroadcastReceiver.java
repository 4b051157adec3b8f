/*
 * Receives location broadcasts and hands them to one listener kept in a static field. The system
 * creates a fresh receiver instance for each broadcast, and the static field lets each of those
 * instances reach the target registered earlier. Broadcasts with the custom process-updates action
 * are split by extra into a provider-enabled flag and a new location fix. Provider-changed
 * broadcasts pass on the provider name, or null when the name is absent. Nothing is forwarded
 * until a listener has been registered.
 */
package com.milalia.eptt.android.aosp.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.milalia.eptt.jcommon.Debugger;

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

    interface UpdateListener {
        void onLocationChanged(Location location);

        void onLocationAvailability(boolean providerEnabled);

        void onProvidersChanged(String provider);
    }

    /**
     * Static so that it is shared by every receiver instance the system builds. A later
     * registration replaces the earlier one.
     */
    private static UpdateListener listener;

    public final static void registerListener(UpdateListener listener) {
        Log.w("AOSPLR", "registerListener: " + listener);

        LocationUpdatesBroadcastReceiver.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Debugger.w("AOSPLR", "onReceive: " + listener + ", " + (intent != null ? intent.getAction() : null));
        if (intent != null && listener != null) {
            final String action = intent.getAction();
            if ("com.milalia.eptt.android.backgroundlocationupdates.action.PROCESS_UPDATES".equals(action)) {
                // One intent may carry both extras, and each is checked on its own. When both are
                // present, availability is reported before the location.
                if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
                    Log.i("AOSPLR", "onReceive: KEY_PROVIDER_ENABLED");
                    listener.onLocationAvailability(intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
                }
                if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
                    Log.i("AOSPLR", "onReceive: KEY_LOCATION_CHANGED");
                    listener.onLocationChanged((Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED));
                }
            } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                Log.i("AOSPLR", "onReceive: KEY_PROVIDER_ENABLED");
                // Stays null when the broadcast has no provider-name extra, and the listener is
                // still called.
                String provider = null;
                if (intent.hasExtra(LocationManager.EXTRA_PROVIDER_NAME)) {
                    provider = intent.getStringExtra(LocationManager.EXTRA_PROVIDER_NAME);
                }
                listener.onProvidersChanged(provider);
            }
        }
    }
}
