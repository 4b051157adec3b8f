package app.ids;

/**
 * The single id is a compile-time constant, inlined into every caller the same way as the view
 * ids.
 */
public final class MenuIds {

    // Static final constants
    public static final int menu_main = 2131558400;
}
