/*
 * Runs the client core. It builds the signalling, register, presence, list, call, config and HTTP
 * parts around one event queue, wires each part's listener back into itself and forwards results
 * to the ClientCoreCallback. Every public request and network event is posted as a task, so most
 * shared fields here are touched only on the queue thread, which starts in setCallback. A start
 * goes through a config fetch or a stored Configuration and then startSession. Once the register
 * protocol reports its sockets ready, goOnline brings the other parts online, and updateStatus
 * folds the parts' states into one SessionState that it reports on change.
 */
package app.support;

import app.call.session.CallManager;
import app.call.session.CallProcessor;
import app.client.ClientCore;
import app.client.ContactListListener;
import app.client.LocationListener;
import app.client.MessageHandler;
import app.config.update.ConfigUpdater;
import app.eventqueue.EventQueue;
import app.floor.proto.EpttProtocol;
import app.floor.proto.ExtendedSettings;
import app.floor.proto.LctSettings;
import app.floor.proto.SignalingConnection;
import app.list.ListProcessor;
import app.listcache.ListCache;
import app.listmanagement.ListManagementV2;
import app.listmanagement.ListManagerBase;
import app.listmanagement.LmV1Manager;
import app.location.LocationRequester;
import app.location.LocationRequester2;
import app.location.LocationServiceBase;
import app.location.LocationTracker;
import app.messaging.AbstractMessageManager;
import app.messaging.MessageManager;
import app.messaging.MessageManagerV2;
import app.presence.PresenceStateMachine;
import app.presence.PresenceStateMachine.PresenceState2;
import app.presence.RedundancyProtocol;
import app.presence.RedundancyProtocol.ProtocolState;
import app.ptt.network.CallHistEntryFilter;
import app.ptt.network.CallService;
import app.ptt.network.CryptoService;
import app.ptt.network.DebugLog;
import app.ptt.network.LocationProvider;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.TaskProcessor;
import app.ptt.network.TcpSocket;
import app.ptt.network.TimerService;
import app.ptt.network.VoiceBuffer;
import app.ptt.network.WebserviceClient;
import app.ptt.network.WebserviceCodec;
import app.transaction.TransactionProcessor;

import com.milalia.eptt.core.common.Build;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.Protocol;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.common.SessionState;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The client core: builds the protocol parts, joins their listeners and runs every request on
 * the event queue thread.
 */
public final class CoreManager implements ClientCore, NetworkInterface2.NetworkListener {

    /** Queued start of the core (login, provision or start from a stored config). */
    public final class NormalStartTask extends EventQueue.Event {
        private final Runnable start;
        NormalStartTask(Runnable start) { this.start = start; }
        /**
         * Resumes the HTTP processor first, so that the requests the start makes can go out when
         * the lower layer is already up.
         */
        @Override public void process() { resumeHttp(); start.run(); }
        @Override public String toString() { return "NormalStartTask"; }
    }

    /**
     * Plain wrapper that lets post run any Runnable as a queue event.
     */
    private final class Task extends EventQueue.Event {
        private final Runnable r;
        Task(Runnable r) { this.r = r; }
        @Override public void process() { r.run(); }
    }

    // RedundancyListener.ErrorCode2 ordinal -> ErrorCode (REGISTER_CONFIG_UPDATE asks for a config instead)
    private static final int[] REGISTER_ERRORS = { ErrorCode.FATAL_ERROR, ErrorCode.AUTH_FAILURE,
            ErrorCode.SERVER_BUSY, -1, ErrorCode.SOFTWARE_INVALID, ErrorCode.UNTRUSTED, ErrorCode.SERVER_UNTRUSTED,
            ErrorCode.SERVER_AUTH_FAILURE, ErrorCode.KEY_AGREE_FAILED, ErrorCode.VP_REQUIRED, ErrorCode.NETWORK_FAILURE,
            ErrorCode.SERVER_CERTIFICATE_NAME_MISMATCH, ErrorCode.SERVER_CERTIFICATE_EXPIRED, ErrorCode.SERVER_CERTIFICATE_BAD };

    private final NetworkInterface2 net;
    private final CryptoService crypto;
    private final WebserviceCodec codec;
    private final EventQueue queue;
    private final Thread queueThread;
    private final EpttProtocol eptt;
    /**
     * The two signalling connections, 0 and 1. The register protocol gets both and later names
     * which of them serve as primary and secondary.
     */
    private final SignalingConnection sc0, sc1;
    /**
     * Signalling transaction processor, separate from the HTTP TransactionProcessor in httpTp
     * despite the shared simple name.
     */
    private final app.floor.proto.TransactionProcessor sigTp;
    private final RedundancyProtocol rp;
    private final PresenceStateMachine psm;
    private final TransactionProcessor httpTp;
    private final ConfigUpdater config;
    private final ListCache cache;
    private final ListProcessor lp;
    private final CallManager calls;
    private final EmailSupportUploader support;
    private final LocationTracker tracker;

