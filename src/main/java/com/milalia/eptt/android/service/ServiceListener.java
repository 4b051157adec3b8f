/*
 * Defines the callbacks for service lifecycle, state, group, list, message-manager, dispatcher,
 * configuration and error events; subclasses override only the ones they handle. Two query methods
 * have fixed defaults: isEnabled returns true and isBusy returns false unless overridden.
 */
package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;

/**
 * Base class for service callbacks; every method has a no-op default.
 */
public abstract class ServiceListener {
    public void onStarted() {
    }


    public void onStateChanged(int code) {
    }


    public void onGroupEntryChanged(int groupId, GroupList.Entry entry) {
    }


    public void onError(int msgId, String text) {
    }


    public void onListManagerChanged(ListManagementProxy listManager) {
    }


    public void onDispatcherChanged(GroupCallDispatcher dispatcher) {
    }


    public void onMessageManagerChanged(MessageManager2 messageManager) {
    }


    public void onCallHistoryChanged(CallHistEntry entry) {
    }


    public void onConfigChanged(Configuration cfg) {
    }


    public void onListChanged(List contactList) {
    }


    public void onPairChanged(String key, String value) {
    }


    public void onFlagChanged(boolean status) {
    }


    public void onCounterChanged(int index) {
    }


    public boolean isEnabled() {
        return true;
    }


    public void onPaused() {
    }


    public void onProgress(int type) {
    }


    public void onResumed() {
    }

    public void onStopped() {
    }


    public boolean isBusy() {
        return false;
    }


    public void onReset() {
    }


    public void onDestroyed() {
    }


    public void onIdle() {
    }
}
