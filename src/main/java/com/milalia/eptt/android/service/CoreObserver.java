/*
 * Bridges the client core's callbacks to the Android service and to a list of ServiceListener
 * objects. Each callback first acts on CoreService, for example creating managers, changing error,
 * provisioning or session state, or scheduling notifications. It then fans the event out to every
 * registered listener through a snapshot array taken under the listeners lock. When no listener is
 * attached, some events are held: an applied configuration sets a flag that wasConfigUpdated
 * returns once. A burst of processing-delay errors sets a pending notice that the next addListener
 * delivers, and may start the activity named in the service metadata; reset clears that burst
 * state.
 */
package com.milalia.eptt.android.service;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.client.ClientCore.ClientCoreCallback;
import app.ptt.network.CallHistEntryFilter;

import com.milalia.eptt.android.common.IndividualCallEntry;
import com.milalia.eptt.android.common.IndividualCallEntryAlt;
import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.permission.PermissionHelper;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.TransactionProcessorState;
import com.milalia.eptt.jcommon.Debugger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

// Receives core callbacks and forwards them to the service and the registered listeners
class CoreObserver implements ClientCoreCallback, CallHistEntryFilter {

    private static final String TAG = "CO";
    private CoreService service;
    /**
     * Registered listeners; adds, removes and every broadcast lock on this list itself. Duplicates
     * are not filtered, so a listener added twice receives each event twice.
     */
    private final ArrayList<ServiceListener> listeners = new ArrayList<>(2);
    /**
     * Set only when a new configuration is applied while no listener is attached; wasConfigUpdated
     * returns it once and clears it.
     */
    private boolean configUpdated;

    /**
     * Arrival times in milliseconds of recent code 47 errors, oldest first; error trims entries
     * older than 60 seconds before appending the new one.
     */
    private ArrayList<Long> processingDelays = new ArrayList<>(10);
    /**
     * True when a delay burst was detected with no listener attached; the next addListener call
     * consumes it by calling onStopped on the new listener.
     */
    private boolean uiLaunchPending = false;
    /**
     * Once a burst has been reported this stays false, and further code 47 errors are ignored
     * until reset sets it back.
     */
    private boolean delayReportEnabled = true;

    /**
     * Used by onConfigured to run configuration work on the main thread, whichever thread the core
     * calls from.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Class<?> uiCallClass = null;

    /**
     * Stores each received list in slot 0, 1 or 2 by list type and returns the list that is then
     * handed on to the service and listeners.
     */
    private ListSlots listConverter;

    CoreObserver(CoreService s, ListSlots listConverter) {
        this.service = s;
        this.listConverter = listConverter;
        // The activity class comes from the service metadata key uiCallClass; when it is absent or
        // cannot be loaded, uiCallClass stays null and both automatic UI launches (delay burst and
        // PTT release) are skipped.
        String uiClassName = service.getMetaDataString("uiCallClass");
        if (uiClassName != null) {
            try {
                uiCallClass = Class.forName(uiClassName);
            } catch (ClassNotFoundException ignored) {
            }
        }
        if (uiCallClass == null)
            Debugger.e(TAG, "uiCallClass not specified or class not found");
    }

