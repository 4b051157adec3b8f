/*
 * Mutable holder for four service flags, starting with duty mode on and the other three off.
 */
package com.milalia.eptt.core.common;

public final class ServiceStates {
    public int dnd = Protocol.DND_SERVICE_STATE_OFF;
    public int silent = Protocol.SILENT_SERVICE_STATE_OFF;
    public int location = Protocol.LOCATION_SERVICE_STATE_OFF;
    public int dutyMode = Protocol.DUTY_MODE_SERVICE_STATE_ON;
}
