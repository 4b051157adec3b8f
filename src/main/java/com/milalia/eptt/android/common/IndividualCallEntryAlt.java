/*
 * Call history entry whose type code is 1, the counterpart of the kind that returns 0.
 */
package com.milalia.eptt.android.common;

public class IndividualCallEntryAlt extends TypedCallHistEntry {

    @Override
    public int getCallType() {
        return 1;
    }
}
