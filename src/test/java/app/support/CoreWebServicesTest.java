/*
 * Exercises list download and caching, list management, search, messaging between two users,
 * location reporting and support upload, each over real cores connected to a PttServer on the
 * loopback address. setUp creates alice and bob as mutual contacts who share a group named Team.
 * start builds a Device, which wires its own core, provisions it through
 * CoreManagerTest.startFromStoredConfig and waits for IDLE. Device and Messages turn callbacks
 * into queues, and their await helpers scan those queues against a predicate for up to five
 * seconds. tearDown shuts down every core still listed before stopping the server.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;

import app.client.CallFactory;
import app.client.ClientCore;
import app.client.ContactListListener;
import app.client.LocationListener;
import app.client.MessageHandler;
import app.ptt.network.LocationProvider;
import app.ptt.network.VoiceBuffer;

import com.milalia.eptt.android.common.messagecache.DatabaseFileStore;
import com.milalia.eptt.android.common.messagecache.EcDsaKeyStore;
import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import com.milalia.eptt.android.common.security.KeyStoreHelper;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealPim;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import pttserver.PttServer;
import pttserver.WebServices;

/** Lists, list management, messages, locations and support upload of cores on the PTT server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CoreWebServicesTest {
    private PttServer server;
    /**
     * Server-side web services whose counters, uploads and stored locations the tests read
     * directly.
     */
    private WebServices web;
    private PttServer.Account alice;
    private PttServer.Account bob;
    /**
     * Every core started through start, so tearDown can shut each one down; a test that shuts a
     * core itself removes it here first.
     */
    private final java.util.List<Device> devices = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the device's key store and the key setup CoreService runs at its start (list cache files)
        KeyStoreHelper.init(RuntimeEnvironment.getApplication());
        server = new PttServer(InetAddress.getLoopbackAddress().getHostAddress());
        server.start();
        web = server.getWebServices();
        alice = server.addAccount("alice", "secret");
        bob = server.addAccount("bob", "secret2");
        // Contacts are added in both directions so each user sees the other, and the group holds
        // both users.
        server.addContact(alice, bob);
        server.addContact(bob, alice);
        server.addGroup("Team", alice, bob);
    }

    @After
    public void tearDown() {
        for (Device d : devices) {
            d.core.shutdown();
        }
        server.stop();
    }

    @Test
    public void listsArriveAndAreCachedForTheNextStart() throws Exception {
        Device a = start(alice);
        // awaitList discards lists that don't match, so the group list must arrive after the
        // contact list for the next wait to find it.
        ContactList contacts = (ContactList) a.awaitList(l -> l instanceof ContactList);
        assertEquals("bob", ((ContactList.Entry) contacts.entries[0]).username);
        GroupList groups = (GroupList) a.awaitList(l -> l instanceof GroupList);
        assertEquals("Team", ((GroupList.Entry) groups.entries[0]).name);
        // the cache writes its files on its own thread
        Context app = RuntimeEnvironment.getApplication();
        // File.length is 0 both for a missing file and for an empty one. The loop waits up to five
        // seconds until both cache files hold data, and the extra 200 ms lets remaining work of
        // the first start settle before counting.
        for (long end = System.currentTimeMillis() + 5000; (app.getFileStreamPath("contacts.txt").length() == 0
                || app.getFileStreamPath("groups.txt").length() == 0) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        Thread.sleep(200);

        // Shut down and dropped from devices so tearDown doesn't shut it down a second time.
        a.core.shutdown();
        devices.remove(a);
        int fetched = web.listRequests; // all the first start asked for, late requests too
        Device again = start(alice);
        assertNotNull(again.awaitList(l -> l instanceof ContactList));
        assertNotNull(again.awaitList(l -> l instanceof GroupList));
        // The second start must deliver both lists without a single new list request, so both came
        // from the cached files.
        assertEquals(fetched, web.listRequests);
    }

    @Test
    public void createdGroupAndAddedMemberShowInTheNextLists() throws Exception {
        Device a = start(alice);
        a.awaitList(l -> l instanceof GroupList);
        ContactListListener lm = a.core.getContactListHandler();
        BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
        // Results and errors share one queue, and errors are negated so that a failure can't be
        // read as the 0 the test expects.
        lm.setCallback(new ContactListListener.ListManagementListener() {
            @Override public void onResult(int code) { results.add(code); }
            @Override public void onSearchResults(int total, int page, ListManagementResponse.LmEntry[] entries) { }
            @Override public void error(int e, String s) { results.add(-e); }
        });
        // The group is created with no members. The test then waits for a group list that has
        // grown to two entries, Team and Crew, in either order.
        lm.createMemberGroup("Crew", new ContactList.Entry[0]);
        assertEquals((Integer) 0, results.poll(5, TimeUnit.SECONDS));
        GroupList groups = (GroupList) a.awaitList(l -> l instanceof GroupList && l.entries.length == 2);
        // The order of the two groups isn't fixed, so the entry named Crew is taken from whichever
        // position holds it.
        GroupList.Entry crew = ((GroupList.Entry) groups.entries[0]).getName().equals("Crew")
                ? (GroupList.Entry) groups.entries[0] : (GroupList.Entry) groups.entries[1];
        assertEquals("Crew", crew.getName());

        ContactList.Entry member = new ContactList.Entry();
        member.id = bob.userId;
        member.username = bob.username;
        // Only id and username are filled in for the member being added.
        lm.addContactsToGroup(crew, new ContactList.Entry[] {member});
        assertEquals((Integer) 0, results.poll(5, TimeUnit.SECONDS));
        // The member list for this group's id must reach two entries although only bob was added,
        // with bob at index 1; earlier member lists with fewer entries are skipped.
        GroupMemberList members = (GroupMemberList) a.awaitList(l -> l instanceof GroupMemberList
                && ((GroupMemberList) l).id == crew.id && l.entries.length == 2);
        assertEquals("bob", ((GroupMemberList.Entry) members.entries[1]).username);
    }

    @Test
    public void groupSearchFindsGroupsAndUserSearchUsers() throws Exception {
        Device a = start(alice);
        BlockingQueue<ListManagementResponse.LmEntry[]> found = new LinkedBlockingQueue<>();
        ContactListListener lm = a.core.getContactListHandler();
        lm.setCallback(new ContactListListener.ListManagementListener() {
            @Override public void onResult(int code) { }
            // A null result becomes an empty array because LinkedBlockingQueue rejects null
            // elements; an empty search then fails at index 0 instead of timing out.
            @Override public void onSearchResults(int total, int page, ListManagementResponse.LmEntry[] entries) {
                found.add(entries != null ? entries : new ListManagementResponse.LmEntry[0]);
            }
            @Override public void error(int e, String s) { }
        });
        // The first search, with true and "tea", must return Team; the second, with false and
        // "bo", must return bob's id. Each search waits for its own result before the next starts.
        lm.search(true, "tea", 1);
        assertEquals("Team", found.poll(5, TimeUnit.SECONDS)[0].name);
        lm.search(false, "bo", 1);
        assertEquals(bob.userId, found.poll(5, TimeUnit.SECONDS)[0].id);
    }

    @Test
    public void messageFromAReachesBAndItsDeliveryStatusReturnsToA() throws Exception {
        Device a = start(alice);
        Device b = start(bob);
        // Listeners are attached on both sides before sending, so neither side misses events.
        Messages toA = new Messages(a.core.getMessageHandler());
        Messages toB = new Messages(b.core.getMessageHandler());
        Message m = new Message();
        m.type = 1;
        m.message = "hello bob";
        m.receiverContacts = new MessageReceiver[] {new MessageReceiver(bob.userId, "bob")};
        a.core.getMessageHandler().sendMessage(m);
        // The sender's result carries the new message id, since Messages only queues results of
        // type 2 with status 0.
        int mid = (Integer) toA.await(x -> x instanceof Integer);

        // B first gets a notice of 1 total and 1 unopened, then fetches the list since 0 and must
        // find the same mid at the head of the page.
        assertTrue(toB.await(x -> "notice 1/1".equals(x)) != null);
        b.core.getMessageHandler().getMessageListSince(0, null);
        MessageMetaData[] page = (MessageMetaData[]) toB.await(x -> x instanceof MessageMetaData[]);
        assertEquals(mid, page[0].mid);
        b.core.getMessageHandler().getMessage(mid);
        Message got = (Message) toB.await(x -> x instanceof Message);
        assertEquals("hello bob", got.message);
        assertEquals("alice", got.sender);
        // After b sets status 1, the sender's status lists are read until one shows opened equal
        // to 2; earlier lists with smaller counts are skipped.
        b.core.getMessageHandler().updateStatus(mid, 1);

        // the counts take in the sender
        MessageStatusMetaData[] statuses = (MessageStatusMetaData[]) toA.await(x -> x instanceof MessageStatusMetaData[]
                && ((MessageStatusMetaData[]) x)[0].opened == 2);
        assertEquals(mid, statuses[0].mid);
        assertEquals(2, statuses[0].received);
    }

    @Test
    public void reportedLocationOfBComesBackForAContactLocationRequest() throws Exception {
        assertEquals(4_000_000, contactLocationOfBob().latitude);
    }

    @Test
    public void reportedLocationOfBComesBackOverTheV1LocationService() throws Exception {
        // With these six version numbers set on the web services, the same contact location
        // request must still return bob's username and the longitude he reported.
        web.setVersions(2, 2, 2, 1, 2, 1);
        NamedLocationInfo got = contactLocationOfBob();
        assertEquals("bob", got.username);
        assertEquals(-1_000_000, got.longitude);
    }

    @Test
    public void supportUploadReachesTheServer() throws Exception {
        Device a = start(alice);
        // Seven fixed bytes; the server must store exactly this content.
        byte[] zip = {'P', 'K', 3, 4, 1, 2, 3};
        a.core.sendData(null, zip);
        // The upload is asynchronous, so the loop polls up to five seconds for the first upload.
        // Exactly one must arrive, equal byte for byte to what was sent.
        for (long end = System.currentTimeMillis() + 5000; web.uploads.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(1, web.uploads.size());
        assertTrue(java.util.Arrays.equals(zip, web.uploads.get(0)));
    }

    /** Bob reports his location when the server asks; Alice asks for it as her contact's. */
    private NamedLocationInfo contactLocationOfBob() throws Exception {
        Device a = start(alice);
        Device b = start(bob);
        LocationInfo here = new LocationInfo();
        // Latitude and longitude are flagged valid; these two numbers are the ones the tests check
        // on the way back.
        here.valid = LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE;
        here.latitude = 4_000_000;
        here.longitude = -1_000_000;
        // A dynamic proxy implements the provider: getCurrentLocation returns the fixed location,
        // boolean methods return true, and all other methods return null.
        b.core.setOptions((LocationProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LocationProvider.class}, (p, m, args) -> m.getName().equals("getCurrentLocation") ? here
                        : m.getReturnType() == boolean.class ? true : null));
        // The server asks bob for his location, and the loop then waits up to five seconds until
        // the server holds a reported location for him.
        assertTrue(web.requestLocation(bob));
        for (long end = System.currentTimeMillis() + 5000; web.getLocation(bob) == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertNotNull(web.getLocation(bob));

        BlockingQueue<NamedLocationInfo[]> found = new LinkedBlockingQueue<>();
        LocationListener locations = a.core.getLocationHandler();
        // An error adds an empty array, so the length check fails at once instead of poll waiting
        // out its timeout.
        locations.setCallback(new LocationListener.LocationCallback() {
            @Override public void onNamedLocations(NamedLocationInfo[] entries) { found.add(entries); }
            @Override public void error(int e, String s) { found.add(new NamedLocationInfo[0]); }
        });
        ContactList.Entry contact = new ContactList.Entry();
        contact.id = bob.userId;
        contact.username = bob.username;
        // Alice asks for the location of her contact bob by id and username; exactly one named
        // location must come back, carrying the reported latitude.
        locations.onContactLocations(new ContactList.Entry[] {contact});
        NamedLocationInfo[] got = found.poll(5, TimeUnit.SECONDS);
        assertEquals(1, got.length);
        assertEquals(4_000_000, got[0].latitude);
        return got[0];
    }

    /** A core as CoreService starts it from a stored config and provision info, registered. */
    private Device start(PttServer.Account account) throws Exception {
        // Added to devices before the wait, so tearDown shuts the core down even if it never
        // reaches IDLE.
        Device d = new Device(account);
        devices.add(d);
        assertTrue(d.awaitIdle());
        return d;
    }

    /**
     * One simulated device with its own core, key store, network and parser, acting as its own
     * callback. Statuses and lists go into queues, and all other callbacks are ignored.
     */
    private final class Device implements ClientCore.ClientCoreCallback {
        final ClientCore core;
        final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        final BlockingQueue<List> lists = new LinkedBlockingQueue<>();

        Device(PttServer.Account account) throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            RealJsonParser json = new RealJsonParser();
            EcDsaKeyStore vp = new EcDsaKeyStore(app);
            vp.generateKey();
            RealNetwork net = new RealNetwork();
            net.registerObserver(new Up());
            // The voice buffer is a proxy whose int-returning methods answer 0 and whose other
            // methods return null.
            VoiceBuffer voice = (VoiceBuffer) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {VoiceBuffer.class}, (p, m, a) -> m.getReturnType() == int.class ? 0 : null);
            core = CallFactory.createSession(e -> true, new DatabaseFileStore(app), net, new RealPim(),
                    new TimerScheduler(app, BroadcastReceiver.class), voice, vp, json, 1);
            // The callback is set before lowerLayerUp and provisioning so the first statuses are
            // queued.
            core.setCallback(this);
            net.lowerLayerUp();
            // Provisions from the server's config for this account, along the same path
            // CoreManagerTest uses.
            CoreManagerTest.startFromStoredConfig(core, server, account, vp, json);
        }

        boolean awaitIdle() throws InterruptedException {
            // Uses the same shared five-second deadline as CoreManagerTest.awaitState, fixed to
            // IDLE; states taken before the match are gone for later calls.
            long end = System.currentTimeMillis() + 5000;
            for (Integer s; (s = states.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (s == SessionState.IDLE) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the first queued list that passes the predicate within five seconds and drops
         * every list before it. If none passes, it throws AssertionError rather than returning
         * null.
         */
        List awaitList(Predicate<List> which) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            for (List l; (l = lists.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (which.test(l)) {
                    return l;
                }
            }
            throw new AssertionError("no such list");
        }

        @Override public void onStatus(int status) { states.add(status); }
        @Override public void error(int op, String description) { }
        @Override public void onDone() { }
        @Override public void onTimestamp(long timestamp) { }
        @Override public void onReady() { }
        @Override public void onStarted() { }
        @Override public void onStopped() { }
        @Override public void onAlert(int code) { }
        @Override public void onBusy(int status) { }
        @Override public void onIdle() { }
        @Override public void onCode(int code) { }
        @Override public void onListReceived(List list) { lists.add(list); }
        @Override public void onPair(String numb1, String numb2) { }
        @Override public void onRefresh() { }
        @Override public void onProvisioned(Configuration.ProvisionInfo result) { }
        @Override public void onConfigured(Configuration result) { }
        @Override public byte[] transform(int what, int key, byte[] d) { return null; }
        @Override public String getDeviceId() { return null; }
    }

    /** What a message handler reports: results (mid), notices, pages, messages, status lists. */
    private static final class Messages implements MessageHandler.MessageListener {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        Messages(MessageHandler h) {
            h.setListener(this);
        }

        /**
         * Scans with one five-second deadline, consuming every event before the first match, and
         * throws AssertionError when nothing matches in time.
         */
        Object await(Predicate<Object> which) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            for (Object o; (o = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (which.test(o)) {
                    return o;
                }
            }
            throw new AssertionError("no such message event");
        }

        @Override public void onMessageStatus(int total, int unopened) { events.add("notice " + total + "/" + unopened); }
        @Override public void onMessageReceived(Message message) { events.add(message); }
        /**
         * Loaded lists are ignored; only pages reach the queue, and null pages are dropped because
         * the queue accepts no null.
         */
        @Override public void onMessagesLoaded(int size, int start, int end, MessageMetaData[] list) { }
        @Override public void onMessagesPage(int start, int offset, boolean more, MessageMetaData[] list) {
            if (list != null) {
                events.add(list);
            }
        }
        @Override public void error(int action, String s) { events.add("error " + action); }
        /**
         * Only successful results of type 2 are queued, as a boxed Integer that the test reads
         * back as the mid of its sent message.
         */
        @Override public void onResult(int type, int mid, int status) {
            if (type == 2 && status == 0) {
                events.add(mid);
            }
        }
        @Override public void onStatusList(MessageStatusMetaData[] list) { events.add(list); }
        @Override public void onDeliveryStatus(MessageDeliveryStatus status) { }
    }

    /**
     * Network observer that always reports the lower layer up, hands out no wake lock, and answers
     * network type 1, signal 0 and no resend boost.
     */
    private static final class Up implements RealNetwork.Observer {
        @Override public boolean isLowerLayerUp(boolean ignored) { return true; }
        @Override public Object acquireWakeLock() { return null; }
        @Override public void releaseWakeLock(Object handle) { }
        @Override public int getNetworkType() { return 1; }
        @Override public int getSignalStrength() { return 0; }
        @Override public void error(RealNetwork.Error error) { }
        @Override public int getInitialResendTimeoutBoost() { return 0; }
    }
}
