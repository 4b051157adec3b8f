/*
 * Hands out one instance of each TETRA sub-manager, creating it from the stored Context on first
 * request and returning the cached object afterwards. Each getter checks the field, locks on that
 * manager interface's Class object, and checks again, so concurrent first calls create only one
 * instance. Each manager uses its own lock.
 */
package com.evdenor.api.base.tetra;

import android.content.Context;

import com.evdenor.api.SDKException;

public class TetraManagerImpl implements TetraManager{

    /**
     * Stored as given and passed to every sub-manager constructor.
     */
    private Context mContext=null;
    private RegistrationManager mRegisterManager=null;
    private GroupManager mGroupManager=null;
    private SDSManager mSmsManager=null;
    private ConfigManager mConfigManager=null;
    private PppOfTetraManager mPppOfTetraManager = null;

    public TetraManagerImpl(Context context) {
        mContext=context;
    }

    @Override
    public ConfigManager getConfigManager() throws SDKException {
        if (mConfigManager==null){
            synchronized (ConfigManager.class){
                if (mConfigManager==null){
                    // If a constructor throws SDKException the field stays null, so the next call
                    // tries again; the other getters behave the same way.
                    mConfigManager=new ConfigManagerImpl(mContext);
                }
            }
        }
        return mConfigManager;
    }

    @Override
    public GroupManager getGroupManager() throws SDKException {
        if (mGroupManager==null){
            synchronized (GroupManager.class){
                if (mGroupManager==null){
                    mGroupManager=new GroupManagerImpl(mContext);
                }
            }
        }
        return mGroupManager;
    }

    @Override
    public PppOfTetraManager getPppOfTetraManager() throws SDKException {
        if(mPppOfTetraManager == null){
            synchronized (PppOfTetraManager.class){
                if(mPppOfTetraManager == null){
                    mPppOfTetraManager = new PppOfTetraManagerImpl(mContext);
                }
            }
        }
        return mPppOfTetraManager;
    }

    @Override
    public RegistrationManager getRegistrationManager() throws SDKException {
        if (mRegisterManager==null){
            synchronized (RegistrationManager.class){
                if (mRegisterManager==null){
                    mRegisterManager=new RegistrationManagerImpl(mContext);
                }
            }
        }
        return mRegisterManager;
    }

    @Override
    public SDSManager getSDSManager() throws SDKException {
        if (mSmsManager==null){
            synchronized (SDSManager.class){
                if (mSmsManager==null){
                    mSmsManager=new SDSManagerImpl(mContext);
                }
            }
        }
        return mSmsManager;
    }
}
