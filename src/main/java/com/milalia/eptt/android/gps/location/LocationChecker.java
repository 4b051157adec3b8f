/*
 * Drives fused location updates for the tracker base class. Start, stop and restart calls from the
 * base class funnel into requestLocationUpdates and removeLocationUpdates, which register or
 * remove a broadcast PendingIntent with the fused provider client. Fixes come back through
 * LocationUpdatesBroadcastReceiver, whose static callback slot is pointed at this instance when
 * the PendingIntent is first built. They then land in onLocationResult and onLocationAvailability.
 * The requesting, locationRequest and awaitingPermission fields together record three things:
 * whether a request was sent, which request is held, and whether reconnect should retry after
 * permission was missing. Task outcomes arrive in onComplete, onFailure and onCanceled, and only a
 * failure changes that state.
 */
package com.milalia.eptt.android.gps.location;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import app.ptt.network.DebugLog;
import app.ptt.network.TimerService;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.location.LocationTracker;
import com.milalia.eptt.jcommon.Debugger;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/* Location tracker backed by the Google fused location provider; updates arrive through a broadcast PendingIntent.
*/
public class LocationChecker extends LocationTracker implements OnCompleteListener<Void>, OnFailureListener, OnCanceledListener, LocationUpdatesBroadcastReceiver.LocationCallback {

    /**
     * Log tag shared by every log line in this class, including the static helpers.
     */
    protected static String TAG = "GPSL";
    /**
     * True from the moment an update request is sent until it is removed, fails or throws. It is
     * set before the task finishes, so it means pending or active, not confirmed.
     */
    protected boolean requesting;
    private boolean resolving;

    /**
     * Created together with the PendingIntent; only its class is used, as the target of the update
     * intent.
     */
    private LocationUpdatesBroadcastReceiver receiver;

    /**
     * The request currently held; null means none is held, which lets requestLocationUpdates build
     * a new one and makes isIntervalChanged report false.
     */
    protected LocationRequest locationRequest;
    /**
     * Created lazily by getLocationClient and set back to null by disconnectLocClient, so the next
     * use gets a new client.
     */
    protected com.google.android.gms.location.FusedLocationProviderClient locationClient;
    /**
     * Built once by getPendingIntent and reused both to add and to remove updates, so the removal
     * refers to the same registration as the request.
     */
    private PendingIntent pendingIntent;
    /**
     * Set only when location permission was missing. reconnect retries only while it is set.
     */
    private boolean awaitingPermission;
    /**
     * Static result code from the last isGooglePlayServicesInstalled call, read and reset to -1 by
     * takeConnectionResult.
     */
    private static int connectionResult;

    /**
     * Sets both sample times to 2000 ms, then resetDefaultSampleTime may raise the core and
     * default sample times to 5000 ms depending on the device model. The foreground check here
     * only logs the running services.
     */
    public LocationChecker(Context context, TimerService alarmService) {
        super(context, alarmService);
        sampleTime = 2000; // ms
        coreSampleTime = 2000; // ms
        resetDefaultSampleTime();

        isServiceInForeground();
    }

    /**
     * Read-and-reset: a second call without a new availability check returns -1, so each stored
     * result is handed out once.
     */
    public static int takeConnectionResult() {
        int result = connectionResult;
        connectionResult = -1;
        return result;
    }

