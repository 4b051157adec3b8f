/*
 * Drives one TCP signaling link through DNS lookup, connect and teardown, and signs and checks the
 * packets it carries. connect() creates a socket and either connects straight to cached addresses
 * or asks the ConnectionListener to start a lookup, whose answer must come back through
 * onDnsResult(). Socket callbacks are wrapped into events and posted to the EventQueue. Each event
 * holds the socket that was current when it was posted, and it is dropped on processing if the
 * connection has since moved to another socket. Registration state, its expiry time and the
 * signing flag sit beside the link state and shape isReady(), sendPacket() and the handling of
 * received packets.
 */
package app.floor.proto;

import app.eventqueue.EventQueue;
import app.ptt.network.CryptoService;
import app.ptt.network.DebugLog;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.NetworkInterface2.HostAddress;
import app.ptt.network.TcpSocket;
import app.ptt.network.TimerService;
import app.ptt.network.TransportSocket;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;

/**
 * Maintains one TCP signaling connection.
 *
 * Responsibilities:
 *   - DNS resolution for hostname → IP via ConnectionListener
 *   - TCP connect/disconnect
 *   - HMAC packet signing (from CryptoService)
 *   - HMAC and DSA signature verification (from CryptoService)
 *   - Reports connection state / link latency to ConnectionListener
 *   - Dispatches incoming packets to ConnectionListener via EventQueue
 */
public class SignalingConnection {

    // ── Connection state ──────────────────────────────────────────────────

    public enum ConnectionState {
        /**
         * A connect attempt passes through DNS_LOOKUP only when cached addresses are not used or
         * fail to connect, and stays in CONNECTING until a StatusEvent or ErrorEvent is processed.
         */
        DISCONNECTED,
        DNS_LOOKUP,
        CONNECTING,
        CONNECTED
    }

    /**
     * Callback interface for connection events.
     */
    public interface ConnectionListener {
        /**
         * The registration flag goes out with every state change, so the listener sees both
         * together.
         */
        void onStateChanged(ConnectionState state, boolean registered);
        /** Return false if the DNS lookup could not be started. */
        boolean onDnsLookupRequested(TcpSocket socket, String hostname);
        void onPacketReceived(Packet packet);
        /** Called with the time from the first transmit to the first received packet. */
        void onLatencyMeasured(long latencyMs);
    }

    // ── Constructor ───────────────────────────────────────────────────────

    private EventQueue eventDispatcher;
    private NetworkInterface2 socketFactory;
    private TimerService clock;
    private CryptoService signer;
    /**
     * Tags every log line and is passed to the signer for HMAC signing and verification.
     */
    private int connectionId;

    public SignalingConnection(int connectionId, EventQueue eventDispatcher,
                                NetworkInterface2 socketFactory,
                                TimerService clock, CryptoService signer) {
        this.eventDispatcher = eventDispatcher;
        this.socketFactory   = socketFactory;
        this.clock           = clock;
        this.signer          = signer;
        this.connectionId    = connectionId;
    }

    // ── Configuration ─────────────────────────────────────────────────────

    private boolean hasCachedAddresses() {
        // Both must be set; clearDnsCache(), a hostname change in connect() and a DNS lookup
        // started by connect() all clear the cached addresses.
        return hostname != null && addresses != null;
    }

    /** Remote address as hex for logging, or "(unknown)". */
    private String remoteAddressString() {
        HostAddress addr = socket == null ? null : socket.getRemoteIpAddress();
        if (addr != null && addr.address != null) {
            return Helpers.toHexString(addr.address);
        }
        return "(unknown)";
    }

    public void setSigningEnabled(boolean enabled) {
        signing_enabled = enabled;
    }

    /**
     * Updated on each successful send and on each accepted received packet, so it reflects
     * activity in either direction.
     */
    public long getLastActivityTime() {
        return last_packet_send_time;
    }

    public NetworkInterface2.HostAddress getLocalAddress() {
        return socket == null ? null : socket.getLocalIpAddress();
    }

    public int getLocalPort() {
        return socket == null ? 0 : socket.getLocalPort();
    }

    public NetworkInterface2.HostAddress getRemoteAddress() {
        return socket == null ? null : socket.getRemoteIpAddress();
    }

    public int getRemotePort() {
        return socket == null ? 0 : socket.getRemotePort();
    }

    public ConnectionState getState() {
        return state;
    }

