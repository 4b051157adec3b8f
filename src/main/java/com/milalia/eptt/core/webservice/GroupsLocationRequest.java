/*
 * Payload for a "getLocation" request over several group ids, held in gids.
 */
package com.milalia.eptt.core.webservice;

public final class GroupsLocationRequest extends WebserviceRequest.Request {
        public String request = "getLocation";
        public int[] gids;
        public GroupsLocationRequest(int[] gids) {
            this.gids = gids;
        }
    }
