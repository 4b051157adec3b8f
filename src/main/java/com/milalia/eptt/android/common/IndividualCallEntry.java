/*
 * Call history entry whose type code is 0, distinguished from the kind that returns 1.
 */
package com.milalia.eptt.android.common;

public class IndividualCallEntry extends TypedCallHistEntry {

    @Override
    public int getCallType() {
        return 0;
    }
}
