package com.milalia.eptt.android.service;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import com.milalia.eptt.android.common.ActiveRegistrar;
import com.milalia.eptt.android.common.BaseButtonReceiver;
import com.milalia.eptt.android.common.BaseChannelKey;
import com.milalia.eptt.android.common.BaseChannelKeyReceiver;
import com.milalia.eptt.android.common.BaseFilterReceiver;
import com.milalia.eptt.android.common.BasePttButtonReceiver;
import com.milalia.eptt.android.common.BasePttReceiver;
import com.milalia.eptt.android.common.ChannelKey;
import com.milalia.eptt.android.common.ExternalPttButton;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.StartStopRegistrar;
import com.milalia.eptt.android.common.ToggleHost;
import com.milalia.eptt.android.common.audio.RemoteControlReceiver;
import com.milalia.eptt.android.common.bluebird.BluebirdSelectReceiver;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.keystore.KeyStoreUtil;
import com.milalia.eptt.android.common.messagecache.EcDsaKeyStore;
import com.milalia.eptt.android.common.talkpod.PowerKeyReceiver;
import com.milalia.eptt.android.common.telo.ScreenReceiver;
import com.milalia.eptt.android.common.platform.TunablesOverride;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealPim;
import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Hosts the client core and wires device buttons, audio, BLE and network into it. initComponents
 * builds everything in a fixed order: audio first, then the button receivers, the native library
 * and key, the network, and only then the core, which needs all of those.
 */
public class CoreService extends Service implements CoreBleManager.ScanCompleteListener {
    app.client.ClientCore core = null;

    private ComponentName componentName;

    private NetworkObserver networkObserver;

    private com.milalia.eptt.android.common.messagecache.DatabaseFileStore audioController2;
    com.milalia.eptt.android.service.AudioController bridge;

    com.milalia.eptt.android.common.messagecache.TimerScheduler alarmScheduler;
    com.milalia.eptt.android.common.audio.VoiceAudioController audioController3;
    private com.milalia.eptt.android.common.platform.PlatformTunables audioConfigStore;
    private RealJsonParser jsonParser;
    private RealPim pim;
    private StartStopRegistrar talkpodReceiver;
    private ActiveRegistrar audioHandler;
    private BluetoothListener audioCallbacks;
    private com.milalia.eptt.android.common.audio.HeadsetButtonHandler audioButtonManager;
    private HeadsetButtonListener audioButtonListener;
    private PowerManager.WakeLock wakeLock;
    private CoreBleManager bleManager;
    private ExternalPttButton bluetoothButton;
    private InterruptionFilterReceiver bluetoothReceiver;
    private DisplayStateListener displayListener;
    private ToggleHost configStore;

    RealNetwork network;
    ListSlots callbacks = new ListSlots();

    CoreObserver callController2;

    // security
    EcDsaKeyStore mediaController;

    private Set<BasePttButtonReceiver> genericButtonReceivers;
    private Set<BasePttReceiver> adminButtonReceivers;
    private Set<ChannelKey> channelListeners;
    private Set<BaseFilterReceiver> filterReceivers;
    private long lastNotifyTime;
    private int signalStrength;
    private int callState;
    private ServiceStates serviceStates;
    private ChannelSelector announcer;

    // state variables
    int attempts = 0;
    boolean serviceFlag = false;
    int audioMode = 1;
    private boolean featureFlag = false;
    private boolean bleConnecting = false;

    private EmergencyCallManager callController;
    PttStateMachine pttController;
    com.milalia.eptt.android.service.action.ActionController actionController;

    private ConfigManager configHolder;
    private AudioRouter audioRouter;

    /**
     * The power key's start event tears the core down and its stop event brings it back. This
     * mapping is the reverse of what the method names suggest.
     */
    private class PowerKeyListener implements StartStopRegistrar.StartStopListener {

        @Override
        public void onStart() {
            // Passes false to destroyCore on every power-key start event.
            Debugger.i("SERV", "Destroy core because of power key off event");
            destroyCore(false);
        }

