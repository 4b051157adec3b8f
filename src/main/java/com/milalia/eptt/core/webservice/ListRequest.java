/*
 * Payload with a type string and an id, both chosen by the caller; unlike the other payloads it
 * has no request field.
 */
package com.milalia.eptt.core.webservice;

public final class ListRequest extends WebserviceRequest.Request {
        public String type;
        public int id;
        public ListRequest(String type, int id) {
            this.type = type;
            this.id = id;
        }
    }
