/*
 * Drives the main screen's list actions, starting each test from setUp, which adds carol plus more
 * contacts and groups to the accounts MainScreenTest.accounts creates before starting the app
 * through the shared MainScreenTest instance in base. Tests reach the loaded contacts tab with
 * contacts() and then act through the static helpers find, pick, pickFromRowMenu and talk. Because
 * the service and server run on their own threads, tests wait on server or UI state with await.
 * Tests that need a called party bring it online as a CallsTest.Device, and tearDown shuts those
 * down before base tears down the screen, service and server. The test method's name picks the
 * device build and whether consent is accepted at start.
 */
package com.milalia.eptt.android.service;

import static com.milalia.eptt.android.service.MainScreenTest.await;
import static com.milalia.eptt.android.service.MainScreenTest.find;
import static com.milalia.eptt.android.service.MainScreenTest.pick;
import static com.milalia.eptt.android.service.MainScreenTest.pickFromRowMenu;
import static com.milalia.eptt.android.service.MainScreenTest.talk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.client.CallSession;
import app.ids.ResStrings;
import app.ids.ViewIds;
import app.support.CallsTest;

import com.milalia.eptt.android.R;
import com.milalia.eptt.android.ui.ListHelper2;
import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.GroupList;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pttserver.PttServer;

/** The main screen's list actions, private and ad-hoc calls, channel keys, app switcher and consent, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = CoreServiceTest.NotSuspended.class)
public class ListActionsTest {
    /**
     * Gives setUp the running test's name, which chooses the device build and the consent step
     * before the app starts.
     */
    @Rule
    public final TestName test = new TestName();
    /**
     * Used only for its fixture state and its setup and teardown steps, not run as a test here;
     * its server, accounts and screen are what every test acts on.
     */
    private final MainScreenTest base = new MainScreenTest();
    private PttServer.Account carol;
    private PttServer.Group team;
    /**
     * Stay null unless a test brings that account online; tearDown skips the null ones.
     */
    private CallsTest.Device bobsPhone;
    private CallsTest.Device carolsPhone;

    @Before
    public void setUp() throws Exception {
        // The build strings must be set before base.start builds the screen; tests with other
        // names keep the runner's default build.
        if (test.getMethodName().startsWith("channelKey")) { // a Telo M5, with its channel keys
            ShadowBuild.setManufacturer("TOKIE");
            ShadowBuild.setModel("TELO_M5");
        } else if (test.getMethodName().startsWith("te580")) { // an end-key device with channel up/down keys
            ShadowBuild.setManufacturer("alps");
            ShadowBuild.setModel("TELO_TE580");
        }
        // Order matters: accounts() creates the server, alice, bob and team, and everything below
        // adds to them before start() loads alice's provision and config.
        base.accounts();
        base.alice.featureKeys.put("FK_ALLOW_LM_CONTACTS", true);
        base.alice.featureKeys.put("FK_ALLOW_DND", true);
        carol = base.server.addAccount("carol", "secret3");
        base.server.addContact(base.alice, carol);
        // Contacts are added per account, so bob and carol each get alice listed as well as alice
        // listing them.
        base.server.addContact(base.bob, base.alice);
        base.server.addContact(carol, base.alice);
        // team is the group accounts() created with alice and bob, so it is bob's first group
        // before any test creates more.
        team = base.bob.groups.get(0);
        // A second group, so the groups tab has both night and team for the channel tests.
        base.server.addGroup("night", base.alice, base.bob);
        // Tests named consent... start without accepting, which leaves the consent view up for
        // them to press.
        base.start(base.alice, !test.getMethodName().startsWith("consent"));
    }

    @After
    public void tearDown() {
        // Only devices a test brought online are shut down, core first and then voice, before base
        // stops the screen, service and server.
        for (CallsTest.Device phone : new CallsTest.Device[] {bobsPhone, carolsPhone}) {
            if (phone != null) {
                phone.core.shutdown();
                phone.voice.release();
            }
        }
        base.tearDown();
    }

    @Test
    public void createGroupWithTwoContactsRefusesAnEmptyName() throws Exception {
        MainActivity main = contacts();
        // A plain click on a contacts row checks it; the create-group item from bob's row menu
        // then builds the group from the checked contacts.
        main.getListView().performItemClick(null, find(main.getListView(), "carol"), 0); // checked
        pickFromRowMenu(main, find(main.getListView(), "bob"), main.getString(ResStrings.create_group));
        Dialog create = ShadowDialog.getLatestDialog();
        // Submitting with the empty name shows a toast and keeps the dialog open, so the same
        // dialog can be filled in and submitted again.
        create.findViewById(ViewIds.CreateSubmit).performClick();
        assertEquals(main.getString(ResStrings.fail_create_group_no_name), ShadowToast.getTextOfLatestToast());
        assertTrue(create.isShowing());

        ((EditText) create.findViewById(ViewIds.CreateName)).setText("crew");
        ((RadioButton) create.findViewById(ViewIds.CreatePersonal)).setChecked(true);
        create.findViewById(ViewIds.CreateSubmit).performClick();
        // bob already had team and night, so a size of 3 means the new group reached him; carol
        // had none, so her only group must be crew.
        assertTrue(await(() -> base.bob.groups.size() == 3 && carol.groups.size() == 1 && "crew".equals(carol.groups.get(0).name)));
        pick(main, MainTab.groupsTab.getLabel());
        assertTrue(await(() -> find(main.getListView(), "crew") >= 0));

        // a group from the groups tab's menu gets no contacts checked for an earlier one
        assertTrue(MainScreenTest.options(main).performIdentifierAction(10, 0));
        create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(ViewIds.CreateName)).setText("solo");
        ((RadioButton) create.findViewById(ViewIds.CreatePersonal)).setChecked(true);
        create.findViewById(ViewIds.CreateSubmit).performClick();
        assertTrue(await(() -> find(main.getListView(), "solo") >= 0));
        // carol still has exactly one group, so solo was created without the contacts that were
        // checked for crew.
        assertEquals(1, carol.groups.size());
    }

    @Test
    public void removeContactFromItsMenu() throws Exception {
        MainActivity main = contacts();
        pickFromRowMenu(main, find(main.getListView(), "carol"), main.getString(ResStrings.remove_contact));
        // Requires carol's row to be gone while bob's stays, so an empty or not yet loaded list
        // can't pass.
        assertTrue(await(() -> find(main.getListView(), "carol") < 0 && find(main.getListView(), "bob") >= 0));
    }

    @Test
    public void blockAndUnblockCallsOnAGroup() throws Exception {
        MainActivity main = contacts();
        pick(main, MainTab.groupsTab.getLabel());
        assertTrue(await(() -> find(main.getListView(), "team") >= 0));
        pickFromRowMenu(main, find(main.getListView(), "team"), main.getString(ResStrings.block_calls));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog sends the block, and the server account records the group's id in
        // blockedGroups.
        assertTrue(await(() -> base.alice.blockedGroups.contains(team.id)));
        // the group list's new version names it blocked: its menu now offers to unblock
        assertTrue(await(() -> ((GroupList.Entry) main.getListView().getItemAtPosition(find(main.getListView(), "team"))).isBlocked()));
        // The row menu is built from the entry's blocked state, so unblock is offered only after
        // the new group list has arrived.
        pickFromRowMenu(main, find(main.getListView(), "team"), main.getString(ResStrings.unblock_calls));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> !base.alice.blockedGroups.contains(team.id)));
    }

    @Test
    public void pttWithOneContactCheckedConnectsAPrivateCall() throws Exception {
        // bob goes online before the screen loads, so his phone has a session ready to receive the
        // call.
        bobsPhone = CallsTest.online(base.server, base.bob);
        MainActivity main = contacts();
        main.getListView().performItemClick(null, find(main.getListView(), "bob"), 0);
        talk(main, MotionEvent.ACTION_DOWN);
        // The callee's first session is the private call, and its own state has to reach
        // CONNECTED.
        assertTrue(await(() -> !bobsPhone.sessions.isEmpty()));
        CallSession call = bobsPhone.sessions.peek();
        assertTrue(await(() -> call.getState() == CallState.CONNECTED));
        talk(main, MotionEvent.ACTION_UP);
    }

    @Test
    public void pttOnAnOfflineContactSaysWhyTheCallEnded() throws Exception {
        MainActivity main = contacts();
        main.getListView().performItemClick(null, find(main.getListView(), "bob"), 0); // bob's phone is off
        talk(main, MotionEvent.ACTION_DOWN);
        // With bob offline the call ends and an alert shows the unavailable text as its message;
        // the latest dialog is read again on each poll, since it appears only after the server
        // answers.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && main.getString(ResStrings.unavailable).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()))));
        talk(main, MotionEvent.ACTION_UP);
    }

    @Test
    public void talkButtonHeldWhileTheCalleeRingsGetsTheFloorOnceAnswered() throws Exception {
        bobsPhone = CallsTest.online(base.server, base.bob);
        MainActivity main = contacts();
        // The alert call from bob's row menu rings his phone without a talk press; the screen's
        // own session must be RINGING before the button goes down.
        pickFromRowMenu(main, find(main.getListView(), "bob"), main.getString(ResStrings.alert_call));
        assertTrue(await(() -> !bobsPhone.sessions.isEmpty() && main.getCurrentCallSession() != null
                && main.getCurrentCallSession().getState() == CallState.RINGING)); // bob's phone rings
        talk(main, MotionEvent.ACTION_DOWN);
        // Holds the button for at least one second of wall time while await keeps idling the main
        // looper, so the press stays held during the ringing.
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
        bobsPhone.sessions.peek().mute(); // bob answers a second later
        TextView talker = main.findViewById(ViewIds.talkerView);
        // The floor is granted once bob answers, even though the button was pressed while ringing
        // and never pressed again.
        assertTrue(await(() -> main.getString(R.string.floor_granted).contentEquals(talker.getText())));
        talk(main, MotionEvent.ACTION_UP);
    }

    @Test
    public void pttWithTwoContactsCheckedRingsBoth() throws Exception {
        bobsPhone = CallsTest.online(base.server, base.bob);
        carolsPhone = CallsTest.online(base.server, carol);
        MainActivity main = contacts();
        // With two contacts checked, the press makes one call to both, so each online device must
        // get a session.
        main.getListView().performItemClick(null, find(main.getListView(), "bob"), 0);
        main.getListView().performItemClick(null, find(main.getListView(), "carol"), 0);
        talk(main, MotionEvent.ACTION_DOWN);
        assertTrue(await(() -> !bobsPhone.sessions.isEmpty() && !carolsPhone.sessions.isEmpty()));
        talk(main, MotionEvent.ACTION_UP);
    }

    @Test
    public void channelKeySwitchesTheCalledGroup() throws Exception {
        MainActivity main = contacts();
        ListView groups = groupsTab(main);
        // Clicking team selects it first, so the channel key has to move the selection away from
        // it.
        groups.performItemClick(null, find(groups, "team"), 0);
        GroupList list = (GroupList) main.getList(1);
        // The broadcast action is built from whatever channel the group list assigns to night, so
        // the test does not depend on the channel numbering.
        int channel = list.getChannelByEntry((GroupList.Entry) groups.getItemAtPosition(find(groups, "night")));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.P" + channel + ".up"));
        // The selected group is checked for null first, because it stays null until the broadcast
        // is handled.
        assertTrue(await(() -> ListHelper2.getSelectedGroup(groups) != null && "night".equals(ListHelper2.getSelectedGroup(groups).name)));

        talk(main, MotionEvent.ACTION_DOWN);
        // The call's entry, not the list selection, proves that the talk press used the group the
        // key picked.
        assertTrue(await(() -> main.getCurrentCallSession() != null && "night".equals(main.getCurrentCallSession().getEntry().name)));
        talk(main, MotionEvent.ACTION_UP);
    }

    @Test
    public void te580ChannelKeyDecidesTheCalledGroup() throws Exception {
        MainActivity main = contacts();
        // Opening the groups tab waits until night and team are listed, before any key is sent.
        ListView groups = groupsTab(main);
        // The group on channel 2, looked up before any key press so it can be compared by id
        // afterwards.
        GroupList.Entry second = ((GroupList) main.getList(1)).getEntryByChannel(2);
        for (int i = 0; i < 2; i++) { // from no channel to the second
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.CHANNELDOWN.up"));
        }
        // Two down presses starting from no channel land on channel 2, and the selection is
        // compared with that entry by id.
        assertTrue(await(() -> main.getSelectedEntry() != null && main.getSelectedEntry().id == second.id));

        talk(main, MotionEvent.ACTION_DOWN);
        assertTrue(await(() -> main.getCurrentCallSession() != null && second.name.equals(main.getCurrentCallSession().getEntry().name)));
        talk(main, MotionEvent.ACTION_UP);
    }

    @Test
    public void switchAppTabShowsForAConfigWithAnAppSwitcher() throws Exception {
        MainActivity main = contacts();
        // The appSwitcher setting is put on alice's server account and pushed, so the screen
        // learns it from a config update after start. Its use string carries the drawer label and
        // the component that pick then launches.
        base.alice.settings.put("appSwitcher", Map.of("version", 1, "show", true, "use", "Maps:com.example.maps:com.example.maps.Main"));
        assertTrue(base.server.pushConfigUpdate("alice"));
        // The drawer entry can only be picked once the screen has applied the pushed config.
        assertTrue(await(() -> main.isAppSwitcherEnabled()));
        Intent launched = pick(main, "Maps");
        assertEquals("com.example.maps.Main", launched.getComponent().getClassName());
    }

    @Test
    public void consentAcceptOpensTheLists() throws Exception {
        // setUp started this test without accepting, so the list stays hidden until accept is
        // clicked.
        MainActivity main = base.screen.get();
        assertFalse(main.getListView().isShown());
        main.findViewById(ViewIds.accept).performClick();
        // Accepting shows the list and loads the contacts; bob's row proves the load and not only
        // the view.
        assertTrue(await(() -> main.getListView().isShown() && find(main.getListView(), "bob") >= 0));
    }

    @Test
    public void consentDeclineShowsDialog66() throws Exception {
        MainActivity main = base.screen.get();
        // Declining brings up a dialog whose title, read through its shadow, must be the consent
        // title.
        main.findViewById(ViewIds.decline).performClick();
        assertEquals(main.getString(ResStrings.consent_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    /** The groups tab, opened from the drawer, once it lists night and team. */
    private static ListView groupsTab(MainActivity main) throws InterruptedException {
        pick(main, MainTab.groupsTab.getLabel());
        // Both rows must be there, since callers look each one up by name.
        assertTrue(await(() -> find(main.getListView(), "night") >= 0 && find(main.getListView(), "team") >= 0));
        return main.getListView();
    }

    /** The contacts tab once the server's contacts and the list manager are there. */
    private MainActivity contacts() throws InterruptedException {
        // Assumes setUp accepted consent; the wait covers the list manager as well as both rows,
        // so the tests act on fully loaded lists.
        MainActivity main = base.screen.get();
        assertTrue(await(() -> find(main.getListView(), "bob") >= 0 && find(main.getListView(), "carol") >= 0
                && main.getListManager() != null));
        return main;
    }
}
