/*
 * Builds the Intent that opens message composition from a Bundle of extras, and takes the
 * CoreService it works with.
 */
package com.milalia.eptt.android.service;

import android.content.Intent;
import android.os.Bundle;

public interface ComposeIntentProvider {
    Intent getComposeMessageIntent(Bundle extras);

    void setCoreService(CoreService coreService);
}
