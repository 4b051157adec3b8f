/*
 * Runs one location-updating session for a subclass that supplies the actual client through the
 * abstract hooks. Each demand sets its flag and either activates updating or, if updating is
 * already running, restarts the request only when the wanted sample period changes. Activation
 * acquires a partial wake lock, refreshes the service state, starts updates and arms a change
 * timer. Every fix goes through useNewLocation, which keeps the better fix, throttles core
 * delivery and then calls deactivateIfIdle. deactivateIfIdle stops updates and releases the wake
 * lock only after every flag is clear and more than 20000 ms have passed since activation; before
 * that it re-posts itself.
 */
package com.milalia.eptt.android.common.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;

import app.ptt.network.LocationProvider;
import app.ptt.network.TimerService;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Date;
import java.util.List;

/**
 * Base for location sources that merge three kinds of demand: core requests
 * (requestCurrentLocation), core tracking (startTracking) and UI real-time tracking. Updates run
 * while any of the three is set. The flag changes made by the public entry points are posted to the
 * handler.
 */
public abstract class LocationTracker implements LocationProvider {

    protected final Context context;
    /**
     * Best fix chosen by isBetterLocation. It is cleared on activation and whenever the location
     * setting is off, so the next fix is taken without comparison.
     */
    protected Location lastLocation = null;
    /**
     * Core listener set by registerListener. Its fixes are throttled by coreSampleTime, and
     * startTracking refuses to run while it is null.
     */
    private LocationProviderListener observer = null;
    /**
     * UI listener that gets every accepted fix while uiRequested is set. startRealTimeTracking
     * fails while it is null.
     */
    private LocationProviderListener realTimeObserver = null;
    protected ServiceStateListener stateListener = null;
    /**
     * Static, so it is shared by every instance; each constructor sets it back to 2000 ms through
     * resetDefaultSampleTime.
     */
    protected static long defaultSampleTime = 2000;
    protected final Handler handler = new Handler();
    protected boolean coreRequested = false;
    protected boolean coreTracking = false;
    protected boolean uiRequested = false;
    /**
     * Period in ms set by startTracking. It is used when core tracking is the only demand, and it
     * sets the core delivery throttle.
     */
    protected long coreSampleTime;
    /**
     * Period last applied to the running request. It is compared with getSampleTime to decide
     * whether a restart is needed.
     */
    protected long sampleTime;
    /**
     * Time of the last fix handed to observer. It is zeroed when the tracking period changes, so
     * the next fix passes the throttle.
     */
    private long lastFixTime;
    /**
     * Non-null while a change timer is held. startChangeTimer schedules a new task only when this
     * is null.
     */
    private TimerService.TimerTask2 changeTimerTask;
    /**
     * Posted with a delay by deactivateIfIdle, to check again once the 20000 ms grace period is
     * over.
     */
    private final Runnable idleCheck = new Runnable() {
        @Override
        public void run() {
            deactivateIfIdle();
        }
    };

    private final PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    // 1 = location service on, 0 = off
    private int serviceState = 0;
    private final TimerService timerScheduler;
    /**
     * Wall-clock time of the last activation; deactivateIfIdle measures the grace period from it.
     */
    protected long activatedTime = 0;
    protected boolean stopped = false;

    /**
     * The handler field is built with new Handler(), so the constructing thread needs a Looper,
     * and all posted work runs on that thread.
     */
    public LocationTracker(Context context, TimerService timerScheduler) {
        this.context = context;
        this.timerScheduler = timerScheduler;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        resetDefaultSampleTime();
    }

    /**
     * A one-shot or UI demand forces the fast default rate; core tracking alone uses its own
     * period. Example: tracking at 30000 ms with the UI flag set gives 2000 ms.
     */
    protected long getSampleTime() {
        if (coreRequested || uiRequested) {
            return LocationTracker.defaultSampleTime;
        } else {
            return coreSampleTime;
        }
    }

