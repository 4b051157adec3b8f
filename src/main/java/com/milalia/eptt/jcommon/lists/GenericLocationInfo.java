/*
 * Tags a location with a user id and username. The constructor copies validity, position, heading,
 * speed, accuracy and timestamp from the given LocationInfo, and leaves them at their defaults
 * when it is null.
 */
package com.milalia.eptt.jcommon.lists;

import com.milalia.eptt.core.common.LocationInfo;

public class GenericLocationInfo extends LocationInfo {
    public int uid;
    public String username;

    public GenericLocationInfo(int userId, String username, LocationInfo li) {
        this.uid = userId;
        this.username = username;
        if(li!=null) {
            this.valid = li.valid;
            this.latitude = li.latitude;
            this.longitude = li.longitude;
            this.altitude = li.altitude;
            this.heading = li.heading;
            this.speed = li.speed;
            this.accuracy = li.accuracy;
            this.timestamp = li.timestamp;
        }
    }
}
