/*
 * One TCP signalling connection of the PTT server stand-in (PttServer). Frames are FE FE lenHi
 * lenLo payload; a payload is msgId8 seq8 fields, then IEs (len8 type8 body, or the big form
 * len8=1 type8=8 len16 bigType body). Handles Register (1) / RegisterV12 (58) with the password
 * challenge (40/41) or the voice-privacy authentication and key agreement (53/54), then answers
 * RegisterAck (2), UpdatePresence (16) with IdleUpdate (49), IdleUpdate (49) with IdleUpdateAck
 * (50), Ping (44) with PingAck (45) and GroupPresenceReqV9 (56) with GroupPresenceAckV9 (57), and
 * pushes ConfigUpdate (42) and a user's presence to those who have the user as a contact (IdleUpdate
 * with the contacts IE 27 when the user comes online, changes DND or goes offline); InviteEx (51)
 * and Cancel (10) go to the calls (CallRelay). After key agreement every message both ways carries
 * the HMAC IE 1D 0C seq32 mac24.
 */
package pttserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;

final class SignalingLink implements Runnable {
    static final int PROTOCOL_VERSION = 12;
    private static final int LIFETIME_MINUTES = 30;
    private static final int UID_NONE = 0xffff;

    private final PttServer server;
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private int nextSeq;
    /** The account named by the last Register; registered once the ack went out. */
    private PttServer.Account account;
    private boolean registered;
    private boolean passwordChecked;
    private boolean dnd;
    /** The device's implicit DnD (silent ringer with DnD in silent mode on). */
    private boolean silent;
    private int[] subProtocols;
    private byte[] challenge;
    private byte[] idleNonce;
    private KeyPair ephemeral;

    SignalingLink(PttServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
        this.subProtocols = server.web.getVersions();
    }

    @Override
    public void run() {
        try {
            while (true) {
                if (in.readUnsignedByte() != 0xfe || in.readUnsignedByte() != 0xfe)
                    continue;
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                if (payload.length >= 2)
                    handle(payload);
            }
        } catch (Exception e) {
            // connection closed
        } finally {
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        PttServer.Account a = account;
        if (a != null && a.link == this) {
            a.link = null;
            presenceChanged(a);
        }
        server.linkClosed(this);
    }

    private void handle(byte[] p) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(p);
        int msgId = b.get() & 0xff;
        int seq = b.get() & 0xff;
        if (msgId == 1 || msgId == 58) {
            onRegister(msgId, seq, b, p);
            return;
        }
        if (msgId == 54) {
            onKeyAgreement(seq, b, p);
            return;
        }
        // once keys are agreed, unsigned or forged messages are dropped
        if (account != null && account.sigKey != null && !verified(account, p))
            return;
        switch (msgId) {
            case 41:
                onAuthResponse(seq, b);
                break;
            case 53:
                onAuthenticate(seq, b);
                break;
            case 16:
                if (registered)
                    send(idleUpdate(seq));
                break;
            case 44:
                send(new Msg(45, seq));
                break;
            case 45:
                if (registered)
                    account.pingAcks++;
                break;
            case 49:
                if (registered) {
                    server.web.onIdleMessage(account, p);
                    send(new Msg(50, seq));
                }
                break;
            case 50:
                if (registered)
                    server.web.onIdleMessage(account, p);
                break;
            case 56:
                if (registered)
                    onGroupPresence(seq, b);
                break;
            case 51:
                if (registered)
                    server.calls.onInvite(this, account, seq, b);
                break;
            case 10:
                if (registered)
                    server.calls.onCancel(this, account, seq, b);
                break;
            default:
                // acks (43, 50) and jobs not served yet
                break;
        }
    }

