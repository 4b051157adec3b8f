/*
 * Builds, refreshes and removes the app's numbered dialogs through the Activity managed-dialog
 * calls showDialog and removeDialog. The show and set methods store text, error codes, list
 * entries and listeners in static fields, then ask the activity to show an id. The three create
 * methods build the dialog for that id from the stored state. updateDialogMessage rewrites the
 * text of a dialog that is already built. Because the state is static and shared, each value must
 * be set before its show call, and a later write wins for every dialog that reads that field. The
 * nested key guard turns a held key, or a held cancel button, into acknowledging emergency mode.
 */
package com.milalia.eptt.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.ids.ResStrings;

import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.ui.ErrorMessages;
import com.milalia.eptt.android.common.ui.NameFormatter;
import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.common.ui.settings.NotificationSettings;
import com.milalia.eptt.android.gps.location.LocationChecker;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.service.GroupItem;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Manages dialogs for MainActivity.
 */
public class DialogHelper {
    //@formatter:off
    private static final int[] allDialogIds =
        { 0, 9, 13, 16, 17, 21, 22, 25, 26, 27, 28, 29, 30, 31, 32, 34, 35, 36, 37, 38, 39,
          40, 41, 42, 43, 44, 46, 47, 48, 57, 60, 61, 62, 63, 64, 65 };

    /**
     * Ids removed by removeBenignDialogs outside passive mode. It holds every id of allDialogIds
     * above plus 1 to 5, 7, 8, 11, 12, 50 and 52. The removal loop skips id 2 even though it is
     * listed here, so a call end dialog that is showing stays up.
     */
    private static final int[] partialDialogIds = {
        0, 1, 2, 3, 4, 5, 7, 8, 9, 11, 12, 13, 16, 17, 21, 22, 25, 26, 27, 28, 29, 30, 31,
        32, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 46, 47, 48, 50, 52, 57, 60, 61, 62, 63, 64, 65 };