    /**
     * Set by setCallback. Most listeners call it without a null check, which holds because the
     * queue thread only starts in setCallback after this field is assigned.
     */
    private ClientCoreCallback callback;
    /**
     * messages, listManager and locations stay null until the server reports a nonzero version for
     * their sub-protocol in onSubProtocol, and their getters return null until then.
     */
    private AbstractMessageManager messages;
    private ListManagerBase listManager;
    private LocationServiceBase locations;
    /**
     * Last nonzero version seen per sub-protocol index. Starting at 0, the first nonzero version
     * builds the manager, and only a different nonzero version rebuilds it.
     */
    private final int[] subProtocols = new int[Protocol.SUB_PROTOCOL_MAX];
    private Configuration configuration;
    private Configuration.ProvisionInfo provisionInfo;
    private Configuration.OauthConfig oauth;
    private PlatformInfo platformInfo;
    private ServiceStates serviceStates;
    /**
     * Talkgroup handed out by getCapabilities at registration; null sends no capabilities.
     */
    private GroupList.Entry selectedGroup;
    private LocationProvider locationProvider;
    /**
     * Contact list from the cache. Its presence states may arrive before or after the list, so
     * both are kept and joined by showPresence.
     */
    private ContactList contacts;
    /**
     * Empty at first, so showPresence changes nothing until the presence state machine reports
     * states.
     */
    private int[] contactStates = new int[0];
    private boolean running;
    private boolean stopPending; // a de-registration was accepted; the session stops once it completes
    private int pendingState = -1; // PROVISION, CONFIG_UPDATE or USER_AUTHENTICATION while a config is awaited
    /**
     * Last state from the call manager; updateStatus tests only for the value 1, which chooses
     * NETWORK_OFFLINE_VOICECALL.
     */
    private int callState = 2;
    /**
     * Last SessionState reported; updateStatus compares against it so the callback hears only
     * changes.
     */
    private int status = SessionState.STOPPED;

    /**
     * Builds the parts in dependency order. The queue comes first, since most parts take it, then
     * the signalling connections before the register protocol that takes them, then httpTp before
     * the config, cache and support parts built on it. The queue thread is created but not
     * started, so events posted before setCallback wait in the queue.
     */
    public CoreManager(CallHistEntryFilter callHistEntryFilter, WebserviceClient store, NetworkInterface2 net,
                       TaskProcessor pim, TimerService ts, VoiceBuffer voice, CryptoService crypto,
                       WebserviceCodec codec, int callCount) {
        this.net = net;
        this.crypto = crypto;
        this.codec = codec;
        queue = new EventQueue(ts, false);
        queue.setListener(new QueueListener());
        eptt = new EpttProtocol(net, ts, crypto, voice, callCount);
        sc0 = new SignalingConnection(0, queue, net, ts, crypto);
        sc1 = new SignalingConnection(1, queue, net, ts, crypto);
        sigTp = new app.floor.proto.TransactionProcessor(net, ts);
        sigTp.addListener(new SignalingListener());
        rp = new RedundancyProtocol(ts, net, queue, eptt, crypto, sc0, sc1);
        rp.setListener(new RegisterListener());
        psm = new PresenceStateMachine(ts, net, eptt, sigTp);
        psm.setListener(new PresenceListener());
        httpTp = new TransactionProcessor(queue, net, ts, crypto);
        httpTp.setListener(new HttpListener());
        config = new ConfigUpdater(crypto, codec, httpTp);
        config.setListener(new ConfigListener());
        cache = new ListCache(queue, store, pim, ts, crypto, codec, httpTp);
        cache.addListener(new CacheListener());
        lp = new ListProcessor(ts, net, eptt, sigTp);
        lp.setListener(new RowListener());
        calls = new CallManager(callCount, queue, ts, net, voice, eptt, crypto, cache, callHistEntryFilter, sigTp);
        calls.setCallbacks(new CallListener());
        support = new EmailSupportUploader(httpTp);
        // The lambda reads callback when an upload fails, so a callback must be set by then; the
        // failure's own code is replaced by EMAIL_SUPPORT_FAILURE.
        support.setErrorListener((code, err) -> callback.error(ErrorCode.EMAIL_SUPPORT_FAILURE, err));
        tracker = new LocationTracker(ts);
        tracker.setActivityListener(active -> DebugLog.debug1(8, "CM: location sampling active=", active));
        // From here on, network events arrive on the network's threads, and each handler below
        // only posts them to the queue.
        net.registerListener(this);
        queueThread = new Thread(queue, "core");
    }

    /**
     * Sets running at once on the caller's thread, so isRunning reports true before the queued
     * start has run; it always returns true.
     */
    private boolean start(Runnable r) {
        running = true;
        queue.post(new NormalStartTask(r));
        return true;
    }

    private void post(Runnable r) {
        queue.post(new Task(r));
    }

    /**
     * Resumes only when httpTp reports state 2 and the lower layer is up; otherwise the processor
     * is left as it is until a later call here.
     */
    private void resumeHttp() {
        if (httpTp.getState() == 2 && net.isLowerLayerUp(false)) {
            httpTp.resume();
        }
    }

    // ── ClientCore ───────────────────────────────────────────────────────

    @Override
    public boolean login(String provisionUrl, String brandedDomain, String activationCode, PlatformInfo pi, ServiceStates ss) {
        // Built on the caller's thread. provisionUrl wins; otherwise provision. is prefixed to
        // brandedDomain, or to Protocol.SLA_BRANDED_DOMAIN when that is null too, and
        // PROVISION_URL_SUFFIX is appended.
        final String url = provisionUrl != null ? provisionUrl : "https://provision."
                + (brandedDomain != null ? brandedDomain : Protocol.SLA_BRANDED_DOMAIN) + Protocol.PROVISION_URL_SUFFIX;
        return start(() -> {
            platformInfo = pi;
            serviceStates = ss;
            // PROVISION shows as the status until the config listener clears the pending state
            // with a configuration or an error.
            setPending(SessionState.PROVISION);
            config.requestConsumerConfig(url, activationCode);
        });
    }

    @Override
    public boolean provision(Configuration.ProvisionInfo info, PlatformInfo pi, ServiceStates ss) {
        // Registers the device with the given details; results come back through ConfigListener.
        return start(() -> {
            platformInfo = pi;
            serviceStates = ss;
            registerDevice(info);
        });
    }

