/*
 * Payload that fetches either a message's content or its delivery status, by message id.
 */
package com.milalia.eptt.core.webservice;

public final class MessageRequest extends WebserviceRequest.Request {
        /**
         * Pass STATUS or CONTENT as the constructor's request argument.
         */
        public static final String STATUS = "getMessageDeliveryStatus";
        public static final String CONTENT = "getMessage";
        public String request;
        public int mid;
        public MessageRequest(String request, int mid) {
            this.request = request;
            this.mid = mid;
        }
    }
