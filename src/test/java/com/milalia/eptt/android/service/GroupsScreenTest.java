package com.milalia.eptt.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.ids.ViewIds;

import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.android.ui.SearchResultActivity;
import com.milalia.eptt.android.ui.UserSearchActivity;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.ListManagementResponse;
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
import org.robolectric.fakes.RoboMenuItem;

import pttserver.PttServer;

/** The groups tab, group presence and user search of the main screen, bound to CoreService on the PTT server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = CoreServiceTest.NotSuspended.class)
public class GroupsScreenTest {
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
        alice.featureKeys.put("FK_ALLOW_LM_GROUPS", true);
        PttServer.Account bob = server.addAccount("bob", "secret2");
        server.addContact(alice, bob);
        server.addAccount("carol", "secret3");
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
    public void groupsTabListsTheGroupsAndViewGroupShowsItsMembers() throws Exception {
        MainActivity main = screen.get();
        assertTrue(await(() -> main.getListManager() != null));
        main.switchToTab(MainTab.groupsTab);
        assertTrue(await(() -> find(main.getListView(), "team") >= 0));
        int row = find(main.getListView(), "team");
        main.onContextItemSelected(new RoboMenuItem(110) { // "view group"
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, row, row);
            }
        });
        assertTrue(await(() -> main.findViewById(ViewIds.GroupListView) != null
                && member((ExpandableListView) main.findViewById(ViewIds.GroupListView), "bob")));
    }

    @Test
    public void userSearchFindsAUserAndAddsThemAsAContact() throws Exception {
        assertTrue(await(() -> service.callbacks.getSlot(0) instanceof ContactList));
        Intent find = new Intent(screen.get(), UserSearchActivity.class).putExtra("type", 0).putExtra("encoding", "utf8");
        ActivityController<UserSearchActivity> search = Robolectric.buildActivity(UserSearchActivity.class, find).setup();
        ActivityController<SearchResultActivity> results = null;
        try {
            EditText query = search.get().findViewById(ViewIds.SearchInput);
            assertTrue(await(() -> query.getFilters().length == 2)); // bound: the screen is set up
            query.setText("carol");
            search.get().findViewById(ViewIds.SubmitQuery).performClick();
            Intent[] shown = new Intent[1];
            assertTrue(await(() -> (shown[0] = shadowOf(search.get()).getNextStartedActivity()) != null));
            results = Robolectric.buildActivity(SearchResultActivity.class, shown[0]).setup();
            ListView found = results.get().findViewById(ViewIds.searchResultList);
            assertTrue(await(() -> found.getAdapter() != null && found.getCount() == 1));
            assertEquals("carol", ((ListManagementResponse.LmEntry) found.getItemAtPosition(0)).name);
            found.performItemClick(null, 0, 0);
            assertTrue(await(() -> ((ContactList) service.callbacks.getSlot(0)).entries.length == 2));
        } finally {
            search.pause().stop().destroy();
            if (results != null) {
                results.pause().stop().destroy();
            }
        }
    }

    /** Whether the member list shows this user. */
    private static boolean member(ExpandableListView members, String name) {
        ExpandableListAdapter a = members.getExpandableListAdapter();
        for (int g = 0; a != null && g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                Object o = a.getChild(g, c);
                if (o instanceof GroupMemberList.Entry && name.equals(((GroupMemberList.Entry) o).username)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The row of the group with this name, or -1. */
    private static int find(ListView list, String name) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof GroupList.Entry && name.equals(((GroupList.Entry) o).name)) {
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