    @Override
    public boolean provisionFrom(Configuration c, PlatformInfo pi, ServiceStates ss, Configuration.ProvisionInfo info) {
        // Skips any config fetch. provisionInfo is set first so deviceToken finds it while the
        // stored configuration is applied and the session is started in the same task.
        return start(() -> {
            platformInfo = pi;
            serviceStates = ss;
            provisionInfo = info;
            applyConfiguration(c);
            startSession();
        });
    }

    @Override
    public String getVersion() {
        return Build.VERSION;
    }

    /** Signalling response timeout (satellite links ask for longer ones); 0 restores the default. */
    @Override
    public void setLevel(int timeoutMs) {
        post(() -> sigTp.setResponseTimeout(timeoutMs));
    }

    /** Register response timeout; 0 restores the default. */
    @Override
    public void setState(int timeoutMs) {
        post(() -> rp.setResponseTimeout(timeoutMs));
    }

    @Override
    public String[][] getLogEntries() {
        // Read on the caller's thread rather than posted, so each part is queried directly while
        // the queue may still be running.
        String[][][] parts = { queue.getDebugInfo(), httpTp.getDebugInfo(), rp.getDebugState(), psm.getDebugInfo(),
                lp.getDebugInfo(), cache.getDebugInfo(), calls.getDebugInfo(), eptt.describe() };
        Vector<String[]> rows = new Vector<>();
        for (String[][] part : parts) {
            // a part with nothing to report (not started, no connection) gives null
            for (String[] row : part != null ? part : new String[0][]) {
                rows.add(row);
            }
        }
        // Rows keep the parts' order: queue, HTTP, register, presence, list processor, cache,
        // calls, then protocol.
        return rows.toArray(new String[rows.size()][]);
    }

    @Override
    public LocationListener getLocationHandler() {
        // Null until the server reports a location manager version.
        return locations;
    }

    /** Completes an OAuth sign-in with the access token the sign-in page returned. */
    @Override
    public void updateContact(String token, Hashtable<String, String> context, Hashtable<String, String> headers) {
        post(() -> {
            setPending(SessionState.CONFIG_UPDATE);
            // oauth must already have been set by ConfigListener.onOauthConfig. The status shows
            // CONFIG_UPDATE until a configuration or an error comes back.
            config.requestWithAccessToken(oauth.configUrl, deviceToken(), token, context, headers);
        });
    }

    /** Trades the OAuth authorisation code for an access token. */
    @Override
    public void removeContact(String code, Hashtable<String, String> overrides, Hashtable<String, String> headers) {
        // The client id comes from the PlatformInfo given at start, or is null when none was
        // given; the token arrives in ConfigListener.onOauthToken.
        post(() -> config.requestOauthToken(oauth.accessUrl, code, platformInfo != null ? platformInfo.clientId : null,
                overrides, headers));
    }

    @Override
    public void sendData(String url, byte[] zip) {
        post(() -> {
            // A null url keeps the uploader's current URL, which applyConfiguration sets to the
            // configuration's configUrl.
            if (url != null) {
                support.setUrl(url);
            }
            support.sendEmail(zip);
        });
    }

    /** Restarts the core from its last configuration. */
    @Override
    public void initialize() {
        // Uses start rather than post, so running is set at once. stopSession then clears it, and
        // startSession sets it again only when a configuration was kept; without one the core
        // stays stopped.
        start(() -> {
            stopSession();
            if (configuration != null) {
                startSession();
            }
        });
    }

    @Override
    public void setDndStates(DndState[] d) {
        post(() -> psm.setBlockedStates(d));
    }

    /**
     * true: de-register with the server (the caller waits for STOPPED); false: stop at once.
     * Either way queued work of the stopped core is dropped; a start queued after it is kept.
     */
    @Override
    public void setEnabled(boolean deregister) {
        post(() -> {
            // With deregister, requestStop decides. If it accepts, stopPending makes
            // RegisterListener stop the session once the register protocol reaches STOPPED. If it
            // refuses, or deregister is false, the session stops here.
            if (!deregister || !rp.requestStop()) {
                stopSession();
            } else {
                stopPending = true;
            }
            queue.clearEvents(true);
        });
    }

    @Override
    public ContactListListener getContactListHandler() {
        // Null until the server reports a list manager version.
        return listManager;
    }

    @Override
    public void fetchGroupMembers(int groupId) {
        // member lists are type 3, as calls fetch them
        post(() -> cache.fetchIfStale(3, groupId, -1));
    }

    /** The core starts muted: no link latency reports until unmuted. */
    @Override
    public void setMuted(boolean muted) {
        post(() -> rp.setProgressEnabled(!muted));
    }

    @Override
    public void selectGroup(GroupList.Entry group) {
        // the active talkgroup goes to the server with the next registration; startGroupCall
        // would start a call (an emergency call with true)
        post(() -> {
            selectedGroup = group;
            // Forces a fresh registration at once, so getCapabilities hands the new group's id to
            // the register protocol; a null group sends no capabilities.
            rp.forceReRegister();
        });
    }

    @Override
    public void setOptions(LocationProvider l) {
        post(() -> {
            // The provider goes to every part that reports or tracks location before presence
            // sends its first location report.
            locationProvider = l;
            rp.setObserver(l);
            psm.setLocationProvider(l);
            lp.onLocationProvider(l);
            calls.setLocationProvider(l);
            tracker.setLocationSource(l);
            psm.sendInitialLocationReport();
        });
    }

