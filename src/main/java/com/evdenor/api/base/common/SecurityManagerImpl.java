/*
 * Forwards key lookups to the security manager that initSecurityManager sets up in the base class,
 * passing the type code through and returning the bytes it gives back.
 */
package com.evdenor.api.base.common;

import android.content.Context;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;

public class SecurityManagerImpl extends BaseManagerImpl implements SecurityManager {

    public SecurityManagerImpl(Context context) throws SDKException {
        super(context);
    }

    @Override
    public byte[] getDecryptedKeyByType(int type) throws SDKException {
        return mDspSecurityManager.GetDecryptedkeyByType(type);
    }

    @Override
    public void initManager() throws SDKException {
        initSecurityManager();
    }
}
