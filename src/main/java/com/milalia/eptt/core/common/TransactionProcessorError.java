/*
 * Lists eight int error codes, 1 through 8, that a transaction processor can report, with name
 * lookups in both directions. getName turns a code into its constant's spelling and parseString
 * turns that spelling back, both through if-else chains.
 */
package com.milalia.eptt.core.common;

public class TransactionProcessorError {

    /**
     * Codes start at 1, so 0 is not an error code here and getName(0) returns "UNKNOWN".
     */
    public static final int GENERAL               = 1;
    public static final int SOCKET_CLOSED         = 2;
    public static final int SECURITY_VIOLATION    = 3;
    public static final int AUTHENTICATION_FAILURE = 4;
    public static final int NO_DATA               = 5;
    public static final int TRANSACTION_CANCELED  = 6;
    public static final int SSL_HANDSHAKE_FAILURE = 7;
    public static final int TIMEOUT               = 8;

    public static String getName(int error) {
        if (error == GENERAL) {
            return "GENERAL";
        } else if (error == SOCKET_CLOSED) {
            return "SOCKET_CLOSED";
        } else if (error == SECURITY_VIOLATION) {
            return "SECURITY_VIOLATION";
        } else if (error == AUTHENTICATION_FAILURE) {
            return "AUTHENTICATION_FAILURE";
        } else if (error == NO_DATA) {
            return "NO_DATA";
        } else if (error == TRANSACTION_CANCELED) {
            return "TRANSACTION_CANCELED";
        } else if (error == SSL_HANDSHAKE_FAILURE) {
            return "SSL_HANDSHAKE_FAILURE";
        } else if (error == TIMEOUT) {
            return "TIMEOUT";
        } else {
            // This sentinel is spelled in capitals, unlike the "Unknown" returned by
            // SessionState.getName.
            return "UNKNOWN";
        }
    }

    /**
     * The literal is on the left of each equals, so a null str matches nothing and returns -1
     * instead of throwing.
     */
    public static int parseString(String str) {
        if ("GENERAL".equals(str)) {
            return GENERAL;
        } else if ("SOCKET_CLOSED".equals(str)) {
            return SOCKET_CLOSED;
        } else if ("SECURITY_VIOLATION".equals(str)) {
            return SECURITY_VIOLATION;
        } else if ("AUTHENTICATION_FAILURE".equals(str)) {
            return AUTHENTICATION_FAILURE;
        } else if ("NO_DATA".equals(str)) {
            return NO_DATA;
        } else if ("TRANSACTION_CANCELED".equals(str)) {
            return TRANSACTION_CANCELED;
        } else if ("SSL_HANDSHAKE_FAILURE".equals(str)) {
            return SSL_HANDSHAKE_FAILURE;
        } else if ("TIMEOUT".equals(str)) {
            return TIMEOUT;
        } else {
            // Returns -1 for any unrecognised name, including "UNKNOWN" itself and spellings in a
            // different case.
            return -1;
        }
    }
}
