/*
 * Dialog that collects a group name and a personal or member choice, then asks the
 * ListManagementProxy to create that group from the given contacts. The constructor wires the
 * views and picks the name input rules from the configuration's encoding. On submit, onClick
 * validates the name and either shows a toast and creates nothing, or creates the group, clears
 * the host's contact selection and closes.
 */
package com.milalia.eptt.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.service.ListManagementProxy;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.jcommon.language.LanguageHelper;

import app.ids.ColorResources;
import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

public class CreateGroupDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private ListManagementProxy groupCallback;
    private Toast toast;
    private RadioButton personalRadio;
    private RadioButton memberRadio;
    private EditText nameEdit;
    private Button submitButton;
    private Button cancelButton;
    /**
     * Contacts handed to the new group; when null, the host's selection is left alone.
     */
    private ContactList.Entry[] contacts;

    public CreateGroupDialog(Context context, ListManagementProxy groupCallback,
                             ContactList.Entry[] contacts, boolean demoMode, Configuration configuration) {
        super(context);
        setContentView(LayoutIds.create_group);
        setTitle(ResStrings.create_group);
        this.context = context;
        this.groupCallback = groupCallback;
        this.contacts = contacts;

        submitButton = (Button) findViewById(ViewIds.CreateSubmit);
        submitButton.setOnClickListener(this);
        // Extended rugged devices get a dedicated color state list for the button text.
        if (DeviceModels.isExtendedRugged()) {
            submitButton.setTextColor(context.getResources().getColorStateList(ColorResources.sswkp_button_color));
        }
        cancelButton = (Button) findViewById(ViewIds.CreateCancel);
        cancelButton.setOnClickListener(this);
        if (DeviceModels.isExtendedRugged()) {
            cancelButton.setTextColor(context.getResources().getColorStateList(ColorResources.sswkp_button_color));
        }
        nameEdit = (EditText) findViewById(ViewIds.CreateName);
        // In utf8 mode, setFilters below replaces this 16-character filter with the byte-length
        // and name filters.
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        personalRadio = (RadioButton) findViewById(ViewIds.CreatePersonal);
        memberRadio = (RadioButton) findViewById(ViewIds.CreateMember);

        nameEdit = (EditText) findViewById(ViewIds.CreateName);
        if (DeviceModels.requiresTextInputType()) {
            nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        final String encoding = configuration != null ? configuration.encoding : null;
        // Any encoding other than utf8, including a missing configuration, restricts typing
        // through a key listener. utf8 instead caps the UTF-8 byte length at
        // LanguageHelper.getGroupLenMax() and filters characters.
        if (!"utf8".equalsIgnoreCase(encoding)) {
            nameEdit.setKeyListener(UiHelpers.validUserInputListener);
        } else {
            nameEdit.setFilters(new InputFilter[]{
                    new Utf8ByteLengthFilter(LanguageHelper.getGroupLenMax()),
                    UiHelpers.utf8NameFilter
            });
        }
    }

    @Override
    public void onClick(View view) {
        boolean submit;

        // Only the submit and cancel buttons are expected; any other view id throws.
        int id = view.getId();
        if (id == ViewIds.CreateSubmit) {
            submit = true;
        } else if (id == ViewIds.CreateCancel) {
            submit = false;
        } else {
            throw new RuntimeException("Unknow button ID");
        }

        if (submit) {
            String groupName = nameEdit.getText().toString();

            if (groupName.equals("")) {
                toast = Toast.makeText(context, ResStrings.fail_create_group_no_name, Toast.LENGTH_SHORT);
                toast.show();
            } else if (groupName.getBytes().length > LanguageHelper.getGroupNameByteMaxLimit()) {
                toast = Toast.makeText(context, ResStrings.group_name_too_long, Toast.LENGTH_SHORT);
                toast.show();
            } else if (groupCallback != null) {
                // With neither radio checked, nothing is created, yet the selection is still
                // cleared and the dialog dismissed.
                if (personalRadio.isChecked())
                    groupCallback.createPersonalGroup(groupName, contacts);
                else if (memberRadio.isChecked())
                    groupCallback.createMemberGroup(groupName, contacts);
                // The cast requires the dialog's context to be a MainActivity.
                if (contacts != null) ((MainActivity) context).clearContactsSelection(); // the group has them now
                dismiss();
            } else {
                // A missing proxy keeps the dialog open with a retry-or-contact-support toast.
                toast = Toast.makeText(context, ResStrings.remedyTryAgainOrContactSupport, Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            dismiss();
        }
    }
}
