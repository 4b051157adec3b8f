/*
 * Battery level lookup whose result comes back through a listener rather than as a return value.
 */
package com.evdenor.api.base.common;

import com.evdenor.api.SDKException;

public interface BatteryManager {
	public void getBatteryLife(BatteryListener.GetBatteryLevelListener mListener) throws SDKException;
}