        @Override
        public void onStop() {
            // Restarts only when the lower network layer is up and no client is running already,
            // so repeated stop events cannot start a second core.
            if (network.isLowerLayerUp(true) && !isClientRunning()) {
                Debugger.w("SERV", "Try to start core from power key on event");
                startCore(getActivationCode());
            } else {
                // Logs both conditions so it is clear which one blocked the restart.
                Debugger.w("SERV", "Don't start core from power key on event: " + network.isLowerLayerUp(true)+ " " + !isClientRunning());
            }
        }
    }

    private class SpeakerModeListener implements ActiveRegistrar.ActiveListener {
        @Override
        public void onActive() {
            // Acts only once a configuration is loaded and only on the RP350. On other Bluebird
            // models the rocker switch is registered but ignored.
            if (configHolder.getConfig() != null && DeviceModels.isBluebirdRp350()) {
                serviceNotification.notifySpeakerMode();
                setSpeakerphone(true);
            }
        }

        @Override
        public void onInactive() {
            if (configHolder.getConfig() != null && DeviceModels.isBluebirdRp350()) {
                serviceNotification.notifyEarpieceMode();
                setSpeakerphone(false);
            }
        }
    }

    private class DisplayStateListener implements ToggleHost.ToggleListener {
        @Override
        public void onToggleOn() {
            actionController.onToggleOn();
        }

        @Override
        public void onToggleOff() {
            actionController.onToggleOff();
        }
    }

    /**
     * Headset media buttons drive push-to-talk with false, the same argument every PttListener
     * gets from the BLE manager.
     */
    private class HeadsetButtonListener implements com.milalia.eptt.android.common.audio.HeadsetButtonHandler.ButtonListener {
        @Override
        public void buttonPress() {
            pttController.press(false);
        }

        @Override
        public void buttonRelease() {
            pttController.handleRelease(false);
        }
    }

    private class EmergencyButtonHandler implements GenericPttButton.EmergencyListener {
        @Override
        public void emergencyButtonPress() {
            // The action controller is told about the press before the emergency manager starts
            // its own handling.
            actionController.onEmergencyPressed();
            callController.onEmergencyButtonPress();
        }

        @Override
        public void emergencyButtonRelease() {
            // Releasing the button only cancels the pending emergency timer. An emergency that has
            // already fired is not undone here.
            callController.cancelEmergencyTimer();
        }
    }

    private class EmergencyActionHandler implements GenericPttButton.EmergencyActionListener {
        @Override
        public void emergencyActionFired() {
            callController.onEmergencyActionFired();
        }
    }

    private class VolumeStore implements com.milalia.eptt.android.common.audio.VoiceAudioController.VolumeStore {
        @Override
        public void storeVolume(boolean headset, int index) {
            // Headset and normal in-call volumes are stored under separate keys, so each route
            // restores its own last level.
            SharedPreferences prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
            String key = headset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, index);
            // commit() writes synchronously, so the value is on disk before storeVolume returns.
            editor.commit();
        }

