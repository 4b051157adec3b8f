/*
 * Hosts a single SendMessageFragment in a container built in code once CoreService is bound, and
 * answers the fragment's Listener calls. Compose state is held in savedComposeBundle, messages go
 * to getSettings().sendMessage, and detaching the fragment finishes the activity.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.ids.ResStrings;

import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.ui.compose.SendMessageFragment;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;

/**
 * Composes a message outside the main screen (from group presence and message view). Its intent
 * carries the recipients: extra "type" (0 contacts, 1 group), "contacts" or "group".
 */
public class SendMessageActivity extends BaseCallActivity implements SendMessageFragment.Listener {

    /**
     * Holds the fragment's compose context between saveComposeContext and resetComposeState; while
     * it is non-null, isSaveNeeded returns true.
     */
    private Bundle savedComposeBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishOnHomeUp = true;
        final FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        setTitleWithUpIcon(getString(ResStrings.messages_label));
        connectionListener = new ServiceBoundActivity.ConnectionListener() {
            @Override
            public void onConnected() {
                // After recreation, a fragment restored by the fragment manager already fills the
                // container, so a reconnect does not add a second one.
                if (getSupportFragmentManager().findFragmentById(container.getId()) == null) {
                    getSupportFragmentManager().beginTransaction()
                            .add(container.getId(), new SendMessageFragment()).commitAllowingStateLoss();
                }
            }
        };
        bindService(new Intent(this, CoreService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Unbinds only a connection that was made, and resetting bound makes a repeated call do
        // nothing.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
        super.onDestroy();
    }

    @Override
    public void saveComposeContext(Bundle args) {
        savedComposeBundle = args;
    }

    @Override
    public void showMessage(int messageId) {
        showToast(this, messageId);
    }

    @Override
    public void queueMessage(Message msg) {
        if (getSettings() != null) {
            // When getSettings returns null, the message is not sent and nothing reports it.
            getSettings().sendMessage(msg);
        }
    }

    @Override
    public void resetComposeState() {
        savedComposeBundle = null;
    }

    @Override
    public void onFragmentDetached(Fragment fragment) {
        // The fragment leaving means composing is over, so the activity closes with it.
        finish();
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {
    }

    @Override
    public Bundle getSavedComposeBundle() {
        return savedComposeBundle;
    }

    @Override
    public MainTab getState() {
        // Tells shared code that this screen is the send-message tab.
        return MainTab.sendMessageTab;
    }

    @Override
    public List getList(int type) {
        return super.getList(type);
    }

    @Override
    public Configuration getConfiguration() {
        return super.getConfiguration();
    }

    @Override
    public Message getDraftMessage() {
        return null;
    }

    @Override
    public Intent getPendingIntent() {
        // Returns the launching intent, whose type, contacts and group extras name the recipients.
        return getIntent();
    }

    @Override
    public boolean isSaveNeeded() {
        return savedComposeBundle != null;
    }

    @Override
    public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
