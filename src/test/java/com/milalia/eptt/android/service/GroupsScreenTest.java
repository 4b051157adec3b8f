/*
 * Drives the groups tab, the group member view and the user search of MainActivity through a
 * shared MainScreenTest. setUp builds the accounts, turns on the contact list-management key for
 * alice and adds carol before the app starts, so alice's first configuration already includes
 * them. Each test waits for the list manager or the contact list to be ready, then acts as the
 * user does: switching tabs, picking row-menu entries and clicking. Robolectric only records the
 * intents the screen starts, so each test builds the next activity from its recorded intent.
 */
package com.milalia.eptt.android.service;

import static com.milalia.eptt.android.service.MainScreenTest.await;
import static com.milalia.eptt.android.service.MainScreenTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.android.ui.SearchResultActivity;
import com.milalia.eptt.android.ui.UserSearchActivity;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.ListManagementResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The groups tab, group presence and user search of the main screen, bound to CoreService on the PTT server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = CoreServiceTest.NotSuspended.class)
public class GroupsScreenTest {
    /** The main screen on the server stand-in, set up as MainScreenTest sets it up. */
    private final MainScreenTest base = new MainScreenTest();

    @Before
    public void setUp() throws Exception {
        base.accounts();
        // Set before base.start so the first configuration alice receives carries this key.
        base.alice.featureKeys.put("FK_ALLOW_LM_CONTACTS", true); // user search
        // carol exists so the search has a user to find.
        base.server.addAccount("carol", "secret3");
        base.start(base.alice, true);
    }

    @After
    public void tearDown() {
        base.tearDown();
    }

    @Test
    public void groupsTabListsTheGroupsAndViewGroupShowsItsMembers() throws Exception {
        MainActivity main = base.screen.get();
        assertTrue(await(() -> main.getListManager() != null));
        viewTeamShowsBob(main);
    }

    @Test
    public void viewGroupWithoutListManagementShowsItsMembers() throws Exception {
        MainActivity main = base.screen.get();
        // Waits until list management is up and the server answers for alice before her keys
        // change, so the pushed update reaches a registered client.
        assertTrue(await(() -> main.getListManager() != null && base.server.ping("alice")));
        base.alice.featureKeys.put("FK_ALLOW_LM_CONTACTS", false);
        base.alice.featureKeys.put("FK_ALLOW_LM_GROUPS", false);
        assertTrue(base.server.pushConfigUpdate("alice"));
        // With both list-management keys off, the update must remove the list manager, and viewing
        // the group must still work without it.
        assertTrue(await(() -> main.getListManager() == null));
        viewTeamShowsBob(main);
    }

    @Test
    public void userSearchFindsAUserAndAddsThemAsAContact() throws Exception {
        MainActivity main = base.screen.get();
        // Slot 0 holds the contact list the search adds to, so it must be loaded first.
        assertTrue(await(() -> base.service.callbacks.getSlot(0) instanceof ContactList && main.getListManager() != null));
        assertTrue(MainScreenTest.options(main).performIdentifierAction(12, 0)); // the contacts tab's "Find contact"
        ActivityController<UserSearchActivity> search = Robolectric.buildActivity(UserSearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ActivityController<SearchResultActivity> results = null;
        try {
            EditText query = search.get().findViewById(ViewIds.SearchInput);
            assertTrue(await(() -> query.getFilters().length > 0)); // bound: the screen is set up
            query.setText("carol");
            search.get().findViewById(ViewIds.SubmitQuery).performClick();
            assertEquals(search.get().getString(ResStrings.searching), // the search's own progress dialog (43)
                    shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
            Intent[] shown = new Intent[1];
            // The one-element array lets the lambda pass the captured intent out, since locals
            // used in a lambda must be effectively final.
            assertTrue(await(() -> (shown[0] = shadowOf(search.get()).getNextStartedActivity()) != null));
            results = Robolectric.buildActivity(SearchResultActivity.class, shown[0]).setup();
            ListView found = results.get().findViewById(ViewIds.searchResultList);
            // Exactly one result is expected: the account "carol".
            assertTrue(await(() -> found.getAdapter() != null && found.getCount() == 1));
            assertEquals("carol", ((ListManagementResponse.LmEntry) found.getItemAtPosition(0)).name);
            found.performItemClick(null, 0, 0);
            // Clicking the result adds carol, and the test expects the contact list to reach two
            // entries.
            assertTrue(await(() -> ((ContactList) base.service.callbacks.getSlot(0)).entries.length == 2));
        } finally {
            // The activities are torn down even when an assertion fails, so they do not outlive
            // the test.
            search.pause().stop().destroy();
            if (results != null) {
                results.pause().stop().destroy();
            }
        }
    }

    @Test
    public void userSearchFieldTakesTextFromTheSoftKeyboard() throws Exception {
        MainActivity main = base.screen.get();
        assertTrue(await(() -> base.service.callbacks.getSlot(0) instanceof ContactList && main.getListManager() != null));
        assertTrue(MainScreenTest.options(main).performIdentifierAction(12, 0)); // the contacts tab's "Find contact"
        UserSearchActivity search = Robolectric.buildActivity(UserSearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EditText query = search.findViewById(ViewIds.SearchInput);
        assertTrue(await(() -> query.getFilters().length > 0)); // bound: the screen is set up
        EditorInfo keyboard = new EditorInfo(); // what the input method is told
        // onCreateInputConnection fills in the EditorInfo the way an input method would receive
        // it.
        query.onCreateInputConnection(keyboard);
        // The mask keeps only the class bits, so variation and flag bits do not affect the check.
        // For example, TYPE_CLASS_TEXT combined with TYPE_TEXT_FLAG_NO_SUGGESTIONS masks to
        // TYPE_CLASS_TEXT.
        assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);
    }

    /** "View group" from team's row menu on the groups tab shows bob among its members. */
    private static void viewTeamShowsBob(MainActivity main) throws InterruptedException {
        main.switchToTab(MainTab.groupsTab);
        assertTrue(await(() -> find(main.getListView(), "team") >= 0));
        // The row index is looked up again after the wait, and the menu entry is chosen by its
        // displayed title rather than by position.
        MainScreenTest.pickFromRowMenu(main, find(main.getListView(), "team"), main.getString(ResStrings.view_group));
        // Polls until the member view exists and one of its children is the user bob.
        assertTrue(await(() -> main.findViewById(ViewIds.GroupListView) != null
                && member((ExpandableListView) main.findViewById(ViewIds.GroupListView), "bob")));
    }

    /** Whether the member list shows this user. */
    private static boolean member(ExpandableListView members, String name) {
        ExpandableListAdapter a = members.getExpandableListAdapter();
        // A null adapter ends the loop at once and returns false, so await keeps polling until the
        // member list is filled.
        for (int g = 0; a != null && g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                Object o = a.getChild(g, c);
                // Only member entries are compared by username; other child objects are skipped.
                if (o instanceof GroupMemberList.Entry && name.equals(((GroupMemberList.Entry) o).username)) {
                    return true;
                }
            }
        }
        return false;
    }
}
