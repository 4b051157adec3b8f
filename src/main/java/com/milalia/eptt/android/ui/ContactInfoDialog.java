/*
 * Shows the details of one contact list entry in a dialog whose title is the entry's fully
 * qualified name and whose body is an HTML-formatted block of labelled fields. The MainActivity
 * passed in supplies strings, the department name and number formatting. With a null entry, the
 * title falls back to the "unknown" string and the body to "N/A". A click on the dismiss button
 * closes the dialog.
 */
package com.milalia.eptt.android.ui;

import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ids.ColorResources;
import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.core.common.ContactList;

public class ContactInfoDialog extends Dialog implements View.OnClickListener {
    public ContactInfoDialog(MainActivity context, ContactList.Entry item) {
        super(context);
        setContentView(LayoutIds.contact_info);

        // These defaults are kept only when item is null. Otherwise both are replaced below.
        String title = context.getString(ResStrings.unknown);
        String info = "N/A";

        if(item != null) {
            final String groupStr = context.getDepartmentName(item);
            
            // Used for the dialog header title only
            title = item.getFullyQualifiedName();

            // The formatted number replaces the "N/A" placeholder only when formatNumber returns
            // non-null, so the phone line can still read "N/A".
            final String number = context.formatNumber(item.phoneNumber, item.countryCode);
            if(number != null) {
                info = number;
            }
           
            // The body is one HTML string with bold labels and <br> separators. Name, phone,
            // network type, blocked state and the five capability flags always appear. The
            // optional fields are added only when non-null, and presence only when hasPresence is
            // set. For example, firstName "Ann" with a null lastName gives "Ann " on the name
            // line.
            info = "\n<b>" + context.getText(ResStrings.name) + "</b> " + ((item.firstName != null)?item.firstName + " ":"") + ((item.lastName != null)?item.lastName:"") +
            		"<br><b>" + context.getText(ResStrings.phone_number) + "</b> " + info +
                    "<br><b>" + context.getText(ResStrings.network_type) + "</b> " + context.getText(ListHelper2.getModeStringId(item.networkType)) +
                    ((item.networkDisplayName != null)?
                            ("<br><b>" + context.getText(ResStrings.network_display_name) + "</b> " + item.networkDisplayName) : "") +
                    ((item.externalAlias != null)?
                            ("<br><b>" + context.getText(ResStrings.external_alias) + "</b> " + item.externalAlias) : "") + 
                    ((item.emailAddress != null)?
                            ("<br><b>" + context.getText(ResStrings.email_address) + "</b> " + item.emailAddress) : "") +
                    ((item.customer != null)?
                            ("<br><b>" + context.getText(ResStrings.customer) + ":</b> " + item.customer) : "")+
                    ((groupStr != null)?
                            ("<br><b>" + context.getText(ResStrings.department) + ":</b> " + groupStr) : "") +
                    "<br>" +
                    (item.hasPresence?("<br><b>" + context.getText(ResStrings.presence) + "</b> " + context.getString(ListHelper2.getPresenceStringId(item.getPresence()))) : "") +
                    "<br><b>" + context.getText(ResStrings.blocked) + "</b> " + UiHelpers.getTrueFalseText(item.isBlocked(), context) +
                    "<br><br>" + "<b>" + context.getText(ResStrings.rx_msgs) + "</b> " + UiHelpers.getTrueFalseText(item.rxMessages, context) +
                    "<br>" + "<b>" + context.getText(ResStrings.reports_loc) + "</b> " + UiHelpers.getTrueFalseText(item.hasLocation, context) +
                    "<br>" + "<b>" + context.getText(ResStrings.rx_alert_calls) + "</b> " + UiHelpers.getTrueFalseText(item.rxAlertCalls, context) +
                    "<br>" + "<b>" + context.getText(ResStrings.rx_barge_calls) + "</b> " + UiHelpers.getTrueFalseText(item.rxBargeCalls, context) +
                    "<br>" + "<b>" + context.getText(ResStrings.rx_multi_adhoc_calls) + "</b> " + UiHelpers.getTrueFalseText(item.rxMultiAdhocCalls, context);
        }

        setTitle(title);

        final TextView textView = (TextView) findViewById(ViewIds.infoText);
        textView.setTextIsSelectable(true);
        // Html.fromHtml turns the <b> and <br> markup into styled spans. Linkify is enabled only
        // after the text is set, so it works on the final content.
        textView.setText(Html.fromHtml(info), TextView.BufferType.SPANNABLE);
        UiHelpers.enableLinkify(textView);

        final Button dismiss = (Button) findViewById(ViewIds.DismissButton);
        dismiss.setOnClickListener(this);
        // On extended rugged devices, the dismiss button gets its own color state list and takes
        // focus when the dialog opens.
        if(DeviceModels.isExtendedRugged()) {
            dismiss.setTextColor(
                    context.getResources().getColorStateList(ColorResources.sswkp_button_color));
            dismiss.requestFocus();
        }
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }
}
