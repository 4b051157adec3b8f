/*
 * Sends location requests for contacts, a group or call participants to the client's
 * LocationListener. Answers come back through a LocationResultDispatcher, which is installed as
 * that listener's callback. The constructor builds and registers the dispatcher. Each request
 * reads the listener afresh from the client; when it is null, the dispatcher reports error code 34
 * with null text instead. refreshListener and cancelRequest install or clear the callback only
 * when the dispatcher accepts or removes the given listener.
 */
package com.milalia.eptt.android.service;

import app.client.ClientCore;
import app.client.LocationListener;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Participant;

public class GroupCallDispatcher {
    private CoreService service;
    private LocationResultDispatcher handler;

    GroupCallDispatcher(CoreService service) {
        this.service = service;
        this.handler = new LocationResultDispatcher(this.service);
        registerListener();
    }

    /**
     * The client is dereferenced without a null check, so a client must exist here. A null
     * location handler just leaves the callback unset until the next call.
     */
    void registerListener() {
        LocationListener locationHandler = service.getClient().getLocationHandler();
        if (locationHandler != null) {
            locationHandler.setCallback(handler);
        }
    }

    public boolean canRequest(LocationResultListener request) {
        return this.handler.hasListener(request);
    }

    /**
     * An unknown listener changes nothing; only a reported removal clears the handler's callback
     * to null, and a missing client or handler makes that step a no-op.
     */
    public void cancelRequest(LocationResultListener request) {
        if (handler.removeListener(request)) {
            ClientCore client = service.getClient();
            if (client != null) {
                LocationListener locationHandler = client.getLocationHandler();
                if (locationHandler != null) {
                    locationHandler.setCallback(null);
                }
            }
        }
    }

    public void refreshListener(LocationResultListener request) {
        if (handler.addListener(request)) {
            registerListener();
        }
    }

    public void addContacts(ContactList.Entry[] contacts) {
        LocationListener locationHandler = service.getClient().getLocationHandler();
        if (locationHandler != null) {
            locationHandler.onContactLocations(contacts);
        } else {
            handler.error(34, null);
        }
    }

    public void addGroup(GroupList.Entry group) {
        LocationListener locationHandler = service.getClient().getLocationHandler();
        if (locationHandler != null) {
            locationHandler.onGroupLocations(group);
        } else {
            handler.error(34, null);
        }
    }

    public void addParticipants(Participant[] participants) {
        LocationListener locationHandler = service.getClient().getLocationHandler();
        if (locationHandler != null) {
            locationHandler.onParticipants(participants);
        } else {
            handler.error(34, null);
        }
    }
}
