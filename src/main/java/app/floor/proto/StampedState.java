/*
 * Mutable holder pairing a validity flag and a count with a timestamp.
 */
package app.floor.proto;

import java.util.Date;

public final class StampedState {

    public boolean valid;
    public int count;
    public Date timestamp;
}
