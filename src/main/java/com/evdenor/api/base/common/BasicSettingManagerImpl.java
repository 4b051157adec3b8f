/*
 * Answers device identity and setting queries, mostly by delegating to mCommonManager or
 * mDspManager. The IMEI is read from TelephonyManager and the serial number from a system
 * property. Radio information is asynchronous: getRadioInfomation registers a broadcast receiver,
 * stores the caller's listener and sends the request, and the receiver delivers the first reply to
 * that listener and then unregisters itself. The receiver and listener fields carry state between
 * those two steps.
 */
package com.evdenor.api.base.common;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;

public class BasicSettingManagerImpl extends BaseManagerImpl implements BasicSettingManager{

	private RadioInfomationReceiver mRadioInfomationReceiver = null;
	private BasicSettingListener.GetRadioInfoListener mGetRadioInfoListener = null;

	public BasicSettingManagerImpl(Context context) throws SDKException {
		super(context);
	}

	@Override
	@SuppressLint("NewApi")
	public String getDeviceImei() throws SDKException{

		// getSystemService(Class) needs API 23, hence the NewApi suppression. getDeviceId also
		// needs the phone-state permission at run time.
		TelephonyManager mTelephonyManager = mContext.getSystemService(TelephonyManager.class);
		return mTelephonyManager.getDeviceId();
	}

	@Override
	public String getDeviceSN() {
		return SystemProperties.get("persist.evdenor.serialno");
	}

	@Override
	public int getDeviceType() throws SDKException {
		return mDspManager.getDspType();
	}

	@Override
	public byte[] getEsnNumber() throws SDKException{
		return mCommonManager.getESNNumber();
	}


	@Override
	public boolean getNBNetworkEnable() {
		// Only a value of exactly 1 counts as enabled; 0, 2 or -1 all give false.
		return mCommonManager.getNBNetworkEnable() == 1 ? true : false;
	}

	@Override
	public String getRadioAlias() throws SDKException{
		return mCommonManager.getRadioAlias();
	}

	@Override
	public void getRadioInfomation(int operate, BasicSettingListener.GetRadioInfoListener listener) throws SDKException {

		// The receiver is registered only when none is active, so repeated requests made before a
		// reply share one registration.
		if(mRadioInfomationReceiver == null){
			mRadioInfomationReceiver = new RadioInfomationReceiver();
			IntentFilter mIntentFilter = new IntentFilter();
			mIntentFilter.addAction("com.evdenor.action.common_get_radio_info_reply");
			mContext.registerReceiver(mRadioInfomationReceiver, mIntentFilter );
		}

		// The listener is stored before the range check, so an invalid operate still replaces the
		// pending listener.
		mGetRadioInfoListener = listener;
		// The accepted range is 0 to 12 inclusive: 12 is sent, while 13 or -1 throws before any
		// request goes out.
		if(operate<0 || operate>12){
			throw new SDKException("getRadioInfomation operate invalid parameter!");
		}
		mCommonManager.getRadioInfomation(operate);
	}

	private class RadioInfomationReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// A reply that arrives with no listener stored is ignored, and the receiver stays
			// registered.
			if(mGetRadioInfoListener != null){
				// Missing extras come back as -1 for result and operate, and as null for the
				// version string.
				int mResult = intent.getIntExtra("result", -1);
				int mOperate = intent.getIntExtra("radio_info_reply_operate", -1);
				String mVersion = intent.getStringExtra("radio_info_reply_version");
				mGetRadioInfoListener.onCallback(mResult, mOperate, mVersion);

				// Unregistering after the first reply means each request gets at most one
				// callback, and the next request registers a fresh receiver.
				if(mRadioInfomationReceiver != null){
					mContext.unregisterReceiver(mRadioInfomationReceiver);
					mRadioInfomationReceiver = null;
				}
			}
		}
	}

	@Override
	public int getSceneMode() throws SDKException{
		return mCommonManager.getSceneMode();
	}

	@Override
	public void initManager() {
		// Only the common proxy is initialised here; getDeviceType reads mDspManager instead.
		initCommonManager();
	}

	@Override
	public void sendWBCallStatus(int callId, int callType, int callStatus,
			int incoming, String srcId, String targetId) {
		mCommonManager.sendWBCallStatus(callId, callType, callStatus, incoming, srcId, targetId);
	}
}
