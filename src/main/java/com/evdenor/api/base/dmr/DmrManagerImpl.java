/*
 * Creates each DMR sub-manager lazily from the stored Context and caches it in its own field, so
 * each getter returns the same instance on later calls. Every getter uses double-checked locking:
 * an unlocked null test, then a second test inside a block synchronized on that manager's
 * interface class.
 */
package com.evdenor.api.base.dmr;

import android.content.Context;

import com.evdenor.api.SDKException;

public class DmrManagerImpl  implements DmrManager{

    /**
     * Passed unchanged to every sub-manager constructor.
     */
    private Context mContext;
    /**
     * Each field stays null until its getter first runs. A constructor that throws SDKException
     * leaves the field null, so the next call tries again.
     */
    private DmrCommonManager mDmrCommonManager;
    private RoamCManager mRoamCManager;
    private ContactTManager mContactTManager;
    private RegistrationTManager mRegistrationTManager;
    private SmsCManager mSmsCManager;
    private SmsTManager mSmsTManager;
    private ChannelCManager mChannelCManager;

    public DmrManagerImpl(Context context) {
        mDmrCommonManager = null;
        mRoamCManager = null;
        mContactTManager = null;
        mRegistrationTManager = null;
        mSmsCManager = null;
        mSmsTManager = null;
        mChannelCManager = null;
        mContext = context;
    }

    @Override
    public ChannelCManager getChannelCManager() throws SDKException {
        if (mChannelCManager == null) {
            // The lock is the interface's Class object, which every DmrManagerImpl shares, while
            // the cached instance belongs to this object. The inner test stops two threads from
            // both creating a manager.
            synchronized (ChannelCManager.class) {
                if (mChannelCManager == null) {
                    mChannelCManager = new ChannelCManagerImpl(mContext);
                }
            }
        }
        // Callers share this one instance, so two callers that register listeners replace each
        // other's, because ChannelCManagerImpl keeps only one listener.
        return mChannelCManager;
    }

    @Override
    public ContactTManager getContactTManager() throws SDKException {
        if (mContactTManager == null) {
            synchronized (ContactTManager.class) {
                if (mContactTManager == null) {
                    mContactTManager = new ContactTManagerImpl(mContext);
                }
            }
        }
        return mContactTManager;
    }

    @Override
    public DmrCommonManager getDmrCommonManager() throws SDKException {
        if (mDmrCommonManager == null) {
            synchronized (DmrCommonManager.class) {
                if (mDmrCommonManager == null) {
                    mDmrCommonManager = new DmrCommonManagerImpl(mContext);
                }
            }
        }
        return mDmrCommonManager;
    }

    @Override
    public RegistrationTManager getRegistrationTManager() throws SDKException {
        if (mRegistrationTManager == null) {
            synchronized (RegistrationTManager.class) {
                if (mRegistrationTManager == null) {
                    mRegistrationTManager = new RegistrationTManagerImpl(mContext);
                }
            }
        }
        return mRegistrationTManager;
    }

    @Override
    public RoamCManager getRoamCManager() throws SDKException {
        if (mRoamCManager == null) {
            synchronized (RoamCManager.class) {
                if (mRoamCManager == null) {
                    mRoamCManager = new RoamCManagerImpl(mContext);
                }
            }
        }
        return mRoamCManager;
    }

    @Override
    public SmsCManager getSmsCManager() throws SDKException {
        if (mSmsCManager == null) {
            synchronized (SmsCManager.class) {
                if (mSmsCManager == null) {
                    mSmsCManager = new SmsCManagerImpl(mContext);
                }
            }
        }
        return mSmsCManager;
    }

    @Override
    public SmsTManager getSmsTManager() throws SDKException {
        if (mSmsTManager == null) {
            synchronized (SmsTManager.class) {
                if (mSmsTManager == null) {
                    mSmsTManager = new SmsTManagerImpl(mContext);
                }
            }
        }
        return mSmsTManager;
    }
}
