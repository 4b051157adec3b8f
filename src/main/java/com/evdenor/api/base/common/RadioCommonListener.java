package com.evdenor.api.base.common;

/**
 * Forwarded from the common proxy while a listener is registered.
 */
public interface RadioCommonListener {

    /**
     * radio rssi value listener
     *
     * @param transmitVolume transmitVolume
     * @param receiveVolume  receiveVolume
     */
    void onRssiValue(int transmitVolume, int receiveVolume);
}
