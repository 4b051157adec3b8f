/*
 * Bridges the DSP common-accessory proxy to the SDK's AccessoryListener. Requests go out through
 * mDspCommonAccManager, and replies come back into the single commonAccListener object, which
 * passes three kinds of event on to whatever listener is stored in accListener. Every public
 * method checks mDspCommonAccManager first: most do nothing when it is null, while
 * accTransparentDataWithAP throws. Only one app listener is held at a time.
 */
package com.evdenor.api.base.common;

import android.content.Context;
import android.dsp.bean.CInt2Pracel;
import android.dsp.bean.CInt3Pracel;
import android.dsp.bean.CInt4Pracel;
import android.dsp.bean.CInt5Pracel;
import android.dsp.common.bean.DSCommonRvmFrameRate;
import android.dsp.common.bean.DSCommonRvmResolution;
import android.dsp.common.bean.DsAccBtBLEInfo;
import android.dsp.common.bean.DsAccMachineInfo;
import android.dsp.common.bean.DsAccPhotoResolution;
import android.dsp.common.bean.DsAccWifiInfo;
import android.dsp.proxy.CommonAccManager;
import android.dsp.proxy.CommonAccManagerListener;
import android.os.Looper;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;
import com.evdenor.api.base.bean.CInt4PracelBean;

