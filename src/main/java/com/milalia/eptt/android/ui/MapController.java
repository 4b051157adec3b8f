/*
 * Lets callers control a map's info window, activity, updates and resources without knowing the
 * map's implementation.
 */
package com.milalia.eptt.android.ui;

/**
 * The map tab's map as the main screen and MapViewHandler drive it; the maps layer implements it.
 */
public interface MapController {
    void hideInfoWindow();

    void setActive(boolean active);

    void pauseUpdates();

    void releaseResources();
}