    public boolean isReady(boolean allowConnecting) {
        // A registration whose expiry time has passed is dropped here, so every readiness check
        // also ages the registration.
        if (registered && clock.currentTime() > registration_time) {
            DebugLog.debug3(2, "SC[", connectionId, "]: registration expired at ", registration_time);
            registered = false;
        }
        // With allowConnecting true, any state but CONNECTED gives false. Otherwise the answer is
        // the registration flag alone: a registered link in CONNECTING gives false for
        // isReady(true) but true for isReady(false).
        if (allowConnecting &&
            (state == ConnectionState.DISCONNECTED || state == ConnectionState.DNS_LOOKUP || state == ConnectionState.CONNECTING)) {
            DebugLog.debug5(2, "SC[", connectionId, "]: connection required=", allowConnecting, ", state=", state);
            return false;
        }
        DebugLog.debug5(8, "SC[", connectionId, "]: isReady, connected=", (state == ConnectionState.CONNECTED ? "Yes" : "No"), ", registered=", (registered ? "Yes" : "No"));
        return registered;
    }

    public void disconnect() {
        // Closes without telling the listener; registration and signing flags are left as they
        // are.
        closeSocket(false);
    }

    private TcpSocket socket = null;
    private SocketListener socket_listener = new SocketListener();
    private ConnectionListener listener = null;
    private boolean signing_enabled = false;     // When true, sign each packet

    private long last_packet_send_time = 0;
    /**
     * Applied only when connect() creates a socket, and only for values 1 to 255, so changing it
     * does not touch a socket already open.
     */
    private int tos = 0;

    private boolean registered = false;
    private long registration_time = 0; // If registered, time when registration expires
    /**
     * -1 means no transmit has been timed yet; 0 means latency has already been reported for this
     * cycle.
     */
    private long transmit_start_time = -1;

    private ConnectionState state = ConnectionState.DISCONNECTED;
    private String hostname;                     // Target hostname
    private HostAddress[] addresses;             // IP address when resolved
    private int port;                            // Target port

    // ── Signing ───────────────────────────────────────────────────────────

    private void signPacket(Packet packet) {
        DebugLog.debug3(8, "SC[", connectionId, "]: Sign packet ", packet.pktNum);
        // A packet passed to sendPacket() a second time still carries the signature from the first
        // pass.
        if (packet.signed) {
            DebugLog.debug2(8, "SC[", connectionId, "]: Re-signing");
            packet.len -= 30; // strip old signature before re-signing
        }
        signer.signSignalingPacketHmac(connectionId, packet);
        packet.signed = true;
    }

    // ── Listener config ───────────────────────────────────────────────────

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * The stored expiry only changes when registering with a positive time; unregistering keeps
     * it, and registering with 0 reuses the earlier expiry.
     */
    public void setRegistered(boolean registered, long expiryTime) {
        DebugLog.debug7(8, "SC[", connectionId, "]: setRegistered=", registered ? "Yes" : "No", ", expiresAt=", expiryTime, ", state=", state);
        this.registered = registered;
        if (registered && expiryTime > 0) {
            registration_time = expiryTime;
        }
    }

    public void setTos(int tos) {
        this.tos = tos;
    }

    // ── DNS callback ──────────────────────────────────────────────────────

    public void onDnsResult(String hostname, HostAddress[] newaddrs) {
        // Relies on the socket created by connect(). The addresses are cached before connecting,
        // so a later connect with cached addresses can skip the lookup.
        if (newaddrs != null && newaddrs.length > 0) {
            addresses = newaddrs;
            DebugLog.debug4(32, "SC[", connectionId, "]: Got address for host ", hostname, ". Connect.");
            state = ConnectionState.CONNECTING;
            // On success the listener hears CONNECTING; the outcome arrives later as a StatusEvent
            // or ErrorEvent.
            if (socket.connect(addresses, port, 6)) {
                listener.onStateChanged(state, registered);
                return;
            }
        } else {
            DebugLog.debug4(32, "SC[", connectionId, "]: Failed to get address for host ", hostname, ". Disconnect.");
        }
        // Reached on an empty result or a refused connect: the socket is freed and the listener
        // told DISCONNECTED.
        state = ConnectionState.DISCONNECTED;
        socket.close();
        socketFactory.freeTcpSocket(socket);
        socket = null;
        listener.onStateChanged(state, registered);
    }


