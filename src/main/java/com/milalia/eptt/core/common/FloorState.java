/*
 * Defines six distinct int floor states, 0 through 5, as plain constants with no name lookup or
 * range check.
 */
package com.milalia.eptt.core.common;

/** Constants for floor state. */
public final class FloorState {
    public static final int IDLE = 0;
    public static final int REQUEST = 1;
    public static final int GRANTED = 2;
    public static final int TAKEN = 3;
    public static final int RELEASE = 4;
    public static final int REQUEST_OVERRIDE = 5;
}
