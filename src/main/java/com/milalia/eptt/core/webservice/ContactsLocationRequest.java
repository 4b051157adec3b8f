/*
 * Payload for a "getLocation" request keyed by a list of user ids held in uids.
 */
package com.milalia.eptt.core.webservice;

public final class ContactsLocationRequest extends WebserviceRequest.Request {
        public String request = "getLocation";
        public int[] uids;
        public ContactsLocationRequest(int[] uids) {
            this.uids = uids;
        }
    }
