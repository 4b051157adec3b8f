/*
 * Runs two complete client cores, alice and bob, against a PttServer on the loopback address; each
 * Device wires its core with real storage, network, timers and audio, and starts it from a stored
 * config. Device turns the core's callbacks into blocking queues of new sessions, received voice
 * and status values, and each Call turns a session's listener callbacks into fixed labels that the
 * tests wait for, each wait limited to 5 s. Robolectric's audio record is fed a tone paced like
 * real speech, so voice flows while a user holds the floor. The static online methods let other
 * tests add registered users to their own server.
 */
package app.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;

import app.client.CallFactory;
import app.client.CallManager;
import app.client.CallSession;
import app.client.ClientCore;
import app.ptt.network.CallService;

import com.milalia.eptt.android.common.audio.VoiceAudioController;
import com.milalia.eptt.android.common.messagecache.DatabaseFileStore;
import com.milalia.eptt.android.common.messagecache.EcDsaKeyStore;
import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import com.milalia.eptt.android.common.security.KeyStoreHelper;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealPim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.UUID;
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
import org.robolectric.shadows.ShadowAudioRecord;

import pttserver.PttServer;

/** Calls between two cores registered as two users on the PTT server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CallsTest {
    private PttServer server;
    private PttServer.Group team;
    private Device alice;
    private Device bob;

    @Before
    public void setUp() throws Exception {
        // Initialised before any Device creates its key store.
        KeyStoreHelper.init(RuntimeEnvironment.getApplication());
        // the microphone: a tone, as fast as it is spoken
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps as long as the samples last, size * 1000 / sampleRate ms, e.g. 160
                    // samples at 8000 Hz take 20 ms; an interrupt ends the read with 0 samples.
                    Thread.sleep(size * 1000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    return 0;
                }
                // A sine of amplitude 8000 that restarts at i = 0 on every read.
                for (int i = 0; i < size; i++)
                    data[offset + i] = (short) (8000 * Math.sin(i * 0.3));
                return size;
            }
        });
        server = new PttServer(InetAddress.getLoopbackAddress().getHostAddress());
        server.start();
        alice = new Device(server, server.addAccount("alice", "alice-secret"));
        bob = new Device(server, server.addAccount("bob", "bob-secret"));
        // Each user is the other's contact, and both are members of team.
        server.addContact(alice.account, bob.account);
        server.addContact(bob.account, alice.account);
        team = server.addGroup("team", alice.account, bob.account);
        // Each start blocks until its core reports IDLE, so every test begins with both users
        // registered.
        alice.start();
        bob.start();
    }

    @After
    public void tearDown() {
        // Cores shut down before their audio controllers are released and the server stops.
        alice.core.shutdown();
        bob.core.shutdown();
        alice.voice.release();
        bob.voice.release();
        server.stop();
    }

    @Test
    public void groupCallFloorControl() throws Exception {
        // The call reaches both devices as new sessions, which nextCall takes from each device's
        // queue.
        alice.calls().startGroupCall(group(), false);
        Device.Call a = alice.nextCall();
        Device.Call b = bob.nextCall();

        // Once alice answers, her session reports progress ("granted") and bob's reports alice as
        // the changed participant.
        a.session.answer();
        assertTrue(a.await("granted"));
        assertTrue(b.await("taken alice"));
        // Voice recorded so far is dropped, so the poll shows fresh voice reaching bob while alice
        // holds the floor.
        bob.received.clear();
        assertNotNull(bob.received.poll(5, TimeUnit.SECONDS));

        // With alice holding the floor, bob's answer ends in "denied", which Call logs from
        // onRinging.
        b.session.answer();
        assertTrue(b.await("denied"));

        // After alice hangs up, both sessions report onDisconnected, logged as "idle".
        a.session.hangUp();
        assertTrue(a.await("idle"));
        assertTrue(b.await("idle"));
    }

    @Test
    public void privateCallRingsAndConnects() throws Exception {
        // The entry carries bob's user id and name; passing it to onListEntry starts the call
        // here.
        ContactList.Entry callee = new ContactList.Entry();
        callee.id = bob.account.userId;
        callee.username = "bob";
        alice.calls().onListEntry(1, callee);
        Device.Call a = alice.nextCall();
        Device.Call b = bob.nextCall();
        // awaitState looks at the current state first, so checking bob before alice passes even if
        // alice reached RINGING earlier.
        assertTrue(b.awaitState(CallState.RINGING));
        assertTrue(a.awaitState(CallState.RINGING));

        // bob's mute() is the step after which both sides must reach CONNECTED.
        b.session.mute();
        assertTrue(b.awaitState(CallState.CONNECTED));
        assertTrue(a.awaitState(CallState.CONNECTED));
    }

    @Test
    public void emergencyGroupCallIsMarkedAndCancelled() throws Exception {
        // true marks the call as an emergency, unlike the false in the floor-control test.
        alice.calls().startGroupCall(group(), true);
        Device.Call a = alice.nextCall();
        Device.Call b = bob.nextCall();
        assertTrue(a.session.isActive());
        // Bob's session logs "emergency" from onMuted and is put on hold.
        assertTrue(b.await("emergency"));
        assertTrue(b.session.isOnHold());

        // Cancelling on alice's side shows on bob's as "emergency over", from onConnected, and
        // also ends alice's active state.
        a.session.cancelEmergency();
        assertTrue(b.await("emergency over"));
        assertFalse(b.session.isOnHold());
        assertFalse(a.session.isActive());
    }

    private GroupList.Entry group() {
        // Only id and name are filled in, which is all startGroupCall needs in these tests.
        GroupList.Entry g = new GroupList.Entry();
        g.id = team.id;
        g.name = team.name;
        return g;
    }

    /** A new user's phone, registered on another test's server stand-in (a second user's core). */
    public static Device online(PttServer server, String name) throws Exception {
        // The password is the name plus "-secret", e.g. "carol-secret" for carol.
        return online(server, server.addAccount(name, name + "-secret"));
    }

    /** The user's phone, registered on another test's server stand-in (a second user's core). */
    public static Device online(PttServer server, PttServer.Account account) throws Exception {
        // Called here as well, since callers in other test classes don't run this class's setUp.
        KeyStoreHelper.init(RuntimeEnvironment.getApplication());
        Device device = new Device(server, account);
        // start returns only once the device has reported IDLE.
        device.start();
        return device;
    }

    /** One user's device: a core as CoreService builds it, started from a stored config. */
    public static final class Device implements CallManager.CallManagerListener {
        private final PttServer server;
        public final PttServer.Account account;
        /**
         * Filled by onCallStart and consumed by nextCall.
         */
        public final BlockingQueue<CallSession> sessions = new LinkedBlockingQueue<>();
        /**
         * The third argument of each recordVoiceBlob call.
         */
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        /**
         * Status values from onStatus, consumed by start.
         */
        final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        final EcDsaKeyStore vp;
        final RealJsonParser json = new RealJsonParser();
        public final ClientCore core;
        public final VoiceAudioController voice;

        public Device(PttServer server, PttServer.Account account) throws Exception {
            this.server = server;
            this.account = account;
            Context app = RuntimeEnvironment.getApplication();
            // Needs KeyStoreHelper.init first, and the device is built only if key generation
            // succeeds.
            vp = new EcDsaKeyStore(app);
            assertTrue(vp.generateKey());
            RealNetwork net = new RealNetwork();
            net.registerObserver(new CoreManagerTest.Up());
            TimerScheduler timers = new TimerScheduler(app, BroadcastReceiver.class);
            voice = CoreManagerTest.voice(app, timers);
            // Files puts each device's storage in a folder named after its user, so two devices in
            // one app keep separate lists; the first argument accepts every value.
            core = CallFactory.createSession(e -> true, new DatabaseFileStore(new Files(app, account.username)), net, new RealPim(),
                    timers, voice, vp, json, 1);
            // the call recorder keeps what the device hears
            core.setCallService((CallService) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {CallService.class}, (p, m, a) -> {
                        if (m.getName().equals("recordVoiceBlob"))
                            received.add(a[2]);
                        return m.getName().equals("startNewCall") ? UUID.randomUUID() : null;
                    }));
            // Boolean methods answer false and all others null; only onStatus values are recorded.
            core.setCallback((ClientCore.ClientCoreCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {ClientCore.ClientCoreCallback.class}, (p, m, a) -> {
                        if (m.getName().equals("onStatus"))
                            states.add((Integer) a[0]);
                        return m.getReturnType() == boolean.class ? false : null;
                    }));
            core.getCallManager().setSessionListener(this);
            // Everything is wired before lowerLayerUp brings the network up.
            net.lowerLayerUp();
        }

        public CallManager calls() {
            return core.getCallManager();
        }

        public void start() throws Exception {
            CoreManagerTest.startFromStoredConfig(core, server, account, vp, json);
            // One 5 s deadline covers all statuses: each poll waits only for the time left, and a
            // null means the deadline passed.
            for (long end = System.currentTimeMillis() + 5000; ; ) {
                Integer s = states.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                assertNotNull(s);
                // Statuses other than IDLE are skipped.
                if (s == SessionState.IDLE)
                    break;
            }
        }

        public Call nextCall() throws InterruptedException {
            // Nothing within 5 s gives null here, which fails the test.
            CallSession s = sessions.poll(5, TimeUnit.SECONDS);
            assertNotNull(s);
            return new Call(s);
        }

        @Override public void onCallStarted(int flag) { }
        @Override public int acceptIncomingCall(boolean override) { return 0; }
        @Override public void onFlagChanged(int flag, boolean set) { }
        @Override public void onEvent(int event, int callId, String stringData) { }
        /**
         * Of the manager's callbacks only onCallStart is used, and incoming calls are answered
         * with 0.
         */
        @Override public void onCallStart(CallSession session) { sessions.add(session); }

        /** A call session as the UI sees it. */
        public final class Call implements CallSession.CallSessionListener {
            public final CallSession session;
            /**
             * Labels from the session's callbacks, in order of arrival.
             */
            final BlockingQueue<String> events = new LinkedBlockingQueue<>();
            final BlockingQueue<Integer> callStates = new LinkedBlockingQueue<>();

            Call(CallSession session) {
                this.session = session;
                // The listener is set only here, so callbacks that came before nextCall returned
                // are not in the queues.
                session.setListener(this);
            }

            /** Waits for the event; others before it (a list update repeats the talker) are passed over. */
            public boolean await(String event) throws InterruptedException {
                // Labels that don't match are consumed and lost, and the wait ends only when no
                // label arrives for 5 s, not after 5 s in total.
                for (String e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
                    if (e.equals(event))
                        return true;
                }
                return false;
            }

            public boolean awaitState(int state) throws InterruptedException {
                // Checks the current state first, since the change may have happened before this
                // listener was set.
                if (session.getState() == state)
                    return true;
                for (Integer s; (s = callStates.poll(5, TimeUnit.SECONDS)) != null; ) {
                    if (s == state)
                        return true;
                }
                return false;
            }

            /**
             * Maps onProgress to "granted", onRinging to "denied", onMuted to "emergency",
             * onConnected to "emergency over", onDisconnected to "idle", and adds the name or
             * reason to "taken " and "ended ".
             */
            @Override public void onProgress(int status) { events.add("granted"); }
            @Override public void onStateChanged(int state) { callStates.add(state); }
            @Override public void onCallError(int reason) { events.add("ended " + reason); }
            @Override public void onFloorRevoked() { events.add("revoked"); }
            @Override public void onCallUpdate() { }
            @Override public void onDisconnected() { events.add("idle"); }
            @Override public void onConnected() { events.add("emergency over"); }
            @Override public void onRinging() { events.add("denied"); }
            @Override public void onParticipantChanged(Participant p, boolean isActive) { events.add("taken " + p.name); }
            @Override public void onLocation(int type, LocationInfo info) { }
            @Override public void onMuted() { events.add("emergency"); }
        }
    }

    /** Each device keeps its lists in its own folder, as on its own phone. */
    public static final class Files extends ContextWrapper {
        private final File dir;

        public Files(Context base, String name) {
            super(base);
            // A folder named after the user inside the app's files folder, created at
            // construction.
            dir = new File(base.getFilesDir(), name);
            dir.mkdirs();
        }

        /**
         * All four file methods resolve names inside that folder; openFileOutput ignores mode, and
         * FileOutputStream(File) always truncates.
         */
        @Override public File getFilesDir() { return dir; }
        @Override public FileInputStream openFileInput(String name) throws FileNotFoundException { return new FileInputStream(new File(dir, name)); }
        @Override public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException { return new FileOutputStream(new File(dir, name)); }
        @Override public boolean deleteFile(String name) { return new File(dir, name).delete(); }
    }
}