    /**
     * Lazy: the first call also points the receiver's static callback at this instance. Request
     * code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent identity for the same component
     * and action, so requests and removals match one registration.
     */
    private PendingIntent getPendingIntent() {
        if (pendingIntent == null) {
            receiver = new LocationUpdatesBroadcastReceiver();
            LocationUpdatesBroadcastReceiver.registerListener(this);

            Intent intent = new Intent(context, receiver.getClass());
            intent.setAction("com.milalia.eptt.android.backgroundlocationupdates.action.PROCESS_UPDATES");
            pendingIntent = android.app.PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * Scans up to 50 running services and returns the foreground flag of the one whose class name
     * is the core service. It returns false if the activity manager is missing or that service is
     * not in the list.
     */
    private boolean isServiceInForeground() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(50)) {
                Debugger.w(TAG, "isServiceInForeground: " + service.service.getClassName() + ", " + service.foreground);
                if (service.service.getClassName().equals("com.milalia.eptt.android.service.CoreService")) {
                    return service.foreground;
                }
            }
        }
        return false;
    }

    /**
     * Thin wrapper that builds the Play services error dialog for a result code such as the one
     * from takeConnectionResult.
     */
    public static Dialog getErrorDialog(Activity activity, int code, int request) {
        return GooglePlayServicesUtil.getErrorDialog(code, activity, request);
    }

    /**
     * A missing Play services class makes forName throw ClassNotFoundException, which is caught
     * and yields false. A result of 0, the Play services success code, means usable; any other
     * code is kept in connectionResult for takeConnectionResult.
     */
    public static boolean isGooglePlayServicesInstalled(Context context) {
        try {
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");

            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            if (googleApiAvailability != null) {
                connectionResult = googleApiAvailability.isGooglePlayServicesAvailable(context);
                if (connectionResult == 0) {
                    Debugger.i(TAG, "GooglePlayServices installed");
                    return true;
                }
                Debugger.w(TAG, "GooglePlayServices unusable ConnectionResult=" + connectionResult);
                return false;
            }
        } catch (Exception e) {
            Debugger.w(TAG, "isGooglePlayServicesInstalled: fail: " + e);
        }
        Debugger.w(TAG, "GooglePlayServices not installed");
        return false;
    }

    /**
     * True only for the success code 0; every other code, including -1 from
     * checkLocationAvailability, counts as unavailable.
     */
    public static boolean isLocationAvailable(Context context) {
        return checkLocationAvailability(context) == 0;
    }

    /**
     * Returns the raw Play services availability code and logs it when it is not 0, or returns -1
     * if no availability instance is obtained.
     */
    public static int checkLocationAvailability(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        if (googleApiAvailability != null) {
            int connResult = googleApiAvailability.isGooglePlayServicesAvailable(context);
            if (connResult != 0)
                Debugger.i(TAG, "isLocationAvailable = " + connResult);
            return connResult;
        }
        return -1;  // LOCATION_NOT_AVAILABLE
    }

    /**
     * Acts only while a request is marked as sent. State is cleared before the removal task
     * starts, so a following requestLocationUpdates builds a new request whatever the removal
     * outcome; completion and cancel are only logged.
     */
    protected synchronized void removeLocationUpdates() {
        // Cleared first so that reconnect does not re-request after an explicit stop.
        awaitingPermission = false;
        try {
            if (requesting) {
                Debugger.i(TAG, "removeLocationUpdates: " + locationClient);
                dumpApiClients();

                requesting = false;
                locationRequest = null;
                locationClient = getLocationClient();
                if (locationClient != null) {
                    Task<Void> task = locationClient.removeLocationUpdates(getPendingIntent());
                    task.addOnCompleteListener((OnCompleteListener<Void>) this);
                    task.addOnFailureListener((OnFailureListener) this);
                    task.addOnCanceledListener((OnCanceledListener) this);
                }
            }
        } catch (IllegalStateException e) {
            Debugger.w(TAG, "Fail disconnectLocClient: removeLocationUpdates: " + e);
        }
    }

    /**
     * Returns true when a request is already held or a new one has just been sent. True does not
     * mean the provider accepted it, because the task finishes later and onFailure then clears the
     * state. Example: if getSampleTime moves to 10000 ms and isSampleTimeChanged reports it while
     * a request is held, the old request is removed and a new one with a 10000 ms interval is
     * sent. Without permission the method returns false and sets awaitingPermission so reconnect
     * retries.
     */
    protected synchronized boolean requestLocationUpdates() {
        boolean success = false;
        // Can only be true while a request is held, so the first call after a stop skips straight
        // to building a request.
        if (isIntervalChanged()) {
            Debugger.i(TAG, "Location interval changed so remove location updates and re-install");
            removeLocationUpdates();
        } else if (locationRequest != null) {
            Debugger.i(TAG, "Already requesting location updates");
            return true;
        }

        // Built before the permission check; if permission is missing it is discarded again below.
        setLocationRequest();
        if (locationRequest != null) {
            try {
                if (isLocationPermissionGranted()) {
                    awaitingPermission = false;
                    // Prevents a second request while one is still marked as sent;
                    // removeLocationUpdates clears the flag first, so the interval-change path
                    // passes this check.
                    if (!requesting) {
                        Debugger.i(TAG, "requestLocationUpdates: " + locationClient);
                        dumpApiClients();

                        locationClient = getLocationClient();
                        if (locationClient != null) {
                            Task<Void> task = locationClient.requestLocationUpdates(locationRequest, getPendingIntent());
                            task.addOnCompleteListener((OnCompleteListener<Void>) this);
                            task.addOnFailureListener((OnFailureListener) this);
                            task.addOnCanceledListener((OnCanceledListener) this);

                            // Set right after sending, before the task result is known.
                            requesting = true;
                            success = true; // pending
                        }
                    } else {
                        Debugger.w(TAG, "requestLocationUpdates: pending skip: " + locationClient + ", " + locationRequest);
                    }
                } else {
                    Debugger.w(TAG, "Fail requestLocationUpdates: awaitPerm=" + awaitingPermission
                            + ", client=" + locationClient + ", locReq=" + locationRequest);
                    // The request is dropped so that the retry from reconnect starts from scratch.
                    awaitingPermission = true;
                    requesting = false;
                    locationRequest = null;
                }
            } catch (IllegalStateException e) {
                Debugger.w(TAG, "Fail requestLocationUpdates: " + e);
                DebugLog.exception(e);

                requesting = false;
                locationRequest = null;
            }
        } else {
            Debugger.e(TAG, "Fail locationRequest is null");
        }
        return success;
    }

    /**
     * The request interval is the raw getSampleTime value, while the stored sampleTime is floored
     * at 2000 ms: 1500 is stored as 2000, and 8000 stays 8000. Fixes may arrive as often as every
     * 2000 ms, at high accuracy priority.
     */
    protected void setLocationRequest() {
        long sampleTime = getSampleTime();
        Debugger.i(TAG, "setLocationRequest: " + sampleTime + " <- " + this.sampleTime + ", core=" + coreRequested + ", coreActive=" + coreTracking + ", ui=" + uiRequested);
        this.sampleTime = sampleTime <= 2000 ? 2000 : sampleTime;

        LocationRequest lr = LocationRequest.create();
        lr.setInterval(sampleTime);
        lr.setFastestInterval(2000L);
        lr.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest = lr;
    }

    /**
     * No connection step exists; the call goes straight to onConnected, which stamps the
     * activation time and requests updates.
     */
    @Override
    public void connectLocClient() {
        synchronized (this) {
            Debugger.i(TAG, "connectLocClient: " + locationClient);
            onConnected(null);
        }
    }

    @Override
    public void onStop() {
        synchronized (this) {
            Debugger.i(TAG, "createLocClient: " + locationClient);
            if (locationClient == null) {
                stopped = false;
            }
        }
    }

    @Override
    public void disconnectLocClient() {
        synchronized (this) {
            Debugger.i(TAG, "disconnectLocClient: " + locationClient + ", " + requesting);
            removeLocationUpdates();
            locationClient = null;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isLocationPermissionGranted() {
        Debugger.i(TAG, "isLocationPermissionGranted: " + Build.VERSION.SDK_INT + ", "
                + androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) + ", "
                + androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION));
        // Check if the Location permission is already available and granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void reconnect() {
        Debugger.i(TAG, "reconnect: client=" + locationClient
                + ", locDesired=" + isLocationDesired()
                + ", resolving=" + resolving + ", awaitPerm=" + awaitingPermission);
        if (awaitingPermission) {
            requestLocationUpdates();
        }
    }

    @Override
    protected void restartLocClient() {
        Debugger.i(TAG, "restartLocClient: " + locationClient);
        synchronized (this) {
            requestLocationUpdates();
        }
    }

    @Override
    protected void resetDefaultSampleTime() {
        defaultSampleTime = DeviceModels.isGalmerioE6782() ? 5000 : 2000;
        coreSampleTime = !DeviceModels.isGalmerioE6782() ? 2000 : 5000;
        Debugger.i(TAG, "setDefaultLocSampleTime: " + defaultSampleTime + ", " + DeviceModels.isGalmerioE6782());
    }

    @Override
    protected void startUpdates() {
        Debugger.i(TAG, "startLocClient: " + locationClient + ", " + sampleTime);
        stopped = false;
        synchronized (this) {
            connectLocClient();
        }
    }

    @Override
    protected void stopUpdates() {
        synchronized (this) {
            removeLocationUpdates();
        }
    }

    /**
     * Dumps all GoogleApiClient instances to standard output, only when the bit with value 8 is
     * set in the debug log filter.
     */
    protected void dumpApiClients() {
        if ((DebugLog.getFilter() & 8) == 8) {
            PrintWriter pw = new PrintWriter(System.out, true);
            com.google.android.gms.common.api.GoogleApiClient.dumpAll("ESCHAT " + TAG + " dumpAll: ", FileDescriptor.out, pw, null);
        }
    }

    protected com.google.android.gms.location.FusedLocationProviderClient getLocationClient() {
        if (locationClient == null) {
            locationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context);
        }
        return locationClient;
    }

    /**
     * With no request held there is nothing to replace; otherwise the base class's sample-time
     * check decides.
     */
    protected boolean isIntervalChanged() {
        if (locationRequest != null) {
            return isSampleTimeChanged();
        }
        return false;
    }

    /**
     * activatedTime is stamped before the request, so it marks the start of this activation even
     * if the request fails.
     */
    public void onConnected(Bundle connectionHint) {
        synchronized (this) {
            activatedTime = System.currentTimeMillis();
            requestLocationUpdates();
        }
    }

    @Override
    public void onCanceled() {
        Debugger.i(TAG, "onCanceled");
        dumpApiClients();
    }

    @Override
    public boolean restartLocationRequest() {
        synchronized (this) {
            boolean result;
            Debugger.i(TAG, "changeLocationUpdating: " + sampleTime);
            stopChangeTimer();
            synchronized (this) {
                result = requestLocationUpdates();
            }
            startChangeTimer();
            return result;
        }
    }

    @Override
    public void onComplete(Task<Void> task) {
        Debugger.i(TAG, "onComplete: success=" + task.isSuccessful() + ", completed=" + task.isComplete() + ", canceled=" + task.isCanceled() + ", e=" + task.getException());
        dumpApiClients();
    }

    @Override
    public void onFailure(Exception e) {
        Debugger.i(TAG, "onFailure");
        if (e instanceof com.google.android.gms.common.api.ApiException) {
            Debugger.w(TAG, "onFailure: " + ((com.google.android.gms.common.api.ApiException) e).getStatusMessage() + "(StatusCode: " + ((com.google.android.gms.common.api.ApiException) e).getStatusCode() + ")");
        } else {
            Debugger.w(TAG, "onFailure: " + e.getMessage());
        }
        synchronized (this) {
            requesting = false;
            locationRequest = null;
        }
        dumpApiClients();
    }

    @Override
    public void onLocationAvailability(LocationAvailability availability) {
        boolean locationAvailable = availability.isLocationAvailable();
        Debugger.i(TAG, "onLocationAvailability: avail=" + locationAvailable + ", core=" + coreRequested + ", coreActive=" + coreTracking + ", ui=" + uiRequested);
        if (!locationAvailable) {
            stopChangeTimer();
            startChangeTimer();
        }
    }

    @Override
    public void onLocationResult(LocationResult result) {
        Debugger.i(TAG, "onLocationResult: core=" + coreRequested + ", coreActive=" + coreTracking + ", ui=" + uiRequested);
        stopChangeTimer();
        useNewLocation(result.getLastLocation());
        startChangeTimer();
    }
}
