/*
 * Payload for a "getLocation" request for a single group id, unlike GroupsLocationRequest, which
 * sends an array.
 */
package com.milalia.eptt.core.webservice;

public final class GroupLocationRequest extends WebserviceRequest.Request {
        public String request = "getLocation";
        public int gid;
        public GroupLocationRequest(int gid) {
            this.gid = gid;
        }
    }
