package app.floor.proto;

import com.milalia.eptt.core.common.LocationInfo;

/**
 * Holds three location values and the associated location info.
 */
public class LocationState {
    /**
     * A plain holder whose public fields start at zero or null.
     */
    public int primaryValue   = 0;
    public int secondaryValue = 0;
    public int tertiaryValue  = 0;
    public LocationInfo locationInfo = null;
}
