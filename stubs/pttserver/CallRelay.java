/*
 * Calls on the PTT server stand-in (PttServer). Signalling side (from SignalingLink): InviteEx (51)
 * for a group call (IE 54, emergency IE 61), an ad-hoc call (IE 6, contact indexes of the caller's
 * list, IE 52 its version) or a private call (IE 71 user id or IE 42 name), each answered with
 * Trying (4) that carries the data description (IE 34: this machine's address and the UDP port;
 * when the devices agreed keys, a secure call: token and call key wrapped with each one's "call" key),
 * the call timers (IE 33), IE 61 and the originator (IE 74), or with Cancel (10) when it cannot be
 * served; the members who are online, and block neither the caller nor the group, get InviteEx
 * pushed (IE 54 or IE 6 with their own contact indexes, 1023 for themselves), and a group's second
 * caller joins the call going on. A member's Cancel (10) rejects the invite.
 * UDP side, one socket for all calls: every member of a call has its own session id (1..255,
 * the call id of its data path; the device sends it in one byte, receives it in two). Packets are
 * callId seq audioLen audio IEs (len8 op8 body); devices that agreed keys sign their packets with
 * the "sod" key (trailer 1D 0B seq32 mac24) and get signed packets back. Handled: Hello (3) ->
 * HelloAck, TryingAck, Ringing -> RingingAck and Ringing to the caller, Ok -> Ack and Ok to the
 * caller, FloorRequest (13) -> FloorGrant to the first, FloorTakenName to the others, FloorDeny
 * to a second requester; FloorRelease -> FloorIdle to all; voice of the floor holder relayed to
 * the other members; EmergencyState (37) -> Ack and the state to all; Cancel/Bye -> Ack, and
 * the call ends (Bye to the rest) once fewer than two members are left. Each time a member joins
 * (TryingAck, Ok) or leaves, every member gets the participant states in its own view (NotifyV11 31:
 * invited, joined, left, or not in the call). An idle call ends after
 * HANG_MS without a talker; an emergency call stays.
 */
package pttserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Every call lives in one 256-slot sessions table indexed by the first byte of each UDP packet, so
 * a member's slot is both its call id and how its packets find it; slot 0 is never handed out.
 * Signalling handlers, the receive loop's onPacket and the hang timer all hold the CallRelay lock,
 * and take the server or account lock inside it for shared lists and signing counters. Packets for
 * a member wait in its queue until its first inbound packet gives its address, so an ended call
 * keeps an unheard member's slot until that packet arrives.
 */
final class CallRelay implements Runnable {
    /** Resend, floor resend, supervision, floor-taken ping, hello resend (ms); max resends, hello and floor resends. */
    private static final int RESEND_MS = 500;
    private static final int SUPERVISION_MS = 60000;
    private static final int PING_MS = 10000;
    private static final int HANG_MS = 30000;
    private static final int FLOOR_TTL_S = 60;
    private static final int SELF = 1023;
    /** CallEndReason values the stand-in gives. */
    private static final int UNKNOWN = 0;
    private static final int UNAVAILABLE = 3;
    /** Participant states of the Notify: not in the call, invited, joined, left. */
    private static final int ABSENT = 0;
    private static final int INVITED = 1;
    private static final int JOINED = 2;
    private static final int LEFT = 3;

    final class Call {
        final PttServer.Group group;
        final int messageType;
        final byte[] token = ServerCrypto.random(9);
        byte[] key;
        final List<Member> members = new ArrayList<>();
        final List<PttServer.Account> left = new ArrayList<>();
        boolean emergency;
        boolean answered;
        Member holder;
        int seq;
        int burst;
        ScheduledFuture<?> hang;

        Call(PttServer.Group group, int messageType) {
            this.group = group;
            this.messageType = messageType;
        }
    }

    final class Member {
        final Call call;
        final PttServer.Account account;
        final int session;
        /** The call's members in the order this member's device indexes them. */
        List<PttServer.Account> view;
        SocketAddress address;
        final List<byte[]> waiting = new ArrayList<>();
        boolean joined;
        boolean emergency;

