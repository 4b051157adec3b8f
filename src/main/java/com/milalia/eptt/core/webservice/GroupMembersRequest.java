/*
 * Payload that adds members to the group gid or deletes them from it, as chosen by the request
 * string.
 */
package com.milalia.eptt.core.webservice;

public final class GroupMembersRequest extends WebserviceRequest.Request {
        /**
         * Pass ADD or DELETE as request; members holds the user ids the operation applies to.
         */
        public static final String ADD = "addMembersToGroup";
        public static final String DELETE = "deleteMembersFromGroup";
        public String request;
        public int gid;
        public int[] members;
        public GroupMembersRequest(String request, int gid, int[] members) {
            this.request = request;
            this.gid = gid;
            this.members = members;
        }
    }
