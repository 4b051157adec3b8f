/*
 * Base for filter-host broadcast receivers. Subclasses supply the intent filter and report whether
 * the device manufacturer matches.
 */
package com.milalia.eptt.android.common;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class BaseFilterHostReceiver extends BroadcastReceiver implements FilterHost {

    public void registerFilterHostListener(FilterHostListener listener) {
    }

    public abstract boolean isManufacturerMatch();
    public abstract IntentFilter getIntentFilter();
}
