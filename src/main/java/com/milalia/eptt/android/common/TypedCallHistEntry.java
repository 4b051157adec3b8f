/*
 * Call history entry carrying an id, a timestamp, a participant count and a state, whose
 * subclasses each supply a type code.
 */
package com.milalia.eptt.android.common;

import com.milalia.eptt.core.common.CallHistEntry;

public abstract class TypedCallHistEntry extends CallHistEntry {

    public long id;
    public long timestamp;
    public int participantCount;
    /**
     * A new entry starts in state 0.
     */
    public int state = 0;

    public abstract int getCallType();
}
