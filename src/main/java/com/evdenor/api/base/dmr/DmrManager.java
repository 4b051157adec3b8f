/*
 * Declares the entry point that hands out the DMR sub-managers; DmrManagerImpl creates each one on
 * first request and reuses it afterward.
 */
package com.evdenor.api.base.dmr;

import com.evdenor.api.SDKException;

public interface DmrManager {

    public ChannelCManager getChannelCManager() throws SDKException;

    public ContactTManager getContactTManager() throws SDKException;

    public DmrCommonManager getDmrCommonManager() throws SDKException;

    public RegistrationTManager getRegistrationTManager() throws SDKException;

    public RoamCManager getRoamCManager() throws SDKException;

    public SmsCManager getSmsCManager() throws SDKException;

    public SmsTManager getSmsTManager() throws SDKException;
}
