/*
 * Base activity that holds a bound CoreServiceBinder and exposes its state and commands to
 * subclasses. The serviceConnection callbacks store or clear the binder and the bound flag, and
 * the service wrappers test bound first, returning a fixed fallback value while unbound.
 * connectionListener must be set before onServiceConnected runs, because it is called without a
 * null check. Several wrappers schedule service calls on the service's task scheduler 500 ms
 * later, and reading the configuration also pushes its display-name setting into NameFormatter.
 */
package com.milalia.eptt.android.common.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import com.milalia.eptt.android.common.permission.PermissionHelper;
import com.milalia.eptt.android.service.AudioController;
import com.milalia.eptt.android.service.ActivationStatus;
import com.milalia.eptt.android.service.ConversationCache;
import com.milalia.eptt.android.service.CoreServiceBinder;
import com.milalia.eptt.android.service.EmergencyCallManager;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.service.GroupCallDispatcher;
import com.milalia.eptt.android.service.GroupItem;
import com.milalia.eptt.android.service.ListManagementProxy;
import com.milalia.eptt.android.service.MessageManager2;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DepartmentList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.jcommon.Debugger;

public class ServiceBoundActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Set only by serviceConnection and non-null while bound is true, which is what lets the
     * wrappers dereference it after checking bound.
     */
    protected CoreServiceBinder service;
    protected ConnectionListener connectionListener;

    /**
     * Default disconnect handler so onServiceDisconnected can call disconnectListener without a
     * null check; subclasses can replace it to react to losing the service.
     */
    protected class NoOpDisconnectListener implements DisconnectListener {
        @Override
        public void onDisconnected() {
            // ignore, no op
        }
    }
    public interface ConnectionListener {
        void onConnected();
    }
    public interface DisconnectListener {
        void onDisconnected();
    }

    protected boolean bound = false;
    protected DisconnectListener disconnectListener = new NoOpDisconnectListener();
    /**
     * Both callbacks update service and bound before notifying their listener, so the listener
     * already sees the new state.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder svc) {
            Debugger.e("BA", "onServiceConnected");
            service = (CoreServiceBinder) svc;
            bound = true;
            // connectionListener has no default value, so it must be assigned before the
            // connection completes or this call throws NullPointerException.
            connectionListener.onConnected();
        }

        public void onServiceDisconnected(ComponentName name) {
            Debugger.e("BA", "onServiceDisconnected");
            service = null;
            bound = false;
            disconnectListener.onDisconnected();
        }
    };

    public boolean isCallActive() {
        if (bound) {
            return service.isServiceReady();
        }
        return false;
    }

    /**
     * Reads the system audio mode directly rather than asking the service, so it works while
     * unbound; a missing AudioManager counts as not in a call.
     */
    public boolean isInCall() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int mode = AudioManager.MODE_NORMAL;
        if (am != null) {
            mode = am.getMode();
        }
        return (mode == AudioManager.MODE_IN_CALL);
    }

    /**
     * getCurrentCallSession is evaluated twice; each call returns the first active call or null.
     */
    public boolean isCurrentCallEmergency() {
        return getCurrentCallSession() != null ? getCurrentCallSession().isEmergency() : false;
    }

    protected void releaseCall() {
        if (bound) {
            service.startPtt();
        }
    }

    /**
     * Schedules resetAll half a second later through the service's scheduler; nothing is scheduled
     * while unbound.
     */
    protected void delayedStartJ() {
        if (bound) {
            ExpirableTask task = new ExpirableTask() {
                @Override
                public void expired() {
                    service.resetAll();
                }
            };
            service.getTaskScheduler().schedule(task, 500L);
        }
    }

    protected void delayedStartK() {
        if (bound) {
            ExpirableTask task = new ExpirableTask() {
                @Override
                public void expired() {
                    service.clearPending();
                }
            };
            service.getTaskScheduler().schedule(task, 500L);
        }
    }

    protected void stopMedia() {
        if (bound) {
            service.refreshState();
        }
    }

    public void stopRinging() {
        if (bound) {
            service.finishSetup();
        }
    }

    protected void startCall() {
        if (bound) {
            service.startCall();
        }
    }

    /**
     * Falls back to 30 when unbound or when no configuration exists; getConfiguration also updates
     * the NameFormatter format as a side effect.
     */
    protected int getAlertCallRingTime() {
        Configuration config = getConfiguration();
        return (config != null) ? config.alertCallRingTime.use : 30;
    }

    public String getLocationProviders() {
        return bound ? service.getLocationProviders() : "(null)";
    }

    public String getLocationProvidersAllowed() {
        return bound ? service.getLocationProvidersAllowed() : "(null)";
    }

    public boolean isRegistered() {
        if (bound) {
            return service.isOnline();
        }
        return false;
    }

    /**
     * Returns the first active call; null when unbound, when device info is absent or when
     * getActiveCalls returns null.
     */
    public GroupItem getCurrentCallSession() {
        if (bound && service.getDeviceInfo() != null) {
            GroupItem[] calls = service.getDeviceInfo().getActiveCalls();
            if (calls != null) {
                return calls[0];
            }
        }
        return null;
    }

    public EmergencyCallManager getCallManager() {
        return bound ? service.getDeviceInfo() : null;
    }

    /**
     * Each successful read reapplies config.displayName.use to NameFormatter, so name formatting
     * follows the latest configuration once any caller reads it; while unbound the format is left
     * unchanged.
     */
    protected Configuration getConfiguration() {
        Configuration config = null;
        if (bound) {
            config = service.getConfiguration();
            if (config != null) NameFormatter.setNameFormat(config.displayName.use);
        }
        return config;
    }

    protected String getCoreVersion() {
        return bound ? service.getCoreVersion() : null;
    }

    public boolean isMember(String tgId) {
        return bound ? service.checkPermission(tgId) : false;
    }

    public List.Entry getCurrentEntry() {
        return bound ? service.getActiveTalkgroup() : null;
    }

    /**
     * The name is captured by the task and passed to selectUser when the 500 ms delay expires.
     */
    protected void delayedSetName(final String name) {
        if (bound) {
            ExpirableTask expirable = new ExpirableTask() {
                @Override
                public void expired() {
                    service.selectUser(name);
                }
            };
            service.getTaskScheduler().schedule(expirable, 500L);
        }
    }

    protected int getRingMode() {
        return bound ? service.getVolumeLevel() : 1;
    }

    protected void deleteProvisionConfig(boolean set) {
        if (bound) {
            service.deleteProvisionConfig(set);
        }
    }

    public String getUsername() {
        return bound ? service.getDeviceName() : null;
    }

    public void serviceFailureNotify(boolean startFailed) {
        if (bound) {
            service.serviceFailureNotify(startFailed);
        }
    }

    public boolean isConnected() {
        if (bound) {
            return service.isMapKeyEnabled();
        }
        return false;
    }

    public boolean isSpeakerOn() {
        return bound ? service.isGeoKeyEnabled() : false;
    }

    public boolean isMuted() {
        return bound ? service.isWifiConnected() : false;
    }

    /**
     * With no configuration the wake lock is used by default; otherwise the headset sound profile
     * setting decides.
     */
    protected boolean shouldUseWakeLock() {
        Configuration config = getConfiguration();
        return (config == null) || config.headsetSoundProfile.wakeLock.use;
    }

    /**
     * Tabs stay visible unless a configuration exists and enables hiding.
     */
    protected boolean shouldHideTabs() {
        Configuration config = getConfiguration();
        return (config != null) && config.hideTabs.use;
    }

    public boolean isUserOnline(int uid) {
        return bound ? service.isFeatureEnabled(uid) : false;
    }

    protected int getCallState() {
        return bound ? service.getSignalStrength() : 0;
    }

    public int getPriority(int uid) {
        return bound ? service.getFeatureValue(uid) : -1;
    }

    public boolean isSessionBusy() {
        // Like getCurrentCallSession, this checks getDeviceInfo for null.
        return bound && service.getDeviceInfo() != null ? service.getDeviceInfo().hasActiveCalls() : false;
    }

    /**
     * The department lookups below cast list 0 to ContactList and list 1 to GroupList.
     */
    public List getList(int listId) {
        return bound ? service.getList(listId) : null;
    }

    public ListManagementProxy getListManager() {
        Debugger.i("BA", "getListManager: " + bound + ", " + this);
        return bound ? service.getListManager() : null;
    }

    protected void setVolume(int index) {
        if (bound) {
            service.selectGroupIndex(index);
        }
    }

    public GroupCallDispatcher getGroupCallDispatcher() {
        return bound ? service.getGroupCallDispatcher() : null;
    }

    protected void setMode(int mode) {
        if (bound) {
            service.setStatus(mode);
        }
    }

    protected int getVolumeLevel() {
        return bound ? service.getNetworkType() : 1;
    }

    protected void setCallState(int state) {
        if (bound) {
            service.setPriority(state);
        }
    }

    public MessageManager2 getSettings() {
        return bound ? service.getGroupState() : null;
    }

    // Keeps only the last ten characters of the id
    public String getShortSerial() {
        if (bound) {
            String id = service.getUserId();
            // Ids shorter than ten characters, and null, are returned unchanged; for a
            // twelve-character id the first two characters are dropped. While unbound the literal
            // "UNKNOWN" is returned.
            return id != null && id.length() >= 10 ? id.substring(id.length() - 10, id.length()) : id;
        }
        return "UNKNOWN";
    }

    protected PlatformInfo getPlatformInfo() {
        return bound ? service.getPlatformInfo() : null;
    }

    protected Configuration.ProvisionInfo getProvisionInfo() {
        return bound ? service.getProvisionInfo() : null;
    }

    public ConversationCache getServiceApi() {
        return bound ? service.getMediaState() : null;
    }

    protected String getSdkVersion() {
        return bound ? service.getSdkVersion() : null;
    }

    @SuppressLint("DefaultLocale")
    @TargetApi(Build.VERSION_CODES.O)
    public String getSerialNumber() {
        // While bound the service's session token is returned as is, without the upper-casing
        // applied below.
        if (bound) {
            return service.getSessionToken();
        }

        String serial = null;
        try {
            // From API 26 the serial needs READ_PHONE_STATE; without it, or on older versions, the
            // deprecated Build.SERIAL field is read. A SecurityException leaves serial null, so
            // the method returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && PermissionHelper.checkPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                serial = Build.getSerial();
            } else {
                serial = Build.SERIAL;
            }
        } catch (SecurityException ex) {
            Debugger.w("BA", "Fail getSerialNumber: " + ex, ex);
            ex.printStackTrace();
        }
        return (serial != null) ? serial.toUpperCase() : null;
    }

    protected ActivationStatus getSoftwareStatus() {
        // While unbound this reports SOFTWARE_INVALID rather than null, so callers can compare the
        // result without a null check.
        return bound ? service.getZoneInfo() : ActivationStatus.SOFTWARE_INVALID;
    }

    protected ServiceStates getServiceStates() {
        return bound ? service.getServiceStates() : null;
    }

    protected int getConnectionState() {
        return bound ? service.getStatusCode() : 0;
    }

    protected String getClientVersion() {
        return bound ? service.getClientVersion() : null;
    }

    public AudioController getVoice() {
        Debugger.i("BA", "getVoice " + Integer.toHexString(System.identityHashCode(this)));
        return bound ? service.getSignalInfo(): null;
    }

    public int getPhoneCallState() {
        return bound ? service.getPhoneCallState() : 0;
    }

    public void setActiveTalkgroup(List.Entry entry) {
        if (bound) service.setActiveTalkgroup(entry);
    }

    protected void destroyCore(boolean set) {
        if (bound) service.destroyCore(set);
    }

    /**
     * Looks up list 0 as a ContactList and maps contact.dId to a department name, returning null
     * when unbound, when there is no department list or when the id is unknown. contact must not
     * be null, because the final log line reads its fields unconditionally.
     */
    public String getDepartmentName(ContactList.Entry contact) {
        ContactList contactList = (ContactList) this.getList(0);
        String dept = null;
        Debugger.i("BA", "getDepartment: " + contact);
        DepartmentList.Department dpt;
        if (contactList != null && contactList.departmentList != null
                && (dpt = contactList.departmentList.getDepartment(contact.dId)) != null) {
            dept = dpt.name;
        }
        Debugger.s("BA", "getDepartment: " + contact.username + ", " + contact.customer + ", " + dept);
        return dept;
    }

    /**
     * Same lookup against list 1 as a GroupList using entry.dId; entry is only dereferenced once a
     * department list exists.
     */
    public String getGroupDepartmentName(GroupList.Entry entry) {
        GroupList groupList = (GroupList) this.getList(1);
        String dept = null;
        DepartmentList.Department dpt;
        if (groupList != null && groupList.departmentList != null
                && (dpt = groupList.departmentList.getDepartment(entry.dId)) != null) {
            dept = dpt.name;
        }
        return dept;
    }
}
