/*
 * Robolectric tests that drive the main screen, the settings screen and the group search results
 * against a local PttServer, with all shared state (server, accounts, bound service, screen) held
 * by the MainScreenTest in base. A typical test changes an account's feature keys or data on the
 * server, pushes a config update to alice, then polls the UI or the server's records with
 * MainScreenTest.await until the expected result appears. A test that brings bob's phone online
 * keeps it in bobsPhone, so tearDown shuts that core before base tears the rest down. The static
 * helpers read list rows: message finds a row by its summary, presence compares a contact row's
 * first child with a presence name, and text flattens a row's TextViews.
 */
package com.milalia.eptt.android.service;

import static com.milalia.eptt.android.service.MainScreenTest.await;
import static com.milalia.eptt.android.service.MainScreenTest.find;
import static com.milalia.eptt.android.service.MainScreenTest.options;
import static com.milalia.eptt.android.service.MainScreenTest.pickFromRowMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import app.client.MessageHandler;
import app.ids.ResStrings;
import app.ids.ViewIds;
import app.support.CallsTest;

import com.milalia.eptt.android.R;
import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.android.ui.SearchResultActivity;
import com.milalia.eptt.android.ui.SettingsActivity;
import com.milalia.eptt.android.ui.status.PresenceTextHelper;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.Presence;

import java.lang.reflect.Proxy;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pttserver.PttServer;
import pttserver.WebServices;

