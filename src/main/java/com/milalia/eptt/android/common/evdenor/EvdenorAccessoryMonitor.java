/*
 * Tracks whether an Evdenor accessory is attached and publishes the result as a 0/1 state through
 * the StateSource interface. The constructor registers an AccessoryStateListener with the SDK's
 * accessory manager and asks for the current accessory type. Each report, whether unsolicited or
 * the reply to that request, sets unpublishedState and restarts a one-second timer on the main
 * looper. When the timer fires, rsmConnectedRunnable copies unpublishedState into state and
 * notifies the listener if the value changed.
 */
package com.milalia.eptt.android.common.evdenor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evdenor.api.SDKException;
import com.evdenor.api.SDKManager;
import com.evdenor.api.base.bean.CInt4PracelBean;
import com.evdenor.api.base.common.AccessoryListener;
import com.evdenor.api.base.common.AccessoryManager;
import com.milalia.eptt.android.common.StateSource;
import com.milalia.eptt.jcommon.Debugger;

public class EvdenorAccessoryMonitor implements StateSource {
    private static final String TAG = "HAM";
    private AccessoryManager manager;
    private StateSource.StateListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());
    private int unpublishedState = 0;
    private int state = 0;
    /**
     * Runs on the main thread, so state is only written there; it calls the listener without a
     * null check, so setListener must have been called before the first change is published.
     */
    private Runnable rsmConnectedRunnable = new Runnable() {
        @Override
        public void run() {
            // Comparing against the last published value drops short flickers: an attach and
            // detach within one second leaves unpublishedState at 0, equal to state, so nothing is
            // sent.
            boolean change = unpublishedState != state;
            Debugger.i(TAG, "Inform listener: change=" + change);

            if (change) {
                state = unpublishedState;
                listener.onStateChanged(state, true);
            }
        }
    };

    public EvdenorAccessoryMonitor(Context context) {
        Debugger.i(TAG, "Setup EvdenorAccessoryMonitor");

        try {
            manager = SDKManager.getCommonManager(context).getAccessoryManager();
            manager.registerListener(new AccessoryStateListener());
            // The answer arrives in getCurrentAccTypeAck, so the initial state takes the same
            // debounced path as later changes.
            manager.getCurrentAccType();

        } catch (SDKException ex) {
            // If registration fails, no report ever arrives and getState keeps returning 0.
            Debugger.e(TAG, "Failed to register accessory listener", ex);
        }
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void setListener(StateSource.StateListener listener) {
        this.listener = listener;
    }

    private final class AccessoryStateListener implements AccessoryListener {

        @Override
        public void unsolAccState(CInt4PracelBean cInt4PracelBean) {
            Debugger.i(TAG, "unsolAccState: cInt4PracelBean=" + cInt4PracelBean.toString());

            // This local boolean shadows the field; only the exact triple (0, 1, 0) counts as
            // connected, and every other combination maps to 0.
            boolean state = cInt4PracelBean.mInt1 == 0 &&
                    cInt4PracelBean.mInt2 == 1 &&
                    cInt4PracelBean.mInt3 == 0;

            unpublishedState = state ? 1 : 0;

            // Publish the new state only after it has been stable for one second.
            handler.removeCallbacks(rsmConnectedRunnable);
            handler.postDelayed(rsmConnectedRunnable, 1000);
        }

        @Override
        public void getCurrentAccTypeAck(int i, CInt4PracelBean cInt4PracelBean) {
            unsolAccState(cInt4PracelBean);
        }

        @Override
        public void HRCPP_NB_ACC_TransparentDataWithAP(int i, int i1, byte[] bytes) {
            // NO-OP
        }

    }

    public boolean hasMicrophone() {
        return true;
    }

}
