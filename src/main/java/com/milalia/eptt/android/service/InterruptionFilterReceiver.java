/*
 * Listens for the system broadcast sent when the notification interruption filter (Do Not Disturb
 * mode) changes, and passes the current filter value to every registered listener. getFilter
 * supplies the IntentFilter to register this receiver with, and addListener fills the listener
 * list.
 */
package com.milalia.eptt.android.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public class InterruptionFilterReceiver extends BroadcastReceiver {
    private ArrayList<InterruptionFilterListener> listeners = new ArrayList<>();
    private IntentFilter filter;

    InterruptionFilterReceiver() {
        filter = new IntentFilter();
        filter.addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
    }


    IntentFilter getFilter() {
        return this.filter;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast action and getCurrentInterruptionFilter exist from API 23 (M) on, so older
        // devices, null arguments and any other action are ignored. The filter value is queried
        // again for each listener.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                context != null && intent != null &&
                NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED.equals(intent.getAction())) {

            NotificationManager nM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nM != null) {
                for (InterruptionFilterListener listener : listeners) {
                    listener.onFilterChanged(nM.getCurrentInterruptionFilter());
                }
            }
        }
    }


    /**
     * Null is rejected; ArrayList.add always returns true, so a listener added twice is kept twice
     * and called twice per broadcast.
     */
    boolean addListener(InterruptionFilterListener listener) {
        return (listener != null) && (this.listeners.add(listener));
    }


///////////////////////////////////////////////////////////////////////////////
//
//  Nested Listener
//
///////////////////////////////////////////////////////////////////////////////

    interface InterruptionFilterListener {
        void onFilterChanged(int newFilterMode);
    }
}
