package com.milalia.eptt.android.common;

import android.content.Context;

/**
 * Lets callers skip an implementation that cannot run in the current environment.
 */
public interface PlatformSupportCheck {
    /** Starts the target; returns false if it is not available on this platform or environment */
    boolean launchApp(Context context);
}
