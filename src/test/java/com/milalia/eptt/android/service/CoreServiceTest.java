/*
 * Runs CoreService in Robolectric against a local PttServer on the loopback address. setUp starts
 * the server with one account and one group, then writes the provision URL and the call-screen
 * class into the app's manifest metadata. startFromStored creates the service, applies a provision
 * pointing at the server, optionally applies a configuration, and only then delivers the first
 * start command. Tests drive the service through onStartCommand intents and binder calls. They
 * wait with await, which keeps draining the main looper while the service's own threads talk to
 * the server. silentMicrophone, NotSuspended and startFromStoredConfig are shared with other test
 * classes in this package.
 */
package com.milalia.eptt.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.jcommon.RealJsonParser;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowAudioRecord;

import pttserver.PttServer;

/** CoreService as the system runs it, against the PTT server stand-in on the loopback address. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = CoreServiceTest.NotSuspended.class)
public class CoreServiceTest {
    private PttServer server;
    private PttServer.Account alice;
    private PttServer.Group team;
    private ServiceController<CoreService> controller;
    private CoreService service;

    @Before
    public void setUp() throws Exception {
        server = new PttServer(InetAddress.getLoopbackAddress().getHostAddress());
        server.start();
        alice = server.addAccount("alice", "secret");
        team = server.addGroup("team", alice);
        // The settings a run gives: this machine's server, and a call screen (the UI layer is not in the build).
        Application app = RuntimeEnvironment.getApplication();
        // This bundle is the one Robolectric keeps for the app's own package, so the service reads
        // these values as if they came from the manifest.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("provisionUrl", server.getProvisionUrl());
        meta.putString("uiCallClass", Activity.class.getName());
    }

    @After
    public void tearDown() {
        // The audio source is static in ShadowAudioRecord. Resetting it here keeps the silent
        // microphone from carrying into later tests.
        ShadowAudioRecord.clearSource();
        // service stays null in tests that never start it, such as the boot test, and the client
        // may not exist yet.
        if (service != null && service.getClient() != null) {
            service.getClient().shutdown();
        }
        server.stop();
    }

    @Test
    public void startedServiceRegistersAndShowsForegroundNotification() throws Exception {
        startFromStoredConfig();
        assertTrue(await(() -> server.ping("alice")));
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertNotNull(foreground);
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void pttPressAndReleaseTakeAndFreeTheFloorOnTheSelectedGroup() throws Exception {
        startFromStoredConfig();
        // The group lookup below on slot 1 assumes the group list has already arrived from the
        // server.
        assertTrue(await(() -> service.groupExists(team.id, team.name)));
        GroupList.Entry group = (GroupList.Entry) service.callbacks.getSlot(1).getEntryById(team.id);
        ((CoreServiceBinder) service.onBind(new Intent())).setActiveTalkgroup(group);
        BlockingQueue<String> floor = new LinkedBlockingQueue<>();
        BlockingQueue<GroupItem> calls = new LinkedBlockingQueue<>();
        service.getCallController().submitCallRequest(new CallListener() {
            @Override
            public void onCallStart(GroupItem call) {
                calls.add(call);
                call.addItem(new CallLeg() {
                    @Override
                    public void onFloorGranted(int floorId) {
                        floor.add("granted");
                    }

                    @Override
                    public void onFloorIdle() {
                        floor.add("idle");
                    }
                });
            }
        });

        silentMicrophone();
        // Start ids continue from the 1 used by startFromStored, so the press is 2 and the release
        // is 3.
        service.onStartCommand(new Intent("com.milalia.eptt.android.PTT_PRESS"), 0, 2);
        assertTrue(await(() -> !calls.isEmpty()));
        assertEquals(team.id, calls.peek().getEntry().id);
        assertTrue(await(() -> "granted".equals(floor.peek())));
        // peek only looks at the head of the queue. The "granted" entry must be removed, or the
        // idle check below could never pass.
        floor.clear();

        service.onStartCommand(new Intent("com.milalia.eptt.android.PTT_RELEASE"), 0, 3);
        assertTrue(await(() -> "idle".equals(floor.peek())));
    }

    @Test
    public void activationCodeIsRefused() throws Exception {
        controller = Robolectric.buildService(CoreService.class);
        service = controller.create().get();
        BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
        ((CoreServiceBinder) service.onBind(new Intent())).sendMessage(new ServiceListener() {
            @Override
            public void onError(int code, String text) {
                errors.add(code);
            }
        });
        service.startCore("ABC-123");
        // The first refusal is polled without waiting, so it is expected to be reported before
        // startCore returns. The second is awaited because it arrives later.
        assertEquals((Integer) ErrorCode.CONFIG_UPDATE_FAILURE_USER_NOT_FOUND, errors.poll());
        service.startCore("ABC123");
        assertTrue(await(() -> !errors.isEmpty()));
        assertEquals((Integer) ErrorCode.CONFIG_UPDATE_FAILURE_CODE_EXPIRED, errors.poll());
    }

    @Test
    public void bootStartsTheServiceWhenAConfigIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = app.openFileOutput("config.enc", 0)) {
            // The receiver is expected to start the service on the file's presence alone, so one
            // byte of content is enough.
            out.write('x');
        }
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // peek leaves the started intent in the queue, unlike getNextStartedService.
        assertTrue(await(() -> {
            Intent started = shadowOf(app).peekNextStartedService();
            return started != null && CoreService.class.getName().equals(started.getComponent().getClassName());
        }));
    }

    private void startFromStoredConfig() throws Exception {
        controller = startFromStoredConfig(server, alice);
        service = controller.get();
    }

    /** The service created as the system does, the registered device's provision and config stored, then started. */
    static ServiceController<CoreService> startFromStoredConfig(PttServer server, PttServer.Account account) throws Exception {
        return startFromStored(server, account, server.configJson(account));
    }

    /** The same with the given config stored, or none (the core then asks the config service for it). */
    static ServiceController<CoreService> startFromStored(PttServer server, PttServer.Account account, String config) throws Exception {
        ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class);
        CoreService service = controller.create().get();
        account.publicKey = service.mediaController.getEcDsaPublicKey();
        Configuration.ProvisionInfo info = new Configuration.ProvisionInfo();
        info.configUrl = server.getConfigUrl();
        info.deviceToken = account.deviceToken;
        service.applyProvision(info, true);
        if (config != null) {
            service.applyConfiguration(new RealJsonParser().getConfigurationParser().parseConfigurationFile(config), true);
        }
        // onStartCommand runs only after the provision and any configuration are stored, so the
        // core starts from them rather than from an empty state.
        controller.startCommand(0, 1);
        return controller;
    }

    /** The platform's package manager answers what the service asks of its own package; Robolectric lacks this call. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class NotSuspended extends ShadowApplicationPackageManager {
        @Implementation
        protected Bundle getSuspendedPackageAppExtras() {
            return null;
        }
    }

    /** The microphone gives silence at its real rate (16 kHz). */
    static void silentMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
                try {
                    // Sleeps len/16 ms, which is 16 samples per millisecond. A 320-sample read
                    // takes 20 ms, so capture is paced like a real 16 kHz microphone instead of
                    // spinning.
                    Thread.sleep(len / 16);
                } catch (InterruptedException e) {
                    // An interrupt ends the read with zero samples.
                    return 0;
                }
                return len;
            }
        });
    }

    /**
     * Polls the condition every 20 ms for up to 10 seconds, idling the main looper before each
     * check so work posted to the main thread runs. It returns false on timeout, so the caller's
     * assertTrue fails instead of the test hanging.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
