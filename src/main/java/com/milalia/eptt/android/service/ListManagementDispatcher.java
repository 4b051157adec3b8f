/*
 * Fans list management events from the client layer out to every registered
 * ListManagementListener. On errors it also updates the core service's server error flag.
 * Listeners are kept in a small list that is locked during add and remove, and each dispatch first
 * copies the list to an array.
 */
package com.milalia.eptt.android.service;

import android.os.Handler;
import android.os.Looper;

import app.client.ContactListListener;

import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

class ListManagementDispatcher implements ContactListListener.ListManagementListener {
	
	/**
	 * Registration order is dispatch order; the add method refuses duplicates.
	 */
	private ArrayList<com.milalia.eptt.android.service.ListManagementListener> listeners = new ArrayList<>(2);
	private CoreService coreService;
	
	ListManagementDispatcher(CoreService coreService) {
		new Handler(Looper.getMainLooper());
		this.coreService = coreService;
	}
	
    /** Add a list management listener. */
	public boolean addListener(com.milalia.eptt.android.service.ListManagementListener l) {
		// Returns true when this add left exactly one listener, so a caller can tell the first
		// registration. Adding the same listener twice throws IllegalArgumentException.
		synchronized (listeners) {
			Debugger.i("LMO", "addListener: " + l);
			if (listeners.contains(l)) {
				throw new IllegalArgumentException("duplicate listener");
			}
			try {
				listeners.add(l);
			} catch (Exception ignore) {
			}
		} 
		return (listeners.size() == 1);
	}
	
	public boolean hasListener(com.milalia.eptt.android.service.ListManagementListener l) {
		return listeners.contains(l);
	}

    /** Remove a list management listener. */
	public boolean removeListener(com.milalia.eptt.android.service.ListManagementListener l) {
		// Throws IllegalArgumentException if the listener is absent; returns true when this
		// removal left the list empty.
		synchronized (listeners) {
			Debugger.i("LMO", "removeListener: " + l);
			if (!listeners.contains(l)) {
				throw new IllegalArgumentException("no such listener: " + l);
			}
			try {
				listeners.remove(l);
			} catch (Exception ignore) {
			}
		}
		return listeners.isEmpty();
	}

	@Override
	public void error(int code, String message) {
		// Codes 0x11 and 0x21 clear the server error flag and every other code sets it, before the
		// listeners are told.
		if (code == 0x11 || code == 0x21) {
			coreService.setServerError(false);
		} else {
			coreService.setServerError(true);
		}
		
        com.milalia.eptt.android.service.ListManagementListener[] ls;
        int i;

        // Copying to an array lets a listener add or remove listeners during its callback without
        // affecting this loop.
        ls = listeners.toArray(new com.milalia.eptt.android.service.ListManagementListener[listeners.size()]);
        for (i = 0; i < ls.length; i++) {
            ls[i].onError(code, message);
        }
	}

	@Override
	public void onResult(int msgId) {
		Debugger.i("LMO", "listManagementResult");
        com.milalia.eptt.android.service.ListManagementListener[] ls;
        int i;

        ls = listeners.toArray(new com.milalia.eptt.android.service.ListManagementListener[listeners.size()]);
        for (i = 0; i < ls.length; i++) {
            ls[i].onListManagementResult(msgId);
        }
	}

	@Override
	public void onSearchResults(int msgId, int search_id, ListManagementResponse.LmEntry[] results) {
		Debugger.i("LMO", "searchResults");
        com.milalia.eptt.android.service.ListManagementListener[] ls;
        int i;

        ls = listeners.toArray(new com.milalia.eptt.android.service.ListManagementListener[listeners.size()]);
        for (i = 0; i < ls.length; i++) {
            ls[i].onSearchResults(msgId, search_id, results);
        }		
	}
}