/** Presence, settings, list management and location of the main screen, bound to CoreService on the PTT server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = CoreServiceTest.NotSuspended.class)
public class PresenceSettingsTest {
    /** The main screen on the server stand-in, set up as MainScreenTest sets it up. */
    private final MainScreenTest base = new MainScreenTest();
    /**
     * Set only by the tests that register bob's phone; it stays null otherwise, which tearDown
     * checks.
     */
    private CallsTest.Device bobsPhone;

    @Before
    public void setUp() throws Exception {
        // This class has no setup of its own: the server, accounts, service and main screen all
        // come from base.
        base.setUp();
    }

    @After
    public void tearDown() {
        // bob's core is shut ahead of base.tearDown; a test that already shut it down (the
        // presence test) has it shut down a second time here.
        if (bobsPhone != null) {
            bobsPhone.core.shutdown();
        }
        base.tearDown();
    }

    @Test
    public void contactsPresenceChangeShowsOnTheContactsTab() throws Exception {
        MainActivity main = base.screen.get();
        // No phone is registered for bob yet, so his row starts unavailable; await keeps polling
        // until presence matches.
        assertTrue(await(() -> presence(main.getListView(), "bob", Presence.UNAVAILABLE)));
        // Registering a device for bob must flip his row on alice's contacts tab to available.
        bobsPhone = CallsTest.online(base.server, base.bob);
        assertTrue(await(() -> presence(main.getListView(), "bob", Presence.AVAILABLE)));
        // bobsPhone stays set after this shutdown, so tearDown calls shutdown on it again.
        bobsPhone.core.shutdown();
        assertTrue(await(() -> presence(main.getListView(), "bob", Presence.UNAVAILABLE)));
    }

    @Test
    public void headsetTypeChosenInSettingsTakesEffectForTheNextHeadsetKey() throws Exception {
        // The main looper is idled so the settings views are laid out before the radio button is
        // clicked. The activity is then paused, stopped and destroyed, and the test expects the
        // headset type to outlive it.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        settings.get().findViewById(ViewIds.rb_headset_toggle).performClick();
        settings.pause().stop().destroy();

        MainActivity main = base.screen.get();
        // The contacts must be loaded before the groups tab is opened; checking the "team" row
        // makes it the group the headset key talks to.
        assertTrue(await(() -> find(main.getListView(), "bob") >= 0));
        main.switchToTab(MainTab.groupsTab);
        assertTrue(await(() -> find(main.getListView(), "team") >= 0));
        main.getListView().setItemChecked(find(main.getListView(), "team"), true);
        CoreServiceTest.silentMicrophone();
        // Only ACTION_UP events are sent: with the toggle type each hook event flips the talk
        // state, so the same intent serves for both press and release.
        Intent hook = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        RuntimeEnvironment.getApplication().sendBroadcast(hook); // a toggle headset: pressed
        TextView talker = main.findViewById(ViewIds.talkerView);
        // The talker line showing floor_granted proves the first hook event reached the floor
        // request.
        assertTrue(await(() -> main.getString(R.string.floor_granted).contentEquals(talker.getText())));
        RuntimeEnvironment.getApplication().sendBroadcast(hook); // released
    }

    @Test
    public void silentRingerWithTheDndSettingOnSetsDndAtTheStandIn() throws Exception {
        base.alice.featureKeys.put("FK_ALLOW_DND", true);
        // The ping waits until alice is registered so the pushed update reaches her, and the
        // service's configuration is polled so the settings screen opens only after the key has
        // arrived.
        assertTrue(await(() -> base.server.ping("alice")));
        assertTrue(base.server.pushConfigUpdate("alice"));
        assertTrue(await(() -> base.service.getConfiguration().featureKeys[FeatureKey.FK_ALLOW_DND]));
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView prefs = settings.get().findViewById(android.R.id.list);
        // Preferences are rows of the settings ListView; each row is matched by key and the
        // matching one is clicked to switch it on.
        for (int i = 0; i < prefs.getCount(); i++) {
            if ("activateDndOnSilentMode".equals(((Preference) prefs.getItemAtPosition(i)).getKey())) {
                prefs.performItemClick(null, i, i);
            }
        }
        settings.pause().stop().destroy();

        Application app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        // Success is read on the server side: alice's account must be marked DND.
        assertTrue(await(() -> base.alice.isDnd()));
    }

    @Test
    public void listManagementTurnedOnByAConfigUpdateShowsItsItems() throws Exception {
        MainActivity main = base.screen.get();
        // With the account's starting keys the list manager exists; the ping makes sure alice is
        // registered before config updates are pushed.
        assertTrue(await(() -> main.getListManager() != null && base.server.ping("alice"))); // FK_ALLOW_LM_GROUPS
        // Turning the groups key off and pushing must drop the list manager, after which the
        // groups tab's options menu has no item with id 10.
        base.alice.featureKeys.put("FK_ALLOW_LM_GROUPS", false);
        assertTrue(base.server.pushConfigUpdate("alice"));
        assertTrue(await(() -> main.getListManager() == null));
        main.switchToTab(MainTab.groupsTab);
        assertNull(options(main).findItem(10));

        // With both keys on, the manager comes back; the options menu is built per tab, so each
        // tab is switched to before its item is looked up.
        base.alice.featureKeys.put("FK_ALLOW_LM_GROUPS", true);
        base.alice.featureKeys.put("FK_ALLOW_LM_CONTACTS", true);
        assertTrue(base.server.pushConfigUpdate("alice"));
        assertTrue(await(() -> main.getListManager() != null));
        assertEquals(main.getString(ResStrings.create_group), options(main).findItem(10).getTitle().toString());
        main.switchToTab(MainTab.contactsTab);
        assertEquals(main.getString(ResStrings.find_contact), options(main).findItem(12).getTitle().toString());
    }

    @Test
    public void contactAddedToAnOwnGroupAndTheGroupDeleted() throws Exception {
        MainActivity main = base.screen.get();
        ActivityController<SearchResultActivity> results = openAddToGroupForBobWithOwnGroupCrew(main);
        ListView groups = results.get().findViewById(ViewIds.searchResultList);
        // Row 0 is "crew", the only group listed; the test then waits until callback slot 2 holds
        // a GroupMemberList that has an entry for bob.
        groups.performItemClick(null, 0, 0);
        assertTrue(await(() -> base.service.callbacks.getSlot(2) instanceof GroupMemberList
                && base.service.callbacks.getSlot(2).getEntry("bob") != null));
        results.pause().stop().destroy();

        // Deleting the group also checks that "crew" leaves the groups tab.
        deleteGroupCrew(main);
    }

    @Test
    public void addToGroupReopensAfterTheGroupWasDeletedMeanwhile() throws Exception {
        MainActivity main = base.screen.get();
        ActivityController<SearchResultActivity> results = openAddToGroupForBobWithOwnGroupCrew(main);
        ListView groups = results.get().findViewById(ViewIds.searchResultList);
        // The results screen is paused before the group is deleted, so its refresh can only come
        // from resume.
        results.pause();

        deleteGroupCrew(main);
        results.resume(); // rebinds and lists the groups again, without the deleted one
        // Only "crew" was listed, so the count must drop from 1 to 0.
        assertTrue(await(() -> groups.getCount() == 0));
        results.pause().stop().destroy();
    }

    /** Makes "crew", a member group the user made, and opens "Add to group" on bob's row, which lists it alone. */
    private ActivityController<SearchResultActivity> openAddToGroupForBobWithOwnGroupCrew(MainActivity main) throws Exception {
        // The list manager must exist before a group can be made, and bob's row must be present
        // for his row menu.
        assertTrue(await(() -> find(main.getListView(), "bob") >= 0 && main.getListManager() != null));
        base.server.getWebServices().createGroup(base.alice, "crew", 1);
        main.switchToTab(MainTab.groupsTab);
        assertTrue(await(() -> find(main.getListView(), "crew") >= 0));

        main.switchToTab(MainTab.contactsTab);
        assertTrue(await(() -> find(main.getListView(), "bob") >= 0));
        // Choosing add_to_group asks main to start SearchResultActivity; Robolectric records that
        // intent instead of launching it, so the activity is built from getNextStartedActivity.
        pickFromRowMenu(main, find(main.getListView(), "bob"), main.getString(ResStrings.add_to_group));
        ActivityController<SearchResultActivity> results =
                Robolectric.buildActivity(SearchResultActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ListView groups = results.get().findViewById(ViewIds.searchResultList);
        // The adapter is awaited as well, since the results list fills asynchronously after setup.
        assertTrue(await(() -> groups.getAdapter() != null && groups.getCount() == 1)); // not the enterprise group
        return results;
    }

    private void deleteGroupCrew(MainActivity main) throws Exception {
        main.switchToTab(MainTab.groupsTab);
        // Deletion goes through the row menu and then a confirmation dialog whose positive button
        // is clicked; the row must then disappear.
        pickFromRowMenu(main, find(main.getListView(), "crew"), main.getString(ResStrings.delete_group));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> find(main.getListView(), "crew") < 0));
    }

    @Test
    public void usersLocationReachesTheStandIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission, location mode and enabled GPS provider are all set before the fix is
        // simulated, so the app's location lookup can return it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix); // the device's last fix

        // FK_REPORT_LOCATION is pushed only after alice is registered, and reporting starts from
        // that update.
        base.alice.featureKeys.put("FK_REPORT_LOCATION", true);
        assertTrue(await(() -> base.server.ping("alice")));
        assertTrue(base.server.pushConfigUpdate("alice"));
        WebServices web = base.server.getWebServices();
        // the stand-in asks for the user's location until it has a valid one
        assertTrue(await(() -> web.requestLocation(base.alice) && web.getLocation(base.alice) != null
                && (web.getLocation(base.alice).valid & LocationInfo.IS_VALID_LATITUDE) != 0));
        // The server stores coordinates as integer millionths of a degree: 48.1 becomes 48100000
        // and 11.5 becomes 11500000.
        assertEquals(48100000, web.getLocation(base.alice).latitude);
        assertEquals(11500000, web.getLocation(base.alice).longitude);
    }

    @Test
    public void messagesTabMarksReadDeletesAndShowsTheDeliveryStatus() throws Exception {
        // The key is set before the screen is taken, and the pushed update is awaited together
        // with the screen's settings before any message is sent.
        base.alice.featureKeys.put("FK_SENT_MESSAGE_STATUS", true);
        MainActivity main = base.screen.get();
        assertTrue(await(() -> base.server.ping("alice")));
        assertTrue(base.server.pushConfigUpdate("alice"));
        assertTrue(await(() -> base.service.getConfiguration().featureKeys[FeatureKey.FK_SENT_MESSAGE_STATUS]
                && main.getSettings() != null));
        // Two messages from bob to alice; the list must show both before any row is touched.
        base.server.getWebServices().send(base.bob, base.alice, "hi alice");
        base.server.getWebServices().send(base.bob, base.alice, "second");
        main.switchToTab(MainTab.messagesTab);
        ListView list = main.getListView();
        assertTrue(await(() -> list.getCount() == 2));
        // Clicking a row opens the message view; back restores the list, which must still hold
        // both messages.
        list.performItemClick(null, message(list, "hi alice"), 0);
        assertTrue(await(() -> main.findViewById(ViewIds.vmessage_message) != null));
        main.onBackPressed(); // the list comes back with the read message in it
        assertTrue(await(() -> list.isShown() && list.getCount() == 2));

        // Mark as read is checked through the row's MessageMetaData status; the row is looked up
        // again on each poll because positions can change.
        pickFromRowMenu(main, message(list, "second"), main.getString(ResStrings.mark_as_read));
        assertTrue(await(() -> message(list, "second") >= 0
                && ((MessageMetaData) list.getItemAtPosition(message(list, "second"))).status == 1));
        // Deleting leaves one row, and "hi alice" must be gone.
        pickFromRowMenu(main, message(list, "hi alice"), main.getString(ResStrings.delete_message));
        assertTrue(await(() -> list.getCount() == 1 && message(list, "hi alice") < 0));

        // bob's phone comes online here; its message handler is used below to fetch the reply.
        bobsPhone = CallsTest.online(base.server, base.bob);
        // The reply menu item is labelled reply_to followed by the sender's name.
        pickFromRowMenu(main, message(list, "second"), main.getString(ResStrings.reply_to) + " bob");
        assertTrue(await(() -> main.findViewById(ViewIds.MessageContent) != null));
        ((EditText) main.findViewById(ViewIds.MessageContent)).getText().append("hello bob"); // typed
        main.findViewById(ViewIds.SendMessage).performClick();
        // The reply must reach bob's inbox on the server before his phone fetches it.
        assertTrue(await(() -> base.server.getWebServices().inbox(base.bob).stream().anyMatch(m -> m.contains("hello bob"))));
        MessageHandler bobsMessages = bobsPhone.core.getMessageHandler();
        // A proxy that answers every call with null gives the message handler a listener without
        // any real UI behind it.
        bobsMessages.setListener((MessageHandler.MessageListener) Proxy.newProxyInstance(MessageHandler.class.getClassLoader(),
                new Class<?>[] {MessageHandler.MessageListener.class}, (p, m, a) -> null));
        bobsMessages.getMessageListSince(0, null); // bob's phone fetches his new messages
        String delivered = String.format(main.getString(ResStrings.mesgSentStatusSummary), 1, 1, 0, 1);
        // Rows are rendered through the adapter and flattened by text; the list now holds "second"
        // and the sent reply, and the reply's row must show the delivery summary.
        assertTrue(await(() -> list.getCount() == 2 && IntStream.range(0, 2).mapToObj(i -> text(list.getAdapter().getView(i, null, list)))
                .anyMatch(row -> row.contains("hello bob") && row.contains(delivered)))); // its row: "second" came in the same second
    }

    /** The texts a row shows. */
    private static String text(View row) {
        // A TextView gives its text, and a ViewGroup gives its children's texts, each followed by
        // a newline; any other view gives an empty string. A group with TextViews "a" and "b"
        // yields "a\nb\n".
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            all.append(text(((ViewGroup) row).getChildAt(i))).append('\n');
        }
        return all.toString();
    }

    /** The row of the messages list whose summary is this text, or -1. */
    private static int message(ListView list, String summary) {
        // Linear scan returning the first exact match; every item is cast to MessageMetaData, so
        // the list must be the messages list.
        for (int i = 0; i < list.getCount(); i++) {
            if (summary.equals(((MessageMetaData) list.getItemAtPosition(i)).summary)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the contact's row shows this presence. */
    private static boolean presence(ListView list, String name, int presence) {
        // A missing contact gives false; otherwise a fresh row view is built and its first child's
        // content description is compared with the presence name built by PresenceTextHelper.
        int row = find(list, name);
        View shown = row < 0 ? null : list.getAdapter().getView(row, null, list);
        return shown != null && PresenceTextHelper.presenceName(true, presence)
                .contentEquals(((ViewGroup) shown).getChildAt(0).getContentDescription());
    }
}
