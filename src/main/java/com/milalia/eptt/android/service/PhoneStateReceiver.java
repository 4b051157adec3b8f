/*
 * Turns phone call state changes into calls on the inherited listener: each phone-state broadcast
 * replaces the TelephonyManager call-state listener, and each new state maps to one listener
 * method.
 */
package com.milalia.eptt.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.milalia.eptt.android.common.StringEventReceiver;
import com.milalia.eptt.jcommon.Debugger;

class PhoneStateReceiver extends StringEventReceiver {
    /**
     * -1 matches no TelephonyManager call state, so the first reported state passes the repeat
     * check; it lives on the receiver, not on the PhoneStateListener, so it survives each listener
     * replacement.
     */
    private int lastCallState = -1;

    private PhoneStateListener phoneStateListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        action = (intent != null) ? intent.getAction() : null;

        // Intents with no action or another action are ignored.
        if (action != null && action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            // Listen for call state changes
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // A new PhoneStateListener is registered on every broadcast received, and the previous
            // one is unregistered first, so only one listener runs at a time.
            if (phoneStateListener != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);

                    // Repeats are dropped, so a state that several broadcasts report
                    // at the same time reaches the listener once.
                    if (state != lastCallState) {
                        Debugger.i("PSR", "CallStateChange: " + state);

                        // Off-hook goes to onError and ringing to onMessage, both with the
                        // reported number; idle goes to onStart with no number.
                        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            Debugger.s("PSR", "incomingNumber : " + incomingNumber);
                            listener.onError(incomingNumber);
                        } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                            Debugger.s("PSR", "incomingNumber : " + incomingNumber);
                            listener.onMessage(incomingNumber);
                        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                            listener.onStart();
                        }

                        // Recorded only after dispatch, so if a listener method throws, the same
                        // state is dispatched again on its next report.
                        lastCallState = state;
                    }
                }
            };
            // Registering delivers the current call state right away, and the repeat check absorbs
            // it when it matches lastCallState.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }
}
