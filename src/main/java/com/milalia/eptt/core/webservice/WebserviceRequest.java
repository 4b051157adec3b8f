/*
 * Envelope that wraps any Request payload as data, together with an Authenticator that holds a
 * nonce.
 */
package com.milalia.eptt.core.webservice;

public final class WebserviceRequest {
    public static final class Authenticator {
        public String nonce;
    }
    public abstract static class Request {
    }
    public Authenticator auth = new Authenticator();
    public Request data;
    /**
     * The Authenticator is created when fields are initialised, before this constructor body runs,
     * so setting its nonce here cannot hit a null.
     */
    public WebserviceRequest(Request data, String nonce) {
        this.data = data;
        auth.nonce = nonce;
    }
}
