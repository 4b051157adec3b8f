/*
 * Defines message type codes as bit flags, with MIME strings for text and JPEG images, and
 * converts codes to names and back.
 */
package com.milalia.eptt.core.common;

public class MessageType {

    public static final int TEXT = 1;
    public static final int IMAGE = 2;
    public static final String MIME_TYPE_TEXT = "text/plain";
    public static final String MIME_TYPE_IMAGE = "image/jpeg";

    /**
     * Tests each bit, so 3 gives "TEXTIMAGE" and 0 gives "".
     */
    public static String toString(int type) {
        String str = "";
        if ((type & TEXT) == TEXT) {
            str += "TEXT";
        }
        if ((type & IMAGE) == IMAGE) {
            str += "IMAGE";
        }

        return str;
    }

    /**
     * Takes one exact name only; unknown text gives -1.
     */
    public static int parseString(String str) {
        if ("TEXT".equals(str)) {
            return TEXT;
        } else if ("IMAGE".equals(str)) {
            return IMAGE;
        } else {
            return -1;
        }
    }
}
