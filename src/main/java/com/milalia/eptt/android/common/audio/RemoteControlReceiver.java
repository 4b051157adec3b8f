package com.milalia.eptt.android.common.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.milalia.eptt.jcommon.Debugger;

/**
 * 
 * BroadcastReceiver that forwards media button key events to the registered listener.
 * 
 */
public class RemoteControlReceiver extends BroadcastReceiver {

    /**
     * Held statically because the OS creates a new receiver instance for each broadcast; the
     * listener set here is shared by all of them.
     */
    private static HeadsetButtonHandler keyListener = null;

    public static void setKeyListener(HeadsetButtonHandler keyListener) {
        RemoteControlReceiver.keyListener = keyListener;
    }

    /** called by the OS when an event occurs that we're listening for */
    @Override
    public void onReceive(Context context, Intent intent) {
        Debugger.i("RCR", "onRecieve remote control stuff: " + intent.getAction());
        // With no listener registered, every broadcast is ignored.
        if (keyListener == null) return;

        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            keyListener.handleKeyEvent(keyEvent);
        }
    }
}