    private void onRegister(int msgId, int seq, ByteBuffer b, byte[] p) throws Exception {
        b.get(); // protocol version of the client
        String login = null;
        int userId = 0;
        boolean full;
        if (msgId == 1) {
            byte[] name = new byte[17];
            b.get(name);
            int end = 0;
            while (end < 17 && name[end] != 0)
                end++;
            login = new String(name, 0, end, StandardCharsets.ISO_8859_1);
            int flags = b.get() & 0xff;
            full = (flags & 4) != 0;
            dnd = (flags & 1) != 0;
            silent = (flags & 16) != 0;
            b.getShort();
        } else {
            full = b.get() == 1;
            userId = b.getInt();
        }
        b.getShort(); // uid the client holds
        b.getShort(); // contact list version
        b.getShort(); // group list version
        readIes(b);
        PttServer.Account a = server.findAccount(login, userId);
        if (a == null) {
            send(registerAck(seq, UID_NONE, Register.AUTH_FAIL, 0));
            return;
        }
        if (account != a) {
            passwordChecked = false;
            registered = false;
        }
        account = a;
        boolean signed = a.sigKey != null && verified(a, p);
        if (!full) {
            if (a.sigKey != null && !signed)
                return;
            // de-registration
            registered = false;
            if (a.link == this) {
                a.link = null;
                presenceChanged(a);
            }
            send(registerAck(seq, a.uid, Register.GOOD, 0));
        } else if (server.isVoicePrivacy()) {
            if (signed) {
                accept(seq);
            } else {
                a.sigKey = null;
                challenge = ServerCrypto.random(48);
                send(new Msg(53, seq).u16(a.uid).u8(49).u8(14).bytes(challenge));
            }
        } else if (passwordChecked) {
            accept(seq);
        } else {
            challenge = ServerCrypto.random(24);
            send(new Msg(40, seq).u16(a.uid).bytes(challenge));
        }
    }

    private void readIes(ByteBuffer b) {
        while (b.remaining() >= 2) {
            int len = b.get() & 0xff;
            int type = b.get() & 0xff;
            if (len == 0)
                return;
            if (type == 8) {
                int bigLen = b.getShort() & 0xffff;
                b.position(b.position() + bigLen);
                continue;
            }
            byte[] body = new byte[len - 1];
            b.get(body);
            if (type == 41 && body.length == 2 && body[0] == 2) {
                dnd = body[1] == 1;
            } else if (type == 41 && body.length == 2 && body[0] == 3) {
                silent = body[1] == 1;
            } else if (type == 51 && body.length > 1) {
                int[] served = server.web.getVersions();
                subProtocols = new int[served.length];
                for (int i = 0; i < served.length; i++)
                    subProtocols[i] = i + 1 < body.length ? Math.min(body[i + 1], served[i]) : served[i];
            }
        }
    }

    /** Password challenge answer: SHA-1(seq, uid lo, uid hi, password, challenge). */
    private void onAuthResponse(int seq, ByteBuffer b) throws Exception {
        if (account == null || challenge == null || challenge.length != 24)
            return;
        int uid = b.getShort() & 0xffff;
        byte[] digest = new byte[20];
        b.get(digest);
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(new byte[] {(byte) seq, (byte) uid, (byte) (uid >> 8)});
        md.update(account.password.getBytes(StandardCharsets.ISO_8859_1));
        md.update(challenge);
        challenge = null;
        if (uid == account.uid && MessageDigest.isEqual(md.digest(), digest)) {
            passwordChecked = true;
            accept(seq);
        } else {
            send(registerAck(seq, account.uid, Register.AUTH_FAIL, 0));
        }
    }

    /** The device signed our challenge and sent its own: prove the certificate key and offer ours. */
    private void onAuthenticate(int seq, ByteBuffer b) throws Exception {
        if (account == null || challenge == null || challenge.length != 48)
            return;
        b.getShort();
        byte[] clientChallenge = null;
        byte[] r = null;
        byte[] s = null;
        while (b.remaining() >= 2) {
            int len = b.get() & 0xff;
            int type = b.get() & 0xff;
            if (type == 14 && len == 49) {
                clientChallenge = new byte[48];
                b.get(clientChallenge);
            } else if (type == 15 && len == 97) {
                r = new byte[48];
                s = new byte[48];
                b.get(r).get(s);
            } else {
                b.position(b.position() + len - 1);
            }
        }
        byte[] deviceKey = account.publicKey;
        boolean trusted = deviceKey != null && clientChallenge != null && r != null
                && ServerCrypto.verify(ServerCrypto.decode(deviceKey, server.getServerKeys().getPublic()), challenge, r, s);
        challenge = null;
        if (!trusted) {
            send(registerAck(seq, account.uid, Register.UNTRUSTED, 0));
            return;
        }
        KeyPair certKeys = server.getServerKeys();
        ephemeral = ServerCrypto.newKeyPair();
        byte[] ephemeralPub = ServerCrypto.encode(ephemeral.getPublic());
        idleNonce = ServerCrypto.random(12);
        send(new Msg(54, seq).u16(account.uid)
                .u8(97).u8(15).bytes(ServerCrypto.sign(certKeys.getPrivate(), clientChallenge))
                .u8(13).u8(16).bytes(idleNonce)
                .u8(194).u8(17).bytes(ephemeralPub).bytes(ServerCrypto.sign(certKeys.getPrivate(), ephemeralPub)));
    }

