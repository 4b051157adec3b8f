/*
 * Tracks the wired headset plug state from ACTION_HEADSET_PLUG broadcasts and passes each state,
 * along with whether the headset has a microphone, to a StateListener.
 */
package com.milalia.eptt.android.common.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.StateSource;

import com.milalia.eptt.jcommon.Debugger;

public class HeadsetPlugReceiver extends BroadcastReceiver implements StateSource {

    private int state;
    private int microphone;
    private StateListener listener;

    public HeadsetPlugReceiver(Context context) {
        // read the current sticky headset plug state
        Intent initialStateIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        onReceive(context, initialStateIntent);
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = (intent != null ? intent.getAction() : null);

        Debugger.i("HR", "onReceive, action=" + (action != null ? action : "null"));

        if (action != null && action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // Both extras default to 0 when missing.
            state = intent.getIntExtra("state", 0);
            microphone = intent.getIntExtra("microphone", 0);

            Debugger.i("HR", "onReceive: state:" + state + ", mic: " + microphone);

            if (listener != null) {
                // The boolean is true only when the microphone extra is exactly 1.
                listener.onStateChanged(state, microphone == 1);
            }
        }
    }

    @Override
    public void setListener(StateListener listener) {
        this.listener = listener;
    }
}
