/*
 * Interface for a provider that returns the application name and a debug subject, and accepts an
 * Android Context.
 */
package com.milalia.eptt.android.service;

import android.content.Context;

public interface AppInfoProvider {
    String getApplicationName();

    String getDebugSubject();

    void setContext(Context context);
}
