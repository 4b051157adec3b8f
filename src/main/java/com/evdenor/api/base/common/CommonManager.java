/*
 * Single access point for the SDK's per-feature managers, each with its own getter that may fail
 * with SDKException.
 */
package com.evdenor.api.base.common;

import android.dsp.proxy.BlueToothManager;

import com.evdenor.api.SDKException;

public interface CommonManager {
    public AccessoryManager getAccessoryManager() throws SDKException;
    public BasicSettingManager getBasicSettingManager() throws SDKException;
    public BatteryManager getBatteryManager() throws SDKException;
    /**
     * Returns the platform proxy type directly rather than an SDK interface.
     */
    public BlueToothManager getBlueToothManager() throws SDKException;
    /**
     * Takes the connection-state listener at creation, and the implementation builds a new manager
     * on every call.
     */
    public CallManager getCallManager(CallManager.CallManagerConnectStateListener listener) throws SDKException;
    public LedVibrationManager getLedVibrationManager() throws SDKException;
    public SideKeyManager getProgramKeyManager() throws SDKException;
    public RadioManager getRadioManager() throws SDKException;
    public SecurityManager getSecurityManager() throws SDKException;
    public TFCardManager getTFCardManager() throws SDKException;
}
