package com.milalia.eptt.android.service;

import com.milalia.eptt.android.common.messagecache.TimerScheduler;

public class TaskScheduler {
    private TimerScheduler scheduler;

    TaskScheduler(CoreService service) {
        // Scheduling is delegated to the session manager returned by the service.
        this.scheduler = service.getTimerScheduler();
    }


    public boolean schedule(ExpirableTask task, long expiration) {
        return scheduler.schedule(task, expiration);
    }


    /** Removes the task's timer; true when one was pending. */
    public boolean cancel(ExpirableTask task) {
        boolean pending = scheduler.isScheduled(task);
        scheduler.cancel(task);
        return pending;
    }


    /** Whether the task has a pending timer. */
    public boolean isScheduled(ExpirableTask task) {
        return scheduler.isScheduled(task);
    }


    public void cancelAll() {
        scheduler.stopAllTimers();
    }


    /** Runs the task on the scheduler as soon as it can, in place of a pending timer. */
    public void submit(ExpirableTask task) {
        scheduler.schedule(task, 0);
    }
}
