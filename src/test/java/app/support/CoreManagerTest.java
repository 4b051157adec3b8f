/*
 * Runs a full ClientCore, built the way CoreService builds it, against a PttServer on the loopback
 * address under Robolectric. setUp starts the server with one account and creates the device key.
 * It then wires network, timers, voice controller and JSON parser into CallFactory.createSession.
 * It installs a callback that pushes every status into one queue and every error op into another.
 * Each test drives the core and then blocks on those queues for up to five seconds, so its
 * assertions follow asynchronous events. startFromStoredConfig and Up are public and static so
 * another test class can reuse them.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;

import app.client.CallFactory;
import app.client.ClientCore;

import com.milalia.eptt.android.common.audio.BeepResources;
import com.milalia.eptt.android.common.audio.VoiceAudioController;
import com.milalia.eptt.android.common.messagecache.DatabaseFileStore;
import com.milalia.eptt.android.common.messagecache.EcDsaKeyStore;
import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.android.common.security.KeyStoreHelper;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealPim;

import java.net.InetAddress;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pttserver.PttServer;

/** The core as CoreService builds it, against the PTT server stand-in on the loopback address. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CoreManagerTest {
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used to place certificate validity windows
     * relative to the current time.
     */
    private static final long DAY = 86400000L;
    /**
     * Session states from onStatus in arrival order; the queue is unbounded, so adding never
     * blocks the core's thread, and awaitState consumes entries as it scans.
     */
    private final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
    /**
     * Error ops from the callback; tests poll with a timeout and compare against ErrorCode
     * constants, so an error that never comes shows up as null.
     */
    private final BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
    private PttServer server;
    private PttServer.Account alice;
    private RealJsonParser json;
    private EcDsaKeyStore vp;
    private ClientCore core;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        server = new PttServer(InetAddress.getLoopbackAddress().getHostAddress());
        server.start();
        alice = server.addAccount("alice", "secret");
        json = new RealJsonParser();
        KeyStoreHelper.init(app); // the device key store, as the service's start sets it up
        vp = new EcDsaKeyStore(app);
        assertTrue(vp.generateKey()); // installs the device key and saves it encrypted
        RealNetwork net = new RealNetwork();
        net.registerObserver(new Up());
        TimerScheduler timers = new TimerScheduler(app, BroadcastReceiver.class);
        VoiceAudioController voice = voice(app, timers);
        // The predicate accepts every value, and the key store and parser passed here are the same
        // objects later handed to startFromStoredConfig.
        core = CallFactory.createSession(e -> true, new DatabaseFileStore(app), net, new RealPim(),
                timers, voice, vp, json, 1);
        // Installed before lowerLayerUp so statuses and errors from the first network activity
        // land in the queues.
        core.setCallback(new Callback());
        net.lowerLayerUp();
    }

    @After
    public void tearDown() {
        core.shutdown();
        server.stop();
    }

    @Test
    public void activationCodeIsRefused() throws Exception {
        // Logs in with an activation code and a null second argument. The expired-code error must
        // arrive within five seconds, otherwise poll returns null and assertEquals fails.
        core.login(server.getProvisionUrl(), null, "ABC123", new PlatformInfo(), new ServiceStates());
        assertEquals((Integer) ErrorCode.CONFIG_UPDATE_FAILURE_CODE_EXPIRED, errors.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void storedConfigRegistersWithVoicePrivacyAndRunsPresence() throws Exception {
        startFromStoredConfig();
        // Registration must reach IDLE first; awaitState drops every state before the match, so
        // the following waits only see later transitions.
        assertTrue(awaitState(SessionState.IDLE));
        ContactList.Entry bob = new ContactList.Entry();
        bob.id = server.addAccount("bob", "secret2").userId;
        // Marking bob with this DndState must take the core through UPDATE and back to IDLE; both
        // are awaited in that order from the same queue.
        core.setDndStates(new DndState[] {new DndState(bob, true)});
        assertTrue(awaitState(SessionState.UPDATE));
        assertTrue(awaitState(SessionState.IDLE));
        // After the server pings alice, the loop waits up to five seconds for the account's ack
        // count to leave zero. Asserting exactly 1 fails both when no ack came and when two did.
        assertTrue(server.ping("alice"));
        for (long end = System.currentTimeMillis() + 5000; alice.pingAcks == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(1, alice.pingAcks);
    }

    @Test
    public void deregisteringStopsTheCore() throws Exception {
        startFromStoredConfig();
        assertTrue(awaitState(SessionState.IDLE));
        // Each awaitState call waits up to five seconds and the second runs only if the first
        // timed out, so STOPPED gets ten seconds in all.
        core.setEnabled(true); // as CoreService's de-register on exit
        // an ack that comes before the queue is cleared is dropped: the 5 s response timeout ends it
        assertTrue(awaitState(SessionState.STOPPED) || awaitState(SessionState.STOPPED));
    }

    @Test
    public void expiredServerCertificateIsRefused() throws Exception {
        // The loopback host's certificate is valid from ten days ago to one day ago, so only its
        // expiry is wrong. It is set before startup so the first connection already sees it.
        server.setCertificate(InetAddress.getLoopbackAddress().getHostAddress(),
                new Date(System.currentTimeMillis() - 10 * DAY), new Date(System.currentTimeMillis() - DAY));
        startFromStoredConfig();
        assertEquals((Integer) ErrorCode.SERVER_CERTIFICATE_EXPIRED, errors.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void wrongNameServerCertificateIsRefused() throws Exception {
        // Validity spans one day on either side of now, so the only mismatch is the host name
        // other.invalid against the loopback address the core connects to.
        server.setCertificate("other.invalid", new Date(System.currentTimeMillis() - DAY),
                new Date(System.currentTimeMillis() + DAY));
        startFromStoredConfig();
        assertEquals((Integer) ErrorCode.SERVER_CERTIFICATE_NAME_MISMATCH, errors.poll(5, TimeUnit.SECONDS));
    }

    /** The app's VoiceBuffer, as CoreService builds it. */
    static VoiceAudioController voice(Context app, TimerScheduler timers) {
        // The volume store keeps nothing: storeVolume discards its input and restoreVolume hands
        // back the volume it was given, so the volume stays where the caller left it.
        VoiceAudioController voice = BeepResources.create(app, null, new VoiceAudioController.VolumeStore() {
            @Override
            public void storeVolume(boolean isHeadset, int volume) {
            }

            @Override
            public int restoreVolume(boolean isHeadset, int oldVolume) {
                return oldVolume;
            }
        }, timers, 1, new PlatformTunables());
        // Blocks until the controller has finished initialising, so the core is never handed a
        // controller that is still being set up.
        voice.waitForInit();
        return voice;
    }

    /** As CoreService starts when a config and provision info are stored (the device registered before). */
    private void startFromStoredConfig() throws Exception {
        startFromStoredConfig(core, server, alice, vp, json);
    }

    public static void startFromStoredConfig(ClientCore core, PttServer server, PttServer.Account user, EcDsaKeyStore vp,
            RealJsonParser json) throws Exception {
        // Set first, so the account already holds this key store's public key when configJson is
        // built and when the core registers.
        user.publicKey = vp.getEcDsaPublicKey();
        // The configuration is parsed from the server's JSON the same way a stored copy would be.
        // The provision info points back at the server's config URL and carries the account's
        // device token.
        Configuration c = json.getConfigurationParser().parseConfigurationFile(server.configJson(user));
        Configuration.ProvisionInfo info = new Configuration.ProvisionInfo();
        info.configUrl = server.getConfigUrl();
        info.deviceToken = user.deviceToken;
        // Make, model, OS version and brand come from the Build values Robolectric supplies; only
        // the os string is fixed.
        PlatformInfo pi = new PlatformInfo();
        pi.make = Build.MANUFACTURER;
        pi.model = Build.MODEL;
        pi.os = "Android";
        pi.osVer = Build.VERSION.RELEASE;
        pi.brand = Build.BRAND;
        // Provisioning from the stored data starts registration, whose results arrive later
        // through the callback, so callers wait on their queues afterwards.
        core.provisionFrom(c, pi, new ServiceStates(), info);
    }

    private boolean awaitState(int state) throws InterruptedException {
        // One five-second deadline covers the whole scan. Each poll waits only for the time that
        // is left, and once that is zero or negative poll returns null at once, so the method
        // returns false.
        long end = System.currentTimeMillis() + 5000;
        for (Integer s; (s = states.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            // The boxed status is unboxed for the comparison with the int state.
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Network observer that always reports the lower layer up, hands out no wake lock, and answers
     * network type 1, signal 0 and no resend boost.
     */
    public static final class Up implements RealNetwork.Observer {
        @Override public boolean isLowerLayerUp(boolean ignored) { return true; }
        @Override public Object acquireWakeLock() { return null; }
        @Override public void releaseWakeLock(Object handle) { }
        @Override public int getNetworkType() { return 1; }
        @Override public int getSignalStrength() { return 0; }
        @Override public void error(RealNetwork.Error error) { }
        @Override public int getInitialResendTimeoutBoost() { return 0; }
    }

    /**
     * Only onStatus and error record anything. error keeps the op, which the tests compare with
     * ErrorCode values, and drops the description; transform and getDeviceId return null.
     */
    private final class Callback implements ClientCore.ClientCoreCallback {
        @Override public void onStatus(int status) { states.add(status); }
        @Override public void error(int op, String description) { errors.add(op); }
        @Override public void onDone() { }
        @Override public void onTimestamp(long timestamp) { }
        @Override public void onReady() { }
        @Override public void onStarted() { }
        @Override public void onStopped() { }
        @Override public void onAlert(int code) { }
        @Override public void onBusy(int status) { }
        @Override public void onIdle() { }
        @Override public void onCode(int code) { }
        @Override public void onListReceived(List list) { }
        @Override public void onPair(String numb1, String numb2) { }
        @Override public void onRefresh() { }
        @Override public void onProvisioned(Configuration.ProvisionInfo result) { }
        @Override public void onConfigured(Configuration result) { }
        @Override public byte[] transform(int what, int key, byte[] d) { return null; }
        @Override public String getDeviceId() { return null; }
    }
}
