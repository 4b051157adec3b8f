/*
 * Reads the battery level once per request from the system battery broadcast. getBatteryLife
 * registers a receiver if none is active and stores the listener. The receiver reports the level
 * and then unregisters itself, so each later request registers again.
 */
package com.evdenor.api.base.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;

public class BatteryManagerImpl extends BaseManagerImpl implements BatteryManager{

	private static final String ACTION_COMMON_BATTERY_LOW_LEVEL ="com.evdenor.action.common_battery_low_level";

	private BatteryLevelReceiver mBatteryLevelReceiver = null;
	private BatteryListener.GetBatteryLevelListener mGetBatteryLevelListener = null;

	public BatteryManagerImpl(Context context) throws SDKException {
		super(context);
	}

	/**
	 * Nothing to set up, because the level comes from a system broadcast rather than a DSP proxy.
	 */
	@Override
	public void initManager() throws SDKException {
	}

	@Override
	public void getBatteryLife(BatteryListener.GetBatteryLevelListener mListener) throws SDKException {

		if(mBatteryLevelReceiver == null){
			mBatteryLevelReceiver = new BatteryLevelReceiver();
			IntentFilter mIntentFilter = new IntentFilter();
			// The battery-changed broadcast is sticky, so the receiver gets the latest value right
			// after registering instead of waiting for a change.
			mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			mContext.registerReceiver(mBatteryLevelReceiver, mIntentFilter);
		}
		// A second request made before the reply replaces the listener, and only the latest one is
		// called.
		mGetBatteryLevelListener = mListener;
	}

	private class BatteryLevelReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Raw level extra, 0 if absent. It is not divided by the scale extra.
			int level = intent.getIntExtra("level", 0);
			mGetBatteryLevelListener.onCallBack(level);
			/**
			 * 查询完成之后，手动清空当前的receiver，保证每次查询到的都是最新结果
			 */
			if(mBatteryLevelReceiver != null){
				mContext.unregisterReceiver(mBatteryLevelReceiver);
				mBatteryLevelReceiver = null;
			}
		}
	}
}
