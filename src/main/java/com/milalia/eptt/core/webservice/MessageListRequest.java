/*
 * Payload that asks for messages newer than a message id and a timestamp, with at most 100
 * results.
 */
package com.milalia.eptt.core.webservice;

import java.util.Date;

public final class MessageListRequest extends WebserviceRequest.Request {
        private static int MESSAGE_RESULTS_MAX = 100;

        public String request = "getMessageList";
        public int sinceMid;
        public long sinceTimestamp;
        public int maxResults = MESSAGE_RESULTS_MAX;

        public MessageListRequest(int sinceMid, Date sinceDate) {
            this.sinceMid = sinceMid;
            // The timestamp is sent in whole seconds since the epoch. For example, a Date of 1500
            // ms becomes 1, and a null date becomes 0.
            this.sinceTimestamp = sinceDate == null ? 0 : sinceDate.getTime() / 1000;
        }
    }
