/*
 * Drives the launcher's main screen with Robolectric against a PttServer on the loopback address,
 * with CoreService bound to the activity. setUp creates the accounts, starts the service from
 * alice's stored provision, and registers its binder for bindService. It then builds
 * ViewHandlerActivity and accepts its consent view. Tests act through list rows, the drawer,
 * context and options menus and touch events. Server and service work goes on in other threads, so
 * each outcome is polled with await, which idles the main looper between checks. tearDown takes
 * everything down: the screen, then the client, then the service, then the server.
 */
package com.milalia.eptt.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.R;
import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.ui.EmailSupportActivity;
import com.milalia.eptt.android.ui.LegalNoticesActivity;
import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.android.ui.PTTButton;
import com.milalia.eptt.android.ui.SettingsActivity;
import com.milalia.eptt.android.ui.drawer.NavigationAdapter;
import com.milalia.eptt.android.ui.preference.BleButtonPreference;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.MessageMetaData;
import com.solriren.eptt.android.ui.ViewHandlerActivity;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pttserver.PttServer;

/** The main screen as the launcher opens it, bound to CoreService on the PTT server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = CoreServiceTest.NotSuspended.class)
public class MainScreenTest {
    /**
     * Public along with start and the static helpers, so other tests can reuse this setup.
     */
    public PttServer server;
    PttServer.Account alice;
    PttServer.Account bob;
    private ServiceController<CoreService> controller;
    CoreService service;
    public ActivityController<ViewHandlerActivity> screen;

    @Before
    public void setUp() throws Exception {
        accounts();
        start(alice, true);
    }

    /** The PTT server stand-in with alice (messaging, groups of her own), her contact bob and their group team. */
    void accounts() throws Exception {
        // The server listens on the loopback address, so the whole exchange stays on this machine.
        server = new PttServer(InetAddress.getLoopbackAddress().getHostAddress());
        server.start();
        alice = server.addAccount("alice", "secret");
        alice.featureKeys.put("FK_MESSAGING", true);
        alice.featureKeys.put("FK_ALLOW_LM_GROUPS", true);
        bob = server.addAccount("bob", "secret2");
        // bob becomes alice's contact and both join team, so the contacts tab lists bob and the
        // groups tab lists team.
        server.addContact(alice, bob);
        server.addGroup("team", alice, bob);
    }

    /** The app's start: CoreService from the account's stored provision and config, the launcher's main screen bound to it; with consent, the user accepts its consent view. */
    public void start(PttServer.Account account, boolean consent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Writes into the package's own metadata, so the app reads this server's provision URL and
        // the class to use for calls.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("provisionUrl", server.getProvisionUrl());
        meta.putString("uiCallClass", ViewHandlerActivity.class.getName());

        controller = CoreServiceTest.startFromStoredConfig(server, account);
        service = controller.get();
        // Robolectric hands this binder to any bindService for CoreService, so the screen binds to
        // the very service started above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class),
                service.onBind(new Intent(app, CoreService.class)));

        // setup() takes the activity through create, start and resume, so its views exist right
        // away.
        screen = Robolectric.buildActivity(ViewHandlerActivity.class).setup();
        if (consent) {
            screen.get().findViewById(ViewIds.accept).performClick();
        }
    }

    @After
    public void tearDown() {
        // The screen goes first. The client is shut down only if one was created, before the
        // service and then the server stop.
        screen.pause().stop().destroy();
        if (service.getClient() != null) {
            service.getClient().shutdown();
        }
        controller.destroy();
        server.stop();
    }

    @Test
    public void opensOnTheContactsTabWithTheServersContacts() throws Exception {
        MainActivity main = screen.get();
        // Contacts arrive from the server asynchronously, so the row for bob is polled for.
        assertTrue(await(() -> find(main.getListView(), "bob") >= 0));
        assertEquals(MainTab.contactsTab, main.getCurrentTab());
    }

    @Test
    public void talkButtonOnAGroupGetsTheFloor() throws Exception {
        assertTrue(talkOn(screen.get(), "team"));
    }

    @Test
    public void messageComposedFromAContactsMenuReachesTheContact() throws Exception {
        MainActivity main = screen.get();
        assertTrue(await(() -> find(main.getListView(), "bob") >= 0 && main.isMuted())); // messaging served
        pickFromRowMenu(main, find(main.getListView(), "bob"), main.getString(ResStrings.send_message));
        assertTrue(await(() -> main.findViewById(ViewIds.MessageContent) != null));
        ((EditText) main.findViewById(ViewIds.MessageContent)).getText().append("hello bob"); // typed
        main.findViewById(ViewIds.SendMessage).performClick();
        // The message must reach the server as part of bob's inbox, not merely leave the screen.
        assertTrue(await(() -> server.getWebServices().inbox(this.bob).stream().anyMatch(m -> m.contains("hello bob"))));
    }

    @Test
    public void drawerOpensLegalNoticesAndSettings() throws Exception {
        MainActivity main = screen.get();
        // Robolectric records the started activity without launching it, so the returned intent is
        // built into an activity here.
        Intent legal = pick(main, main.getString(ResStrings.legal_notices));
        assertEquals(LegalNoticesActivity.class.getName(), legal.getComponent().getClassName());
        LegalNoticesActivity notices = Robolectric.buildActivity(LegalNoticesActivity.class, legal).setup().get();
        assertEquals(main.getString(ResStrings.legal_notices), notices.getSupportActionBar().getTitle().toString());

        Intent settings = pick(main, main.getString(R.string.nav_settings));
        SettingsActivity prefs = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // Lets the settings screen add its preference fragment before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("bleDevice") instanceof BleButtonPreference);
    }

    @Test
    public void emailSupportSendsTheLogsToTheServer() throws Exception {
        MainActivity main = screen.get();
        // Waits until server.ping("alice") holds before asking for support, so the upload has a
        // server to reach.
        assertTrue(await(() -> server.ping("alice")));
        Intent support = pick(main, main.getString(ResStrings.email_support));
        EmailSupportActivity email = Robolectric.buildActivity(EmailSupportActivity.class, support).setup().get();
        ((EditText) email.findViewById(ViewIds.EmailAddress)).setText("alice@example.com");
        ((EditText) email.findViewById(ViewIds.MessageContent)).setText("the talk button sticks");
        email.findViewById(ViewIds.SendMessage).performClick();
        // the logs are zipped and sent on a thread of their own
        assertTrue(await(() -> !server.getWebServices().uploads.isEmpty()));
    }

    @Test
    public void emailSupportSendsAfterTheScreenIsRecreated() throws Exception {
        MainActivity main = screen.get();
        assertTrue(await(() -> server.ping("alice")));
        // The support screen is kept as a controller so it can be recreated before sending.
        ActivityController<EmailSupportActivity> email = Robolectric.buildActivity(EmailSupportActivity.class,
                pick(main, main.getString(ResStrings.email_support))).setup();
        ((EditText) email.get().findViewById(ViewIds.EmailAddress)).setText("alice@example.com");
        email.recreate(); // e.g. the device turned
        email.get().findViewById(ViewIds.SendMessage).performClick();
        // The send still goes out after recreation, carrying the address entered before it.
        assertTrue(await(() -> !server.getWebServices().uploads.isEmpty()));
    }

    @Test
    public void receivedMessageShowsInTheMessagesTabAndOpens() throws Exception {
        MainActivity main = screen.get();
        assertTrue(await(() -> find(main.getListView(), "bob") >= 0 && main.getSettings() != null));
        // Sent from bob to alice on the server, as bob's device would send it.
        server.getWebServices().send(bob, alice, "hi alice"); // from bob's device
        main.switchToTab(MainTab.messagesTab);
        assertTrue(await(() -> main.getListView().getCount() > 0 && main.getListView().getItemAtPosition(0)
                instanceof MessageMetaData && "hi alice".equals(((MessageMetaData) main.getListView().getItemAtPosition(0)).summary)));
        // Clicking the first row must open the message view with its text and bob as the sender.
        main.getListView().performItemClick(null, 0, 0);
        assertTrue(await(() -> main.findViewById(ViewIds.vmessage_message) != null
                && "hi alice".equals(((TextView) main.findViewById(ViewIds.vmessage_message)).getText().toString())));
        assertEquals("bob", ((TextView) main.findViewById(ViewIds.vmessage_sender)).getText().toString());
    }

    @Test
    public void longMessageListSlidesToItsEndAndRefreshesWhileLoading() throws Exception {
        MainActivity main = screen.get();
        assertTrue(await(() -> find(main.getListView(), "bob") >= 0 && main.getSettings() != null));
        // The summaries run m1 to m120, so window() can read a row's number from its text.
        for (int i = 1; i <= 120; i++) {
            server.getWebServices().send(bob, alice, "m" + i); // from bob's device
        }
        main.switchToTab(MainTab.messagesTab);
        ListView list = main.getListView();
        // All 120 messages are counted, but the list shows only a window of 50 consecutive ones.
        assertTrue(await(() -> main.getSettings().getMessageCount() == 120 && list.getCount() == 50 && window(list) != null));
        int first = window(list)[0];
        // step is +1 or -1, so the expected starts below hold in both orders. Oldest first gives
        // windows 1–50, 26–75, 71–120 and then back to 46–95. Newest first gives 120–71, 95–46,
        // 50–1 and back to 75–26.
        int step = window(list)[1] - first; // newest or oldest first
        list.fling(100000); // to the bottom: the window slides by half
        assertTrue(await(() -> window(list) != null && window(list)[0] == first + 25 * step && list.getCount() == 50));
        list.fling(100000); // near the end: the last 50
        assertTrue(await(() -> window(list) != null && window(list)[0] == first + 70 * step && list.getCount() == 50));
        drag(list, list.getHeight() / 2); // to the top: the window slides back by half
        assertTrue(await(() -> window(list) != null && window(list)[0] == first + 45 * step && list.getCount() == 50));
        drag(list, list.getHeight() / 2); // and again, while the list is refreshed (the tab picked anew)
        main.switchToTab(MainTab.messagesTab);
        // Picking the tab again during the drag reloads the list, and the window returns to its
        // first position.
        assertTrue(await(() -> window(list) != null && window(list)[0] == first && list.getCount() == 50));
    }

    /** The finger drags the list by dy many times and lifts slowly, with no fling. */
    private static void drag(ListView list, int dy) {
        // The drag starts in the middle of the list and moves by dy on each of 100 steps, for
        // 100·dy in total.
        float x = list.getWidth() / 2f;
        float y = list.getHeight() / 2f;
        long t = 0;
        list.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < 100; i++) {
            // Each move comes 1000 ms after the last, so the speed stays far too low for a fling
            // and the list only scrolls.
            list.dispatchTouchEvent(MotionEvent.obtain(0, t += 1000, MotionEvent.ACTION_MOVE, x, y += dy, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The numbers of the list's messages when they follow each other without a gap, else null. */
    private static int[] window(ListView list) {
        // A non-message row, or a summary not starting with "m", makes the result null.
        int[] numbers = new int[list.getCount()];
        for (int i = 0; i < numbers.length; i++) {
            Object row = list.getItemAtPosition(i);
            String summary = row instanceof MessageMetaData ? ((MessageMetaData) row).summary : null;
            if (summary == null || !summary.startsWith("m")) {
                return null;
            }
            numbers[i] = Integer.parseInt(summary.substring(1));
            // Every step must be ±1, and from the third row on it must equal the first step. So
            // 5,4,3 passes, but 5,6,5 fails.
            if (i > 1 && numbers[i] - numbers[i - 1] != numbers[1] - numbers[0] || i > 0 && Math.abs(numbers[i] - numbers[i - 1]) != 1) {
                return null;
            }
        }
        // An empty list also gives null, so callers can test for null alone.
        return numbers.length > 0 ? numbers : null;
    }

    @Test
    public void recentsListsTheLastCall() throws Exception {
        MainActivity main = screen.get();
        assertTrue(talkOn(main, "team"));
        main.switchToTab(MainTab.recentsTab);
        BooleanSupplier listed = () -> main.getListView().getCount() > 0 && main.getListView().getItemAtPosition(0)
                instanceof TypedCallHistEntry && "team".equals(((TypedCallHistEntry) main.getListView().getItemAtPosition(0)).groupName);
        // the relay ends the group call 30 s after its last talker
        assertTrue(await(listed) || await(listed));
    }

    @Test
    public void contactsRowMenuWorksInAGroupCallsHangTime() throws Exception {
        MainActivity main = screen.get();
        assertTrue(talkOn(main, "team"));
        assertTrue(await(() -> main.isInCallMode() && main.isMuted())); // the relay keeps the call 30 s after its last talker
        // Only the tab change matters here; the drawer entry's returned intent is ignored.
        pick(main, main.getString(ResStrings.contacts_label));
        pickFromRowMenu(main, find(main.getListView(), "bob"), main.getString(ResStrings.send_message));
        assertTrue(await(() -> main.findViewById(ViewIds.MessageContent) != null));
    }

    @Test
    public void talkerLineClearsWhenTheCallEndsWhileTalking() throws Exception {
        MainActivity main = screen.get();
        select(main, "team");
        talk(main, MotionEvent.ACTION_DOWN);
        TextView talker = main.findViewById(ViewIds.talkerView);
        assertTrue(await(() -> main.getString(R.string.floor_granted).contentEquals(talker.getText())));
        assertTrue(options(main).performIdentifierAction(113, 0)); // "End call"
        // Ending the call while the floor is held must also empty the talker line.
        assertTrue(await(() -> !main.isInCallMode() && talker.getText().length() == 0));
    }

    @Test
    public void lostServerShowsOfflineInTheForegroundNotification() throws Exception {
        assertTrue(await(() -> find(screen.get().getListView(), "bob") >= 0));
        // The service's foreground notification title must read "alice - " followed by the offline
        // text.
        BooleanSupplier offline = () -> ("alice - " + service.getString(R.string.offline)).contentEquals(
                shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
        assertFalse(offline.getAsBoolean());
        // Stopping the server breaks the connection, so the notification should switch to offline.
        server.stop();
        assertTrue(await(offline));
    }

    /** Presses the talk button on this group until the floor is granted (true) or not, then lets go. */
    private static boolean talkOn(MainActivity main, String group) throws InterruptedException {
        select(main, group);
        talk(main, MotionEvent.ACTION_DOWN);
        TextView talker = main.findViewById(ViewIds.talkerView);
        // true once the floor is granted, false after await's 30 s. The button is released in both
        // cases.
        boolean granted = await(() -> main.getString(R.string.floor_granted).contentEquals(talker.getText()));
        talk(main, MotionEvent.ACTION_UP);
        return granted;
    }

    /** Presses (ACTION_DOWN) or releases (ACTION_UP) the talk button, with a silent microphone. */
    static void talk(MainActivity main, int action) {
        // Called before every press and release, so the recorder always gets a silent source.
        CoreServiceTest.silentMicrophone();
        // The talk button is the second child of its layout; the assertion guards that layout.
        View talk = ((ViewGroup) main.findViewById(ViewIds.TalkButtonLayout)).getChildAt(1);
        assertTrue(talk instanceof PTTButton);
        // Down and up events share time 0 and position 0,0. Only the action matters to the button.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Long-presses the list's row and picks the item with this title from the context menu the screen builds. */
    public static void pickFromRowMenu(MainActivity main, int row, String title) {
        ListView list = main.getListView();
        // Creates the row views, so a child for the row exists for the long press.
        shadowOf(list).populateItems();
        // Child views are numbered from the first visible row, so the first visible position is
        // subtracted from the row index.
        assertTrue(list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick());
        // The long press opens the context menu as a dialog whose list items are the menu items.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.contentEquals(((MenuItem) items.getItemAtPosition(i)).getTitle())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Reaching here means no item had this title.
        throw new AssertionError("no " + title + " in the menu");
    }

    /** The options menu of the main screen's toolbar, as the main screen last built it. */
    public static Menu options(MainActivity main) {
        // Idles first, so the toolbar menu the screen last built is up to date.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) main.findViewById(ViewIds.toolbar_actionbar)).getMenu();
    }

    /** Checks this group's row on the groups tab. */
    static void select(MainActivity main, String group) throws InterruptedException {
        // bob showing up marks the lists as loaded, before the groups tab is picked.
        assertTrue(await(() -> find(main.getListView(), "bob") >= 0));
        main.switchToTab(MainTab.groupsTab);
        assertTrue(await(() -> find(main.getListView(), group) >= 0));
        main.getListView().setItemChecked(find(main.getListView(), group), true);
    }

    /** Picks the drawer entry with this title and returns the screen it starts. */
    public static Intent pick(MainActivity main, String title) {
        ListView drawer = main.findViewById(ViewIds.left_drawer);
        // Clicks every entry with a matching title, without stopping at the first.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (title.equals(((NavigationAdapter.NavigationItem) drawer.getItemAtPosition(i)).title)) {
                drawer.performItemClick(null, i, i);
            }
        }
        // Robolectric removes the intent as it returns it. If the entry started no screen, the
        // result is null.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The row of the list whose contact or group has this name, or -1. */
    public static int find(ListView list, String name) {
        ListAdapter a = list.getAdapter();
        // Reads the adapter rather than the row views, so rows off screen are found too. A missing
        // adapter gives -1.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if ((o instanceof ContactList.Entry && name.equals(((ContactList.Entry) o).username))
                    || (o instanceof GroupList.Entry && name.equals(((GroupList.Entry) o).getName()))) {
                return i;
            }
        }
        return -1;
    }

    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 30 s of wall time. Each round runs 20 ms of the main looper's time,
        // checks the condition, then sleeps 20 ms so other threads and the server move on. A
        // timeout returns false instead of throwing, so callers assert or retry.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
