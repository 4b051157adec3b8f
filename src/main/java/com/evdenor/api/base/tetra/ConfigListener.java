/*
 * Receives the serving-cell frequency, decoded to a decimal string, from ConfigManagerImpl.
 */
package com.evdenor.api.base.tetra;

public interface ConfigListener {
    void onTetraTFrequencyChanged(String freq);
}
