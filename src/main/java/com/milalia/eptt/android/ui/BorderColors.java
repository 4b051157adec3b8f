/*
 * Looks up the three border colors (idle, in call, and in call while transmitting) from the app
 * color resources, through the given context's Resources, on every call.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;

import app.ids.ColorResources;

public final class BorderColors {
    public static final int getIdleBorderColor(Context ctx) {
        return ctx.getResources().
            getColor(ColorResources.idle_border);
    }

    public static final int getInCallBorderColor(Context ctx) {
        return ctx.getResources().
            getColor(ColorResources.in_call_border);
    }

    public static final int getInCallTxBorderColor(Context ctx) {
        return ctx.getResources().
            getColor(ColorResources.in_call_border_tx);
    }
}
