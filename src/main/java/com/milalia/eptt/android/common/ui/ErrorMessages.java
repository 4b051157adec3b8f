/*
 * Turns numeric error codes into user-facing text built from string resources fetched through one
 * statically held Context. setAppContext must run first; until it does, every public method
 * returns an empty string. describeProvisionError and describeError assemble multi-line reports
 * from getErrorMessage, getRemedy (with a generic remedy used when it yields null),
 * ErrorCode.getName and the code wrapped in prefix and suffix strings. getPlayServicesMessage and
 * getBleErrorMessage each map their own separate set of codes and call none of the other helpers.
 */
package com.milalia.eptt.android.common.ui;

import android.content.Context;

import com.milalia.eptt.core.common.ErrorCode;

public class ErrorMessages {

    /**
     * Shared by all methods and read on each call; it stays null until setAppContext runs, and
     * every public method checks it before resolving any string.
     */
    private static Context appContext;

    /**
     * Stores the reference as given, and every later call resolves its strings through it, so
     * calling again replaces the source for all later messages. Passing null returns the class to
     * its empty-string behaviour.
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Starts the report with a provisioning or configuration-update headline chosen by
     * provisionAction, then the error text in parentheses. For errCode 3 the result is the
     * headline, "(", the network timeout text and ")", a blank line, the network-check remedy, a
     * blank line, ErrorCode.getName(3), a newline, and finally the prefix, " 3" and the suffix.
     */
    public static String describeProvisionError(boolean provisionAction, int errCode) {
        if (appContext == null) {
            return "";
        }

        String remedy = getRemedy(errCode);
        // getRemedy gives null for codes it does not list, such as 33, which still has its own
        // message. The generic try-again remedy is used instead, so the report gets a real remedy
        // line rather than the text null.
        if (remedy == null) {
            remedy = appContext.getString(StringIds.remedyTryAgainOrContactSupport);
        }
        // Never null once a context is set: unlisted codes come back as the generic error text
        // followed by ":" and the code.
        String errDescribed = getErrorMessage(errCode);
        String errName = ErrorCode.getName(errCode);

        StringBuilder detail = new StringBuilder();
        detail.append(provisionAction ? appContext.getString(StringIds.provisionFailure2) : appContext.getString(StringIds.configUpdateFailure));
        detail.append("(");
        detail.append(errDescribed);
        detail.append(")\n\n");
        detail.append(remedy);
        detail.append("\n\n");
        detail.append(errName);
        detail.append("\n");
        // The prefix, a space, the raw number and the suffix form the last line, so the code stays
        // visible even when the name and message are generic.
        detail.append(appContext.getString(StringIds.code_prefix));
        detail.append(" ");
        detail.append(errCode);
        detail.append(appContext.getString(StringIds.code_suffix));

        return detail.toString();
    }

    /**
     * Builds the same report as describeProvisionError without the headline and parentheses:
     * message, blank line, remedy, blank line, name, then the code line.
     */
    public static String describeError(int errCode) {
        if (appContext == null) {
            return "";
        }

        String remedy = getRemedy(errCode);
        if (remedy == null) {
            remedy = appContext.getString(StringIds.remedyTryAgainOrContactSupport);
        }
        String errDescribed = getErrorMessage(errCode);
        String errName = ErrorCode.getName(errCode);

        StringBuilder detail = new StringBuilder();
        detail.append(errDescribed);
        detail.append("\n\n");
        detail.append(remedy);
        detail.append("\n\n");
        detail.append(errName);
        detail.append("\n");
        detail.append(appContext.getString(StringIds.code_prefix));
        detail.append(" ");
        detail.append(errCode);
        detail.append(appContext.getString(StringIds.code_suffix));

        return detail.toString();
    }

