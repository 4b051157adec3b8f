/*
 * Stands in for the PTT service's web services (PttServer's HTTP side past configuration), for
 * tests and local runs. State is kept per account in PttServer (contacts, groups, members) and
 * here (messages and their statuses, last locations, uploads received):
 *   LISTURL                  lists: {"type":"contacts"|"groups"|"members","id":gid}
 *   URL                      list management, messages and locations: data.request names the job
 *                            (v2/v3 services), or v1 form posts: ?page=<list management page> (by
 *                            names), COMMAND=<messages command>, ?page=getLocation|bulkLocationUpload
 *   /provision/debugUpload.php?sendEmail=true  support upload, the raw zip body
 * Signed requests are header lines (USERNAME / TID / SEQUENCE, or COUNT=4 / DEVICETOKEN / TID /
 * SEQUENCE / ENCODING) then AES-CTR(K"idle", seq32 || idleNonce12) of "HMAC=<hex>\r\n" json
 * '0'-padding, the HMAC being HMAC-SHA384(K"web", json); replies come back the same way under the
 * request's sequence, "HMAC=0x" + 96 hex digits. The keys are those of the device's last key
 * agreement (SignalingLink). v1 forms are signed HMAC-SHA384(K"web", nonce4 || fields) (AUTH=VP)
 * or carry the password (AUTH=NOVP). State changes are pushed to the devices as IdleUpdate (49)
 * IEs: ListVersion (52), MessageNotify (22), SentMessageStateNotify (46). Devices report their
 * location in the location IE (50) of IdleUpdate / IdleUpdateAck, or upload it in bulk, and block
 * or unblock a group's or a user's calls there (IEs 73 / 72, kept on the account for CallRelay).
 */
package pttserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class WebServices {
    /** List management failure codes. */
    static final int AUTH = 2, NOT_FOUND = 3, DUPLICATE = 5, INVALID = 6, FORBIDDEN = 7;
    static final int MISSING = Integer.MAX_VALUE;

    /** A device's last location: valid bits, then the LocationInfo fields. */
    public static final class Fix {
        public int valid, latitude, longitude, altitude, heading, speed, accuracy, timestamp;
    }

    /** Web keys from the device's last key agreement, and its replay counter. */
    private static final class Keys {
        byte[] web, idle, nonce;
        int rx;
    }

    private static final class Message {
        int mid;
        PttServer.Account from;
        PttServer.Group group;
        final List<PttServer.Account> to = new ArrayList<>();
        long timestamp;
        JsonArray content;
        String summary;
        final Map<PttServer.Account, long[]> receipts = new LinkedHashMap<>(); // received, opened (s), deleted
    }

    private final PttServer server;
    private final Gson gson = new Gson();
    private final Map<PttServer.Account, Keys> keys = new HashMap<>();
    private final Map<PttServer.Account, Fix> fixes = new HashMap<>();
    private final Map<PttServer.Group, PttServer.Account> owners = new HashMap<>();
    /** Types of the groups users created: 0 personal, 1 member. */
    private final Map<PttServer.Group, Integer> types = new HashMap<>();
    private final Map<PttServer.Group, Integer> memberVersions = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    /** Support uploads received, in order. */
    public final List<byte[]> uploads = Collections.synchronizedList(new ArrayList<>());
    /** Sub-protocol versions served: list syncer, voice privacy, list manager, location, messages, config updater. */
    private int[] versions = {2, 2, 2, 2, 2, 1};
    /** List requests answered, for callers that check what came from a cache. */
    public volatile int listRequests;

    WebServices(PttServer server) {
        this.server = server;
    }

    void register(HttpServer http) {
        http.createContext("/lists", this::handle);
        http.createContext("/server", this::handle);
        http.createContext("/provision/debugUpload.php", this::handle);
    }

    /** Serves the given sub-protocol versions (register ack IE 51) from the next registration. */
    public synchronized void setVersions(int... v) {
        versions = v.clone();
    }

    synchronized int[] getVersions() {
        return versions.clone();
    }

    public Fix getLocation(PttServer.Account a) {
        synchronized (server) {
            return fixes.get(a);
        }
    }

    /** Keeps a location for the account, as its device's last report does. */
    public void putLocation(PttServer.Account a, Fix f) {
        synchronized (server) {
            fixes.put(a, f);
        }
    }

    /** The summaries of the messages the account has received. */
    public List<String> inbox(PttServer.Account a) {
        List<String> r = new ArrayList<>();
        synchronized (server) {
            for (Message m : messages) {
                if (m.receipts.containsKey(a))
                    r.add(m.summary);
            }
        }
        return r;
    }

    /** A text message from one account to another, as the sender's device sends it. */
    public void send(PttServer.Account from, PttServer.Account to, String text) {
        JsonObject d = new JsonObject();
        JsonArray uids = new JsonArray();
        uids.add(to.userId);
        d.add("toContacts", uids);
        JsonObject c = new JsonObject();
        c.addProperty("type", "text/plain");
        c.addProperty("data", text);
        d.add("content", new JsonArray());
        d.getAsJsonArray("content").add(c);
        synchronized (server) {
            send(from, d);
        }
    }

    /** A group the account creates, as its device asks for it through list management (type 0 personal, 1 member). */
    public void createGroup(PttServer.Account owner, String name, int type) {
        JsonObject d = new JsonObject();
        d.addProperty("request", "createGroup");
        d.addProperty("name", name);
        d.addProperty("type", type);
        synchronized (server) {
            service(owner, d);
        }
    }

    /** Asks the device for its location (IdleUpdate); false when it is offline. */
    public boolean requestLocation(PttServer.Account a) {
        SignalingLink l = a.link;
        return l != null && l.sendIdleUpdate(new byte[0]);
    }

    /** Key agreement done on the signalling link: the web keys of the device. */
    synchronized void onKeys(PttServer.Account a, byte[] z, byte[] idleNonce) {
        Keys k = new Keys();
        k.web = ServerCrypto.label(z, "web");
        k.idle = Arrays.copyOf(ServerCrypto.label(z, "idle"), 32);
        k.nonce = idleNonce;
        keys.put(a, k);
    }

    /** IdleUpdate (49) / IdleUpdateAck (50) from the device: keeps the location IE (50) if any. */
    void onIdleMessage(PttServer.Account a, byte[] p) {
        ByteBuffer b = ByteBuffer.wrap(p);
        b.position(p[0] == 50 ? 4 : 2);
        while (b.remaining() >= 2) {
            int len = b.get() & 0xff;
            int type = b.get() & 0xff;
            if (len < 1 || b.remaining() < len - 1)
                return;
            int end = b.position() + len - 1;
            if (type == 50 && len >= 24) {
                int counter = b.getInt();
                byte[] body = new byte[len - 5];
                b.get(body);
                Keys k;
                synchronized (this) {
                    k = keys.get(a);
                }
                if (len == 37) {
                    if (k == null)
                        return;
                    body = ctr(k.idle, body, ServerCrypto.concat(ServerCrypto.int32(counter), k.nonce));
                }
                ByteBuffer f = ByteBuffer.wrap(body);
                Fix fix = new Fix();
                fix.valid = f.get() & 0xff;
                fix.latitude = f.getInt();
                fix.longitude = f.getInt();
                fix.altitude = f.getShort();
                fix.heading = f.getShort();
                fix.speed = f.getShort();
                fix.accuracy = f.getShort();
                fix.timestamp = f.getInt();
                synchronized (server) {
                    fixes.put(a, fix);
                }
            } else if ((type == 72 || type == 73) && len == 6) {
                // (un)block calls of a user or a group: flag, id
                boolean block = b.get() == 1;
                Set<Integer> blocked = type == 73 ? a.blockedGroups : a.blockedUsers;
                if (block)
                    blocked.add(b.getInt());
                else
                    blocked.remove(b.getInt());
                // the list names what is blocked: a new version of it
                if (type == 73)
                    pushList(a, 1, 0, ++a.groupListVersion);
                else
                    pushList(a, 0, 0, ++a.contactListVersion);
            }
            b.position(end);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String path = ex.getRequestURI().getPath();
        byte[] reply;
        try {
            if (path.endsWith("debugUpload.php")) {
                uploads.add(body);
                reply = "OK".getBytes(StandardCharsets.ISO_8859_1);
            } else if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/eschat-client-webservice")) {
                reply = signed(path.startsWith("/lists"), body);
            } else {
                reply = form(ex.getRequestURI().getRawQuery(), new String(body, StandardCharsets.ISO_8859_1), ex);
            }
        } catch (RuntimeException e) {
            reply = null;
        }
        if (reply == null) {
            ex.sendResponseHeaders(403, -1);
        } else {
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
        }
        ex.close();
    }

    // ── signed JSON services ─────────────────────────────────────────────

    private byte[] signed(boolean lists, byte[] body) {
        Map<String, String> head = new HashMap<>();
        int at = 0;
        int lines = 3;
        for (int i = 0; i < lines; i++) {
            int cr = indexOf(body, at);
            String line = new String(body, at, cr - at, StandardCharsets.ISO_8859_1);
            at = cr + 2;
            int eq = line.indexOf('=');
            head.put(line.substring(0, eq), line.substring(eq + 1));
            if (i == 0 && head.containsKey("COUNT"))
                lines = 1 + Integer.parseInt(head.get("COUNT"));
        }
        PttServer.Account a = null;
        synchronized (server) {
            for (PttServer.Account x : server.accounts()) {
                if (x.deviceToken.equals(head.get("DEVICETOKEN")) || x.username.equals(head.get("USERNAME")))
                    a = x;
            }
        }
        int seq = (int) Long.parseLong(head.get("SEQUENCE").substring(2), 16);
        Keys k;
        synchronized (this) {
            k = a == null ? null : keys.get(a);
            if (k == null || seq <= k.rx)
                return null;
            k.rx = seq;
        }
        byte[] iv = ServerCrypto.concat(ServerCrypto.int32(seq), k.nonce);
        String text = new String(ctr(k.idle, Arrays.copyOfRange(body, at, body.length), iv), StandardCharsets.UTF_8);
        int cr = text.indexOf("\r\n");
        String json = text.substring(cr + 2, text.lastIndexOf('}') + 1);
        byte[] mac = ServerCrypto.hmac(k.web, json.getBytes(StandardCharsets.UTF_8));
        if (!text.startsWith("HMAC=") || !MessageDigest.isEqual(mac, unhex(text.substring(5, cr))))
            return null;
        JsonObject data = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("data");
        Object result;
        synchronized (server) {
            result = lists ? list(a, data) : service(a, data);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put(result instanceof Failure ? "failure" : "success", result);
        String answer = gson.toJson(out);
        String signedAnswer = "HMAC=0x" + PttServer.hex(ServerCrypto.hmac(k.web, answer.getBytes(StandardCharsets.UTF_8))) + "\r\n" + answer;
        return ctr(k.idle, signedAnswer.getBytes(StandardCharsets.UTF_8), iv);
    }

    private static final class Failure {
        final int code;
        final String details;

        Failure(int code, String details) {
            this.code = code;
            this.details = details;
        }
    }

    private Object list(PttServer.Account a, JsonObject data) {
        listRequests++;
        String type = data.get("type").getAsString();
        Map<String, Object> l = new LinkedHashMap<>();
        List<Object> entries = new ArrayList<>();
        if (type.equals("contacts")) {
            l.put("type", 0);
            l.put("version", a.contactListVersion);
            for (PttServer.Account c : a.contacts) {
                Map<String, Object> e = user(c, "id");
                if (a.blockedUsers.contains(c.userId))
                    e.put("blocked", true);
                entries.add(e);
            }
        } else if (type.equals("groups")) {
            l.put("type", 1);
            l.put("version", a.groupListVersion);
            for (PttServer.Group g : a.groups) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("id", g.id);
                // a group a user created: its type and, after the name, its owner ("name@owner" personal, "name%owner" member)
                PttServer.Account owner = owners.get(g);
                e.put("name", owner == null ? g.name : g.name + (types.get(g) == 1 ? "%" : "@") + owner.username);
                if (owner != null)
                    e.put("groupType", types.get(g));
                e.put("version", memberVersion(g));
                if (a.blockedGroups.contains(g.id))
                    e.put("blocked", true);
                entries.add(e);
            }
        } else {
            PttServer.Group g = group(data.get("id").getAsInt());
            if (g == null || !g.members.contains(a))
                return new Failure(NOT_FOUND, "id");
            l.put("type", 3);
            l.put("id", g.id);
            l.put("name", g.name);
            l.put("version", memberVersion(g));
            for (PttServer.Account m : g.members) {
                Map<String, Object> e = user(m, "id");
                e.put("userId", m.userId);
                entries.add(e);
            }
        }
        l.put("entries", entries);
        return l;
    }

    private Object service(PttServer.Account a, JsonObject d) {
        String request = d.get("request").getAsString();
        switch (request) {
            case "addContacts":
            case "deleteContacts":
                for (int uid : ints(d, "uids")) {
                    PttServer.Account c = server.findAccount(null, uid);
                    if (c == null || c == a)
                        return new Failure(NOT_FOUND, "uids");
                    boolean add = request.equals("addContacts");
                    if (add == a.contacts.contains(c))
                        return new Failure(add ? DUPLICATE : NOT_FOUND, "uids");
                    if (add)
                        a.contacts.add(c);
                    else
                        a.contacts.remove(c);
                }
                a.contactListVersion++;
                pushList(a, 0, 0, a.contactListVersion);
                return new JsonObject();
            case "createGroup": {
                String name = d.get("name").getAsString();
                if (name.isEmpty())
                    return new Failure(INVALID, "name");
                PttServer.Group g = server.addGroup(name, a);
                owners.put(g, a);
                types.put(g, d.has("type") ? d.get("type").getAsInt() : 0);
                for (int uid : ints(d, "members"))
                    addMember(g, server.findAccount(null, uid));
                pushGroups(g);
                return new JsonObject();
            }
            case "addMembersToGroup":
            case "deleteMembersFromGroup": {
                PttServer.Group g = group(d.get("gid").getAsInt());
                if (g == null || !g.members.contains(a))
                    return new Failure(NOT_FOUND, "gid");
                if (owners.get(g) != a)
                    return new Failure(FORBIDDEN, "gid");
                List<PttServer.Account> changed = new ArrayList<>(g.members);
                for (int uid : ints(d, "members")) {
                    PttServer.Account m = server.findAccount(null, uid);
                    if (m == null)
                        return new Failure(NOT_FOUND, "members");
                    if (request.startsWith("add"))
                        addMember(g, m);
                    else if (m != a && g.members.remove(m)) {
                        m.groups.remove(g);
                        m.groupListVersion++;
                    }
                }
                for (PttServer.Account m : g.members) {
                    if (!changed.contains(m))
                        changed.add(m);
                }
                memberVersions.put(g, memberVersion(g) + 1);
                for (PttServer.Account m : changed)
                    pushList(m, m.groups.contains(g) ? 3 : 1, m.groups.contains(g) ? g.id : 0, m.groups.contains(g) ? memberVersion(g) : m.groupListVersion);
                return new JsonObject();
            }
            case "addGroup":
            case "removeGroup":
            case "hideGroup":
            case "deleteGroup": {
                PttServer.Group g = group(d.get("gid").getAsInt());
                if (g == null)
                    return new Failure(NOT_FOUND, "gid");
                if (request.equals("addGroup")) {
                    if (a.groups.contains(g))
                        return new Failure(DUPLICATE, "gid");
                    addMember(g, a);
                    pushGroups(g);
                } else if (!a.groups.contains(g)) {
                    return new Failure(NOT_FOUND, "gid");
                } else if (request.equals("deleteGroup")) {
                    if (owners.get(g) != a)
                        return new Failure(FORBIDDEN, "gid");
                    for (PttServer.Account m : g.members) {
                        m.groups.remove(g);
                        m.groupListVersion++;
                        pushList(m, 1, 0, m.groupListVersion);
                    }
                    g.members.clear();
                } else {
                    // hidden: off the user's list, still a member; removed: no longer a member
                    a.groups.remove(g);
                    a.groupListVersion++;
                    if (request.equals("removeGroup"))
                        g.members.remove(a);
                    pushList(a, 1, 0, a.groupListVersion);
                }
                return new JsonObject();
            }
            case "search":
                return search(d.get("type").getAsInt() == 1, d.get("value").getAsString(), d.get("pageNumber").getAsInt(),
                        Math.max(1, d.get("itemsPerPage").getAsInt()));
            case "sendMessage":
                return send(a, d);
            case "getMessageList":
                return messageList(a, d.get("sinceMid").getAsInt());
            case "getMessage":
            case "getMessageDeliveryStatus":
            case "statusMessage": {
                Message m = message(a, d.get("mid").getAsInt());
                if (m == null)
                    return new Failure(NOT_FOUND, "mid");
                if (request.equals("getMessageDeliveryStatus"))
                    return deliveryStatus(m);
                if (request.equals("getMessage")) {
                    receive(m, a);
                    return messageJson(m, a, true);
                }
                setStatus(m, a, d.get("status").getAsInt());
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("mid", m.mid);
                return r;
            }
            case "statusAllMessages":
                for (Message m : new ArrayList<>(messages)) {
                    if (m.receipts.containsKey(a))
                        setStatus(m, a, d.get("status").getAsInt());
                }
                return new JsonObject();
            case "getStatusList": {
                List<Object> statuses = new ArrayList<>();
                for (Message m : messages) {
                    if (m.from == a)
                        statuses.add(status(m));
                }
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("statuses", statuses);
                return r;
            }
            case "getLocation": {
                List<PttServer.Account> who = new ArrayList<>();
                if (d.has("uids") && d.get("uids").isJsonArray()) {
                    for (int uid : ints(d, "uids")) {
                        PttServer.Account c = server.findAccount(null, uid);
                        if (c != null)
                            who.add(c);
                    }
                }
                List<Integer> gids = new ArrayList<>();
                if (d.has("gid"))
                    gids.add(d.get("gid").getAsInt());
                if (d.has("gids") && d.get("gids").isJsonArray()) {
                    for (int gid : ints(d, "gids"))
                        gids.add(gid);
                }
                for (int gid : gids) {
                    PttServer.Group g = group(gid);
                    if (g == null || !g.members.contains(a))
                        return new Failure(NOT_FOUND, "gid");
                    for (PttServer.Account m : g.members) {
                        if (m != a && !who.contains(m))
                            who.add(m);
                    }
                }
                List<Object> results = new ArrayList<>();
                for (PttServer.Account c : who)
                    results.add(namedLocation(c));
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("version", 1);
                r.put("results", results);
                return r;
            }
            case "bulkLocationUpload": {
                JsonArray l = d.getAsJsonArray("locations");
                if (l != null && l.size() > 0) {
                    fixes.put(a, gson.fromJson(l.get(l.size() - 1), Fix.class));
                }
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("version", 1);
                r.put("results", new ArrayList<>());
                return r;
            }
            default:
                return new Failure(1, "request");
        }
    }

    private void addMember(PttServer.Group g, PttServer.Account m) {
        if (m != null && !g.members.contains(m)) {
            g.members.add(m);
            m.groups.add(g);
            m.groupListVersion++;
        }
    }

    /** After a group's membership changed: each member's group list version. */
    private void pushGroups(PttServer.Group g) {
        memberVersions.put(g, memberVersion(g) + 1);
        for (PttServer.Account m : g.members)
            pushList(m, 1, 0, m.groupListVersion);
    }

    int memberVersion(PttServer.Group g) {
        return memberVersions.getOrDefault(g, 1);
    }

    private PttServer.Group group(int gid) {
        for (PttServer.Account x : server.accounts()) {
            for (PttServer.Group g : x.groups) {
                if (g.id == gid)
                    return g;
            }
        }
        for (PttServer.Group g : owners.keySet()) {
            if (g.id == gid)
                return g;
        }
        return null;
    }

    private Object search(boolean users, String value, int page, int perPage) {
        List<Object> found = new ArrayList<>();
        String v = value.toLowerCase();
        if (users) {
            for (PttServer.Account x : server.accounts()) {
                if ((x.username + " " + x.firstName + " " + x.lastName).toLowerCase().contains(v)) {
                    Map<String, Object> e = new LinkedHashMap<>();
                    e.put("id", x.userId);
                    e.put("name", x.username);
                    e.put("first", x.firstName);
                    e.put("last", x.lastName);
                    found.add(e);
                }
            }
        } else {
            List<PttServer.Group> seen = new ArrayList<>();
            for (PttServer.Account x : server.accounts()) {
                for (PttServer.Group g : x.groups) {
                    if (!seen.contains(g) && g.name.toLowerCase().contains(v)) {
                        seen.add(g);
                        Map<String, Object> e = new LinkedHashMap<>();
                        e.put("id", g.id);
                        e.put("name", g.name);
                        found.add(e);
                    }
                }
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("totalResults", found.size());
        r.put("pageNumber", page + 1);
        r.put("results", found.subList(Math.min(found.size(), page * perPage), Math.min(found.size(), (page + 1) * perPage)));
        return r;
    }

    // ── messages ─────────────────────────────────────────────────────────

    private Object send(PttServer.Account a, JsonObject d) {
        Message m = new Message();
        m.from = a;
        if (d.has("toGroup") && d.get("toGroup").getAsInt() > 0) {
            m.group = group(d.get("toGroup").getAsInt());
            if (m.group == null || !m.group.members.contains(a))
                return new Failure(NOT_FOUND, "toGroup");
        }
        if (d.has("toContacts") && d.get("toContacts").isJsonArray()) {
            for (int uid : ints(d, "toContacts")) {
                PttServer.Account c = server.findAccount(null, uid);
                if (c == null)
                    return new Failure(NOT_FOUND, "toContacts");
                m.to.add(c);
            }
        }
        m.content = d.has("content") ? d.getAsJsonArray("content") : new JsonArray();
        m.summary = "";
        for (JsonElement c : m.content) {
            JsonObject o = c.getAsJsonObject();
            if ("text/plain".equals(o.get("type").getAsString()) && o.has("data")) {
                String t = o.get("data").getAsString();
                m.summary = t.length() > 40 ? t.substring(0, 40) : t;
            }
        }
        m.timestamp = System.currentTimeMillis() / 1000;
        m.mid = messages.size() + 1;
        List<PttServer.Account> receivers = new ArrayList<>(m.to);
        if (m.group != null) {
            for (PttServer.Account x : m.group.members) {
                if (!receivers.contains(x))
                    receivers.add(x);
            }
        }
        receivers.remove(a);
        if (receivers.isEmpty())
            return new Failure(INVALID, "toContacts");
        for (PttServer.Account x : receivers)
            m.receipts.put(x, new long[3]);
        messages.add(m);
        for (PttServer.Account x : receivers)
            pushMessageNotice(x);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("mid", m.mid);
        return r;
    }

    private Message message(PttServer.Account a, int mid) {
        for (Message m : messages) {
            if (m.mid == mid && (m.from == a || (m.receipts.containsKey(a) && m.receipts.get(a)[2] == 0)))
                return m;
        }
        return null;
    }

    private Object messageList(PttServer.Account a, int sinceMid) {
        List<Object> list = new ArrayList<>();
        int total = 0;
        int unopened = 0;
        for (Message m : messages) {
            long[] r = m.receipts.get(a);
            if (r != null && r[2] != 0 || r == null && m.from != a)
                continue;
            total++;
            if (r != null && r[1] == 0)
                unopened++;
            if (m.mid > sinceMid && list.size() < 100) {
                if (r != null)
                    receive(m, a);
                list.add(messageJson(m, a, false));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("total", total);
        out.put("unopened", unopened);
        out.put("hasMore", list.size() == 100);
        out.put("messages", list);
        return out;
    }

    private Map<String, Object> messageJson(Message m, PttServer.Account a, boolean full) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("mid", m.mid);
        o.put("timestamp", m.timestamp);
        o.put("fromUid", m.from.userId);
        o.put("from", m.from.username);
        o.put("toGid", m.group == null ? 0 : m.group.id);
        o.put("toGroup", m.group == null ? null : m.group.name); // left out for a message to contacts
        List<Object> to = new ArrayList<>();
        for (PttServer.Account x : m.to) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("uid", x.userId);
            e.put("username", x.username);
            to.add(e);
        }
        o.put(full ? "toContacts" : "receivers", to);
        o.put("summary", m.summary);
        if (full) {
            o.put("content", m.content);
        } else {
            JsonArray meta = new JsonArray();
            for (JsonElement c : m.content) {
                JsonObject x = new JsonObject();
                x.add("id", c.getAsJsonObject().get("id"));
                x.add("type", c.getAsJsonObject().get("type"));
                meta.add(x);
            }
            o.put("content", meta);
            long[] r = m.receipts.get(a);
            o.put("status", r == null || r[1] != 0 ? 1 : 0);
            o.putAll(status(m));
        }
        return o;
    }

    private Map<String, Object> status(Message m) {
        int received = 0;
        int opened = 0;
        for (long[] r : m.receipts.values()) {
            received += r[0] != 0 ? 1 : 0;
            opened += r[1] != 0 ? 1 : 0;
        }
        // the sender counts too, as one who has the message and has read it (the client shows each count less one)
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("mid", m.mid);
        s.put("total", m.receipts.size() + 1);
        s.put("received", received + 1);
        s.put("opened", opened + 1);
        return s;
    }

    private Object deliveryStatus(Message m) {
        List<Object> receivers = new ArrayList<>();
        for (Map.Entry<PttServer.Account, long[]> e : m.receipts.entrySet()) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("uid", e.getKey().userId);
            r.put("username", e.getKey().username);
            r.put("received", e.getValue()[0] != 0);
            r.put("receivedTimestamp", e.getValue()[0]);
            r.put("opened", e.getValue()[1] != 0);
            r.put("openedTimestamp", e.getValue()[1]);
            receivers.add(r);
        }
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("mid", m.mid);
        s.put("receivers", receivers);
        return s;
    }

    /** The receiver fetched the message: received, and the sender hears of it. */
    private void receive(Message m, PttServer.Account a) {
        long[] r = m.receipts.get(a);
        if (r != null && r[0] == 0) {
            r[0] = System.currentTimeMillis() / 1000;
            pushSentState(m.from);
        }
    }

    /** MessageStatus: 1 opened, 2 deleted. */
    private void setStatus(Message m, PttServer.Account a, int status) {
        long[] r = m.receipts.get(a);
        if (r == null)
            return;
        long now = System.currentTimeMillis() / 1000;
        if (r[0] == 0)
            r[0] = now;
        if (status == 1 && r[1] == 0) {
            r[1] = now;
            pushSentState(m.from);
        } else if (status == 2) {
            r[2] = now;
        }
        pushMessageNotice(a);
    }

    private void pushMessageNotice(PttServer.Account a) {
        push(a, messageNotice(a));
    }

    /** MessageNotify IE (22): the user's messages, total and unopened; under the server lock. */
    byte[] messageNotice(PttServer.Account a) {
        int total = 0;
        int unopened = 0;
        for (Message m : messages) {
            long[] r = m.receipts.get(a);
            if (r != null && r[2] == 0) {
                total++;
                unopened += r[1] == 0 ? 1 : 0;
            }
        }
        return new byte[] {5, 22, (byte) (total >> 8), (byte) total, (byte) (unopened >> 8), (byte) unopened};
    }

    private void pushSentState(PttServer.Account a) {
        push(a, new byte[] {1, 46});
    }

    private void pushList(PttServer.Account a, int type, int id, int version) {
        push(a, ByteBuffer.allocate(9).put((byte) 8).put((byte) 52).put((byte) type).putInt(id).putShort((short) version).array());
    }

    private void push(PttServer.Account a, byte[] ies) {
        SignalingLink l = a.link;
        if (l != null)
            l.sendIdleUpdate(ies);
    }

    // ── locations ────────────────────────────────────────────────────────

    private Map<String, Object> namedLocation(PttServer.Account c) {
        Fix f = fixes.get(c);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("userId", c.userId);
        o.put("username", c.username);
        o.put("latitude", f == null ? MISSING : f.latitude);
        o.put("longitude", f == null ? MISSING : f.longitude);
        o.put("altitude", f == null ? MISSING : f.altitude);
        o.put("heading", f == null ? MISSING : f.heading);
        o.put("speed", f == null ? MISSING : f.speed);
        o.put("accuracy", f == null ? MISSING : f.accuracy);
        o.put("timestamp", f == null ? 0 : f.timestamp);
        List<Integer> gids = new ArrayList<>();
        for (PttServer.Group g : c.groups)
            gids.add(g.id);
        o.put("gids", gids);
        return o;
    }

    /** Location v1: form posts, answered "36\nN\nuser,lon,lat,alt,heading,speed,acc" rows, "40" for uploads, "26" when refused. */
    private byte[] form(String rawQuery, String body, HttpExchange ex) {
        List<String[]> query = pairs(rawQuery);
        List<String[]> fields = pairs(body);
        Map<String, String> q = map(query);
        Map<String, String> f = map(fields);
        PttServer.Account a;
        synchronized (server) {
            a = server.findAccount(f.get("UserLogin"), 0);
        }
        if (a == null || !authentic(a, rawQuery, query, fields, f, ex))
            return "26 authentication failed".getBytes(StandardCharsets.ISO_8859_1);
        StringBuilder out = new StringBuilder();
        synchronized (server) {
            if (f.get("COMMAND") != null)
                return messagesV1(a, f).getBytes(StandardCharsets.ISO_8859_1);
            if (LM_V1.containsKey(q.get("page")))
                return listManagementV1(a, q).getBytes(StandardCharsets.ISO_8859_1);
            if ("getLocation".equals(q.get("page"))) {
                List<PttServer.Account> who = new ArrayList<>();
                if (q.get("contacts") != null) {
                    for (String name : q.get("contacts").split(",")) {
                        PttServer.Account c = server.findAccount(name, 0);
                        if (c != null)
                            who.add(c);
                    }
                }
                for (PttServer.Group g : a.groups) {
                    if (g.name.equals(q.get("group"))) {
                        for (PttServer.Account m : g.members) {
                            if (m != a)
                                who.add(m);
                        }
                    }
                }
                out.append("36\n").append(who.size());
                for (PttServer.Account c : who) {
                    Fix x = fixes.get(c);
                    out.append('\n').append(c.username);
                    int[] v = x == null ? new int[] {MISSING, MISSING, MISSING, MISSING, MISSING, MISSING}
                            : new int[] {x.longitude, x.latitude, x.altitude, x.heading, x.speed, x.accuracy};
                    for (int n : v)
                        out.append(',').append(n);
                }
            } else if ("bulkLocationUpload".equals(q.get("page"))) {
                int count = Integer.parseInt(f.getOrDefault("COUNT", "0"));
                if (count > 0) {
                    // timestamp,valid,lon,lat,alt,heading,speed,accuracy,...
                    String[] v = f.get(Integer.toString(count - 1)).split(",");
                    Fix x = new Fix();
                    x.timestamp = Integer.parseInt(v[0]);
                    x.valid = Integer.parseInt(v[1]);
                    x.longitude = Integer.parseInt(v[2]);
                    x.latitude = Integer.parseInt(v[3]);
                    x.altitude = Integer.parseInt(v[4]);
                    x.heading = Integer.parseInt(v[5]);
                    x.speed = Integer.parseInt(v[6]);
                    x.accuracy = Integer.parseInt(v[7]);
                    fixes.put(a, x);
                }
                out.append("40\n");
            } else {
                return null;
            }
        }
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** List management v1 pages and the v2 requests they stand for. */
    private static final Map<String, String> LM_V1 = Map.ofEntries(Map.entry("addContact", "addContacts"),
            Map.entry("deleteContact", "deleteContacts"), Map.entry("createPersonalGroup", "createGroup"),
            Map.entry("createMemberGroup", "createGroup"), Map.entry("deleteGroup", "deleteGroup"),
            Map.entry("groupVisibleOff", "hideGroup"), Map.entry("addGroup", "addGroup"),
            Map.entry("removeGroup", "removeGroup"), Map.entry("addContactsToGroup", "addMembersToGroup"),
            Map.entry("deleteMemberFromGroupMultiple", "deleteMembersFromGroup"), Map.entry("searchGroups", "search"),
            Map.entry("searchContacts", "search"));

    /**
     * List management v1: names instead of ids, answered "1" (done), "7\nN\nname:description\t..."
     * (search), or a failure code: 23 not found, 22 duplicate, 24 invalid, 47 forbidden.
     */
    private String listManagementV1(PttServer.Account a, Map<String, String> q) {
        String page = q.get("page");
        String name = q.getOrDefault("name", "");
        JsonObject d = new JsonObject();
        d.addProperty("request", LM_V1.get(page));
        if (page.startsWith("search")) {
            d.addProperty("type", page.equals("searchContacts") ? 1 : 0);
            d.addProperty("value", name);
            d.addProperty("pageNumber", Integer.parseInt(q.getOrDefault("pageNumber", "0")));
            d.addProperty("itemsPerPage", Integer.parseInt(q.getOrDefault("itemsPerPage", "1000")));
        } else if (page.endsWith("Contact")) {
            d.add("uids", uidsOf(name));
        } else {
            if (page.startsWith("create")) {
                d.addProperty("type", page.equals("createMemberGroup") ? 1 : 0);
                d.addProperty("name", name);
            } else {
                PttServer.Group g = null;
                for (PttServer.Account x : server.accounts()) {
                    for (PttServer.Group y : x.groups)
                        g = y.name.equals(name) ? y : g;
                }
                d.addProperty("gid", g == null ? -1 : g.id);
            }
            if (!page.equals("addGroup"))
                d.add("members", uidsOf(q.get("members")));
        }
        if (d.has("uids") && d.getAsJsonArray("uids").contains(JsonNull.INSTANCE) || d.has("members") && d.getAsJsonArray("members").contains(JsonNull.INSTANCE))
            return "23 not found";
        Object r = service(a, d);
        if (r instanceof Failure) {
            int c = ((Failure) r).code;
            return (c == NOT_FOUND ? 23 : c == DUPLICATE ? 22 : c == INVALID ? 24 : c == FORBIDDEN ? 47 : 10) + " " + ((Failure) r).details;
        }
        if (!page.startsWith("search"))
            return "1 done";
        @SuppressWarnings("unchecked")
        Map<String, Object> found = (Map<String, Object>) r;
        StringBuilder out = new StringBuilder("7\n").append(found.get("totalResults")).append('\n');
        for (Object o : (List<?>) found.get("results")) {
            Map<?, ?> e = (Map<?, ?>) o;
            out.append(e.get("name")).append(':').append(e.containsKey("first") ? e.get("first") + " " + e.get("last") : "").append('\t');
        }
        return out.toString();
    }

    /** User ids of a comma list of names; an unknown name leaves a JSON null. */
    private JsonArray uidsOf(String names) {
        JsonArray out = new JsonArray();
        if (names != null && !names.isEmpty()) {
            for (String n : names.split(",")) {
                PttServer.Account c = server.findAccount(n, 0);
                out.add(c == null ? null : c.userId);
            }
        }
        return out;
    }

    /**
     * Messages v1: COMMAND=SendMessage|GetMessage|GetMessageList|StatusMessage|MarkAllAsRead|DeleteAll|
     * GetStatusList, answered key=value lines: CODE, RESPONSE=Message|MessageList|MessageUpdated|StatusList|Failure.
     */
    private String messagesV1(PttServer.Account a, Map<String, String> f) {
        String command = f.get("COMMAND");
        JsonObject d = new JsonObject();
        Map<String, Object> out = new LinkedHashMap<>();
        Object r;
        if (command.equals("SendMessage")) {
            d.addProperty("request", "sendMessage");
            PttServer.Group g = null;
            for (PttServer.Group y : a.groups)
                g = y.name.equals(f.get("TOGROUP")) ? y : g;
            d.addProperty("toGroup", g == null ? 0 : g.id);
            JsonArray to = uidsOf(f.get("TOCONTACTS"));
            if (to.contains(JsonNull.INSTANCE) || g == null && f.get("TOGROUP") != null)
                return "CODE=3\r\nRESPONSE=Failure\r\nDETAILS=receivers\r\n";
            d.add("toContacts", to);
            JsonArray content = new JsonArray();
            String[][] parts = {{"TEXTMSG", "text/plain"}, {"IMAGEMSG", "image/jpeg"}};
            for (String[] p : parts) {
                if (f.get(p[0]) != null) {
                    JsonObject c = new JsonObject();
                    c.addProperty("id", content.size());
                    c.addProperty("type", p[1]);
                    c.addProperty("data", f.get(p[0]));
                    content.add(c);
                }
            }
            d.add("content", content);
            r = service(a, d);
            out.put("RESPONSE", "Message");
            if (!(r instanceof Failure))
                out.put("MID", ((Map<?, ?>) r).get("mid"));
        } else if (command.equals("GetMessage")) {
            Message m = message(a, Integer.parseInt(f.getOrDefault("MID", "0")));
            r = m == null ? new Failure(NOT_FOUND, "MID") : m;
            if (m != null) {
                receive(m, a);
                out.put("RESPONSE", "Message");
                out.put("MID", m.mid);
                out.put("FROM", m.from.username);
                if (m.group != null)
                    out.put("TOGROUP", m.group.name);
                StringBuilder to = new StringBuilder();
                for (PttServer.Account x : m.to)
                    to.append(to.length() > 0 ? "," : "").append(x.username);
                out.put("TOCONTACTS", to);
                for (JsonElement c : m.content) {
                    JsonObject o = c.getAsJsonObject();
                    out.put("text/plain".equals(o.get("type").getAsString()) ? "TEXTMSG" : "IMAGEMSG", o.get("data").getAsString());
                }
                out.put("SUMMARY", m.summary);
                out.put("TIMESTAMP", m.timestamp);
            }
        } else if (command.equals("GetMessageList")) {
            int start = Integer.parseInt(f.getOrDefault("STARTINDEX", "0"));
            int rows = Integer.parseInt(f.getOrDefault("NUMROWS", "20"));
            Map<?, ?> list = (Map<?, ?>) messageList(a, 0);
            List<?> all = (List<?>) list.get("messages");
            out.put("RESPONSE", "MessageList");
            out.put("TOTAL", list.get("total"));
            out.put("UNOPENED", list.get("unopened"));
            out.put("STARTINDEX", start);
            StringBuilder mids = new StringBuilder();
            Map<String, Object> rowsOut = new LinkedHashMap<>();
            for (Object o : all.subList(Math.min(start, all.size()), Math.min(start + rows, all.size()))) {
                Map<?, ?> m = (Map<?, ?>) o;
                mids.append(mids.length() > 0 ? "," : "").append(m.get("mid"));
                StringBuilder users = new StringBuilder();
                for (Object u : (List<?>) m.get("receivers"))
                    users.append(users.length() > 0 ? ";" : "").append(((Map<?, ?>) u).get("username"));
                int type = 0;
                for (JsonElement c : (JsonArray) m.get("content"))
                    type |= "text/plain".equals(c.getAsJsonObject().get("type").getAsString()) ? 1 : 2;
                rowsOut.put(String.valueOf(m.get("mid")), m.get("from") + "," + m.get("timestamp") + "," + type + "," + m.get("status")
                        + "," + (m.get("toGroup") == null ? "" : m.get("toGroup")) + "," + m.get("summary") + "," + users + "," + m.get("total") + ","
                        + m.get("received") + "," + m.get("opened"));
            }
            out.put("MID", mids);
            out.putAll(rowsOut);
            r = list;
        } else if (command.equals("GetStatusList")) {
            d.addProperty("request", "getStatusList");
            r = service(a, d);
            out.put("RESPONSE", "StatusList");
            StringBuilder mids = new StringBuilder();
            for (Object o : (List<?>) ((Map<?, ?>) r).get("statuses")) {
                Map<?, ?> st = (Map<?, ?>) o;
                mids.append(mids.length() > 0 ? "," : "").append(st.get("mid"));
                out.put(String.valueOf(st.get("mid")), st.get("total") + "," + st.get("received") + "," + st.get("opened"));
            }
            out.put("MID", mids);
        } else {
            boolean one = command.equals("StatusMessage");
            d.addProperty("request", one ? "statusMessage" : "statusAllMessages");
            d.addProperty("mid", Integer.parseInt(f.getOrDefault("MID", "0")));
            String status = one ? f.get("STATUS") : command.equals("DeleteAll") ? "DELETED" : "OPENED";
            d.addProperty("status", "OPENED".equalsIgnoreCase(status) ? 1 : "DELETED".equalsIgnoreCase(status) ? 2 : 0);
            r = service(a, d);
            out.put("RESPONSE", "MessageUpdated");
        }
        StringBuilder text = new StringBuilder();
        if (r instanceof Failure) {
            text.append("CODE=").append(((Failure) r).code).append("\r\nRESPONSE=Failure\r\nDETAILS=").append(((Failure) r).details).append("\r\n");
        } else {
            text.append("CODE=0\r\n");
            for (Map.Entry<String, Object> e : out.entrySet())
                text.append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
        }
        return text.toString();
    }

    /**
     * AUTH=VP: HMAC over nonce || the request's own fields, each "key=value" with no separator, in
     * the order the device's table held them (the URL with its query when there are none);
     * AUTH=NOVP: the password.
     */
    private boolean authentic(PttServer.Account a, String rawQuery, List<String[]> query, List<String[]> fields,
                              Map<String, String> f, HttpExchange ex) {
        if (!"VP".equals(f.get("AUTH")))
            return a.password.equals(f.get("UserPwd"));
        Keys k;
        synchronized (this) {
            k = keys.get(a);
        }
        if (k == null || f.get("Nonce") == null || f.get("HMAC") == null)
            return false;
        Hashtable<String, String> own = new Hashtable<>();
        for (String[] p : fields) {
            if (!Arrays.asList("AUTH", "UserLogin", "Nonce", "HMAC", "DeviceToken").contains(p[0]))
                own.put(p[0], p[1]);
        }
        StringBuilder signedText = new StringBuilder();
        if (own.isEmpty()) {
            signedText.append("http://").append(ex.getRequestHeaders().getFirst("Host")).append(ex.getRequestURI().getPath());
            for (int i = 0; i < query.size(); i++)
                signedText.append(i == 0 ? '?' : '&').append(query.get(i)[0]).append('=').append(query.get(i)[1]);
        } else {
            for (Map.Entry<String, String> e : own.entrySet())
                signedText.append(e.getKey()).append('=').append(e.getValue());
        }
        byte[] mac = ServerCrypto.hmac(k.web, unhex(f.get("Nonce")), signedText.toString().getBytes(StandardCharsets.ISO_8859_1));
        return MessageDigest.isEqual(mac, unhex(f.get("HMAC")));
    }

    // ── helpers ──────────────────────────────────────────────────────────

    private static Map<String, Object> user(PttServer.Account c, String idName) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put(idName, c.userId);
        e.put("username", c.username);
        e.put("firstName", c.firstName);
        e.put("lastName", c.lastName);
        return e;
    }

    private static int[] ints(JsonObject d, String name) {
        if (!d.has(name) || !d.get(name).isJsonArray())
            return new int[0];
        JsonArray a = d.getAsJsonArray(name);
        int[] out = new int[a.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = a.get(i).getAsInt();
        return out;
    }

    private static List<String[]> pairs(String text) {
        List<String[]> out = new ArrayList<>();
        if (text == null || text.isEmpty())
            return out;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                out.add(new String[] {URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)});
        }
        return out;
    }

    private static Map<String, String> map(List<String[]> pairs) {
        Map<String, String> out = new HashMap<>();
        for (String[] p : pairs)
            out.put(p[0], p[1]);
        return out;
    }

    private static int indexOf(byte[] b, int from) {
        for (int i = from; i + 1 < b.length; i++) {
            if (b[i] == '\r' && b[i + 1] == '\n')
                return i;
        }
        throw new IllegalArgumentException("no header end");
    }

    private static byte[] ctr(byte[] key, byte[] data, byte[] iv) {
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] unhex(String s) {
        if (s.startsWith("0x"))
            s = s.substring(2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < s.length(); i += 2)
            out.write(Integer.parseInt(s.substring(i, i + 2), 16));
        return out.toByteArray();
    }
}
