/*
 * Runs the main screen on top of BaseCallActivity. onCreate binds to CoreService, and once bound,
 * onServiceBound registers ContactListController's listeners, hides the splash, rebuilds the tabs
 * from the config and replays any intent that came early. switchToTab picks one UiCallbacks
 * handler as activeHandler, and list clicks, menus, back presses and refreshes then go to it. A
 * container beside the list shows one message, presence or recording fragment at a time, tracked
 * by rightViewState. Service callbacks for PTT, calls, floor changes, map locations and messages
 * update the talk button, the in-call view and the map.
 */
package com.milalia.eptt.android.ui;

import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.map.ClusterItem;
import app.map.ContactMarker;
import app.map.MapViewWrapper2;

import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.R;
import com.milalia.eptt.android.common.IndividualCallEntryAlt;
import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.gps.location.LocationChecker;
import com.milalia.eptt.android.common.ui.ErrorMessages;
import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.service.AudioController;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.CoreServiceBinder;
import com.milalia.eptt.android.service.GroupCallDispatcher;
import com.milalia.eptt.android.service.GroupItem;
import com.milalia.eptt.android.service.MessageManager2;
import com.milalia.eptt.android.service.TaskScheduler;
import com.milalia.eptt.android.ui.compose.FragmentHelper;
import com.milalia.eptt.android.ui.compose.GroupFragmentHandler;
import com.milalia.eptt.android.ui.compose.GroupPresenceFragment;
import com.milalia.eptt.android.ui.compose.MainFragmentHandler;
import com.milalia.eptt.android.ui.compose.RecipientFragmentHandler;
import com.milalia.eptt.android.ui.compose.RecordingFragment;
import com.milalia.eptt.android.ui.compose.SendMessageFragment;
import com.milalia.eptt.android.ui.compose.SplashFragment;
import com.milalia.eptt.android.ui.compose.ViewMessageFragment;
import com.milalia.eptt.android.ui.consent.ConsentPreferences;
import com.milalia.eptt.android.ui.consent.ConsentPresenter;
import com.milalia.eptt.android.ui.drawer.DrawerController;
import com.milalia.eptt.android.ui.location.LocationErrorDialog;
import com.milalia.eptt.android.common.ui.settings.NotificationSettings;
import com.milalia.eptt.android.ui.status.MessageState;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;
import com.milalia.eptt.jcommon.lists.ContactLocationInfo;
import com.milalia.eptt.jcommon.lists.GenericLocationInfo;
import com.milalia.eptt.jcommon.lists.ParticipantLocationInfo;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * The main screen: the tabs (contacts, groups, messages, map, recents), the navigation drawer,
 * the talk button, the in-call view and the fragments shown beside or over the list. The tab
 * handlers, the fragments and ContactListController call back on it; it binds to CoreService and
 * handles the service's VIEW_MSG, SEND_MSG and START_CALL intents.
 */