    public void resetState() {
        registered = false;
        signing_enabled = false;
        // Setting -1 makes the next send restart latency timing.
        transmit_start_time = -1;
        disconnect();
    }

    // ── Outbound ──────────────────────────────────────────────────────────

    /** Signs the packet if signing is enabled and sends it over the TCP socket. */
    public boolean sendPacket(Packet packet) {
        // The first two bytes, message type and sequence, are read only for logging.
        int sigtype = packet.data[0] & 0xFF;
        int xid = (packet.data[1] & 0xFF);
        String signame = EpttProtocol.messageName(sigtype);
        // Outside CONNECTED the packet is refused without being freed here, so the caller keeps
        // it.
        if (state != ConnectionState.CONNECTED) {
            DebugLog.debug9(4, "SC[", connectionId + "-" + remoteAddressString(), "]: DROP SIG ", signame, "(", sigtype, ") len=", packet.len, ", seq=", xid);
            return false;
        }
        if (signing_enabled) {
            signPacket(packet);
        }
        DebugLog.debug9(4, "SC[", connectionId + "-" + remoteAddressString(), "]: TX SIG ", signame, "(", sigtype, ") len=", packet.len, ", seq=", xid);
        // Only the first send after a reset to -1 starts timing; later sends leave it.
        if (transmit_start_time < 0) {
            transmit_start_time = clock.currentTime();
        }
        // The activity time moves only when the socket accepts the packet.
        if (socket != null && socket.sendPacket(packet)) {
            last_packet_send_time = clock.currentTime();
            return true;
        }
        return false;
    }

    /** Does this connection own the given TCP socket? */
    public boolean ownsSocket(TcpSocket socket) {
        return this.socket == socket;
    }

    /** Do the given addresses match this connection's resolved addresses? */
    public boolean matchesAddresses(HostAddress[] addrs) {
        // Compares by index only: addrs[i] against the cached addresses[i], skipping indices past
        // the cached array or with a different family. Family 0 compares 4 bytes, any other 16.
        // Example: cached [A, B] and given [C, B] match at index 1, but given [B] does not, since
        // B is compared with A. Expects cached addresses to be present.
        if (addrs == null || addrs.length == 0) return false;
        for (int i = 0; i < addrs.length; ++i) {
            if (addresses.length <= i) continue;
            if (addrs[i].family != addresses[i].family) continue;
            boolean match = true;
            for (int j = 0; match && j < (addrs[i].family == 0 ? 4 : 16); ++j) {
                if (addrs[i].address[j] != addresses[i].address[j]) {
                    match = false;
                }
            }
            if (match) return true;
        }
        return false;
    }

    /** Clear cached hostname and DNS addresses before re-lookup. */
    public void clearDnsCache() {
        DebugLog.debug2(8, "SC[", connectionId, "]: Clear DNS");
        // With both cleared, the next connect() must resolve the hostname again.
        hostname = null;
        addresses = null;
    }

    // ── Socket management ─────────────────────────────────────────────────

    public boolean connect(String hostname, int port, boolean useCachedAddresses) {
        // Only a different earlier hostname drops the cached addresses; a first connect or the
        // same hostname keeps them.
        if (this.hostname != null && !this.hostname.equals(hostname)) {
            DebugLog.debug2(8, "SC[", connectionId, "]: Hostname changed. Clear DNS.");
            addresses = null;
        }
        this.hostname = hostname;
        this.port = port;
        // State and latency timing are reset before the socket is replaced.
        state = ConnectionState.DISCONNECTED;
        transmit_start_time = -1;
        if (socket != null) {
            // Destroy without notification
            DebugLog.debug2(1, "SC[", connectionId, "]: Old TCP socket still around. Cleaning up");
            // The old socket is freed silently; events it already posted no longer match the new
            // socket and are dropped.
            socket.close();
            socketFactory.freeTcpSocket(socket);
        }
        socket = socketFactory.createTcpSocket();
        // A null socket from the factory leaves the state DISCONNECTED without telling the
        // listener.
        if (socket == null) return false;

        socket.registerListener(socket_listener);
        if (tos > 0 && tos < 256) {
            socket.setTos(tos);
        }
        boolean rv = false;
        // If the cached connect is refused, the code falls through to a fresh lookup with the same
        // socket.
        if (useCachedAddresses && hasCachedAddresses()) {
            DebugLog.debug2(8, "SC[", connectionId, "]: Try connect without DNS lookup");
            state = ConnectionState.CONNECTING;
            if (socket.connect(addresses, port, 6)) {
                listener.onStateChanged(state, registered);
                return true;
            }
        }
        // Invalidate stale DNS cache if needed.
        addresses = null;

        // Try to resolve the hostname
        state = ConnectionState.DNS_LOOKUP;
        DebugLog.debug3(32, "SC[", connectionId, "]: Resolve hostname ", hostname);
        // The lookup result comes back through onDnsResult(); rv only says whether the lookup
        // started.
        rv = listener.onDnsLookupRequested(socket, hostname);
        if (!rv) {
            // If the DNS lookup didn't start, reset the state to DISCONNECTED.
            state = ConnectionState.DISCONNECTED;
            socket.close();
            socketFactory.freeTcpSocket(socket);
            socket = null;
        }
        // The listener hears DNS_LOOKUP, or DISCONNECTED when the lookup could not start.
        listener.onStateChanged(state, registered);
        return rv;
    }


