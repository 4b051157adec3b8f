package com.milalia.eptt.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.R;
import com.milalia.eptt.android.ui.LegalNoticesActivity;
import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.android.ui.PTTButton;
import com.milalia.eptt.android.ui.SettingsActivity;
import com.milalia.eptt.android.ui.drawer.NavigationAdapter;
import com.milalia.eptt.android.ui.preference.BleButtonPreference;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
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

import pttserver.PttServer;

/** The main screen as the launcher opens it, bound to CoreService on the PTT server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = CoreServiceTest.NotSuspended.class)
public class MainScreenTest {
    private PttServer server;
    private PttServer.Account alice;
    private ServiceController<CoreService> controller;
    private CoreService service;
    private ActivityController<ViewHandlerActivity> screen;

    @Before
    public void setUp() throws Exception {
        server = new PttServer(InetAddress.getLoopbackAddress().getHostAddress());
        server.start();
        alice = server.addAccount("alice", "secret");
        PttServer.Account bob = server.addAccount("bob", "secret2");
        server.addContact(alice, bob);
        server.addGroup("team", alice, bob);
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("provisionUrl", server.getProvisionUrl());
        meta.putString("uiCallClass", ViewHandlerActivity.class.getName());

        controller = CoreServiceTest.startFromStoredConfig(server, alice);
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class),
                service.onBind(new Intent(app, CoreService.class)));

        screen = Robolectric.buildActivity(ViewHandlerActivity.class).setup();
    }

    @After
    public void tearDown() {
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
        assertTrue(await(() -> find(main.getListView(), "bob") >= 0));
        assertEquals(MainTab.contactsTab, main.getCurrentTab());
    }

    @Test
    public void talkButtonOnAGroupGetsTheFloor() throws Exception {
        MainActivity main = screen.get();
        assertTrue(await(() -> find(main.getListView(), "bob") >= 0));
        main.switchToTab(MainTab.groupsTab);
        assertTrue(await(() -> find(main.getListView(), "team") >= 0));
        main.getListView().setItemChecked(find(main.getListView(), "team"), true);

        CoreServiceTest.silentMicrophone();
        View talk = ((ViewGroup) main.findViewById(ViewIds.TalkButtonLayout)).getChildAt(1);
        assertTrue(talk instanceof PTTButton);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        TextView talker = main.findViewById(ViewIds.talkerView);
        assertTrue(await(() -> main.getString(R.string.floor_granted).contentEquals(talker.getText())));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void drawerOpensLegalNoticesAndSettings() throws Exception {
        MainActivity main = screen.get();
        Intent legal = pick(main, main.getString(ResStrings.legal_notices));
        assertEquals(LegalNoticesActivity.class.getName(), legal.getComponent().getClassName());
        LegalNoticesActivity notices = Robolectric.buildActivity(LegalNoticesActivity.class, legal).setup().get();
        assertEquals(main.getString(ResStrings.legal_notices), notices.getSupportActionBar().getTitle().toString());

        Intent settings = pick(main, main.getString(R.string.nav_settings));
        SettingsActivity prefs = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("bleDevice") instanceof BleButtonPreference);
    }

    /** Picks the drawer entry with this title and returns the screen it starts. */
    private static Intent pick(MainActivity main, String title) {
        ListView drawer = main.findViewById(ViewIds.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (title.equals(((NavigationAdapter.NavigationItem) drawer.getItemAtPosition(i)).title)) {
                drawer.performItemClick(null, i, i);
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    /** The row of the list whose contact or group has this name, or -1. */
    private static int find(ListView list, String name) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if ((o instanceof ContactList.Entry && name.equals(((ContactList.Entry) o).username))
                    || (o instanceof GroupList.Entry && name.equals(((GroupList.Entry) o).name))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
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
