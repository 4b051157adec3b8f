/*
 * Shows a brief toast naming the current audio route, earpiece or speaker, with text from string
 * resources read through the context given at construction. Both methods log and skip the toast
 * when the context or its resources are missing.
 */
package com.milalia.eptt.android.common.ui.notification;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.milalia.eptt.android.common.ui.StringIds;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Handle audio route popups via {@code Toast}.
 */
public class AudioRouteToast {
    Context context;
    Resources resources;

    public AudioRouteToast(Context context) {
        this.context = context;
        // Resources are looked up once here and reused by both toast methods.
        this.resources = context.getResources();
    }

    public void showEarpieceToast() {
        if (context == null || resources == null) {
            Debugger.e("SMN", "null context");
            return;
        }

        Toast.makeText(context, resources.getString(StringIds.earpiece), Toast.LENGTH_SHORT).show();
    }

    public void showSpeakerToast() {
        if (context == null || resources == null) {
            Debugger.e("SMN", "null context");
            return;
        }

        Toast.makeText(context, resources.getString(StringIds.speaker), Toast.LENGTH_SHORT).show();
    }
}