    /**
     * With notify true the listener hears DISCONNECTED; TransactionProcessor uses this on
     * failover. Registration and signing flags are untouched.
     */
    void closeSocket(boolean notify) {
        state = ConnectionState.DISCONNECTED;
        if (socket != null) {
            // Destroy without notification
            socket.close();
            socketFactory.freeTcpSocket(socket);
            socket = null;
        }
        if (notify) {
            listener.onStateChanged(state, registered);
        }
    }

    /**
     * Walks the information elements from the current position, each a length byte followed by a
     * type byte. sigstart marks the element's length byte, so a signature covers everything before
     * its own element. The result is true only if the last element walked is a valid signature,
     * since the flag is cleared at the start of each element; a truncated element also gives
     * false. The read position is restored for the caller.
     */
    boolean verifySignature(Packet packet) {
        int type;
        int sigstart = 0;
        boolean sigverified = false;
        int save_loc = packet.loc;
        try {
            while (packet.room()) {
                sigverified = false;
                int len = packet.unpack8();
                if (len == 0) {
                    // A zero length cannot be walked past, so the packet is rejected.
                    DebugLog.debug2(2, "SC[", connectionId, "]: Invalid IE length 0");
                    return false;
                }
                type = packet.unpack8();
                // Signature covers the data up to the start of this IE
                sigstart = packet.loc - 2;
                switch (type) {
                case 12:
                    DebugLog.debug2(8, "SC[", connectionId, "]: Found HMAC Sig");
                    // An HMAC element holds a 32-bit value and a 24-byte signature, checked with
                    // this connection's id.
                    int div = packet.unpack32();
                    byte[] sign = packet.unpackData(24);
                    sigverified = signer.verifySignalingHmacSignature(connectionId, packet, sigstart, div, sign);
                    break;
                case 13:
                    DebugLog.debug2(8, "SC[", connectionId, "]: Found DSA Sig");
                    // A DSA element holds three parts of 16, 48 and 48 bytes.
                    byte[] r = packet.unpackData(16);
                    byte[] s = packet.unpackData(48);
                    byte[] param = packet.unpackData(48);
                    sigverified = signer.verifyDsaSignature(packet, sigstart, r, s, param);
                    break;
                case 8:
                    // The 16-bit length replaces len and counts the inner type byte, so after
                    // reading that byte, length - 1 more are skipped; a length of 10 advances 9
                    // past the type byte.
                    type = packet.unpack16();
                    int bigiety = packet.unpack8();
                    DebugLog.debug3(8, "SC[", connectionId, "]: Skip Big IE ", Integer.toString(bigiety));
                    packet.loc += type - 1;
                    break;
                default:
                    // len counts the type byte: for len 5, after the type byte 4 more are skipped,
                    // so the element takes 6 bytes with its length byte.
                    packet.loc += len - 1;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            DebugLog.exception(e);
        }
        packet.loc = save_loc;
        if (!sigverified) {
            DebugLog.debug2(2, "SC[", connectionId + "-" + remoteAddressString(), "]: Signature failed");
        }
        return sigverified;
    }

    // ── Event queue inner classes ─────────────────────────────────────────

    private final class SocketListener implements TransportSocket.TransportSocketListener {
        @Override
        public void onConnected() {
            // Posting hands state changes to the event queue; the event keeps the socket field as
            // it is at posting time.
            eventDispatcher.post(new StatusEvent(socket));
        }

        @Override
        public void error(int code, String message) {
            eventDispatcher.post(new ErrorEvent(socket, code, message));
        }

        @Override
        public void onPacketReceived(Packet packet) {
            eventDispatcher.post(new PacketEvent(socket, packet));
        }
    }

    private final class StatusEvent extends EventQueue.Event {
        private TcpSocket socket;

        StatusEvent(TcpSocket socket) {
            this.socket = socket;
        }

        @Override
        public void process() {
            // Ignore calls for expired sockets
            if (SignalingConnection.this.socket != socket) {
                // The event belongs to a socket that has since been closed or replaced.
                DebugLog.debug2(8, "SC[", connectionId, "]: TCP Socket mismatch. Drop status event.");
                return;
            }
            DebugLog.debug2(8, "SC[", connectionId + "-" + remoteAddressString(), "]: TCP Socket Connected");
            state = ConnectionState.CONNECTED;
            listener.onStateChanged(state, registered);
        }
    }

    private final class ErrorEvent extends EventQueue.Event {
        private TcpSocket socket;
        private int errorCode;
        private String errorMessage;

        ErrorEvent(TcpSocket socket, int errorCode, String errorMessage) {
            this.socket = socket;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public void process() {
            // Ignore calls for expired sockets
            if (SignalingConnection.this.socket != socket) {
                DebugLog.debug2(8, "SC[", connectionId, "]: TCP Socket mismatch. Drop error event.");
                return;
            }
            DebugLog.debug7(1, "SC[", connectionId + "-" + remoteAddressString(), "]: TCP socket error: ", Integer.toString(errorCode), ": ", errorMessage, ", state=", state);
            // The socket is freed and latency timing reset. Signing stays on while still
            // registered, so a reconnect during a live registration keeps signing.
            state = ConnectionState.DISCONNECTED;
            transmit_start_time = -1;
            if (SignalingConnection.this.socket != null) {
                SignalingConnection.this.socket.close();
                socketFactory.freeTcpSocket(SignalingConnection.this.socket);
                SignalingConnection.this.socket = null;
            }
            if (!registered) {
                signing_enabled = false;
            }
            listener.onStateChanged(state, registered);
        }
    }

    private final class PacketEvent extends EventQueue.Event {
        private TcpSocket socket;
        private Packet packet;

        PacketEvent(TcpSocket socket, Packet packet) {
            this.socket = socket;
            this.packet = packet;
        }

        @Override
        public void process() {
            // Ignore calls for expired sockets
            if (SignalingConnection.this.socket != socket) {
                DebugLog.debug2(8, "SC[", connectionId, "]: TCP Socket mismatch. Drop packet event.");
                return;
            }

            // Report latency on the first received packet since the last transmit.
            if (transmit_start_time > 0) {
                // Only a positive start time counts: a send has happened and no latency has been
                // reported yet.
                listener.onLatencyMeasured(clock.currentTime() - transmit_start_time);
                transmit_start_time = 0;
            }

            // Ignore the packet if the socket is not up yet
            if (state != ConnectionState.CONNECTED && !(registered && (state == ConnectionState.DNS_LOOKUP || state == ConnectionState.CONNECTING))
                )
            {
                // Reached unless connected, or registered and reconnecting through DNS_LOOKUP or
                // CONNECTING; the packet goes nowhere, so it is freed.
                DebugLog.debug3(2, "SC[", connectionId + "-" + remoteAddressString(), "]: Drop packet in state=", state);
                socketFactory.freePacket(packet);
                return;
            }

            byte sigtype = packet.data[0];
            byte xid = packet.data[1];
            String signame = "UNKNOWN";
            // The type byte is signed, so values 128 to 255 are negative and log as UNKNOWN, as
            // does anything outside 1 to 58.
            if (sigtype > 0 && sigtype < 59) {
                signame = EpttProtocol.messageName(sigtype);
            }
            DebugLog.debug9(4, "SC[", connectionId + "-" + remoteAddressString(), "] RX SIG: ", signame, "(", Integer.toString(sigtype), "): ", Integer.toString(xid), ": ", Integer.toString(packet.pktNum));

            // Received traffic counts as activity too.
            last_packet_send_time = clock.currentTime();
            // The packet passes to the listener and is not freed here.
            listener.onPacketReceived(packet);
        }
    }
}
