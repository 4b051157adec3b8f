/*
 * Forwards ringer mode changes to one settable listener, reading the mode from AudioManager when
 * the broadcast arrives.
 */
package com.milalia.eptt.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

class RingerModeReceiver extends BroadcastReceiver {
    private RingerModeListener listener;

    public void setListener(RingerModeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        action = (intent != null) ? intent.getAction() : null;

        if (action != null && action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
            // With no listener set the broadcast is dropped and AudioManager isn't queried.
            if (listener != null) {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                // The mode is read from AudioManager at delivery, not from the intent's extras.
                listener.onRingerModeChanged(am.getRingerMode());
            }
        }
    }

    public interface RingerModeListener {
        void onRingerModeChanged(int ringerMode);
    }
}
