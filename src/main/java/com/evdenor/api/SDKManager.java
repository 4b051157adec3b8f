/*
 * Static access point that hands out one lazily built instance each of the SDK's common, DMR and
 * TETRA managers. Each getter follows the same double-checked pattern, so later calls return the
 * cached instance and the Context argument matters only on the call that creates it.
 */
package com.evdenor.api;

import android.content.Context;

import com.evdenor.api.base.common.CommonManager;
import com.evdenor.api.base.common.CommonManagerImpl;
import com.evdenor.api.base.dmr.DmrManager;
import com.evdenor.api.base.dmr.DmrManagerImpl;
import com.evdenor.api.base.tetra.TetraManager;
import com.evdenor.api.base.tetra.TetraManagerImpl;

public class SDKManager {

    private static CommonManager mCommonManager = null;
    private static DmrManager mDmrManager = null;
    private static TetraManager mTetraManager = null;

    private SDKManager() { }

    public static CommonManager getCommonManager(Context context) {
        if (mCommonManager == null) {
            // Checks again inside the lock, so threads racing on the first call build only one
            // CommonManagerImpl; the other getters lock on their own interface classes and never
            // block this one.
            synchronized (CommonManager.class) {
                if (mCommonManager == null) {
                    mCommonManager = new CommonManagerImpl(context);
                }
            }
        }
        return mCommonManager;
    }

    public static DmrManager getDmrManager(Context context) {
        if (mDmrManager == null) {
            synchronized (DmrManager.class) {
                if (mDmrManager == null) {
                    mDmrManager = new DmrManagerImpl(context);
                }
            }
        }
        return mDmrManager;
    }

    public static TetraManager getTetraManager(Context context) {
        if (mTetraManager == null) {
            synchronized (TetraManager.class) {
                if (mTetraManager == null) {
                    mTetraManager = new TetraManagerImpl(context);
                }
            }
        }
        return mTetraManager;
    }

}