    /** The device's signed ephemeral key: derive the signalling key; this message is already signed with it. */
    private void onKeyAgreement(int seq, ByteBuffer b, byte[] p) throws Exception {
        if (account == null || ephemeral == null || account.publicKey == null)
            return;
        b.getShort();
        byte[] pub = null;
        byte[] r = new byte[48];
        byte[] s = new byte[48];
        while (b.remaining() >= 2) {
            int len = b.get() & 0xff;
            int type = b.get() & 0xff;
            if (type == 17 && len == 194) {
                pub = new byte[97];
                b.get(pub).get(r).get(s);
            } else {
                b.position(b.position() + len - 1);
            }
        }
        KeyPair own = ephemeral;
        ephemeral = null;
        PublicKey curve = own.getPublic();
        if (pub == null || !ServerCrypto.verify(ServerCrypto.decode(account.publicKey, curve), pub, r, s)) {
            send(registerAck(seq, account.uid, Register.KEY_AGREE_FAILED, 0));
            return;
        }
        byte[] z = ServerCrypto.ecdh(own.getPrivate(), ServerCrypto.decode(pub, curve));
        account.sigKey = ServerCrypto.label(z, "sig-active");
        account.sigTx = 0;
        account.sigRx = -1;
        if (verified(account, p)) {
            account.sodKey = ServerCrypto.label(z, "sod");
            account.sodTx = 0;
            account.sodRx = -1;
            account.callWrapKey = Arrays.copyOf(ServerCrypto.label(z, "call"), 32);
            server.web.onKeys(account, z, idleNonce);
            accept(seq);
        } else {
            account.sigKey = null;
            send(registerAck(seq, account.uid, Register.KEY_AGREE_FAILED, 0));
        }
    }

    private void accept(int seq) throws IOException {
        PttServer.Account a = account;
        SignalingLink old = a.link;
        a.link = this;
        a.dnd = dnd || silent;
        registered = true;
        if (old != null && old != this)
            old.close();
        Msg ack = registerAck(seq, a.uid, Register.GOOD, LIFETIME_MINUTES);
        // FeatureSupported, ahead of the managers' versions: messaging (accounts with FK_MESSAGING), locations, emergency calls
        for (int feature = 0; feature < 3; feature++)
            if (feature > 0 || Boolean.TRUE.equals(a.featureKeys.get("FK_MESSAGING")))
                ack.u8(2).u8(21).u8(feature);
        ack.u8(2 + subProtocols.length).u8(51).u8(PROTOCOL_VERSION);
        for (int v : subProtocols)
            ack.u8(v);
        ack.u8(3).u8(55).u8(0).u8(1);
        synchronized (server) {
            ack.u8(8).u8(52).u8(0).u32(0).u16(a.contactListVersion);
            ack.u8(8).u8(52).u8(1).u32(0).u16(a.groupListVersion);
            ack.bytes(server.web.messageNotice(a));
        }
        send(ack);
        presenceChanged(a);
    }

    private Msg registerAck(int seq, int uid, int status, int lifetime) {
        return new Msg(2, seq).u8(0).u16(uid).u8(status << 1).u16(lifetime);
    }

    /** IdleUpdate with the presence of the user's contacts, a nibble each. */
    private Msg idleUpdate(int seq) {
        return new Msg(49, seq).bytes(contactStates());
    }

    /** The contacts IE (27): the presence of the user's contacts in list order, a nibble each. */
    private byte[] contactStates() {
        int[] states;
        synchronized (server) {
            states = new int[Math.min(account.contacts.size(), 500)];
            for (int i = 0; i < states.length; i++)
                states[i] = presence(account.contacts.get(i));
        }
        Bits bits = new Bits();
        for (int st : states)
            bits.put(st, 4);
        byte[] packed = bits.bytes();
        return ByteBuffer.allocate(4 + packed.length).put((byte) (3 + packed.length)).put((byte) 27)
                .putShort((short) states.length).put(packed).array();
    }

    /** Pushes the changed presence of this account to the online users who have it as a contact. */
    private void presenceChanged(PttServer.Account changed) {
        java.util.List<SignalingLink> watchers = new java.util.ArrayList<>();
        synchronized (server) {
            for (PttServer.Account a : server.accounts()) {
                if (a.link != null && a != changed && a.contacts.contains(changed))
                    watchers.add(a.link);
            }
        }
        for (SignalingLink l : watchers)
            l.sendIdleUpdate(l.contactStates());
    }