    /**
     * Removing a listener that was never added leaves the list unchanged; for a duplicate only the
     * first occurrence is removed.
     */
    public void removeListener(ServiceListener listener) {
        Debugger.i(TAG, "removeListener: " + listeners.size() + ", " + listener);
        synchronized (listeners) {
            try {
                listeners.remove(listener);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onCode(int code) {
        // The code is passed straight to the software update notification with the second flag
        // false; error code 2 uses the same call with 0 and true.
        Debugger.i(TAG, "softwareUpgradeAvailable: " + code);
        service.notifySoftwareUpdate(code, false);
    }

    public void broadcastCode(final int id) {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                // The snapshot array lets a listener call addListener or removeListener from
                // inside its callback on this thread, since the lock is reentrant, without
                // disturbing the loop; every broadcast below uses the same pattern.
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                for (ServiceListener listener : copy)
                    listener.onProgress(id);
            }
        }
    }

    @Override
    public void error(int code, String details) {
        Debugger.e(TAG, "error: " + code + ", details: " + details);
        // Every code, including 47 which returns early below, is first recorded as the PTT state.
        service.setPttState(code);

        // Codes split three ways: 2 raises the software update notice; the listed authentication
        // and provisioning codes, plus 9 when no configuration is loaded, go to the auth failure
        // branch; all others may be handled as busy (1) or delay (47). Code 9 with a loaded
        // configuration takes the middle branch and only reaches the common steps below.
        if (code == 2)
            service.notifySoftwareUpdate(0, true);
        else if (code != 0 && code != 20 && code != 10 && code != 38 && code != 39 && code != 40 && code != 41
                && code != 42 && code != 43 && code != 44 && code != 45 && code != 46 && code != 50 && code != 51
                && code != 57 && (code != 9 || service.getConfiguration() != null))
        {
            if (code == 1) {
                service.setServerBusy();
            } else if (code == 47) {
                // Code 47 always returns before the server error flag and the onError broadcast,
                // so listeners never receive it through onError.
                if (delayReportEnabled) {
                    long now = System.currentTimeMillis();
                    // Keep only the delay events of the past 60 seconds
                    while (!processingDelays.isEmpty() && now - processingDelays.get(0) > 60000L) {
                        processingDelays.remove(0);
                    }
                    processingDelays.add(now);
                    // Errors at 0, 5, 10 … 50 seconds give eleven entries, so the eleventh
                    // triggers the report; had the first come 61 seconds before the last, it would
                    // have been trimmed and the count would stay at ten.
                    if (processingDelays.size() > 10) {
                        // Disabling and clearing the window here reports each burst once; only
                        // reset turns reporting back on.
                        delayReportEnabled = false;
                        processingDelays.clear();
                        synchronized (listeners) {
                            if (!listeners.isEmpty()) {
                                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                                for (ServiceListener listener : copy)
                                    listener.onStopped();
                            } else {
                                // The notice is kept for the next addListener, and when
                                // uiCallClass resolved the activity is started with
                                // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an
                                // activity from a service context.
                                uiLaunchPending = true;
                                if (uiCallClass != null) {
                                    Debugger.i(TAG, "error: fg " + uiCallClass);
                                    Intent intent = new Intent(service, uiCallClass);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    service.startActivity(intent);
                                }
                            }
                        }
                    } else {
                        Debugger.i(TAG, "Got " + processingDelays.size() + " processing delay events in past 60000ms");
                    }
                }
                return;
            }
        }
        else
        {
            // Every code in this branch, including 9 without a configuration, first triggers the
            // service's auth failure handling.
            service.handleAuthFailure();
            Configuration config = service.getConfiguration();
            // Only with OAuth configured do codes 0, 20, 45 and 57 stop the heartbeat, reset the
            // core and stop its run, in that order; without OAuth these codes get no further step
            // here.
            if (config != null && config.oauthConfig != null && (code == 0 || code == 20 ||
                    code == 45 || code == 57))
            {
                Debugger.w(TAG, "delete user config on auth, unstrusted, user not found");
                service.stopHeartbeat();
                service.resetCore();
                service.stopCoreRun();
            }
            else if (code == 10 || code == 50 || code == 51 || code == 38 || code == 39 || code == 40 ||
                    code == 41 || code == 42 || code == 43 || code == 44 || code == 46)
            {
                // The remaining listed provisioning codes delete the provisioning config whether
                // or not OAuth is configured.
                Debugger.w(TAG, "delete provision config");
                service.deleteProvisionConfig(false);
            }
        }

        // Only these six codes clear the server error flag; any other code reaching here,
        // including 0 and 1, sets it.
        switch (code) {
        case 5:
        case 14:
        case 17:
        case 34:
        case 29:
        case 33:
            service.setServerError(false);
            break;

        default:
            service.setServerError(true);
            break;
        }

        synchronized(listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                for (ServiceListener listener : copy)
                    listener.onError(code, details);
            }
        }

        // Code 18 ends the service only after listeners have seen the error.
        if (code == 18)
            service.killMe("Fatal error");
    }

