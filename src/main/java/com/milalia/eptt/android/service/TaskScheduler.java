package com.milalia.eptt.android.service;

import com.milalia.eptt.android.common.messagecache.TimerScheduler;

public class TaskScheduler {
    private TimerScheduler scheduler;

    TaskScheduler(CoreService service) {
        // Scheduling is delegated to the session manager returned by the service.
        this.scheduler = service.getSessionManager();
    }


    public boolean schedule(ExpirableTask task, long expiration) {
        return scheduler.schedule(task, expiration);
    }


    public boolean cancel(ExpirableTask task) {
        return scheduler.cancel(task);
    }


    public void cancelAll() {
        scheduler.cancelAll();
    }


    public void submit(ExpirableTask task) {
        scheduler.submit(task);
    }
}
