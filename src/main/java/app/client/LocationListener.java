/*
 * Declares location requests for a group, call participants or contacts. A LocationCallback set
 * through setCallback receives named-location arrays or an error code and text.
 */
package app.client;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;

public interface LocationListener {

    interface LocationCallback {
        void onNamedLocations(NamedLocationInfo[] entries);

        void error(int e, String s);
    }

    void onGroupLocations(GroupList.Entry i);

    void setCallback(LocationCallback callback);

    void onParticipants(Participant[] p);

    void onContactLocations(ContactList.Entry[] c);
}
