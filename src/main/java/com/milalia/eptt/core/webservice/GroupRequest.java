/*
 * Payload that applies one of four group operations to a single group id.
 */
package com.milalia.eptt.core.webservice;

public final class GroupRequest extends WebserviceRequest.Request {
        /**
         * Pass one of ADD, REMOVE, DELETE or HIDE as request. REMOVE and DELETE are sent as
         * different operation names.
         */
        public static final String ADD = "addGroup";
        public static final String REMOVE = "removeGroup";
        public static final String DELETE = "deleteGroup";
        public static final String HIDE = "hideGroup";
        public String request;
        public int gid;
        public GroupRequest(String request, int gid) {
            this.request = request;
            this.gid = gid;
        }
    }
