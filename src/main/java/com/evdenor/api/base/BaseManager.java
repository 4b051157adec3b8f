/*
 * Declares one initialization method per DSP-backed manager the SDK wraps, each allowed to throw
 * SDKException.
 */
package com.evdenor.api.base;

import com.evdenor.api.SDKException;

public interface BaseManager {

    /**
     * Top-level entry; BaseManagerImpl calls it from its constructor but leaves it abstract, so
     * each implementation picks which of the methods below to run.
     */
    void initManager() throws SDKException;
    void initDmrManager() throws SDKException;
    void initTetraManager() throws SDKException;
    void initCommonManager() throws SDKException;

    /**
     * DMR sub-managers; BaseManagerImpl fetches the DMR parent manager before each of them.
     */
    void initDmrCallManager() throws SDKException;
    void initDmrSMSManager() throws SDKException;
    void initDmrContactManager() throws SDKException;
    void initDmrCChannelManager() throws SDKException;
    void initDmrCRoamScanManager() throws SDKException;
    void initDmrTRegisterManager() throws SDKException;

    /**
     * TETRA sub-managers, likewise reached through the TETRA parent manager in BaseManagerImpl.
     */
    void initTetraCallManager() throws SDKException;
    void initTetraSDSManager() throws SDKException;
    void initTetraTalkGroupManager() throws SDKException;
    void initTetraRegistrationManager() throws SDKException;
    void initTetraConfigurationManager() throws SDKException;
    
    void initCPSManager() throws SDKException;
    void initGpsManager() throws SDKException;
    void initCommonAccManager() throws SDKException;
    void initCommonAudioManager() throws SDKException;
    void initPppManager() throws SDKException;
    void initSecurityManager() throws SDKException;
    void initBlueToothManager() throws SDKException;

}
