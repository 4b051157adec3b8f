/*
 * Payload that adds or deletes contacts by user id, with the operation chosen by the request
 * string.
 */
package com.milalia.eptt.core.webservice;

public final class ContactsRequest extends WebserviceRequest.Request {
        /**
         * Use ADD or DELETE as the constructor's request argument.
         */
        public static final String ADD = "addContacts";
        public static final String DELETE = "deleteContacts";
        public String request;
        public int[] uids;
        public ContactsRequest(String request, int[] uids) {
            this.request = request;
            this.uids = uids;
        }
    }
