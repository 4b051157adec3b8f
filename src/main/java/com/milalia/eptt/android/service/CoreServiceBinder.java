/*
 * Exposes the running CoreService to bound clients; each method reaches one service member or
 * field, and the result is whatever that member returns, whatever the binder method is called. A
 * few methods add checks: feature lookups fall back to -1 or false when the configuration is
 * missing or the index is out of range, and the map and geo key checks combine the service's
 * location feature flag with configuration feature keys. The binder keeps no state beyond the
 * service it wraps, so each call sees the service's current values.
 */
package com.milalia.eptt.android.service;

import android.os.Binder;
import android.os.Bundle;

import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.common.location.LocationTracker;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;

public class CoreServiceBinder extends Binder {
    private CoreService service;

    /**
     * The service isn't checked for null; a null service makes the first call throw.
     */
    public CoreServiceBinder(CoreService service) {
        this.service = service;
    }

    public ListManagementProxy getListManager() {
        return service.getListManager();
    }

    public boolean isAudioActive() {
        return service.takeFirstRxFlag();
    }

    public LocationTracker getLocationProvider() {
        return service.locationProvider;
    }

    public GroupCallDispatcher getGroupCallDispatcher() {
        return service.getGroupCallDispatcher();
    }

    public int getNetworkType() {
        return service.getServiceMode();
    }

    public MessageManager2 getGroupState() {
        return service.getUiHandler();
    }

    public String getUserId() {
        return service.getPhoneNumber();
    }

    public String getUserName() {
        return service.getSoftwareVersion();
    }

    public String getServerAddress() {
        return service.getCallerIdentity();
    }

    public PlatformInfo getPlatformInfo() {
        return service.getPlatformInfo();
    }

    public Configuration.ProvisionInfo getProvisionInfo() {
        return service.getProvisionInfo();
    }

    public boolean isRegistered() {
        return service.pttPressed;
    }

    public ConversationCache getMediaState() {
        return service.getCallHistoryRecord();
    }

    public RecordedCallPlayer getRecordedCallPlayer() {
        return service.getRecordedCallPlayer();
    }

    public String getSdkVersion() {
        return service.getSdkVersion();
    }

    public String getSessionToken() {
        return service.getSerialNumber();
    }

    public ServiceStates getServiceStates() {
        return service.getServiceStates();
    }

    public int getClientState() {
        return service.getClientState();
    }

    public int getOperatingMode() {
        return service.getSoftwareUpdateNotifyVersion();
    }

    public ActivationStatus getZoneInfo() {
        return service.getSoftwareValidity();
    }

    public Object getCurrentStateObject() {
        return service.getSessionToken();
    }

    public int getStatusCode() {
        return service.getDndState();
    }

    public TaskScheduler getTaskScheduler() {
        return service.taskScheduler;
    }

    public String getClientVersion() {
        return service.getVersionName();
    }

    public AudioController getSignalInfo() {
        return service.bridge;
    }

    public int getPhoneCallState() {
        return service.getPhoneCallState();
    }

    public void sendMessage(ServiceListener listener) {
        // Registers the listener for the service's events.
        service.queueRequest(listener);
    }

    public boolean isServiceReady() {
        return service.hasAvailableNetwork();
    }

    /**
     * Pairs with sendMessage and removeMessage: asks the service whether this listener is
     * currently held by it.
     */
    public boolean canSendMessage(ServiceListener listener) {
        return service.hasRequest(listener);
    }

    public boolean isPttPressed() {
        return service.isClientRunning();
    }

    public void removeMessage(ServiceListener listener) {
        // Unregisters the listener.
        service.removeRequest(listener);
    }

    public boolean isEmergencyActive() {
        return service.processSuspensionState();
    }

    public void selectUser(String s) {
        service.killMe(s);
    }

    public boolean isConnectedToNetwork() {
        return service.isRegistered();
    }

    public void setSignalLevel(int i) {
        service.updateImplicitDnd(i);
    }