    @Override
    public boolean isRunning() {
        // Set by start, startSession and stopSession, and cleared by a queue error.
        return running;
    }

    @Override
    public void setCallService(CallService callService) {
        post(() -> calls.setCallService(callService));
    }

    @Override
    public app.client.CallManager getCallManager() {
        // Returned directly rather than through the queue.
        return calls;
    }

    @Override
    public MessageHandler getMessageHandler() {
        // Null until the server reports a message manager version.
        return messages;
    }

    @Override
    public void shutdown() {
        // Drops queued events on the caller's thread before posting the stop, so the stop does not
        // wait behind pending work. The queue thread interrupts itself from inside that last task.
        queue.clearEvents(false);
        post(() -> {
            stopSession();
            queueThread.interrupt();
        });
    }

    @Override
    public void setCallback(ClientCoreCallback l) {
        // Assigned before the onIdle task is queued and before the thread starts, so every queued
        // task sees a callback.
        callback = l;
        post(() -> callback.onIdle());
        // The queue runs once there is a callback to report to.
        if (queueThread.getState() == Thread.State.NEW) {
            queueThread.start();
        }
    }

    /** The service states changed: re-register with them. */
    @Override
    public void connect() {
        post(() -> rp.handleServiceStateChange());
    }

    /** Drops the signalling links so they are set up again with the current network settings. */
    @Override
    public void disconnect() {
        post(() -> rp.onNetworkChanged());
    }

    @Override
    public int getStatus() {
        // Last SessionState computed by updateStatus.
        return status;
    }

    // ── Start, stop, configuration ───────────────────────────────────────

    private String deviceToken() {
        // Null until provisioning details are known, from provision, provisionFrom or
        // registerDevice.
        return provisionInfo != null ? provisionInfo.deviceToken : null;
    }

    private void registerDevice(Configuration.ProvisionInfo info) {
        // Stored first so that deviceToken returns this token to later config requests.
        provisionInfo = info;
        setPending(SessionState.PROVISION);
        config.registerDevice(info.configUrl, info.deviceToken);
    }

    private void requestConfig(String url) {
        // Does nothing before a configuration exists. A null or empty url falls back to
        // configuration.configUrl, as for requestConfig(null) after a register error.
        if (configuration != null) {
            setPending(SessionState.CONFIG_UPDATE);
            config.requestConfig(url != null && url.length() > 0 ? url : configuration.configUrl,
                    configuration.username, deviceToken(), true);
        }
    }

    private void applyConfiguration(Configuration c) {
        // The configuration is stored before applyManagerSettings reads it. Certificates, username
        // and device token reach crypto and httpTp within this same task.
        configuration = c;
        Helpers.setSystemEncoding(c.encoding);
        crypto.setServerPublicKeyCertificate(c.certificate);
        crypto.setIntermediatePublicKeyCertificate(c.certBundle);
        httpTp.setUsername(c.username);
        // A missing device token leaves httpTp's earlier token in place.
        if (deviceToken() != null) {
            httpTp.setDeviceToken(deviceToken());
        }
        support.setUrl(c.configUrl);
        if (c.qosInfo != null) {
            sc0.setTos(c.qosInfo.signalingToS);
            sc1.setTos(c.qosInfo.signalingToS);
        }
        // Location tracking and the debug filter change only when both feature arrays are present;
        // otherwise the earlier settings stay.
        if (c.featureKeys != null && c.featureKeyInts != null) {
            tracker.setSamplingSettings(new LctSettings(c.featureKeys[FeatureKey.FK_LOC_TRACKING_ENABLED],
                    c.featureKeyInts[FeatureKeyInt.FK_LOC_TRACKING_SAMPLE_PERIOD],
                    c.featureKeyInts[FeatureKeyInt.FK_LOC_TRACKING_REPORT_PERIOD]));
            DebugLog.setFilter(c.featureKeyInts[FeatureKeyInt.FK_CLIENT_DEBUG_FILTER]);
        }
        calls.setUserIdentity(c.userId, c.username, c.firstname, c.lastname);
        // emergency calls may be started unless the configuration's emergency settings say not
        calls.setExternalPttAllowed(c.emergencyCall == null || c.emergencyCall.initiateCall == null
                || c.emergencyCall.initiateCall.use);
        // Reapplies the server URL to managers already built; managers built later get it in
        // onSubProtocol.
        applyManagerSettings();
    }

    private void applyManagerSettings() {
        // Managers can appear before any configuration; they get the URL when applyConfiguration
        // calls here later.
        if (configuration == null) {
            return;
        }
        if (messages != null) {
            messages.setUrl(configuration.serverUrl);
        }
        if (listManager != null) {
            listManager.setName(configuration.serverUrl);
        }
        if (locations != null) {
            locations.setPageName(configuration.serverUrl);
            // Without feature keys the map stays enabled; with them, FK_SHOW_MAP decides.
            locations.setEnabled(configuration.featureKeys == null || configuration.featureKeys[FeatureKey.FK_SHOW_MAP]);
        }
    }

    private void startSession() {
        // Clears any pending config state and any awaited stop, so updateStatus reports the
        // protocol state rather than PROVISION or a stale de-registration.
        pendingState = -1;
        stopPending = false;
        running = true;
        // The signalling processor gets both connections before the register protocol starts.
        sigTp.start(sc0, sc1);
        psm.canStart();
        lp.start();
        cache.start();
        // When rp.start reports false, a re-registration is forced instead, using the
        // configuration just applied.
        if (!rp.start(configuration, platformInfo, serviceStates)) {
            rp.forceReRegister();
        }
        updateStatus();
    }

