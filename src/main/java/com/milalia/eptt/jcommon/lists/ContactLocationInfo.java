/*
 * Pairs a contact list entry and a duplicate flag with a location. The constructor copies
 * validity, position, altitude, heading, speed, accuracy and timestamp from the given
 * LocationInfo; when it is null, those fields keep their LocationInfo defaults.
 */
package com.milalia.eptt.jcommon.lists;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.LocationInfo;

public class ContactLocationInfo extends LocationInfo {

    public ContactList.Entry entry;
    public boolean isDuplicate;

    public ContactLocationInfo(ContactList.Entry entry, LocationInfo li, boolean isDuplicate) {
        this.entry = entry;
        this.isDuplicate = isDuplicate;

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
