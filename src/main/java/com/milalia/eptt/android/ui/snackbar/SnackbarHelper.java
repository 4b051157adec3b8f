/*
 * Shows a long snackbar over the activity's content view, with centred neon-green text on a
 * black_40 background; a null activity is logged and nothing is shown.
 */
package com.milalia.eptt.android.ui.snackbar;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.ids.ColorResources;
import app.ids.ViewIds;

import com.google.android.material.snackbar.Snackbar;
import com.milalia.eptt.jcommon.Debugger;

public class SnackbarHelper {
    public static void showSnackbar(Activity act, String message) {
        Debugger.i("ESCSB", "showWithText() " + message);
        if (act == null) {
            Debugger.i("ESCSB", "showWithText() act was null");
            return;
        }
        Snackbar snackbar = Snackbar.make(act.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        // The text view is looked up inside the snackbar's own view so that its alignment and
        // colour can be changed before show.
        TextView tv = (TextView) snackbarView.findViewById(ViewIds.snackbar_text);
        snackbarView.setBackgroundColor(ContextCompat.getColor(act, ColorResources.black_40));
        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tv.setTextColor(ContextCompat.getColor(act, ColorResources.neon_green));
        snackbar.show();
    }
}
