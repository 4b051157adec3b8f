/*
 * Fans named-location results and errors from the client layer out to registered
 * LocationResultListener objects. On errors it also updates the core service's server error flag.
 * Adding a duplicate or removing an unknown listener throws. The return values flag the first add
 * and the last removal.
 */
package com.milalia.eptt.android.service;

import android.os.Handler;
import android.os.Looper;

import app.client.LocationListener;

import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

class LocationResultDispatcher implements LocationListener.LocationCallback {
	
	private ArrayList<LocationResultListener> listeners = new ArrayList<>(2);
	private CoreService coreService;
	
	LocationResultDispatcher(CoreService coreService) {
		new Handler(Looper.getMainLooper());
		this.coreService = coreService;
	}
	
    /** Add a location result listener. */
	public boolean addListener(LocationResultListener l) {
		synchronized (listeners) {
			if (listeners.contains(l)) {
				throw new IllegalArgumentException("duplicate listener");
			}
			try {
				listeners.add(l);
			} catch (Exception ignore) {
			}
		} 
		// True when this add left exactly one listener.
		return (listeners.size() == 1);
	}
	
	public boolean hasListener(LocationResultListener l) {
		return listeners.contains(l);
	}

    /** Remove a location result listener. */
	public boolean removeListener(LocationResultListener l) {
		synchronized (listeners) {
			if (!listeners.contains(l)) {
				throw new IllegalArgumentException("no such listener: " + l);
			}
			try {
				listeners.remove(l);
			} catch (Exception ignore) {
			}
		}
		// True when this removal left the list empty.
		return listeners.isEmpty();
	}

	@Override
	public void error(int code, String message) {
		// Codes 34 and 0x21 clear the server error flag; any other code sets it.
		if (code == 34 || code == 0x21) {
			coreService.setServerError(false);
		} else {
			coreService.setServerError(true);
		}
		LocationResultListener[] ls;
        int i;

        // Callbacks run while the list lock is held. Java locks are reentrant, so a listener may
        // add or remove itself on the same thread, and the array copy keeps this loop unaffected.
        synchronized (listeners) {
            ls = listeners.toArray(new LocationResultListener[listeners.size()]);
            for (i = 0; i < ls.length; i++) {
                ls[i].onError(code, message);
            }
        }
	}

	@Override
	public void onNamedLocations(NamedLocationInfo[] namedLocations) {
		// A null array is logged as count 0 and still passed on to the listeners as null.
		Debugger.i("LocMO", "locationResults, count=" + (namedLocations != null ? namedLocations.length : 0));
        LocationResultListener[] ls;
        int i;

        synchronized (listeners) {
            ls = listeners.toArray(new LocationResultListener[listeners.size()]);
            for (i = 0; i < ls.length; i++) {
                ls[i].onLocationResults(namedLocations);
            }
        }
	}
}
