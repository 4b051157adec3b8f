/*
 * Converts message status codes to names and back, treating anything unknown as UNOPENED in both
 * directions.
 */
package com.milalia.eptt.core.common;

public class MessageStatus {

    public static final int UNOPENED = 0;
    public static final int OPENED = 1;
    public static final int DELETED = 2;

    /**
     * Case-insensitive, so "opened" gives OPENED; null or unknown text gives UNOPENED.
     */
    public static int fromString(String status) {
        if ("OPENED".equalsIgnoreCase(status)) {
            return OPENED;
        } else if ("DELETED".equalsIgnoreCase(status)) {
            return DELETED;
        } else {
            return UNOPENED;
        }
    }

    public static String toString(int status) {
        if (status == OPENED) {
            return "OPENED";
        } else if (status == DELETED) {
            return "DELETED";
        } else {
            return "UNOPENED";
        }
    }

}
