/*
 * Drives the notification LED from session, floor, status and PTT key events by choosing an int[]
 * pattern from LedPatterns and applying it through one of three builders. A builder passed to the
 * constructor gets the lights attached and is posted as the service's foreground notification.
 * Without one, a default builder on the "led" channel posts a separate notification keyed by the
 * build stamp. floorState holds the last value passed to onSessionState and is replayed by
 * refresh, setUpdateAvailable and the PTT key expiry. Timed reverts run on the config store's
 * scheduler and are cancelled at the start of every session state change.
 */
package com.milalia.eptt.android.common.ui.notification;

import android.app.Notification;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.ui.StatusResources;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.service.ServiceNotification;
import com.milalia.eptt.android.service.TaskScheduler;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.List;

public class LedNotifier {
    private NotificationManagerCompat notificationManager;
    private int floorState;
    private boolean updateAvailable;
    private Notification.Builder builder;
    private NotificationCompat.Builder compatBuilder;
    private NotificationCompat.Builder defaultCompatBuilder;
    private LedPatterns patterns;
    /**
     * Used as the notification id for the default LED notification, so each cancel and notify in
     * notifyLed targets the same entry.
     */
    private final int deviceId;
    /**
     * Only offExpiry is ever added; the list is cleared by cancelExpiries.
     */
    private List<ExpirableTask> expiryTasks;
    private TaskScheduler timeoutScheduler;
    private CoreService coreService;

    /**
     * Fired 6 seconds after a PTT key press; when no call is active it replays the last session
     * state so the LED leaves the PTT pattern, and during a call it leaves the LED as it is.
     */
    private ExpirableTask ptKeyExpiry;
    /**
     * Fired 1 second after the deregistering pattern is shown, switching the LED to the off
     * pattern.
     */
    private ExpirableTask offExpiry;

    public LedNotifier(CoreService service, LedPatterns patterns, Notification.Builder builder) {
        this.deviceId = DeviceModels.getBuildStamp();
        // -1 matches no case in onSessionState, so a refresh before any session state takes the
        // default branch and only re-posts the foreground notification.
        this.floorState = -1;
        this.builder = null;
        this.compatBuilder = null;
        this.defaultCompatBuilder = null;
        this.ptKeyExpiry = new ExpirableTask() {
            @Override
            public void expired() {
                if (LedNotifier.this.coreService != null && (LedNotifier.this.coreService.getCallController() == null || !LedNotifier.this.coreService.getCallController().hasActiveCalls())) {
                    LedNotifier.this.onSessionState(LedNotifier.this.floorState);
                }
            }
        };
        this.offExpiry = new ExpirableTask() {
            @Override
            public void expired() {
                LedNotifier.this.showPattern(LedNotifier.this.patterns.offPattern, "Off");
            }
        };
        // Must run before createDefaultBuilder, which uses coreService as its context; if init
        // returns early the service-dependent fields stay null.
        init(service, patterns);
        // Exactly one of builder and defaultCompatBuilder ends up set; this constructor leaves
        // compatBuilder null.
        if (builder != null) {
            this.builder = builder;
        } else {
            this.defaultCompatBuilder = createDefaultBuilder();
        }
    }

    /**
     * Cancels every scheduled task, then clears the list of tracked expiry tasks.
     */
    private synchronized void cancelExpiries() {
        if (this.timeoutScheduler != null) {
            this.timeoutScheduler.cancelAll();
        }
        this.expiryTasks.clear();
    }

    /**
     * The "led" channel id matches the channel init creates on API 26 and later; the builder is
     * ongoing and is reused and mutated by every notifyLed call.
     */
    private NotificationCompat.Builder createDefaultBuilder() {
        NotificationCompat.Builder defaultCompatBuilder;
        defaultCompatBuilder = new NotificationCompat.Builder(this.coreService, "led");
        defaultCompatBuilder.setContentTitle((CharSequence) "LED").setOngoing(true).setSmallIcon(StatusResources.status_normal);
        return defaultCompatBuilder;
    }

    /**
     * Cancelling first makes each pattern a fresh post instead of an update. The shared builder's
     * title records the values; for example {Color.GREEN, 250, 250} with reason "Floor idle" gives
     * "LED: Green 250 250 Floor idle".
     */
    private void notifyLed(int[] pattern, String reason) {
        int color;
        int onTime;
        int offTime;
        if (this.patterns != null) {
            color = this.patterns.getColor(pattern);
            onTime = this.patterns.getOnTime(pattern);
            offTime = this.patterns.getOffTime(pattern);
            if (!(reason == null || reason.isEmpty())) {
                // Logging is skipped for a null or empty reason, but the notification is still
                // posted.
                Debugger.i("LED", "notifyLed: " + colorName(color) + " on: " + onTime + " off: " + offTime + " reason: " + reason);
            }
            this.notificationManager.cancel(this.deviceId);
            this.notificationManager.notify(this.deviceId, defaultCompatBuilder.setLights(color, onTime, offTime)
                    .setContentTitle((CharSequence) ("LED: " + colorName(color) + " " + onTime + " " + offTime + " " + reason)).build());
        }
    }

