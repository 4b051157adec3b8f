/*
 * Gives the service an intent for composing a message from a bundle of arguments, built by a
 * PendingIntentFactory that setCoreService creates for the given service.
 */
package com.milalia.eptt.android.common.ui;

import android.content.Intent;
import android.os.Bundle;

import com.milalia.eptt.android.common.ui.notification.PendingIntentFactory;
import com.milalia.eptt.android.service.ComposeIntentProvider;
import com.milalia.eptt.android.service.CoreService;

public class ServiceIntentReal implements ComposeIntentProvider {
    private PendingIntentFactory intentFactory;

    @Override
    public Intent getComposeMessageIntent(final Bundle args) {
        // setCoreService must run first; before that intentFactory is null.
        return intentFactory.getSendBundleIntent(args);
    }

    @Override
    public void setCoreService(final CoreService service) {
        intentFactory = new PendingIntentFactory(service);
    }
}
