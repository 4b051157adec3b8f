/*
 * Wraps the DSP Bluetooth proxy: initManager calls initBlueToothManager, and getManagerInstance
 * returns the inherited mDspBlueToothManager field as is.
 */
package com.evdenor.api.base.common;

import android.content.Context;
import android.dsp.proxy.BlueToothManager;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;

public class BluetoothManagerImpl extends BaseManagerImpl {

  public BluetoothManagerImpl(Context context) throws SDKException {
    super(context);
  }

  public BlueToothManager getManagerInstance() {
    return mDspBlueToothManager;
  }

  @Override
  public void initManager() throws SDKException {
    initBlueToothManager();
  }
}
