/*
 * Collects the device's own positions into a bounded pending list and periodically hands them to a
 * LocationServiceBase for upload. In OS-driven mode, a listener registered on the provider
 * receives pushed updates at the sample period. Otherwise, a sample timer fires each period, marks
 * location as active and, twenty seconds later, reads the current location. A separate report
 * timer sends the pending list every report period and reschedules itself while sampling
 * continues. Sampling starts only once both a source and enabled settings exist, and the setters
 * stop or restart it as these change.
 */
package app.location;

import app.floor.proto.LctSettings;
import app.ptt.network.DebugLog;
import app.ptt.network.LocationProvider;
import app.ptt.network.LocationProvider.LocationProviderListener;
import app.ptt.network.TimerService;
import app.ptt.network.TimerService.TimerTask2;

import com.milalia.eptt.core.common.LocationInfo;

import java.util.Vector;

public class LocationTracker {
    private LocationServiceBase reportListener;
    private LocationProvider locationSource;
    private LocationProviderListener locationListener = new LocationUpdateListener();
    /**
     * Shared by the update listener, the delayed sample read and sendReport; trimPendingLocations
     * keeps it within maxPendingLocations by dropping the oldest entry.
     */
    private Vector<LocationInfo> pendingLocations = new Vector<>();
    /**
     * Starting cap, replaced whenever valid enabled settings arrive.
     */
    private int maxPendingLocations = 120;
    private SampleTimer sampleTimer = new SampleTimer();
    private ReportTimer reportTimer = new ReportTimer();
    private TimerService timerService;
    private LctSettings samplingSettings;
    private boolean sampling = false;
    private boolean osDriven = false;
    /**
     * Records whether activityListener was last told true, so each transition is announced once.
     * In timer mode the listener is called without a null check, so it must be set before sampling
     * starts.
     */
    private boolean locationActive = false;
    private ActivityListener activityListener = null;

    private final class SampleTimer extends TimerTask2 {
        public SampleTimer() {
            this.name = "SampleTimer";
        }

        /**
         * The sample period is in seconds: 30 s gives 30000 - 10 = 29990 ms.
         */
        public void scheduleSample() {
            LocationTracker.this.timerService.schedule(this, (LocationTracker.this.samplingSettings.getSamplePeriod() * 1000) - 10);
        }

        @Override
        public void expired() {
            LocationTracker.this.onSampleExpired();
        }
    }

    private class LocationUpdateListener implements LocationProviderListener {
        private LocationUpdateListener() {
        }

        @Override
        public void onLocationChanged(LocationInfo location) {
            DebugLog.debug0(8, "LT: locationUpdate");
            // Updates that arrive after the source has been cleared are dropped.
            if (LocationTracker.this.locationSource != null) {
                LocationTracker.this.pendingLocations.add(location);
                LocationTracker.this.trimPendingLocations();
            }
        }
    }

    private final class ReportTimer extends TimerTask2 {
        public ReportTimer() {
            this.name = "ReportTimer";
        }

        public void scheduleReport() {
            // The report period is in minutes: 5 gives 300000 - 1000 = 299000 ms.
            LocationTracker.this.timerService.schedule(this, ((LocationTracker.this.samplingSettings.getReportPeriod() * 60) * 1000) - 1000);
        }

        @Override
        public void expired() {
            LocationTracker.this.onReportExpired();
        }
    }

    public interface ActivityListener {
        void onActiveChanged(boolean active);
    }

    public LocationTracker(TimerService timerService) {
        this.timerService = timerService;
    }

    private void onReportExpired() {
        sendReport();
    }

    private void onSampleExpired() {
        DebugLog.debug0(8, "LT: sampleTimerExpired");
        // Guards against a sample timer firing after sampling stopped, after a switch to OS-driven
        // mode or after the source was cleared.
        if (!this.sampling || this.osDriven || this.locationSource == null) {
            DebugLog.debug0(2, "LT: sampleTimerExpired when location null or not sampling or in OS driven mode");
            return;
        }
        if (!this.locationActive) {
            this.locationActive = true;
            this.activityListener.onActiveChanged(true);
        }
        // Take the sample 20 seconds after location became active
        this.timerService.schedule(new TimerTask2() {
            @Override
            public void expired() {
                // The delayed task is a fresh timer that stopSampling does not cancel, so this
                // sampling check is what makes a stopped tracker skip the read.
                if (LocationTracker.this.sampling) {
                    LocationInfo locInfo = LocationTracker.this.locationSource.getCurrentLocation(false);
                    if (LocationTracker.this.locationActive) {
                        LocationTracker.this.locationActive = false;
                        LocationTracker.this.activityListener.onActiveChanged(false);
                    }
                    LocationTracker.this.pendingLocations.add(locInfo);
                    LocationTracker.this.trimPendingLocations();
                }
            }
        }, 20000L);
        // The next sample is scheduled right away rather than after the delayed read, so samples
        // keep the period from expiry to expiry.
        this.sampleTimer.scheduleSample();
    }

    /**
     * Without a report listener this does nothing, not even reschedule. Pending entries are
     * uploaded and then cleared, and the timer is rescheduled only while sampling.
     */
    private void sendReport() {
        if (this.reportListener != null) {
            DebugLog.debug0(8, "LT: sendReport, history size: " + this.pendingLocations.size());
            if (this.pendingLocations.size() > 0) {
                this.reportListener.uploadLocations(this.pendingLocations);
                this.pendingLocations.clear();
            }
            if (this.sampling) {
                this.reportTimer.scheduleReport();
            }
        }
    }