    /**
     * Returns null, not an empty string, for unlisted codes, so callers can tell an unmapped code
     * from a missing context. Several codes share one text; for example 3, 4 and 19 all get the
     * network-check remedy.
     */
    public static String getRemedy(int errCode) {
        if (appContext == null) {
            return "";
        }

        switch (errCode) {
            case 0:
                return appContext.getString(StringIds.errorAuthFailureRemedy);
            // Codes 26, 21, 56, 23 and 52 map explicitly to the same generic remedy that
            // describeError and describeProvisionError fall back to for unmapped codes.
            case 26:
                return appContext.getString(StringIds.remedyTryAgainOrContactSupport);
            case 31:
                return appContext.getString(StringIds.errorServerUntrustedRemedy);
            case 1:
                return appContext.getString(StringIds.errorServerBusyRemedy);
            case 19:
            case 3:
            case 4:
                return appContext.getString(StringIds.remedyCheckNetworkTryAgainContactSupport);
            case 2:
                return appContext.getString(StringIds.errorSoftwareInvalidRemedy);
            case 5:
                return appContext.getString(StringIds.errorFilesystemFullRemedy);
            case 21:
                return appContext.getString(StringIds.remedyTryAgainOrContactSupport);
            case 20:
                return appContext.getString(StringIds.errorUntrustedRemedy);
            case 22:
                return appContext.getString(StringIds.errorVpRequiredRemedy);
            case 48:
                return appContext.getString(StringIds.errorServerTooOldRemedy);
            case 56:
                return appContext.getString(StringIds.remedyTryAgainOrContactSupport);
            case 23:
                return appContext.getString(StringIds.remedyTryAgainOrContactSupport);
            // Codes 8, 9, 12, 29 and 37 share one remedy text although getErrorMessage gives each
            // of them a distinct message.
            case 8:
            case 9:
            case 12:
            case 29:
            case 37:
                return appContext.getString(StringIds.remedyResolveItselfOrContactSupport);
            case 39:
                return appContext.getString(StringIds.errorConfigUpdateFailureDeviceNotFoundRemedy);
            case 40:
                return appContext.getString(StringIds.errorConfigUpdateFailureDeviceNotTrustedRemedy);
            case 41:
                return appContext.getString(StringIds.errorConfigUpdateFailurePublicKeyRequiredRemedy);
            case 42:
                return appContext.getString(StringIds.errorConfigUpdateFailurePublicKeyMismatchRemedy);
            case 43:
                return appContext.getString(StringIds.errorConfigUpdateFailureAccessTokenRequiredRemedy);
            case 44:
                return appContext.getString(StringIds.errorConfigUpdateFailureAccessTokenInvalidRemedy);
            case 45:
                return appContext.getString(StringIds.errorConfigUpdateFailureUserNotFoundRemedy);
            case 46:
                return appContext.getString(StringIds.errorConfigUpdateFailureUniqueNameMissingRemedy);
            case 53:
                return appContext.getString(StringIds.errorServerCertificateNameMismatchRemedy);
            case 54:
                return appContext.getString(StringIds.errorServerCertificateExpiredRemedy);
            case 50:
                return appContext.getString(StringIds.errorConfigUpdateFailureSecurityRemedy);
            // Codes 55 and 51 share the SSL-handshake remedy, while getErrorMessage gives them
            // different messages.
            case 55:
            case 51:
                return appContext.getString(StringIds.errorConfigUpdateFailureSslHandshakeRemedy);
            case 10:
                return appContext.getString(StringIds.errorConfigUpdateFailureNoDataRemedy);
            case 52:
                return appContext.getString(StringIds.remedyTryAgainOrContactSupport);
            case 47:
                return appContext.getString(StringIds.errorProcessingDelayExceededRemedy);
            case 15:
                return appContext.getString(StringIds.errorOriginateAdhocCallFailureRemedy);
            case 16:
                return appContext.getString(StringIds.errorOriginateGroupCallFailureRemedy);
            case 35:
                return appContext.getString(StringIds.errorMaxCallLimitRemedy);
            case 11:
                return appContext.getString(StringIds.errorStartupFailureRemedy);
            case 49:
                return appContext.getString(StringIds.errorFeatureNotSupportedRemedy);
            // Each of these codes has its own message in getErrorMessage but shares the generic
            // try-again remedy here.
            case 13:
            case 14:
            case 28:
            case 34:
            case 36:
            case 38:
            case 58:
                return appContext.getString(StringIds.remedyTryAgainOrContactSupport);
            case 18:
                return appContext.getString(StringIds.errorFatalRemedy);
            case 57:
                return appContext.getString(StringIds.errorActivationCodeExpiredRemedy);
            default:
                return null;//error code does not map to remedy
        }
    }

