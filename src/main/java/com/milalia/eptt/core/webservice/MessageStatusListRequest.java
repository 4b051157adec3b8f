/*
 * Payload for the fixed "getStatusList" request; it carries no parameters.
 */
package com.milalia.eptt.core.webservice;

public final class MessageStatusListRequest extends WebserviceRequest.Request {
        public String request = "getStatusList";
    }