public class AccessoryManagerImpl extends BaseManagerImpl implements
AccessoryManager {
	/**
	 * The one app-level listener. Registering again replaces it, and the bridge reads it on every
	 * callback, so clearing it stops forwarding at once.
	 */
	private AccessoryListener accListener = null;

	public AccessoryManagerImpl(Context context) throws SDKException {
		super(context);
	}

	@Override
	public void initManager() throws SDKException {
		initCommonAccManager();
	}

	@Override
	public void registerListener(AccessoryListener accListener)
			throws SDKException {
		// With no proxy the call is silently ignored and the listener is not stored, so no later
		// events can reach it. No exception is raised despite the throws clause.
		if(mDspCommonAccManager != null){
			this.accListener = accListener;
			mDspCommonAccManager.registerListener(commonAccListener);
		}
	}

	@Override
	public void unregisterListener(AccessoryListener accListener) {
		if(mDspCommonAccManager != null){
			// The argument is not compared with the stored listener: whatever is registered is
			// cleared, and the shared bridge is detached from the proxy.
			this.accListener = null;
			mDspCommonAccManager.unregisterListener(commonAccListener);
		}
	}

	@Override
	public void registerListener(AccessoryListener accListener, Looper looper)
			throws SDKException {
		// Works like the one-argument form, except that the Looper is handed to the proxy along
		// with the bridge. The stored listener is replaced either way.
		if(mDspCommonAccManager != null){
			this.accListener = accListener;
			mDspCommonAccManager.registerListener(commonAccListener,looper);
		}
	}


	@Override
	public void getCurrentAccType(){
		// The request is sent only when a listener is registered, because the answer comes back
		// only through getCurrentAccTypeAck. Without a listener the call does nothing.
		if(mDspCommonAccManager != null && accListener != null){
			mDspCommonAccManager.getCurrentAccType();
		}
	}

	@Override
	public void accTransparentDataWithAP(int mType, int mLen, byte[] mData)
			throws SDKException {
		// Unlike the other methods, a missing proxy is reported here as an exception rather than
		// ignored.
		if(null == mDspCommonAccManager){
			throw new SDKException("CommonAccManager instance is null.");
		}

		// Type, length and data go through unchanged. The outcome returns through
		// HRCPP_ACC_TransparentDataWithAP_Reply on the bridge, and that reply is not passed on to
		// the app listener.
		mDspCommonAccManager.HRCPP_ACC_TransparentDataWithAP(mType, mLen, mData);
	}

	/**
	 * Single bridge object, registered with the proxy by both registerListener forms and removed
	 * by unregisterListener. Every override calls super first. Only getCurrentAccTypeAck,
	 * unsolAccState and HRCPP_NB_ACC_TransparentDataWithAP go on to the app listener; every other
	 * ack and report stops here.
	 */
	CommonAccManagerListener commonAccListener = new CommonAccManagerListener() {
		@Override
		public void getRvmResolutionAck(DSCommonRvmResolution mResolution) {
			super.getRvmResolutionAck(mResolution);
		}
		@Override
		public void getRvmGopInfoAck(CInt5Pracel mCInt5Pracel) {
			super.getRvmGopInfoAck(mCInt5Pracel);
		}
		@Override
		public void getRvmFrameRateAck(DSCommonRvmFrameRate mDSCommonRvmFrameRate) {
			super.getRvmFrameRateAck(mDSCommonRvmFrameRate);
		}
		@Override
		public void getCurrentAccTypeAck(int optResult, CInt4Pracel accType) {
			super.getCurrentAccTypeAck(optResult, accType);
			// The listener is checked on each event, so an ack that arrives after unregistration
			// is dropped.
			if(accListener != null){
				// The four ints are copied in order into the SDK bean, so the app never sees the
				// proxy type; for example, fields 3, 0, 1, 7 give a bean built from (3, 0, 1, 7).
				// accType must not be null, since its fields are read directly.
				CInt4PracelBean test = new CInt4PracelBean(accType.mInt1,accType.mInt2,accType.mInt3,accType.mInt4);
				accListener.getCurrentAccTypeAck(optResult, test);
			}
		}

		@Override
		public void getAccVersionAck(CInt3Pracel mCInt3Pracel) {
			super.getAccVersionAck(mCInt3Pracel);
		}
		@Override
		public void getAccAddrAck(CInt3Pracel mCInt3Pracel) {
			super.getAccAddrAck(mCInt3Pracel);
		}
		@Override
		public void getAccAuthResultAck(int mResult, CInt2Pracel mCInt2Pracel) {
			super.getAccAuthResultAck(mResult, mCInt2Pracel);
		}
		@Override
		public void accSwitchCameraPreviewAck(int mResult) {
			super.accSwitchCameraPreviewAck(mResult);
		}
		@Override
		public void accSetWifiModeAck(int mResult) {
			super.accSetWifiModeAck(mResult);
		}
		@Override
		public void accSetWifiConnectInfoAck(int mResult) {
			super.accSetWifiConnectInfoAck(mResult);
		}
		@Override
		public void accSetWifiApInfoAck(int mResult) {
			super.accSetWifiApInfoAck(mResult);
		}
		@Override
		public void accSetVideoAttrAck(int mResult) {
			super.accSetVideoAttrAck(mResult);
		}
		@Override
		public void accSetPhotoResolutionAck(int mResult) {
			super.accSetPhotoResolutionAck(mResult);
		}
		@Override
		public void accSetPhotoQualityAck(int mResult) {
			super.accSetPhotoQualityAck(mResult);
		}
		@Override
		public void accSetPhotoAttrAck(int mResult) {
			super.accSetPhotoAttrAck(mResult);
		}
		@Override
		public void accSetBtNameAck(int mResult) {
			super.accSetBtNameAck(mResult);
		}
		@Override
		public void accResetWifiAck(int mResult) {
			super.accResetWifiAck(mResult);
		}
		@Override
		public void accReportBtBLEStatus(DsAccBtBLEInfo mDsAccBtBLEInfo) {
			super.accReportBtBLEStatus(mDsAccBtBLEInfo);
		}
		@Override
		public void accOperateKeyAck(int mResult) {
			super.accOperateKeyAck(mResult);
		}
		@Override
		public void accNotifyBtBLEScanInfo(DsAccBtBLEInfo mDsAccBtBLEInfo) {
			super.accNotifyBtBLEScanInfo(mDsAccBtBLEInfo);
		}
		@Override
		public void accGetPhotoResolutionAck(
				DsAccPhotoResolution mDsAccPhotoResolution) {
			super.accGetPhotoResolutionAck(mDsAccPhotoResolution);
		}
		@Override
		public void accGetWifiModeAck(int mResult, int mMode) {
			super.accGetWifiModeAck(mResult, mMode);
		}
		@Override
		public void accGetWifiInfoAck(DsAccWifiInfo mDsAccWifiInfo) {
			super.accGetWifiInfoAck(mDsAccWifiInfo);
		}
		@Override
		public void accGetAccMachineInfoAck(DsAccMachineInfo mDsAccMachineInfo) {
			super.accGetAccMachineInfoAck(mDsAccMachineInfo);
		}
		@Override
		public void accControlWifiSwitchAck(int mResult) {
			super.accControlWifiSwitchAck(mResult);
		}
		@Override
		public void accControlBtBLEScanAck(int mResult) {
			super.accControlBtBLEScanAck(mResult);
		}
		@Override
		public void accControlBtBLEModeAck(int mResult) {
			super.accControlBtBLEModeAck(mResult);
		}
		@Override
		public void accConnectBtBLEAck(int mResult) {
			super.accConnectBtBLEAck(mResult);
		}
		@Override
		public void HRCPP_Get_CurrentAccType_Reply(int optType,
				CInt2Pracel[] accIds) {
			super.HRCPP_Get_CurrentAccType_Reply(optType, accIds);
		}
		@Override
		public void HRCPP_ACC_TransparentDataWithAP_Reply(int optResult) {
			super.HRCPP_ACC_TransparentDataWithAP_Reply(optResult);
		}
		@Override
		public void HRCPP_ACC_Get_PhotoQuality_Reply(int optResult, int quality) {
			super.HRCPP_ACC_Get_PhotoQuality_Reply(optResult, quality);
		}
		@Override
		public void unsolAccState(CInt4Pracel accId) {
			super.unsolAccState(accId);
			if(accListener != null){
				// Converted the same way as the type ack: a new bean is built for each event,
				// field by field from the proxy parcel.
				CInt4PracelBean test = new CInt4PracelBean(accId.mInt1,accId.mInt2,accId.mInt3,accId.mInt4);
				accListener.unsolAccState(test);
			}
		}
		@Override
		public void unsolRvmEventTrigger(int rvmType, int eventStatus) {
			super.unsolRvmEventTrigger(rvmType, eventStatus);
		}
		@Override
		public void updateAvailableAccArray(int[] accIds) {
			super.updateAvailableAccArray(accIds);
		}
		@Override
		public void HRCPP_NB_ACC_TransparentDataWithAP(int optType, int length,
				byte[] data) {
			super.HRCPP_NB_ACC_TransparentDataWithAP(optType, length, data);
			if(accListener != null){
				// Passed through without conversion, so the same byte array object reaches the app
				// listener.
				accListener.HRCPP_NB_ACC_TransparentDataWithAP(optType, length, data);
			}
		}

		@Override
		public void setRvmResolutionAck(int mResult) {
			super.setRvmResolutionAck(mResult);
		}

		@Override
		public void setRvmGopInfoAck(int mResult) {
			super.setRvmGopInfoAck(mResult);
		}

		@Override
		public void setRvmFrameRateAck(int mResult) {
			super.setRvmFrameRateAck(mResult);
		}

		@Override
		public void switchRvmUsbModeAck(CInt2Pracel mCInt2Pracel) {
			super.switchRvmUsbModeAck(mCInt2Pracel);
		}
	};
}