        @Override
        public int restoreVolume(boolean headset, int defaultValue) {
            SharedPreferences prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
            String key = headset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";

            // Returns defaultValue until a volume has been stored for that route.
            return prefs.getInt(key, defaultValue);
        }
    }

    private final class ServiceStateListener implements com.milalia.eptt.android.common.location.LocationTracker.ServiceStateListener {

        @Override
        public void onServiceStateChanged(boolean available) {
            Debugger.i("SERV", "service listener state change: " + available);
            // The location service may report changes on any thread. Posting to the handler makes
            // createLocation and the state update run on the handler's thread, in that order.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    createLocation();
                    updateCoreServiceStates(true);
                }
            });
        }
    }

    /**
     * Same loading scheme as createGenericButtonReceivers. The difference is that each matching
     * receiver gets this service as its context before it is registered.
     */
    private void createAdminGenericButtonReceivers() {

        Set<String> receivers = getMetaDataKeys("genericDeviceAdminButtonReceiver");
        // Without metadata keys the set is never created, and adminButtonReceivers keeps its
        // earlier value, possibly null.
        if (receivers != null) {
            Debugger.i("SERV", "createAdminGenericButtonReceivers count: " + receivers.size());
            adminButtonReceivers = new HashSet<>(0);
            for (String key : receivers) {

                // Each entry is loaded in its own try block, so one bad class name or a failing
                // constructor is logged and skipped while the rest still load.
                try {
                    Debugger.i("SERV", "createAdminGenericButtonReceivers: load: " + key);
                    String name = getMetaDataString(key);
                    if (name != null) {
                        Class<?> cls = Class.forName(name);
                        if (cls != null) {
                            BasePttReceiver buttonReceiver = (BasePttReceiver) cls.getConstructor().newInstance();
                            if (buttonReceiver != null) {
                                // Receivers built for another manufacturer are constructed but
                                // never registered or kept.
                                if (buttonReceiver.isManufacturerMatch()) {
                                    // The context is set before registerReceiver so the receiver
                                    // already has it when the first broadcast arrives.
                                    buttonReceiver.setContext(this);
                                    registerReceiver(buttonReceiver, buttonReceiver.getIntentFilter());
                                    if (buttonReceiver.hasPttButton()) {
                                        buttonReceiver.registerPttListener(new PttListener(
                                                buttonReceiver.debounceEvents()));
                                    }
                                    if (buttonReceiver.hasEmergencyButton()) {
                                        buttonReceiver.registerEmergencyListener(new EmergencyButtonHandler());
                                    }
                                    if (buttonReceiver.hasEmergencyAction()) {
                                        buttonReceiver.registerEmergencyActionListener(new EmergencyActionHandler());
                                    }
                                    if (buttonReceiver.hasOtherEvents()) {
                                        buttonReceiver.registerOtherEventListener(new OtherEventListener());
                                    }
                                    adminButtonReceivers.add(buttonReceiver);
                                    Debugger.i("SERV", "createAdminGenericButtonReceivers: add: " + buttonReceiver);
                                } else {
                                    Debugger.i("SERV", "createAdminGenericButtonReceivers: skip " + Build.MANUFACTURER
                                            + " vs " + buttonReceiver);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Debugger.e("SERV", "Fail createAdminGenericButtonReceivers: load: " + key, e);
                }
            }
        }
    }

    private void initComponents() {
        // The headset button handler needs alarmScheduler, which must be set before initComponents
        // runs.
        audioButtonManager = new com.milalia.eptt.android.common.audio.HeadsetButtonHandler();
        audioButtonListener = new HeadsetButtonListener();
        audioButtonManager.setButtonListener(audioButtonListener);

        audioButtonManager.setTimer(alarmScheduler);
        audioController2 = new com.milalia.eptt.android.common.messagecache.DatabaseFileStore(this);
        pim = new RealPim();

        // audio callbacks
        Debugger.i("SERV", "create voice: " + configHolder.getConfig());
        audioCallbacks = new BluetoothListener();
        // Beep and voice audio is built with a VolumeStore backed by shared preferences, so
        // in-call volumes survive restarts.
        audioController3 = com.milalia.eptt.android.common.audio.BeepResources.create(this, getAudioTones(),
                new VolumeStore(), alarmScheduler, 1, audioConfigStore);
        audioController3.setEventListener(audioCallbacks);
        // Applies the router's current DND mode right away, before any interruption-filter
        // broadcast is received.
        updateImplicitDnd(getAudioRouter().getDndMode());
        bridge = new AudioController(this);

        // audio routing manager
        Debugger.i("SERV", "register media button");
        // The media-button component and the key listener both point at the headset handler, so
        // media keys and headset buttons end up on the same path.
        componentName = new ComponentName(this.getPackageName(), RemoteControlReceiver.class.getName());
        RemoteControlReceiver.setKeyListener(audioButtonManager);
        audioController3.setMediaButtonHandler(audioButtonManager);
        audioController3.setMediaComponent(componentName);

        if (DeviceModels.isBluebird()) {
            // bluebird has additional speakerphone switch
            Debugger.i("SERV", "Attempt to load bluebird rocker switch");
            // If the rocker-switch receiver cannot be created, audioHandler stays null and no
            // speaker listener is attached.
            try {
                BluebirdSelectReceiver receiver = new BluebirdSelectReceiver();
                registerReceiver(receiver, receiver.getIntentFilter());
                audioHandler = receiver;
            } catch (Exception e) {
                Debugger.i("SERV", "Failed to load bluebird rocker switch");
            }
            if (audioHandler != null) {
                audioHandler.register(new SpeakerModeListener());
            }
        }

        // The Telo 390 screen receiver forwards display on/off to the action controller through
        // DisplayStateListener.
        if (DeviceModels.isTelo390()) {
            try {
                displayListener = new DisplayStateListener();
                ScreenReceiver receiver = new ScreenReceiver();
                receiver.registerScreenListener(displayListener);
                registerReceiver(receiver, receiver.getIntentFilter());
                // Set only after a successful registration.
                configStore = receiver;
            } catch (Exception e) {
                Debugger.e("SERV", "Failed to load ScreenReceiver", e);
            }
        }
        if (DeviceModels.isAlpsN50N58N59()) {
            Debugger.i("SERV", "Attempt to load Talkpod power key");
            try {
                PowerKeyReceiver receiver = new PowerKeyReceiver();
                registerReceiver(receiver, receiver.getIntentFilter());
                // talkpodReceiver is assigned before the listener is registered, so the field is
                // already set even if register throws.
                talkpodReceiver = receiver;
                talkpodReceiver.register(new PowerKeyListener());
            } catch (Exception e) {
                Debugger.e("SERV", "Attempt to load Talkpod power key failed: ", e);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Debugger.i("SERV", "Attempt to register ZenModeReceiver");
            try {
                bluetoothReceiver = new InterruptionFilterReceiver();
                // Only acts while the router's DND mode is nonzero. Filter 1 sets the implicit
                // mode to 2. Filters 2, 3 and 4 set it to 0. Any other value leaves it unchanged.
                bluetoothReceiver.addListener( (filter) -> {
                    if (getAudioRouter() != null && getAudioRouter().getDndMode() != 0) {
                        switch (filter) {
                            case 1:
                                updateImplicitDnd(2);
                                break;
                            case 2:
                            case 3:
                            case 4:
                                updateImplicitDnd(0);
                                break;
                        }
                    }
                });
                registerReceiver(bluetoothReceiver, bluetoothReceiver.getFilter());
            } catch (Exception e) {
                Debugger.e("SERV", "Attempt to register ZenModeReceiver failed: ", e);
            }
        }
        // Generic ptt buttons
        createGenericButtonReceivers();
        // Device admin generics
        createAdminGenericButtonReceivers();
        // channel select buttons
        createGenericChannelKeyReceivers();
        // intents
        createGenericIntentButtonReceivers();
        // bluetooth button
        Debugger.i("SERV", "attempt to load generic bluetooth button");
        // The Bluetooth button is only constructed and given listeners here. It is not registered
        // as a receiver; doBluetoothButtonConnect starts and stops it.
        try {
            String name = getMetaDataString("genericBluetoothButton");
            if (name != null) {
                Class<?> cls = Class.forName(name);
                if (cls != null) {
                    bluetoothButton = (ExternalPttButton) cls.getConstructor().newInstance();
                    bluetoothButton.setContext(this);
                    if (bluetoothButton.hasPttButton()) {
                        bluetoothButton.registerPttListener(
                                new PttListener(bluetoothButton.debounceEvents()));
                    }
                    if (bluetoothButton.hasEmergencyButton()) {
                        bluetoothButton.registerEmergencyListener(new EmergencyButtonHandler());
                    }
                    if (bluetoothButton.hasEmergencyAction()) {
                        bluetoothButton.registerEmergencyActionListener(new EmergencyActionHandler());
                    }

                }
            }
        } catch (Exception e) {
            Debugger.e("SERV", "Failed to load generic bluetooth button", e);
        }

        // security library
        Debugger.e("SERV", "using voice privacy");
        // Loads the native library before the key store is created, where the platform has one;
        // without it the Java implementation of the same class runs.
        try {
            System.loadLibrary("jnivp");
        } catch (UnsatisfiedLinkError e) {
            Debugger.i("SERV", "no native voice privacy library, using the Java one");
        }

        mediaController = new EcDsaKeyStore(this);
        // Without a loaded or newly generated ECDSA key the service kills itself instead of
        // running without voice privacy.
        if (!loadVpKey()) {
            Debugger.e("SERV", "Failed to load/generate ECDSA key. Die");
            killMe("Failed to generate key pair");
        }

        callController2 = new CoreObserver(this, callbacks);
        actionController = DeviceModels.isTelo390()
                ? new com.milalia.eptt.android.service.action.TeloActionController()
                : new com.milalia.eptt.android.service.action.DefaultActionController();
        // Both action controller variants must implement FilterHostListener and
        // FilterAware.FilterListener. Otherwise these casts throw ClassCastException.
        this.registerFilterHostListener((com.milalia.eptt.android.common.FilterHost.FilterHostListener) actionController);
        this.registerFilterListener((com.milalia.eptt.android.common.FilterAware.FilterListener) actionController);

        // Create the network and register its observer
        Debugger.i("SERV", "createNetwork: ");
        // If construction fails, the exception is only printed. The network field then keeps its
        // earlier value, and that value is handed to the core.
        try {
            this.network = new RealNetwork();
            this.networkObserver = new NetworkObserver();
            this.network.registerObserver(networkObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Create the Core Service instance
        this.core = app.client.CallFactory.createSession(
                callController2,
                audioController2,
                network,
                pim,
                alarmScheduler,
                audioController3,
                mediaController,
                jsonParser,
                1);
        this.core.setCallback(callController2);
        // The core starts muted.
        core.setMuted(true);

        Debugger.w("SERV", "ESCHAT: Core Version: " + getClientId());

        callController = new EmergencyCallManager(this);
        // Push-to-talk uses the core's call manager, so it must be created after the core. The
        // emergency manager then uses it as its floor handler.
        pttController = new PttStateMachine(this, core.getCallManager(), audioController3);
        pttController.setListener(new PttButtonListener());
        // set floor handler to buttons
        callController.setFloorHandler(pttController);

        // With no configuration loaded, audio tunables are not applied and audio keeps the
        // defaults it was built with.
        Configuration config = configHolder.getConfig();
        if (config != null) {
            TunablesOverride override = null;
            // Tunables from the configuration take precedence. The micSource setting is used only
            // when there are none or they fail to parse.
            if (config.platformUserTunables != null) {
                override = TunablesOverride.parse(
                        config.platformUserTunables);
            }

            // fallback to settings
            if (override == null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                override = new TunablesOverride();
                // An unset micSource gives version 0.
                override.version = prefs.getInt("micSource", 0);
                Debugger.i("SERV", "Create user tunables from settings, micSource=" + override.version);
            }
            // push config to volume handler
            audioController3.setConfiguration(config, override);

            // onConfigChange runs right after setConfiguration so the new values take effect at
            // once.
            audioController3.onConfigChange();
        }

        // The BLE manager's PTT listener is built with debounce off, unlike the loaded receivers,
        // which ask debounceEvents().
        bleManager = new CoreBleManager(this, alarmScheduler, new PttListener(false), new EmergencyButtonHandler(),
                new EmergencyActionHandler(), this);
        // A missing or failed BLE adapter is only logged. The service keeps running and later BLE
        // calls check isConnected first.
        if (!bleManager.initAdapter()) {
            Debugger.i("SERV", "Failed to create BLE manager");
        }

        serviceStates = new ServiceStates();
        initServiceStates();
    }

    /**
     * Loads PTT button receivers named in the metadata and instantiates each through a public
     * no-argument constructor. Only receivers whose manufacturer matches are registered and kept.
     */
    private void createGenericButtonReceivers() {

        Set<String> receivers = getMetaDataKeys("genericButtonReceiver");
        if (receivers != null) {
            Debugger.i("SERV", "createGenericButtonReceivers count: " + receivers.size());
            genericButtonReceivers = new HashSet<>(0);
            // The keys come from a set, so load order is not defined.
            for (String key : receivers) {

                try {
                    Debugger.i("SERV", "createGenericButtonReceivers: load: " + key);
                    String name = getMetaDataString(key);
                    if (name != null) {
                        Class<?> cls = Class.forName(name);
                        if (cls != null) {
                            BasePttButtonReceiver buttonReceiver = (BasePttButtonReceiver) cls.getConstructor().newInstance();
                            if (buttonReceiver != null) {
                                if (buttonReceiver.isManufacturerMatch()) {
                                    registerReceiver(buttonReceiver, buttonReceiver.getIntentFilter());
                                    if (buttonReceiver.hasPttButton()) {
                                        buttonReceiver.registerPttListener(new PttListener(
                                                buttonReceiver.debounceEvents()));
                                    }
                                    if (buttonReceiver.hasEmergencyButton()) {
                                        buttonReceiver.registerEmergencyListener(new EmergencyButtonHandler());
                                    }
                                    if (buttonReceiver.hasEmergencyAction()) {
                                        buttonReceiver.registerEmergencyActionListener(new EmergencyActionHandler());
                                    }
                                    if (buttonReceiver.hasOtherEvents()) {
                                        buttonReceiver.registerOtherEventListener(new OtherEventListener());
                                    }
                                    genericButtonReceivers.add(buttonReceiver);
                                    Debugger.i("SERV", "createGenericButtonReceivers: add: " + buttonReceiver);
                                } else {
                                    Debugger.i("SERV", "createGenericButtonReceivers: skip " + Build.MANUFACTURER
                                            + " vs " + buttonReceiver);
                                }
                            }
                        }
                     }
                } catch (Exception e) {
                    Debugger.e("SERV", "Fail createGenericButtonReceivers: load: " + key, e);
                }
            }
        }
    }

    /**
     * Channel keys come in two kinds. A BaseChannelKeyReceiver is registered for broadcasts, while
     * a BaseChannelKey is initialised with this service.
     */
    private void createGenericChannelKeyReceivers() {

        Set<String> receivers = getMetaDataKeys("genericChannelKeyReceiver");
        if (receivers != null) {
            Debugger.i("SERV", "createGenericChannelSelectReceivers: " + receivers.size());
            channelListeners = new HashSet<>(0);
            for (String key : receivers) {

                try {
                    Debugger.i("SERV", "createGenericChannelReceivers: load: " + key);
                    String name = getMetaDataString(key);
                    if (name != null) {
                        Class<?> cls = Class.forName(name);
                        if (cls != null) {
                            ChannelKey channelListener = (ChannelKey) cls.getConstructor().newInstance();
                            // A key whose manufacturer does not match is neither registered nor
                            // stored.
                            if (channelListener.isManufacturerMatch()) {
                                if (channelListener instanceof BaseChannelKeyReceiver) {
                                    BaseChannelKeyReceiver buttonReceiver = (BaseChannelKeyReceiver) channelListener;
                                    registerReceiver(buttonReceiver, buttonReceiver.getIntentFilter());

                                } else if (channelListener instanceof BaseChannelKey) {
                                    BaseChannelKey baseListener = (BaseChannelKey) channelListener;
                                    baseListener.init(this);
                                }
                                // Each matching key gets its own new ChannelSelector. The
                                // announcer field ends up holding the one made for the last key
                                // loaded.
                                announcer = new ChannelSelector();
                                channelListener.registerChannelKeyListener(announcer);
                                channelListeners.add(channelListener);
                                Debugger.i("SERV", "createGenericChannelReceivers: add: " + channelListener);
                            } else {
                                Debugger.i("SERV", "createGenericChannelReceivers: skip " + Build.MANUFACTURER
                                        + " vs " + channelListener);
                            }
                        }
                    }
                } catch (Exception e) {
                    Debugger.e("SERV", "Fail createGenericChannelReceivers: load: " + key, e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Intent button receivers get their listeners attached and are kept, but they are not passed
     * to registerReceiver here.
     */
    private void createGenericIntentButtonReceivers() {

        Set<String> receivers = getMetaDataKeys("genericIntentButtonReceiver");
        if (receivers != null) {
            Debugger.i("SERV", "createGenericIntentReceivers count: " + receivers.size());
            eventListeners = new HashSet<>(0);
            for (String key : receivers) {

                try {
                    Debugger.i("SERV", "createGenericIntentButtonReceivers: load: " + key);
                    String name = getMetaDataString(key);
                    if (name != null) {
                        Class<?> cls = Class.forName(name);
                        if (cls != null) {
                            BaseButtonReceiver buttonReceiver = (BaseButtonReceiver) cls.getConstructor().newInstance();
                            if (buttonReceiver.isManufacturerMatch()) {
                                if (buttonReceiver.hasPttButton()) {
                                    buttonReceiver.registerPttListener(new PttListener(buttonReceiver.debounceEvents()));
                                }
                                if (buttonReceiver.hasEmergencyButton()) {
                                    buttonReceiver.registerEmergencyListener(new EmergencyButtonHandler());
                                }
                                if (buttonReceiver.hasEmergencyAction()) {
                                    buttonReceiver.registerEmergencyActionListener(new EmergencyActionHandler());
                                }
                                if (buttonReceiver.hasOtherEvents()) {
                                    buttonReceiver.registerOtherEventListener(new OtherEventListener());
                                }
                                eventListeners.add(buttonReceiver);
                            } else {
                                Debugger.i("SERV", "createGenericButtonReceivers: skip " + Build.MANUFACTURER
                                        + " vs " + buttonReceiver);
                            }
                        }
                    }
                } catch (Exception e) {
                    Debugger.e("SERV", "Fail createGenericButtonReceivers: load: " + key, e);
                }
            }
        }
    }

    /**
     * check the key, if not found create, and load after
     */
    private void initRecentsDatabase() {

        // Runs once. An existing cache is kept and the key is not checked again.
        if (callHistoryRecord == null) {
            boolean update = false;
            // check key and generate if required
            if (!KeyStoreUtil.hasKey("RECENTS_KEY")) {
                String uuid = KeyStoreUtil.generatePassword();
                KeyStoreUtil.storeKey(uuid, "RECENTS_KEY");
                update = true;
            }

            String key = KeyStoreUtil.retrieveKey("RECENTS_KEY");
            if (key != null) {
                // The activation code is upper-cased with the default locale before the cache uses
                // it.
                callHistoryRecord = new ConversationCache(this, getActivationCode().toUpperCase(Locale.getDefault()), key, update, audioConfigStore);
            } else {
                // If the key cannot be read back, callHistoryRecord stays null and a later call
                // will try again.
                Debugger.e("SERV", "error getting recents db password");
            }
        }
    }

    /**
     * clear the talk burst folder.
     */
    private void deleteAllTalkBursts() {
        File dir = getRecordingDir(getActivationCode());
        // listFiles returns null when the folder is missing or cannot be read, and then nothing is
        // deleted.
        File[] bursts = (dir != null) ? dir.listFiles() : null;
        Debugger.w("SERV", "deleteAllTalkBursts: " + (bursts != null ? bursts.length : null));
        if (bursts != null) {
            int len = bursts.length;
            for (int i = 0; i < len; i++) {
                File file = bursts[i];
                try {
                    // The result of delete() is ignored, so files that fail to delete stay without
                    // a log entry. Only SecurityException is logged.
                    file.delete();
                } catch (SecurityException e) {
                    Debugger.w("SERV", "Fail deleteAllTalkBursts: " + file.getName() + ", " + e);
                }
            }
        }
    }

    private void doBleButtonConnect() {
        Configuration config = configHolder.getConfig();
        Debugger.i("SERV", "doBleButtonConnect: h=" + (config != null ? config.headsetSoundProfile.headsetType.use : null));
        // Acts only for headset type 4.
        if (config != null && config.headsetSoundProfile.headsetType.use == 4) {
            SharedPreferences prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
            // An empty string means no preferred button has been stored.
            String bleButton = prefs.getString("bleButton", "");
            Debugger.w("SERV", "doBleButtonConnect bleButton="
                    + (bleButton.isEmpty() ? "null" : bleButton));
            // Skips the scan if a button is already connected.
            if (!bleButton.isEmpty() && bleManager != null && bleManager.isConnected() == false) {
                // preferred button available
                BluetoothDevice preferred = bleManager.getDeviceByAddress(bleButton);
                if (preferred != null) {
                    Debugger.w("SERV", "doBleButtonConnect preferred=" + preferred);
                    bleManager.setPreferred(preferred);
                    // Restricts the scan to the stored device.
                    bleManager.setPreferredOnly(true);
                    bleManager.startScan(false);
                    // The scan is stopped 30000 ms (30 s) after it starts, whether or not the
                    // device was found.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bleManager.stopScan();
                        }
                    }, 30000L);
                }
            }
        }
    }

    /**
     * Like doBleButtonConnect, but with setPreferredOnly(false) any button may connect. It also
     * runs when no preferred address is stored.
     */
    private void doBleButtonConnectToAny() {
        Configuration config = configHolder.getConfig();
        Debugger.i("SERV", "doBleButtonConnectToAny: h=" + (config != null ? config.headsetSoundProfile.headsetType.use : null));
        if (config != null && config.headsetSoundProfile.headsetType.use == 4) {
            Debugger.w("SERV", "doBleButtonConnectToAny: " + (bleManager != null ? bleManager.isConnected() : null));
            if (bleManager != null && bleManager.isConnected() == false) {
                Debugger.w("SERV", "doBleButtonConnectToAny");
                // any button
                bleManager.setPreferredOnly(false);
                bleManager.startScan(false);
                // The same 30 s limit as the preferred scan.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bleManager.stopScan();
                    }
                }, 30000L);
            }

        }
    }

    /**
     * Starts the generic Bluetooth button only when Bluetooth is allowed, the headset type is 3,
     * an address and a name are both known, and the button supports that name. Otherwise it stops
     * the button.
     */
    private void doBluetoothButtonConnect() {
        Configuration config = configHolder.getConfig();
        Debugger.i("SERV", "doBluetoothButtonConnect headsetType=" + (config != null ? config.headsetSoundProfile.headsetType.use : -1)
                + ", bluetoothAddress=" + (bluetoothAddress != null ? bluetoothAddress : "null")
                + ", bluetoothName=" + (bluetoothAddress2 != null ? bluetoothAddress2 : "null")
                + ", genericBluetoothButton=" + bluetoothButton);
        if (bluetoothButton != null) {
            boolean active = false;

            if (config != null && config.allowBluetooth.use
                    && config.headsetSoundProfile.headsetType.use == 3) {
                // The name is checked for support, but start is given the address.
                if (bluetoothAddress != null && bluetoothAddress2 != null
                        && bluetoothButton.isDeviceSupported(bluetoothAddress2)) {
                    active = true;
                }
            }

            if (active) {
                bluetoothButton.start(bluetoothAddress);
            } else {
                bluetoothButton.stop();
            }
        }
    }

}
