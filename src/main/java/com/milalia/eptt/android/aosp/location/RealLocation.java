/*
 * Tracks device location through the platform LocationManager, with fixes delivered by a broadcast
 * PendingIntent rather than a callback object. startUpdates fetches the manager, seeds
 * lastLocation from the last known fix of the best enabled provider, and registers for updates.
 * Building the PendingIntent also installs this object as the static listener of
 * LocationUpdatesBroadcastReceiver, which then calls onLocationChanged and onLocationAvailability.
 * When fine-location permission is missing, awaitingPermission is set and reconnect repeats both
 * steps. stopUpdates removes the updates and drops the manager, so the next start fetches it
 * again.
 */
package com.milalia.eptt.android.aosp.location;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.ptt.network.TimerService;

import com.milalia.eptt.android.common.location.LocationTracker;
import com.milalia.eptt.jcommon.Debugger;

public class RealLocation extends LocationTracker implements LocationUpdatesBroadcastReceiver.UpdateListener {

    private LocationManager locationManager = null;
    /**
     * Created on the first request and then reused, so removeUpdates targets the same intent that
     * requestLocationUpdates registered.
     */
    private PendingIntent pendingIntent;
    /**
     * Set when updates could not start for lack of permission, so reconnect retries them.
     */
    private boolean awaitingPermission;
    private LocationUpdatesBroadcastReceiver updateReceiver;

    public RealLocation(Context context, TimerService timerService) {
        super(context, timerService);
        Debugger.i("AOSPL", "RealLocation init");
    }

    @SuppressWarnings("MissingPermission")
    private void requestUpdates() {
        // Relies on locationManager having been set by initManagerAndLocation. If the manager is
        // null while permission is held, awaitingPermission ends false, so reconnect will not
        // retry.
        boolean allow = isLocationPermissionGranted();
        if (locationManager != null && allow) {
            awaitingPermission = false;
            try {
                String provider = getProvider();
                if (provider != null) {
                    Debugger.i("AOSPL", "requestLocationUpdates: provider=" + provider);
                    // A minimum time of zero and a minimum distance of zero ask for every fix the
                    // provider produces.
                    locationManager.requestLocationUpdates(provider, 0, 0, getPendingIntent());
                } else {
                    Debugger.e("AOSPL", "Fail requestLocationUpdates: provider null");
                }
            } catch (Exception e) {
                // An exception from the platform call is logged and not rethrown, which leaves
                // updates unregistered.
                Debugger.e("AOSPL", "Fail requestLocationUpdates: requestLocationUpdates: ", e);
            }
        } else {
            awaitingPermission = !allow;
            Debugger.e("AOSPL", "Fail requestLocationUpdates: mgr=" + locationManager + ", awaitPerm=" + awaitingPermission);
        }
    }