    /**
     * Stops every part, drops calls and the online state, and pauses HTTP. The status becomes
     * STOPPED when the register protocol reports STOPPED, because running is now false.
     */
    private void stopSession() {
        running = false;
        stopPending = false;
        pendingState = -1;
        rp.stop();
        psm.stopService();
        lp.stop();
        sigTp.stop();
        cache.stop();
        calls.goOffline();
        goOffline();
        // HTTP stays paused until resumeHttp runs again, from a start task, goOnline or
        // onLowerLayerUp.
        httpTp.pause();
        updateStatus();
    }

    /**
     * Needs a configuration, because the cache is given its list URL and username.
     * RegisterListener calls this when both sockets are ready.
     */
    private void goOnline(SignalingConnection primary, SignalingConnection secondary) {
        // lists are fetched once registered: signed with the session keys, in the server's list version
        cache.configure(configuration.listUrl, configuration.username);
        sigTp.goOnline(primary, secondary);
        psm.goOnline();
        psm.updatePresence(); // the server answers with the contacts' presence
        lp.goIdle();
        calls.goOnline();
        if (messages != null) {
            messages.setConnected(true);
        }
        // HTTP resumes here too, in case it was paused while the link was down.
        resumeHttp();
        psm.sendInitialLocationReport();
    }

    /**
     * Leaves the HTTP processor running; only stopSession and onLowerLayerDown pause it.
     */
    private void goOffline() {
        sigTp.goOffline();
        psm.goOffline();
        lp.goOffline();
        calls.goOffline();
        if (messages != null) {
            messages.setConnected(false);
        }
    }

    /**
     * Each pending state goes through here so the callback hears it at once.
     */
    private void setPending(int state) {
        pendingState = state;
        updateStatus();
    }

    /** One SessionState from the register, presence, list and config states. */
    private void updateStatus() {
        // Checks run in priority order: a pending config state wins, then stopped, de-registering,
        // offline and register progress; only a registered core looks at list sync and presence.
        // For example, rp IDLE with the link up, no list sync and presence PRESENCE gives
        // PRESENCE. The same with the link down and callState 1 gives NETWORK_OFFLINE_VOICECALL.
        int s;
        ProtocolState r = rp.getState();
        boolean up = net.isLowerLayerUp(false);
        if (pendingState >= 0) {
            s = pendingState;
        } else if (r == ProtocolState.STOPPED) {
            // A stopped register protocol reads as UNREGISTERED while the core is running, and as
            // STOPPED otherwise.
            s = running ? SessionState.UNREGISTERED : SessionState.STOPPED;
        } else if (r == ProtocolState.DEREGISTER) {
            s = SessionState.DEREGISTERING;
        } else if (!up || r == ProtocolState.DISCONNECTED) {
            s = callState == 1 ? SessionState.NETWORK_OFFLINE_VOICECALL : SessionState.NETWORK_OFFLINE;
        } else if (r == ProtocolState.UNREGISTERED) {
            s = SessionState.UNREGISTERED;
        } else if (r == ProtocolState.CONNECTING || r == ProtocolState.REGISTERING) {
            s = SessionState.REGISTERING;
        } else if (r == ProtocolState.AUTHENTICATING || r == ProtocolState.KEY_AGREEMENT) {
            s = SessionState.AUTHENTICATING;
        } else if (lp.getState() == ListProcessor.ProcState.LIST_SYNC) {
            s = SessionState.LIST_SYNC;
        } else {
            PresenceState2 p = psm.getState();
            s = p == PresenceState2.PRESENCE ? SessionState.PRESENCE
                    : p == PresenceState2.GROUP_PRESENCE ? SessionState.GROUP_PRESENCE
                    : p == PresenceState2.UPDATE ? SessionState.UPDATE : SessionState.IDLE;
        }
        // The callback hears only changes, and none before a callback is set.
        if (s != status) {
            status = s;
            if (callback != null) {
                callback.onStatus(s);
            }
        }
    }

    /** Server sub-protocol versions pick the manager forms; a version of 0 means no such service. */
    private void onSubProtocol(int index, int version) {
        // Voice privacy and list syncer versions are passed on every time, even a repeat or 0,
        // before the filter below.
        if (index == Protocol.SUB_PROTOCOL_VOICE_PRIVACY) {
            crypto.setVoicePrivacyVersion(version);
        } else if (index == Protocol.SUB_PROTOCOL_LIST_SYNCER) {
            cache.setServerVersion(version);
        }
        // Out-of-range indexes, repeated versions and 0 change nothing, so an existing manager is
        // kept when its service is later reported as 0.
        if (index >= subProtocols.length || subProtocols[index] == version || version == 0) {
            return;
        }
        subProtocols[index] = version;
        if (index == Protocol.SUB_PROTOCOL_MESSAGE_MANAGER) {
            // A version at or above SUB_PROTOCOL_VERSION_MESSAGE_MANAGER_V2 builds
            // MessageManagerV2, and a lower nonzero one builds MessageManager. A later, different
            // version replaces the manager.
            messages = version >= Protocol.SUB_PROTOCOL_VERSION_MESSAGE_MANAGER_V2
                    ? new MessageManagerV2(queue, codec, crypto, httpTp) : new MessageManager(queue, httpTp);
            messages.setAutoFlush(true);
            // Connected only if registration is already IDLE or DEGRADED; otherwise goOnline
            // connects it later.
            messages.setConnected(rp.getState() == ProtocolState.IDLE || rp.getState() == ProtocolState.DEGRADED);
            applyManagerSettings();
            // Each new manager is announced through its own callback method: onReady here,
            // onStopped for list management and onRefresh for location.
            callback.onReady();
        } else if (index == Protocol.SUB_PROTOCOL_LIST_MANAGER) {
            listManager = version >= Protocol.SUB_PROTOCOL_VERSION_LIST_MANAGER_V2
                    ? new ListManagementV2(queue, net, codec, crypto, httpTp) : new LmV1Manager(queue, net, httpTp);
            applyManagerSettings();
            callback.onStopped();
        } else if (index == Protocol.SUB_PROTOCOL_LOCATION_MANAGER) {
            locations = version >= Protocol.SUB_PROTOCOL_VERSION_LOCATION_MANAGER_V2
                    ? new LocationRequester2(queue, net, codec, crypto, httpTp) : new LocationRequester(queue, net, httpTp);
            // The tracker's reports go to the new location manager.
            tracker.setReportListener(locations);
            applyManagerSettings();
            callback.onRefresh();
        }
    }

