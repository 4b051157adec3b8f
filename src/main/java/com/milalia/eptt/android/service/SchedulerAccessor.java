package com.milalia.eptt.android.service;

/**
 * Exposes the service's audioRouter field as the task scheduler.
 */
public class SchedulerAccessor {
    private CoreService service;


    SchedulerAccessor(CoreService service) {
        this.service = service;
    }


    public TaskScheduler getScheduler() {
        return this.service.audioRouter;
    }
}
