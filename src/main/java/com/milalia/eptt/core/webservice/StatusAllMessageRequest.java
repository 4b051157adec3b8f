/*
 * Payload for the "statusAllMessages" request; it carries only a status code and no message id.
 */
package com.milalia.eptt.core.webservice;

public final class StatusAllMessageRequest extends WebserviceRequest.Request {
        public String request = "statusAllMessages";
        public int status;

        public StatusAllMessageRequest(int status) {
            this.status = status;
        }
    }