    @Override
    public void onRefresh() {
        service.createSessionMonitor();
        GroupCallDispatcher gc = service.getGroupCallDispatcher();
        // gc may be null; listeners still receive onDispatcherChanged with that value.
        if (gc != null) {
            gc.registerListener();
        }

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                for (ServiceListener listener : copy) {
                    listener.onDispatcherChanged(gc);
                }
            }
        }
    }

    @Override
    public void onDone() {
        Debugger.i(TAG, "serviceStateUpdate");
        synchronized(listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                // The core's onDone reaches listeners as onDestroyed; no service state changes.
                for (ServiceListener listener : copy)
                    listener.onDestroyed();
            }
        }
    }

    /**
     * Relays a start to each listener's onStarted; unlike the core callbacks, it is called by
     * other code.
     */
    public void notifyStarted() {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                for (ServiceListener listener : copy)
                    listener.onStarted();
            }
        }
    }

    public boolean allListenersReady() {
        // Returns true when no listener is attached. The non-short-circuit &= calls isEnabled on
        // every listener even after one returns false.
        boolean flag = true;
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                for (ServiceListener listener : copy)
                    flag &= listener.isEnabled();
            }
        }
        return flag;
    }

    public void onEmailSupportCompleted() {
        Debugger.i(TAG, "onEmailSupportCompleted");

        synchronized(listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                for (ServiceListener listener: copy)
                    listener.onResumed();
            }
        }
    }

    /**
     * Returns true only when this call started the default call or took over a listen-only call; a
     * PTT block, a busy listener or an ordinary active call all yield false.
     */
    public boolean sendPttPress() {
        EmergencyCallManager cc = service.getCallController();
        if (!cc.isPttBlocked()) {
            boolean flag = false;
            synchronized (listeners) {
                // Listeners are polled only when the service was not in a call or audioMode is 1;
                // otherwise their busy state is ignored. The |= asks every listener rather than
                // stopping at the first busy one.
                if (!listeners.isEmpty() && (!service.wasInCall || (service.audioMode == 1))) {
                    ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                    for (ServiceListener listener : copy) {
                        Debugger.i(TAG, "Send PTT press to " + listener);
                        flag |= listener.isBusy();
                    }
                }
            }
            if (!flag) {
                if (!cc.hasActiveCalls()) {
                    cc.startDefaultCall();
                    return true;
                } else {
                    GroupItem[] gi = cc.getActiveCalls();
                    // Only the first active call is examined; when it is listen-only the PTT
                    // controller is given call id 0 and the press counts as handled.
                    if (gi != null && gi[0].isListenOnly()) {
                        service.pttController.setCallId(0);

                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void onPttButtonRelease() {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                for (ServiceListener listener : copy) {
                    Debugger.i(TAG, "Send PTT release to " + listener);
                    listener.onReset();
                }
            } else {
                // With no listener attached, bring the call UI to the foreground when possible
                List.Entry defaultCallee = service.getDefaultCallee();
                boolean inCall = service.getCallController().hasActiveCalls();
                KeyguardManager keygardMgr = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
                boolean isScreenLocked = keygardMgr.inKeyguardRestrictedInputMode();
                Debugger.i(TAG, "pttButtonRelease: inCall=" + inCall
                        + ", isScreenLocked=" + isScreenLocked + ", uiCallClass" + uiCallClass);
                // All five conditions must hold: no active call, keyguard not engaged, no
                // configuration or no default callee, a resolved uiCallClass, and a device that
                // DeviceModels does not report as Zebra.
                if (!inCall && !isScreenLocked && (service.getConfiguration() == null || defaultCallee == null) &&
                        uiCallClass != null && !DeviceModels.isZebraDevice())
                {
                    Debugger.i(TAG, "pttButtonRelease: fg " + uiCallClass);
                    Intent notificationIntent = new Intent(service, uiCallClass);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                    // If sending the PendingIntent throws, the same intent is started directly
                    // from the service as a fallback.
                    try {
                        pendingIntent.send();
                    } catch (Exception e) {
                        Debugger.e(TAG, "Failed to launch UI by pendingIntent. Try startActivity.", e);
                        service.startActivity(notificationIntent);
                    }
                }
            }
        }
    }

    /**
     * Returns the delay-burst handling in error to its initial state: empty window, no pending
     * launch, reporting enabled.
     */
    public void reset() {
        Debugger.i("CoreObserver", "reset");
        processingDelays.clear();
        uiLaunchPending = false;
        delayReportEnabled = true;
    }

    public boolean wasConfigUpdated() {
        Debugger.i(TAG, "wasConfigUpdated: " + configUpdated);
        // Read-and-clear: a second call returns false unless another configuration was applied
        // with no listener attached in between.
        boolean flag = configUpdated;
        configUpdated = false;
        return flag;
    }

    public boolean hasListener(ServiceListener listener) {
        // Matching uses the listener's equals; the list is read without taking its lock.
        return listeners.contains(listener);
    }

    public void addListener(ServiceListener listener) {
        Debugger.i(TAG, "addListener: " + listeners.size() + ", " + listener);
        synchronized (listeners) {
            // The BLE button connection is requested only when the list goes from empty to one
            // listener.
            if (listeners.size() == 0)
                service.connectBleButtonIfNeeded();

            try {
                listeners.add(listener);
            } catch (Exception ignored) {
            }
        }
        // deliver a pending processing delay notification to the new listener
        if (listener != null && uiLaunchPending) {
            // The flag is read outside the lock; a null listener is still appended to the list but
            // does not consume the flag.
            uiLaunchPending = false;
            listener.onStopped();
        }
    }

    @Override
    public void onStarted() {
        Debugger.i(TAG, "lowerLayerUp");

        // firstRun is set by onStatus for session states 0, 1 and 11 and is not cleared here, so
        // every onStarted while it stays true re-checks satellite state.
        if (service.firstRun) {
            service.checkSatelliteState();
        }

        // The core's onStarted reaches listeners as onPaused.
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                for (ServiceListener listener : copy)
                    listener.onPaused();
            }
        }
    }

    @Override
    public void onReady() {
        service.createMessageManager();
        MessageManager2 mm = service.getUiHandler();
        // Listeners receive mm even when it is null, in which case no event handler is registered.
        if (mm != null) {
            mm.registerEventHandler();
        }
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                for (ServiceListener listener : copy) {
                    listener.onMessageManagerChanged(mm);
                }
            }
        }
    }

    @Override
    public void onStopped() {
        // Also run from onConfigured on the main thread, so this happens both when the core
        // reports it and after each applied configuration; listeners get lm even when null.
        service.createDeviceMonitor();

        ListManagementProxy lm = service.getListManager();
        if (lm != null) {
            lm.registerListener();
        }

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                for (ServiceListener listener : copy) {
                    listener.onListManagerChanged(lm);
                }
            }
        }
    }

    @Override
    public void onIdle() {
        // setThreadPriority without a thread id changes the calling thread, which here is the
        // thread delivering this core callback.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        Debugger.e(TAG, "Core thread priority set to " + android.os.Process.getThreadPriority(android.os.Process.myTid()));
    }

    @Override
    public void onBusy(int feature) {
        Debugger.i(TAG, "featureSupported: " + feature);
        // The service records the feature first, then each listener gets onStateChanged with the
        // same value.
        service.onFeatureSupported(feature);
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                for (ServiceListener listener : copy) {
                    listener.onStateChanged(feature);
                }
            }
        }
    }

    // Challenge response: SHA digest over the sequence, the two uid bytes, the password and the challenge
    @Override
    public byte[] transform(int challenge, int nonce, byte[] privateKey) {
        Debugger.s(TAG, "getChallengeResponse: seq=" + challenge + ", uid=" + nonce);

        try {
            // The "SHA" name selects SHA-1 in the standard Java providers, so the response is 20
            // bytes.
            MessageDigest md = MessageDigest.getInstance("SHA");
            // The digest input is, in order: the low byte of challenge, the low then high byte of
            // nonce, the bytes of getDeviceId, then privateKey. For nonce 300: 300 - 1*256 = 44,
            // then 300/256 = 1, so bytes 44 and 1 are fed.
            md.update((byte) (challenge));
            md.update((byte) ((nonce) - (nonce) / 256 * 256));
            md.update((byte) (((nonce)) / 256));
            String password = getDeviceId();
            if (password != null) {
                // String.getBytes() encodes with the platform default charset, so the digest
                // depends on it for non-ASCII passwords.
                md.update(password.getBytes());
            }
            else {
                Debugger.w(TAG, "password null");
                md.update("".getBytes());
            }
            md.update(privateKey);
            byte[] response = md.digest();
            Debugger.s(TAG, "Digest: (" + response.length + ")");
            return response;
        }
        catch (NoSuchAlgorithmException e) {
            Debugger.i(TAG, "GetChallengeResponse failed");
            return privateKey;
        }
    }

    @Override
    public void onAlert(int code) {
        // The state change is only logged; no service or listener action follows.
        Debugger.i(TAG, "transactionProcessorStateChange: " + TransactionProcessorState.getName(code));
    }

    // The password passed to the core is the activation code, else the configured password, else the serial number
    @Override
    public String getDeviceId() {
        Debugger.i(TAG, "getPassword");
        // transform calls this for every challenge, so changing the activation code or
        // configuration alters later responses.
        String activationCode = service.getActivationCode();
        if (activationCode != null) {
            return activationCode;
        }
        Debugger.e(TAG, "activation code was null in shared preferences. try using config.password");
        Configuration config = service.getConfiguration();
        if (config != null && config.password != null) {
            return config.password;
        }
        Debugger.w(TAG, "could not get password from config. Use serial number");
        return service.getSerialNumber();
    }

    @Override
    public void onListReceived(final List list) {
        Debugger.i(TAG, "listData " + list.name);

        List theList;
        // The list type selects the slot: 0 contacts, 1 groups, anything else a group member list.
        // The returned list, not the input, is what checkDefaultCalleeUpgrade and listeners
        // receive.
        if (list.type == 0) {
            Debugger.i(TAG, "Got Contact List");
            theList = listConverter.setSlot(0, list);
        }
        else if (list.type == 1) {
            Debugger.i(TAG, "Got Group List");
            theList = listConverter.setSlot(1, list);

            synchronized (listeners) {
                if (!listeners.isEmpty()) {
                    ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                    for (ServiceListener listener : copy) {
                        // Only group lists trigger onIdle, and this happens before the default
                        // callee check and onListChanged.
                        listener.onIdle();
                    }
                }
            }
        }
        else {
            theList = listConverter.setSlot(2, list);
            GroupMemberList gml = (GroupMemberList)theList;
            Debugger.s(TAG, "Got Group Presence List: " + gml.name + "(" + gml.id + ")");
        }

        Configuration config = service.getConfiguration();
        // The default callee is checked against the incoming list only when its stored type equals
        // this list's type and its id is positive. Stored type 1, id 7 and a group list without
        // entry 7 reset both values to 0 and suspend provisioning.
        if (config != null && config.defaultCalleeType.use == list.type) {
            final int entryId = config.defaultCalleeId.use;
            if (entryId > 0) {
                final List.Entry entry = list.getEntryById(entryId);
                if(entry == null) {
                    // the default callee is not in the current list
                    Debugger.w(TAG, "Can't find default callee. Reset it");
                    service.getConfiguration().defaultCalleeId.use = 0;
                    service.getConfiguration().defaultCalleeType.use = 0;
                    service.suspendProvisioning();
                }
            }
        }

        // Runs for every received list, whether or not the default callee was reset above.
        service.checkDefaultCalleeUpgrade(theList);

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                for (ServiceListener listener : copy)
                    listener.onListChanged(theList);
            }
        }
    }

    @Override
    public void onStatus(int status) {
        Debugger.i(TAG, "sessionStateChange: " + status);

        // Status 4 clears the busy timer and server error and resumes provisioning and
        // registration. Statuses 0 and 1 schedule a bonk for 60000 ms, mark firstRun and shut the
        // service down; 11 only marks firstRun.
        if (status == 4) {
            service.cancelBusyBonkTimer();
            service.setServerError(false);
            service.resumeProvisioning();
            service.restartRegistration();
        } else {
            if (status == 1 || status == 0) {
                service.scheduleBonk(DeviceModels.isAlpsN50N58N59(), 60000);
                service.firstRun = true;
                service.shutdown();
            } else if (status == 11) {
                service.firstRun = true;
            }
        }

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                for (ServiceListener listener : copy)
                    listener.onCounterChanged(status);
            }
        }

        service.updateNotificationSessionState();
        // This second call passes true only on devices matched by isAlpsN50N58N59 with status 11
        // or 13; for status 0 or 1 it follows the earlier call in the same callback.
        service.scheduleBonk(DeviceModels.isAlpsN50N58N59()&&
                (status == 11 || status == 13),
                60000);
    }

    @Override
    public void onProvisioned(Configuration.ProvisionInfo info) {
        // The second argument is true unless the client state is 10; the same test guards
        // applyConfiguration in onConfigured.
        service.applyProvision(info, service.getClientState() != 10);
    }

    @Override
    public void onConfigured(final Configuration config) {
        Debugger.i(TAG, "storeConfiguration");

        // Everything below runs later on the main thread, so onConfigured returns before the
        // configuration is applied and before listeners are told.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                service.applyConfiguration(config, service.getClientState() != 10);
                // list management follows the features of the new config, as at registration
                onStopped();

                synchronized (listeners) {
                    if (!listeners.isEmpty()) {
                        ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                        for (ServiceListener listener : copy) {
                            // Listeners get the service's configuration as read after
                            // applyConfiguration, not the config argument, followed by onIdle.
                            listener.onConfigChanged(service.getConfiguration());
                            listener.onIdle();
                        }
                    } else {
                        Debugger.i(TAG, "setConfig: configWasUpdated: userToken: " + (config != null ? config.userToken : "null"));
                        // With no listener, the update is kept in configUpdated for
                        // wasConfigUpdated to report.
                        configUpdated = true;
                    }
                }

                if (config != null) {
                    // The required permissions depend on featureKeys 0 and 1, and the request is
                    // made with code 9; a null config skips the request.
                    service.requestPermission(
                            PermissionHelper.getRequiredPermissions(
                                    config.featureKeys[0] || config.featureKeys[1],
                                    config.featureKeys[0]),
                            9
                    );
                }
            }
        });
    }

    @Override
    public boolean matches(CallHistEntry e) {
        TypedCallHistEntry call;
        // The history entry type is chosen by callType: 1 gives IndividualCallEntryAlt, any other
        // value IndividualCallEntry.
        if (e.callType == 1)
            call = new IndividualCallEntryAlt();
        else
            call = new IndividualCallEntry();

        call.duration = e.duration;
        call.endReason = e.endReason;
        call.missed = e.missed;
        call.mobileOriginated = e.mobileOriginated;
        call.timestamp = e.timestamp;
        call.callType = e.callType;
        call.callAnswerType = e.callAnswerType;
        call.groupId = e.groupId;
        call.groupName = e.groupName;
        call.originator = e.originator;
        if (e.participants != null) {
            // state holds the participant count and participants a new list, so later changes to
            // e's list do not reach the stored entry; when e has none both keep their defaults.
            call.state = e.participants.size();
            call.participants = new ArrayList<>(e.participants);
        }
        call.voiceRecorderUuid = e.voiceRecorderUuid;

        // if there is an encrypted voice recording, copy key and nonce
        if (e.voiceRecorderKey != null && e.voiceRecorderKey.length > 0)
        {
            // The new array keeps the stored entry independent of e; null or empty arrays are not
            // copied and the field keeps its default.
            call.voiceRecorderKey = new byte[e.voiceRecorderKey.length];
            System.arraycopy(e.voiceRecorderKey, 0, call.voiceRecorderKey, 0, e.voiceRecorderKey.length);
        }
        if (e.voiceRecorderNonce != null && e.voiceRecorderNonce.length > 0)
        {
            call.voiceRecorderNonce = new byte[e.voiceRecorderNonce.length];
            System.arraycopy(e.voiceRecorderNonce, 0, call.voiceRecorderNonce, 0, e.voiceRecorderNonce.length);
        }

        // The converted entry is stored before listeners are notified, and listeners get the
        // original CallHistEntry, not the converted one.
        ConversationCache history = service.getCallHistoryRecord();
        if (history != null) {
            history.addConversation(call);
        }

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                for (ServiceListener listener : copy) {
                    listener.onCallHistoryChanged(e);
                }
            }
        }

        Configuration config = service.getConfiguration();
        // With no configuration the endless alert is off, so the default true for
        // notifyForAllMissedCalls changes nothing there.
        boolean playEndlessAlert = (config != null && config.missedCallEndlessAlert.use);
        boolean notifyForAllMissedCalls = config == null || config.notifyForAllMissedCalls.use;
        boolean inBackground = service.isConnected();
        boolean isBackgroundCallNotificationEnabled = service.isReady();
        Debugger.i(TAG, "addEntry: playEndlessAlert setting=" + playEndlessAlert + ", inBg=" + inBackground
                + ", nfamc=" + notifyForAllMissedCalls + ", bgCallNot=" + isBackgroundCallNotificationEnabled);
        // The endless alert needs an incoming, missed call with the setting on, and then any of:
        // isConnected false, notify-for-all on, or isReady false. Connected, ready and
        // notify-for-all off gives no alert.
        if( (!e.mobileOriginated) && e.missed && playEndlessAlert &&
                ( (!inBackground)
                || notifyForAllMissedCalls
                || (!isBackgroundCallNotificationEnabled) )
                )
        {
            Debugger.i(TAG, "playEndlessAlert");
            service.getAudioRouter().startEndlessAlert();
        }

        // The missed-call notification is scheduled for every entry, and the method always returns
        // true, so every entry passes this filter.
        service.scheduleMissedCallNotify(e);

        return true;
    }

    public void notifyBooleanState(final boolean on) {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                for (ServiceListener listener : copy) {
                    // Relays the flag to each listener's onFlagChanged; no service state changes.
                    listener.onFlagChanged(on);
                }
            }
        }
    }

    @Override
    public void onPair(String key, String value) {
        Debugger.i(TAG, "userAuthenticationRequired: url=" + key);
        // Registration restarts and the key and value are stored in the service before listeners
        // get onPairChanged.
        service.restartRegistration();
        service.setPendingTagAndValue(key, value);
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                for (ServiceListener listener : copy) {
                    listener.onPairChanged(key, value);
                }
            }
        }
    }

    public void notifyGroupEntry(int key, GroupList.Entry groupUpdate) {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ServiceListener[] copy = listeners.toArray(new ServiceListener[listeners.size()]);
                for (ServiceListener listener : copy) {
                    // Relays the group entry and its key to listeners; the service is not
                    // involved.
                    listener.onGroupEntryChanged(key, groupUpdate);
                }
            }
        }
    }

    @Override
    public void onTimestamp(long seq) {
        // Forwards the value unchanged to onTcpSocketRtt.
        service.onTcpSocketRtt(seq);
    }
}
