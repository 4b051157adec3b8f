/*
 * Replaces the main screen's layout with an activation form whose button sends the typed code to
 * the bound service. Results come back through the inherited main-screen callbacks, and a
 * delivered configuration hands over to ViewHandlerActivity.
 */
package com.milalia.eptt.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import app.ids.ViewIds;

import com.milalia.eptt.android.R;
import com.milalia.eptt.core.common.Configuration;
import com.solriren.eptt.android.ui.ViewHandlerActivity;

/**
 * The activation screen, named by the manifest meta-data provisionActivity. The typed activation
 * code goes to the service, which checks its form and activates with it; as a MainActivity the
 * screen shows the outcome in the main screen's dialogs: the instructions (64), a malformed code (1),
 * the server's refusal with its code and text (4). Once activated and configured, the main screen
 * opens.
 */
public class ProvisionActivity extends MainActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The main screen's fragments are in place by now; its layout gives way to the form.
        setContentView(R.layout.provision);
        findViewById(ViewIds.provisionButton).setOnClickListener(v -> {
            // A click before the service is bound does nothing, so the user has to press again
            // once it is connected.
            if (getService() != null) {
                getService().activate(((EditText) findViewById(ViewIds.activationCodeEditText)).getText().toString());
            }
        });
        // Only a fresh start shows the instructions dialog, so recreation from saved state does
        // not show it again.
        if (savedInstanceState == null) {
            showDialog(64);
        }
    }

    /** This is the activation screen: a failed activation (dialog 4) comes back to it. */
    @Override
    public void startProvisionActivity() {
    }

    @Override
    public void printAndroidConfig(Configuration cfg) {
        startActivity(new Intent(this, ViewHandlerActivity.class));
        // Finishing takes the activation screen off the back stack, so Back from the next screen
        // does not return here.
        finish();
    }
}