    private static int presence(PttServer.Account a) {
        // Presence: 0 unavailable, 1 available, 3 do not disturb
        return !a.isOnline() ? 0 : a.dnd ? 3 : 1;
    }

    /** Per group of the user's list: a state nibble (1 while another member is online), then a bit each (call active). */
    private void onGroupPresence(int seq, ByteBuffer b) throws IOException {
        b.getShort();
        int requestId = b.getShort() & 0xffff;
        Bits bits = new Bits();
        int count;
        int version;
        synchronized (server) {
            count = Math.min(account.groups.size(), 255);
            for (int i = 0; i < count; i++) {
                int state = 0;
                for (PttServer.Account m : account.groups.get(i).members) {
                    if (m != account && m.isOnline())
                        state = 1;
                }
                bits.put(state, 4);
            }
            for (int i = 0; i < count; i++)
                bits.put(0, 1);
            version = account.groupListVersion;
        }
        byte[] packed = count == 0 ? new byte[1] : bits.bytes();
        send(new Msg(57, seq).u16(requestId).u8(count).bytes(packed).u8(8).u8(52).u8(1).u32(0).u16(version));
    }

    boolean sendConfigUpdate(String url) {
        try {
            byte[] text = url.getBytes(StandardCharsets.ISO_8859_1);
            send(new Msg(42, nextSeq()).bytes(text).u8(0));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** IdleUpdate (49) carrying the given IEs: list versions, message notices, or a location request. */
    boolean sendIdleUpdate(byte[] ies) {
        try {
            send(new Msg(49, nextSeq()).bytes(ies));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    boolean sendPing() {
        try {
            send(new Msg(44, nextSeq()).u16(account.uid));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    synchronized int nextSeq() {
        nextSeq = (nextSeq + 1) % 256;
        return nextSeq;
    }

    /** Checks the trailing HMAC IE against the account's key and its replay counter. */
    private static boolean verified(PttServer.Account a, byte[] p) {
        int at = p.length - 30;
        if (at < 2 || p[at] != 0x1d || p[at + 1] != 0x0c)
            return false;
        synchronized (a) {
            int seq = ByteBuffer.wrap(p, at + 2, 4).getInt();
            byte[] mac = ServerCrypto.hmac(a.sigKey, ServerCrypto.int32(seq), Arrays.copyOf(p, at));
            if (seq <= a.sigRx || !MessageDigest.isEqual(Arrays.copyOf(mac, 24), Arrays.copyOfRange(p, at + 6, at + 30)))
                return false;
            a.sigRx = seq;
            return true;
        }
    }

    void send(Msg m) throws IOException {
        PttServer.Account a = account;
        byte[] p = m.out.toByteArray();
        if (a != null && a.sigKey != null) {
            synchronized (a) {
                int seq = a.sigTx++;
                byte[] mac = ServerCrypto.hmac(a.sigKey, ServerCrypto.int32(seq), p);
                p = ServerCrypto.concat(p, new byte[] {0x1d, 0x0c}, ServerCrypto.int32(seq), Arrays.copyOf(mac, 24));
            }
        }
        byte[] frame = ServerCrypto.concat(new byte[] {(byte) 0xfe, (byte) 0xfe, (byte) (p.length >> 8), (byte) p.length}, p);
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    /** RegisterAck status values. */
    private static final class Register {
        static final int GOOD = 0;
        static final int AUTH_FAIL = 1;
        static final int UNTRUSTED = 5;
        static final int KEY_AGREE_FAILED = 6;
    }

    static final class Msg {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Msg(int msgId, int seq) {
            u8(msgId).u8(seq);
        }

        Msg u8(int v) {
            out.write(v);
            return this;
        }

        Msg u16(int v) {
            return u8(v >> 8).u8(v);
        }

        Msg u32(int v) {
            return u16(v >> 16).u16(v);
        }

        Msg bytes(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }
    }

    /** Packs values of a few bits each, the first value in the lowest bits of a byte, as the client unpacks them. */
    static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int used;

        void put(int value, int width) {
            current |= (value & ((1 << width) - 1)) << used;
            used += width;
            for (; used >= 8; used -= 8) {
                out.write(current & 0xff);
                current >>>= 8;
            }
        }

        byte[] bytes() {
            if (used > 0)
                out.write(current);
            current = 0;
            used = 0;
            return out.toByteArray();
        }
    }
}
