/*
 * Shows a dialog with the details of one group entry. The details are built as an HTML string of
 * bold labels and values, then rendered into a selectable, linkified text view. The constructor
 * does all the work. The dismiss button is the only view given a click listener, and clicking it
 * closes the dialog.
 */
package com.milalia.eptt.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;
import app.ids.ColorResources;

import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.core.common.GroupList;

public class ContactInfoDialog2 extends Dialog implements View.OnClickListener {

    public ContactInfoDialog2(Activity activity, GroupList.Entry entry, String department) {
        super(activity);
        setContentView(LayoutIds.contact_info);
        findViewById(ViewIds.infoText).requestFocus();
        String title;
        String msg;

        // A null entry still produces a usable dialog: the title falls back to the unknown string
        // and the body is the literal N/A.
        if (entry == null) {
            title = activity.getString(ResStrings.unknown);
            msg = "N/A";
        } else {
            title = entry.getFullyQualifiedName();
            // Each label is a localized string wrapped in b tags, and each line ends with br.
            // Double br tags separate the identity, status, messaging and timing blocks. The
            // description, network display name, external alias, customer and department lines
            // appear only when their value is non-null, so absent fields drop out rather than
            // printing null. Network type and presence are first mapped to string ids through
            // ListHelper2. The template count shows 0 for both a null and an empty array. Booleans
            // become text through getTrueFalseText.
            msg = "\n" + "<b>" + activity.getText(ResStrings.name) + "</b> " +
                    (entry.name != null ? entry.name + " " : "") + "<br>" + "<b>" +
                    activity.getText(ResStrings.groupType) + "</b> " + entry.groupType +
                    "<br>" + "<b>" + activity.getText(ResStrings.priority) + "</b> " + entry.priority +
                    (entry.description != null ? ("<br>" + "<b>" + activity.getText(ResStrings.description) + "</b> " + entry.description) : "") +
                    "<br>" + "<b>" + activity.getText(ResStrings.network_type) + "</b> " + activity.getText(ListHelper2.getModeStringId(entry.networkType)) +
                    (entry.networkDisplayName != null ? ("<br>" + "<b>" + activity.getText(ResStrings.network_display_name) + "</b> " + entry.networkDisplayName) : "") +
                    (entry.externalAlias != null ? ("<br>" + "<b>" + activity.getText(ResStrings.external_alias) + "</b> " + entry.externalAlias) : "") +
                    (entry.customer != null ? ("<br>" + "<b>" + activity.getText(ResStrings.customer) + ":</b> " + entry.customer) : "") +
                    (department != null ? ("<br>" + "<b>" + activity.getText(ResStrings.department) + ":</b> " + department) : "") +
                    "<br><br>" + "<b>" + activity.getText(ResStrings.presence) + "</b> "+ activity.getString(ListHelper2.getPresenceStringId(entry.getPresence())) +
                    "<br>" + "<b>" + activity.getText(ResStrings.blocked) + "</b> " + UiHelpers.getTrueFalseText(entry.isBlocked(), activity) +
                    "<br><br>" + "<b>"  + activity.getText(ResStrings.rx_msgs) +  "</b> " + UiHelpers.getTrueFalseText(entry.rxMessages, activity) +
                    "<br>" + "<b>" + activity.getText(ResStrings.messageTemplateCount) + "</b> " +
                    ((entry.messageTemplates != null && entry.messageTemplates.length > 0) ? entry.messageTemplates.length : 0) +
                    "<br>" + "<b>" + activity.getText(ResStrings.reports_loc) + "</b> " + UiHelpers.getTrueFalseText(entry.hasLocation, activity) +
                    "<br>" + "<b>" + activity.getText(ResStrings.listenOnly) + ":</b> " + UiHelpers.getTrueFalseText(entry.listenOnly, activity) +
                    "<br>" + "<b>" + activity.getText(ResStrings.initiateType) + "</b> " + entry.initiateType +
                    "<br>" + "<b>" + activity.getText(ResStrings.canInitiate) + "</b> " + UiHelpers.getTrueFalseText(entry.canInitiate, activity) +
                    "<br>" + "<b>" + activity.getText(ResStrings.joinCallInProgress) + "</b> " + UiHelpers.getTrueFalseText(entry.joinCallInProgress, activity) +
                    "<br>" + "<b>" + activity.getText(ResStrings.editorOption) + "</b> " + UiHelpers.getTrueFalseText(entry.editorOption, activity) +
                    "<br>" + "<b>" + activity.getText(ResStrings.visibilityOption) + "</b> " + UiHelpers.getTrueFalseText(entry.visibilityOption, activity) +
                    "<br>" + "<b>" + activity.getText(ResStrings.alertGroupMembers) + "</b> " + UiHelpers.getTrueFalseText(entry.alertGroupMembers, activity) +
                    "<br>" + "<b>" + activity.getText(ResStrings.viewGroupAllowed) + "</b> " + UiHelpers.getTrueFalseText(entry.viewGroupAllowed, activity) +
                    "<br>" + "<b>" + activity.getText(ResStrings.cleanupCallCondition) + "</b> " + entry.cleanupCallCondition +
                    "<br>" + "<b>" + activity.getText(ResStrings.floorTakenDuration) + "</b> " + entry.floorTakenDuration +
                    "<br>" + "<b>" + activity.getText(ResStrings.callIdleTimeout) + "</b> " + entry.callIdleTimeout +
                    "<br><br>" + "<b>" + activity.getText(ResStrings.version) + ":</b> " + entry.version;
        }
        setTitle(title);
        final TextView infoView = (TextView)findViewById(ViewIds.infoText);
        infoView.setTextIsSelectable(true);
        // The SPANNABLE buffer keeps the text as a Spannable, so spans can still be added to it
        // afterwards, as in the linkify step that follows on the same view.
        infoView.setText(Html.fromHtml(msg), TextView.BufferType.SPANNABLE);
        UiHelpers.enableLinkify(infoView);
        Button b = (Button)findViewById(ViewIds.DismissButton);
        b.setOnClickListener(this);
        // Only extended rugged models get the button text colour replaced by a colour state list,
        // which can vary with the button's state. Other models keep the layout's colour.
        if (DeviceModels.isExtendedRugged()) {
            b.setTextColor(activity.getResources().getColorStateList(ColorResources.sswkp_button_color));
        }
    }

    @Override
    public void onClick(View view) {
        // Any click routed here closes the dialog; the dismiss button is the only view this class
        // registers on.
        dismiss();
    }
}