    /**
     * Uses a code set separate from ErrorCode, so the same number means something different here
     * than in getErrorMessage. For example, 1 gives the service-missing text, not the busy-server
     * text. Every result gets a second line carrying the code.
     */
    public static String getPlayServicesMessage(int errorCode) {
        if (appContext == null) {
            return "";
        }

        String message;
        switch (errorCode) {
            case 0:
                message = appContext.getString(StringIds.success);
                break;
            case 1:
                message = appContext.getString(StringIds.service_missing);
                break;
            case 2:
                message = appContext.getString(StringIds.service_version_update_required);
                break;
            case 3:
                message = appContext.getString(StringIds.service_disabled);
                break;
            case 4:
                message = appContext.getString(StringIds.sign_in_required);
                break;
            case 5:
                message = appContext.getString(StringIds.invalid_account);
                break;
            case 6:
                message = appContext.getString(StringIds.resolution_required);
                break;
            case 7:
                message = appContext.getString(StringIds.network_error);
                break;
            case 8:
                message = appContext.getString(StringIds.internal_error);
                break;
            case 9:
                message = appContext.getString(StringIds.service_invalid);
                break;
            case 10:
                message = appContext.getString(StringIds.developer_error);
                break;
            case 11:
                message = appContext.getString(StringIds.license_check_failed);
                break;
            case 13:
                message = appContext.getString(StringIds.canceled);
                break;
            case 14:
                message = appContext.getString(StringIds.timeout);
                break;
            case 15:
                message = appContext.getString(StringIds.interrupted);
                break;
            case 16:
                message = appContext.getString(StringIds.api_unavailable);
                break;
            case 17:
                message = appContext.getString(StringIds.sign_in_failed);
                break;
            case 18:
                message = appContext.getString(StringIds.service_updating);
                break;
            case 19:
                message = appContext.getString(StringIds.service_missing_permission);
                break;
            case 20:
                message = appContext.getString(StringIds.restricted_profile);
                break;
            case 1500:
                message = appContext.getString(StringIds.drive_external_storage_required);
                break;
            // Reached for 12, for values above 20 other than 1500, and for negative codes; the
            // unknown text still carries the code on the next line.
            default:
                message = appContext.getString(StringIds.unknown);
        }

        // For 1500 this yields the drive storage text, a newline, then the prefix, a space, 1500
        // and the suffix. There is no name line, unlike the describe methods.
        return message + "\n" + appContext.getString(StringIds.code_prefix) + " " + errorCode + appContext.getString(StringIds.code_suffix);
    }

