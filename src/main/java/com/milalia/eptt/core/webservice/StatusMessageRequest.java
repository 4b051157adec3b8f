/*
 * Payload for "statusMessage" that gives a status code for the single message mid.
 */
package com.milalia.eptt.core.webservice;

public final class StatusMessageRequest extends WebserviceRequest.Request {
        public String request = "statusMessage";
        public int mid;
        public int status;
        public StatusMessageRequest(int mid, int status) {
            this.mid = mid;
            this.status = status;
        }
    }