    public boolean isCallPending() {
        return service.isFeatureFlagSet();
    }

    public void setStatus(int i) {
        service.setLocationMode(i);
    }

    /**
     * Reaches stopCoreClient, as closeSession does, so the two have the same effect.
     */
    public void resetConnection() {
        service.stopCoreClient();
    }

    public void setPriority(int i) {
        service.updateLocationMode(i);
    }

    public void startEmergency() {
        service.refreshStatus();
    }

    public boolean isOnline() {
        return service.isReady();
    }

    public void startPtt() {
        service.stopHeartbeat();
    }

    public CoreBleManager getBleManager() {
        return service.getBleManager();
    }

    public void releaseAudio() {
        service.resumeComposeMessageContext();
    }

    public boolean isSecure() {
        return service.isBluetoothConnected();
    }

    /**
     * Calls startCore with no code, unlike activate, which passes the activation code.
     */
    public void resetAll() {
        service.startCore();
    }

    /** The activation screen's code: checked for its form, then provisioned with (CoreService.startCore). */
    public void activate(String code) {
        service.startCore(code);
    }

    public int getStateCode() {
        return service.getBuildNumber();
    }

    public void clearPending() {
        service.startCoreWithProvisionConfig();
    }

    public EmergencyCallManager getDeviceInfo() {
        return service.getCallController();
    }

    /**
     * Uses the controller returned by getCallController directly, so the service must have one
     * when this is called.
     */
    public void stopActiveCall() {
        service.getCallController().startDefaultCall();
    }

    public Configuration getConfiguration() {
        return service.getConfiguration();
    }

    public void refreshState() {
        service.stopCoreRun();
    }

    public String getCoreVersion() {
        return service.getCoreVersion();
    }

    @Deprecated
    public void resetLegacyState() {
        service.updateRegistration();
    }

    public GroupList.Entry getCurrentGroup() {
        return service.getCurrentGroup();
    }

    public void finishSetup() {
        service.refreshCoreServiceStates();
    }

    public int getPriorityLevel() {
        return service.getSelectedChannel();
    }

    public void closeSession() {
        service.stopCoreClient();
    }

    public List.Entry getActiveTalkgroup() {
        return service.getDefaultCallee();
    }

    @Deprecated
    public void resetLegacyCall() {
        service.reloadConfig();
    }

    public int getVolumeLevel() {
        return service.getDutyMode();
    }

    public boolean isRecording() {
        return service.hasRecentCalls();
    }

    public String getDeviceName() {
        return service.getServerName();
    }

    public boolean isSpeakerOn() {
        return service.getFailureNotifyState();
    }

    public boolean isBound() {
        return service.coreStarted;
    }

    /**
     * Checks go in order and stop at the first false: location feature, then a configuration, then
     * featureKeys[0], so a missing configuration gives false before the array is read.
     */
    public boolean isMapKeyEnabled() {
        return service.getFeatureLocation() && getConfiguration() != null && getConfiguration().featureKeys[0];
    }

    /**
     * All four must hold; for example featureKeys[1] set but no value for the geo API key
     * meta-data gives false.
     */
    public boolean isGeoKeyEnabled() {
        return service.getFeatureLocation()
                       && getConfiguration() != null
                       && getConfiguration().featureKeys[1]
                       && service.getMetaDataString("com.google.android.geo.API_KEY") != null;
    }

    public boolean isWifiConnected() {
        return service.getFeatureMessaging();
    }

    public int getSignalStrength() {
        return service.attempts;
    }

    public int getErrorBits() {
        return service.errorBits;
    }

    public void deleteProvisionConfig(boolean deleteClientName) {
        service.deleteProvisionConfig(deleteClientName);
    }

    public void destroyCore(boolean die) {
        service.destroyCore(die);
    }

    public void startCall() {
        service.resetCore();
    }

    public void endCall() {
        service.releaseCore();
    }

    public String getLocalAddress() {
        return service.getActivationCode();
    }

    public String getLocationProviders() {
        return service.getLocationProviders();
    }

