/*
 * Relays side-key press and release events from the common manager to one SideKeyListener. Each
 * register call stores the listener and registers a single shared CommonManagerListener with
 * mCommonManager, which forwards each event to whatever listener is stored at that moment.
 */
package com.evdenor.api.base.common;

import android.content.Context;
import android.dsp.proxy.CommonManagerListener;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;

public class SideKeyManagerImpl extends BaseManagerImpl implements SideKeyManager {

    private SideKeyListener listener;

    /**
     * Calls the superclass hook first and drops events while no listener is stored.
     */
    private CommonManagerListener commonManagerListener = new CommonManagerListener() {


        @Override
        public void unsolKeyStatus (int id, int signal) {
            super.unsolKeyStatus(id, signal);
            if (SideKeyManagerImpl.this.listener != null) {
                SideKeyManagerImpl.this.listener.unsolKeyStatus(id, signal);
            }
        }

    };

    public SideKeyManagerImpl(Context context) throws SDKException {
        super(context);
    }

    @Override
    public void initManager() throws SDKException {
        initCommonManager();
    }

    @Override
    public void registerKeyListener(SideKeyListener listener) throws SDKException {
        if (listener != null) {
            this.listener = listener;
            // Repeated calls register the same shared object again and replace the stored
            // listener.
            mCommonManager.registerCommonManagerListener(commonManagerListener);
        }
    }

    @Override
    public void unregisterKeyListener(SideKeyListener listener) throws SDKException {
        if (listener != null) {
            // Any non-null argument clears the stored listener, even one never registered.
            this.listener = null;
            mCommonManager.unregisterCommonManagerListener(commonManagerListener);
        }
    }
}
