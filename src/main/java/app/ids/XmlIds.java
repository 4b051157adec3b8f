package app.ids;

/**
 * Holds the resource ids of the XML resources.
 */
public final class XmlIds {

    // Static final constants
    public static final int file_paths= 2131951616;
    /**
     * These ids rise by one in declaration order. Lookups still go by name, never by offset from
     * another constant.
     */
    public static final int network_security_config = 2131951617;
    public static final int ninja_prefs = 2131951618;
    public static final int prefs = 2131951619;
    public static final int searchable = 2131951620;
}
