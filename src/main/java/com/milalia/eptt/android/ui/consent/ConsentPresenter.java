/*
 * Builds a consent screen by replacing the activity content with the consent layout. It fills the
 * message with HTML-formatted text that includes the app name and wires the accept and decline
 * buttons to this object. A click on either button passes true or false to the activity's
 * setPiiConsent. The activity reference comes only from setCallback, which the constructor calls,
 * and every method that uses it checks it for null first. Clicks can only arrive after
 * showConsentView has registered this object as the buttons' listener.
 */
package com.milalia.eptt.android.ui.consent;

import android.os.Build;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ids.ColorResources;
import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.UiCallbacks;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Full-screen consent view with accept and decline buttons. Only attachOverlay, onViewSelected,
 * onClick and setCallback do real work; the other UiCallbacks methods are deliberate no-ops.
 */
public class ConsentPresenter implements UiCallbacks, View.OnClickListener {

    /**
     * Set only through setCallback. Each use checks it for null, so setCallback(null) makes every
     * action do nothing.
     */
    private MainActivity activity;
    /**
     * Looked up in showConsentView and null until that method runs.
     */
    private TextView messageView;
    private Button acceptButton;
    private Button declineButton;

    /**
     * When true, showConsentView gives both buttons the same color state list for their text.
     */
    private boolean tintButtons;

    public ConsentPresenter(MainActivity activity, boolean tintButtons) {
        this.tintButtons = tintButtons;
        setCallback(activity);
    }

    @Override
    public void attachOverlay(RelativeLayout layout) {
        // Delegates to the activity when one is set; otherwise nothing happens.
        if (activity != null) {
            activity.attachOverlay(layout);
        }
    }

    @Override
    public void onViewSelected() {
        Debugger.i("COVH", "viewSelected: vha=" + activity);
        // Consent overlays the whole activity, so the main layout is hidden.
        if (activity != null && activity.getMainLayout() != null) {
            activity.getMainLayout().setVisibility(View.GONE);
        }
    }

    /**
     * Removes the map fragment, then swaps in the consent layout with setContentView. Views are
     * looked up only after that swap, since findViewById searches the current content.
     */
    public void showConsentView() {
        Debugger.i("COVH", "view: " + activity);
        if (activity != null) {
            // The app name fills the format argument of consent_message before the HTML is parsed.
            final String appName = activity.getString(ResStrings.app_name);

            activity.removeMapFragment();

            // inflate ui
            activity.setContentView(LayoutIds.consent);

            messageView = (TextView)activity.findViewById(ViewIds.consent_message);
            // The fromHtml overload that takes flags exists from API 24. Compact mode separates
            // block elements, paragraphs included, with single line breaks; older platforms use
            // the one-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                messageView.setText(Html.fromHtml(activity.getString(ResStrings.consent_message, appName),
                        Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH | Html.FROM_HTML_MODE_COMPACT));
            } else {
                messageView.setText(Html.fromHtml(activity.getString(ResStrings.consent_message, appName)));
            }

            // The casts and calls assume the consent layout contains accept and decline views;
            // both register this object as their click listener.
            acceptButton = (Button)activity.findViewById(ViewIds.accept);
            acceptButton.setOnClickListener(this);
            if (tintButtons) {
                acceptButton.setTextColor(activity.getResources().getColorStateList(ColorResources.sswkp_button_color));
            }
            declineButton = (Button)activity.findViewById(ViewIds.decline);
            declineButton.setOnClickListener(this);
            if (tintButtons) {
                declineButton.setTextColor(activity.getResources().getColorStateList(ColorResources.sswkp_button_color));
            }

            // hide the main view
            if (activity.getMainLayout() != null) {
                activity.getMainLayout().setVisibility(View.GONE);
            }

            // Repeats the hide of the main layout done above. Here it also goes through
            // onViewSelected's logging and null checks.
            onViewSelected();
        }
    }

    // implement onClick of OnClickListener
    @Override
    public void onClick(View v) {
        // Only the accept and decline ids react; a click from any other view is ignored.
        int id = v.getId();

        if (id == ViewIds.accept) {
            notifyConsent(true);
        } else if (id == ViewIds.decline) {
            notifyConsent(false);
        }
    }

    @Override
    public void setCallback(MainActivity activity) {
        // Also called by the constructor; calling it again replaces the activity that every method
        // uses.
        this.activity = activity;
    }

    /**
     * Passes true for accept and false for decline to activity.setPiiConsent; nothing is stored
     * here.
     */
    private void notifyConsent(boolean consent) {
        if (activity != null) {
            activity.setPiiConsent(consent);
        }
    }

    //region empty callbacks

    @Override
    public void refreshContent() {
    }

    @Override
    public void setTitleResId(int resId) {
    }

    @Override
    public void setOptionsMenu(Menu menu) {
    }

    @Override
    public void setStatusViews(TextView statusView, Button statusButton) {
    }

    @Override
    public void showMessage(Message message) {
    }

    @Override
    public void showToast(String message) {
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        return false;
    }

    @Override
    public boolean handleContextItem(MenuItem item, AdapterView.AdapterContextMenuInfo info) {
        return false;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void selectTab(int index) {
    }

    @Override
    public void clearSelection() {
    }

    /**
     * Leaves a PTT press unhandled by returning false, as the other boolean callbacks here do.
     */
    @Override
    public boolean onPttButtonPressed() {
        return false;
    }

    @Override
    public void updateMenu() {
    }

    @Override
    public void onViewUnselected() {
    }

    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void refreshList() {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
    }

    /**
     * Item clicks and selections from adapters are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
    }

    //endregion

}
