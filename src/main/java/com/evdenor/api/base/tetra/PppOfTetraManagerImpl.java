/*
 * Bridges TETRA PPP data work to the inherited DSP PPP manager. Request methods pass their
 * arguments straight through to it. One shared proxy listener, mPppListener, receives dial results
 * and incoming data and forwards them to the single stored PppOfTetraListener. Registering stores
 * the caller's listener and hooks mPppListener into the DSP manager, while unregistering only
 * clears the stored listener; initManager runs the inherited initPppManager.
 */
package com.evdenor.api.base.tetra;

import android.content.Context;
import android.dsp.proxy.PppManager;
import android.os.Looper;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;

public class PppOfTetraManagerImpl extends BaseManagerImpl implements PppOfTetraManager {
    /**
     * Only one listener is held, and each register call replaces it; while it is null both
     * callbacks still run their base handling but forward nothing.
     */
    PppOfTetraListener mListener;
    /**
     * Built with a qualified new on mDspPppManager, which this field initializer evaluates after
     * the BaseManagerImpl constructor has returned, so the value that constructor left in the
     * field is the one used.
     */
    PppManager.PppManagerListener mPppListener = mDspPppManager.new PppManagerListener() {
        @Override
        public void UNSOL_HRCPP_PPP_Dial_Result(int result, byte[] localIP, byte[] netmask, byte[] netGateIP, byte[] primaryDNS) {
            // The base handler runs first and then the caller is told; the same byte array
            // references are handed on as received.
            super.UNSOL_HRCPP_PPP_Dial_Result(result, localIP, netmask, netGateIP, primaryDNS);
            if(mListener != null) {
                mListener.pppDailResult(result, localIP, netmask, netGateIP, primaryDNS);
            }
        }

        @Override
        public void UNSOL_HRCPP_PPP_READ_DATA(int length, byte[] data) {
            super.UNSOL_HRCPP_PPP_READ_DATA(length, data);
            if(mListener != null) {
                mListener.pppReadData(length, data);
            }
        }
    };

    public PppOfTetraManagerImpl(Context context) throws SDKException {
        super(context);
    }

    @Override
    public void initManager() throws SDKException {
        initPppManager();
    }

    @Override
    public void registerPppListener(PppOfTetraListener listener) throws SDKException {
        mListener = listener;
        // mPppListener is the object handed to the DSP manager, so the caller's listener never
        // registers there directly; a null listener still gets mPppListener registered.
        mDspPppManager.registerPppManagerListener(mPppListener);
    }

    @Override
    public void requestPppDial(int type, int channearID, int pcthpw, int ipAddressType, byte[] phoneNum, int profileIndex, byte[] username, int pppDialRetries, int dsMsdIndex, int destAddrLenIpv6, int destAddrDscIndexIp, byte[] destAddr) throws SDKException {
        mDspPppManager.REQUEST_PPP_DIAL(type, channearID, pcthpw, ipAddressType, phoneNum, profileIndex, username, pppDialRetries, dsMsdIndex, destAddrLenIpv6, destAddrDscIndexIp, destAddr);
    }

    @Override
    public void requestPppTcpClientInit(byte[] serviceIP, int tcpPort) throws SDKException {
        mDspPppManager.REQUEST_PPP_TCP_CLIENT_INIT(serviceIP, tcpPort);
    }

    @Override
    public void requestPppTcpServerInit(int tcpPort) throws SDKException {
        mDspPppManager.REQUEST_PPP_TCP_SERVER_INIT(tcpPort);
    }

    @Override
    public void requestPppUndial() throws SDKException {
        mDspPppManager.REQUEST_PPP_UNDIAL();
    }

    @Override
    public void requestPppWriteData(int size, byte[] data) throws SDKException {
        mDspPppManager.REQUEST_PPP_WRITE_DATA(size, data);
    }

    @Override
    public void unRegisterPppListener(PppOfTetraListener listener) throws SDKException {
        // The argument is ignored and mPppListener stays registered with the DSP manager, so later
        // callbacks still reach it but stop at the null check.
        mListener = null;
    }

    @Override
    public void registerPppListener(PppOfTetraListener listener, Looper looper) throws SDKException {
        mListener = listener;
        // Same as the one-argument form, except the Looper is passed on together with
        // mPppListener.
        mDspPppManager.registerPppManagerListener(mPppListener, looper);
    }
}