    /**
     * Call end reasons checked by removeBenignCallEndReasonDialog: 0 to 16, 18 to 20, 22 and 23.
     * Reasons 17 and 21 never match. The lookup is a linear scan, so the order of the values does
     * not matter.
     */
    private static final int[] benignCallEndReasons = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
        18, 19, 22, 23, 20 };

    //@formatter:on

    static {
        String[] dialogNames = {"DIALOG_WAITING", "EID_FAILURE_DIALOG", "END_CALL_DIALOG", "LM_FAILURE_DIALOG",
                "PROVISION_FAILURE_DIALOG", "LICENSE_FAILURE_DIALOG", "DIALOG_LOCATION_SETTINGS", "REACTIVATE_DIALOG",
                "SOFTWARE_INVALID_DIALOG", "DIALOG_WAITING_CANCELABLE", "SUB_TIMEOUT_DIALOG", "AUTH_FAILURE_DIALOG",
                "ENDLESS_ALERT_SILENCE_DIALOG", "SET_CONTACT_GROUP_DND_FAILURE_DIALOG", "INCOMING_ALERT_CALL_DIALOG",
                "CANCEL_ALERT_CALL_DIALOG", "SERVER_BUSY_DIALOG", "OPERATION_FAILURE_DIALOG", "INVALID_MAP_LIB",
                "EMERGENCY_CALL_DISABLED", "RX_NEW_MESSAGE", "EMERGENCY_CALL_PROGRESS",
                "AMR_EMERGENCY_CALL_RECORD_COMPLETED_PROGRESS", "CONFIRM_BLOCK_CALLS", "CONFIRM_END_CALL_DIALOG",
                "DIALOG_MAP_ACTIONS", "DIALOG_SEND_MESSAGE_WAITING", "SORT_MESSAGES", "GROUP_MISSING", "CREATE_GROUP",
                "VIEW_CONTACT_INFO", "SERVER_TOO_OLD_FAILURE_DIALOG", "CONFIRM_CONFIG_RESET", "CONFIRM_REMOVE_GROUP",
                "CONFIRM_DELETE_GROUP", "CONFIRM_HIDE_GROUP", "CONFIRM_MARK_ALL_MSGS_READ", "CONFIRM_DELETE_ALL_MSGS",
                "CONFIRM_QUIT", "CONFIRM_REMOVE_CONTACTS", "CONFIRM_REMOVE_CONTACTS", "CONFIRM_DELETE_ALL_RECENTS",
                "SEARCH_WAITING", "SEARCH_FAILURE", "DIALOG_LOC_CON_FAILURE", "DIALOG_CFG_MAP",
                "DIALOG_MAP_CLUSTER_ACTIONS", "VIEW_CLUSTER_CONTACT_INFO", "DIALOG_LOCATION_PERMISSIONS",
                "DEVICE_UNSTRUSTED_DIALOG", "USER_NOT_FOUND", "SERVER_UNSTRUSTED_DIALOG",
                "REQUEST_PERMISSION_RATIONALE", "REQUEST_PERMISSION_DENIED", "FATAL_ERROR", "NOTIFICATIONS_DISABLED",
                "VIEW_GROUP_INFO", "AMR_EMERGENCY_CALL_PROGRESS", "AMR_EMERGENCY_CALL_DELIVERY_PROGRESS",
                "ADHOC_CONTACTS_MISSING", "BLE_ERROR", "BLE_SCAN_ERROR", "DEFAULT_CALLEE_BLOCK_CSM_DIALOG",
                "PROVISION_INSTRUCTIONS", "EMAIL_SUPPORT_FAILURE_DIALOG"};
    }

    /**
     * Set together with pendingBlockEntry by showBlockCallsDialog. When it is true, confirming
     * dialog 25 ends the current call right after blocking.
     */
    private static boolean pendingBlockFlag;
    /**
     * Entry named in the text of dialog 25 and passed to blockCalls. updateDialogMessage formats
     * it as a group when it is a GroupList.Entry and otherwise casts it to ContactList.Entry, so
     * it has to be one of those two types.
     */
    private static List.Entry pendingBlockEntry;
    /**
     * Entry that ContactInfoDialog shows for id 32. Written by showViewContactDialog just before
     * that dialog is rebuilt.
     */
    private static ContactList.Entry contact;
    /**
     * Reason read while building dialog 2. It is stored even when that build returns null.
     * removeBenignDialogs later uses it to drop a dialog whose id matches the reason.
     */
    private static int lastCallEndReason;
    /**
     * Contacts and merge flag passed to CreateGroupDialog for id 31. Both are written by
     * showContactsDialog, which removes the old dialog first so these values are read again.
     */
    private static ContactList.Entry[] contacts;
    private static boolean contactsFlag;
    /**
     * Error code that dialog 17 turns into its title and text, in both createDialog and
     * createPermissionDialog. setMessageCode has to run before showDialog(17), because the code is
     * read only when the dialog is built.
     */
    private static int messageCode;
    /**
     * Kept apart by setBleErrorCode. Dialog 62 shows the scan code and dialog 61 shows the other
     * BLE code.
     */
    private static int bleScanErrorCode;
    private static int bleErrorCode;
    /**
     * Title shared by the waiting dialogs 0 and 9. showWaitingDialog, showTimedWaitingDialog and
     * showCancelableWaitingDialog each write it just before their showDialog call.
     */
    private static CharSequence title;
    /**
     * Caller text for dialog 14 and alert text for dialog 15. updateDialogMessage reads this one
     * field for both dialogs, so whichever show method ran last decides the text.
     */
    private static String message;
    /**
     * Extra text shared by many dialogs. It is appended after a blank line in 8, 11, 50, 52 and
     * 67, used alone as the text of 4 and 48, and put after a space in 53 and 54. Writers are
     * showProvisionFailureDialog, showExtraMessageDialog, setExtraMessage and
     * setPermissionRequest. A null value adds nothing in the appending dialogs.
     */
    private static String extraMessage;
    /**
     * Title and text of the generic yes/no dialogs 34 to 42, written by showConfirmDialog.
     */
    private static String dialogTitle;
    private static String dialogMessage;
    /**
     * Counts that updateDialogMessage writes into the text of dialog 22. Both are set by
     * showRxNewMessageDialog before it rebuilds that dialog.
     */
    private static int unopenedCount;
    private static int newMessageCount;
    /**
     * Caller listeners for the yes and no buttons of dialogs 34 to 42. When one is null,
     * createAlertDialog gives that button no listener.
     */
    private static DialogInterface.OnClickListener positiveListener;
    private static DialogInterface.OnClickListener negativeListener;
    /**
     * Listener run when the cancelable waiting dialog 9 is cancelled, whether by back or by its
     * own Cancel button.
     */
    private static DialogInterface.OnCancelListener cancelListener;
    /**
     * Permissions passed to requestPermissions when the OK button of dialog 53 is pressed. They
     * are stored, with the request code below, by setPermissionRequest.
     */
    private static String[] permissions;
    private static int permissionRequestCode;
    /**
     * Id that createDialog or createAlertDialog last started building. Several paths reset it to
     * -1: a missing or finishing activity, an id with no case, id 18 with result 9, and
     * updateDialogMessage on a finishing activity. setCurrentDialogId also writes it directly.
     */
    private static int currentDialogId;

    public static int getCurrentDialogId() {
        return currentDialogId;
    }

    /**
     * Builds the dialog for an id from the static fields and the activity's current state. It
     * returns null for a missing or finishing activity, for an id with no case, for dialog 2 when
     * the call end needs no notice, and for id 18 with connection result 9. Most dialogs remove
     * themselves by id on OK and on cancel, so the next show builds a new one from fresh state.
     */
    public static Dialog createDialog(final MainActivity activity, int id) {
        Dialog dialog;

        // Without a live activity no dialog is built, and none is recorded as current.
        if (activity == null || activity.isFinishing()) {
            currentDialogId = -1;
            return null;
        }
        // Recorded before the switch, so getCurrentDialogId reflects the attempt while the dialog
        // is being built.
        currentDialogId = id;
        switch (id) {
        // Blocking waiting dialog. It is not cancelable, so it stays until something removes id 0,
        // for example the delayed removal that showTimedWaitingDialog posts.
        case 0: {
            ProgressDialog progress = new ProgressDialog(activity);
            progress.setCancelable(false);
            progress.setTitle(title);
            progress.setMessage(activity.getString(ResStrings.please_wait));
            progress.setIndeterminate(true);
            dialog = progress;
            break;
        }
        // Bad activation code notice. Its OK handler is empty: the button closes the dialog, but
        // the activity keeps id 1 cached until it is removed, which removeBenignDialogs does
        // outside passive mode.
        case 1: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitleRes(ResStrings.activation_failure);
            builder.withMessageRes(ResStrings.bad_activation_code);
            builder.withNeutralButtonRes(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog = builder.create();
            break;
        }
        case 2: {
            // Refreshes the call end info before reading the direction and the reason, so the
            // check below sees the call that just ended rather than an older one.
            activity.updateCallEndInfo();
            boolean mo = activity.isMobileOriginated();
            int reason = activity.getCallEndReason();
            // Stored before the check, so removeBenignDialogs can use the reason even when this
            // case builds nothing.
            lastCallEndReason = reason;
            // Only reasons that have a message get a call end dialog
            if (!mo && reason != 1 && reason != 6 && reason != 7 && reason != 8 && reason != 9 && reason != 12
                    && reason != 13 && reason != 10 && reason != 14 && reason != 11 && reason != 15 && reason != 16
                    && reason != 3 && reason != 4 && reason != 5 && reason != 17 && reason != 19 && reason != 20
                    && reason != 22 && reason != 23) {
                // Example: a terminating call ending with reason 2 or 18 returns null here, while
                // reason 6 or 23 builds the dialog. A mobile originated call passes whatever its
                // reason.
                return null;
            }
            // The unavailable text set here is only the starting text. updateDialogMessage
            // replaces it with a reason-specific message and decides whether the neutral Send
            // message button is visible.
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitleRes(ResStrings.alert);
            builder.withMessageRes(ResStrings.unavailable);
            // OK and cancel both clear the call-in-progress flag and the last called contacts.
            // Send message clears only the flag, leaving the contacts for sendMessageToLastCalled
            // to use.
            builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(2);
                    activity.setCallInProgress(false);
                    activity.setLastCalledContacts((ContactList.Entry[]) null);
                    activity.setLastCalledContact((ContactList.Entry) null);
                }
            });
            builder.withNeutralButtonRes(ResStrings.send_message, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(2);
                    activity.setCallInProgress(false);
                    activity.sendMessageToLastCalled();
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(2);
                    activity.setCallInProgress(false);
                    activity.setLastCalledContacts((ContactList.Entry[]) null);
                    activity.setLastCalledContact((ContactList.Entry) null);
                }
            });
            dialog = builder.create();
            break;
        }
        case 3: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitleRes(ResStrings.alert);
            // The message resource id is read from ListHelper2 when the dialog is built. Because
            // id 3 removes itself on OK and on cancel, the next show picks up a fresh result.
            builder.withMessageRes(ListHelper2.getResultStringId());
            builder.withNeutralButtonRes(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(3);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(3);
                }
            });
            dialog = builder.create();
            break;
        }
        // Provision failure. The text set here is replaced by extraMessage in updateDialogMessage.
        // OK and cancel both hand off to handleProvisionFailure, so the dialog cannot be left
        // without that handling.
        case 4: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitleRes(ResStrings.activation_failure);
            builder.withMessageRes(ResStrings.activation_failure);
            builder.withNeutralButtonRes(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.handleProvisionFailure();
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.handleProvisionFailure();
                }
            });
            dialog = builder.create();
            break;
        }
        // License failure has no way to continue: OK and cancel both call quit(true).
        case 5: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitleRes(ResStrings.license_failure);
            builder.withMessageRes(ResStrings.license_failure_msg);
            builder.withNeutralButtonRes(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.quit(true);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.quit(true);
                }
            });
            dialog = builder.create();
            break;
        }
        // The location settings dialog shared with createPermissionDialog. It is returned
        // directly, so the shared return at the end of this method is skipped.
        case 6:
            return createLocationSettingsDialog((ServiceBoundActivity) activity);
        case 7: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitleRes(ResStrings.alert);
            builder.withMessage(
                    String.format(activity.getString(ResStrings.reactivate_msg), activity.getString(ResStrings.app_name)));
            // The OK action comes from the activity. Cancel and back both call
            // clearDialogs(false).
            builder.withPositiveButton(ResStrings.ok, activity.getReactivateOkListener());
            builder.withNegativeButton(ResStrings.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.clearDialogs(false);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.clearDialogs(false);
                }
            });
            dialog = builder.create();
            break;
        }
        // Invalid software, error 2. It is not cancelable, so the user has to choose Update,
        // deactivate or quit. extraMessage is appended after a blank line when it is set.
        case 8: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitle(ErrorMessages.getErrorMessage(2));
            builder.setCancelable(false);
            builder.withMessage(ErrorMessages.describeError(2) + (extraMessage != null ? "\n\n" + extraMessage : ""));
            builder.withNeutralButtonRes(ResStrings.update, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the store listing for this package name. quit(true) sits in finally,
                    // so the app quits whether or not a store app handled the intent. A missing
                    // store is only logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName()));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Debugger.w("DH", "SOFTWARE_INVALID_DIALOG: No market" + e);
                    } finally {
                        activity.quit(true);
                    }
                }
            });
            builder.withPositiveButton(ResStrings.deactivate_menu, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.startProvisionActivity();
                }
            });
            builder.withNegativeButton(ResStrings.menu_quit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.quit(true);
                }
            });
            dialog = builder.create();
            break;
        }
        // Cancelable waiting dialog. Its Cancel button calls cancel() rather than dismiss(), so
        // cancelListener runs exactly as it does for back.
        case 9: {
            ProgressDialog progress = new ProgressDialog(activity);
            progress.setCancelable(true);
            progress.setTitle(title);
            progress.setMessage(activity.getString(ResStrings.please_wait));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(cancelListener);
            progress.setButton(activity.getString(ResStrings.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog = progress;
            break;
        }
        // Provision error 0. It is not cancelable. OK removes it and restarts provisioning, while
        // Email support opens the support mail without removing the dialog by id.
        case 11: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitle(ErrorMessages.getErrorMessage(0));
            builder.setCancelable(false);
            builder.withMessage(ErrorMessages.describeProvisionError(false, 0) + (extraMessage != null ? "\n\n" + extraMessage : ""));
            builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(11);
                    activity.startProvisionActivity();
                }
            });
            builder.withNeutralButtonRes(ResStrings.email_support, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.openEmailSupport();
                }
            });
            dialog = builder.create();
            break;
        }
        case 12: {
            // "notification" is the platform's notification service name. Notification 5 is
            // cancelled only together with stopping the missed call alert, which happens only when
            // an alert notifier exists. The dialog is removed either way.
            final NotificationManager notificationManager = (NotificationManager) activity.getSystemService("notification");
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitleRes(ResStrings.missed_call);
            builder.withNeutralButtonRes(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (activity.getAlertNotifier() != null) {
                        activity.getAlertNotifier().stopMissedCallAlert();
                        notificationManager.cancel(5);
                    }
                    activity.removeDialog(12);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (activity.getAlertNotifier() != null) {
                        activity.getAlertNotifier().stopMissedCallAlert();
                        notificationManager.cancel(5);
                    }
                    activity.removeDialog(12);
                }
            });
            dialog = builder.create();
            break;
        }
        // Error 29, shown with a single OK. OK and back both remove it, so the next show builds it
        // fresh.
        case 13: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitle(ErrorMessages.getErrorMessage(29));
            builder.withMessage(ErrorMessages.describeError(29));
            builder.withNeutralButtonRes(ResStrings.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(13);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(13);
                }
            });
            dialog = builder.create();
            break;
        }
        // updateDialogMessage fills in the caller text from the shared message field. Answer calls
        // onCallEnded(true), while Ignore and back both call resetAfterCancel.
        case 14: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withMessageRes(ResStrings.incoming_call);
            builder.withPositiveButton(ResStrings.answer, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.onCallEnded(true);
                }
            });
            builder.withNegativeButton(ResStrings.ignore, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.resetAfterCancel();
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.resetAfterCancel();
                }
            });
            dialog = builder.create();
            break;
        }
        case 15: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withMessageRes(ResStrings.alerting_user);
            builder.withNegativeButton(ResStrings.cancel_alert, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel alert and back both switch the current call session to mode 2 when a
                    // session exists. Neither path removes the dialog by id.
                    GroupItem session = activity.getCurrentCallSession();
                    if (session != null) {
                        session.setMode(2);
                    }
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    GroupItem session = activity.getCurrentCallSession();
                    if (session != null) {
                        session.setMode(2);
                    }
                }
            });
            dialog = builder.create();
            break;
        }
        // Error 1. It is not cancelable, and its only button first starts provisioning and then
        // quits. The button label is the quit string formatted with the app name.
        case 16: {
            String appName = activity.getString(ResStrings.app_name);
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitle(ErrorMessages.getErrorMessage(1));
            builder.setCancelable(false);
            builder.withMessage(ErrorMessages.describeError(1));
            builder.withNeutralButton(String.format(activity.getString(ResStrings.quit), appName),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startProvisionActivity();
                            activity.quit(true);
                        }
                    });
            dialog = builder.create();
            break;
        }
        case 17: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            // Title and text both come from messageCode at build time. Removing the dialog on
            // close lets a later setMessageCode and show display a different code.
            builder.withTitle(ErrorMessages.getErrorMessage(messageCode));
            builder.withMessage(ErrorMessages.describeError(messageCode));
            builder.withNeutralButtonRes(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(17);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(17);
                }
            });
            dialog = builder.create();
            break;
        }
        case 18: {
            // Connection result 9 produces no dialog and resets currentDialogId. Any other result
            // is turned into a status text and inserted into the map library message.
            final int errorCode = LocationChecker.takeConnectionResult();
            if (errorCode == 9) {
                currentDialogId = -1;
                return null;
            }

            final String strStatus = ErrorMessages.getPlayServicesMessage(errorCode);

            SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitleRes(ResStrings.alert);
            builder.withMessage(String.format(activity.getString(ResStrings.invalid_map_lib_msg), strStatus));
            builder.withNeutralButtonRes(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(18);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(18);
                }
            });
            dialog = builder.create();
            break;
        }
        case 21: {
            SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitleRes(ResStrings.alert);
            builder.withMessageRes(ResStrings.emergency_call_disabled);
            builder.withNeutralButtonRes(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(21);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(21);
                }
            });
            dialog = builder.create();
            break;
        }
        case 22: {
            SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitleRes(ResStrings.rx_new_message_title);
            builder.withMessageRes(ResStrings.new_message);
            builder.withNeutralButtonRes(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (activity.getAlertNotifier() != null) {
                        activity.getAlertNotifier().stopNewMessageAlert();
                    }
                    if (activity.getMessageNotifier() != null) {
                        activity.getMessageNotifier().clearNewMessageNotification();
                    }
                    // OK also switches to the messages tab before removing the dialog. Back only
                    // stops the alert and clears the notification.
                    activity.selectTab(MainTab.messagesTab.getOrdinal());
                    activity.removeDialog(22);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (activity.getAlertNotifier() != null) {
                        activity.getAlertNotifier().stopNewMessageAlert();
                    }
                    if (activity.getMessageNotifier() != null) {
                        activity.getMessageNotifier().clearNewMessageNotification();
                    }
                    activity.removeDialog(22);
                }
            });
            dialog = builder.create();
            break;
        }
        // Emergency call dialog that a tap cannot close. The shared guard is bound here to this
        // activity, then set as both the key listener and the cancel button's touch listener.
        case 23: {
            emergencyGuard.setActivity(activity);
            SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitleRes(ResStrings.emergency_call_active_title);
            builder.withMessageRes(ResStrings.emergency_call_active_message);
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Debugger.i("DH", "EME recording. can't cancel emergency call progress");
                    // Re-showing the dialog from its own cancel listener keeps it on screen after
                    // back.
                    activity.showDialog(23);
                }
            });
            builder.withKeyListener(emergencyGuard);
            // Its click listener does nothing. The touch listener attached after show consumes
            // every event, so only holding the button past the timeout has an effect.
            builder.withNegativeButton(ResStrings.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setTouchBlockedFlag(true);
            AlertDialog alert = builder.create();
            // AlertDialog builds its buttons when the dialog is created, which show does, so
            // getButton below would return null before this call.
            alert.show();
            // Cancelling requires holding the button, handled by the guard
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnTouchListener(emergencyGuard);
            dialog = alert;
            break;
        }
        // Non-cancelable progress for the recorded emergency call. The title is passed as a
        // resource id.
        case 24: {
            ProgressDialog progress = new ProgressDialog(activity);
            progress.setCancelable(false);
            progress.setTitle(ResStrings.emergency);
            progress.setMessage(activity.getString(ResStrings.emergency_call_record_completed_progress_msg));
            progress.setIndeterminate(true);
            dialog = progress;
            break;
        }
        // The text comes from updateDialogMessage using pendingBlockEntry. OK removes the dialog
        // before blocking, and also ends the call when pendingBlockFlag is set.
        case 25: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withMessageRes(ResStrings.block_calls);
            builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(25);
                    activity.blockCalls(pendingBlockEntry);
                    if (pendingBlockFlag) {
                        activity.endCall();
                    }
                }
            });
            builder.withNegativeButton(ResStrings.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(25);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(25);
                }
            });
            dialog = builder.create();
            break;
        }
        // End call confirmation. OK removes the dialog first and then ends the call; cancel and
        // back only remove it.
        case 26: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withMessageRes(ResStrings.confirmEndCall);
            builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(26);
                    activity.endCall();
                }
            });
            builder.withNegativeButton(ResStrings.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(26);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(26);
                }
            });
            dialog = builder.create();
            break;
        }
        // Sort dialog built with the activity's current display mode, so each build reflects the
        // mode at that moment.
        case 29:
            dialog = new SortOrderDialog(activity, activity, activity.getDisplayMode());
            break;
        case 30: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withMessageRes(ResStrings.missing_group);
            builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(30);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(30);
                }
            });
            dialog = builder.create();
            break;
        }
        // Reads contacts and contactsFlag from showContactsDialog together with the activity's
        // list manager and configuration.
        case 31:
            dialog = new CreateGroupDialog(activity, activity.getListManager(), contacts, contactsFlag, activity.getConfiguration());
            break;
        // Reads contact from showViewContactDialog.
        case 32:
            dialog = new ContactInfoDialog(activity, contact);
            break;
        // Error 48. It is not cancelable, and its one button restarts provisioning and then quits.
        case 33: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitle(ErrorMessages.getErrorMessage(48));
            builder.setCancelable(false);
            builder.withMessage(String.format(ErrorMessages.describeError(48)));
            builder.withNeutralButtonRes(ResStrings.menu_quit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.startProvisionActivity();
                    activity.quit(true);
                }
            });
            dialog = builder.create();
            break;
        }
        // The text is extraMessage alone. showExtraMessageDialog removes 48 before showing it, so
        // each call builds a new dialog with the new text.
        case 48: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withMessage(extraMessage);
            builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(48);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(48);
                }
            });
            dialog = builder.create();
            break;
        }
        // Same flow as id 11, for provision error 20.
        case 50: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitle(ErrorMessages.getErrorMessage(20));
            builder.setCancelable(false);
            builder.withMessage(ErrorMessages.describeProvisionError(false, 20) + (extraMessage != null ? "\n\n" + extraMessage : ""));
            builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(50);
                    activity.startProvisionActivity();
                }
            });
            builder.withNeutralButtonRes(ResStrings.email_support, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.openEmailSupport();
                }
            });
            dialog = builder.create();
            break;
        }
        // Same flow as id 11, for provision error 31.
        case 52: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitle(ErrorMessages.getErrorMessage(31));
            builder.setCancelable(false);
            builder.withMessage(ErrorMessages.describeProvisionError(false, 31) + (extraMessage != null ? "\n\n" + extraMessage : ""));
            builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(52);
                    activity.startProvisionActivity();
                }
            });
            builder.withNeutralButtonRes(ResStrings.email_support, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.openEmailSupport();
                }
            });
            dialog = builder.create();
            break;
        }
        // Notifications disabled notice, formatted with the app name. OK acknowledges and opens
        // the notification settings; back only acknowledges.
        case 56: {
            String text = String.format(activity.getString(ResStrings.notifications_disabled),
                    activity.getString(ResStrings.app_name));
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withMessage(text);
            builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(56);
                    activity.acknowledgeNotificationsDisabled();
                    NotificationSettings.open(activity, null);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(56);
                    activity.acknowledgeNotificationsDisabled();
                }
            });
            dialog = builder.create();
            break;
        }
        // Non-cancelable progress for the emergency call. It stays until removed elsewhere.
        case 58: {
            ProgressDialog progress = new ProgressDialog(activity);
            progress.setCancelable(false);
            progress.setTitle(ResStrings.emergency);
            progress.setMessage(activity.getString(ResStrings.amr_emergency_call_progress));
            progress.setIndeterminate(true);
            dialog = progress;
            break;
        }
        // Non-cancelable progress for emergency delivery, built the same way as 58 with a
        // different message.
        case 59: {
            ProgressDialog progress = new ProgressDialog(activity);
            progress.setCancelable(false);
            progress.setTitle(ResStrings.emergency);
            progress.setMessage(activity.getString(ResStrings.amr_emergency_call_delivery_progress));
            progress.setIndeterminate(true);
            dialog = progress;
            break;
        }
        case 60: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withMessageRes(ResStrings.missing_adhoc_contacts);
            builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(60);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(60);
                }
            });
            dialog = builder.create();
            break;
        }
        // Default callee error. The positive button clears the default callee, and cancel has an
        // empty handler, so it only closes the dialog.
        case 63: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitleRes(ResStrings.csm_error);
            builder.withMessageRes(ResStrings.csm_error_default_callee_resolution);
            builder.withPositiveButton(ResStrings.clear_default_callee, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.clearDefaultCallee();
                }
            });
            builder.withNegativeButton(ResStrings.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog = builder.create();
            break;
        }
        // Provisioning instructions, with the app name filled in twice. OK has no action beyond
        // closing.
        case 64: {
            String appName = activity.getString(ResStrings.app_name);
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitle(String.format(activity.getString(ResStrings.activate)));
            builder.withMessage(String.format(activity.getString(ResStrings.provision_instructions), appName, appName));
            builder.withNegativeButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog = builder.create();
            break;
        }
        // Duplicate group name notice. OK removes it by id; no cancel listener is set.
        case 65: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitleRes(ResStrings.duplicate_group_name);
            builder.withMessageRes(ResStrings.fail_duplicate_name);
            builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(65);
                }
            });
            dialog = builder.create();
            break;
        }
        // Consent denied. OK and back both remove the dialog and then kill the app.
        case 66: {
            String appName = activity.getString(ResStrings.app_name);
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitle(String.format(activity.getString(ResStrings.consent_title)));
            builder.withMessage(String.format(activity.getString(ResStrings.consent_denied_message), appName));
            builder.withNegativeButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(66);
                    activity.killApp();
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(66);
                    activity.killApp();
                }
            });
            dialog = builder.create();
            break;
        }
        // Error 58, with extraMessage after a blank line when it is set. Both ways of closing
        // remove the dialog.
        case 67: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitle(ErrorMessages.getErrorMessage(58));
            builder.withMessage(ErrorMessages.describeError(58) + (extraMessage != null ? "\n\n" + extraMessage : ""));
            builder.withNeutralButtonRes(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(67);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(67);
                }
            });
            dialog = builder.create();
            break;
        }
        // Ids with no case give null. These include the confirm ids 34 to 42, which
        // createAlertDialog builds, and 53 to 55, 61 and 62, which createPermissionDialog builds.
        default:
            currentDialogId = -1;
            return null;
        }

        return dialog;
    }

    /**
     * Stores the alert text and shows dialog 15. The text reaches the dialog only through
     * updateDialogMessage.
     */
    public static void showCancelAlertDialog(MainActivity activity, String message) {
        Debugger.i("DH", "show cancel alert dialog");

        if (activity == null || activity.isFinishing()) {
            return;
        }
        DialogHelper.message = message;
        activity.showDialog(15);
    }

    public static void showProvisionFailureDialog(MainActivity activity, int errorCode) {
        Debugger.i("DH", "Show provision failure dialog: code=" + errorCode);

        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Provision error text, then a blank line and the activity's provision details. Dialog 4
        // shows it through updateDialogMessage.
        DialogHelper.extraMessage = ErrorMessages.describeProvisionError(true, errorCode)
                + (activity != null ? "\n\n" + activity.getProvisionDetails() : "");
        activity.showDialog(4);
    }

    /**
     * Guarded by isActivityRunning rather than isFinishing, so nothing is shown unless the
     * activity reports itself running.
     */
    public static void showWaitingDialog(MainActivity activity, String message) {
        if (activity == null || !activity.isActivityRunning())
            return;

        title = message;
        activity.showDialog(0);
    }

    /**
     * Scans benignCallEndReasons for the reason and, on a match, removes the dialog whose id is
     * that same number. Example: reason 14 removes dialog 14, while reason 17 removes nothing.
     */
    private static void removeBenignCallEndReasonDialog(MainActivity activity, int reason) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        int[] reasons = benignCallEndReasons;
        Debugger.i("DH", "removeBenignCallEndReasonDialog: " + reason);

        for (int statusReason : reasons) {
            if (statusReason == reason) {
                activity.removeDialog(statusReason);
                return;
            }
        }
    }

    /**
     * Removing first discards any cached dialog 48, so the dialog built next carries the new
     * message.
     */
    public static void showExtraMessageDialog(MainActivity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        DialogHelper.extraMessage = message;
        activity.removeDialog(48);
        activity.showDialog(48);
    }

    public static void setMessageCode(int code) {
        messageCode = code;
    }

    /**
     * Builds dialogs for a BaseCallActivity from the same static fields as createDialog. Unlike
     * createDialog it never changes currentDialogId. Unknown ids and a missing or finishing
     * activity give null.
     */
    public static Dialog createPermissionDialog(final BaseCallActivity activity, int id) {
        Dialog dialog;

        if (activity == null || activity.isFinishing()) {
            return null;
        }

        switch (id) {
        case 6:
            return createLocationSettingsDialog((ServiceBoundActivity) activity);
        case 17: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitle(ErrorMessages.getErrorMessage(messageCode));
            builder.withMessage(ErrorMessages.describeError(messageCode));
            builder.withNeutralButtonRes(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(17);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(17);
                }
            });
            dialog = builder.create();
            break;
        }
        case 30: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withMessageRes(ResStrings.missing_group);
            builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(30);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(30);
                }
            });
            dialog = builder.create();
            break;
        }
        case 67: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitle(ErrorMessages.getErrorMessage(58));
            builder.withMessage(ErrorMessages.describeError(58) + (extraMessage != null ? "\n\n" + extraMessage : ""));
            builder.withNeutralButtonRes(ResStrings.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(67);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(67);
                }
            });
            dialog = builder.create();
            break;
        }
        // Permission rationale. Its text is extraMessage after a leading space. Its only button
        // removes the dialog and requests the permissions and code stored by setPermissionRequest,
        // passing false for both flags.
        case 53: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitleRes(ResStrings.permission_title);
            builder.withMessage((extraMessage != null ? " " + extraMessage : ""));
            builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Debugger.i("DH", "requestPermissions");
                    activity.removeDialog(53);
                    activity.requestPermissions(permissions, permissionRequestCode, false, false);
                }
            });
            dialog = builder.create();
            break;
        }
        // Permission denied. Its text is the denied text, a blank line, then extraMessage after a
        // space. OK removes the dialog and tells the activity.
        case 54: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitleRes(ResStrings.permission_denied_title);
            builder.withMessage(activity.getString(ResStrings.permission_denied_text) + "\n\n"
                    + (extraMessage != null ? " " + extraMessage : ""));
            builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(54);
                    activity.onPermissionDenied();
                }
            });
            dialog = builder.create();
            break;
        }
        // Error 18. OK and back both remove the dialog and then kill the app.
        case 55: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitle(ErrorMessages.getErrorMessage(18));
            builder.withMessage(ErrorMessages.describeError(18));
            builder.withNeutralButtonRes(ResStrings.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(55);
                    activity.killApp();
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(55);
                    activity.killApp();
                }
            });
            dialog = builder.create();
            break;
        }
        case 60: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withMessageRes(ResStrings.missing_adhoc_contacts);
            builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(60);
                }
            });
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(60);
                }
            });
            dialog = builder.create();
            break;
        }
        // 61 formats the non-scan BLE code and 62 the scan code, both set through setBleErrorCode.
        // Each is removed only by its OK button.
        case 61: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitleRes(ResStrings.ble_error);
            builder.withMessage(ErrorMessages.getBleErrorMessage(false, bleErrorCode));
            builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(61);
                }
            });
            dialog = builder.create();
            break;
        }
        case 62: {
            final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withTitleRes(ResStrings.ble_scan_error);
            builder.withMessage(ErrorMessages.getBleErrorMessage(true, bleScanErrorCode));
            builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.removeDialog(62);
                }
            });
            dialog = builder.create();
            break;
        }
        default:
            dialog = null;
            break;
        }

        return dialog;
    }

    /**
     * One yes/no dialog design shared by ids 34 to 42. Title, text and listeners come from
     * showConfirmDialog. Each supplied listener is wrapped to remove the dialog by id first; a
     * null listener leaves that button without one. Back only removes the dialog.
     */
    public static Dialog createAlertDialog(final AppCompatActivity activity, final int id) {
        Dialog dialog;

        if (activity == null || activity.isFinishing()) {
            currentDialogId = -1;
            return null;
        }
        currentDialogId = id;
        switch (id) {
        // Listing default first changes nothing: a switch matches its case labels whatever their
        // order.
        default:
            currentDialogId = -1;
            return null;
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42: {
            SupportDialog.Builder builder = new SupportDialog.Builder(activity);
            builder.withIcon(android.R.drawable.ic_dialog_alert);
            builder.withTitle(dialogTitle);
            builder.withMessage(dialogMessage);
            builder.withPositiveButton(
                    android.R.string.yes,
                    positiveListener != null ? new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.removeDialog(id);
                            positiveListener.onClick(dialog, which);
                        }
                    } : null);
            builder.withNegativeButton(
                    android.R.string.no,
                    negativeListener != null ? new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.removeDialog(id);
                            negativeListener.onClick(dialog, which);
                        }
                    } : null);
            builder.withCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.removeDialog(id);
                }
            });
            dialog = builder.create();
            break;
        }
        }

        return dialog;
    }

    /**
     * Rewrites the text of a dialog that createDialog already built for 2, 4, 14, 15, 22 or 25,
     * using the current activity and static state; other ids are left untouched. The dialog must
     * be the type built there, because it is cast to AlertDialog or, for id 2, to SupportDialog.
     */
    public static void updateDialogMessage(final MainActivity activity, int id, Dialog dialog) {
        // For a finishing activity the dialog is left as it is and currentDialogId is cleared.
        if (activity == null || activity.isFinishing()) {
            currentDialogId = -1;
            return;
        }
        switch (id) {
        case 2: {
            activity.updateCallEndInfo();
            boolean mo = activity.isMobileOriginated();
            // A mobile originated call starts with the contacts unavailable text, and a reason
            // matched below replaces it. For a terminating call msg stays null unless a reason
            // matches.
            String msg = null;

            if (mo) {
                msg = activity.getString(ResStrings.contacts_unavailable);
            }

            int callEndReason = activity.getCallEndReason();

            // Each reason maps to one string. Example: 10 and 14 both give the do-not-disturb
            // text, 23 joins a title and a body with a newline, and an unmatched reason such as 2
            // leaves msg unchanged.
            if (callEndReason == 1) {
                msg = activity.getString(ResStrings.no_resources);

            } else if (callEndReason == 6) {
                msg = activity.getString(ResStrings.busy);

            } else if (callEndReason == 7) {
                msg = activity.getString(ResStrings.list_not_synced);

            } else if (callEndReason == 8) {
                msg = activity.getString(ResStrings.group_full);

            } else if (callEndReason == 9) {
                msg = activity.getString(ResStrings.no_privs);

            } else if (callEndReason == 12) {
                msg = activity.getString(ResStrings.call_dropped);

            } else if (callEndReason == 13) {
                msg = activity.getString(ResStrings.crypto_error);

            } else if (callEndReason == 10 || callEndReason == 14) {
                msg = activity.getString(ResStrings.dnd_silent);

            } else if (callEndReason == 11) {
                msg = activity.getString(ResStrings.circuit_call);

            } else if (callEndReason == 15) {
                msg = activity.getString(ResStrings.user_reject);

            } else if (callEndReason == 16) {
                msg = activity.getString(ResStrings.no_answer);

            } else if (callEndReason == 3) {
                msg = activity.getString(ResStrings.unavailable);

            } else if (callEndReason == 4) {
                msg = activity.getString(ResStrings.signed_out);

            } else if (callEndReason == 5) {
                msg = activity.getString(ResStrings.not_responding);

            } else if (callEndReason == 17) {
                msg = activity.getString(ResStrings.override);

            } else if (callEndReason == 19) {
                msg = activity.getString(ResStrings.removed_from_group);

            } else if (callEndReason == 22) {
                msg = activity.getString(ResStrings.externalNetworkUnavailable);

            } else if (callEndReason == 23) {
                msg = activity.getString(ResStrings.cerListenOnlyTitle) + "\n"
                        + activity.getString(ResStrings.cerListenOnly);

            } else if (callEndReason == 20) {
                msg = activity.getString(ResStrings.callNotSupported);
            }

            Debugger.i("DH", "set call end text for reason " + callEndReason + " to: " + msg + ", mo=" + mo);

            // Changes happen only when there is text. The activity's end reason is set to -1
            // before the message is replaced.
            if (msg != null) {
                activity.setEndReason(-1);
                SupportDialog dialog1 = (SupportDialog) dialog;
                dialog1.setMessage(msg);

                // Send message is shown only for a mobile originated call while muted with
                // messaging enabled. Example: mobile originated but not muted gives false, so the
                // button is disabled and gone. When shown, its label and handler are set again
                // here.
                boolean enable = mo && activity.isMuted() && activity.isMessagingEnabled();
                dialog1.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(enable);
                dialog1.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(enable ? View.VISIBLE : View.GONE);
                if (enable) {
                    dialog1.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(ResStrings.send_message),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.removeDialog(2);
                                    activity.setCallInProgress(false);
                                    activity.sendMessageToLastCalled();
                                }
                            });
                }
            }
            break;
        }
        // Shows the provision failure text that showProvisionFailureDialog stored in extraMessage.
        case 4:
            ((AlertDialog) dialog).setMessage(extraMessage);
            break;
        // Joins the incoming text, the app name, the call-from text and the caller text from
        // message, separated by spaces.
        case 14:
            ((AlertDialog) dialog).setMessage(activity.getString(ResStrings.incoming) + " "
                    + activity.getResources().getString(ResStrings.app_name) + " "
                    + activity.getString(ResStrings.call_from) + " " + message);
            break;
        // The alerting label followed by the text that showCancelAlertDialog stored.
        case 15:
            ((AlertDialog) dialog).setMessage(activity.getString(ResStrings.alerting) + " " + message);
            break;
        // Example: 3 new and 5 unopened give the new label, a space and 3, a newline, then the
        // unopened label, a space and 5.
        case 22:
            ((AlertDialog) dialog)
                    .setMessage(activity.getString(ResStrings.rx_new_message_new) + " " + String.valueOf(newMessageCount)
                            + "\n" + activity.getString(ResStrings.rx_new_message_unopened) + " "
                            + String.valueOf(unopenedCount));
            break;
        // Names the pending entry as a group or a contact, then adds a period, a newline and the
        // continue prompt.
        case 25:
            ((AlertDialog) dialog)
                    .setMessage(activity.getString(ResStrings.confirm_block_calls) + " "
                            + (pendingBlockEntry instanceof GroupList.Entry ? NameFormatter
                                    .formatGroupName((GroupList.Entry) pendingBlockEntry) : NameFormatter
                                    .formatContactName((ContactList.Entry) pendingBlockEntry)) + ".\n"
                            + activity.getString(ResStrings.confirm_continue));
            break;
        }
    }

    /**
     * Shows the blocking waiting dialog and posts its removal on uiHandler after delayMillis; for
     * example, 2000 removes id 0 two seconds later. The removal targets id 0 itself, so a waiting
     * dialog shown again before the delay ends is removed too.
     */
    public static void showTimedWaitingDialog(final MainActivity activity, String message, long delayMillis) {
        if (activity == null || !activity.isActivityRunning()) {
            return;
        }

        title = message;
        activity.showDialog(0);
        activity.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(0);
            }
        }, delayMillis);
    }

    /**
     * Stores the cancel listener and title that dialog 9 reads, then shows it.
     */
    public static void showCancelableWaitingDialog(MainActivity activity, String message, DialogInterface.OnCancelListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        cancelListener = listener;
        title = message;
        // If dialog 9 is already cached, it keeps the listener and title it was built with,
        // because only a new build reads these fields.
        activity.showDialog(9);
    }

    public static void showIncomingCallDialog(MainActivity activity, String callerText) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        message = callerText;
        activity.showDialog(14);
    }

    public static void showEmergencyCallDisabledDialog(MainActivity activity) {
        Debugger.i("DH", "showEmergencyCallDisabledDialog");

        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.showDialog(21);
    }

    /**
     * Removing 22 first makes the dialog rebuild with the new counts. An IllegalArgumentException
     * from that removal is ignored so that the show still happens.
     */
    public static void showRxNewMessageDialog(MainActivity activity, int newMessages, int unopened) {
        Debugger.i("DH", "showRxNewMessageDialog: " + newMessages + ": " + unopened);

        if (activity == null || activity.isFinishing()) {
            return;
        }
        unopenedCount = unopened;
        newMessageCount = newMessages;
        try {
            activity.removeDialog(22);
        } catch (IllegalArgumentException e) {
            // Ignore
        }
        activity.showDialog(22);
    }

    /**
     * Stores the entry and flag that dialog 25 uses for its text and its OK action.
     */
    public static void showBlockCallsDialog(MainActivity activity, List.Entry entry, boolean flag) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        pendingBlockEntry = entry;
        pendingBlockFlag = flag;
        activity.showDialog(25);
    }

    /**
     * Accepts any Activity. It stores the text and listeners, then removes and shows the id, so a
     * dialog for that id is rebuilt with them. Only ids 34 to 42 have a case in createAlertDialog.
     */
    public static void showConfirmDialog(Activity activity, int id, String title, String message,
            DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        dialogTitle = title;
        dialogMessage = message;
        positiveListener = positive;
        negativeListener = negative;
        activity.removeDialog(id);
        activity.showDialog(id);
    }

    /**
     * Stores the list and merge flag for id 31 and forces a rebuild by removing it before showing.
     */
    public static void showContactsDialog(MainActivity activity, ContactList.Entry[] list, boolean merge) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        contacts = list;
        contactsFlag = merge;
        activity.removeDialog(31);
        activity.showDialog(31);
    }

    /**
     * Stores the entry for id 32 and forces a rebuild, so the dialog shows this entry rather than
     * the previous one.
     */
    public static void showViewContactDialog(Activity activity, ContactList.Entry entry) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        contact = entry;
        activity.removeDialog(32);
        activity.showDialog(32);
    }

    /**
     * Passive mode removes every id in allDialogIds. Otherwise it first drops the dialog matching
     * lastCallEndReason, then removes partialDialogIds except 2. Example: passiveMode false with
     * lastCallEndReason 12 removes dialog 12 and then the rest of the list.
     */
    public static void removeBenignDialogs(MainActivity activity, boolean passiveMode) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        int[] dialogIds = passiveMode ? allDialogIds : partialDialogIds;
        Debugger.i("DH", "removeBenignDialogs: " + passiveMode);

        if (!passiveMode) {
            removeBenignCallEndReasonDialog(activity, lastCallEndReason);
        }

        for (int id : dialogIds) {
            if (passiveMode || id != 2) {
                activity.removeDialog(id);
            }
        }
    }

    /**
     * Writes the shared extraMessage, which dialogs 8, 11, 48, 50, 52, 53, 54 and 67 read when
     * built and dialog 4 reads when refreshed.
     */
    public static void setExtraMessage(String message) {
        DialogHelper.extraMessage = message;
    }

    /**
     * scanErr chooses which of the two codes is set; the other keeps its earlier value.
     */
    public static void setBleErrorCode(boolean scanErr, int errorCode) {
        if (scanErr) {
            bleScanErrorCode = errorCode;
        } else {
            bleErrorCode = errorCode;
        }
    }

    public static void setCurrentDialogId(int id) {
        currentDialogId = id;
    }

    /**
     * Sets what dialog 53 needs; writing extraMessage also changes the text of other dialogs built
     * later.
     */
    public static void setPermissionRequest(String[] perms, String extraMsg, int code) {
        DialogHelper.extraMessage = extraMsg;
        permissionRequestCode = code;
        permissions = perms;
    }

    /**
     * Removes both permission dialogs; a null activity does nothing.
     */
    public static void clearPermissionDialogs(BaseCallActivity activity) {
        if (activity != null) {
            activity.removeDialog(53);
            activity.removeDialog(54);
        }
    }

    /**
     * Lets the user acknowledge emergency mode only by holding. A held hardware key is timed from
     * its first key-down, and a held cancel button schedules this task with the service's task
     * scheduler. When the hold reaches the timeout, expired acknowledges emergency mode on the
     * bound activity. One static instance serves dialog 23 and is rebound to the current activity
     * on each build.
     */
    private static final class EmergencyCallKeyGuard extends ExpirableTask implements DialogInterface.OnKeyListener, View.OnTouchListener {
        private MainActivity activity;
        /**
         * Time of the first key-down of the current hold, or 0 when no key hold is in progress.
         * The value 0 is the marker the key logic tests for.
         */
        private long lastPressTime = 0;

        /**
         * Cancels any pending timer for this task. It does so only when the
         * activity is bound to a service that has a timer manager; otherwise it is a no-op.
         */
        public void cancelPendingTimer(MainActivity activity) {
            if (activity != null && activity.isServiceConnected() && activity.getService() != null
                    && activity.getService().getTaskScheduler() != null) {
                activity.getService().getTaskScheduler().cancel(this);
            }
        }

        /**
         * Called on each build of dialog 23, so the timeout and expired() use the activity that is
         * showing it now.
         */
        public void setActivity(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Runs from the scheduler after a held touch, or directly from onKey after a held key.
         * Without a bound activity it only logs.
         */
        @Override
        public void expired() {
            Debugger.i("DH", "EME cancel emergency call: " + activity);
            if (activity != null) {
                activity.acknowledgeEmergencyMode(true);
            }
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            int action = event.getAction();
            Debugger.i("DH", "EME onKey: , " + keyCode + ", " + event);

            switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (keyCode == KeyEvent.KEYCODE_CAMERA && !DeviceModels.isCat() && !DeviceModels.isSurelink()) {
                    // camera key only counts on these devices
                    return false;
                }
                // A held key sends repeated ACTION_DOWN events. The first records the time, and a
                // later one past the timeout fires expired. Example: with a timeout of 3000, a
                // press at 0 and a repeat arriving at 3100 fire expired and clear the time, so a
                // key still held starts a new count.
                if (action == KeyEvent.ACTION_DOWN) {
                    if (lastPressTime == 0) {
                        lastPressTime = System.currentTimeMillis();
                    } else {
                        if (System.currentTimeMillis() - lastPressTime > getTimeoutMillis()) {
                            expired();
                            lastPressTime = 0;
                        }
                    }
                    // Down and up events of the listed keys are consumed, so the dialog does not
                    // act on them.
                    return true;
                } else if (action == KeyEvent.ACTION_UP) {
                    // Releasing the key clears the start time, so the next press begins a new hold
                    // instead of continuing this one.
                    lastPressTime = 0;
                    return true;
                }
                break;
            // On Surelink devices left is handed to the activity; elsewhere it falls through to
            // default and is not handled.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (DeviceModels.isSurelink()) {
                    return activity.dispatchKeyEvent(event);
                }
            default:
                break;
            }
            return false;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            Debugger.i("DH", "EME onTouch: " + v + ", " + event);

            // A first press schedules this task after the timeout and shows the button as pressed.
            // A press while it is already scheduled falls through to the release check.
            if (action == MotionEvent.ACTION_DOWN && activity != null && activity.getService() != null
                    && activity.getService().getTaskScheduler() != null) {
                if (!activity.getService().getTaskScheduler().isScheduled(this)) {
                    activity.getService().getTaskScheduler().schedule(this, getTimeoutMillis());
                    v.setPressed(true);
                    return true;
                }
            }

            // Lifting the finger cancels the pending task through cancelPendingTimer. If the timer
            // has already fired, expired() has already run and the cancel has no effect.
            if (action == MotionEvent.ACTION_UP) {
                cancelPendingTimer(activity);
                v.setPressed(false);
            }
            // Every touch is consumed, so the button's own click handling never runs.
            return true;
        }

        /**
         * The activity's configured delay, or 3000 ms when no activity is bound.
         */
        private long getTimeoutMillis() {
            return activity != null ? activity.getEmergencyCancelDelay() : 3000L;
        }
    }

    /**
     * Single guard shared by every emergency dialog. Its activity and lastPressTime carry over
     * between dialogs until setActivity or a key release changes them.
     */
    private static final EmergencyCallKeyGuard emergencyGuard = new EmergencyCallKeyGuard();

    /**
     * Presents user with option to enable Location settings.
     */
    private static AlertDialog createLocationSettingsDialog(final ServiceBoundActivity activity) {
        // Built for id 6 by both createDialog and createPermissionDialog, with the app name in its
        // message.
        final SupportDialog.Builder builder = new SupportDialog.Builder(activity);
        builder.withTitleRes(ResStrings.loc_settings);
        builder.withMessage(String.format(activity.getString(ResStrings.loc_settings_msg), activity.getString(ResStrings.app_name)));
        builder.withPositiveButton(ResStrings.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Tries the location source settings first, then the security settings if that
                // screen is missing, both with request code 10000. If neither screen exists
                // nothing happens.
                try {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivityForResult(intent, 10000);
                } catch (ActivityNotFoundException e) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                        activity.startActivityForResult(intent, 10000);
                    } catch (ActivityNotFoundException e1) {
                        // ignore, just don't find settings menu
                    }
                }
            }
        });
        builder.withNegativeButton(ResStrings.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel records BLE scan error code 5 and shows dialog 62, which formats that
                // code.
                setBleErrorCode(true, 5);
                activity.showDialog(62);
            }
        });
        // Back removes dialog 6, so the next show builds it again.
        builder.withCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                activity.removeDialog(6);
            }
        });
        return builder.create();
    }
}
