package app.support;

import static org.junit.Assert.assertEquals;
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
import app.ptt.network.VoiceBuffer;

import com.milalia.eptt.android.common.messagecache.DatabaseFileStore;
import com.milalia.eptt.android.common.messagecache.EcDsaKeyStore;
import com.milalia.eptt.android.common.messagecache.TimerScheduler;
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
        server = new PttServer(InetAddress.getLoopbackAddress().getHostAddress());
        server.start();
        alice = new Device("alice");
        bob = new Device("bob");
        server.addContact(alice.account, bob.account);
        server.addContact(bob.account, alice.account);
        team = server.addGroup("team", alice.account, bob.account);
        alice.start();
        bob.start();
    }

    @After
    public void tearDown() {
        alice.core.shutdown();
        bob.core.shutdown();
        server.stop();
    }

    @Test
    public void groupCallFloorControl() throws Exception {
        alice.calls().setGroupActive(group(), false);
        Device.Call a = alice.nextCall();
        Device.Call b = bob.nextCall();

        a.session.answer();
        assertEquals("granted", a.next());
        assertEquals("taken alice", b.next());
        bob.received.clear();
        alice.talk();
        assertNotNull(bob.received.poll(5, TimeUnit.SECONDS));

        b.session.answer();
        assertEquals("denied", b.next());

        a.session.hangUp();
        assertEquals("idle", a.next());
        assertEquals("idle", b.next());
    }

    @Test
    public void emergencyGroupCallIsMarkedAndCancelled() throws Exception {
        alice.calls().setGroupActive(group(), true);
        Device.Call a = alice.nextCall();
        Device.Call b = bob.nextCall();
        assertTrue(a.session.isActive());
        assertEquals("emergency", b.next());
        assertTrue(b.session.isOnHold());

        a.session.unhold();
        assertEquals("emergency over", b.next());
        assertFalse(b.session.isOnHold());
        assertFalse(a.session.isActive());
    }

    private GroupList.Entry group() {
        GroupList.Entry g = new GroupList.Entry();
        g.id = team.id;
        g.name = team.name;
        return g;
    }

    /** One user's device: a core as CoreService builds it, started from a stored config. */
    private final class Device implements CallManager.CallManagerListener {
        final PttServer.Account account;
        final BlockingQueue<CallSession> sessions = new LinkedBlockingQueue<>();
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        final EcDsaKeyStore vp;
        final RealJsonParser json = new RealJsonParser();
        final ClientCore core;
        VoiceBuffer.VoiceBufferListener recorder;

        Device(String name) throws Exception {
            account = server.addAccount(name, name + "-secret");
            Context app = RuntimeEnvironment.getApplication();
            vp = new EcDsaKeyStore(app);
            vp.generateKey();
            RealNetwork net = new RealNetwork();
            net.registerObserver(new CoreManagerTest.Up());
            VoiceBuffer voice = (VoiceBuffer) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {VoiceBuffer.class}, (p, m, a) -> {
                        switch (m.getName()) {
                            case "setListener2": recorder = (VoiceBuffer.VoiceBufferListener) a[1]; return null;
                            case "allocateVoiceBlob": VoiceBuffer.VoiceBlob blob = new VoiceBuffer.VoiceBlob();
                                blob.data = new byte[512]; return blob;
                            case "writeBlob": received.add(a[0]); return 0;
                            default: return m.getReturnType() == int.class ? 0 : null;
                        }
                    });
            core = CallFactory.createSession(e -> true, new DatabaseFileStore(new Files(app, name)), net, new RealPim(),
                    new TimerScheduler(app, BroadcastReceiver.class), voice, vp, json, 1);
            core.setCallback((ClientCore.ClientCoreCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {ClientCore.ClientCoreCallback.class}, (p, m, a) -> {
                        if (m.getName().equals("onStatus"))
                            states.add((Integer) a[0]);
                        return m.getReturnType() == boolean.class ? false : null;
                    }));
            core.getCallManager().setSessionListener(this);
            net.lowerLayerUp();
        }

        CallManager calls() {
            return core.getCallManager();
        }

        void start() throws Exception {
            CoreManagerTest.startFromStoredConfig(core, server, account, vp, json);
            for (long end = System.currentTimeMillis() + 5000; ; ) {
                Integer s = states.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                assertNotNull(s);
                if (s == SessionState.IDLE)
                    break;
            }
        }

        /** Voice the recorder hands the data path while the floor is held. */
        void talk() {
            VoiceBuffer.VoiceBlob blob = new VoiceBuffer.VoiceBlob();
            blob.data = new byte[64];
            blob.length = 40;
            recorder.recordedVoiceBlob(blob);
            recorder.voiceBlobBurstComplete();
        }

        Call nextCall() throws InterruptedException {
            CallSession s = sessions.poll(5, TimeUnit.SECONDS);
            assertNotNull(s);
            return new Call(s);
        }

        @Override public void onCallStarted(int flag) { }
        @Override public int onReadyChanged(boolean ready) { return 0; }
        @Override public void onFlagChanged(int flag, boolean set) { }
        @Override public void onEvent(int event, int callId, String stringData) { }
        @Override public void onSessionChanged(CallSession session) { sessions.add(session); }

        /** A call session as the UI sees it. */
        final class Call implements CallSession.CallSessionListener {
            final CallSession session;
            final BlockingQueue<String> events = new LinkedBlockingQueue<>();
            final BlockingQueue<Integer> callStates = new LinkedBlockingQueue<>();

            Call(CallSession session) {
                this.session = session;
                session.setListener(this);
            }

            String next() throws InterruptedException {
                return events.poll(5, TimeUnit.SECONDS);
            }

            boolean awaitState(int state) throws InterruptedException {
                if (session.getState() == state)
                    return true;
                for (Integer s; (s = callStates.poll(5, TimeUnit.SECONDS)) != null; ) {
                    if (s == state)
                        return true;
                }
                return false;
            }

            @Override public void onProgress(int status) { events.add("granted"); }
            @Override public void onStateChanged(int state) { callStates.add(state); }
            @Override public void onCallError(int reason) { events.add("ended " + reason); }
            @Override public void onHeld() { events.add("revoked"); }
            @Override public void onResumed() { }
            @Override public void onDisconnected() { events.add("idle"); }
            @Override public void onConnected() { events.add("emergency over"); }
            @Override public void onRinging() { events.add("denied"); }
            @Override public void onParticipantChanged(Participant p, boolean isActive) { events.add("taken " + p.name); }
            @Override public void onLocation(int type, LocationInfo info) { }
            @Override public void onMuted() { events.add("emergency"); }
        }
    }

    /** Each device keeps its lists in its own folder, as on its own phone. */
    private static final class Files extends ContextWrapper {
        private final File dir;

        Files(Context base, String name) {
            super(base);
            dir = new File(base.getFilesDir(), name);
            dir.mkdirs();
        }

        @Override public File getFilesDir() { return dir; }
        @Override public FileInputStream openFileInput(String name) throws FileNotFoundException { return new FileInputStream(new File(dir, name)); }
        @Override public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException { return new FileOutputStream(new File(dir, name)); }
        @Override public boolean deleteFile(String name) { return new File(dir, name).delete(); }
    }
}
