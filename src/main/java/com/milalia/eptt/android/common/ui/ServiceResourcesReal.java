/*
 * Supplies the application name and a debug subject from string resources, mapping each id through
 * IdMapperHolder and reading it from the context given to setContext.
 */
package com.milalia.eptt.android.common.ui;

import android.content.Context;

import com.milalia.eptt.android.service.AppInfoProvider;

public class ServiceResourcesReal implements AppInfoProvider {
    private Context ctx;

    @Override
    public String getApplicationName() {
        return ctx.getString(IdMapperHolder.mapToExternal(StringIds.app_name));
    }

    @Override
    public String getDebugSubject() {
        // The debug subject resource is formatted with the application name.
        return String.format(ctx.getString(IdMapperHolder.mapToExternal(StringIds.debug_subject)),
                ctx.getString(IdMapperHolder.mapToExternal(StringIds.app_name)));
    }

    @Override
    public void setContext(final Context ctx) {
        this.ctx = ctx;
    }
}