    /**
     * Only exact matches with the three Color constants get a name; any other value is shown as
     * hex, so the all-zero off pattern logs as "0x0".
     */
    private String colorName(int color) {
        if (color == Color.GREEN) {
            return "Green";
        }
        if (color == Color.RED) {
            return "Red";
        }
        if (color == Color.BLUE) {
            return "Blue";
        }
        return "0x" + Integer.toHexString(color);
    }

    /**
     * Logs and returns when the service, its config store or the patterns are missing, leaving
     * every field it would set null.
     */
    private void init(CoreService service, LedPatterns params) {
        if (service == null || service.getConfigStore() == null || params == null) {
            Debugger.e("LED", "Fail Led: service=" + service + "params=" + params);
            return;
        }
        this.coreService = service;
        this.notificationManager = NotificationManagerCompat.from(service);
        this.patterns = params;
        this.timeoutScheduler = service.getConfigStore().getScheduler();
        this.expiryTasks = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannelHelper.createChannel(service, "led", "LED", "PTT Session state LEDs", 2, false);
        }
    }

    public void reset() {
        cancelExpiries();
    }

    /**
     * Mirrors the other constructor but keeps a NotificationCompat builder, which showPattern uses
     * when no platform builder is set.
     */
    public LedNotifier(CoreService service, LedPatterns params, NotificationCompat.Builder compatBuilder) {
        this.deviceId = DeviceModels.getBuildStamp();
        this.floorState = -1;
        this.builder = null;
        this.compatBuilder = null;
        this.defaultCompatBuilder = null;
        ptKeyExpiry = new ExpirableTask() {
            @Override
            public void expired() {
                if (LedNotifier.this.coreService != null && (LedNotifier.this.coreService.getCallController() == null || !LedNotifier.this.coreService.getCallController().hasActiveCalls())) {
                    LedNotifier.this.onSessionState(LedNotifier.this.floorState);
                }
            }
        };
        offExpiry = new ExpirableTask() {
            @Override
            public void expired() {
                LedNotifier.this.showPattern(LedNotifier.this.patterns.offPattern, "Off");
            }
        };
        init(service, params);
        if (compatBuilder != null) {
            this.compatBuilder = compatBuilder;
        } else {
            this.defaultCompatBuilder = createDefaultBuilder();
        }
    }

    /**
     * Only sets the lights on the caller's builder; showPattern then builds it and posts it as the
     * foreground notification.
     */
    private void attachLedCompat(NotificationCompat.Builder builder, int[] pattern, String reason) {
        Debugger.i("LED", "attachLedCompat=" + reason + ", " + Integer.toHexString(this.patterns.getColor(pattern)) + ", " + this.patterns.getOnTime(pattern) + ", " + this.patterns.getOffTime(pattern));
        try {
            builder.setLights(this.patterns.getColor(pattern), this.patterns.getOnTime(pattern), this.patterns.getOffTime(pattern));
        } catch (NullPointerException e) {
            Debugger.e("LED", "Unable to attach LED");
            e.printStackTrace();
        }
    }

    /**
     * Floor state 2 shows granted and 3 shows taken; any other value shows the idle pattern, or
     * the emergency idle pattern while an emergency call is active. For example, 3 gives
     * floorTakenPattern, green 125/125. Unlike onSessionState, this neither stores the state nor
     * cancels expiries.
     */
    public void onFloorState(int floorState) {
        switch (floorState) {
            case 2:
                showPattern(this.patterns.floorGrantedPattern, "Floor granted");
                return;
            case 3:
                showPattern(this.patterns.floorTakenPattern, "Floor taken");
                return;
            default:
                if (this.coreService.getCallController() == null || !this.coreService.getCallController().isEmergencyCallActive()) {
                    showPattern(this.patterns.floorIdlePattern, "Floor idle");
                    return;
                } else {
                    showPattern(this.patterns.floorIdleEmergencyPattern, "Floor idle in emergency");
                    return;
                }
        }
    }

    private void attachLed(Notification.Builder builder, int[] pattern, String reason) {
        Debugger.i("LED", "attachLed=" + reason + ", " + Integer.toHexString(this.patterns.getColor(pattern)) + ", " + this.patterns.getOnTime(pattern) + ", " + this.patterns.getOffTime(pattern));
        try {
            builder.setLights(this.patterns.getColor(pattern), this.patterns.getOnTime(pattern), this.patterns.getOffTime(pattern));
        } catch (NullPointerException e) {
            Debugger.e("LED", "Unable to attach LED");
            e.printStackTrace();
        }
    }

    /**
     * The expiry is scheduled before the PTT pattern is shown, and it is not added to expiryTasks.
     */
    public void onPttKeyPressed() {
        if (this.timeoutScheduler != null) {
            this.timeoutScheduler.schedule(this.ptKeyExpiry, 6000L);
        }
        showPattern(this.patterns.pttPattern, "Ptt key pressed");
    }

    /**
     * A null pattern is ignored. Otherwise a platform builder takes priority over a compat
     * builder, and only when neither is set does the LED get its own notification through
     * notifyLed.
     */
    private void showPattern(int[] pattern, String reason) {
        if (pattern != null) {
            if (this.builder != null) {
                attachLed(this.builder, pattern, reason);
                this.coreService.startForegroundNotification(this.builder.build());
            } else if (this.compatBuilder != null) {
                attachLedCompat(this.compatBuilder, pattern, reason);
                this.coreService.startForegroundNotification(this.compatBuilder.build());
            } else {
                notifyLed(pattern, reason);
            }
        }
    }

    /**
     * Acts only when no call is active, so call LEDs are not overwritten. NORMAL shows online, DND
     * leaves the LED unchanged, and ERROR shows the error pattern if the client is running or the
     * idle pattern otherwise. The online pattern here ignores updateAvailable.
     */
    public void onStatusUpdate(ServiceNotification.Status status) {
        String reason = "";
        int[] pattern = null;
        if (this.coreService == null || this.coreService.getCallController() == null || !this.coreService.getCallController().hasActiveCalls()) {
            switch (status) {
                case NORMAL:
                    pattern = this.patterns.onlinePattern;
                    reason = "Online";
                    break;
                case DND:
                    return;
                case ERROR:
                    pattern = this.coreService.isClientRunning() ? this.patterns.errorPattern : this.patterns.idlePattern;
                    reason = "Offline";
                    break;
                default:
                    break;
            }
            if (pattern != null) {
                showPattern(pattern, reason);
            }
        }
    }

    public void refresh() {
        onSessionState(this.floorState);
    }

    /**
     * Every case cancels pending expiries first; the state is stored only after the switch, so
     * cases that read floorState see the previous state.
     */
    public synchronized void onSessionState(int state) {
        switch (state) {
            case 0:
            case 1:
                cancelExpiries();
                showPattern(this.patterns.stoppedPattern, "Session state stopped");
                break;
            case 2:
                cancelExpiries();
                showPattern(this.patterns.registeringPattern, "Session state registering");
                break;
            case 4:
                cancelExpiries();
                // Without a call controller the online pattern is shown.
                if (this.coreService.getCallController() == null || !this.coreService.getCallController().hasActiveCalls()) {
                    showOnlinePattern("SessionIdle");
                    break;
                }
                break;
            case 7:
            case 8:
            case 9:
                cancelExpiries();
                showPattern(this.patterns.configPattern, "Session state config or list update");
                break;
            case 10:
                cancelExpiries();
                // Provisioning is shown only when the previous state was 0; otherwise the LED
                // keeps its current pattern.
                if (this.floorState == 0) {
                    showPattern(this.patterns.provisionPattern, "Session state provision");
                    break;
                }
                break;
            case 11:
            case 13:
                cancelExpiries();
                // For example, 13 following 1 leaves the LED as it was, while 13 following 4 shows
                // the stopped pattern.
                if (this.floorState != 1) {
                    showPattern(this.patterns.stoppedPattern, "Session state = NetworkOffline");
                    break;
                }
                break;
            case 14:
                cancelExpiries();
                showPattern(this.patterns.deregisterPattern, "Session state deregistering");
                // Without a scheduler the off revert never fires and the LED stays on the
                // deregister pattern.
                if (this.timeoutScheduler != null) {
                    this.timeoutScheduler.schedule(this.offExpiry, 1000L);
                }
                // The expiry is tracked so the next cancelExpiries cancels it.
                this.expiryTasks.add(this.offExpiry);
                break;
            // Unlisted states, such as 3, 5 or -1, re-post the foreground notification without
            // choosing a new pattern; the default builder still carries the lights set by the last
            // notifyLed.
            default:
                cancelExpiries();
                if (this.coreService == null) {
                    break;
                } else if (this.builder != null) {
                    this.coreService.startForegroundNotification(this.builder.build());
                    break;
                } else if (this.compatBuilder != null) {
                    this.coreService.startForegroundNotification(this.compatBuilder.build());
                    break;
                } else if (this.defaultCompatBuilder != null) {
                    this.coreService.startForegroundNotification(this.defaultCompatBuilder.build());
                    break;
                } else {
                    break;
                }
        }
        this.floorState = state;
    }

    /**
     * When an update is available, the blue update pattern replaces online and the reason gets a
     * suffix; for example "SessionIdle" becomes "SessionIdle updateAvailable".
     */
    private void showOnlinePattern(String reason) {
        showPattern(this.updateAvailable ? this.patterns.updatePattern : this.patterns.onlinePattern, this.updateAvailable ? reason + " updateAvailable" : reason);
    }

    /**
     * Replaying the last state makes the change show at once when that state was 4 with no active
     * call; the replay also cancels pending expiries.
     */
    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
        onSessionState(this.floorState);
    }
}
