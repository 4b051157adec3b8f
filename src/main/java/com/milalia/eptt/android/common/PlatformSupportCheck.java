package com.milalia.eptt.android.common;

import android.content.Context;

/**
 * Lets callers skip an implementation that cannot run in the current environment.
 */
public interface PlatformSupportCheck {
    /** Should return false if this implementation is not available on this platform or environment */
    boolean isSupported(Context context);
}