    public List<String> getProviders() {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            return locationManager.getProviders(true);
        }
        return null;
    }

    /**
     * True when the running request's rate differs from what the current flags want;
     * deactivateIfIdle uses this to trigger a restart.
     */
    protected boolean isSampleTimeChanged() {
        return (sampleTime != getSampleTime());
    }

    protected boolean isLocationDesired() {
        Debugger.i("RL", "isLocDesired: " + coreRequested + ", " + coreTracking + ", " + uiRequested);
        return (coreRequested || coreTracking || uiRequested);
    }

    /**
     * Sets stopped, and nothing shown clears it again. After this, deactivateIfIdle only stops the
     * change timer, so the wake lock is released here.
     */
    public synchronized void forceStop() {
        Debugger.i("RL", "realStop");
        stopChangeTimer();
        stopped = true;
        uiRequested = false;
        coreRequested = false;
        coreTracking = false;
        disconnectLocClient();
        stopUpdates();
        releaseWakeLock();
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            // isHeld and release run under the lock's own monitor, the same one activation uses
            // around acquire.
            synchronized (wakeLock) {
                if (wakeLock.isHeld()) {
                    Debugger.i("RL", "Release wakeLock " + wakeLock);
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * Also sets the core period to the default, so the core throttle starts at 9/10 of 2000 = 1800
     * ms.
     */
    protected void resetDefaultSampleTime() {
        defaultSampleTime = 2000;
        coreSampleTime = defaultSampleTime;
        Debugger.i("RL", "setDefaultLocSampleTime: " + defaultSampleTime);
    }

    private synchronized void activateLocationUpdating() {
        Debugger.i("RL", "activateLocationUpdating: core=" + coreRequested
                + ", coreActive=" + coreTracking + ", ui=" + uiRequested);
        // The wake lock is created once and kept; later sessions only acquire and release it.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ESChat:LocationWakeLock");
        }
        synchronized (wakeLock) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                Debugger.i("RL", "Acquire wakeLock " + wakeLock);
            }
        }
        // forget the previous fix so the first new one is always taken
        lastLocation = null;
        activatedTime = System.currentTimeMillis();

        // Refreshes serviceState and tells stateListener if the location setting has changed.
        updateServiceState();

        // Drops an idle check left from an earlier session so it cannot stop this one. The timer
        // is cleared before startUpdates and armed again after it.
        handler.removeCallbacks(idleCheck);
        stopChangeTimer();
        startUpdates();
        startChangeTimer();
    }

    // Stops updating and releases the wake lock once nobody wants locations anymore
    private synchronized void deactivateIfIdle() {
        // Every call first clears the pending idle check and the timer reference, so at most one
        // idle check is ever pending.
        handler.removeCallbacks(idleCheck);
        stopChangeTimer();

        if (stopped) {
            return;
        }
        // Example: activated at t and called at t+5000 with no demand left. diff is 5000, not over
        // 20000, so idleCheck is posted for 20001-5000 = 15001 ms; then diff is 20001 and updates
        // stop.
        long diff = System.currentTimeMillis() - activatedTime;
        Debugger.i("RL", "deactivateLocationUpdating? core=" + coreRequested
                + ", coreActive=" + coreTracking + ", ui=" + uiRequested + ", diff=" + diff);
        if (!coreRequested && !coreTracking && !uiRequested && diff > 20000) {
            stopUpdates();

            releaseWakeLock();
        } else {
            // Still in use: restart the request only when the wanted rate differs from the current
            // one. Idle but too soon: check again once 20000 ms have passed.
            if ((coreRequested || coreTracking || uiRequested) && isSampleTimeChanged()) {
                restartLocationRequest();
            } else if (!coreRequested && !coreTracking && !uiRequested) {
                handler.postDelayed(idleCheck, 20001 - diff);
            }
        }
    }

    protected void startChangeTimer() {
        // Timeout is the sample period plus 5000 ms, e.g. 7000 ms at the 2000 ms default. When it
        // expires, the location client is restarted.
        long t = getSampleTime() + 5000;
        Debugger.i("RL", "startLocChangeTimer: " + changeTimerTask + ", " + t);
        if (changeTimerTask == null) {
            changeTimerTask = new TimerService.TimerTask2() {
                @Override
                public void expired() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            restartLocClient();
                        }
                    });
                }
            };
            // expired() posts to the handler, so restartLocClient runs on the handler thread.
            timerScheduler.schedule(changeTimerTask, t);
        }
    }

    /**
     * Runs on the caller's thread, unlike the core entry points. If core demand already keeps
     * updates running, the request restarts only when the rate moves to the default; otherwise a
     * new session is activated. Returns false without an observer, and true when the UI flag is
     * already set.
     */
    public boolean startRealTimeTracking() {
        Debugger.i("RL", "startRealTimeTracking: " + realTimeObserver + ", " + uiRequested);
        if (realTimeObserver == null) {
            return false;
        }
        if (!uiRequested) {
            boolean sameSample = (sampleTime == defaultSampleTime);
            sampleTime = defaultSampleTime;
            uiRequested = true;
            if ((coreRequested || coreTracking)) {
                if (!sameSample)
                    restartLocationRequest();
            } else {
                activateLocationUpdating();
            }
        }
        return true;
    }

    /**
     * Clearing the reference lets the next startChangeTimer schedule a fresh task.
     */
    protected void stopChangeTimer() {
        Debugger.i("RL", "stopLocChangeTimer: " + changeTimerTask);
        if (changeTimerTask != null) {
            timerScheduler.isScheduled(changeTimerTask);
            changeTimerTask = null;
        }
    }

    /**
     * Calls deactivateIfIdle directly. Updates stop at once only if no other flag is set and the
     * 20000 ms grace period has passed; otherwise an idle check is posted.
     */
    public void onUiRelease() {
        uiRequested = false;
        deactivateIfIdle();
    }

    protected abstract void startUpdates();

    protected abstract void stopUpdates();

    /**
     * Subclass hook, called whenever the wanted sample period changes while updates are already
     * running.
     */
    public abstract boolean restartLocationRequest();

    protected abstract void restartLocClient();

    public abstract void disconnectLocClient();

    public abstract void connectLocClient();

    public abstract void onStop();

    public abstract void reconnect();

    public abstract boolean isLocationPermissionGranted();

    /**
     * Notifies stateListener only on transitions, so repeated calls with an unchanged setting stay
     * silent.
     */
    protected void updateServiceState() {
        boolean locationEnabled = isLocationEnabled(context);
        Debugger.i("RL", "updateServiceState locationEnabled=: " + locationEnabled);
        if (locationEnabled) {
            if (this.serviceState != 1) {
                this.serviceState = 1;
                if (stateListener != null) {
                    Debugger.i("RL", "notify listener location service is on");
                    stateListener.onServiceStateChanged(true);
                }
            }
        } else {
            lastLocation = null;
            if (this.serviceState != 0) {
                this.serviceState = 0;
                if (stateListener != null) {
                    Debugger.i("RL", "notify listener location service is off");
                    stateListener.onServiceStateChanged(false);
                }
            }
        }
    }

    public void setRealTimeObserver(LocationProviderListener obs) {
        this.realTimeObserver = obs;
    }

    @Override
    public void registerListener(LocationProviderListener listener) {
        this.observer = listener;
    }

    @Override
    public boolean requestCurrentLocation() {
        // The flag changes run on the handler thread; true is returned before they happen.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Debugger.i("RL", "updateCurrentLocation: core=" + coreRequested + ", coreActive=" + coreTracking + ", ui=" + uiRequested);
                if (!coreRequested) {
                    // Compared before sampleTime is overwritten. If another demand already runs at
                    // the default rate, no restart is needed.
                    boolean startedSame = (sampleTime == defaultSampleTime);
                    sampleTime = defaultSampleTime;
                    coreRequested = true;
                    // reactivate
                    if (uiRequested || coreTracking) {
                        if (!startedSame)
                            restartLocationRequest();
                    } else {
                        activateLocationUpdating();
                    }
                }
            }
        });
        return true;
    }

    public void setStateListener(ServiceStateListener listener) {
        this.stateListener = listener;
    }

    /**
     * Accepted fixes reach the core observer no more often than about 9/10 of coreSampleTime, and
     * reach the UI observer every time. Example: with coreSampleTime 10000, a fix 8000 ms after
     * the last delivered one is skipped for core (it needs 9000) but still reaches the UI. Every
     * fix, kept or not, ends with an idle check.
     */
    protected void useNewLocation(Location location) {
        if (isBetterLocation(location, lastLocation)) {
            lastLocation = location;
            logLocation("newLocation set", lastLocation);
            LocationInfo params = toLocationInfo(lastLocation);
            if (observer != null) {
                if (lastLocation.getTime() >= lastFixTime + (9 * coreSampleTime / 10)) {
                    lastFixTime = lastLocation.getTime();
                    observer.onLocationChanged(params);
                } else {
                    Debugger.i("RL", "useNewLocation: Skip location update too early: " + lastLocation.getTime() + " > " + lastFixTime + " + " + (9 * coreSampleTime / 10));
                }
            }
            if (uiRequested && realTimeObserver != null) {
                realTimeObserver.onLocationChanged(params);
            }
        } else {
            Debugger.i("RL", "newLocation: keep old one");
        }
        deactivateIfIdle();
    }

    /**
     * Requires both the longitude and latitude bits; the other valid bits are ignored.
     */
    public static boolean isValidLocation(LocationInfo locationInfo) {
        return (locationInfo != null
                && ((locationInfo.valid & LocationInfo.IS_VALID_LONGITUDE)
                == LocationInfo.IS_VALID_LONGITUDE)
                && ((locationInfo.valid & LocationInfo.IS_VALID_LATITUDE)
                == LocationInfo.IS_VALID_LATITUDE));
    }

    /**
     * Coordinates become integer microdegrees, e.g. 12.5 becomes 12500000. Speed is multiplied by
     * 4, e.g. 2.5 m/s gives 10. Accuracy, altitude and bearing are truncated, and the timestamp is
     * whole seconds. A null location gives valid = 0 with no fields set.
     */
    private LocationInfo toLocationInfo(final Location location) {
        LocationInfo ret = new LocationInfo();
        ret.valid = 0;

        if (location == null) {
            return ret;
        }

        ret.valid |= (LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE);
        ret.latitude = (int) (location.getLatitude() * 1e6);
        ret.longitude = (int) (location.getLongitude() * 1e6);

        if (location.hasAccuracy()) {
            ret.accuracy = (int) location.getAccuracy();
            ret.valid |= LocationInfo.IS_VALID_ACCURACY;
        }

        if (location.hasSpeed()) {
            ret.speed = (int) (location.getSpeed() * 4);
            ret.valid |= LocationInfo.IS_VALID_SPEED;
        }

        if (location.hasAltitude()) {
            ret.altitude = (int) (location.getAltitude());
            ret.valid |= LocationInfo.IS_VALID_ALTITUDE;
        }

        if (location.hasBearing()) {
            ret.heading = (int) (location.getBearing());
            ret.valid |= LocationInfo.IS_VALID_HEADING;
        }

        ret.timestamp = (int) (location.getTime() / 1000);
        return ret;
    }

    @Override
    public boolean startTracking(int p) {
        if (observer == null) {
            Debugger.w("RL", "Fail startTracking: no observer");
            return false;
        }
        final int seconds = p;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Debugger.i("RL", "startTracking: " + seconds + " <- " + (sampleTime / 1000)
                        + ", core=" + coreRequested + ", coreActive=" + coreTracking + ", ui=" + uiRequested);

                // 255 or more seconds means tracking is to be stopped
                if (seconds >= 255) {
                    stopTracking();
                    return;
                }

                // A changed period zeroes lastFixTime, so the first fix at the new rate is
                // delivered at once.
                boolean sameSample = (sampleTime == seconds * 1000);
                if (!sameSample) lastFixTime = 0;

                coreSampleTime = seconds * 1000;
                sampleTime = seconds * 1000;
                // When core tracking is already on, a new period restarts the request only if no
                // other demand is set, because UI or one-shot demand holds the rate at the
                // default.
                if (!coreTracking) {
                    coreTracking = true;
                    if (uiRequested || coreRequested) {
                        if (!sameSample)
                            restartLocationRequest();
                    } else {
                        activateLocationUpdating();
                    }
                } else if (!sameSample && !uiRequested && !coreRequested) {
                    restartLocationRequest();
                }
            }
        });

        return true;
    }

    // Stops core tracking
    @Override
    public boolean stopTracking() {
        Debugger.i("RL", "stopTracking: core=" + coreRequested + ", coreActive=" + coreTracking + ", ui=" + uiRequested);
        // Only clears the flag. Updates stop later, through deactivateIfIdle, once nothing else
        // wants them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                coreTracking = false;
                deactivateIfIdle();
            }
        });

        return true;
    }

    @Override
    public LocationInfo getCurrentLocation(boolean stopUpdates) {
        Debugger.i("RL", "getCurrentLocation: disable=" + stopUpdates + ", ui=" + uiRequested);
        final boolean disable = stopUpdates;
        // The returned value is converted immediately and is invalid (valid = 0) when no fix is
        // held. Clearing the one-shot flag and the idle check happen later on the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disable) {
                    coreRequested = false;
                }
                deactivateIfIdle();
            }
        });
        return toLocationInfo(lastLocation);
    }

    /**
     * Reads the secure LOCATION_MODE setting. If the setting is missing, the mode stays OFF and
     * the method reports disabled.
     */
    public static boolean isLocationEnabled(Context context) {

        int locationMode = Settings.Secure.LOCATION_MODE_OFF;

        try {
            locationMode = Settings.Secure
                    .getInt(context.getContentResolver(),
                            Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        Debugger.i("RL", "isLocationEnabled: " + Build.VERSION.SDK_INT + ": locationMode<"
                + locationMode + ">");

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Fixes more than 120000 ms apart are decided by time alone. Example: a fix 30 s newer but 50
     * m less accurate is accepted from the same provider and rejected from another one; one 300 m
     * less accurate is rejected either way.
     */
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 120000;
        boolean isSignificantlyOlder = timeDelta < -120000;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isLessAccurateJump = accuracyDelta > 200;
        boolean isMoreAccurate = accuracyDelta < 0;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else return isNewer && !isLessAccurateJump && isFromSameProvider;
    }

    /**
     * Two null providers count as the same.
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }


    // for debugging only
    private static final void logLocation(String msg, Location loc) {
        Debugger.s("RL", ((msg == null) ? "" : msg) + ": " +
                ((loc == null) ? "" : (new Date(loc.getTime()) + " ")) +
                ((loc == null) ? "null" : loc.toString()));
    }

    /**
     * Called with true or false only when updateServiceState sees the location setting switch on
     * or off.
     */
    public interface ServiceStateListener {
        void onServiceStateChanged(boolean enabled);
    }
}
