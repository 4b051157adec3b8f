/*
 * Holds a failure result from the webservice: an authenticator plus a Failure with a code and
 * optional details, either structured or as a string.
 */
package com.milalia.eptt.core.webservice;

public final class WebserviceFailureResponse {
    /**
     * FAILURE_NONE is the unsigned 16-bit maximum and FAILURE_OTHER is the signed 16-bit maximum,
     * so both stay well away from the small codes 0 and 1.
     */
    public static final int FAILURE_NONE = 65535;
    public static final int FAILURE_OTHER = 32767;
    public static final int FAILURE_BAD_REQUEST_OBJECT = 0;
    public static final int FAILURE_BAD_REQUEST_PARAM = 1;
    public static final class Details {
        public String param;
        public String value;
        public Details(){}
        public Details(String param, String value) {
            this.param = param;
            this.value = value;
        }
    }
    public static final class Failure {
        /**
         * A Failure built without a code reads as FAILURE_NONE, which is also the value reset
         * restores.
         */
        public int code = FAILURE_NONE;
        public Details details;
        public String detailString;

        public Failure(){}
        public Failure(int code) {
            this.code = code;
        }
        public Failure(int code, Details details) {
            set(code, details);
        }
        public Failure(int code, String detailString) {
            set(code, detailString);
        }
        public void reset() {
            this.code = FAILURE_NONE;
            this.details = null;
            this.detailString = null;
        }
        /**
         * Each set overload writes only its own detail field, so the other field keeps any earlier
         * value unless reset is called first.
         */
        public void set(int code, Details details) {
            this.code = code;
            this.details = details;
        }
        public void set(int code, String detailString) {
            this.code = code;
            this.detailString = detailString;
        }
    }
    public WebserviceRequest.Authenticator auth;
    public Failure failure;
}
