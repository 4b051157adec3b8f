/*
 * Sends raw byte buffers to the TF card through mCommonManager and routes the reply bytes to one
 * stored TFCardListener. The routing goes through a shared CommonManagerListener that
 * registerListener registers.
 */
package com.evdenor.api.base.common;

import android.content.Context;
import android.dsp.proxy.CommonManagerListener;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;

public class TFCardManagerImpl extends BaseManagerImpl implements TFCardManager {

    private TFCardListener mTFCardListener = null;

    public TFCardManagerImpl(Context context) throws SDKException {
        super(context);
    }

    CommonManagerListener mCommonManagerListener = new CommonManagerListener() {
        @Override
        public void HRCPP_SendtoTF_Reply(byte[] result) {
            // Calls the superclass hook, then forwards the reply only while a listener is stored.
            super.HRCPP_SendtoTF_Reply(result);
            if (mTFCardListener != null) {
                mTFCardListener.SendDatatoTFCard_Reply(result);
            }
        }
    };

    @Override
    public void initManager() throws SDKException {
        initCommonManager();
    }

    @Override
    public void registerListener(TFCardListener mTFCardListener) throws SDKException {
        try {

            // A null listener is accepted, and replies then reach only the superclass hook; any
            // registration failure is rethrown as SDKException carrying the cause's message.
            this.mTFCardListener = mTFCardListener;
            mCommonManager.registerCommonManagerListener(mCommonManagerListener);

        } catch (Exception e) {
            e.printStackTrace();
            throw new SDKException("register TFCard Listener, " + e.getMessage());
        }
    }

    @Override
    public void sendDatatoTFCard(byte[] paramByte) throws SDKException {
        // Fails with SDKException rather than a NullPointerException while mCommonManager is null.
        if (mCommonManager == null) {
            throw new SDKException("mCommonManager instance is null.");
        }
        mCommonManager.HRCPP_SendtoTF(paramByte);
    }

    @Override
    public void unregisterListener(TFCardListener TFCardListener) {
        try {
            // The argument is ignored, and failures are printed and swallowed, so callers never
            // see them.
            mCommonManager.unregisterCommonManagerListener(mCommonManagerListener);
            mTFCardListener = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
