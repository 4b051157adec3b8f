/*
 * Both methods return the very reference they receive, so decode(encode(s)) == s holds by
 * identity, and the private constructor keeps the class from being instantiated.
 */
package data.app.access.base;

/**
 * The string encoding applied to every string of list files and list replies (ListParser). In its
 * plainest form strings travel as they are, so encode and decode are each other's inverse and
 * null passes through.
 */
public final class AppSettings {

    private AppSettings() {
    }

    public static String encode(String s) {
        return s;
    }

    public static String decode(String s) {
        return s;
    }
}
