/*
 * Turns a location failure into one managed dialog on the host activity. onLocationUnavailable
 * asks LocationChecker for an error code, stores it, and makes the host recreate and show the
 * dialog whose id comes from the provider; the host then builds that dialog through
 * onCreateDialog. The dialogShowing flag keeps repeat failures from stacking dialogs, and it is
 * cleared when the dialog is cancelled or when a result for request code 1001 comes back.
 * setCodeProvider must be called before any show, create or prepare call, since each of them reads
 * the provider.
 */
package com.milalia.eptt.android.ui.location;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.milalia.eptt.android.gps.location.LocationChecker;
import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.jcommon.Debugger;

public class LocationErrorDialog {

    private static final String TAG = "RLCF";

    /**
     * Supplies the host dialog id this class answers for; onCreateDialog and onPrepareDialog
     * ignore every other id.
     */
    public interface ErrorDialogIdProvider {
        public int getDialogId();
    }

    private MainActivity dialogHost;
    private boolean dialogShowing = false;
    private int errorCode;
    private ErrorDialogIdProvider codeProvider;

    public LocationErrorDialog(MainActivity host) {
        this.dialogHost = host;
    }

    public void setCodeProvider(ErrorDialogIdProvider provider) {
        this.codeProvider = provider;
    }

    private void showErrorDialog(int code) {
        // Stored first because onCreateDialog, which the host reaches from showDialog, reads
        // errorCode to build the dialog.
        errorCode = code;

        Debugger.i(TAG, "showErrorDialog: " + errorCode);
        // Removing first drops any dialog the activity cached for this id, so showDialog runs
        // onCreateDialog again and the new errorCode is used.
        dialogHost.removeDialog(codeProvider.getDialogId());
        dialogHost.showDialog(codeProvider.getDialogId());
    }

    public void onLocationUnavailable(Activity activity, int reason) {
        Debugger.e(TAG, "showErrorDialog " + reason + ", " + dialogShowing);

        if (dialogShowing) {
            // Don't keep popping up the dialog.
            return;
        }

        int error = LocationChecker.checkLocationAvailability(activity);
        Debugger.e(TAG, "showErrorDialog " + reason + ", " + error + ", " + dialogShowing);

        showErrorDialog(error);

        // Stays true until onActivityResult or onDialogDismissed clears it.
        dialogShowing = true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Debugger.i(TAG, "onActivityResult: " + resultCode + ": " + dialogShowing);

        // 1001 must match the request code passed to LocationChecker.getErrorDialog in
        // onCreateDialog, or this result is ignored.
        if (requestCode == 1001) {
            dialogShowing = false;
            // A successful result stops the host's service updates; any other result code shows
            // host dialog 18 instead.
            if (resultCode == Activity.RESULT_OK) {
                dialogHost.stopServiceUpdates();
            } else {
                dialogHost.showDialog(18);
            }
        }
    }

    public void onDialogDismissed() {
        Debugger.i(TAG, "onDialogDismissed");
        dialogShowing = false;
        dialogHost.stopServiceUpdates();
    }

    public Dialog onCreateDialog(int id) {
        Debugger.i(TAG, "onCreateDialog: " + id);
        Dialog dialog = null;

        if (id == codeProvider.getDialogId()){
            dialog = LocationChecker.getErrorDialog(dialogHost, errorCode, 1001);
            if (dialog != null) {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface di) {
                        onDialogDismissed();
                    }
                });
            }
        }

        return dialog;
    }

    public void onPrepareDialog(int id, Dialog dialog) {
        Debugger.i(TAG, "onPrepareDialog: " + id + ": " + dialog);

        if (id == codeProvider.getDialogId()) {
            onCreateDialog(id);
        }
    }
}