    /**
     * Reports only whether the system returns a location service object. It checks neither
     * permission nor enabled providers.
     */
    public static boolean isLocationServiceAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null;
    }

    @TargetApi(23)
    @Override
    public boolean isLocationPermissionGranted() {
        Debugger.i("AOSPL", "isLocationPermissionGranted: " + Build.VERSION.SDK_INT + ", " +
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) + ", " +
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION));

        // Below API 23 (M), permissions are granted at install and the check passes. From M on,
        // only fine location counts: coarse location alone is logged but yields false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the best provider with no accuracy or power requirement. The true argument limits
     * the choice to enabled providers, so the result is null when none is enabled or when the
     * manager is missing.
     */
    private String getProvider() {
        String provider = null;
        if (locationManager != null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.NO_REQUIREMENT);
            criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
            provider = locationManager.getBestProvider(criteria, true);
        }
        return provider;
    }

    private PendingIntent getPendingIntent() {
        // Lazy creation, which also registers this object with the receiver the first time an
        // intent is needed.
        if (pendingIntent == null) {
            updateReceiver = new LocationUpdatesBroadcastReceiver();
            LocationUpdatesBroadcastReceiver.registerListener(this);
            Intent intent = new Intent(context, updateReceiver.getClass());
            intent.setAction("com.milalia.eptt.android.backgroundlocationupdates.action.PROCESS_UPDATES");
            // Request code 0 with FLAG_UPDATE_CURRENT makes repeated builds of this explicit
            // intent resolve to one PendingIntent whose extras are replaced.
            pendingIntent = PendingIntent.getBroadcast(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    @SuppressWarnings("MissingPermission")
    private void initManagerAndLocation() {
        boolean allow = isLocationPermissionGranted();
        // The manager is kept across calls until stopUpdates clears it.
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        // The cached fix is read only while lastLocation is still null, so a location already held
        // is not replaced by the last known one.
        if (locationManager != null && lastLocation == null && allow) {
            awaitingPermission = false;
            String provider = getProvider();
            if (provider != null) {
                try {
                    lastLocation = locationManager.getLastKnownLocation(provider);
                } catch (Exception e) {
                    Debugger.e("AOSPL", "Fail initManagerAndLocation pro=" + provider + ", e=", e);
                }
            } else {
                Debugger.e("AOSPL", "Fail initManagerAndLocation provider null");
            }
        } else {
            // Also reached when a location is already known. In that case awaitingPermission
            // simply mirrors the permission state.
            awaitingPermission = !allow;
            Debugger.e("AOSPL", "Fail initManagerAndLocation: mgr=" + locationManager + ", curLoc=" + lastLocation + ", awaitPerm=" + awaitingPermission);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Debugger.s("AOSPL", "onLocationChanged: " + location.getLatitude() + " x " + location.getLongitude() + ": " + location.getAccuracy());

        stopChangeTimer();

        useNewLocation(location);
    }

    @Override
    public boolean restartLocationRequest() {
        return true;
    }

    @Override
    public void connectLocClient() {
        stopped = false;
    }

    @Override
    public void onStop() {
        stopped = false;
    }

    @Override
    public void reconnect() {
        Debugger.i("AOSPL", "reconnect: awaitPerm=" + awaitingPermission);
        // Retries only after a start failed for lack of permission. In any other case the current
        // session is left as it is.
        if (awaitingPermission) {
            initManagerAndLocation();
            requestUpdates();
        }
    }

    @Override
    protected void restartLocClient() {
        // Stopping first clears the manager, so startUpdates fetches it again and registers the
        // same cached PendingIntent.
        stopUpdates();
        startUpdates();
    }

    @Override
    protected void startUpdates() {
        Debugger.i("AOSPL", "activateLocationUpdating");
        stopped = false;
        updateServiceState();
        initManagerAndLocation();
        requestUpdates();
    }

    @Override
    protected void stopUpdates() {
        // Cleared so that a reconnect after stopping does not restart updates.
        awaitingPermission = false;
        if (locationManager != null) {
            // Returns the cached intent, or creates it if no request was ever made, so
            // removeUpdates always receives a non-null intent.
            @SuppressWarnings("MissingPermission") PendingIntent intent = getPendingIntent();
            locationManager.removeUpdates(intent);
            // With the manager null, requestUpdates does nothing until initManagerAndLocation
            // fetches it again.
            locationManager = null;
        }
    }

    @Override
    public void disconnectLocClient() {
    }

    @Override
    public void onLocationAvailability(boolean providerEnabled) {
        Debugger.i("AOSPL", "onLocationAvailability: " + providerEnabled);
        if (locationManager != null) {
            Debugger.i("AOSPL", "onLocationAvailability: gps=" + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) + ", net=" +
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        }
        // Re-registers when a provider comes back on, because getProvider considers enabled
        // providers only and may now find one.
        if (providerEnabled) {
            requestUpdates();
        }
        updateServiceState();
    }

    @Override
    public void onProvidersChanged(String provider) {
        Debugger.i("AOSPL", "onProvidersChanged: " + provider);
    }
}
