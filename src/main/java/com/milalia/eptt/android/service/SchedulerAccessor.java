/*
 * Returns the CoreService's taskScheduler field, read on each call rather than copied.
 */
package com.milalia.eptt.android.service;

/**
 * Exposes the service's task scheduler.
 */
public class SchedulerAccessor {
    private CoreService service;


    SchedulerAccessor(CoreService service) {
        this.service = service;
    }


    public TaskScheduler getScheduler() {
        return this.service.taskScheduler;
    }
}