    /** The contacts' presence states, in contact list order, onto the list's entries. */
    private void showPresence() {
        // Needs contacts set. States and entries are paired by position, stopping at the shorter
        // of the two: three states and five contacts update only the first three entries and leave
        // the rest as they were.
        java.util.Iterator<List.Entry> entries = contacts.iterator();
        for (int i = 0; i < contactStates.length && entries.hasNext(); i++) {
            ((ContactList.Entry) entries.next()).presence = contactStates[i];
        }
    }

    /** Config service failures: transport errors and the server's own codes, as ErrorCode values. */
    private static int configError(int code) {
        // The switch is tried first, so 3, 5, 7 and 8 always map to these codes. Any other code
        // from CONFIG_UPDATE_FAILURE_INTERNAL up to below ERROR_CODE_MAX passes through unchanged,
        // and everything else becomes CONFIG_UPDATE_FAILURE_GENERAL.
        switch (code) {
            case 3: return ErrorCode.CONFIG_UPDATE_FAILURE_SECURITY_ERROR;
            case 5: return ErrorCode.CONFIG_UPDATE_FAILURE_NO_DATA;
            case 7: return ErrorCode.CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR;
            case 8: return ErrorCode.CONFIG_UPDATE_FAILURE_TIMEOUT;
        }
        return code >= ErrorCode.CONFIG_UPDATE_FAILURE_INTERNAL && code < ErrorCode.ERROR_CODE_MAX
                ? code : ErrorCode.CONFIG_UPDATE_FAILURE_GENERAL;
    }

    // ── NetworkInterface2.NetworkListener (called on the network's threads) ──

    @Override
    public void onHostnameResolved(TcpSocket socket, String hostname, NetworkInterface2.HostAddress[] addresses) {
        // Posted, so the register protocol handles the resolved addresses on the queue thread.
        post(() -> rp.onAddressResolved(socket, hostname, addresses));
    }

    @Override
    public void onLowerLayerUp() {
        post(() -> {
            // The register protocol and calls learn of the link first, then HTTP resumes and the
            // status is recomputed before the callback's onStarted.
            rp.onLowerLayerUp();
            calls.onLowerLayerUp();
            resumeHttp();
            updateStatus();
            callback.onStarted();
        });
    }

    @Override
    public void onLowerLayerDown(int reason) {
        post(() -> {
            // HTTP is paused while the link is down, so no request is sent without it.
            rp.onLowerLayerDown(reason);
            calls.onLowerLayerDown();
            httpTp.pause();
            updateStatus();
        });
    }

    @Override
    public void onNetworkChanged() {
        post(() -> rp.onNetworkChanged());
    }

    // ── Part listeners (all run on the queue thread) ─────────────────────

    private final class QueueListener implements EventQueue.Listener {
        @Override
        public void reportDelay(long delta) {
            // delta reaches the callback as text in the error message.
            callback.error(ErrorCode.PROCESSING_DELAY_EXCEEDED, Long.toString(delta));
        }

        @Override
        public void error(int num, String msg) {
            // Any queue error counts as fatal: the core is marked not running and num is not
            // passed on.
            running = false;
            callback.error(ErrorCode.FATAL_ERROR, msg);
        }
    }

    private final class RegisterListener implements RedundancyProtocol.RedundancyListener {
        @Override
        public void onStateChanged(ProtocolState newState) {
            // A STOPPED state after an accepted de-registration finishes the stop; stopSession
            // updates the status itself, so the early return skips nothing.
            if (newState == ProtocolState.STOPPED && stopPending) {
                stopSession();
                return;
            }
            // Losing registration or the link takes the other parts offline until the next
            // onSocketsReady.
            if (newState == ProtocolState.UNREGISTERED || newState == ProtocolState.DISCONNECTED
                    || newState == ProtocolState.STOPPED) {
                goOffline();
            }
            updateStatus();
        }

        @Override
        public void onActiveSocket(int redundancyType, boolean primaryActive, SignalingConnection socket) {
            // The signalling processor switches to the socket the register protocol now names.
            sigTp.swapSockets(primaryActive, socket);
        }

        @Override
        public void onSocketsReady(int redundancyType, SignalingConnection primary, SignalingConnection secondary) {
            goOnline(primary, secondary);
            updateStatus();
        }

        @Override
        public void onConfigUpdate(String server) {
            requestConfig(server);
        }

        @Override
        public void onProtocolVersion(int serverVersion) {
            // Reported only; nothing here stops the session for an old server.
            if (serverVersion < 11) {
                callback.error(ErrorCode.SERVER_TOO_OLD, "server protocol " + serverVersion);
            }
        }

        @Override
        public void onRegistered() {
            callback.onDone();
        }

