/*
 * Base for filter-aware broadcast receivers. Subclasses supply the intent filter and report
 * whether the device manufacturer matches.
 */
package com.milalia.eptt.android.common;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class BaseFilterReceiver extends BroadcastReceiver implements FilterAware {

    public void registerFilterListener(FilterListener listener) {
    }

    public abstract boolean isManufacturerMatch();
    public abstract IntentFilter getIntentFilter();
}
