package app.floor.proto;

import com.milalia.eptt.core.common.LocationInfo;

/**
 * Holds three location values and the associated location info.
 */
public class LocationState {
    /**
     * A plain holder whose public fields start at zero or null.
     */
    public int timeSeconds    = 0;
    public int networkType    = 0;
    public int signalStrength = 0;
    public LocationInfo locationInfo = null;
}
