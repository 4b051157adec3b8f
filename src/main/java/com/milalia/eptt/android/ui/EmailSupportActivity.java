/*
 * Collects a phone number, an email address and a message, then packs them with device, version
 * and service-state details into one text block and hands it to the core service through setOption
 * before closing. Binding to CoreService starts on resume. Once the service connects, the screen
 * asks for the phone-state permission, fills the phone number from the service's user id, opens
 * the Google account picker to prefill the email, and sets a length filter on the message field
 * that depends on the configured encoding. Sending rebinds first if needed. Finish, pause, stop
 * and destroy all unbind, so the inherited bound and service fields are shared across these
 * callbacks, and guard flags keep prompts from repeating on each rebind.
 */
package com.milalia.eptt.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.AccountPicker;
import com.milalia.eptt.android.common.permission.PermissionHelper;
import com.milalia.eptt.android.common.ui.IdMapperHolder;
import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.language.LanguageHelper;

import app.ids.ColorResources;
import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailSupportActivity extends BaseCallActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult checks to pick out the account picker's result.
     */
    private static final int EMAIL_REQUEST = 1;

    /**
     * Request code sent with the phone-state permission request; onRequestPermissionsResult resets
     * phoneNumberLoaded only for this code and only when every permission was granted.
     */
    private static final int PERMISSIONS_REQUEST = 10;

    private EditText phoneNumberInput;
    private EditText emailAddressInput;
    private EditText messageBodyInput;

    /**
     * Whether the phone number field was filled in from the service.
     */
    private boolean phoneNumberLoaded;

    /**
     * Screen pop-up guards.
     */
    private boolean accountPickerShown;
    /**
     * Set when any permission result arrives, granted or denied, so requestContactInfo stops
     * asking again for the rest of this activity instance.
     */
    private boolean permissionResultReceived;

    /**
     * Created with the looper of the thread that builds the activity; used to run binding after
     * the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Posted from onResume when not bound. It installs a connect listener that runs contact and
     * filter setup, then starts the bind; bindAndSendMessage later replaces that listener with its
     * own.
     */
    final Runnable bindRunnable = new Runnable() {
        @Override
        public void run() {
            connectionListener = new ServiceBoundActivity.ConnectionListener() {
                @Override
                public void onConnected() {
					setupContactInfoAndFilters();
                }
            };
            final Intent serviceIntent = new Intent(EmailSupportActivity.this, CoreService.class);
            // BIND_AUTO_CREATE starts CoreService if it is not already running.
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
    };

    /**
     * Set when the core service was unbound while waiting to send a message.
     */
    private boolean coreServiceUnbound = false;

    /**
     * Unbinds from the core service if currently bound.
     */
    private void unbindCoreService() {
        // The guard keeps unbindService from running twice when finish, onPause, onStop and
        // onDestroy fire for the same exit. Clearing service and bound lets onResume and
        // bindAndSendMessage see that a new bind is needed.
        if (bound) {
            Debugger.i("ESA", "Unbind from core service");
            unbindService(serviceConnection);
            service = null;
            bound = false;
        }
    }

    /**
     * Runs from the connect callback, so service is set here.
     */
    private void setupContactInfoAndFilters() {
        requestContactInfo();

        // Limit the message length for the configured encoding;
        // UTF-8 is limited by bytes, other encodings by characters.
        String encoding = null;
        // With no configuration the encoding stays null, which takes the non-UTF-8 branch below.
        if (service.getConfiguration()!=null) {
            encoding = service.getConfiguration().encoding;
        }


        // Any encoding other than "utf8" in any case, null included, gets a character-count
        // LengthFilter plus the Latin-1 filter. "utf8" gets a byte-length filter, so multibyte
        // characters count by their encoded size against the limit from LanguageHelper.
        if ( !"utf8".equalsIgnoreCase(encoding)) {
            messageBodyInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(LanguageHelper.getMessageTextByteMaxLimit(encoding)),
                                                            UiHelpers.latin1NameFilter });
        } else {
            messageBodyInput.setFilters(new InputFilter[] { new Utf8ByteLengthFilter(LanguageHelper.getMessageTextByteMaxLimit(encoding)) });
        }

    }

    private void requestContactInfo() {
        Debugger.w("ESA", "initContactInfo: " + permissionResultReceived);

        // The request is repeated on each connect only until some result arrives.
        if (!permissionResultReceived) {
            requestPermissions(new String[] { "android.permission.READ_PHONE_STATE" }, PERMISSIONS_REQUEST, true, false);
        }

        // Each resume rebinds and comes back here, so once a grant clears phoneNumberLoaded, a
        // later connect fills the field from the service's user id.
        if (!phoneNumberLoaded && PermissionHelper.checkPermission(this, "android.permission.READ_PHONE_STATE")) {
            phoneNumberInput.setText(service.getUserId());
            phoneNumberLoaded = true;
        }

        // The flag is set before launching, so the picker opens at most once per activity
        // instance, even when the launch throws.
        if (!accountPickerShown) {
            accountPickerShown = true;
            try {
                // Limits the picker to "com.google" accounts; the chosen name comes back in
                // onActivityResult under "authAccount".
                final Intent pickerIntent = AccountPicker.newChooseAccountIntent(null,
                                null,
                                new String[] { "com.google" },
                                false,
                                null,
                                null,
                                null,
                                null);
                startActivityForResult(pickerIntent, EMAIL_REQUEST);
            } catch (final ActivityNotFoundException ex) {
                // When no picker activity exists, the email field is left for the user to type.
                Debugger.e("ESA", "Failed to request email address", ex);
            }
        }
    }

    /**
     * When already bound, the message is sent at once. Otherwise binding is posted through the
     * handler and the message is sent from the connect callback.
     */
    private void bindAndSendMessage() {
        if (bound) {
            Debugger.i("ESA", "Send message already bound");
            sendMessage();
        } else {
            Debugger.i("ESA", "bind, then send message");
			handler.post(new Runnable() {
				public void run() {
					// Replaces the listener set by bindRunnable, so this connect sends the message
					// instead of rerunning contact setup.
					connectionListener = new ServiceBoundActivity.ConnectionListener() {
						@Override
						public void onConnected() {
							Debugger.i("ESA", "onBind for SendMessage");
							coreServiceUnbound = false;
							sendMessage();
						}
					};
					// If the service disconnects before sending, coreServiceUnbound makes
					// sendMessage skip setOption while still showing its toast and finishing.
					disconnectListener = new ServiceBoundActivity.DisconnectListener() {
						@Override
						public void onDisconnected() {
							Debugger.i("ESA", "onUnbind for SendMessage");
							coreServiceUnbound = true;
						}
					};
					Debugger.i("ESA", "Bind to core service for send message");
					final Intent serviceIntent = new Intent(EmailSupportActivity.this, CoreService.class);
					bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
				}
			});
		}
	}

    /**
     * An invalid email shows a toast and returns with the screen still open. Otherwise the subject
     * and body are built, passed to the service and the activity finishes.
     */
    private void sendMessage() {
        Debugger.i("ESA", "send message: " + service);
        final Configuration config = getConfiguration();
        final String emailAddressStr = emailAddressInput.getText().toString();

        Debugger.s("ESA", "emailAddressStr: " +  emailAddressStr);
        if (!isValidEmailAddress(emailAddressStr)) {
            Debugger.s("ESA", "send message: Skip invalid email address: " + emailAddressStr);
            showToast(this, ResStrings.invalid_email_address);
            return;
        }

        // A missing username, or an empty phone field, becomes "N/A" in the subject and body.
        String username = getUsername();
        if (username == null) {
            username = "N/A";
        }

        String phoneNumberStr = "N/A";
        final String phoneNumber =  phoneNumberInput.getText().toString();
        if (phoneNumber != null && phoneNumber.length() > 0) {
            phoneNumberStr = phoneNumber;
        }

        // A null configuration is only logged here; buildEmailPostfix then uses its unconfigured
        // form.
        if (config==null) {
            Debugger.i("ESA", "config is null");
        }

        final String debugSubjectFormat = getString(IdMapperHolder.mapToExternal(ResStrings.debug_subject));
        // The subject is the localized debug_subject format applied to the app name, plus the
        // postfix. For example, configured username "u1" and username "x" add "u1@x".
        final String messageSubject = String.format(debugSubjectFormat, getString(IdMapperHolder.mapToExternal(ResStrings.app_name))) + buildEmailPostfix(config, username, phoneNumberStr);
        final ServiceStates states = getServiceStates();
        // Each line has the form "Key: value". A service-state flag reads "Yes" only when it
        // equals 1, "No" for any other value, and "null" when no states are available.
        final String messageBody = new StringBuilder()
                .append("Subject: " + messageSubject)
                .append("\n")
                .append("PhoneNumber: " + phoneNumberStr)
                .append("\n")
                .append("productName: " + getString(ResStrings.app_name))
                .append("\n")
                .append("OSVersion: " + android.os.Build.VERSION.RELEASE)
                .append(" (" + android.os.Build.VERSION.SDK_INT + ")")
                .append("\n")
                .append("Hardware: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
                .append("\n")
                .append("Client Version: " + getClientVersion())
                .append("\n")
                .append("SDK Version: " + getSdkVersion())
                .append("\n")
                .append("Core Version: " + getCoreVersion())
                .append("\n")
                .append("ServiceStates: ")
                .append("DnD:" + (states!=null ? (states.dnd==1 ? "Yes" : "No") : "null"))
                .append(", Silent:" + (states!=null ? (states.silent==1 ? "Yes" : "No") : "null"))
                .append(", Location:" + (states!=null ? (states.location==1 ? "Yes" : "No") : "null"))
                .append(", DutyMode:" + (states!=null ? (states.dutyMode==1 ? "Yes" : "No") : "null"))
                .append("\n")
                .append("Location Providers Allowed: " + getLocationProvidersAllowed())
                .append("\n")
                .append("Location Providers All: " + getLocationProviders())
                .append("\n")
                .append("Message: " + this.messageBodyInput.getText())
                .append("\n")
                .toString();

        // With no service, or after a disconnect, the text is not passed on, yet the sending toast
        // still shows.
        if (this.service != null && !coreServiceUnbound) {
            this.service.setOption(messageBody, true);
        }
        showToast(this, ResStrings.sending_msg);

        // finish also unbinds from the core service.
        finish();

    }

    private boolean isValidEmailAddress(final String emailString) {
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        if (emailString == null) {
            return false;
        } else {
            // matches() requires the whole string to fit Patterns.EMAIL_ADDRESS, so an empty
            // string or an address with extra text around it fails.
            final Matcher matcher = emailPattern.matcher(emailString);
            return matcher.matches();
        }
    }

    /**
     * Overridden so that every path that closes the screen unbinds first.
     */
    @Override
    public void finish() {
        Debugger.i("ESA", "finish");
        unbindCoreService();
        super.finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the account picker's result is handled here; a cancelled pick leaves the field as
        // it is.
        if (requestCode != EMAIL_REQUEST) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            final String emailAddress = intent.getStringExtra("authAccount");
            emailAddressInput.setText(emailAddress);
        }
    }

    @Override
    public void onBackPressed() {
        Debugger.i("ESA", "back");
        showToast(this, ResStrings.cancelled_msg);
        finish();
    }

    /**
     * The send and cancel buttons share this listener and are told apart by view id.
     */
    @Override
    public void onClick(final View v) {
        Debugger.i("ESA", "onClick");
        final int id = v.getId();
        if (id == ViewIds.CancelMessage) {
            Debugger.i("ESA", "CancelMessage");
            showToast(this, ResStrings.cancelled_msg);
            finish();
        } else if (id == ViewIds.SendMessage) {
            Debugger.i("ESA", "SendMessage");
            bindAndSendMessage();
        }
    }

    /**
     * Lays out the screen, wires both buttons and caches the three input fields; binding waits for
     * onResume.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Debugger.i("ESA", "onCreate");
        super.onCreate(savedInstanceState);
        finishOnHomeUp = true;
        setContentView(LayoutIds.send_debug);
        setTitleWithUpIcon(this.getString(ResStrings.email_support));

        final Button send = (Button) findViewById(ViewIds.SendMessage);
        send.setOnClickListener(this);
        if (BaseCallActivity.hasEndKey) {
            send.setTextColor(getResources().getColorStateList(ColorResources.sswkp_button_color));
        }

        final Button cancel = (Button) findViewById(ViewIds.CancelMessage);
        cancel.setOnClickListener(this);
        if (BaseCallActivity.hasEndKey) {
            cancel.setTextColor(getResources().getColorStateList(ColorResources.sswkp_button_color));
        }

        phoneNumberInput = (EditText) findViewById(ViewIds.PhoneNumber);
        emailAddressInput = (EditText) findViewById(ViewIds.EmailAddress);
        messageBodyInput = (EditText) findViewById(ViewIds.MessageContent);

    }


    /**
     * Permission dialog ids are built by DialogHelper; any other id falls back to the base class.
     */
    @Override
    public Dialog onCreateDialog(final int id) {
        Debugger.w("ESA", "onCreateDialog: " + id);
        final Dialog dialog = DialogHelper.createPermissionDialog(this, id);
        return dialog != null ? dialog : super.onCreateDialog(id);
    };

    /**
     * Unbinding here as well covers a destroy that reaches this point while still bound.
     */
    @Override
    public void onDestroy() {
        Debugger.i("ESA", "onDestroy");
        unbindCoreService();
        super.onDestroy();
    }

    /**
     * Unbinding on pause means each return to the screen binds again in onResume, which reruns
     * contact setup.
     */
    @Override
    public void onPause() {
        Debugger.i("ESA", "onPause");
        unbindCoreService();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Results from any request code set permissionResultReceived, but only PERMISSIONS_REQUEST
        // with every permission granted resets phoneNumberLoaded.
        final boolean granted = PermissionHelper.allGranted(grantResults);
        permissionResultReceived = true;
        Debugger.w("ESA", "onRequestPermissionsResult: " + requestCode + ", " + permissions.length + ", " + grantResults.length + ", " + granted);
        for (int i=0; i<grantResults.length; ++i) {
            Debugger.w("ESA", "onRequestPermissionsResult: p: " + permissions[i] + ", " + ( grantResults.length > 0 ? grantResults[i] : "null" ));
        }

        if (requestCode == PERMISSIONS_REQUEST && granted) {
            phoneNumberLoaded = false;
        }

        // The denial UI appears only when something was refused and getAskablePermissions returns
        // a non-empty array.
        final String[] askablePermissions = getAskablePermissions(permissions, this);
        final boolean showPermissionDenied = askablePermissions == null || askablePermissions.length <= 0;
        Debugger.w("ESA", "onRequestPermissionsResult: showPermissionDenied: " + granted + ", " + showPermissionDenied);

        if (!granted && !showPermissionDenied) {
            showPermissionDenied(requestCode, permissions, grantResults);
            phoneNumberLoaded = false;
        }

    }

    /**
     * Restores the three fields from the HTML saved in onSaveInstanceState. The email is trimmed
     * to drop whitespace, such as trailing newlines, that the HTML round trip can add.
     */
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        Debugger.i("ESA", "onRestoreInstanceState: " + savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            String str;

    		str = savedInstanceState.getString("phoneNumber");
    		if (str != null) {
    			phoneNumberInput.setText(Html.fromHtml(str));
    		}

    		str = savedInstanceState.getString("emailAddress");
    		if (str != null) {
    			emailAddressInput.setText(Html.fromHtml(str).toString().trim());
    		}

    		str = savedInstanceState.getString("messageBody");
    		if (str != null) {
    			messageBodyInput.setText(Html.fromHtml(str));
    		}
        }
    }

    /**
     * Binding is posted rather than run inline, and is skipped when already bound.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!bound) {
            handler.post(bindRunnable);
        }
    }

    /**
     * Saves the field text as HTML so that its spans survive recreation; fields that are not yet
     * set up are skipped.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Debugger.i("ESA", "ima save stuff");

        if (phoneNumberInput != null) {
        	outState.putString("phoneNumber", Html.toHtml(phoneNumberInput.getText()));
        }

        if (emailAddressInput != null) {
        	outState.putString("emailAddress", Html.toHtml(emailAddressInput.getText()));
        }

        if (messageBodyInput != null) {
        	outState.putString("messageBody", Html.toHtml(messageBodyInput.getText()));
        }
    }

    @Override
    public void onStop() {
        Debugger.i("ESA", "onStop");
        // gets called when activity is no longer visible
        unbindCoreService();
        super.onStop();
    }

    /**
     * Returns "<configured username>@<username>" when a configuration exists, and otherwise
     * "Unconfigured: Phone Number: <phone>".
     */
    private String buildEmailPostfix(final Configuration configuration, final String username, final String phoneNumber) {
        String str = "";
        if (configuration != null) {
            str += configuration.username + "@" + username;
        } else {
            str += "Unconfigured: Phone Number: " + phoneNumber;
        }
        Debugger.s("ESA", "postFix=" + str);
        return str;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Always returns true, so the menu is shown as it is with no changes.
        return true;
    }

}
