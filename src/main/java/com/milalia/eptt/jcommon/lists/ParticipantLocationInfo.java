/*
 * Pairs a Participant with a copy of a location, plus a flag saying whether the entry is a
 * duplicate.
 */
package com.milalia.eptt.jcommon.lists;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;

public class ParticipantLocationInfo extends LocationInfo {
    public Participant entry;
    public boolean isDuplicate;

    public ParticipantLocationInfo(Participant p, LocationInfo locationInfo, boolean isDuplicateStatic) {
        entry = p;
        isDuplicate = isDuplicateStatic;
        // With a null location, the inherited location fields keep their defaults, and only the
        // participant and the duplicate flag are set.
        if (locationInfo != null) {
            valid = locationInfo.valid;
            latitude = locationInfo.latitude;
            longitude = locationInfo.longitude;
            altitude = locationInfo.altitude;
            heading = locationInfo.heading;
            speed = locationInfo.speed;
            accuracy = locationInfo.accuracy;
            timestamp = locationInfo.timestamp;
        }
    }
}