    /**
     * Switches on the ErrorCode number space, where each listed code returns its own resource.
     * Unlisted codes such as 6, 7 or 27 fall through to the generic line after the switch.
     */
    public static String getErrorMessage(int errCode) {
        if (appContext == null) {
            return "";
        }

        switch (errCode) {
            case 0:
                return appContext.getString(StringIds.errorAuthFailure);
            case 26:
                return appContext.getString(StringIds.errorServerAuthFailure);
            case 31:
                return appContext.getString(StringIds.errorServerUntrusted);
            case 1:
                return appContext.getString(StringIds.errorServerBusy);
            case 19:
                return appContext.getString(StringIds.errorNetworkOffline);
            case 3:
                return appContext.getString(StringIds.errorNetworkTimeout);
            case 4:
                return appContext.getString(StringIds.errorNetworkFailure);
            case 2:
                return appContext.getString(StringIds.errorSoftwareInvalid);
            case 48:
                return appContext.getString(StringIds.errorServerTooOld);
            case 5:
                return appContext.getString(StringIds.errorFilesystemFull);
            case 21:
                return appContext.getString(StringIds.errorKeyAgreeFailed);
            case 20:
                return appContext.getString(StringIds.errorUntrusted);
            case 22:
                return appContext.getString(StringIds.errorVpRequired);
            case 56:
                return appContext.getString(StringIds.errorVpInternalError);
            case 23:
                return appContext.getString(StringIds.errorSecurity);
            case 8:
                return appContext.getString(StringIds.errorConfigUpdateFailureBusy);
            case 9:
                return appContext.getString(StringIds.errorConfigUpdateFailureTimeout);
            case 38:
                return appContext.getString(StringIds.errorConfigUpdateFailureInternal);
            case 39:
                return appContext.getString(StringIds.errorConfigUpdateFailureDeviceNotFound);
            case 40:
                return appContext.getString(StringIds.errorConfigUpdateFailureDeviceNotTrusted);
            case 41:
                return appContext.getString(StringIds.errorConfigUpdateFailurePublicKeyRequired);
            case 42:
                return appContext.getString(StringIds.errorConfigUpdateFailurePublicKeyMismatch);
            case 43:
                return appContext.getString(StringIds.errorConfigUpdateFailureAccessTokenRequired);
            case 44:
                return appContext.getString(StringIds.errorConfigUpdateFailureAccessTokenInvalid);
            case 45:
                return appContext.getString(StringIds.errorConfigUpdateFailureUserNotFound);
            case 46:
                return appContext.getString(StringIds.errorConfigUpdateFailureUniqueNameMissing);
            case 53:
                return appContext.getString(StringIds.errorServerCertificateNameMismatch);
            case 54:
                return appContext.getString(StringIds.errorServerCertificateExpired);
            case 50:
                return appContext.getString(StringIds.errorConfigUpdateFailureSecurity);
            case 55:
                return appContext.getString(StringIds.errorServerCertificateBad);
            case 51:
                return appContext.getString(StringIds.errorConfigUpdateFailureSslHandshake);
            case 10:
                return appContext.getString(StringIds.errorConfigUpdateFailureNoData);
            case 52:
                return appContext.getString(StringIds.errorConfigUpdateFailureGeneral);
            case 47:
                return appContext.getString(StringIds.errorProcessingDelayExceeded);
            case 15:
                return appContext.getString(StringIds.errorOriginateAdhocCallFailure);
            case 16:
                return appContext.getString(StringIds.errorOriginateGroupCallFailure);
            case 35:
                return appContext.getString(StringIds.errorMaxCallLimit);
            case 11:
                return appContext.getString(StringIds.errorStartupFailure);
            case 49:
                return appContext.getString(StringIds.errorFeatureNotSupported);
            case 29:
                return appContext.getString(StringIds.errorSetEntryDndFailue);
            case 28:
                return appContext.getString(StringIds.errorAnswerCallFailure);
            case 33:
                return appContext.getString(StringIds.errorOperationNotAllowed);
            case 12:
                return appContext.getString(StringIds.errorUpdateServiceStateFailure);
            case 13:
                return appContext.getString(StringIds.errorUpdatePresenceFailure);
            case 14:
                return appContext.getString(StringIds.errorGetGroupMemberPresenceFailure);
            case 34:
                return appContext.getString(StringIds.errorLocationManagementFailure);
            case 37:
                return appContext.getString(StringIds.errorListSyncFailure);
            case 36:
                return appContext.getString(StringIds.errorCallInvalid);
            case 18:
                return appContext.getString(StringIds.errorFatal);
            case 57:
                return appContext.getString(StringIds.errorActivationCodeExpired);
            case 58:
                return appContext.getString(StringIds.errorEmailSupportFailure);
            default:
                break;
        }

        // For errCode 27 this gives the generic error text followed by ":27" with no space, so the
        // result is never null or empty once a context is set.
        return appContext.getString(StringIds.error) + ":" + errCode;
    }

    /**
     * Maps a BLE error code to a message; unmapped codes give the scan error text when scanning,
     * otherwise the generic BLE error text with the code.
     */
    public static String getBleErrorMessage(boolean scanning, int errorCode) {
        if (appContext != null) {
            switch (errorCode) {
                case 1:
                    return appContext.getString(StringIds.ble_error_connect_timeout);
                case 2:
                    return appContext.getString(StringIds.ble_error_connect_failure);
                case 3:
                    return appContext.getString(StringIds.ble_error_save_failure);
                case 4:
                    return appContext.getString(StringIds.ble_error_disabled);
                case 5:
                    return appContext.getString(StringIds.ble_error_location_disabled);
                default:
                    // The scanning flag only matters for codes outside 1 to 5. Code 6 while
                    // scanning yields the scan error text without the number; otherwise it yields
                    // the generic BLE text plus ":6".
                    if (scanning) {
                        return appContext.getString(StringIds.ble_scan_error);
                    }
                    return appContext.getString(StringIds.ble_error) + ":" + errorCode;
            }
        }

        // Reached only when no context has been set, matching the empty-string result of the other
        // methods.
        return "";
    }

}
