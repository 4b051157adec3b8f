/*
 * Hands out the SDK's feature managers, all built from one Context. Every getter except the call
 * one creates its manager on first use and returns the same instance afterwards. Creation is
 * guarded by double-checked locking on a class object that differs for each getter, so different
 * getters don't contend with each other. A constructor that throws SDKException leaves the field
 * null, and the next call tries again. Bluetooth differs: the wrapper is cached, but the caller
 * receives the proxy it holds.
 */
package com.evdenor.api.base.common;

import android.content.Context;
import android.dsp.proxy.BlueToothManager;

import com.evdenor.api.SDKException;

public class CommonManagerImpl implements CommonManager {
	/**
	 * Every manager created here is handed this same Context.
	 */
	private Context mContext = null;


	private LedVibrationManager mLedVibrationManager = null;
	private BasicSettingManager mBasicSettingManager = null;
	private GpsManager mGpsManager = null;
	private BatteryManager mBatteryManager = null;
	private RadioManager mRadioManager = null;
	private SideKeyManager mSideKeyManager = null;
	private BluetoothManagerImpl mBtManagerImpl = null;
	private AccessoryManager mAccManager = null;
	private SecurityManager mSecurityManager = null;
	private TFCardManager mTFCardManager = null;
	
	public CommonManagerImpl(Context context) {
		mContext = context;
	}
	
	@Override
	public AccessoryManager getAccessoryManager() throws SDKException{
		if (mAccManager == null) {
			// The second null check inside the lock stops two threads that both saw null from
			// creating two instances.
			synchronized (AccessoryManagerImpl.class) {
				if (mAccManager == null) {
					mAccManager = new AccessoryManagerImpl(mContext);
				}
			}
		}
		return mAccManager;
	}
	
	@Override
	public BasicSettingManager getBasicSettingManager() throws SDKException {
		if(mBasicSettingManager == null){
			synchronized (BasicSettingManager.class) {
				if(mBasicSettingManager == null){
					mBasicSettingManager = new BasicSettingManagerImpl(mContext);
				}
			}
		}
		return mBasicSettingManager;
	}

	@Override
	public BatteryManager getBatteryManager() throws SDKException {
		if(mBatteryManager == null){
			synchronized (BatteryManager.class) {
				if(mBatteryManager == null){
					mBatteryManager = new BatteryManagerImpl(mContext);
				}
			}
		}
		return mBatteryManager;
	}

	@Override
	public BlueToothManager getBlueToothManager() throws SDKException {
		if(mBtManagerImpl == null){
			synchronized (BluetoothManagerImpl.class) {
				if(mBtManagerImpl == null){
					mBtManagerImpl = new BluetoothManagerImpl(mContext);
				}
			}
		}
		if(mBtManagerImpl == null){
			throw new SDKException("BluetoothManagerImpl instantiation failed.");
		}
		// The wrapper stays cached, but what is returned is the BlueToothManager proxy it holds.
		return mBtManagerImpl.getManagerInstance();
	}

	@Override
	public CallManager getCallManager(CallManager.CallManagerConnectStateListener listener) throws SDKException {
		// Not cached: each call creates a new CallManager bound to the listener it was given.
		return new CallManager(mContext, listener);
	}

	@Override
	public LedVibrationManager getLedVibrationManager() throws SDKException {
		if(mLedVibrationManager == null){
			synchronized (LedVibrationManager.class) {
				if(mLedVibrationManager == null){
					mLedVibrationManager = new LedVibrationManagerImpl(mContext);
				}
			}
		}
		return mLedVibrationManager;
	}

	@Override
	public SideKeyManager getProgramKeyManager() throws SDKException {
		// This program-key getter hands back the cached SideKeyManagerImpl.
		if(mSideKeyManager == null){
			synchronized (SideKeyManager.class) {
				if(mSideKeyManager == null){
					mSideKeyManager = new SideKeyManagerImpl(mContext);
				}
			}
		}
		return mSideKeyManager;
	}

	@Override
	public RadioManager getRadioManager() throws SDKException {
		if(mRadioManager == null){
			synchronized (RadioManager.class) {
				if(mRadioManager == null){
					mRadioManager = new RadioManagerImpl(mContext);
				}
			}
		}
		return mRadioManager;
	}

	@Override
	public SecurityManager getSecurityManager() throws SDKException {
		if(mSecurityManager == null){
			synchronized (SecurityManagerImpl.class) {
				if(mSecurityManager == null){
					mSecurityManager = new SecurityManagerImpl(mContext);
				}
			}
		}
		return mSecurityManager;
	}

	@Override
	public TFCardManager getTFCardManager() throws SDKException {
		if(mTFCardManager == null){
			synchronized (TFCardManagerImpl.class) {
				if(mTFCardManager == null){
					mTFCardManager = new TFCardManagerImpl(mContext);
				}
			}
		}
		return mTFCardManager;
	}
	
}
