/*
 * Channel key base that adds a Context initialisation step for subclasses to implement.
 */
package com.milalia.eptt.android.common;

import android.content.Context;

public abstract class BaseChannelKey implements ChannelKey {
    public abstract void init(Context context);
}
