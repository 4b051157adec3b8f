/*
 * Groups the callback that delivers a one-off battery level reading.
 */
package com.evdenor.api.base.common;

public class BatteryListener {
	public interface GetBatteryLevelListener {
		void onCallBack(int level);
	}
}
