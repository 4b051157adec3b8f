/*
 * Holds the callback type for radio-information replies from BasicSettingManagerImpl.
 */
package com.evdenor.api.base.common;

public class BasicSettingListener {

	public interface GetRadioInfoListener{
		void onCallback(int result, int operate, String value);
	}
}