    public String getLocationProvidersAllowed() {
        return service.getLocationProvidersAllowed();
    }

    public void setActiveTalkgroup(GroupList.Entry entry) {
        service.setDefaultCallee(entry);
    }

    /**
     * Valid indexes are 0 to 6; an index of 7, a negative index or a missing configuration gives
     * -1.
     */
    public int getFeatureValue(int i) {
        return getConfiguration() != null && i >= 0 && i < 7 ? getConfiguration().featureKeyInts[i] : -1;
    }

    public com.milalia.eptt.core.common.List getList(int i) {
        return service.callbacks.getSlot(i);
    }

    /** Fetches the group's member list, with the members' presence, as the core fetches it for calls. */
    public void requestMemberPresence(GroupList.Entry entry) {
        // Does nothing when the service has no client; entry is dereferenced only once a client
        // exists.
        if (service.getClient() != null) service.getClient().fetchGroupMembers(entry.id);
    }

    public void selectGroupIndex(int i) {
        service.setDutyMode(i);
    }

    public void setKeepAlive(boolean keepAlive) {
        service.refreshOnReady(keepAlive);
    }

    public void setLocationEnabled(boolean enabled) {
        service.setPttEnabled(enabled);
    }

    public void setBluetoothEnabled(boolean enabled) {
        service.setAudioRouted(enabled);
    }

    public void setDndStates(DndState[] dndStateArr) {
        service.setDndStates(dndStateArr);
    }

    public void serviceFailureNotify(boolean startFailed) {
        service.serviceFailureNotify(startFailed);
    }

    public boolean isLowerLayerUp(boolean flag) {
        // Read once into a local so the null check and the call use the same network instance; no
        // network gives false, otherwise the network is asked with false.
        RealNetwork network = service.network;
        return network != null && network.isLowerLayerUp(false);
    }

    public boolean isFeatureEnabled(int i) {
        // Valid indexes are 0 to 21; an index of 22 or a missing configuration gives false.
        return getConfiguration() != null && i >= 0 && i < 22 ? getConfiguration().featureKeys[i] : false;
    }

    public void removeGroup(GroupList.Entry entry) {
        service.setCurrentChannel(entry);
    }

    /**
     * Passes null for the last two arguments of submitSupportRequest; setAccessToken does the same
     * with sendWithParams.
     */
    public void setGrantCode(String str) {
        service.submitSupportRequest(str, null, null);
    }

    public void setChannelPair(int bits, int mask) {
        service.updateErrorBits(bits, mask);
    }

    public void setAccessToken(String str) {
        service.sendWithParams(str, null, null);
    }

    public void setAttachment(Object obj) {
        service.setUiState(obj);
    }

    public void connectBleButtonIfNeeded() {
        service.connectBleButtonIfNeeded();
    }

    public boolean checkPermission(String str) {
        return service.getMetaDataFlag(str);
    }

    public boolean validateCode(int i, String str) {
        return service.groupExists(i, str);
    }

    /**
     * Overload for the core List.Entry type; which of the two setActiveTalkgroup methods runs is
     * chosen at compile time from the argument's static type, and both reach setDefaultCallee.
     */
    public void setActiveTalkgroup(com.milalia.eptt.core.common.List.Entry entry) {
        service.setDefaultCallee(entry);
    }

    /**
     * With clearComposeMessageContext and releaseAudio, reaches the service's store, clear and
     * resume of the compose message context.
     */
    public void restoreState(Bundle bundle) {
        service.storeComposeMessageContext(bundle);
    }

    public void clearComposeMessageContext() {
        service.clearComposeMessageContext();
    }

    public void setOption(String str, boolean value) {
        service.emailSupport(str, value);
    }

    public TypedCallHistEntry findEntryById(long id) {
        return service.getCallRecord(id);
    }

    public void deleteTalkBurstsForCall(TypedCallHistEntry typedCallHistEntry) {
        service.deleteTalkBurstsForCall(typedCallHistEntry);
    }
}
