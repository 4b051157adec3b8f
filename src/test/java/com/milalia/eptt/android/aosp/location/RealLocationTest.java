/*
 * Grants fine location permission and enables the GPS provider in the shadow LocationManager. It
 * then checks that a RealLocation tracker passes one simulated fix to its listener as a
 * LocationInfo. The first idle runs whatever requestCurrentLocation posted before the fix is
 * simulated, and the second delivers the update.
 */
package com.milalia.eptt.android.aosp.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import com.milalia.eptt.core.common.LocationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RealLocationTest {

    @Test
    public void locationUpdateReachesTheCoreListener() {
        Application app = RuntimeEnvironment.getApplication();
        // Permission and provider are set before the tracker is built and asks for a location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RealLocation tracker = new RealLocation(app, new TimerScheduler(app, BroadcastReceiver.class));
        final List<LocationInfo> updates = new ArrayList<>();
        tracker.registerListener(updates::add);
        tracker.requestCurrentLocation();
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one update is expected for one simulated fix.
        assertEquals(1, updates.size());
        // Coordinates arrive as degrees times one million: 48.1 becomes 48100000 and 11.5 becomes
        // 11500000.
        assertEquals(48100000, updates.get(0).latitude);
        assertEquals(11500000, updates.get(0).longitude);
    }
}
