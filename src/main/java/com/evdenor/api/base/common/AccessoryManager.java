/*
 * Contract for talking to an attached accessory: register one listener, optionally with a Looper,
 * then ask for the current type or send raw data, with replies arriving on that listener.
 */
package com.evdenor.api.base.common;

import android.os.Looper;

import com.evdenor.api.SDKException;

/**
 * 通用外设管理器,此管理器负责外设控制功能。
 *
 */
public interface AccessoryManager {
	public void registerListener(AccessoryListener accListener) throws SDKException;

	public void unregisterListener(AccessoryListener accListener);

	public void registerListener(AccessoryListener accListener, Looper looper)
			throws SDKException;

	public void getCurrentAccType();

	public void accTransparentDataWithAP(int mType, int mLen, byte[] mData) throws SDKException;
}
