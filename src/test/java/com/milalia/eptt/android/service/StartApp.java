package com.milalia.eptt.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.RealJsonParser;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import pttserver.PttServer;

/**
 * Starts the app the way it runs here (not a test; surefire's name patterns leave it out):
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dcommands="press;release;msg bob hello"]
 * The PTT server stand-in on the loopback address with alice, bob and carol; CoreService, under Robolectric, starts
 * from alice's stored provision and config, registers and prints the contacts and groups. Then it runs the commands
 * (press / release the PTT, msg user text, wait seconds) or, without any, serves until stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = CoreServiceTest.NotSuspended.class)
public class StartApp {
	private ServiceController<CoreService> controller;
	private int startId = 1;

	@Test
	public void run() throws Exception {
		PttServer server = new PttServer(InetAddress.getLoopbackAddress().getHostAddress());
		server.start();
		PttServer.Account alice = server.addAccount("alice", "secret");
		PttServer.Account bob = server.addAccount("bob", "secret2");
		PttServer.Account carol = server.addAccount("carol", "secret3");
		server.addContact(alice, bob);
		server.addContact(alice, carol);
		server.addGroup("Team", alice, bob, carol);
		server.addGroup("Night shift", alice, carol);
		System.out.println("PTT server stand-in: " + server.getProvisionUrl());

		Application app = RuntimeEnvironment.getApplication();
		Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		meta.putString("provisionUrl", server.getProvisionUrl());
		meta.putString("uiCallClass", Activity.class.getName());
		controller = Robolectric.buildService(CoreService.class);
		CoreService service = controller.create().get();
		alice.publicKey = service.mediaController.getEcDsaPublicKey();
		Configuration.ProvisionInfo info = new Configuration.ProvisionInfo();
		info.configUrl = server.getConfigUrl();
		info.deviceToken = alice.deviceToken;
		service.applyProvision(info, true);
		service.applyConfiguration(new RealJsonParser().getConfigurationParser().parseConfigurationFile(server.configJson(alice)), true);
		deliver(new Intent(app, CoreService.class));
		CoreServiceBinder binder = (CoreServiceBinder) service.onBind(new Intent(app, CoreService.class));

		for (int i = 0; binder.getGroupMembers(0) == null || binder.getGroupMembers(1) == null; i++) {
			if (i == 300) {
				throw new AssertionError("no lists from the server stand-in");
			}
			serve(100);
		}
		System.out.println(alice.username + " registered, client state " + binder.getClientState());
		print("contacts", binder.getGroupMembers(0));
		print("groups", binder.getGroupMembers(1));

		String commands = System.getProperty("commands");
		for (String command : commands == null ? new String[0] : commands.split(";")) {
			String[] c = command.trim().split(" ", 3);
			System.out.println("> " + command.trim());
			if (c[0].equals("press") || c[0].equals("release")) {
				deliver(new Intent("com.milalia.eptt.android.PTT_" + c[0].toUpperCase()).setClass(app, CoreService.class));
			} else if (c[0].equals("msg")) {
				for (List.Entry e : binder.getGroupMembers(0).entries) {
					if (((ContactList.Entry) e).username.equals(c[1])) {
						Message m = new Message();
						m.type = 1;
						m.message = c[2];
						m.receiverContacts = new MessageReceiver[] {new MessageReceiver(e.id, c[1])};
						binder.getGroupState().sendMessage(m);
					}
				}
			}
			serve(c[0].equals("wait") ? 1000L * Integer.parseInt(c[1]) : 1000);
			Notification n = shadowOf(service).getLastForegroundNotification();
			System.out.println("  " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		if (commands == null) {
			System.out.println("serving PTT intents until stopped");
			serve(Long.MAX_VALUE);
		}
		service.getClient().shutdown();
		server.stop();
	}

	/** The system's part: the main looper runs and intents started for the service reach it. */
	private void serve(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + Math.min(millis, 1L << 40); System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (CoreService.class.getName().equals(started.getComponent().getClassName())) {
					deliver(started);
				}
			}
			Thread.sleep(20);
		}
	}

	private void deliver(Intent intent) {
		controller.withIntent(intent).startCommand(0, startId++);
	}

	private static void print(String title, List list) {
		System.out.println(title + ":");
		for (List.Entry e : list.entries) {
			System.out.println("  " + e.getFullyQualifiedName());
		}
	}
}