        Member(Call call, PttServer.Account account, int session) {
            this.call = call;
            this.account = account;
            this.session = session;
        }
    }

    private final PttServer server;
    private final InetAddress address;
    private final DatagramSocket socket;
    private final Member[] sessions = new Member[256];
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "PttServer-calls");
        t.setDaemon(true);
        return t;
    });
    private int lastSession;

    CallRelay(PttServer server, InetAddress address) throws IOException {
        this.server = server;
        this.address = address;
        this.socket = new DatagramSocket(0, address);
        Thread t = new Thread(this, "PttServer-udp");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        socket.close();
        timers.shutdownNow();
    }

    // ---- signalling ------------------------------------------------------------------------

    /** InviteEx (51) from a registered device. */
    synchronized void onInvite(SignalingLink link, PttServer.Account from, int seq, ByteBuffer b) {
        b.getShort();
        int gid = -1;
        boolean emergency = false;
        int messageType = 0;
        int[] indexes = null;
        int userId = 0;
        String name = null;
        while (b.remaining() >= 2) {
            int len = b.get() & 0xff;
            int type = b.get() & 0xff;
            if (len == 0 || len - 1 > b.remaining())
                break;
            byte[] body = new byte[len - 1];
            b.get(body);
            ByteBuffer ie = ByteBuffer.wrap(body);
            if (type == 54 && body.length >= 4) {
                gid = ie.getInt();
            } else if (type == 61) {
                emergency = true;
            } else if (type == 38 && body.length == 1) {
                messageType = body[0] & 0xff;
            } else if (type == 71 && body.length == 4) {
                userId = ie.getInt();
            } else if (type == 42) {
                name = new String(body, StandardCharsets.ISO_8859_1);
            } else if (type == 6 && body.length >= 1) {
                indexes = unpack10(body);
            }
        }
        List<PttServer.Account> order = new ArrayList<>();
        order.add(from);
        PttServer.Group group = null;
        synchronized (server) {
            if (gid >= 0) {
                for (PttServer.Group g : from.groups) {
                    if (g.id == gid)
                        group = g;
                }
                if (group != null)
                    order = new ArrayList<>(group.members);
            } else if (indexes != null) {
                for (int i : indexes) {
                    if (i >= 0 && i < from.contacts.size() && !order.contains(from.contacts.get(i)))
                        order.add(from.contacts.get(i));
                }
            } else {
                PttServer.Account callee = server.findAccount(name, userId);
                if (callee != null && callee != from)
                    order.add(callee);
            }
        }
        List<PttServer.Account> online = new ArrayList<>();
        for (PttServer.Account a : order) {
            if (a == from || a.isOnline() && !a.dnd && !a.blockedUsers.contains(from.userId)
                    && (group == null || !a.blockedGroups.contains(group.id)))
                online.add(a);
        }
        if ((gid >= 0 && group == null) || (gid < 0 && online.size() < 2)) {
            tcp(link, new SignalingLink.Msg(10, seq).u16(from.uid).u8(UNAVAILABLE));
            return;
        }
        // a group has one call: a second caller joins the one going on
        Call call = null;
        for (Member m : sessions) {
            if (m != null && group != null && m.call.group == group)
                call = m.call;
        }
        for (Member m : sessions) {
            if (m != null && m.call == call && m.account == from)
                drop(m);
        }
        boolean fresh = call == null;
        if (fresh) {
            call = new Call(group, messageType);
            // the voice is encrypted with a key of the call's own when every member's device agreed keys
            boolean secure = true;
            for (PttServer.Account a : online)
                secure &= a.callWrapKey != null;
            if (secure)
                call.key = ServerCrypto.random(32);
        }
        call.emergency |= emergency;
        Member caller = join(call, from, order);
        if (caller == null) {
            tcp(link, new SignalingLink.Msg(10, seq).u16(from.uid).u8(UNAVAILABLE));
            return;
        }
        caller.emergency = emergency;
        SignalingLink.Msg trying = describe(new SignalingLink.Msg(4, seq).u16(caller.session), caller);
        tcp(link, trying.u8(5).u8(74).u32(from.userId));
        if (!fresh) {
            for (Member o : call.members) {
                if (emergency && o.joined)
                    sendEmergency(o);
            }
            return;
        }
        for (PttServer.Account a : online) {
            if (a != from)
                invite(call, join(call, a, order), from);
        }
        scheduleHang(call);
    }

    /** Cancel (10) from a device: it rejects an invite pushed to it. */
    synchronized void onCancel(SignalingLink link, PttServer.Account from, int seq, ByteBuffer b) {
        int session = b.getShort() & 0xffff;
        int reason = b.get() & 0xff;
        Member m = session < sessions.length ? sessions[session] : null;
        tcp(link, new SignalingLink.Msg(11, seq).u16(session));
        if (m != null && m.account == from)
            leave(m, reason);
    }

    private Member join(Call call, PttServer.Account a, List<PttServer.Account> order) {
        for (int i = 1; i <= 255; i++) {
            int s = (lastSession + i) % 256;
            if (s != 0 && sessions[s] == null) {
                lastSession = s;
                Member m = new Member(call, a, s);
                m.view = order;
                sessions[s] = m;
                call.members.add(m);
                return m;
            }
        }
        return null;
    }

    /** Data description (IE 34: address, port, session type; for a secure call the token and the call key wrapped for the member) and timers. */
    private SignalingLink.Msg describe(SignalingLink.Msg m, Member member) {
        Call call = member.call;
        byte[] ip = Arrays.copyOf(address.getAddress(), 16);
        boolean secure = call.key != null && member.account.callWrapKey != null;
        m.u8(secure ? 62 : 21).u8(34).u8(address instanceof Inet4Address ? 0 : 1).bytes(ip).u16(socket.getLocalPort()).u8(secure ? 2 : 0);
        if (secure)
            m.bytes(call.token).bytes(ServerCrypto.wrap(member.account.callWrapKey, call.key));
        m.u8(16).u8(33).u16(RESEND_MS).u16(RESEND_MS).u32(SUPERVISION_MS).u16(PING_MS).u16(2000).u8(6).u8(3).u8(6);
        if (call.emergency)
            m.u8(1).u8(61);
        return m;
    }

    /** InviteEx pushed to a member who is online. */
    private void invite(Call call, Member m, PttServer.Account from) {
        SignalingLink link = m == null ? null : m.account.link;
        if (link == null) {
            if (m != null)
                leave(m, UNAVAILABLE);
            return;
        }
        SignalingLink.Msg inv = new SignalingLink.Msg(51, link.nextSeq()).u16(m.session);
        if (call.group != null) {
            inv.u8(7).u8(54).u32(call.group.id).u8(1).u8(0);
        } else {
            // the device names the members by its own contact list
            List<PttServer.Account> view = new ArrayList<>();
            List<Integer> ids = new ArrayList<>();
            int version;
            synchronized (server) {
                for (PttServer.Account a : m.view) {
                    int i = a == m.account ? SELF : m.account.contacts.indexOf(a);
                    if (i >= 0) {
                        view.add(a);
                        ids.add(i);
                    }
                }
                version = m.account.contactListVersion;
            }
            m.view = view;
            byte[] packed = pack10(ids);
            inv.u8(packed.length + 2).u8(6).u8(ids.size()).bytes(packed);
            inv.u8(2).u8(38).u8(call.messageType);
            inv.u8(8).u8(52).u8(0).u32(0).u16(version);
        }
        describe(inv, m);
        byte[] name = from.username.getBytes(StandardCharsets.ISO_8859_1);
        inv.u8(5).u8(74).u32(from.userId).u8(name.length + 1).u8(66).bytes(name);
        tcp(link, inv);
    }

    private static void tcp(SignalingLink link, SignalingLink.Msg m) {
        try {
            link.send(m);
        } catch (IOException e) {
            // the device went offline; the link closes
        }
    }

    // ---- data path -------------------------------------------------------------------------

    @Override
    public void run() {
        byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if (p.getLength() >= 3)
                    onPacket(Arrays.copyOf(buf, p.getLength()), p.getSocketAddress());
            } catch (IOException e) {
                // socket closed by stop()
            } catch (RuntimeException e) {
                // malformed packet: dropped
            }
        }
    }

    private synchronized void onPacket(byte[] p, SocketAddress from) {
        Member m = sessions[p[0] & 0xff];
        if (m == null)
            return;
        int audioLen = p[2] & 0xff;
        int ies = 3 + audioLen;
        if (ies > p.length)
            return;
        PttServer.Account a = m.account;
        // packets with IEs are signed once the device agreed keys
        if (ies < p.length && a.sodKey != null && !verified(a, p, ies))
            return;
        boolean first = m.address == null;
        m.address = from;
        if (first) {
            for (byte[] w : m.waiting)
                transmit(m, w);
            m.waiting.clear();
            // the call ended before this member's first packet: its Bye is out, its session free
            if (!m.call.members.contains(m))
                sessions[m.session] = null;
        }
        if (audioLen > 0 && m.call.holder == m) {
            for (Member o : m.call.members) {
                if (o != m && o.joined)
                    send(o, ByteBuffer.allocate(4 + audioLen).putShort((short) o.session).put(p[1]).put((byte) audioLen)
                            .put(p, 3, audioLen).array());
            }
        }
        ByteBuffer b = ByteBuffer.wrap(p, ies, p.length - ies);
        while (b.remaining() >= 2 && sessions[m.session] == m) {
            int len = b.get() & 0xff;
            int op = b.get() & 0xff;
            if (len == 0 || len - 1 > b.remaining())
                return;
            byte[] body = new byte[len - 1];
            b.get(body);
            onSignal(m, op, body);
        }
    }

    private void onSignal(Member m, int op, byte[] body) {
        Call call = m.call;
        int seq = body.length > 0 ? body[0] & 0xff : 0;
        switch (op) {
            case 3: // Hello
                send(m, sig(m, 10));
                break;
            case 6: // TryingAck: the caller's data path is up
                if (!m.joined) {
                    m.joined = true;
                    notifyStates(call);
                    if (call.group != null) {
                        send(m, sig(m, 26, ++call.seq));
                        if (call.emergency)
                            sendEmergency(m);
                        if (call.holder != null)
                            send(m, taken(m, call));
                    }
                }
                break;
            case 28: // Ringing from a callee
                send(m, sig(m, 29, seq));
                if (call.group == null && !call.answered)
                    send(call.members.get(0), sig(call.members.get(0), 28, ++call.seq));
                break;
            case 26: // Ok: the callee answered
                send(m, sig(m, 7, seq));
                if (!m.joined) {
                    m.joined = true;
                    notifyStates(call);
                    if (call.group == null && !call.answered) {
                        call.answered = true;
                        send(call.members.get(0), sig(call.members.get(0), 26, ++call.seq));
                    }
                    if (call.emergency)
                        sendEmergency(m);
                    if (call.holder != null && call.holder != m)
                        send(m, taken(m, call));
                }
                break;
            case 13: // FloorRequest
                if (call.holder == null) {
                    call.holder = m;
                    call.burst = (call.burst + 1) % 256;
                    cancelHang(call);
                    for (Member o : call.members) {
                        if (o != m && o.joined)
                            send(o, taken(o, call));
                    }
                }
                if (call.holder == m)
                    send(m, sig(m, 14, call.burst, FLOOR_TTL_S >> 8, FLOOR_TTL_S));
                else
                    send(m, sig(m, 2, seq));
                break;
            case 16: // FloorRelease
                if (call.holder == m) {
                    call.holder = null;
                    for (Member o : call.members) {
                        if (o.joined)
                            send(o, sig(o, 17, ++call.seq));
                    }
                    scheduleHang(call);
                } else if (call.holder == null) {
                    send(m, sig(m, 17, ++call.seq));
                }
                break;
            case 37: // EmergencyState
                send(m, sig(m, 38, seq));
                m.emergency = body.length > 1 && body[1] == 1;
                boolean any = false;
                for (Member o : call.members)
                    any |= o.emergency;
                call.emergency = any;
                for (Member o : call.members) {
                    if (o.joined)
                        sendEmergency(o);
                }
                scheduleHang(call);
                break;
            case 22: // Cancel
                send(m, sig(m, 23, seq));
                leave(m, body.length > 1 ? body[1] & 0xff : UNKNOWN);
                break;
            case 24: // Bye
                send(m, sig(m, 25, seq));
                leave(m, body.length > 1 ? (body[1] & 0xff) >> 1 : UNKNOWN);
                break;
            default:
                // acks, floor-taken pings, locations, voice statistics and markers
                break;
        }
    }

    /** FloorTakenName: seq, list version, talker index in the member's view, type, emergency, name. */
    private byte[] taken(Member m, Call call) {
        byte[] name = call.holder.account.username.getBytes(StandardCharsets.ISO_8859_1);
        int index = m.view.indexOf(call.holder.account);
        byte[] body = ByteBuffer.allocate(7 + name.length).put((byte) call.burst).putShort((short) 0)
                .put((byte) Math.max(index, 0)).putShort((short) 0).put((byte) (call.emergency ? 1 : 0)).put(name).array();
        return ie(m, 9, body);
    }

    /**
     * Notify (31, NotifyV11) to every member: seq, 0, the list version the member's view follows (the group's
     * member list, or the member's contact list), then each participant's state in that view, a nibble each,
     * low nibble first.
     */
    private void notifyStates(Call call) {
        for (Member m : call.members) {
            int version;
            synchronized (server) {
                version = call.group != null ? server.web.memberVersion(call.group) : m.account.contactListVersion;
            }
            SignalingLink.Bits bits = new SignalingLink.Bits();
            for (PttServer.Account a : m.view)
                bits.put(state(call, a), 4);
            byte[] states = bits.bytes();
            send(m, ie(m, 31, ByteBuffer.allocate(4 + states.length).put((byte) ++call.seq).put((byte) 0)
                    .putShort((short) version).put(states).array()));
        }
    }

    private static int state(Call call, PttServer.Account a) {
        for (Member o : call.members) {
            if (o.account == a)
                return o.joined ? JOINED : INVITED;
        }
        return call.left.contains(a) ? LEFT : ABSENT;
    }

    /** EmergencyState to a member who joined: the state, and while on, who is in emergency. */
    private void sendEmergency(Member m) {
        Call call = m.call;
        if (!call.emergency) {
            send(m, sig(m, 37, ++call.seq, 0));
            return;
        }
        ByteArrayOutputStream users = new ByteArrayOutputStream();
        for (Member o : call.members) {
            int i = m.view.indexOf(o.account);
            if (o.emergency && i >= 0)
                users.write(i);
        }
        byte[] u = users.toByteArray();
        byte[] body = ByteBuffer.allocate(5 + u.length).put((byte) ++call.seq).put((byte) 1).putShort((short) 0)
                .put((byte) u.length).put(u).array();
        send(m, ie(m, 37, body));
    }

    /** The member is out of the call; a call left with one member ends with the leaver's reason. */
    private void leave(Member m, int reason) {
        if (sessions[m.session] != m)
            return;
        drop(m);
        if (m.call.members.size() < 2)
            end(m.call, reason);
        else
            notifyStates(m.call);
    }

    private void drop(Member m) {
        Call call = m.call;
        sessions[m.session] = null;
        call.members.remove(m);
        call.left.add(m.account);
        if (call.holder == m) {
            call.holder = null;
            for (Member o : call.members) {
                if (o.joined)
                    send(o, sig(o, 17, ++call.seq));
            }
        }
    }

    private void end(Call call, int reason) {
        cancelHang(call);
        for (Member o : new ArrayList<>(call.members)) {
            if (o.address != null) // else kept until its first packet takes the Bye
                sessions[o.session] = null;
            send(o, sig(o, 24, ++call.seq, reason << 1));
        }
        call.members.clear();
    }

    private void scheduleHang(Call call) {
        cancelHang(call);
        if (!call.emergency)
            call.hang = timers.schedule(() -> {
                synchronized (CallRelay.this) {
                    if (call.holder == null && !call.emergency)
                        end(call, UNKNOWN);
                }
            }, HANG_MS, TimeUnit.MILLISECONDS);
    }

    private static void cancelHang(Call call) {
        if (call.hang != null)
            call.hang.cancel(false);
        call.hang = null;
    }

    private static byte[] sig(Member m, int op, int... body) {
        byte[] b = new byte[body.length];
        for (int i = 0; i < body.length; i++)
            b[i] = (byte) body[i];
        return ie(m, op, b);
    }

    /** A signalling-only packet: the member's call id, seq 0, audio length 0, one IE. */
    private static byte[] ie(Member m, int op, byte[] body) {
        return ByteBuffer.allocate(6 + body.length).putShort((short) m.session).put((byte) 0).put((byte) 0)
                .put((byte) (body.length + 1)).put((byte) op).put(body).array();
    }

    /** Held until the member's first packet tells its address. */
    private void send(Member m, byte[] p) {
        if (m.address == null)
            m.waiting.add(p);
        else
            transmit(m, p);
    }

    private void transmit(Member m, byte[] p) {
        PttServer.Account a = m.account;
        if (a.sodKey != null && 4 + (p[3] & 0xff) < p.length) {
            synchronized (a) {
                int seq = a.sodTx++;
                byte[] mac = ServerCrypto.hmac(a.sodKey, ServerCrypto.int32(seq), p);
                p = ServerCrypto.concat(p, new byte[] {0x1d, 0x0b}, ServerCrypto.int32(seq), Arrays.copyOf(mac, 24));
            }
        }
        try {
            socket.send(new DatagramPacket(p, p.length, m.address));
        } catch (IOException e) {
            // the device's data path went away; supervision ends the call there
        }
    }

    /** The signature IE (1D 0B seq32 mac24) among the IEs from `from`, over the bytes before it. */
    private static boolean verified(PttServer.Account a, byte[] p, int from) {
        int at = from;
        while (at + 1 < p.length && (p[at + 1] & 0xff) != 11)
            at += Math.max(p[at] & 0xff, 1) + 1;
        if (at + 30 > p.length || (p[at] & 0xff) != 0x1d)
            return false;
        synchronized (a) {
            int seq = ByteBuffer.wrap(p, at + 2, 4).getInt();
            byte[] mac = ServerCrypto.hmac(a.sodKey, ServerCrypto.int32(seq), Arrays.copyOf(p, at));
            if (seq <= a.sodRx || !MessageDigest.isEqual(Arrays.copyOf(mac, 24), Arrays.copyOfRange(p, at + 6, at + 30)))
                return false;
            a.sodRx = seq;
            return true;
        }
    }

    /** Member count, then 10-bit values high bits first (the ad-hoc call IE). */
    private static int[] unpack10(byte[] body) {
        int n = body[0] & 0xff;
        int[] out = new int[Math.min(n, (body.length - 1) * 8 / 10)];
        for (int i = 0; i < out.length; i++) {
            int v = 0;
            for (int bit = i * 10; bit < i * 10 + 10; bit++)
                v = v << 1 | (body[1 + bit / 8] >> (7 - bit % 8) & 1);
            out[i] = v;
        }
        return out;
    }

    private static byte[] pack10(List<Integer> values) {
        byte[] out = new byte[(values.size() * 10 + 7) / 8];
        for (int i = 0; i < values.size(); i++) {
            for (int bit = 0; bit < 10; bit++) {
                if ((values.get(i) >> (9 - bit) & 1) != 0)
                    out[(i * 10 + bit) / 8] |= (byte) (0x80 >> ((i * 10 + bit) % 8));
            }
        }
        return out;
    }
}
