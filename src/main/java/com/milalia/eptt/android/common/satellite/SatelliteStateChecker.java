/*
 * Checks once, synchronously, whether the active network carries the satellite transport, and
 * reports the answer to the listener before returning. The result is false below API 35, when
 * network is null, or when there is no active network or no capabilities.
 */
package com.milalia.eptt.android.common.satellite;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealNetwork;

/**
 * Tells whether the active network runs over a satellite link: the platform marks such a network
 * with the satellite transport (API 35).
 */
public final class SatelliteStateChecker {

    public interface Listener {
        void onResult(boolean onSatellite);
    }

    private static final int TRANSPORT_SATELLITE = 10;

    private SatelliteStateChecker() {
    }

    public static void check(Context context, RealNetwork network, Listener listener) {
        boolean onSatellite = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // network is only tested for null, never used; the query always reads the system's active
        // network, not the one passed in.
        if (network != null && cm != null && Build.VERSION.SDK_INT >= 35) {
            Network active = cm.getActiveNetwork();
            NetworkCapabilities caps = active != null ? cm.getNetworkCapabilities(active) : null;
            onSatellite = caps != null && caps.hasTransport(TRANSPORT_SATELLITE);
        }
        Debugger.i("SAT", "check: " + onSatellite);
        listener.onResult(onSatellite);
    }
}
