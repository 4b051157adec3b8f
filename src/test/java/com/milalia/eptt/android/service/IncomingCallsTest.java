/*
 * Runs calls between alice's app and a second core logged in as carol, both on the local
 * PttServer. setUp starts alice's app through MainScreenTest, makes carol a mutual contact, brings
 * her core online, grants the microphone permission and waits for the contact list. ring() makes
 * carol call alice and waits until the call rings. talk() presses and releases alice's talk button
 * and reports whether that answered the call and took the floor. pick() and shows() read the list
 * the way the user sees it. Most tests end by answering a fresh call, to prove the screen
 * recovered.
 */
package com.milalia.eptt.android.service;

import static com.milalia.eptt.android.service.MainScreenTest.await;
import static com.milalia.eptt.android.service.MainScreenTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.ids.DrawableIds;
import app.ids.ResStrings;
import app.ids.ViewIds;
import app.support.CallsTest;

import com.milalia.eptt.android.R;
import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.ui.InCallViewHandler;
import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.android.ui.RecordingActivity;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.ContactList;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import pttserver.PttServer;

/** Calls with another user (a second core on the PTT server stand-in) on the main screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = CoreServiceTest.NotSuspended.class)
public class IncomingCallsTest {
    private final MainScreenTest base = new MainScreenTest();
    private final Application app = RuntimeEnvironment.getApplication();
    private CallsTest.Device carol;

    @Before
    public void setUp() throws Exception {
        base.setUp();
        PttServer.Account account = base.server.addAccount("carol", "carol-secret");
        // Contacts are added in both directions so each side lists the other.
        base.server.addContact(base.alice, account);
        base.server.addContact(account, base.alice);
        carol = CallsTest.online(base.server, account);
        // The permission is granted before any call so the app may open the microphone, which
        // silentMicrophone then feeds with silence.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CoreServiceTest.silentMicrophone();
        // The screen counts as ready once bob appears in its list.
        assertTrue(await(() -> find(base.screen.get().getListView(), "bob") >= 0));
    }

    @After
    public void tearDown() {
        // carol's core is shut down first, and then the shared clean-up runs.
        carol.core.shutdown();
        base.tearDown();
    }

    @Test
    public void incomingPrivateCallBringsTheScreenForwardInCallAndIsAnswered() throws Exception {
        base.screen.pause().stop(); // the user left the app
        CallsTest.Device.Call call = ring();
        Intent[] started = new Intent[1];
        // With the screen stopped, the incoming call starts an activity. The array lets the lambda
        // pass the captured intent out.
        assertTrue(await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals("com.milalia.eptt.android.PTT_CALL", started[0].getAction());
        // Delivers the call intent and runs the screen back to resumed, as the system does when it
        // brings the screen forward.
        base.screen.newIntent(started[0]).restart().resume(); // the system brings the screen forward
        MainActivity main = base.screen.get();
        // Both the in-call handler and a row naming carol are required before alice talks.
        assertTrue(await(() -> main.getActiveHandler() instanceof InCallViewHandler && shows(main.getListView(), "carol")));

        assertTrue(talk(main, call));
    }

    @Test
    public void missedCallIsNotifiedAndTheNextCallIsAnswered() throws Exception {
        MainActivity main = base.screen.get();
        ring().session.setCallType(0); // carol gives up
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(await(() -> shadowOf(nm).getNotification(5) != null));
        main.switchToTab(MainTab.recentsTab);
        // The missed call is expected at row 0 of the recents tab, and it must be marked missed.
        assertTrue(await(() -> main.getListView().getItemAtPosition(0) instanceof TypedCallHistEntry
                && ((TypedCallHistEntry) main.getListView().getItemAtPosition(0)).missed));

        assertTrue(talk(main, ring()));
    }

    @Test
    public void callEndedUnderTheHeldTalkButtonLeavesItToAnswerTheNext() throws Exception {
        MainActivity main = base.screen.get();
        CallsTest.Device.Call call = ring();
        TextView talker = main.findViewById(ViewIds.talkerView);
        MainScreenTest.talk(main, MotionEvent.ACTION_DOWN);
        assertTrue(await(() -> main.getString(R.string.floor_granted).contentEquals(talker.getText())));
        call.session.setCallType(0); // carol ends the call while alice holds the button
        // The call session goes null once carol's hang-up reaches alice, while the talk button is
        // still held.
        assertTrue(await(() -> main.getCurrentCallSession() == null));
        MainScreenTest.talk(main, MotionEvent.ACTION_UP);
        // The release must still broadcast PTT_RELEASE even though no call is left.
        assertTrue(await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.milalia.eptt.android.PTT_RELEASE".equals(i.getAction())))); // let go

        assertTrue(talk(main, ring()));
    }

    @Test
    public void recordedCallsPlayFromRecentsEachItsOwn() throws Exception {
        MainActivity main = base.screen.get();
        base.alice.featureKeys.put("FK_SHOW_RECENT", true);
        base.alice.featureKeys.put("FK_CLIENT_SIDE_RECORDING", 24); // hours kept
        // Both keys reach the running app through a config update, and the call player exists only
        // after that.
        assertTrue(base.server.pushConfigUpdate("alice"));
        assertTrue(await(() -> main.getCallPlayer() != null));
        record(main);
        record(main);
        main.switchToTab(MainTab.recentsTab);
        // Two rows must be laid out, because pick() long-presses a child view by index and
        // getChildAt only sees laid-out rows.
        assertTrue(await(() -> main.getListView().getItemAtPosition(1) instanceof TypedCallHistEntry
                && main.getListView().getChildCount() > 1));

        ActivityController<RecordingActivity> first = play(main, 1);
        // Backing out during playback and then destroying the screen checks that the next screen
        // can still play. Its first press may be refused while this playback winds down, which
        // play() allows for.
        first.get().onBackPressed(); // the user backs out while it plays
        first.pause().stop().destroy();
        play(main, 0).pause().stop().destroy();
    }

    /** Carol calls alice, alice answers and talks, then carol talks for a second and hangs up. */
    private void record(MainActivity main) throws Exception {
        CallsTest.Device.Call call = ring();
        assertTrue(talk(main, call));
        TextView talker = main.findViewById(ViewIds.talkerView);
        // An empty talker text means alice's talk has ended and the floor is free.
        assertTrue(await(() -> talker.getText().length() == 0)); // the floor is free again
        call.session.answer(); // carol talks
        // carol's answer() here is what makes her talk, and the talker view then shows her name.
        assertTrue(await(() -> "carol".contentEquals(talker.getText())));
        long end = System.currentTimeMillis() + 1000;
        // Serves only as a 1 s delay that keeps the main looper running. The result is ignored,
        // since 1 s is well within await's 10 s limit.
        await(() -> System.currentTimeMillis() > end);
        call.session.hangUp();
        call.session.setCallType(0);
        // The call must reach IDLE before the next ring.
        assertTrue(await(() -> call.session.getState() == CallState.IDLE));
        carol.sessions.clear();
    }

    /** Opens Playback on the recents row and presses play: the speaker plays a burst of that call's list. */
    private ActivityController<RecordingActivity> play(MainActivity main, int row) throws Exception {
        assertTrue(pick(main, row, main.getString(ResStrings.playback)));
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), play.getComponent().getClassName());
        ActivityController<RecordingActivity> recording = Robolectric.buildActivity(RecordingActivity.class, play).setup();
        // Counts samples written to any AudioTrack, so playback of any kind makes heard non-zero.
        AtomicInteger heard = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, audio, format) -> heard.addAndGet(audio.length);
        try {
            assertTrue(await(() -> recording.get().findViewById(ViewIds.play_pause_button) != null));
            ImageButton button = recording.get().findViewById(ViewIds.play_pause_button);
            // The listener list is static in ShadowAudioTrack, so the finally block removes this
            // listener or it would keep counting in later tests.
            ShadowAudioTrack.addAudioDataListener(speaker);
            // a press while the last screen's playback winds down is refused: the play icon stays and the user presses again
            assertTrue(await(() -> button.performClick() && shadowOf(button.getDrawable()).getCreatedFromResId() == DrawableIds.pause));
            assertTrue(await(() -> heard.get() > 0));
            shadowOf(Looper.getMainLooper()).idle(); // the screen marks the burst that started
            ListView bursts = recording.get().findViewById(ViewIds.recordings_listview);
            // Row 0 of the bursts list is expected to show its played-progress view once playback
            // has started.
            assertEquals(View.VISIBLE, bursts.getAdapter().getView(0, null, bursts)
                    .findViewById(ViewIds.recording_played_progress).getVisibility());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
        return recording;
    }

    @Test
    public void emergencyCallGoesToTheConfiguredGroupAndIsCancelled() throws Exception {
        PttServer.Group dispatch = base.server.addGroup("dispatch", base.alice, carol.account);
        // The emergency group is set and pushed before the screen loads its groups, so the start
        // intent below targets dispatch.
        base.alice.emergencyGroup = dispatch;
        assertTrue(base.server.pushConfigUpdate("alice"));
        MainActivity main = base.screen.get();
        main.switchToTab(MainTab.groupsTab);
        assertTrue(await(() -> find(main.getListView(), "dispatch") >= 0));

        // Start id 2 follows the 1 of the service's first start, and the cancel uses 3.
        base.service.onStartCommand(new Intent("com.milalia.eptt.android.START_EMERGENCY_CALL"), 0, 2);
        CallsTest.Device.Call call = carol.nextCall();
        assertTrue(await(call.session::isOnHold)); // carol's call is marked emergency
        assertTrue(await(() -> main.isEmergencyCallActive() && main.getCurrentCallSession() != null)); // alice's screen shows it

        base.service.onStartCommand(new Intent("com.milalia.eptt.android.CANCEL_EMERGENCY_CALL"), 0, 3);
        assertTrue(await(() -> !call.session.isOnHold()));
        // By the time the cancel reaches carol, alice's screen must already have left the
        // emergency state, so this is checked without waiting.
        assertFalse(main.isEmergencyCallActive());
    }

    /** Carol calls alice; her call rings. */
    private CallsTest.Device.Call ring() throws Exception {
        // carol's call path takes a contact entry holding alice's server user id and username to
        // dial her.
        ContactList.Entry alice = new ContactList.Entry();
        alice.id = base.alice.userId;
        alice.username = "alice";
        carol.calls().onListEntry(1, alice);
        CallsTest.Device.Call call = carol.nextCall();
        assertTrue(await(() -> call.session.getState() == CallState.RINGING));
        return call;
    }

    /** Alice presses and releases the talk button; true when it answered carol's call and got the floor. */
    private static boolean talk(MainActivity main, CallsTest.Device.Call call) throws Exception {
        // The talk control is the second child of the talk button layout.
        View talk = ((ViewGroup) main.findViewById(ViewIds.TalkButtonLayout)).getChildAt(1);
        TextView talker = main.findViewById(ViewIds.talkerView);
        // Touch events go straight to the view, as a finger would send them.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        boolean connected = await(() -> call.session.getState() == CallState.CONNECTED
                && main.getString(R.string.floor_granted).contentEquals(talker.getText()));
        // The up event is always sent, even after a timeout, so the button is never left held. The
        // caller asserts the returned result.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return connected;
    }

    /** Long-presses the list's row and picks the context menu entry with this title, as the user does. */
    private static boolean pick(MainActivity main, int row, String title) {
        ListView list = main.getListView();
        // getChildAt indexes laid-out rows, so the requested row must be on screen.
        assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
        // The context menu appears as an AlertDialog whose list holds the entry titles.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Items are compared through String.valueOf, so entries that are not String objects
            // still match by their text.
            if (title.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                return menu.performItemClick(null, i, i);
            }
        }
        // Returns false when no entry has this title, so the caller's assertTrue fails.
        return false;
    }

    /** Whether a row of the list shows this name. */
    private static boolean shows(ListView list, String name) {
        // Each row view is built fresh from the adapter, so rows that are not laid out are
        // searched too.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (text(list.getAdapter().getView(i, null, list)).contains(name)) {
                return true;
            }
        }
        return false;
    }

    private static String text(View v) {
        // A TextView contributes its own text, and each child's text follows after a space. For
        // example, a plain row layout holding TextViews "carol" and "online" gives " carol
        // online".
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(' ').append(text(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }
}