public class MainActivity extends BaseCallActivity implements AdapterView.OnItemClickListener,
        SplashFragment.SplashListener, SendMessageFragment.Listener, ViewMessageFragment.Listener,
        GroupPresenceFragment.Listener, RecordingFragment.RecordingHost,
        DrawerController.DrawerCallbacks, PTTButton.SettingsAdapter,
        LocationErrorDialog.ErrorDialogIdProvider, MapViewWrapper2.MapCallback {

    /**
     * handleServiceIntent compares the incoming intent's action against these exact strings, so
     * each must match what the service puts in its notification intents.
     */
    public static final String VIEW_MSG = "com.milalia.eptt.android.ViewHandlerActivity.VIEW_MSG";
    public static final String SEND_MSG = "com.milalia.eptt.android.ViewHandlerActivity.SEND_MSG";
    public static final String START_CALL = "com.milalia.eptt.android.ViewHandlerActivity.START_CALL";
    /**
     * MESSAGES and RECENTS are boolean extra keys, not actions. They are read only when the action
     * matches none of the three above.
     */
    public static final String MESSAGES = "com.milalia.eptt.android.ViewHandlerActivity.MESSAGES";
    public static final String RECENTS = "com.milalia.eptt.android.ViewHandlerActivity.RECENTS";

    /** Navigation drawer entries after the tabs. */
    private static final int NAV_SETTINGS = 101, NAV_LEGAL = 102, NAV_SUPPORT = 103, NAV_SEARCH = 104, NAV_QUIT = 105;

    /**
     * determineView sets this from whether the service has a current call session. handlerFor uses
     * IN_CALL to hand the recents tab to the in-call view.
     */
    public enum ScreenState { CONTACT_LIST, IN_CALL }

    /** The primary (list side) and secondary (fragment side) tabs on screen. */
    public static class VisibleTabs {
        /**
         * Set by switchToTab to the tab shown on the list side.
         */
        public MainTab primary;
        /**
         * Set by onTabChangedRightView and cleared by closeView.
         */
        public MainTab secondary;
    }

    /** Group selection forwarded to the tab layout's observer. */
    public static class GroupDelegate {
        /**
         * Assigned in onCreate to showGroupPresence, so it is null before that.
         */
        public GroupObserver observer;
    }

    public interface GroupObserver {
        void onGroupSelected(GroupList.Entry entry);
    }

    /** Cancels the missed call and new message notifications the service posts. */
    public class Notifications {
        /**
         * All three methods cancel every notification the app has shown, because
         * cancelNotifications calls NotificationManager.cancelAll.
         */
        public void stopMissedCallAlert() {
            cancelNotifications();
        }

        public void stopNewMessageAlert() {
            cancelNotifications();
        }

        public void clearNewMessageNotification() {
            cancelNotifications();
        }
    }

    /** Reports a headset or Bluetooth PTT error the service raises. */
    public class BluetoothHelper {
        /**
         * Only the generic "action failed" text is shown; no error detail is passed in.
         */
        public void handleError() {
            showToast(MainActivity.this, getString(ResStrings.actionFailed));
        }
    }

    /**
     * Tied to the main looper, so posted work runs on the UI thread. onServiceBound posts
     * initMapWrapperIfNeeded through it.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public BluetoothHelper bluetoothHelper = new BluetoothHelper();
    private final Notifications notifications = new Notifications();

    /**
     * Created in onCreate around listView. It holds the service listener registrations that
     * onServiceBound, onStart, onStop and onDestroy add and remove.
     */
    private ContactListController contactListController;
    private DrawerController drawerController;
    private FragmentHelper fragmentHelper;
    private PTTButton pttButton;
    private LocationErrorDialog locationErrorDialog;

    private ContactViewHandler contactViewHandler;
    private GroupViewPresenter groupViewPresenter;
    private MessageListPresenter messageListPresenter;
    private RecentCallsPresenter recentCallsPresenter;
    private MapViewHandler mapViewHandler;
    private InCallViewHandler inCallViewHandler;
    private MainFragmentHandler mainFragmentHandler;
    private GroupFragmentHandler groupFragmentHandler;
    private RecipientFragmentHandler recipientFragmentHandler;
    /**
     * The handler of the shown tab, or the consent or sign-in presenter while one of those covers
     * the screen. Most UI callbacks are forwarded to it, and every use checks it for null.
     */
    private UiCallbacks activeHandler;
    /** Shown over the main layout while no consent choice is stored. */
    private ConsentPresenter consentPresenter;
    /**
     * The main layout's root, kept while the consent view replaces it so that setPiiConsent can
     * put it back.
     */
    private View mainContent;

    private ListView listView;
    private ListView drawerList;
    private LinearLayout mainLayout;
    private View listLayout;
    private View fragmentLayout;
    private View mapLayout;
    private TextView noContactsView;
    private TextView talkerView;
    /** The main layout's root, back on screen when the sign-in page has done. */
    private View mainView;
    private UserAuthPresenter userAuthPresenter;

    /**
     * The list-side tab. switchToTab keeps it even while a fragment covers the list, which is why
     * getState prefers rightViewState.
     */
    private MainTab currentTab = MainTab.contactsTab;
    /**
     * The tab whose fragment fills the container beside the list, or null while the list shows.
     * While it is set, onBackPressed hands the back key to mainFragmentHandler.
     */
    private MainTab rightViewState = null;
    private MainTab pendingTab = null;
    private final VisibleTabs visibleTabs = new VisibleTabs();
    private final ViewState.LocationOptions locationOptions = new ViewState.LocationOptions();
    private final GroupDelegate groupDelegate = new GroupDelegate();
    private ScreenState screenState = ScreenState.CONTACT_LIST;

    private MapViewWrapper2 mapController;
    /**
     * mapLoaded comes from setReady. locationPending is set when fetchLocationData finds no
     * service dispatcher or map, and cleared when locations arrive.
     */
    private boolean waitingForMap, talkerShown, mapLoaded, locationPending;

    /**
     * The group or contact the talk button calls, set by setDefaultCallee. getMapTarget falls back
     * to it when no map target was picked.
     */
    private List.Entry defaultCallee;
    /** The contact or group "show on map" picked, shown on the map tab. */
    private List.Entry mapTarget;
    private GroupList.Entry lastSelectedGroup;
    /** The group whose presence screen opens when its member list arrives, or -1. */
    private int presencePending = -1;
    private ContactList.Entry[] lastSelectedContacts;
    private ContactList.Entry lastCalledContact;
    private ContactList.Entry[] lastCalledContacts;
    private TypedCallHistEntry lastSelectedRecent;
    private TypedCallHistEntry currentRecording;
    private MessageMetaData lastMessage;
    private Message draftMessage;
    private Message currentMessage;
    private Bundle savedComposeBundle;
    /**
     * The SEND_MSG intent held for the compose fragment through getPendingIntent. Composing from
     * inside the app clears it.
     */
    private Intent pendingIntent;
    /**
     * An intent that arrived before binding. onServiceBound handles it once and clears it; a later
     * onNewIntent before binding replaces it.
     */
    private Intent pendingServiceIntent;

    /**
     * Starts true and turns false only in onResume, so the screen counts as in the background
     * until it is first resumed.
     */
    private boolean inBackground = true;
    private boolean paused;
    private boolean searchActive;
    private boolean callInProgress;
    private boolean emergencyAcknowledged;
    private boolean pttListenOnly;
    private boolean pttPressed;
    /**
     * -1 until a call ends or is canceled. resetAfterCancel sets it back to -1.
     */
    private int endReason = -1;
    private int maxTabIndex;
    private int callMode;
    /**
     * The list's wanted visibility. switchToTab restores it whenever a tab other than the map is
     * shown.
     */
    private int listVisibility = View.VISIBLE;
    /**
     * Created on first use by acquireWakeLock and reused after that.
     */
    private PowerManager.WakeLock wakeLock;
    private MessageState recordingState;

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers get the application context before anything below needs tab labels or error
        // texts; setupTabs reads tab labels a few steps later.
        MainTab.setAppContext(getApplicationContext());
        ErrorMessages.setAppContext(getApplicationContext());
        setContentView(R.layout.main);
        // The content frame's first child is the inflated main layout. It is kept so
        // printAndroidConfig can put it back after another view has taken over the content.
        mainView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        setSupportActionBar((androidx.appcompat.widget.Toolbar) findViewById(ViewIds.toolbar_actionbar));

        listView = (ListView) findViewById(ViewIds.listView);
        mainLayout = (LinearLayout) findViewById(ViewIds.TalkButtonLayout);
        listLayout = findViewById(ViewIds.list_layout);
        fragmentLayout = findViewById(ViewIds.rightViewFragLayout);
        mapLayout = findViewById(ViewIds.leftViewMapLayout);
        noContactsView = (TextView) findViewById(ViewIds.noContacts);
        talkerView = (TextView) findViewById(ViewIds.talkerView);
        // Clicks and selections come to this activity first and are forwarded to whichever handler
        // is active at that moment.
        listView.setOnItemClickListener(this);
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (activeHandler != null) activeHandler.onItemSelected(parent, view, position, id);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Context menu choices come back through onContextItemSelected. That method tries the
        // active handler first and then handleListAction.
        registerForContextMenu(listView);

        fragmentHelper = new FragmentHelper(this, false);
        contactViewHandler = new ContactViewHandler(this);
        groupViewPresenter = new GroupViewPresenter(this);
        // Viewing a group from the groups tab only marks it pending in showGroupPresence. The
        // presence fragment opens later, in refreshGroupsView.
        groupDelegate.observer = this::showGroupPresence; // the groups tab's "view group"
        messageListPresenter = new MessageListPresenter(this);
        recentCallsPresenter = new RecentCallsPresenter(this);
        mapViewHandler = new MapViewHandler(this);
        inCallViewHandler = new InCallViewHandler(this);
        mainFragmentHandler = new MainFragmentHandler(this);
        groupFragmentHandler = new GroupFragmentHandler(this);
        recipientFragmentHandler = new RecipientFragmentHandler(this);
        // These six tab-side handlers report back through setCallback. The fragment handlers above
        // receive the activity through their constructors instead.
        for (UiCallbacks h : new UiCallbacks[]{contactViewHandler, groupViewPresenter, messageListPresenter,
                recentCallsPresenter, mapViewHandler, inCallViewHandler}) {
            h.setCallback(this);
        }

        // Needs listView, so it is built here. Its service listeners are only registered once the
        // service is bound.
        contactListController = new ContactListController(this, listView);
        locationErrorDialog = new LocationErrorDialog(this);
        locationErrorDialog.setCodeProvider(this);

        pttButton = new PTTButton(this);
        pttButton.setSettingsAdapter(this);
        // ACTION_DOWN asks for the floor. Both UP and CANCEL release it, so a touch taken over by
        // a parent view still ends the request.
        pttButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onTalkButtonDown();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    onPttButtonReleased();
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs.
                return false;
            }
        });
        mainLayout.addView(pttButton,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        drawerController = new DrawerController(this);
        drawerController.setCallbacks(this);
        // The tabs are built now so the drawer has entries. onServiceBound builds them again once
        // the stored config can enable the app-switcher tab.
        setupTabs();
        drawerController.init(savedInstanceState);

        // Until the service binds, the splash fragment fills the container and the list side is
        // hidden. onServiceBound hides both again.
        fragmentHelper.addFragment(ViewIds.rightViewFragLayout, fragmentHelper.splashFragment, true, null);
        setRightViewShown(true);

        // Both hooks are assigned before bindService, so the very first connection already reaches
        // onServiceBound.
        connectionListener = new ServiceBoundActivity.ConnectionListener() {
            public void onConnected() {
                onServiceBound();
            }
        };
        disconnectListener = new ServiceBoundActivity.DisconnectListener() {
            public void onDisconnected() {
                // Losing the service clears the list data that came from it.
                contactListController.resetListData();
            }
        };
        // BIND_AUTO_CREATE starts CoreService if it is not running yet.
        bindService(new Intent(this, CoreService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // The launch intent is kept rather than handled now, because its actions need the
        // service's lists and call manager.
        pendingServiceIntent = getIntent();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerController.onPostCreate(savedInstanceState);
        // Without a stored consent, the consent presenter becomes activeHandler. handlerFor then
        // keeps returning it until setPiiConsent clears it.
        if (!new ConsentPreferences(this).isPiiConsented()) {
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            mainContent = content.getChildAt(0);
            consentPresenter = new ConsentPresenter(this, hasEndKey);
            activeHandler = consentPresenter;
            consentPresenter.showConsentView();
            // the main layout stays in the window, hidden, so that its fragments keep their containers
            content.addView(mainContent);
            mainContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerController.onConfigurationChanged(newConfig);
    }

    private void onServiceBound() {
        Debugger.i("MA", "onServiceBound: " + service);
        contactListController.setViewHandler(this);
        contactListController.registerCoreListener(service);
        contactListController.registerCallManagerListener(getCallManager());
        // The list manager, the location dispatcher and the message manager may be absent, so each
        // registration is guarded. The call manager is registered without a check.
        if (getListManager() != null) contactListController.registerListManagementListener(getListManager());
        if (getGroupCallDispatcher() != null) {
            contactListController.registerNamedLocationListener(getGroupCallDispatcher());
            // the location feature came before this screen bound: after the service's own posted
            // createLocation, so that the map gets the device's location provider
            uiHandler.post(this::initMapWrapperIfNeeded);
        }
        if (getSettings() != null) contactListController.registerMessagingListener(getSettings());
        // Handed the call manager right after its listener is registered, as onStart also does
        // after a restart.
        contactListController.onCallStart(getCallManager());
        // Order matters here: the splash goes, the list side comes back, the tabs are rebuilt from
        // the config, and only then does switchToTab fill the list for currentTab.
        fragmentHelper.hideFragment(fragmentHelper.splashFragment);
        setRightViewShown(false);
        setupTabs(); // the stored config's tabs
        switchToTab(currentTab);
        // The intent saved in onCreate or onNewIntent is replayed now that the lists exist. It is
        // then dropped so it runs once.
        if (pendingServiceIntent != null) {
            handleServiceIntent(pendingServiceIntent);
            pendingServiceIntent = null;
        }
        // With no provision info, the activation screen starts and this screen finishes. A
        // ProvisionActivity instance is exempt so it does not open itself again.
        if (getProvisionInfo() == null && !(this instanceof ProvisionActivity)) {
            // first start: the activation screen takes the main screen's place
            startProvisionActivity();
            finish();
        } else if (service.getClientState() == SessionState.USER_AUTHENTICATION) {
            // the core asked for sign-in before the screen bound (CoreObserver.onPair keeps the request)
            showStatus(service.getServerAddress(), service.getUserName());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent. The intent is handled now if bound, or
        // else stored, replacing any earlier stored one.
        setIntent(intent);
        if (bound) {
            handleServiceIntent(intent);
        } else {
            pendingServiceIntent = intent;
        }
    }

    /** The service's notification intents: view a message, compose one, start a call, show a tab. */
    private void handleServiceIntent(Intent intent) {
        // The action is read null-safely for the log line, and the null return comes after it, so
        // a null intent is still logged.
        String action = intent != null ? intent.getAction() : null;
        Debugger.i("MA", "handleIntent: " + action);
        if (intent == null) return;
        if (VIEW_MSG.equals(action)) {
            // The message id comes from the "mid" extra, -1 when missing. Without a message
            // manager, or with no matching message, nothing opens.
            Message m = getSettings() != null ? getSettings().getMessage(intent.getIntExtra("mid", -1)) : null;
            if (m != null) showMessage(m);
        } else if (SEND_MSG.equals(action)) {
            Bundle b = intent.getBundleExtra("bundle");
            // A bundle in the intent replaces the saved compose state. Without one, the earlier
            // saved bundle stays.
            if (b != null) savedComposeBundle = b;
            pendingIntent = intent;
            showSendMessage();
        } else if (START_CALL.equals(action)) {
            List.Entry callee = findIntentCallee(intent);
            if (callee != null) {
                setDefaultCallee(callee);
                // startDefaultCall dials the callee just set, which setDefaultCallee also made the
                // active talkgroup.
                if (getCallManager() != null) getCallManager().startDefaultCall();
            }
        } else if (intent.getBooleanExtra(MESSAGES, false)) {
            switchToTab(MainTab.messagesTab);
        } else if (intent.getBooleanExtra(RECENTS, false)) {
            switchToTab(MainTab.recentsTab);
        }
    }

    private List.Entry findIntentCallee(Intent intent) {
        // A "type" extra of 1 selects the "group" extra. Any other value, including a missing
        // extra read as 0, falls through to the "contacts" list.
        if (intent.getIntExtra("type", 0) == 1) {
            MessageReceiver g = (MessageReceiver) intent.getSerializableExtra("group");
            GroupList gl = (GroupList) getList(1);
            // getList(1) is cast to GroupList, and the group is looked up by the receiver's uid.
            return g != null && gl != null ? gl.getEntryById(g.uid) : null;
        }
        ArrayList<?> contacts = (ArrayList<?>) intent.getSerializableExtra("contacts");
        if (contacts == null || contacts.isEmpty()) return null;
        // Only the first receiver is used even when the intent lists several. findContact matches
        // it by uid first, then by username.
        MessageReceiver r = (MessageReceiver) contacts.get(0);
        return findContact(r.uid, r.username);
    }

    /** The screen takes the service's calls while it shows; while it is hidden the service brings it forward for a call. */
    @Override
    protected void onStart() {
        super.onStart();
        // Skipped before binding, since onServiceBound does the same registration the first time.
        if (bound) {
            contactListController.registerCallManagerListener(getCallManager());
            contactListController.onCallStart(getCallManager());
        }
    }

    @Override
    protected void onStop() {
        // Removed before super.onStop, mirroring onStart. It is guarded because the activity can
        // stop before it ever bound.
        if (bound) contactListController.unregisterCallManagerListener(getCallManager());
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags clear here. refreshContent lets the shown tab catch up on changes made while
        // paused, and the messages tab also gets its own onResume.
        inBackground = false;
        paused = false;
        if (activeHandler != null) activeHandler.refreshContent();
        if (activeHandler == messageListPresenter) messageListPresenter.onResume();
    }

    @Override
    protected void onPause() {
        // The wake lock taken for recording playback is released here, so playback never keeps the
        // screen on behind another app.
        inBackground = true;
        paused = true;
        if (activeHandler != null) activeHandler.onPause();
        acquireWakeLock(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Listeners are removed while the service is still usable, then it is unbound. bound is
        // cleared so quit does not unbind a second time.
        if (bound) {
            contactListController.unregisterCoreListener(service);
            contactListController.unregisterCallManagerListener(getCallManager());
            unbindService(serviceConnection);
            bound = false;
        }
        // Clears the controller's reference to this activity before the activity goes away.
        contactListController.setViewHandler(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes, in order: the open drawer, then a shown fragment through
        // mainFragmentHandler, then whatever the active handler accepts. Only when none applies
        // does the default back run.
        if (drawerController.isDrawerOpen()) {
            drawerController.closeDrawer();
        } else if (rightViewState != null) {
            mainFragmentHandler.onBackPressed();
        } else if (activeHandler == null || !activeHandler.onBackPressed()) {
            super.onBackPressed();
        }
    }

    // ---------------------------------------------------------------- tabs

    private void setupTabs() {
        // The app-switcher tab takes its label from the config's setting before any ordinals are
        // assigned.
        if (isAppSwitcherEnabled()) {
            MainTab.switchAppTab.setLabelText(new AppLauncherSetting(getConfiguration().appSwitcher.use).getLabel());
        }
        // Ordinals restart at 0 on every call and skip the switcher tab when it is disabled, so
        // each tab's ordinal equals its drawer position. For example, five tabs without the
        // switcher get 0 to 4, and Search takes position 5.
        MainTab.resetOrdinals();
        drawerController.clearNavigationItems();
        int i = 0;
        for (MainTab tab : MainTab.getTabs()) {
            if (tab == MainTab.switchAppTab && !isAppSwitcherEnabled()) continue;
            tab.setOrdinal(i);
            // A tab's drawer id is its ordinal, which onNavigationItemPicked passes to selectTab.
            // The fixed entries use ids 101 to 105, which stay clear of tab ordinals.
            drawerController.addNavigationItem(tab.getLabel(), tab.getDrawerIconRes(), i, true, i);
            i++;
        }
        drawerController.addNavigationItem(getString(R.string.nav_search), -1, i++, true, NAV_SEARCH);
        drawerController.addNavigationItem(getString(R.string.nav_settings), -1, i++, true, NAV_SETTINGS);
        drawerController.addNavigationItem(getString(ResStrings.legal_notices), -1, i++, true, NAV_LEGAL);
        drawerController.addNavigationItem(getString(ResStrings.email_support), -1, i++, true, NAV_SUPPORT);
        drawerController.addNavigationItem(getString(ResStrings.quit, getString(ResStrings.app_name)), -1, i, true, NAV_QUIT);
    }

    private UiCallbacks handlerFor(MainTab tab) {
        // The consent presenter wins over every tab while set. The in-call check comes before the
        // plain recents check, so a call takes that tab over. Contacts and any unlisted tab fall
        // to the contacts handler.
        if (consentPresenter != null) return consentPresenter;
        if (tab == MainTab.recentsTab && screenState == ScreenState.IN_CALL) return inCallViewHandler;
        if (tab == MainTab.groupsTab) return groupViewPresenter;
        if (tab == MainTab.messagesTab) return messageListPresenter;
        if (tab == MainTab.recentsTab) return recentCallsPresenter;
        if (tab == MainTab.mapTab) return mapViewHandler;
        return contactViewHandler;
    }

    public void switchToTab(MainTab tab) {
        if (tab == null) return;
        if (tab == MainTab.switchAppTab) { // opens the configured app; the tab shown stays
            new AppLauncherSetting(getConfiguration().appSwitcher.use).launchApp(this);
            return;
        }
        Debugger.i("MA", "switchToTab: " + tab + " from " + currentTab);
        // The old handler is told it lost the view only on a real change. Picking the current tab
        // again just reloads it.
        if (activeHandler != null && tab != currentTab) activeHandler.onViewUnselected();
        if (tab != MainTab.mapTab) mapTarget = null; // shown until the map tab is left
        currentTab = tab;
        visibleTabs.primary = tab;
        // activeHandler is replaced even while a fragment is shown on the right, so that
        // fragment's state in rightViewState is left as it was.
        activeHandler = handlerFor(tab);
        boolean map = tab == MainTab.mapTab;
        mapLayout.setVisibility(map ? View.VISIBLE : View.GONE);
        // The map layout and the list swap places. The list gets listVisibility back rather than
        // VISIBLE, so a list a handler had hidden stays hidden.
        listView.setVisibility(map ? View.GONE : listVisibility);
        // The controller gets the list view again and fills it for the new tab. Only then do the
        // handler's onViewSelected and refreshList run, on the filled list.
        contactListController.setListView(listView);
        contactListController.updateList(tab);
        activeHandler.onViewSelected();
        activeHandler.refreshList();
        setTitle(tab.getLabel());
        drawerController.setTitle(tab.getLabel());
        // Checked after the refresh, so the empty text reflects the new adapter.
        // invalidateOptionsMenu then makes onPrepareOptionsMenu ask the new handler for its items.
        handleNoListItems();
        invalidateOptionsMenu();
    }

    public void selectTab(int ordinal) {
        // A null result from findByOrdinal is ignored, because switchToTab returns at once on
        // null.
        switchToTab(MainTab.findByOrdinal(ordinal));
    }

    public MainTab getCurrentTab() {
        return currentTab;
    }

    public MainTab getState() {
        // The right-side tab wins while a fragment shows. For example, composing over the contacts
        // tab gives sendMessageTab.
        return rightViewState != null ? rightViewState : currentTab;
    }

    public MainTab getRightViewState() {
        return rightViewState;
    }

    public MainTab getPendingTab() {
        return pendingTab;
    }

    public VisibleTabs getVisibleTabs() {
        return visibleTabs;
    }

    public ViewState.LocationOptions getLocationOptions() {
        return locationOptions;
    }

    public UiCallbacks getActiveHandler() {
        return activeHandler;
    }

    public void setMaxTabIndex(int code) {
        maxTabIndex = code;
    }

    public boolean isTabSwitchEnabled() {
        return !isSessionBusy();
    }

    public boolean isTabLayoutActive() {
        return !shouldHideTabs();
    }

    public View getTabHost() {
        return listView;
    }

    public void focusMapTab() {
        if (mapLayout != null) mapLayout.requestFocus();
    }

    public void showHomeTab() {
        switchToTab(MainTab.contactsTab);
    }

    public void overrideViewState(MainTab state, MainTab returnTab) {
        // Sets the right-side state without showing the fragment container. The return tab is
        // stored in locationOptions.statusListener.
        locationOptions.statusListener = returnTab;
        rightViewState = state;
    }

    public boolean isGroupMode() {
        return currentTab == MainTab.groupsTab;
    }

    public boolean isListShown() {
        // True only when the list is visible and no fragment covers it. On the map tab the list is
        // GONE, so this is false.
        return listView.getVisibility() == View.VISIBLE && rightViewState == null;
    }

    public boolean isFragmentShown() {
        return rightViewState != null;
    }

    public boolean isActive() {
        return !inBackground;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public ScreenState getScreenState() {
        return screenState;
    }

    public boolean hasRightView() {
        // Always false here, which sends playRecording to RecordingActivity instead of the
        // recording fragment.
        return false;
    }

    public void onTabChangedRightView(MainTab tab) {
        // The map tab and null both close the fragment side. Any other tab becomes rightViewState
        // and the secondary tab, and the container is shown.
        if (tab == MainTab.mapTab || tab == null) {
            closeView(false);
        } else {
            rightViewState = tab;
            visibleTabs.secondary = tab;
            setRightViewShown(true);
        }
    }

    private void setRightViewShown(boolean shown) {
        // The fragment container and the list layout are never visible together.
        fragmentLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
        listLayout.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    public void closeView(boolean refresh) {
        // Hides the four content fragments, but not the splash, and returns to the list. With
        // refresh set, the list is then reloaded through refreshViews.
        for (Fragment f : new Fragment[]{fragmentHelper.sendMessageFragment, fragmentHelper.viewMessageFragment,
                fragmentHelper.groupPresenceFragment, fragmentHelper.recordingFragment}) {
            fragmentHelper.hideFragment(f);
        }
        rightViewState = null;
        visibleTabs.secondary = null;
        setRightViewShown(false);
        if (refresh) refreshViews(true);
    }

    /** Shows one fragment in the fragment container and hides the others. */
    private void showFragment(Fragment f, MainTab state) {
        // The splash is included here, so the first fragment shown after it replaces it. f itself
        // is skipped so it is not hidden and then shown again.
        for (Fragment o : new Fragment[]{fragmentHelper.sendMessageFragment, fragmentHelper.viewMessageFragment,
                fragmentHelper.groupPresenceFragment, fragmentHelper.recordingFragment, fragmentHelper.splashFragment}) {
            if (o != f) fragmentHelper.hideFragment(o);
        }
        fragmentHelper.addFragment(ViewIds.rightViewFragLayout, f, true, null);
        // Records the state and shows the container. Passing mapTab or null here would close the
        // container straight away.
        onTabChangedRightView(state);
    }

    // ---------------------------------------------------------------- list and selection

    public ListView getListView() {
        return listView;
    }

    public ListView getContactListView() {
        return listView;
    }

    public ListView getCallListView() {
        return listView;
    }

    public View getDefaultFocusView() {
        return listView;
    }

    public LinearLayout getMainLayout() {
        return mainLayout;
    }

    public int getListVisibility() {
        return listVisibility;
    }

    public void setListVisibility(int visibility) {
        listVisibility = visibility;
        listView.setVisibility(visibility);
    }

    public ContactListController getContactListController() {
        return contactListController;
    }

    public ContactListController getContactController() {
        return contactListController;
    }

    public ContactListController getConversations() {
        return contactListController;
    }

    public FragmentHelper getFragmentHelper() {
        return fragmentHelper;
    }

    private Object itemAt(int position, Class<?> clazz) {
        ListAdapter a = listView.getAdapter();
        // Returns null without an adapter, or when the position is at or past the count, e.g.
        // position 5 of a 5-row list. Otherwise getListItem gets the adapter, the position and the
        // expected class.
        return a != null && position < a.getCount() ? getListItem(a, position, clazz) : null;
    }

    public ContactList.Entry getContactEntry(int position) {
        return (ContactList.Entry) itemAt(position, ContactList.Entry.class);
    }

    public GroupList.Entry getGroupAt(int position) {
        return (GroupList.Entry) itemAt(position, GroupList.Entry.class);
    }

    public TypedCallHistEntry getContactAt(int position) {
        return (TypedCallHistEntry) itemAt(position, TypedCallHistEntry.class);
    }

    public GroupList.Entry getSelectedEntry() {
        return lastSelectedGroup;
    }

    public GroupList.Entry getLastGroup() {
        return lastSelectedGroup;
    }

    public void setLastSelectedGroup(GroupList.Entry entry) {
        lastSelectedGroup = entry;
    }

    public ContactList.Entry[] getLastSelectedContacts() {
        return lastSelectedContacts;
    }

    public void setLastSelectedContacts(ContactList.Entry[] entries) {
        lastSelectedContacts = entries;
    }

    public TypedCallHistEntry getLastSelectedRecent() {
        return lastSelectedRecent;
    }

    public void setCurrentListItem(TypedCallHistEntry entry) {
        lastSelectedRecent = entry;
    }

    public MessageMetaData getLastMessage() {
        return lastMessage;
    }

    /** PTT on the contacts tab: one checked contact gets a private call, several an ad-hoc call. */
    public boolean handleSelectedContacts() {
        // The checked rows are stored as the selection even when no call can start, so
        // restoreSelection can check them again later.
        ContactList.Entry[] selected = ListHelper2.getSelectedContacts(listView, false);
        setLastSelectedContacts(selected);
        // Returns false with no selection, an empty one, or no call manager, and nothing is
        // started.
        if (selected == null || selected.length == 0 || getCallManager() == null) return false;
        // One contact is remembered as last called and gets startCallForEntry with 0. Two or more
        // are remembered as a list and passed to updateContacts.
        if (selected.length == 1) {
            setLastCalledContact(selected[0]);
            getCallManager().startCallForEntry(0, selected[0]);
        } else {
            setLastCalledContacts(selected);
            getCallManager().updateContacts(selected);
        }
        return true;
    }

    /** Re-checks the rows of the stored contact selection after the list was cleared or rebuilt. */
    public void restoreSelection() {
        ListAdapter a = listView.getAdapter();
        // Works only on the contacts tab. Each row is checked if its item is in the stored array
        // (List.contains, by equals) and unchecked otherwise, so stale checks are cleared too.
        if (a != null && lastSelectedContacts != null && currentTab == MainTab.contactsTab) {
            java.util.List<ContactList.Entry> selected = Arrays.asList(lastSelectedContacts);
            for (int i = 0; i < a.getCount(); i++) {
                Object item = a.getItem(i);
                listView.setItemChecked(i, item != null && selected.contains(item));
            }
        }
        // The menu is invalidated in every case, since its items depend on the selection.
        invalidateOptionsMenu();
    }

    public void clearContactsSelection() {
        // clearChoices unchecks every row whatever the tab, while only the contact selection field
        // is reset.
        listView.clearChoices();
        lastSelectedContacts = null;
    }

    public void clearGroupsSelection() {
        listView.clearChoices();
        lastSelectedGroup = null;
    }

    public void clearMessageSelection() {
        listView.clearChoices();
        lastMessage = null;
    }

    public ContactList.Entry findContact(int uid, String username) {
        ContactList cl = (ContactList) getList(0);
        if (cl == null) return null;
        // Tries uid first and falls back to username only when the uid finds nothing. For example,
        // with uid 7 missing and username "ann" present, ann's entry is returned.
        ContactList.Entry e = cl.getEntryByUid(uid);
        return e != null ? e : (username != null ? cl.getEntry(username) : null);
    }

    public boolean isRadioContact(List.Entry entry) {
        // Any contact whose network type is not ESCHAT counts, including one with no type set.
        // Groups never count.
        return entry instanceof ContactList.Entry && ((ContactList.Entry) entry).networkType != List.NetworkType.ESCHAT;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (currentTab == MainTab.messagesTab) {
            // On the messages tab, the clicked position goes straight to the message manager's
            // getMessageByPosition before the handler runs, so lastMessage is ready for it.
            lastMessage = getSettings() != null ? getSettings().getMessageByPosition(position) : null;
        }
        if (activeHandler != null) activeHandler.onItemClick(parent, view, position, id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (activeHandler != null) activeHandler.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handled only when the item carries AdapterContextMenuInfo. The handler gets first go,
        // and handleListAction runs only if it declines, with rowEntry's entry for that row.
        if (activeHandler != null && item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo
                && (activeHandler.handleContextItem(item, (AdapterView.AdapterContextMenuInfo) item.getMenuInfo())
                || handleListAction(item, rowEntry(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position)))) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** A row's contact or group; a recent call's group, or the other party of a private call. */
    private List.Entry rowEntry(int position) {
        Object row = listView.getItemAtPosition(position);
        // IndividualCallEntryAlt is tested first, so such a row resolves to its group by groupId.
        // Other call history rows resolve to a contact through UiHelpers.findCallContact.
        if (row instanceof IndividualCallEntryAlt) {
            List groups = getList(1);
            return groups != null ? groups.getEntryById(((IndividualCallEntryAlt) row).groupId) : null;
        } else if (row instanceof TypedCallHistEntry) {
            return UiHelpers.findCallContact((TypedCallHistEntry) row, getConfiguration(), (ContactList) getList(0), true);
        }
        return row instanceof List.Entry ? (List.Entry) row : null;
    }

    /**
     * The items every tab's menus share, which the tab handlers leave to the main screen: on a row's
     * entry (with the contacts checked beside it), or from the options menu (entry null: the checked
     * contacts, the call partner).
     */
    private boolean handleListAction(MenuItem item, List.Entry entry) {
        // Chooses the contacts the action works on. A group or a null entry uses the stored
        // selection. On the contacts tab, a row's contact goes to ListHelper2.addEntryToSelection
        // with the list, so the checked rows count too. Elsewhere the row's contact is used alone.
        ContactList.Entry[] contacts = !(entry instanceof ContactList.Entry) ? lastSelectedContacts
                : currentTab == MainTab.contactsTab ? ListHelper2.addEntryToSelection(listView, (ContactList.Entry) entry)
                : new ContactList.Entry[] {(ContactList.Entry) entry};
        switch (item.getItemId()) {
            case 10: // create group, with the checked contacts
                DialogHelper.showContactsDialog(this, contacts, false);
                return true;
            case 11: // send message
                if (entry instanceof GroupList.Entry) {
                    // A group entry composes to the group with no named sender. Any other case
                    // sends to the contact array chosen above, which may be the stored selection.
                    composeToGroup(0, entry.id, ((GroupList.Entry) entry).name, 0, null);
                } else {
                    composeToContacts(0, ListHelper.contactsToMessageReceivers(contacts));
                }
                return true;
            case 12: // find contact or group
                com.milalia.eptt.core.common.Configuration c = getConfiguration();
                // The "type" extra is 1 while the groups tab is shown and 0 otherwise. The
                // encoding comes from the config when there is one.
                startActivity(new Intent(this, UserSearchActivity.class).putExtra("type", isGroupMode() ? 1 : 0)
                        .putExtra("encoding", c != null ? c.encoding : null));
                return true;
            case 13: // show on map
                // Set before switching, and switchToTab clears it only for other tabs, so the
                // target survives the switch to the map.
                mapTarget = entry;
                switchToTab(MainTab.mapTab);
                return true;
            case 14: // remove contact(s)
                if (getListManager() != null) getListManager().deleteContacts(contacts);
                // The selection is cleared even when there is no list manager to delete with.
                clearContactsSelection();
                return true;
            case 15: // phone call
                ContactList.Entry phone = (ContactList.Entry) entry;
                // ACTION_CALL dials at once. The number goes through formatNumber, so "5550100"
                // with country code "1" becomes "+1 5550100".
                startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", formatNumber(phone.phoneNumber, phone.countryCode), null)));
                return true;
            case 16: // block or unblock calls of a contact, of a group; in a call, of the call partner (ending the call)
            case 17:
                // Both ids open the same dialog. From the options menu the entry is null, so it
                // acts on defaultCallee and passes true as the third argument.
                DialogHelper.showBlockCallsDialog(this, entry != null ? entry : defaultCallee, entry == null);
                return true;
            case 18: // alert call
                // Passes 1 to startCallForEntry, as startMemberAlertCall does. Private calls pass
                // 0.
                if (getCallManager() != null) getCallManager().startCallForEntry(1, entry);
                return true;
            case 21: // refresh
                refreshViews(true);
                return true;
            // Unknown ids return false, so the caller's super method still gets them.
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- menu and drawer

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The drawer controller builds the menu. super runs only if the controller returns false.
        // Per-tab items are set later in onPrepareOptionsMenu.
        return drawerController.onCreateOptionsMenu(menu) || super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (activeHandler != null) activeHandler.setOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerController.onOptionsItemSelected(item)) return true;
        // After the drawer toggle, the active handler gets the item. handleListAction then covers
        // the shared items with a null entry.
        if (activeHandler != null && (activeHandler.handleMenuItem(item) || handleListAction(item, null))) return true;
        return super.onOptionsItemSelected(item);
    }

    public void closeMenuPanel() {
        closeOptionsMenu();
    }

    public void handleDefaultToolbarItems(RelativeLayout layout) {
        // The layout goes to the active handler, which decides whether and where to attach it.
        if (activeHandler != null) activeHandler.attachOverlay(layout);
    }

    public void attachOverlay(RelativeLayout layout) {
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        // Added on top of the whole content frame, filling it.
        root.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onNavigationItemPicked(int index, int id) {
        Debugger.i("MA", "onNavigationItemPicked: " + index + ", " + id);
        switch (id) {
            case NAV_SEARCH:
                startActivity(new Intent(this, UserSearchActivity.class));
                break;
            case NAV_SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case NAV_LEGAL:
                startActivity(new Intent(this, LegalNoticesActivity.class));
                break;
            case NAV_SUPPORT:
                openEmailSupport();
                break;
            case NAV_QUIT:
                quit(true);
                break;
            default:
                // Any other id is a tab ordinal, as setupTabs assigned them.
                selectTab(id);
        }
    }

    @Override
    public void onDrawerOpened() {
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed() {
        invalidateOptionsMenu();
    }

    // ---------------------------------------------------------------- refresh from the service

    public void refreshViews(boolean all) {
        // the service's list listener calls this on the core's thread
        runOnUiThread(() -> {
            // On the UI thread, the controller refills the list for currentTab, the handler
            // refreshes, and the empty text is checked last.
            contactListController.updateList(currentTab);
            if (activeHandler != null) activeHandler.refreshList();
            handleNoListItems();
        });
    }

    public void refreshDisplay() {
        refreshViews(false);
    }

    /** The service's calls decide the view: in a call the recents tab lists its participants. */
    public void determineView(boolean reload) {
        // switchToTab runs only when the state flips or reload is asked. Entering a call shows the
        // recents tab, which the in-call view owns. Leaving shows currentTab again, so a call
        // started from contacts leaves the recents tab shown, because currentTab became
        // recentsTab.
        GroupItem call = getCurrentCallSession();
        ScreenState state = call != null ? ScreenState.IN_CALL : ScreenState.CONTACT_LIST;
        if (state != screenState || reload) {
            screenState = state;
            switchToTab(state == ScreenState.IN_CALL ? MainTab.recentsTab : currentTab);
        }
        if (call != null && call.getState() == 3) inCallViewHandler.cancelPendingAlert(); // answered
        // The soft key follows the state on every call, even when the tab does not change.
        updatePttSoftKey(state == ScreenState.IN_CALL, pttListenOnly);
    }

    public void determineViewReload() {
        determineView(true);
    }

    public void refreshGroupsView() {
        if (currentTab == MainTab.groupsTab) groupViewPresenter.refreshList();
        // getList(2) is the member list last fetched. When its id matches presencePending, the
        // request from showGroupPresence is done: the flag resets, dialog 0 closes and the
        // presence fragment opens. For example, pending 12 opens on list 12 but not on list 9.
        List members = getList(2);
        if (members instanceof GroupMemberList && ((GroupMemberList) members).id == presencePending) {
            presencePending = -1;
            removeDialog(0); // "fetching group member presence"
            showFragment(fragmentHelper.groupPresenceFragment, MainTab.membersTab);
        } else if (rightViewState == MainTab.membersTab) {
            // A later member update while the presence fragment shows just refreshes it.
            fragmentHelper.groupPresenceFragment.onListUpdate();
        }
    }

    public void refreshMessagesView() {
        if (currentTab == MainTab.messagesTab) messageListPresenter.refreshList();
    }

    public void finishListUpdate() {
        handleNoListItems();
    }

    public void handleNoListItems() {
        ListAdapter a = listView.getAdapter();
        // The map tab never shows the empty text. Any other tab shows it when there is no adapter
        // or it has zero rows.
        boolean empty = currentTab != MainTab.mapTab && (a == null || a.getCount() == 0);
        noContactsView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    public void updateParticipantStates() {
        if (screenState == ScreenState.IN_CALL) inCallViewHandler.refreshList();
    }

    public void updateMessageTabIcon() {
        MessageManager2 mm = getSettings();
        boolean unread = mm != null && mm.getUnreadCount() > 0;
        // The messages entry is found by its ordinal, so this must run after setupTabs. A single
        // unread message is enough to switch to the unread icon.
        drawerController.setNavigationItemIcon(MainTab.messagesTab.getOrdinal(),
                unread ? MainTab.unreadTabIconDrawerRes : MainTab.messagesTab.getDrawerIconRes());
    }

    public void updateDialogForState(int code) {
        // Code 0 shows nothing; any other code is shown as a toast.
        if (code != 0) showOperationFailure(code);
    }

    public void onKeyCode(int code) {
        if (code != 0) showOperationFailure(code);
    }

    public void onMessageManagerCreated(MessageManager2 mm) {
        // The controller starts listening to the new manager, then the messages tab reloads.
        if (mm != null) contactListController.registerMessagingListener(mm);
        refreshMessagesView();
    }

    public void onMessageReceived(Message message) {
        updateMessageTabIcon();
        refreshMessagesView();
        // The handler gets the message last, after the icon and list already include it.
        if (activeHandler != null) activeHandler.showMessage(message);
    }

    /** Activation or config update failed: a malformed activation code (the service's own check) or the server's refusal. */
    public void onConfigUpdateFailure() {
        // The code is read from the controller's pendingErrorCode, not passed in. USER_NOT_FOUND
        // gets dialog 1, and anything else gets DialogHelper's provisioning dialog.
        int code = contactListController.pendingErrorCode;
        if (code == com.milalia.eptt.core.common.ErrorCode.CONFIG_UPDATE_FAILURE_USER_NOT_FOUND) {
            showDialog(1);
        } else {
            DialogHelper.showProvisionFailureDialog(this, code);
        }
    }

    public void printAndroidConfig(com.milalia.eptt.core.common.Configuration cfg) {
        Debugger.i("MA", "config: " + cfg);
        setupTabs();
        // mainView has no parent only after another view took the content. In that case it is put
        // back, and switchToTab refills its list.
        if (mainView.getParent() == null) {
            // signed in: the sign-in page gives way to the tabs
            setContentView(mainView);
            switchToTab(currentTab);
        }
    }

    /** The core asks for OAuth sign-in: the sign-in page, asking for the response type the config implies. */
    public void showStatus(String url, String responseType) {
        // The presenter is created once and reused. It stays activeHandler until switchToTab picks
        // a tab handler again, since handlerFor never returns it.
        if (userAuthPresenter == null) userAuthPresenter = new UserAuthPresenter(this);
        activeHandler = userAuthPresenter;
        userAuthPresenter.openAuthPage(url, responseType);
    }

    /** A channel key picked the group: it becomes the checked row and the one PTT calls. */
    public void selectChannel(int index, GroupList.Entry entry) {
        // Sets both the stored group and the PTT target, then refreshes the groups tab and any
        // pending presence screen.
        setLastSelectedGroup(entry);
        setDefaultCallee(entry);
        refreshGroupsView();
    }

    public void announceBluetoothHeadset(boolean mono) {
        showToast(this, getString(mono ? ResStrings.earpiece : ResStrings.speaker));
    }

    // ---------------------------------------------------------------- calls and PTT

    /**
     * The talk button went down: pressed as the PTT key is. In a call the service asks for the floor;
     * otherwise it hands the press back through onPttButtonPress and the tab picks whom to call.
     */
    private void onTalkButtonDown() {
        // The flag and the pressed look are set before the floor request, so the button shows
        // pressed even without a call manager.
        pttPressed = true;
        pttButton.setLocalPressed(true);
        if (getCallManager() != null) getCallManager().acquireFloorControl();
    }

    private void onPttButtonReleased() {
        pttPressed = false;
        pttButton.setLocalPressed(false);
        // Mirrors onTalkButtonDown: the flag and the look reset, then the floor is released.
        if (getCallManager() != null) getCallManager().releaseFloorControl();
    }

    /** Calls the default callee (group or contact); the pressed PTT key then asks for the floor. */
    public boolean onPttButtonPressed() {
        // Returns false when PTT is blocked, the call manager is missing or no callee is set.
        // While a session is busy it starts nothing but still returns true.
        if (isPttBlocked() || getCallManager() == null || defaultCallee == null) return false;
        if (!isSessionBusy()) {
            // A group callee gets a group call; any other entry gets startCallForEntry with 0.
            if (defaultCallee instanceof GroupList.Entry) {
                getCallManager().startGroupCall((GroupList.Entry) defaultCallee, false);
            } else {
                getCallManager().startCallForEntry(0, defaultCallee);
            }
        }
        return true;
    }

    /** PTT on the groups tab: the selected group becomes the callee. */
    public boolean selectGroup() {
        // The checked row wins. Without one, the last selected group is used, so PTT repeats the
        // last group's call.
        GroupList.Entry g = ListHelper2.getSelectedGroup(listView);
        if (g == null) g = lastSelectedGroup;
        if (g == null) return false;
        setLastSelectedGroup(g);
        setDefaultCallee(g);
        return onPttButtonPressed();
    }

    /** The service reports a PTT press outside a call: the shown tab picks the target and calls it. */
    public void onPttButtonPress() {
        pttButton.setLocalPressed(true);
        // Ignored while a session is busy. Otherwise the shown tab's handler decides what to call,
        // and the button still shows pressed.
        if (activeHandler != null && !isSessionBusy()) {
            activeHandler.onPttButtonPressed();
        }
    }

    public void onPttButtonRelease() {
        pttButton.setLocalPressed(false);
    }

    public boolean selectPendingTarget() {
        return defaultCallee != null && onPttButtonPressed();
    }

    public boolean isPttBlocked() {
        // Listen-only mode or a blocked contact callee blocks PTT. A group callee is never blocked
        // through isCallBlocked.
        return pttListenOnly || isCallBlocked();
    }

    public void setPttListenOnly(boolean listenOnly) {
        pttListenOnly = listenOnly;
        pttButton.setListenOnly(listenOnly);
    }

    public boolean isListenOnlyGroup() {
        return lastSelectedGroup != null && lastSelectedGroup.listenOnly;
    }

    public void updatePttSoftKey(boolean inCall, boolean listenOnly) {
        pttButton.setInCall(inCall);
        pttButton.setListenOnly(listenOnly);
        pttButton.updateText();
    }

    public void updateTalkButton(TypedCallHistEntry entry) {
        lastSelectedRecent = entry;
        // The button is pressable when a recent call is selected or a session is busy.
        pttButton.setPressable(entry != null || isSessionBusy());
        pttButton.updateText();
    }

    public void onFloorGranted() {
        // Floor state 1 here; 0 when idle or revoked; 2 from updateTalker while someone leads.
        pttButton.setFloorState(1);
        if (talkerView != null) talkerView.setText(getString(R.string.floor_granted));
    }

    public void onFloorIdle() {
        pttButton.setFloorState(0);
        if (talkerView != null) talkerView.setText("");
    }

    /** A denied press: the line and button show who still talks, if anyone. */
    public void onFloorReleased() {
        GroupItem call = getCurrentCallSession();
        // With no call or no leader, updateTalker gets null and clears both the button and the
        // talker line.
        updateTalker(call != null ? call.getLeader() : null, false);
    }

    public void onFloorRevoked() {
        pttButton.setFloorState(0);
        showToast(this, getString(ResStrings.floorTaken));
    }

    public void updateTalker(Participant leader, boolean override) {
        pttButton.setFloorState(leader != null ? 2 : 0);
        // The talker line shows the leader's name, or nothing when there is no leader or no name.
        if (talkerView != null) talkerView.setText(leader != null && leader.name != null ? leader.name : "");
    }

    public void callStarted(GroupItem call) {
        callInProgress = true;
        // determineView(false) switches to the in-call view only if the screen was not already in
        // that state.
        inCallViewHandler.startCall(call);
        determineView(false);
    }

    public void setCallMode(int mode) {
        callMode = mode;
    }

    public void endCall() {
        GroupItem call = getCurrentCallSession();
        if (call != null) call.sendSignal(2);
    }

    public void callEnded(int reason) {
        endReason = reason;
        onCallEnded(false);
    }

    public void onCallEnded(boolean restore) {
        // Resets in a fixed order: the in-call view, dialog 14, the screen state, the map with the
        // stored reason, the floor display, and finally switchToTab, so currentTab's handler
        // replaces the in-call one.
        callInProgress = false;
        inCallViewHandler.endCall();
        removeDialog(14); // incoming call
        screenState = ScreenState.CONTACT_LIST;
        // endReason is passed as it was last set, or -1 after resetAfterCancel.
        mapViewHandler.onEndCall(endReason);
        onFloorIdle();
        pttButton.setInCall(false);
        switchToTab(currentTab);
    }

    public void callCanceled(int reason) {
        endReason = reason;
        onCallEnded(false);
        showDialog(2); // the reason, in DialogHelper's words
    }

    public void resetCallState(boolean restore) {
        onCallEnded(restore);
    }

    public void resetAfterCancel() {
        endReason = -1;
        callInProgress = false;
    }

    public void resetAfterPause() {
        paused = false;
    }

    public boolean isCallInProgress() {
        // Either the flag or a busy session in the base class is enough to count as in progress.
        return callInProgress || isSessionBusy();
    }

    public void setCallInProgress(boolean inProgress) {
        callInProgress = inProgress;
    }

    public boolean isInCallMode() {
        return screenState == ScreenState.IN_CALL;
    }

    public boolean isCallMuted() {
        return isMuted();
    }

    public boolean isUiStateActive() {
        // True only while in call state and not paused.
        return screenState == ScreenState.IN_CALL && !paused;
    }

    public boolean isCallBlocked() {
        return defaultCallee instanceof ContactList.Entry && ((ContactList.Entry) defaultCallee).isBlocked();
    }

    public boolean isCallRestricted() {
        com.milalia.eptt.core.common.Configuration c = getConfiguration();
        // Restricted when the config's disableSoftPtt is set and isSoftPttForced is false, which
        // it always is here.
        return c != null && c.disableSoftPtt.use && !isSoftPttForced();
    }

    public boolean isBlockCallsAllowed() {
        return defaultCallee instanceof ContactList.Entry;
    }

    public void blockCalls(List.Entry entry) {
        if (entry != null && bound) {
            // Sends one DND state with the block flag flipped from the entry's current one, so a
            // blocked entry is unblocked and the reverse. Nothing happens before binding.
            service.setDndStates(new DndState[]{new DndState(entry, !entry.isBlocked())});
        }
    }

    public boolean isEmergencyActive() {
        return getCallManager() != null && getCallManager().isEmergencyCallActive();
    }

    public boolean isEmergencyCallActive() {
        return isEmergencyActive();
    }

    public void acknowledgeEmergencyMode(boolean ack) {
        emergencyAcknowledged = ack;
        // The flag is stored either way, but only an acknowledgment reaches the call manager.
        if (ack && getCallManager() != null) getCallManager().acknowledgeEmergency();
    }

    public void escalateToEmergency() {
        showDialog(23);
    }

    public void dismissEmergencyDialogs() {
        // Removes the three dialogs the emergency paths open: 23 from escalateToEmergency, 58
        // during recording, 59 for the burst.
        removeDialog(23);
        removeDialog(58);
        removeDialog(59);
    }

    public void startEmergencySound() {
        showToast(this, getString(ResStrings.emergency));
    }

    public void onEmergencyRecordStarted() {
        showDialog(58);
    }

    public void onEmergencyRecordComplete() {
        removeDialog(58);
    }

    public void showEmergencyBurstDialog() {
        showDialog(59);
    }

    public long getEmergencyCancelDelay() {
        // A fixed value, with nothing in this class that changes it.
        return 3000L;
    }

    public int getCallEndReason() {
        return endReason;
    }

    public void setEndReason(int reason) {
        endReason = reason;
    }

    public void updateCallEndInfo() {
        Debugger.i("MA", "updateCallEndInfo: " + endReason);
    }

    public boolean isMobileOriginated() {
        return contactListController.isMobileOriginated();
    }

    public GroupList.Entry getCallPartnerEntry() {
        // Only a group entry is returned; a contact entry gives null.
        return getCurrentEntry() instanceof GroupList.Entry ? (GroupList.Entry) getCurrentEntry() : null;
    }

    public int getChannel() {
        // The last selected group's id, or -1 when there is none.
        return lastSelectedGroup != null ? lastSelectedGroup.id : -1;
    }

    public void setDefaultCallee(List.Entry entry) {
        // A null entry clears the callee without touching the active talkgroup. The button goes
        // listen-only only for a listen-only group; the pttListenOnly field itself is left as it
        // is.
        defaultCallee = entry;
        if (entry != null) setActiveTalkgroup(entry);
        updatePttSoftKey(isSessionBusy(), entry instanceof GroupList.Entry && ((GroupList.Entry) entry).listenOnly);
    }

    public void clearDefaultCallee() {
        defaultCallee = null;
    }

    public void setLastCalledContact(ContactList.Entry entry) {
        lastCalledContact = entry;
    }

    public void setLastCalledContacts(ContactList.Entry[] entries) {
        lastCalledContacts = entries;
    }

    public void sendMessageToLastCalled() {
        ArrayList<MessageReceiver> r = new ArrayList<>();
        // The multi-contact list wins over the single contact. With neither, the compose screen
        // opens with no receivers.
        if (lastCalledContacts != null) {
            for (ContactList.Entry e : lastCalledContacts) r.add(new MessageReceiver(e.id, e.username));
        } else if (lastCalledContact != null) {
            r.add(new MessageReceiver(lastCalledContact.id, lastCalledContact.username));
        }
        composeToContacts(0, r.toArray(new MessageReceiver[0]));
    }

    public boolean isSoftPttForced() {
        return false;
    }

    public boolean isSpeakerLocked() {
        return false;
    }

    public boolean needsAudioRoute() {
        return isSessionBusy();
    }

    public boolean isFeatureAvailable(int feature) {
        return isUserOnline(feature);
    }

    public boolean hasFeature(int feature) {
        return isUserOnline(feature);
    }

    /** The config's app switcher, "label:package[:activity]": the "Switch app" tab opens that app. */
    public boolean isAppSwitcherEnabled() {
        com.milalia.eptt.core.common.Configuration c = getConfiguration();
        // Needs a config with an app switcher whose setting passes
        // AppLauncherSetting.isValidSetting.
        return c != null && c.appSwitcher != null && AppLauncherSetting.isValidSetting(c.appSwitcher.use);
    }

    public boolean isMessagingEnabled() {
        return getSettings() != null;
    }

    public boolean isStatusTextVisible() {
        return talkerView != null && talkerView.getVisibility() == View.VISIBLE;
    }

    public boolean isBackgroundCallNotifications() {
        return inBackground;
    }

    public void acquireWakeLock(boolean acquire) {
        // Acquires only when shouldUseWakeLock allows. The lock is created once as
        // SCREEN_DIM_WAKE_LOCK and held with a timeout of 10 * 60 * 1000 ms, ten minutes, so it
        // lapses even if no release comes. A false argument, or a refused acquire, releases a held
        // lock.
        if (acquire && shouldUseWakeLock()) {
            if (wakeLock == null) {
                wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "eptt:main");
            }
            // Wake locks count acquires by default, so the isHeld check keeps a second acquire
            // from needing a second release.
            if (!wakeLock.isHeld()) wakeLock.acquire(10 * 60 * 1000L);
        } else if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public void stopServiceUpdates() {
        // Turns the service's location off only if bound and a location provider exists.
        if (bound && service.getLocationProvider() != null) service.setLocationEnabled(false);
    }

    // ---------------------------------------------------------------- map tab (the maps layer sets mapController)

    public MapController getMapController() {
        return mapController;
    }

    public Object getMapTarget() {
        // The picked map target, else the PTT callee. After "show on map" on group G the map shows
        // G; once the map tab is left, it falls back to defaultCallee.
        return mapTarget != null ? mapTarget : defaultCallee;
    }

    public boolean isMapLoaded() {
        return mapLoaded;
    }

    public boolean isMapShown() {
        return currentTab == MainTab.mapTab;
    }

    public void initMapWrapperIfNeeded() {
        Debugger.i("MA", "initMapWrapperIfNeeded: " + mapController);
        // Builds the wrapper only once. Later calls, such as the one each onServiceBound posts,
        // only log.
        if (mapController == null) {
            com.milalia.eptt.core.common.Configuration cfg = getConfiguration();
            mapController = new MapViewWrapper2(this, cfg != null ? cfg.customTileUrl : null);
            mapController.setCallback(this);
            // The contact menu hands on the chosen row as the item's z index.
            mapController.addObserver((o, item) -> onContactMenuAction((ClusterItem) item));
            // The device location provider is handed over only when the service is bound and has
            // one.
            if (bound && service.getLocationProvider() != null) mapController.setRealLocation(service.getLocationProvider());
            Fragment map = (Fragment) MapViewWrapper2.createMapFragment();
            // commitAllowingStateLoss lets the map fragment go in even after the activity saved
            // its state. That transaction is then lost if the activity is recreated.
            getSupportFragmentManager().beginTransaction().replace(ViewIds.leftViewMapLayout, map).commitAllowingStateLoss();
            // initMapFragment gets the very fragment just committed to the map layout.
            mapController.initMapFragment(map);
        }
    }

    public void resumeMapFragment() {
        if (mapController != null) mapController.setActive(true);
    }

    public void removeMapFragment() {
        if (mapController != null) mapController.releaseResources();
    }

    /** The clustering threshold item: nearby pins cluster up to the zoom the map shows now. */
    public void saveMapZoom() {
        if (mapController != null) mapController.setClusteringThresholdZoom(mapController.getZoom());
    }

    public void setWaitingForMap(boolean waiting) {
        waitingForMap = waiting;
    }

    public boolean isTalkerShown() {
        return talkerShown;
    }

    public void setTalkerShown(boolean shown) {
        talkerShown = shown;
    }

    public boolean isLocationPending() {
        return locationPending;
    }

    /** Asks the service for the locations of the call's participants, the map's group or the contacts. */
    public void fetchLocationData(boolean force) {
        GroupCallDispatcher locations = getGroupCallDispatcher();
        // Stays pending until the service and the map are there; the map tab asks again on resume.
        locationPending = locations == null || mapController == null;
        if (locationPending) return;
        Object target = getMapTarget();
        GroupItem call = getCurrentCallSession();
        // The map's group is set to the target group, or cleared, before any request.
        mapController.setGroup(target instanceof GroupList.Entry ? (GroupList.Entry) target : null);
        // Choice order: a running call's participants, then a group target (picked or the default
        // callee), then a contact picked by "show on map", then every contact in the list. A
        // contact default callee never selects one contact; only mapTarget does.
        if (isInCallMode() && call != null) {
            locations.addParticipants(call.getParticipants());
        } else if (target instanceof GroupList.Entry) {
            locations.addGroup((GroupList.Entry) target);
        } else if (mapTarget instanceof ContactList.Entry) { // "Show on map" on a contact: its pin
            locations.addContacts(new ContactList.Entry[] {(ContactList.Entry) mapTarget});
        } else {
            ContactList contacts = (ContactList) getList(0);
            if (contacts != null) {
                // Arrays.copyOf with ContactList.Entry[].class builds a contact-typed array from
                // the list's entries.
                locations.addContacts(Arrays.copyOf(contacts.entries, contacts.entries.length, ContactList.Entry[].class));
            }
        }
    }

    public void refreshPresence(boolean force) {
        // Re-sends the last selected group as the active talkgroup; nothing happens before binding
        // or without a group.
        if (bound && lastSelectedGroup != null) service.setActiveTalkgroup(lastSelectedGroup);
    }

    public void showContactsOnMap() {
        fetchLocationData(false);
    }

    /** Puts the fetched locations on the map: call participants, contacts, or users the lists don't hold. */
    public void populateMap(NamedLocationInfo[] locations) {
        // Pending is cleared first, even when the map or the locations are missing.
        locationPending = false;
        if (mapController == null || locations == null) return;
        // The old pins go before the new set is added.
        mapController.clearOverlays();
        ContactList contacts = (ContactList) getList(0);
        GroupItem call = isInCallMode() ? getCurrentCallSession() : null;
        for (NamedLocationInfo info : locations) {
            Participant p = null;
            // Each location is matched to a call participant by user id, the last match winning;
            // outside a call there are none. It is then matched to a contact by uid. A participant
            // beats a contact, and a user in neither gets an unknown pin; user 42 in both gets a
            // participant pin.
            for (Participant q : call != null && call.getParticipants() != null ? call.getParticipants() : new Participant[0]) {
                if (q != null && q.userId == info.userId) p = q;
            }
            ContactList.Entry entry = contacts != null ? contacts.getEntryByUid(info.userId) : null;
            if (p != null) {
                mapController.addParticipantPin(new ParticipantLocationInfo(p, info, false), 1);
            } else if (entry != null) {
                // Also passes whether another contact shares this contact's username.
                mapController.addContactPin(new ContactLocationInfo(entry, info, contacts.hasDuplicateUsername(entry)),
                        entry.getPresence());
            } else {
                mapController.addUnknownPin(new GenericLocationInfo(info.userId, info.username, info), 1);
            }
        }
        mapController.populateMarkers(); // the pins went in by addItem alone: re-cluster them
        // Zooms for a single contact when mapTarget is a contact.
        mapController.animateAndZoom(mapTarget instanceof ContactList.Entry);
    }

    /** The floor holder's location: its pin is marked and the map moves to it. */
    public void onLocationUpdate(Participant p, LocationInfo info) {
        locationPending = false;
        // Places the participant's pin only when a location came with it.
        if (mapController != null && info != null) mapController.addParticipantLocation(p, 1, info, true);
    }

    // ---------------------------------------------------------------- the map's callbacks (MapViewWrapper2.MapCallback)

    public int getContactDialogId() {
        // Fixed dialog ids for the map. onCreateDialog asks DialogHelper first and mapController
        // only if that returns null.
        return 44;
    }

    public int getClusterDialogId() {
        return 45;
    }

    public int getCustomDialogId() {
        return 46;
    }

    public int getErrorDialogId() {
        return 47;
    }

    public void showFreshDialog(int id) {
        // Removing first makes showDialog create the dialog again instead of reusing the cached
        // one, so its content is rebuilt.
        removeDialog(id);
        showDialog(id);
    }

    public String getStatusText() {
        return getString(ResStrings.presence);
    }

    public android.app.Activity getActivity() {
        return this;
    }

    public boolean canMessage(int groupId, int userId) {
        // The ids are not looked at: any group and user can be messaged once messaging is enabled.
        return isMessagingEnabled();
    }

    public void onClusterMenuAction(Collection<ClusterItem> overlays, double lat, double lon, int action) {
        // Action 0 declusters and 2 hides every item. The send-message and navigate rows are
        // compared with the wrapper's index constants.
        if (action == 0) {
            mapController.declusterOverlays(overlays);
        } else if (action == 2) {
            for (ClusterItem item : new ArrayList<>(overlays)) mapController.hideOverlayFromView(item);
        } else if (action == MapViewWrapper2.clusterSendMessageIndex) {
            ArrayList<MessageReceiver> to = new ArrayList<>();
            for (ClusterItem item : overlays) {
                // Only contact markers holding an entry become receivers; other items are skipped,
                // so the list may end up empty.
                if (item instanceof ContactMarker && ((ContactMarker) item).entry != null) {
                    to.add(new MessageReceiver(((ContactMarker) item).entry.id, ((ContactMarker) item).entry.username));
                }
            }
            composeToContacts(0, to.toArray(new MessageReceiver[0]));
        } else if (action == MapViewWrapper2.clusterNavigateIndex) {
            navigateTo(lat, lon);
        }
    }

    private void onContactMenuAction(ClusterItem item) {
        // The menu row arrives as the item's z index, as the observer in initMapWrapperIfNeeded
        // passes it. Row 0 opens contact info and row 1 hides the pin; the send and navigate rows
        // use the wrapper's constants.
        int row = item.getZIndex();
        ContactList.Entry contact = item instanceof ContactMarker ? ((ContactMarker) item).entry : null;
        if (row == 0 && contact != null) {
            new ContactInfoDialog(this, contact).show();
        } else if (row == 1) {
            mapController.hideOverlayFromView(item);
        } else if (row == MapViewWrapper2.contactSendMessageIndex && contact != null) {
            composeToContacts(0, new MessageReceiver[] {new MessageReceiver(contact.id, contact.username)});
        } else if (row == MapViewWrapper2.contactNavigateIndex) {
            navigateTo(item.getPosition().latitude, item.getPosition().longitude);
        }
    }

    private void navigateTo(double lat, double lon) {
        // A geo URI carrying the point as both location and query, e.g. geo:1.5,2.5?q=1.5,2.5.
        startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon)));
    }

    public int getErrorCode() {
        return getErrorDialogId();
    }

    public boolean shouldStartLocation() {
        return isMapShown();
    }

    public boolean isLocationAvailable() {
        return LocationChecker.isLocationAvailable(this);
    }

    public void setReady(boolean loaded) {
        mapLoaded = loaded;
    }

    public void onCameraChanged() {
    }

    public GroupDelegate getGroupDelegate() {
        return groupDelegate;
    }

    // ---------------------------------------------------------------- messages

    public void showMessage(Message message) {
        // Set before the fragment appears, so getCurrentMessage already returns it.
        currentMessage = message;
        showFragment(fragmentHelper.viewMessageFragment, MainTab.messagesTab);
        getSupportFragmentManager().executePendingTransactions(); // added before the handler adds it again
        mainFragmentHandler.showMessage(message);
    }

    private void showSendMessage() {
        showFragment(fragmentHelper.sendMessageFragment, MainTab.sendMessageTab);
    }

    public void replyTo(int mode, MessageReceiver[] receivers) {
        composeToContacts(mode, receivers);
    }

    public void replyToGroup(int mode, int gid, String group, int uid, String name) {
        composeToGroup(mode, gid, group, uid, name);
    }

    @Override
    public void composeToContacts(int mode, MessageReceiver[] receivers) {
        // A fresh draft replaces any older one. The pending intent is dropped so the compose
        // fragment works from this draft rather than a SEND_MSG intent.
        Message m = new Message();
        m.receiverContacts = receivers;
        draftMessage = m;
        pendingIntent = null;
        showSendMessage();
    }

    @Override
    public void composeToGroup(int mode, int gid, String group, int uid, String name) {
        Message m = new Message();
        // The group's id and name go into the draft; the contacts line below decides whether a
        // person is named too.
        m.receiverGid = gid;
        m.receiverGroup = group;
        // a reply names the sender; a new message to the group names no one
        m.receiverContacts = name != null ? new MessageReceiver[]{new MessageReceiver(uid, name)} : null;
        draftMessage = m;
        pendingIntent = null;
        showSendMessage();
    }

    public void goBackFromSendMessage() {
        // Closes the fragment side without a reload, then reshows the current tab, which refills
        // the list anyway.
        closeView(false);
        switchToTab(currentTab);
    }

    public void resetComposeState() {
        // Clears all three compose inputs, so the next compose starts empty unless an intent or
        // draft supplies one.
        draftMessage = null;
        savedComposeBundle = null;
        pendingIntent = null;
    }

    @Override
    public Message getDraftMessage() {
        return draftMessage;
    }

    @Override
    public Intent getPendingIntent() {
        return pendingIntent;
    }

    @Override
    public void saveComposeContext(Bundle args) {
        savedComposeBundle = args;
    }

    @Override
    public Bundle getSavedComposeBundle() {
        return savedComposeBundle;
    }

    public boolean isSaveNeeded() {
        // True while a compose bundle is saved, whether from an intent or saveComposeContext.
        return savedComposeBundle != null;
    }

    public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        locationErrorDialog.onActivityResult(requestCode, resultCode, data);
    }

    /** The messages tab reports the selected row here. */
    public void queueMessage(MessageMetaData selected) {
        lastMessage = selected;
    }

    @Override
    public void queueMessage(Message msg) {
        if (getSettings() != null) getSettings().sendMessage(msg);
    }

    @Override
    public void showMessage(int messageId) {
        showToast(this, getString(messageId));
    }

    @Override
    public void deleteMessage(int mid) {
        // Status 2 is written through the message manager, then the messages tab reloads.
        setMessageStatus(mid, 2);
        refreshMessagesView();
    }

    public void setMessageStatus(int mid, int status) {
        if (getSettings() != null) getSettings().updateStatus(mid, status);
    }

    public MessageManager2 getMessageManager() {
        return getSettings();
    }

    public void markAllAsRead() {
        MessageManager2 mm = getSettings();
        if (mm == null) return;
        // Walks the manager's messages by position and moves status 0 to 1. The icon update
        // afterwards shows read once getUnreadCount reports none.
        for (int i = 0; i < mm.getMessageCount(); i++) {
            MessageMetaData m = mm.getMessageByPosition(i);
            if (m != null && m.status == 0) mm.updateStatus(m.mid, 1);
        }
        updateMessageTabIcon();
    }

    public void enableSwipeContainer(boolean enable) {
        listView.setEnabled(true);
    }

    public void showMessagingResult(int type, int id, int code) {
        // Code 0 shows nothing; other codes map to a text through ListHelper2.
        if (code != 0) showToast(this, getString(ListHelper2.getMsgResultStringId(code)));
    }

    @Override
    public Message getCurrentMessage() {
        return currentMessage;
    }

    @Override
    public boolean hasCurrentMessage() {
        return currentMessage != null;
    }

    @Override
    public boolean isServiceReady() {
        return bound;
    }

    @Override
    public String getServerName() {
        return getSdkVersion();
    }

    @Override
    public void showToast(int resId) {
        showToast(this, resId);
    }

    @Override
    public void onFragmentResumed(Fragment fragment) {
        mainFragmentHandler.onFragmentResumed(fragment);
    }

    @Override
    public void onMessageDone(boolean shouldFinish) {
        // closeView(true) also reloads the list after the fragment closes.
        currentMessage = null;
        closeView(true);
    }

    @Override
    public void onPermissionsDenied(int requestCode, String[] permissions, int[] grantResults) {
        showPermissionDenied(requestCode, permissions, grantResults);
    }

    @Override
    public List getList(int type) {
        return super.getList(type);
    }

    public com.milalia.eptt.core.common.Configuration getAppConfiguration() {
        return getConfiguration();
    }

    @Override
    public com.milalia.eptt.core.common.Configuration getConfiguration() {
        return super.getConfiguration();
    }

    // ---------------------------------------------------------------- fragments

    @Override
    public void onFragmentAttached(Fragment fragment) {
        Debugger.i("MA", "onFragmentAttached: " + fragment);
    }

    @Override
    public void onFragmentDetached(Fragment fragment) {
        mainFragmentHandler.onFragmentFinished(fragment);
    }

    @Override
    public void onFragmentSelected(Fragment f) {
        rightViewState = MainTab.recentsTab;
    }

    @Override
    public String getVersionName() {
        // Any failure of the package lookup yields an empty string.
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public void showGroupPresence(GroupList.Entry group) {
        // The group also becomes lastSelectedGroup, so getChannel and selectGroup fall back to it.
        setLastSelectedGroup(group);
        // the fragment reads the member list as it starts: the groups tab asked the service for it,
        // shown once it arrives
        presencePending = group.id;
    }

    @Override
    public void getDepartmentName(GroupList.Entry e) {
        getGroupDepartmentName(e);
    }

    @Override
    public void removeMembers(GroupList.Entry groupEntry, GroupMemberList.Entry[] members) {
        if (getListManager() != null) getListManager().deleteGroupMembers(groupEntry, members);
    }

    @Override
    public void startMemberAlertCall(GroupMemberList.Entry member) {
        // The member is matched to a contact by id, then username. Members missing from the
        // contact list get no call.
        ContactList.Entry c = findContact(member.id, member.username);
        if (c != null && getCallManager() != null) getCallManager().startCallForEntry(1, c);
    }

    // ---------------------------------------------------------------- recordings

    /** Whether the call player finds talk bursts recorded for the call (the list's rows carry no participants). */
    public boolean hasRecordedTalkBursts(TypedCallHistEntry entry) {
        // True only when bound, with an entry, and the player finds bursts for it.
        return entry != null && getCallPlayer() != null && getCallPlayer().getRecordedTalkBursts(entry) != null;
    }

    public void playRecording(TypedCallHistEntry entry) {
        // Stored first, so the recording fragment can read it through getCallInfo.
        currentRecording = entry;
        if (hasRightView()) {
            showFragment(fragmentHelper.recordingFragment, MainTab.recentsTab);
        } else if (entry != null) {
            // without a right view the recording plays on its own screen
            startActivity(new Intent(this, RecordingActivity.class).putExtra(RecordingActivity.CALL, entry.timestamp));
        }
    }

    public void deleteRecentCall(TypedCallHistEntry entry) {
        // Removed through the service API when present; the list reloads either way.
        if (getServiceApi() != null && entry != null) getServiceApi().removeConversationById(entry.id);
        refreshViews(false);
    }

    public TypedCallHistEntry getActiveConversation() {
        return getServiceApi() != null ? getServiceApi().getActiveConversation() : null;
    }

    @Override
    public TypedCallHistEntry getCallInfo() {
        return currentRecording;
    }

    @Override
    public boolean isBound() {
        return bound;
    }

    @Override
    public TaskScheduler getTimer() {
        // Null before binding, as getCallPlayer is.
        return bound ? service.getTaskScheduler() : null;
    }

    @Override
    public CoreServiceBinder getCallService() {
        return service;
    }

    @Override
    public Object getRecordingState() {
        return recordingState;
    }

    @Override
    public void onStateChanged(MessageState state) {
        recordingState = state;
    }

    @Override
    public AudioController getAudioController() {
        return getVoice();
    }

    @Override
    public boolean isFragmentVisible() {
        // isFragmentVisible is true exactly while rightViewState is recentsTab.
        return rightViewState == MainTab.recentsTab;
    }

    @Override
    public RecordedCallPlayer getCallPlayer() {
        return bound ? service.getRecordedCallPlayer() : null;
    }

    @Override
    public void onPlaybackStarted(RecordedTalkBurst t, int duration, int offset) {
        // Playback holds a wake lock. Errors, pauses and completion release it, and so does
        // onPause.
        acquireWakeLock(true);
    }

    @Override
    public void onPlaybackError(RecordedTalkBurst t, com.milalia.eptt.jcommon.recording.RecordedCallPlayerInterface.Listener.Error errorCode, String data) {
        acquireWakeLock(false);
        showActionFailed();
    }

    @Override
    public void onPlaybackPaused(RecordedTalkBurst t) {
        acquireWakeLock(false);
    }

    @Override
    public void onPlaybackComplete(RecordedTalkBurst t) {
        acquireWakeLock(false);
    }

    @Override
    public void onSkipForward() {
    }

    @Override
    public void onSkipBackward() {
    }

    @Override
    public void onPlaybackProgress(RecordedTalkBurst t, int total, int speaker) {
    }

    // ---------------------------------------------------------------- dialogs, errors, app state

    @Override
    public int getDialogId() {
        return 70;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Dialog 70, from getDialogId, goes to the location error dialog. Others go to
        // DialogHelper, then to the map wrapper if that gives null, then to super.
        Dialog d = id == getDialogId() ? locationErrorDialog.onCreateDialog(id) : DialogHelper.createDialog(this, id);
        if (d == null && mapController != null) d = mapController.createDialogById(id);
        return d != null ? d : super.onCreateDialog(id);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        dialog.create(); // created before it is prepared, as the platform's showDialog has it (a no-op there)
        DialogHelper.updateDialogMessage(this, id, dialog);
    }

    public void clearDialogs(boolean all) {
        // Removes ids 0 to 59, keeping 26 unless all is set. Higher ids such as 70 are never
        // removed here.
        for (int id = 0; id < 60; id++) {
            if (all || id != 26) removeDialog(id);
        }
    }

    public void dismissPendingDialog() {
        removeDialog(14);
    }

    public void showFailure(String text) {
        showToast(this, text);
    }

    /** The service's error 29 (dialog 13 tells it). */
    public void showErrorDialog() {
        showDialog(13);
    }

    public void showOperationFailure(int code) {
        // getResultStringId takes no code, so it depends on the handleResultCode call before it.
        ListHelper2.handleResultCode(code);
        showToast(this, getString(ListHelper2.getResultStringId()));
    }

    public void showServerTooOld() {
        showDialog(33);
    }

    /** Feature 0 (messaging) came or went: the messages tab follows. */
    public void showFeatureZero() {
        refreshMessagesView();
    }

    public void handleAuthFailure(int code) {
        // Code 2 gives dialog 8; any other code gives 11.
        showDialog(code == 2 ? 8 : 11);
    }

    public void showEmailSupportFailure(String details) {
        showToast(this, getString(ResStrings.actionFailed) + (details != null ? " " + details : ""));
    }

    public void onEmailSupportDone() {
        showToast(this, getString(ResStrings.ok));
    }

    public void openEmailSupport() {
        startActivity(new Intent(this, EmailSupportActivity.class));
    }

    public void showToast(MainActivity activity, String text) {
        super.showToast(activity, text);
    }

    public String formatNumber(String number, String countryCode) {
        if (number == null) return "";
        // Returns empty for null. A country code is prefixed with "+" and a space, so "1" and
        // "5550100" give "+1 5550100". A null or empty code leaves the number as it is.
        return countryCode != null && countryCode.length() > 0 ? "+" + countryCode + " " + number : number;
    }

    public void setSearchActive(boolean active) {
        searchActive = active;
    }

    public void acknowledgeNotificationsDisabled() {
        NotificationSettings.open(this, null);
    }

    public Notifications getAlertNotifier() {
        return notifications;
    }

    public Notifications getMessageNotifier() {
        return notifications;
    }

    private void cancelNotifications() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has shown.
        if (nm != null) nm.cancelAll();
    }

    public String getProvisionDetails() {
        return getUsername() + " / " + getShortSerial();
    }

    public DialogInterface.OnClickListener getReactivateOkListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startProvisionActivity();
            }
        };
    }

    public void handleProvisionFailure() {
        startProvisionActivity();
    }

    /** The activation screen (manifest meta-data provisionActivity); without one the app closes. */
    public void startProvisionActivity() {
        try {
            // The class name comes from the application's provisionActivity meta-data. A missing
            // entry or any failure falls through to quit(false), which finishes without stopping
            // the service.
            android.content.pm.ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(),
                    android.content.pm.PackageManager.GET_META_DATA);
            String cls = ai.metaData != null ? ai.metaData.getString("provisionActivity") : null;
            if (cls != null) {
                startActivity(new Intent().setClassName(this, cls));
                return;
            }
        } catch (Exception e) {
            Debugger.w("MA", "startProvisionActivity: " + e);
        }
        quit(false);
    }

    public void resetDevice() {
        if (bound) service.resetAll();
    }

    /** The consent view's choice: accepted, the lists show; declined, dialog 66 tells it and quits. */
    public void setPiiConsent(boolean consent) {
        ConsentPreferences prefs = new ConsentPreferences(this);
        // The choice is stored either way. Declining keeps the consent view and shows the consent
        // dialog. Accepting puts the main layout back, and switchToTab picks a tab handler now
        // that consentPresenter is null.
        prefs.setPiiConsented(consent);
        if (!consent) {
            prefs.showConsentDialog();
        } else if (consentPresenter != null) {
            consentPresenter = null;
            setContentView(mainContent);
            mainContent.setVisibility(View.VISIBLE);
            switchToTab(currentTab);
        }
    }

    public void quit(boolean stopService) {
        // With stopService set, the binding is dropped before the service is stopped, since a
        // bound service stays alive. Without it, only this screen finishes.
        if (stopService) {
            if (bound) {
                unbindService(serviceConnection);
                bound = false;
            }
            stopService(new Intent(this, CoreService.class));
        }
        finish();
    }

    @Override
    public void killApp() {
        super.killApp();
    }

    @Override
    public CoreServiceBinder getService() {
        return super.getService();
    }

    @Override
    public boolean isServiceConnected() {
        return super.isServiceConnected();
    }

    @Override
    public com.milalia.eptt.core.common.PlatformInfo getPlatformInfo() {
        return super.getPlatformInfo();
    }

    @Override
    public int getAlertCallRingTime() {
        return super.getAlertCallRingTime();
    }

    @Override
    public boolean getLockPttButton() {
        // The listen-only flag is reported as the button lock.
        return pttListenOnly;
    }

    @Override
    public boolean getAlertPttButton() {
        return false;
    }
}
