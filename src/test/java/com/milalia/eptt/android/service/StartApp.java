/*
 * A manual runner for the app: it seeds a PttServer with three accounts, contacts, two groups and
 * map fixes, starts CoreService from alice's stored data and binds the launcher's main screen to
 * it. Everything after startup runs through serve, which advances the main looper in 20 ms steps
 * and forwards each startService intent addressed to CoreService to the controller, with a rising
 * startId. After waiting for contacts and settings it prints the tabs and lists, then parses the
 * semicolon-separated commands, each followed by a serve pause and a print of the talker line.
 * Shutdown runs in order: alice's client, the other phones, then the server.
 */
package com.milalia.eptt.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.ids.ResStrings;
import app.ids.ViewIds;
import app.map.MapTabTest;
import app.support.CallsTest;

import com.google.android.gms.maps.model.MarkerOptions;
import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.solriren.eptt.android.ui.ViewHandlerActivity;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pttserver.PttServer;

/**
 * Starts the app the way it runs here (not a test; surefire's name patterns leave it out):
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Doauth=true] [-Dcommands="select Team;press;release;msg bob hello"]
 * The PTT server stand-in on the loopback address with alice, bob and carol (their phones registered, each with a last
 * reported location); under Robolectric, CoreService started
 * from alice's stored provision and config, and the launcher's main screen bound to it. Prints the tabs, contacts and
 * groups the screen shows, then runs the commands (select a group, press / release the talk button, msg contact text,
 * map: the map tab's pins, wait seconds) or, without any, serves until stopped. With -Doauth=true alice signs in
 * through the stand-in's OAuth pages: started from her stored provision alone, the main screen opens the sign-in page,
 * whose redirect this host follows as a browser would. Prints on stderr, which surefire shows with -q. Where Play
 * services is absent its map stand-in is handed to the map tab (MapTabTest.PlayServices).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {CoreServiceTest.NotSuspended.class, MapTabTest.PlayServices.class})
public class StartApp {
	// Set once in run and used by serve to pass on intents started for the service.
	private ServiceController<CoreService> controller;
	// Each forwarded start gets the next id, counting up from 2.
	private int startId = 2;

	@Test
	public void run() throws Exception {
		System.setOut(System.err);
		PttServer server = new PttServer(InetAddress.getLoopbackAddress().getHostAddress());
		server.start();
		PttServer.Account alice = server.addAccount("alice", "secret");
		// bob's and carol's phones: registered (available), each with the last fix it reported
		CallsTest.Device[] phones = { CallsTest.online(server, "bob"), CallsTest.online(server, "carol") };
		PttServer.Account bob = phones[0].account;
		PttServer.Account carol = phones[1].account;
		server.addContact(alice, bob);
		server.addContact(alice, carol);
		server.addGroup("Team", alice, bob, carol);
		server.addGroup("Night shift", alice, carol);
		alice.featureKeys.put("FK_MESSAGING", true);
		// Boolean.getBoolean is true only when the system property "oauth" is the string "true".
		alice.oauth = Boolean.getBoolean("oauth");
		alice.featureKeys.put("FK_SHOW_MAP", true);
		MapTabTest.fix(server, bob, 48.137, 11.575);
		MapTabTest.fix(server, carol, 48.139, 11.58);
		System.out.println("PTT server stand-in: " + server.getProvisionUrl());

		CoreServiceTest.silentMicrophone();
		Application app = RuntimeEnvironment.getApplication();
		Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		meta.putString("provisionUrl", server.getProvisionUrl());
		meta.putString("uiCallClass", ViewHandlerActivity.class.getName());
		// With OAuth the service starts from the stored provision alone, so sign-in is required;
		// otherwise it also gets the stored config.
		controller = alice.oauth ? CoreServiceTest.startFromStored(server, alice, null) : CoreServiceTest.startFromStoredConfig(server, alice);
		CoreService service = controller.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class),
				service.onBind(new Intent(app, CoreService.class)));

		// the launcher opens the main screen, which binds to the service
		MainActivity main = Robolectric.buildActivity(ViewHandlerActivity.class).setup().get();
		// The consent view is accepted before anything else happens on the screen.
		main.findViewById(ViewIds.accept).performClick(); // the consent view a first start shows
		System.out.println("consent: accepted");
		if (alice.oauth) {
			SignInTest.signIn(main);
			System.out.println("signed in through the sign-in page");
		}
		// Polls for up to 300 rounds of serve(100), about 30 s, until contacts are listed and the
		// settings are loaded.
		for (int i = 0; main.getListView().getCount() == 0 || main.getSettings() == null; i++) {
			if (i == 300) {
				throw new AssertionError("no contacts from the server stand-in");
			}
			serve(100);
		}
		System.out.print("tabs:");
		for (MainTab tab : MainTab.getTabs()) {
			if (tab.getOrdinal() >= 0) { // in the drawer
				System.out.print(" " + tab.getLabel());
			}
		}
		System.out.println();
		print(main);
		// The groups tab is picked from the drawer by its label, given 500 ms to load, then
		// printed.
		MainScreenTest.pick(main, main.getString(ResStrings.groups_label));
		serve(500);
		print(main);

		String commands = System.getProperty("commands");
		for (String command : commands == null ? new String[0] : commands.split(";")) {
			// The split is limited to three parts so the message text keeps its spaces: "msg bob
			// hello there" gives "msg", "bob" and "hello there".
			String[] c = command.trim().split(" ", 3);
			System.out.println("> " + command.trim());
			if (c[0].equals("press") || c[0].equals("release")) {
				// Child 1 of the talk button layout receives a single touch event, DOWN for press
				// and UP for release, with zero times and coordinates.
				View talk = ((ViewGroup) main.findViewById(ViewIds.TalkButtonLayout)).getChildAt(1);
				talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, c[0].equals("press") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 0, 0, 0));
			} else if (c[0].equals("select")) {
				// Every row whose name equals the argument is checked; an unknown name checks
				// nothing.
				for (int i = 0; i < main.getListView().getCount(); i++) {
					if (c[1].equals(name(main.getListView().getItemAtPosition(i)))) {
						main.getListView().setItemChecked(i, true);
					}
				}
			} else if (c[0].equals("msg")) {
				// the contact's own menu on the contacts tab: "Send message"
				MainScreenTest.pick(main, main.getString(ResStrings.contacts_label));
				serve(500);
				// The row menu is opened on the named contact; the pauses let the contacts tab and
				// then the message view load before the text is typed.
				MainScreenTest.pickFromRowMenu(main, MainScreenTest.find(main.getListView(), c[1]), main.getString(ResStrings.send_message));
				serve(500);
				((EditText) main.findViewById(ViewIds.MessageContent)).getText().append(c.length > 2 ? c[2] : "");
				main.findViewById(ViewIds.SendMessage).performClick();
				System.out.println("  shown: " + ShadowToast.getTextOfLatestToast());
			} else if (c[0].equals("map")) {
				MainScreenTest.pick(main, main.getString(ResStrings.maps_label));
				serve(2000);
				System.out.println("  pins:");
				// The pins are read from the map held by MapTabTest.PlayServices after a 2 s pause
				// for the tab to place them.
				for (MarkerOptions pin : MapTabTest.PlayServices.map.markers) {
					System.out.println("    " + pin.getTitle() + " at " + pin.getPosition().latitude + ", " + pin.getPosition().longitude);
				}
			}
			// "wait N" pauses N seconds; every other command is followed by a 1 s pause.
			serve(c[0].equals("wait") ? 1000L * Integer.parseInt(c[1]) : 1000);
			System.out.println("  talker line: " + ((TextView) main.findViewById(ViewIds.talkerView)).getText());
			if (c[0].equals("msg")) {
				System.out.println("  the stand-in's inboxes: bob " + server.getWebServices().inbox(bob) + ", carol " + server.getWebServices().inbox(carol));
			}
		}
		if (commands == null) {
			System.out.println("serving PTT intents until stopped");
			// Without commands this runs until the process is stopped; serve caps the wait
			// internally.
			serve(Long.MAX_VALUE);
		}
		service.getClient().shutdown();
		for (CallsTest.Device phone : phones) {
			phone.core.shutdown();
		}
		server.stop();
	}

	/** The system's part: the main looper runs with the clock and intents started for the service reach it. */
	private void serve(long millis) throws InterruptedException {
		// The cap keeps the end time from overflowing: 1L << 40 ms is about 1.1e12 ms (roughly 35
		// years), while now plus Long.MAX_VALUE would wrap negative and end the loop at once.
		for (long end = System.currentTimeMillis() + Math.min(millis, 1L << 40); System.currentTimeMillis() < end; ) {
			// Each round advances the looper's clock by 20 ms and then drains every recorded
			// service start, forwarding only those for CoreService and dropping the rest.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent started;
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (CoreService.class.getName().equals(started.getComponent().getClassName())) {
					controller.withIntent(started).startCommand(0, startId++);
				}
			}
			// The real-time sleep keeps the looper's clock roughly in step with the wall clock the
			// loop measures.
			Thread.sleep(20);
		}
	}

	/** The tab's title and the rows of its list. */
	private static void print(MainActivity main) {
		System.out.println(main.getTitle() + ":");
		for (int i = 0; i < main.getListView().getCount(); i++) {
			System.out.println("  " + name(main.getListView().getItemAtPosition(i)));
		}
	}

	// ContactList entries are named by username and GroupList entries by name; any other row falls
	// back to String.valueOf.
	private static String name(Object row) {
		return row instanceof ContactList.Entry ? ((ContactList.Entry) row).username
				: row instanceof GroupList.Entry ? ((GroupList.Entry) row).name : String.valueOf(row);
	}
}