    private void startSampling() {
        DebugLog.debug0(8, "LT: startSampling: " + this.sampling + ", " + this.osDriven + ", " + this.locationSource + ", " + this.samplingSettings);
        // Repeated calls are harmless: the method returns early if already sampling or if a source
        // or settings are missing.
        if (this.sampling || this.locationSource == null || this.samplingSettings == null) {
            return;
        }
        if (this.osDriven) {
            // The listener is registered before tracking starts so the first pushed update is
            // captured; any pending sample timer is cancelled because the provider now drives
            // sampling.
            this.locationSource.registerListener(this.locationListener);
            this.locationSource.startTracking(this.samplingSettings.getSamplePeriod());
            this.timerService.stopTimer(this.sampleTimer);
        } else {
            // Timer mode clears the provider's listener so that only timed reads add entries.
            this.locationSource.registerListener(null);
            if (!this.locationActive) {
                this.locationActive = true;
                this.activityListener.onActiveChanged(true);
            }
            this.sampleTimer.scheduleSample();
        }
        DebugLog.debug0(8, "LT: startSampling: success");
        this.reportTimer.scheduleReport();
        // Set last, after both timers are scheduled.
        this.sampling = true;
    }

    private void stopSampling() {
        DebugLog.debug0(8, "LT: stopSampling: " + this.sampling + ", " + this.osDriven + ", " + this.locationSource + ", " + this.samplingSettings);
        // Cleared first so that the sendReport below does not reschedule the report timer and any
        // pending delayed read is skipped.
        this.sampling = false;
        this.timerService.stopTimer(this.sampleTimer);
        if (this.locationActive) {
            this.locationActive = false;
            this.activityListener.onActiveChanged(false);
        }
        if (this.osDriven && this.locationSource != null) {
            this.locationSource.stopTracking();
            this.locationSource.registerListener(null);
        }
        // Pending entries are flushed one final time before the list is emptied and the report
        // timer stopped.
        sendReport();
        this.pendingLocations.clear();
        this.timerService.stopTimer(this.reportTimer);
    }

    private void trimPendingLocations() {
        // Removing one entry per call is enough because each add is followed immediately by a
        // trim.
        synchronized (this.pendingLocations) {
            if (this.pendingLocations.size() > this.maxPendingLocations) {
                DebugLog.debug0(8, "LT: max entries exceeded. drop oldest entry");
                this.pendingLocations.remove(0);
            }
        }
    }

    /**
     * Sends immediately when settings are enabled, whether or not the report timer is due.
     */
    public void flushReport() {
        if (this.samplingSettings != null && this.samplingSettings.isEnabled()) {
            sendReport();
        }
    }

    public void setActivityListener(ActivityListener activityListener) {
        this.activityListener = activityListener;
    }

    public void setReportListener(LocationServiceBase listener) {
        this.reportListener = listener;
    }

    /**
     * The settings are stored even when disabled or null, and any running sampling is stopped
     * before new enabled settings take effect.
     */
    public void setSamplingSettings(LctSettings settings) {
        this.samplingSettings = settings;
        if (settings == null || !settings.isEnabled()) {
            if (this.sampling) {
                stopSampling();
            }
            return;
        }
        if (this.sampling) {
            stopSampling();
        }
        // Bad periods are replaced by a disabled copy, so later flushReport or setLocationSource
        // calls will not start sampling.
        if (settings.getSamplePeriod() <= 0 || settings.getReportPeriod() <= 0) {
            DebugLog.debug4(8, "LT: bad sample (", settings.getSamplePeriod(), ") or report (", settings.getReportPeriod(), ") period. Disabling");
            this.samplingSettings = new LctSettings(false, settings.getSamplePeriod(), settings.getReportPeriod());
            return;
        }
        // Sizes the cap to two hours of samples plus 10: a 30 s period gives 7200 / 30 + 10 = 250;
        // a 1 s period gives 7210.
        this.maxPendingLocations = (7200 / settings.getSamplePeriod()) + 10;
        startSampling();
    }

    public boolean isLocationActive() {
        return this.locationActive;
    }

    public void setOsDriven(boolean osDriven) {
        // Switching mode does not restart sampling; it only cancels a pending sample timer when
        // turning on, and the new mode applies at the next start.
        this.osDriven = osDriven;
        if (osDriven) {
            this.timerService.stopTimer(this.sampleTimer);
        }
    }

    public void setLocationSource(LocationProvider locationSource) {
        // Clearing the source stops sampling if it was running, and the later sample guard also
        // refuses to read.
        if (locationSource == null) {
            if (this.locationSource != null && this.sampling) {
                stopSampling();
            }
            this.locationSource = null;
            return;
        }
        // In OS-driven mode the listener is on the old source, so sampling restarts on the new one.
        if (this.sampling && this.osDriven && this.locationSource != null && this.locationSource != locationSource) {
            stopSampling();
        }
        this.locationSource = locationSource;
        // If sampling is still running in timer mode, startSampling returns early and timed reads
        // simply use the new source.
        if (this.samplingSettings != null && this.samplingSettings.isEnabled()) {
            startSampling();
        }
    }
}