        @Override
        public void onLocationUpdate() {
            psm.requestReport();
        }

        @Override
        public void onError(ErrorCode2 errorCode, String message) {
            // A config-update error fetches a config from the stored configUrl. Every other code
            // is mapped through REGISTER_ERRORS by ordinal, so the table's order must follow the
            // enum's declaration order.
            if (errorCode == ErrorCode2.REGISTER_CONFIG_UPDATE) {
                requestConfig(null);
            } else {
                callback.error(REGISTER_ERRORS[errorCode.ordinal()], message);
            }
        }

        @Override
        public void onLatency(long latency) {
            callback.onTimestamp(latency);
        }

        @Override
        public void onRowStatus(int kind) {
            callback.onBusy(kind);
        }

        @Override
        public void onSubProtocol(int subAckType, int onOffStatus) {
            CoreManager.this.onSubProtocol(subAckType, onOffStatus);
        }

        @Override
        public void onSessionReset() {
            // A session reset makes the call manager reset its calls.
            calls.resetCalls();
        }

        @Override
        public byte[] buildChallengeResponse(int sequence, int kind, byte[] data) {
            // The answer is built by the callback, synchronously on the queue thread.
            return callback.transform(sequence, kind, data);
        }

        @Override
        public int[] getCapabilities() {
            // Null when no group has been selected.
            return selectedGroup != null ? new int[] { selectedGroup.id } : null;
        }

        @Override
        public void onSoftwareUpgrade(int length) {
            callback.onCode(length);
        }

        @Override
        public void onRegisterAccepted() {
            updateStatus();
        }

        @Override
        public void onListReset() {
            cache.reset(true);
        }

        @Override
        public void onFailureReport(ExtendedSettings failureReport) {
            psm.addNetworkFailureReport(failureReport);
        }

        @Override
        public void onFailureReportReady() {
            DebugLog.debug0(8, "CM: network failure report started");
            // Reported as NETWORK_FAILURE once the failure report is ready.
            callback.error(ErrorCode.NETWORK_FAILURE, "server connection lost");
        }
    }

    private final class PresenceListener implements PresenceStateMachine.PresenceListener {
        @Override
        public void onStateChanged(PresenceState2 newState) {
            updateStatus();
        }

        @Override
        public void onStatus(int version) {
            callback.onCode(version);
        }

        @Override
        public void onPresenceReady() {
            // Presence becoming ready resets the calls, as a session reset does.
            calls.resetCalls();
        }

        @Override
        public void onSentMessageState() {
            // Ignored until a message manager exists.
            if (messages != null) {
                messages.getStatusList();
            }
        }

        @Override
        public void onGroupPresence(int contactId, int presence, int[] groupBits, int presenceStatus, int subscriberCount) {
            // Group presence and group state bits are only logged.
            DebugLog.debug3(8, "CM: group presence ", contactId, " subscribers=", subscriberCount);
        }

        @Override
        public void onGroupBits(int count, int[] bits) {
            DebugLog.debug1(8, "CM: group states ", count);
        }

        @Override
        public void onListPresence(int total, int unopened) {
            // Progress goes to the message manager, which then flushes if ready; skipped until one
            // exists.
            if (messages != null) {
                messages.notifyProgress(total, unopened);
                messages.flushIfReady();
            }
        }

        @Override
        public void onListComplete(int listType, int listId, int version) {
            // The cache decides from the list type, id and version whether to fetch the list
            // again.
            cache.fetchIfStale(listType, listId, version);
        }

        @Override
        public void onContacts(int count, int[] states) {
            DebugLog.debug1(8, "CM: contact states ", count);
            // States are kept even before the contact list arrives, and onListLoaded applies them
            // when it does.
            contactStates = states;
            if (contacts != null) {
                showPresence();
                callback.onListReceived(contacts);
            }
        }

        @Override
        public void onMessage(String from) {
            // The sender string is used as the config URL; null or empty falls back to the stored
            // configUrl.
            requestConfig(from);
        }

        @Override
        public void onFailure(FailureType type, String key) {
            // Only FATAL failures map to FATAL_ERROR; all others map to UPDATE_PRESENCE_FAILURE.
            callback.error(type == FailureType.FATAL ? ErrorCode.FATAL_ERROR : ErrorCode.UPDATE_PRESENCE_FAILURE, key);
        }

        @Override
        public void onDrainRequired() {
            // A drain request is met by forcing a new registration.
            rp.forceReRegister();
        }

        @Override
        public void onLocationActive(boolean active) {
            DebugLog.debug1(8, "CM: location active=", active);
            // the device samples its location while a report waits for a fix (requestCurrentLocation), and stops once it has one
            if (locationProvider != null && active) {
                locationProvider.requestCurrentLocation();
            } else if (locationProvider != null) {
                locationProvider.getCurrentLocation(true);
            }
        }

        @Override
        public void onRedundancy(int type, boolean isPrimary, SignalingConnection connection) {
            // Passed on to the register protocol unchanged.
            rp.onRedundancyStatus(type, isPrimary, connection);
        }

        @Override
        public void onRequestToTalk(boolean available, String fromId) {
            // Only logged; the availability flag is not used.
            DebugLog.debug1(8, "CM: request to talk from ", fromId);
        }
    }

    private final class SignalingListener implements app.floor.proto.TransactionProcessor.TransactionListener {
        @Override
        public void onGoOnlineRequested() {
            // A go-online request from the signalling processor is met by forcing a
            // re-registration.
            rp.forceReRegister();
        }

        /**
         * Signalling state changes and failed transactions are ignored here.
         */
        @Override
        public void onStateChanged(app.floor.proto.TransactionProcessor.TransactionState state) {
        }

