package sublcd.proxy;

/**
 * Stand-in for the front (sub) screen's callback interface: it declares no method a caller uses.
 */
public interface SubLcdCallback {
}
