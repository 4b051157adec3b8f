/*
 * Runs timeouts for TimerService tasks in two ways: an in-process ScheduledThreadPoolExecutor and
 * an exact RTC_WAKEUP AlarmManager alarm set for the earliest expiry. The timers map, ordered by
 * expiry time, and the futures map together hold each pending entry. Both are guarded by the lock
 * on timers. Expiry happens either in TimerEntry.run or in handleAlarmIntent, and whichever path
 * comes first removes the entry so the other skips it. A task whose toString is "SampleTimer"
 * holds a partial wake lock on API 23 and above until it expires or is stopped. A watchdog task
 * re-arms itself every minute. The static helpers locate the app's external files directory.
 */
package com.milalia.eptt.android.common.messagecache;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import app.ptt.network.TimerService;

import com.milalia.eptt.jcommon.Debugger;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TimerScheduler implements TimerService {
    private final PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private TimerService.TimerTask2 pendingTimer;

    private TimerService.TimerServiceListener listener = null;
    /**
     * An entry is present here only while its executor run is still pending; TimerEntry.run uses
     * that to tell whether it was already expired or stopped.
     */
    private final HashMap<TimerEntry,ScheduledFuture<?>> futures = new HashMap<TimerEntry,ScheduledFuture<?>>(12);
    /**
     * Keyed by expiry time in milliseconds, so firstKey is always the earliest timer; keys are
     * made unique by the bump loop in schedule, and each entry's expiresAt is kept equal to its
     * key.
     */
    private final SortedMap<Long,TimerEntry> timers = new TreeMap<Long,TimerEntry>();
    private final AlarmManager alarmManager;
    private final ScheduledThreadPoolExecutor executor;
    private final PendingIntent alarmIntent;
    private final WatchdogTimer watchdog;

    public TimerScheduler(Context context, Class tMgrInfoCls) {

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Alarm broadcast delivered to the given receiver class
        Intent intent = new Intent(context, tMgrInfoCls);
        intent.setAction("com.milalia.eptt.android.common.core.ALARM");
        // The same PendingIntent is used for every set and cancel, so each new alarm replaces the
        // previous one instead of adding to it.
        alarmIntent = PendingIntent.getBroadcast(context,0, intent ,0);

        // Up to six timer tasks run concurrently
        executor = new ScheduledThreadPoolExecutor(6);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        watchdog = new WatchdogTimer();
        // The watchdog is scheduled here, so an alarm about a minute ahead is armed before any
        // listener is registered.
        watchdog.scheduleNext();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void scheduleNextAlarm() {
        // With no timers, the method does nothing and leaves any existing alarm in place; from API
        // 23 on, setExactAndAllowWhileIdle is used so the alarm still fires in Doze.
        if (timers.size() > 0) {
            if (Build.VERSION.SDK_INT < 23) {
                final long time = timers.firstKey() - System.currentTimeMillis();
                Debugger.i("RU", "SETTING ALARM TIMEOUT FOR: " + timers.firstKey() + " in " + time + " ms");
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, timers.firstKey(), alarmIntent);
            }
            else {
                final long time = timers.firstKey() - System.currentTimeMillis();
                Debugger.i("RU", "M SETTING ALARM TIMEOUT FOR: " + timers.firstKey() + " in " + time + " ms");
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timers.firstKey(), alarmIntent);
            }
        }
    }

    public void stopAllTimers() {
        Debugger.i("RU", "stopAllTimers");
        synchronized (timers) {
            Iterator<TimerEntry> i = futures.keySet().iterator();
            while (i.hasNext()) {
                TimerEntry tmrTask = i.next();
                // cancel(false) does not interrupt a run already in progress; a run waiting on the
                // lock then finds futures empty and only logs a warning.
                futures.get(tmrTask).cancel(false);
                i.remove();
            }
            timers.clear();
            alarmManager.cancel(alarmIntent);
            if (Build.VERSION.SDK_INT >= 23) {
                Debugger.i("RU", "Disable wake lock");
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    // Schedule a timeout
    @Override
    public boolean schedule(TimerService.TimerTask2 task, long duration) {
        TimerEntry timer;
        synchronized (timers) {

            // Rescheduling a task that already has an entry reuses that entry: its future is
            // cancelled and its old key is dropped before the new expiry is stored.
            timer = findTimer(task);
            long newExpiresAt = System.currentTimeMillis() + duration;
            if (timer == null) {
                timer = new TimerEntry(task, newExpiresAt);
            } else {
                cancelFuture(timer);
                timers.remove(timer.expiresAt);
                timer.expiresAt = newExpiresAt;
            }

            Debugger.i("RU", "Setting timer " + task + " for " + duration + ", expiresAt: " + newExpiresAt);

            if (Build.VERSION.SDK_INT >= 23) {
                // Assumes a non-null task when it is named "SampleTimer", and acquires the lock at
                // most once while held.
                if (task != null && "SampleTimer".equals(task.toString())) {
                    Debugger.i("RU", "Acquire wake lock");
                    if (wakeLock == null) {
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ESChat:TimerWakeLock");
                    }
                    if (wakeLock != null && !wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                }
            }

            ScheduledFuture<?> schedule = executor.schedule(timer, duration, TimeUnit.MILLISECONDS);
            futures.put(timer, schedule);

            // There may be many tasks expiring at the same millisecond.
            // This loop moves each displaced timer one millisecond earlier until every expiry time is unique.
            TimerEntry existingObj = timers.put(newExpiresAt, timer);
            while (existingObj != null) {
                Debugger.w("RU", "bumping timer " + existingObj.timerTask + " down one");
                newExpiresAt -= 1;
                existingObj.expiresAt = newExpiresAt;
                existingObj = timers.put(newExpiresAt, existingObj);
            }
        }

        // Called after the lock is released; it expires anything already overdue and re-arms the
        // alarm for the new earliest entry.
        handleAlarmIntent();

        return true;
    }

    public void stopPendingTimer() {
        TimerService.TimerTask2 task = this.pendingTimer;
        if (task != null) {
            stopTimer(task);
        }
    }

    public void handleAlarmIntent() {
        Debugger.i("RU", "handleAlarmIntent");
        synchronized (timers) {
            Long now = System.currentTimeMillis();
            while (timers.size() > 0) {
                Long currentExpiresAt = timers.firstKey();
                // Only keys strictly earlier than now expire. With now = 5000 and keys 4990, 5000
                // and 7000, only 4990 is removed and the alarm is then set for 5000.
                if (!(currentExpiresAt < now)) {
                    break;
                }
                TimerEntry tmrTask = timers.remove(currentExpiresAt);
                // Cancelling the future keeps the executor from firing this entry a second time.
                cancelFuture(tmrTask);
                Long delayedBy = now - currentExpiresAt;
                Debugger.i("RU", "expiring timer " + tmrTask.timerTask.toString() + ", was delayed by " + delayedBy);

                releaseSampleWakeLock(tmrTask.timerTask);
                if (listener != null) {
                    // The listener is called while the timers lock is held.
                    listener.onExpired(tmrTask.timerTask);
                } else {
                    Debugger.e("RU", "observer was null when expiring timer " + tmrTask.timerTask.toString());
                }
            }
            scheduleNextAlarm();
        }
        return;
    }

    // Whether the given task currently has a timer
    @Override
    public boolean isScheduled(TimerService.TimerTask2 task) {
        return findTimer(task) != null;
    }

    public static File getRootDirectory(Context context) {
        return getDirectory(context, null);
    }

    // Finds the entry of the given task by identity
    private TimerEntry findTimer(TimerService.TimerTask2 task) {
        // Linear scan matching by reference, so two distinct but equal task objects never match
        // each other.
        synchronized (timers) {
            TimerEntry timer = null;
            Iterator<TimerEntry> i = timers.values().iterator();
            while (i.hasNext()) {
                timer = i.next();
                if (timer.timerTask != task) {
                    continue;
                }
                return timer;
            }
            return null;
        }
    }

    // A scheduled task together with its expiry time
    private class TimerEntry implements Runnable {
        TimerService.TimerTask2 timerTask;

        private long expiresAt;

        /**
         * Constructor for scheduling
         *
         * @param newTask Timer to schedule
         */
        TimerEntry(TimerService.TimerTask2 newTask, long expiresAt) {
            this.timerTask = newTask;
            this.expiresAt = expiresAt;
        }

        @Override
        public void run() {
            synchronized (timers) {
                // The containsKey check stops an entry that was already expired by
                // handleAlarmIntent or stopped from firing again. Unlike handleAlarmIntent, this
                // path calls the listener with no null check, so one must already be registered.
                if (futures.containsKey(this)) {
                    Debugger.i("RU", "expiring timer " + timerTask.toString());
                    // Uses the current expiresAt, which the bump loop in schedule may have moved
                    // below the original expiry.
                    timers.remove(expiresAt);
                    futures.remove(this);
                    releaseSampleWakeLock(timerTask);
                    listener.onExpired(timerTask);
                } else {
                    Debugger.w("RU", "timer " + timerTask.toString() + " no longer in active timers");
                }
            }
        }
    }

    /**
     * Releases the partial wake lock that only the task named "SampleTimer" holds.
     */
    private void releaseSampleWakeLock(TimerService.TimerTask2 task) {
        if (Build.VERSION.SDK_INT >= 23) {
            if ("SampleTimer".equals(task.toString())) {
                Debugger.i("RU", "Disable wake lock");
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * Removes the timer of the given task from the queue, if it has one.
     *
     * @param timer Task whose timer is removed.
     */
    @Override
    public void stopTimer(TimerService.TimerTask2 timer) {
        synchronized (timers) {
            TimerEntry oldTimer = findTimer(timer);
            // When other timers remain, handleAlarmIntent expires any overdue ones and moves the
            // alarm to the new earliest entry; when none remain, the alarm is simply cancelled.
            if (oldTimer != null) {
                releaseSampleWakeLock(timer);
                cancelFuture(oldTimer);
                timers.remove(oldTimer.expiresAt);
                if (timers.size() == 0) {
                    Debugger.i("RU", "CANCELING ALARM");
                    alarmManager.cancel(alarmIntent);
                } else {
                    handleAlarmIntent();
                }
            }
        }
    }

    private void cancelFuture(TimerEntry timer) {
        ScheduledFuture<?> oldSchedule = futures.get(timer);
        if (oldSchedule != null) {
            oldSchedule.cancel(false);
            futures.remove(timer);
        }
    }

    /**
     * Time of the device in milliseconds.
     *
     * @return Number of milliseconds since January 1, 1970.
     */
    @Override
    public long currentTime() {
        return System.currentTimeMillis();
    }

    // Reschedules itself every minute
    private class WatchdogTimer extends TimerService.TimerTask2 {
        WatchdogTimer() {
            name = "WatchdogTimer";
        }

        /**
         * Because schedule finds this entry by identity, re-arming it moves the existing entry
         * 60000 ms ahead instead of adding a second watchdog.
         */
        void scheduleNext() {
            schedule(this,60000);
        }

        @Override
        public void expired() {
            scheduleNext();
        }
    }

    // Set the listener interface
    @Override
    public void registerListener(TimerService.TimerServiceListener l) {
        listener = l;
    }

    public static File getDirectory(Context context, String dir) {

        // Returns null for a null context or when external storage isn't mounted, and can also
        // return null when getExternalFilesDir fails, so callers must check.
        if (context == null) {
            Log.w("RU", "Fail getRootDirectory: null");
            return null;
        }

        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Log.w("RU","Fail getRootDirectory: no writeable external storage");
            return null;
        }

        File fd = context.getExternalFilesDir(dir);
        if (fd == null) {
            Log.w("RU", "Fail getRootDirectory: root: dir=" + dir);
        }

        return fd;
    }

    /**
     * Returns the external files root as a path string, or null when getRootDirectory finds none.
     */
    public static synchronized String getDebugDirectoryName(Context context) {
        String location = null;
        File dir = getRootDirectory(context);
        if (dir != null) {
            location = dir.toString();
            Log.i("RU", "getDebugDirectoryName:" + location);
        }
        return location;
    }
}