        @Override
        public void onTransactionFailed(int transactionId) {
        }
    }

    private final class RowListener implements ListProcessor.ProcessorListener {
        @Override
        public void onError(ErrorCode2 code, String message) {
            // FATAL maps to FATAL_ERROR, and every other code maps to LIST_SYNC_FAILURE.
            callback.error(code == ErrorCode2.FATAL ? ErrorCode.FATAL_ERROR : ErrorCode.LIST_SYNC_FAILURE, message);
        }

        @Override
        public void onListComplete(int count) {
            DebugLog.debug1(8, "CM: adhoc list complete, rows=", count);
        }

        @Override
        public void onRowBundle(EpttProtocol.ListListener.ListEntry[] rows) {
            // Ad hoc rows are queued in the cache.
            cache.queueAdhocRows(rows);
        }

        @Override
        public void onStateChanged(ListProcessor.ProcState newState) {
            updateStatus();
        }

        @Override
        public boolean canAcceptRows() {
            // The list processor may hand over more rows only while the cache's ad hoc queue is
            // empty.
            return cache.isAdhocEmpty();
        }
    }

    private final class HttpListener implements TransactionProcessor.ProcessorCallback {
        @Override
        public void onStateChanged(int state) {
            // HTTP processor states reach the callback as onAlert.
            callback.onAlert(state);
        }

        @Override
        public void onMessage(String message) {
            callback.error(ErrorCode.NETWORK_FAILURE, message);
        }

        @Override
        public String getPassword() {
            // The HTTP layer's password is the callback's device id.
            return callback.getDeviceId();
        }

        @Override
        public boolean isVpEnabled() {
            // Voice privacy counts as enabled whenever the protocol reports encryption.
            return eptt.isEncrypted();
        }
    }

    private final class ConfigListener implements ConfigUpdater.ConfigUpdateListener {
        @Override
        public void onConfiguration(Configuration c) {
            // The pending state is cleared before applying, so startSession or updateStatus
            // reports the protocol's state. The callback sees the configuration before the core
            // uses it.
            pendingState = -1;
            callback.onConfigured(c);
            applyConfiguration(c);
            // When the register protocol is stopped, the session starts; otherwise the running
            // session re-registers with the new configuration.
            if (rp.getState() == ProtocolState.STOPPED) {
                startSession();
            } else {
                rp.forceReRegister();
                updateStatus();
            }
        }

        @Override
        public void onOauthToken(OauthAccessToken token) {
            setPending(SessionState.CONFIG_UPDATE);
            // Needs oauth from an earlier onOauthConfig; no context or extra headers are sent on
            // this path.
            config.requestWithAccessToken(oauth.configUrl, deviceToken(), token.access_token, null, null);
        }

        @Override
        public void onOauthConfig(Configuration c) {
            // The status stays USER_AUTHENTICATION until the sign-in result comes back through
            // updateContact or removeContact.
            oauth = c.oauthConfig;
            setPending(SessionState.USER_AUTHENTICATION);
            // the sign-in page's response type: a code to trade at the token URL, else the token itself
            callback.onPair(oauth.oauthUrl, oauth.accessUrl != null && oauth.accessUrl.length() > 0 ? "code" : null);
        }

        @Override
        public void onProvisionInfo(Configuration.ProvisionInfo info) {
            // The callback sees the provisioning details before the device is registered with
            // them.
            callback.onProvisioned(info);
            registerDevice(info);
        }

        @Override
        public void onUpdateError(int responseCode, String message) {
            // Clearing the pending state before updateStatus lets the status fall back to the
            // protocol's state after a failed config request.
            pendingState = -1;
            callback.error(configError(responseCode), message);
            updateStatus();
        }

        @Override
        public void onFailure(int failure, String message) {
            // Failures take the same path as update errors and are mapped through configError.
            onUpdateError(failure, message);
        }
    }

    private final class CacheListener implements ListCache.ListListener {
        @Override
        public void onListLoaded(List list) {
            if (list instanceof ContactList) {
                // A new contact list gets the stored presence states before the callback sees it;
                // other list types pass straight through.
                contacts = (ContactList) list;
                showPresence();
            }
            callback.onListReceived(list);
        }

        @Override
        public void onFetchFailed(int err, int type, int id) {
            // For example, err 5 on list type 3, id 12 gives the message list 3:12 error 5.
            callback.error(ErrorCode.LIST_SYNC_FAILURE, "list " + type + ":" + id + " error " + err);
        }

        /**
         * Cache state changes are ignored.
         */
        @Override
        public void onStateChanged(int newState) {
        }
    }

    private final class CallListener implements CallManager.CallCallbacks {
        @Override
        public void onStateChanged(int state) {
            // Kept for updateStatus, which shows NETWORK_OFFLINE_VOICECALL when the link is down
            // while this is 1.
            callState = state;
            updateStatus();
        }

        @Override
        public void onError(int code, CallProcessor.CallListener.Severity severity, String message) {
            // Only FATAL severity maps to FATAL_ERROR; everything else reports NETWORK_TIMEOUT,
            // and the call's code is dropped.
            callback.error(severity == CallProcessor.CallListener.Severity.FATAL ? ErrorCode.FATAL_ERROR
                    : ErrorCode.NETWORK_TIMEOUT, message);
        }

        @Override
        public void onPttStateChanged(boolean pushed) {
            DebugLog.debug1(8, "CM: ptt pushed=", pushed);
        }

        @Override
        public int requestFreeCall(boolean priority) {
            // Always answers 0, whatever the priority.
            return 0;
        }
    }
}
